/*
 * Tests purchases and donations, resetting billing state by reflection before each test.
 * freshStore clears the singletons of both AdsManager classes and the setup flag, and empties
 * BillingClient's static PURCHASES list, so each test starts as at the app's first launch. A
 * listed purchase must leave both the premium flag and the saved token unset. A donation run must
 * leave premium and the ads message flag unset.
 */
package la.droid.qr;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import la.droid.qr.ads.AdsManager;

/** Purchases: the store's stand-in connects, takes no payment, and no purchase passes without the real key. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(QrdLib.prefsName, 0);

    /**
     * Sets a static field through reflection, with a null receiver, so it works only on static
     * fields.
     */
    private static void clear(Class<?> type, String field, Object value) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void noStoreYet() throws Exception {
        freshStore();
    }

    /** As at the app's first start: no store connection yet, and the store lists no purchase. */
    static void freshStore() throws Exception {
        // Two classes named AdsManager, in the billing and ads packages, each keep a static
        // instance. A leftover of either would carry state over from an earlier test.
        clear(la.droid.qr.billing.AdsManager.class, "instance", null);
        clear(la.droid.qr.billing.AdsManager.class, "setupComplete", false);
        clear(AdsManager.class, "instance", null);
        java.lang.reflect.Field listed = BillingClient.class.getDeclaredField("PURCHASES");
        listed.setAccessible(true);
        ((java.util.List<?>) listed.get(null)).clear();
    }

    @Test
    public void aPurchaseTheStoreListsIsVerifiedAndRefused() {
        // The purchase is added before the activity starts, so it is already listed when the app
        // queries the store during setup.
        BillingClient.addPurchase("{\"sku\":\"remove_ads\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
        Robolectric.buildActivity(QrDroidActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // setupComplete is checked first, so a refused purchase cannot be explained by a store
        // that never connected.
        assertTrue(la.droid.qr.billing.AdsManager.setupComplete);
        assertTrue(!prefs.getBoolean("la.droid.qr.ads_premium", false));
        assertTrue(!prefs.contains("la.droid.qr.ads_last_token"));
    }

    @Test
    public void aDonationRunsToTheStoreAndEndsUnpaid() {
        QrDroidActivity main = Robolectric.buildActivity(QrDroidActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AdsManager ads = AdsManager.getInstance(main);
        assertTrue(ads.isDonationAvailable());
        ads.startDonation();
        // Both flows start before the looper is drained, so their callbacks run in the single
        // drain that follows.
        ads.showRemoveAds();
        ShadowLooper.idleMainLooper();
        assertTrue(!prefs.getBoolean("la.droid.qr.ads_premium", false));
        assertTrue(!prefs.getBoolean("la.droid.qr.ads_message_shown", false));
    }
}
