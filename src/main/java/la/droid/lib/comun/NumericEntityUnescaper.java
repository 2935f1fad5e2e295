/*
 * Decodes one numeric character reference, decimal like "&#65;" or hex like "&#x41;", at a given
 * index of the input. It writes the decoded char or chars to the writer and returns how many input
 * chars it used, or 0 so the caller can treat the text as plain. The options set at construction
 * decide what happens when no ';' follows the digits: return 0, decode anyway, or throw.
 */
package la.droid.lib.comun;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.EnumSet;

import la.droid.qr.comun.CharSequenceTranslator;

/**
 * Translates one numeric character reference such as "&#65;" or "&#x41;" starting at the given
 * index; returns how many chars it consumed, or 0 when nothing matched.
 */
public class NumericEntityUnescaper extends CharSequenceTranslator {
    public enum OPTION { semiColonRequired, semiColonOptional, errorIfNoSemiColon }

    private final EnumSet<OPTION> options;

    /**
     * With no arguments the set holds only semiColonRequired. EnumSet.copyOf drops repeated
     * options.
     */
    public NumericEntityUnescaper(OPTION... options) {
        if (options.length > 0) {
            this.options = EnumSet.copyOf(Arrays.asList(options));
        } else {
            this.options = EnumSet.copyOf(Arrays.asList(OPTION.semiColonRequired));
        }
    }

    public boolean hasOption(OPTION option) {
        return this.options == null ? false : this.options.contains(option);
    }

    @Override
    public int translateAt(CharSequence input, int index, Writer out) throws IOException {
        int seqEnd;
        int endOffset;
        int start = index;
        int end = input.length();
        // A match needs '&' at index, '#' right after it, and at least one more char before the
        // end of the input, so a trailing "&#" returns 0.
        if (input.charAt(start) != '&' || start >= end - 2 || input.charAt(start + 1) != '#') {
            return 0;
        }
        start++;
        start++;
        boolean isHex = false;
        char firstChar = input.charAt(start);
        // An 'x' or 'X' after "&#" switches to base 16. If the input ends right after it, the
        // method returns 0.
        if (firstChar == 'x' || firstChar == 'X') {
            isHex = true;
            start++;
            if (start == end) {
                return 0;
            }
        }
        int startIndex = start;
        seqEnd = end;
        while (start < seqEnd) {
            // Hex letters are accepted even for decimal entities; "&#1a;" then fails to parse and
            // returns 0.
            if ((input.charAt(start) < '0' || input.charAt(start) > '9') && ((input.charAt(start) < 'a' || input.charAt(start) > 'f') && (input.charAt(start) < 'A' || input.charAt(start) > 'F'))) {
                break;
            }
            start++;
        }
        // True only when the digit scan stopped on a ';' and not at the end of the input.
        boolean semiNext2 = start != seqEnd && input.charAt(start) == ';';
        if (!semiNext2) {
            // semiColonRequired is checked first, so when both it and errorIfNoSemiColon are set,
            // a missing ';' returns 0 and nothing is thrown.
            if (hasOption(OPTION.semiColonRequired)) {
                return 0;
            }
            if (hasOption(OPTION.errorIfNoSemiColon)) {
                throw new IllegalArgumentException("Semi-colon required at end of numeric entity");
            }
        }
        endOffset = start;
        try {
            int entityValue;
            if (isHex) {
                // An empty digit run, as in "&#;", or a number too large for an int makes parseInt
                // throw, and the catch below returns 0.
                entityValue = Integer.parseInt(input.subSequence(startIndex, endOffset).toString(), 16);
            } else {
                entityValue = Integer.parseInt(input.subSequence(startIndex, endOffset).toString(), 10);
            }
            // Code points above the 16-bit range are written as a surrogate pair. For example,
            // 0x1F600 becomes two chars.
            if (entityValue > 65535) {
                char[] chars = Character.toChars(entityValue);
                out.write(chars[0]);
                out.write(chars[1]);
            } else {
                // Writer.write(int) writes the low 16 bits as a single char.
                out.write(entityValue);
            }
            // consumed: "&#", an optional 'x', the digits and an optional ';'
            endOffset = 2 + (isHex ? 1 : 0);
            // Example: "&#x41;" consumes 2 digits + 3 + 1 = 6 chars.
            return ((start - startIndex) + endOffset) + (semiNext2 ? 1 : 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
