/*
 * Combines several CharSequenceTranslator instances into one, asking each in turn to translate at
 * a position and returning the count from the first that consumes characters, or 0 when none does.
 */
package la.droid.qr.comun;

import java.io.IOException;
import java.io.Writer;

public class AggregateTranslator extends CharSequenceTranslator {

	private final CharSequenceTranslator[] translators;

	/**
	 * Specify the translators to be used at creation time.
	 * 
	 * @param translators
	 *            CharSequenceTranslators to aggregate
	 */
	public AggregateTranslator(final CharSequenceTranslator... translators) {
		this.translators = copyArray(translators);
	}

	/**
	 * Returns a shallow clone, or null for null input, so later changes to the caller's array
	 * don't alter the translator list.
	 */
	public static <T> T[] copyArray(final T[] input) {
		if (input == null) {
			return null;
		}
		return input.clone();
	}

	@Override
	public int translateAt(final CharSequence input, final int index, final Writer out) throws IOException {
		for (CharSequenceTranslator translator : translators) {
			final int consumed = translator.translateAt(input, index, out);
			if (consumed != 0) {
				return consumed;
			}
		}
		return 0;
	}
}
