/*
 * Base class for text translators that walk a CharSequence and let the subclass's translateAt
 * write a replacement and report how many code points it consumed. translate(CharSequence) runs
 * the Writer form against a StringWriter. The Writer form copies unchanged every code point the
 * subclass leaves alone. with() bundles this translator and others into an AggregateTranslator,
 * with this one placed first.
 */
package la.droid.qr.comun;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;

/**
 * Translates one character sequence into another, assuming the input
 * sequence is Unicode.
 *
 * To construct a CharSequenceTranslator which has multiple {@link CharSequenceTranslator} to fall back to, use {@link #with(la.droid.qr.comun.CharSequenceTranslator...)}.
 */
public abstract class CharSequenceTranslator {

    /**
     * Translate an input onto a String.
     *
     * @param input CharSequence to be translated, may be null
     * @return a new translated String, null if no input
     */
    public final String translate(final CharSequence input) {
        if (input == null) {
            return null;
        }
        try {
            // The capacity of twice the input length only presizes the buffer; the writer still
            // grows if the output is longer.
            final StringWriter writer = new StringWriter(input.length() * 2);
            translate(input, writer);
            return writer.toString();
        } catch (final IOException ioe) {
            // this should never ever happen while writing to a StringWriter
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Translate a set of code points, represented by an int index into a
     * CharSequence, into another set of code points. The number of code points
     * consumed must be returned, and the only IOExceptions thrown must be from
     * interacting with the Writer so that the top level API may reliably ignore
     * StringWriter IOExceptions.
     *
     * @param input
     *            CharSequence that is being translated
     * @param index
     *            int representing the current point of translation
     * @param out
     *            Writer to translate the text to
     * @return int count of code points consumed
     * @throws IOException
     *             if and only if the Writer produces an IOException
     */
    public abstract int translateAt(final CharSequence input, final int index, final Writer out) throws IOException;

    /**
     * Translate an input onto a Writer.
     *
     * @param input
     *            CharSequence to be translated, may be null
     * @param out
     *            Writer to translate the text to, must not be null
     * @throws IOException
     *             if and only if the Writer produces an IOException
     */
    public final void translate(final CharSequence input, final Writer out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("The Writer must not be null");
        }
        if (input == null) {
            return;
        }
        int pos = 0;
        final int len = input.length();
        // pos counts chars, not code points, so a supplementary character spans two positions
        // here.
        while (pos < len) {
            final int consumed = translateAt(input, pos, out);
            // Zero means the subclass wrote nothing. The code point is then copied as is, one char
            // or a surrogate pair of two, which guarantees the loop always advances.
            if (consumed == 0) {
                final char[] c = Character.toChars(Character.codePointAt(input, pos));
                out.write(c);
                pos += c.length;
                continue;
            }
            // inlined - pos += Character.charCount(Character.codePointAt(input, pos))
            for (int i = 0; i < consumed; i++) {
                // consumed counts code points, so each one is converted back into one or two
                // chars. For example, consuming 2 code points whose first is a supplementary
                // character moves pos by 3.
                pos += Character.charCount(Character.codePointAt(input, pos));
            }
        }
    }

    /**
     * Helper method to create a merger of this translator with another set of
     * translators. Useful in customizing the standard functionality.
     *
     * @param translators CharSequenceTranslator array of translators to merge with this one
     * @return CharSequenceTranslator merging this translator with the others
     */
    public final CharSequenceTranslator with(final CharSequenceTranslator... translators) {
        // The array holds this translator at index 0, followed by the given ones in order. An
        // empty argument list gives an aggregate of this translator alone.
        final CharSequenceTranslator[] newArray = new CharSequenceTranslator[translators.length + 1];
        newArray[0] = this;
        System.arraycopy(translators, 0, newArray, 1, translators.length);
        return new AggregateTranslator(newArray);
    }

    /**
     * Returns an upper case hexadecimal <code>String</code> for the given
     * character.
     *
     * @param codepoint The codepoint to convert.
     * @return An upper case hexadecimal <code>String</code>
     */
    public static String hex(final int codepoint) {
        // No zero padding is added: 0xE9 gives "E9" and 10 gives "A". Locale.ENGLISH keeps the
        // upper-casing independent of the device locale.
        return Integer.toHexString(codepoint).toUpperCase(Locale.ENGLISH);
    }

}
