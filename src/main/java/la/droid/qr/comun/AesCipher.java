/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. Text becomes UTF-8 bytes,
 * and the cipher bytes become text through ByteEncoder. The constructor fixes the key and IV once:
 * either an MD5 digest of the password with the shared DEFAULT_IV, or bytes parsed from a hex
 * password with the IV parsed from that hex string reversed. Every encrypt or decrypt call
 * re-initialises the one Cipher held by the instance before running doFinal, so calls on one
 * instance must not overlap.
 */
package la.droid.qr.comun;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher
{
    private static final String AES_MODE = "AES/CBC/PKCS5Padding";
    /**
     * Fixed 16-byte IV, the CBC block size, used with every password-derived key, so the same
     * plaintext and password always give the same ciphertext.
     */
    public static final byte[] DEFAULT_IV = new byte[]{127, 29, 42, 15, 48,
            120, 46, 26, 49, 105, 0, 25, 53, 29, 35, 60};
    private SecretKey secretKey;
    private IvParameterSpec ivSpec;
    private Cipher cipher;

    public AesCipher(String password)
    {
        this(password, false);
    }

    /**
     * A null password is treated as empty. With hexkey the password must hold an even number of
     * hex digits, and 32 digits give a 16-byte key and a 16-byte IV. The IV comes from the
     * reversed string, so "0a1b" gives key bytes 0x0a, 0x1b and IV bytes 0xb1, 0xa0: the two
     * nibbles inside each byte are swapped as well.
     */
    public AesCipher(String password, boolean hexkey)
    {
        byte[] keyBytes;
        byte[] iv;

        if (password == null)
            password = "";

        if (hexkey)
        {
            keyBytes = hexToBytes(password);
            iv = hexToBytes(new StringBuilder(password).reverse().toString());
        }
        else
        {
            // MD5 yields 16 bytes, so this path always uses a 128-bit AES key.
            keyBytes = deriveKey(password);
            iv = DEFAULT_IV;
        }

        try
        {
            cipher = Cipher.getInstance(AES_MODE);
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e)
        {
        }

        secretKey = new SecretKeySpec(keyBytes, "AES");
        ivSpec = new IvParameterSpec(iv);
    }

    public String encrypt(String data) throws UnsupportedEncodingException
    {
        return encrypt(data, null);
    }

    public String encrypt(String data, String charset) throws UnsupportedEncodingException
    {
        return ByteEncoder.encode(encryptBytes(data.getBytes("UTF-8")));
    }

    public String decrypt(String data) throws IOException
    {

        // A null from decryptBytes stands for a wrong key, input of the wrong length and bad
        // padding alike, and all of them are reported as the same IOException.
        byte[] plain = decryptBytes(ByteEncoder.decode(data));
        if (plain == null)
            throw new IOException("Decryption failed");
        return new String(plain, "UTF-8");
    }

    /**
     * Returns null instead of throwing when init rejects the key or IV, or when doFinal rejects
     * the input length or padding.
     */
    private byte[] decryptBytes(byte[] data)
    {
        try
        {
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        }
        catch (InvalidKeyException e)
        {
            return null;
        }
        catch (InvalidAlgorithmParameterException e)
        {
            return null;
        }

        try
        {
            return cipher.doFinal(data);
        }
        catch (IllegalBlockSizeException e)
        {
            return null;
        }
        catch (BadPaddingException e)
        {
            return null;
        }
    }

    /**
     * Same null contract as decryptBytes, so a key or IV of an invalid length makes encryption
     * yield null rather than an exception.
     */
    private byte[] encryptBytes(byte[] data)
    {
        try
        {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        }
        catch (InvalidKeyException e)
        {
            return null;
        }
        catch (InvalidAlgorithmParameterException e)
        {
            return null;
        }

        try
        {
            return cipher.doFinal(data);
        }
        catch (IllegalBlockSizeException e)
        {
            return null;
        }
        catch (BadPaddingException e)
        {
            return null;
        }
    }

    private byte[] deriveKey(String password)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(password.getBytes());
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
    }

    /**
     * Drops one leading "0x", then reads two hex digits per byte. A trailing odd digit is ignored
     * because the length is halved with integer division, and a pair that is not hex throws
     * NumberFormatException.
     */
    private static byte[] hexToBytes(String passKey)
    {
        Pattern replace = Pattern.compile("^0x");
        String hexInput = replace.matcher(passKey).replaceAll("");

        byte[] bytes = new byte[hexInput.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(hexInput.substring(2 * i, 2 * i + 2), 16);
        }

        return bytes;
    }
}
