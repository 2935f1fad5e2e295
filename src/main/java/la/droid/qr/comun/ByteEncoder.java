/*
 * Static helpers turning bytes into text and back, with no state.
 */
package la.droid.qr.comun;

import android.util.Base64;

/**
 * Turns bytes into text and back: Base64 (one line, no breaks) and hexadecimal.
 */
public class ByteEncoder
{
    public static String encode(byte[] data)
    {
        // NO_WRAP emits one line; decode uses DEFAULT, which also accepts input with line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data)
    {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static String toHex(byte[] data)
    {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            // Masking with 0xff keeps negative bytes positive, so byte -1 prints as ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
