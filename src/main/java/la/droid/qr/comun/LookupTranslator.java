package la.droid.qr.comun;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

/**
 * Translates a value using a lookup table.
 */
public class LookupTranslator extends CharSequenceTranslator {

	/** The mapping to be used in translation. */
	private final HashMap<CharSequence, CharSequence> lookupMap;
	/** The length of the shortest key in the lookupMap. */
	private final int shortest;
	/** The length of the longest key in the lookupMap. */
	private final int longest;

	/**
	 * Define the lookup table to be used in translation
	 *
	 * @param lookup
	 *            CharSequence[][] table of size [*][2]
	 */
	public LookupTranslator(final CharSequence[]... lookup) {
		lookupMap = new HashMap<CharSequence, CharSequence>();
		// Starts above any real length so the first key sets the minimum; with no entries shortest
		// stays Integer.MAX_VALUE and translateAt never enters its loop.
		int alt = Integer.MAX_VALUE;
		int altLong = 0;
		if (lookup != null) {
			for (final CharSequence[] seq : lookup) {
				// A repeated key keeps the last value, but its length still counts toward shortest
				// and longest.
				this.lookupMap.put(seq[0], seq[1]);
				final int sz = seq[0].length();
				if (sz < alt) {
					alt = sz;
				}
				if (sz > altLong) {
					altLong = sz;
				}
			}
		}
		shortest = alt;
		longest = altLong;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int translateAt(final CharSequence input, final int index,
			final Writer out) throws IOException {

		// check if translation exists for the input at position index
		int max = longest;
		// Caps the window at the end of input; at index 8 of a 10-character input with longest 4,
		// only lengths 2 down to shortest are tried.
		if (index + longest > input.length()) {
			max = input.length() - index;
		}
		// implement greedy algorithm by trying maximum match first
		for (int i = max; i >= shortest; i--) {
			// Lookup depends on the subSequence equaling the key under HashMap equality, which
			// holds for String input and String keys.
			final CharSequence subSeq = input.subSequence(index, index + i);
			final CharSequence result = lookupMap.get(subSeq);

			if (result != null) {
				out.write(result.toString());
				return i;
			}
		}
		// Returning 0 means nothing at this position was consumed.
		return 0;
	}

}
