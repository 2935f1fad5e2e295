package la.droid.qr.comun;

import java.io.UnsupportedEncodingException;

public class Base58
{
    public static final char[] ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz".toCharArray();
    /**
     * Reverse lookup from an ASCII character to its digit value, with -1 for every character
     * outside the alphabet.
     */
    private static final int[] DIGIT_INDEX = new int[128];

    static
    {
        for (int i = 0; i < DIGIT_INDEX.length; i++)
            DIGIT_INDEX[i] = -1;
        for (int i = 0; i < ALPHABET.length; i++)
            DIGIT_INDEX[ALPHABET[i]] = i;
    }

    public static String encodeInt(int intVal)
    {
        byte[] bVal = toBytes(intVal);
        return encode(bVal);
    }

    public static String encode(byte[] input)
    {
        if (input.length == 0)
            return "";

        // Copied because divideBy58 overwrites the digits in place, which would otherwise alter
        // the caller's array.
        input = copyRange(input, 0, input.length);
        // Count leading zeros.
        int zeros = 0;
        while (zeros < input.length && input[zeros] == 0)
            zeros++;
        // Convert base-256 digits to base-58 digits (plus conversion to ASCII characters)
        byte[] encoded = new byte[input.length * 2]; // upper bound
        // Digits are written backwards from the end of the buffer. Each input byte needs at most
        // about 1.37 Base58 digits, so twice the input length always suffices.
        int outputStart = encoded.length;
        for (int inputStart = zeros; inputStart < input.length;)
        {
            // Example: input {1, 0} is 256. The first division leaves {0, 4} with remainder 24,
            // which gives 'R'. After the now-zero first byte is skipped, the next division leaves
            // remainder 4, which gives '5', so the result is "5R".
            byte mod = divideBy58(input, inputStart);
            if (input[inputStart] == 0)
                inputStart++;
            encoded[--outputStart] = (byte) ALPHABET[mod];
        }
        // Strip extra leading '1' characters produced by the conversion
        while (outputStart < encoded.length && encoded[outputStart] == ALPHABET[0])
            ++outputStart;
        // Add as many leading '1' as there were leading zeros.
        while (--zeros >= 0)
            encoded[--outputStart] = (byte) ALPHABET[0];
        byte[] output = copyRange(encoded, outputStart, encoded.length);
        try
        {
            return new String(output, "US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e); // cannot happen
        }
    }

    /**
     * Long division by 58 of the big-endian base-256 number that starts at startAt. The quotient
     * is stored back into the same array and the remainder, 0 to 57, is returned.
     */
    private static byte divideBy58(byte[] number, int startAt)
    {
        int remainder = 0;
        for (int i = startAt; i < number.length; i++)
        {
            int digit256 = (int) number[i] & 0xFF;
            int temp = remainder * 256 + digit256;

            number[i] = (byte) (temp / 58);

            remainder = temp % 58;
        }

        return (byte) remainder;
    }

    private static byte[] copyRange(byte[] bs, int from, int to)
    {
        byte[] result = new byte[to - from];
        System.arraycopy(bs, from, result, 0, result.length);
        return result;
    }

    /**
     * Big-endian order, so encodeInt(0) produces four zero bytes and therefore the text "1111".
     */
    public static byte[] toBytes(int intValue)
    {
        byte[] baRetorno = new byte[4];

        baRetorno[3] = (byte) (intValue & 0xFF);
        baRetorno[2] = (byte) ((intValue >> 8) & 0xFF);
        baRetorno[1] = (byte) ((intValue >> 16) & 0xFF);
        baRetorno[0] = (byte) ((intValue >> 24) & 0xFF);

        return baRetorno;
    }
}
