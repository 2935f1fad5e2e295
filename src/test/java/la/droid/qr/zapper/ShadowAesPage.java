/*
 * Only loadUrl is replaced, and any other URL behaves as in ShadowWebView. The bridge's getters
 * and setEncrypted are reached by reflection, so the bridge class need not be visible here. The
 * result is handed over before onPageFinished, so the page's client already has it when told the
 * page finished.
 */
package la.droid.qr.zapper;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test-only: Robolectric's WebView runs no script, so this plays assets/aes.html's script when the
 * page loads (AES-CBC with the hex key, its reversed digits as IV, Base64 out) through the page's
 * bridge, then finishes the page load.
 */
@Implements(WebView.class)
public class ShadowAesPage extends ShadowWebView {

    /**
     * Robolectric injects the WebView being shadowed, which onPageFinished needs.
     */
    @RealObject
    private WebView page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!"file:///android_asset/aes.html".equals(url)) {
            return;
        }
        try {
            Object bridge = getJavascriptInterface("JSInterface");
            String clear = (String) call(bridge, "getClear");
            String key = (String) call(bridge, "getKey");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Example: key "0a1b" gives key bytes 0a 1b. Reversed to "b1a0", it gives IV bytes b1
            // a0, which copyOf pads with zeros to 16. A 64-digit key gives a 32-byte IV cut to its
            // first 16.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(key), "AES"),
                    new IvParameterSpec(Arrays.copyOf(hex(new StringBuilder(key).reverse().toString()), 16)));
            String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8)));
            java.lang.reflect.Method set = bridge.getClass().getMethod("setEncrypted", String.class);
            set.setAccessible(true);
            set.invoke(bridge, encrypted);
        } catch (Exception e) {
            // Reflection and cipher failures become unchecked, so they fail the calling test.
            throw new IllegalStateException(e);
        }
        getWebViewClient().onPageFinished(page, url);
    }

    private static Object call(Object bridge, String method) throws Exception {
        java.lang.reflect.Method m = bridge.getClass().getMethod(method);
        m.setAccessible(true);
        return m.invoke(bridge);
    }

    /**
     * An odd length drops the last digit, and a pair that isn't hex throws NumberFormatException.
     * For example, "ff01" gives {-1, 1}.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
