/*
 * Checks AesCipher with a password: the output is one Base64 line, equal password and text give
 * equal output, another password gives other output, and decrypting returns the text with its
 * non-ASCII characters.
 */
package la.droid.qr.comun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    @Test
    public void passwordRoundTripIsOneBase64LineAndDependsOnThePassword() throws Exception {
        String secret = "WIFI:S:home;T:WPA;P:ñandú 123;;";
        String encrypted = new AesCipher("pass").encrypt(secret);

        assertFalse(encrypted.contains("\n"));
        assertEquals(encrypted, new AesCipher("pass").encrypt(secret));
        assertNotEquals(encrypted, new AesCipher("other").encrypt(secret));
        assertEquals(secret, new AesCipher("pass").decrypt(encrypted));
    }
}
