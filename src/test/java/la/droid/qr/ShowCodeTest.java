package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The screen that shows a made code, and the public encode and encrypt intents. */
@RunWith(RobolectricTestRunner.class)
public class ShowCodeTest {

    private static ShadowActivity answer(Class<? extends Activity> screen, Intent intent) {
        return shadowOf(Robolectric.buildActivity(screen, CreateTest.resolved(intent)).setup().get());
    }

    @Test
    public void encodeIntentAnswersTheCodeOrItsImage() {
        ShadowActivity text = answer(MostrarQr.class, new Intent("la.droid.qr.encode").putExtra("la.droid.qr.code", "Hello"));
        assertEquals(Activity.RESULT_OK, text.getResultCode());
        assertEquals("Hello", text.getResultIntent().getStringExtra("la.droid.qr.result"));

        ShadowActivity image = answer(MostrarQr.class, new Intent("la.droid.qr.encode").putExtra("la.droid.qr.code", "Hello")
                .putExtra("la.droid.qr.image", true).putExtra("la.droid.qr.size", 200));
        assertTrue(new File(image.getResultIntent().getStringExtra("la.droid.qr.result")).length() > 0);
    }

    /** A link as a browser opens it: it names itself in an extra. */
    private static Intent link(String address) {
        return CreateTest.resolved(new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE)
                .putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, "com.example.browser"));
    }

    @Test
    public void linkShowsItsCodeOrOpensTheEditor() {
        MostrarQr shown = Robolectric.buildActivity(MostrarQr.class, link("la.droid.qr://encode?q=Hello%20there")).setup().get();
        assertEquals("Hello there", shown.codeText);

        MostrarQr empty = Robolectric.buildActivity(MostrarQr.class, link("la.droid.qr://encode")).setup().get();
        assertEquals(TextoLibre.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void encryptAndDecryptIntents() {
        ShadowActivity encrypted = answer(CryptActivity.class, new Intent("la.droid.qr.encrypt")
                .putExtra("la.droid.qr.password", "secret").putExtra("la.droid.qr.code", "My PIN: 1234").putExtra("la.droid.qr.hint", "Pet"));
        String code = encrypted.getResultIntent().getStringExtra("la.droid.qr.result");
        assertTrue(code, code.startsWith("ENC;Pet:"));

        ShadowActivity decrypted = answer(CryptActivity.class, new Intent("la.droid.qr.decrypt")
                .putExtra("la.droid.qr.password", "secret").putExtra("la.droid.qr.code", code));
        assertEquals(Activity.RESULT_OK, decrypted.getResultCode());
        assertEquals("My PIN: 1234", decrypted.getResultIntent().getStringExtra("la.droid.qr.result"));

        ShadowActivity wrong = answer(CryptActivity.class, new Intent("la.droid.qr.decrypt")
                .putExtra("la.droid.qr.password", "guess").putExtra("la.droid.qr.code", code));
        assertEquals(Activity.RESULT_CANCELED, wrong.getResultCode());
        assertNull(wrong.getResultIntent().getStringExtra("la.droid.qr.result"));

        ShadowActivity nothing = answer(CryptActivity.class, new Intent("la.droid.qr.encrypt").putExtra("la.droid.qr.password", "secret"));
        assertEquals(Activity.RESULT_CANCELED, nothing.getResultCode());
    }
}
