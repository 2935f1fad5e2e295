package la.droid.qr;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The donation licence: the donate app is not on this device, and an answer that doesn't check out licenses nothing. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutTheDonateAppTheUserIsNoDonator() {
        QrdLib.isDonator = true;
        Robolectric.buildActivity(InboxAuthors.class).setup(); // a screen on the app's base runs the check
        assertTrue(!QrdLib.isDonator);
    }

    @Test
    public void aLicenceAnswerThatDoesNotCheckOutLicensesNothing() {
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, LicenseBroadcastReceiver.class))
                .putExtra("response", "bm90IGEgbGljZW5jZQ=="));
        ShadowLooper.idleMainLooper();
        assertTrue(!QrdLib.isDonator);
        assertTrue(!app.getSharedPreferences(QrdLib.prefsName, 0).contains(QrdLib.donatorLastOkResponseKey));
        assertTrue(app.getSharedPreferences(QrdLib.prefsName, 0).getBoolean(QrdLib.donatorBroadcastReceivedKey, false));
    }
}
