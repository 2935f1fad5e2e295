/*
 * Keeps one RSA key pair in memory, converts it to and from text, and encrypts bytes with its
 * public key. Keys arrive from generateKeyPair, from importKeyPair or importKeyString (standard
 * Base64 of X.509 public and PKCS#8 private encodings), or from importPublicKey (public key only,
 * PEM). The export methods and getPublicKeyPem turn the keys back into text through a KeyFactory.
 * encrypt reads only the public key field, so one of the loading paths must run first; otherwise
 * Cipher.init fails and encrypt returns null.
 */
package la.droid.qr.beacon;

import android.annotation.TargetApi;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

@TargetApi(8)
public class RsaKeyManager
{
    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;

    /**
     * RSA modulus length in bits, read only by generateKeyPair; at 2048 bits every encrypt result
     * is 256 bytes.
     */
    private int keySize;

    public RsaKeyManager()
    {
        super();
        keySize = 2048;
    }

    /**
     * Both arguments are standard Base64 text. Base64.decode throws IllegalArgumentException on
     * bad input and KeyFactory throws a GeneralSecurityException on a malformed encoding, and both
     * map to false.
     */
    public boolean importKeyPair(String puk, String prk)
    {
        try
        {
            setPrivateKey(parsePrivateKey(prk));
            setPublicKey(parsePublicKey(puk));
            return true;
        }
        catch (GeneralSecurityException gse)
        {
            return false;
        }
        catch (IllegalArgumentException iae)
        {
            return false;
        }
    }

    /**
     * The field is overwritten even when parsing fails, so a bad PEM string leaves no public key
     * and the method returns false.
     */
    public boolean importPublicKey(String puk)
    {
        setPublicKey(parsePublicKeyPem(puk));
        return getPublicKey() != null;
    }

    public boolean generateKeyPair()
    {
        KeyPairGenerator keyGen = null;

        try
        {
            keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(keySize);
            KeyPair kp = keyGen.genKeyPair();
            setPublicKey(kp.getPublic());
            setPrivateKey(kp.getPrivate());
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        
        return true;
    }

    public byte[] encrypt(byte[] text)
    {
        byte[] cipherText = null;

        try
        {
            // With PKCS#1 v1.5 padding, a 2048-bit key takes at most 256 - 11 = 245 plaintext
            // bytes per call. Longer input throws, is caught below, and the result is null.
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            cipherText = cipher.doFinal(text);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cipherText;
    }

    /**
     * getBytes uses the platform default charset, UTF-8 on Android, so a non-ASCII character takes
     * two to four of the 245 bytes allowed per call.
     */
    public byte[] encryptString(String text)
    {
        return encrypt(text.getBytes());
    }

    private PublicKey getPublicKey()
    {
        return publicKey;
    }

    private void setPublicKey(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    private PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    private void setPrivateKey(PrivateKey privateKey)
    {
        this.privateKey = privateKey;
    }

    /**
     * Base64.DEFAULT output wraps at 76 characters and ends with a newline, so the END marker
     * lands on its own line. A typical 2048-bit public key encodes to 294 bytes, which is 392
     * characters on six lines.
     */
    public String getPublicKeyPem()
    {
        String ret = "-----BEGIN PUBLIC KEY-----\n";
        ret += exportPublicKey();
        ret += "-----END PUBLIC KEY-----";
        return ret;
    }

    private PrivateKey parsePrivateKey(String k) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        byte[] pk = Base64.decode(k, Base64.DEFAULT); 
        PKCS8EncodedKeySpec kp   = new PKCS8EncodedKeySpec(pk);
        PrivateKey privatePuKey = KeyFactory.getInstance("RSA").generatePrivate(kp);
        // The decoded PKCS#8 bytes are overwritten with zeros once the key object exists, so this
        // array no longer holds the private key material.
        Arrays.fill(pk, (byte)0x0);
        return privatePuKey;
    }

    private PublicKey parsePublicKey(String k) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        byte[] pk = Base64.decode(k, Base64.DEFAULT); 
        X509EncodedKeySpec kp = new X509EncodedKeySpec(pk);
        PublicKey publicPuKey = KeyFactory.getInstance("RSA").generatePublic(kp);
        return publicPuKey;
    }

    private PublicKey parsePublicKeyPem(String pem)
    {
        // Removing both armor lines plus every CR and LF joins the body into one Base64 run before
        // it goes to parsePublicKey.
        pem = pem.replace("-----BEGIN PUBLIC KEY-----", "");
        pem = pem.replace("-----END PUBLIC KEY-----", "");
        pem = pem.replace("\n", "");
        pem = pem.replace("\r", "");
        pem = pem.trim();

        try
        {
            return parsePublicKey(pem);
        }
        catch (GeneralSecurityException e)
        {
            return null;
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /**
     * Returns Base64 of the PKCS#8 encoding with DEFAULT line wrapping, or null when no RSA
     * KeyFactory exists or the key cannot be given as PKCS#8.
     */
    public String exportPrivateKey()
    {
        KeyFactory fact;
        try
        {
            fact = KeyFactory.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
        PKCS8EncodedKeySpec priv;

        try
        {
            priv = fact.getKeySpec(getPrivateKey(), PKCS8EncodedKeySpec.class);
        }
        catch (InvalidKeySpecException e)
        {
            return null;
        }

        byte[] pk = priv.getEncoded();
        String k = Base64.encodeToString(pk, Base64.DEFAULT);
        Arrays.fill(pk, (byte)0x0);
        return k;
    }

    public String exportPublicKey()
    {
        KeyFactory fact;
        try
        {
            fact = KeyFactory.getInstance("RSA");
        }
        catch (NoSuchAlgorithmException e1)
        {
            return null;
        }
        X509EncodedKeySpec pub;
        try
        {
            pub = fact.getKeySpec(getPublicKey(), X509EncodedKeySpec.class);
        }
        catch (InvalidKeySpecException e)
        {
            return null;
        }
        byte[] pk = pub.getEncoded();
        String k = Base64.encodeToString(pk, Base64.DEFAULT);
        return k;
    }

    /**
     * Expects "public:private". The standard Base64 alphabet has no colon, so the only colon is
     * the separator. Anything else is refused: "a:b:c" splits into three parts, and "abc:" splits
     * into one because split drops trailing empty strings.
     */
    public boolean importKeyString(String keyPair)
    {
        final String dots = ":";
        String[] values = keyPair.split(dots);

        if (values.length != 2)
        {
            return false;
        }
        return importKeyPair(values[0], values[1]);
    }

    /**
     * Builds the "public:private" layout that importKeyString splits apart.
     */
    public String exportKeyPair()
    {
        String ret = exportPublicKey();
        ret += ":";
        ret += exportPrivateKey();
        return ret;
    }
}
