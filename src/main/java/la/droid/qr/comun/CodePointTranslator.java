/*
 * Adapts CharSequenceTranslator for subclasses that decide one code point at a time. translateAt
 * reads the whole code point at the index, including both halves of a surrogate pair, and hands it
 * to translate(int, Writer).
 */
package la.droid.qr.comun;

import java.io.IOException;
import java.io.Writer;

/**
 * Helper subclass to CharSequenceTranslator that translates one code point at a time.
 */
public abstract class CodePointTranslator extends CharSequenceTranslator {

    /**
     * Implementation of translate that maps onto the abstract translate(int, Writer) method.
     * {@inheritDoc}
     */
    @Override
    public final int translateAt(final CharSequence input, final int index, final Writer out) throws IOException {
        final int codepoint = Character.codePointAt(input, index);
        final boolean consumed = translate(codepoint, out);
        // A true result counts as one consumed code point. False returns 0, so the base loop
        // copies the code point itself.
        return consumed ? 1 : 0;
    }

    /**
     * Translate the specified code point into another.
     *
     * @param codepoint int character input to translate
     * @param out Writer to optionally push the translated output to
     * @return boolean as to whether translation occurred or not
     * @throws IOException if and only if the Writer produces an IOException
     */
    public abstract boolean translate(int codepoint, Writer out) throws IOException;

}
