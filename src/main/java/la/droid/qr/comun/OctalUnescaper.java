package la.droid.qr.comun;

import java.io.IOException;
import java.io.Writer;

/**
 * Translates octal number Strings like "\45" to the Unicode code point. These
 * are commonly found in property files.
 */
public class OctalUnescaper extends CharSequenceTranslator {
	/**
	 * Compared against the decimal reading of the digits, so octal 377 is at most 255.
	 */
	private static int maxOctal = 377;

	private static boolean isOctalDigit(final char ch) {
		return ch >= '0' && ch <= '7';
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int translateAt(final CharSequence input, final int index,
			final Writer out) throws IOException {
		// is there an octal number this long preceded by a backslash
		if (input.charAt(index) == '\\' && index < input.length() - 1
				&& isOctalDigit(input.charAt(index + 1))) {
			// i counts the backslash plus the digits taken so far.
			int i = 2;
			while (index + i < input.length()
					&& isOctalDigit(input.charAt(index + i))) {
				i++;
				// Digits stop once the decimal reading exceeds 377; for "\4000" this takes "400",
				// then drops back to "40".
				if (Integer.parseInt(input
						.subSequence(index + 1, index + i).toString(), 10) > maxOctal) {
					i--;
					break;
				}
			}

			final int value = Integer.parseInt(input
					.subSequence(index + 1, index + i).toString(), 8);
			out.write(value);
			return i;
		}
		return 0;
	}
}
