package la.droid.qr.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import la.droid.qr.R;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.AesCipher;

/**
 * Verifies in-app purchase signatures on the device.
 */
public class PurchaseVerifier {

    /**
     * Verifies that the data was signed with the given signature, using the
     * public key assembled from its parts.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @param cxt context used to read the key resources
     * @return true if the signature is valid
     */
    public static boolean verifyPurchase(String signedData, String signature, Context cxt) throws IOException {
        // Empty data or an empty signature fails before any key work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Util.log("Security", "Purchase verification failed: missing data.");
            return false;
        }

        // Assembly order matters. The substring takes the first four characters of the key built
        // so far, so this line must come first.
        String key = AdsManager.getKeyPart().replace("b", "B");
        key += "0" + Util.getKeySegment().replace("2", "q").replace("3", "o").toUpperCase(Locale.US) + key.substring(0, 4);
        key += AdsManager.keyFragment.replace("j", "C") + "/";
        // A failure here is ignored, and the key stays without this final part.
        try {
            key += new AesCipher(key).decrypt(cxt.getString(R.string.pub_key_1) + cxt.getString(R.string.pub_key_2) +
                    cxt.getString(R.string.pub_key_3) + "==");
        } catch (Exception e) {
        }
        return verifySignature(decodePublicKey(key), signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    public static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Util.log("Security", msg);
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Util.log("Security", "Base64 decoding failed.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The bytes must match the signed JSON exactly. Any change to the text, even a single
            // digit, makes verification fail.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Util.log("Security", "Signature verification failed: " + signedData);
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // "SHA1withRSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Util.log("Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Util.log("Security", "Signature exception.");
        }
        return false;
    }
}
