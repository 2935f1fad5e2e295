/*
 * Robolectric tests for the Publisher offers screen, each building a fresh activity. When a test
 * needs a signed-in user, session first writes a saved session id and a radium flag. The tests
 * check the redirect without a session, loading and back navigation within the offers web view,
 * and the dialog shown with no network.
 */
package com.valdedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The offers screen: a web page of offers for a user with a session. */
@RunWith(RobolectricTestRunner.class)
public class PublisherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes into la.droid.qr.nombre_prefs before the activity is built. The session value s123 is
     * what the offers address must carry as trackId.
     */
    private void session() {
        app.getSharedPreferences("la.droid.qr.nombre_prefs", 0).edit().putString("la.droid.qr.nombre_prefs.sesion", "s123")
                .putBoolean("la.droid.qr.nombre_prefs.radium", true).commit();
    }

    @Test
    public void withoutASessionTheDisclaimerOpensInstead() {
        Publisher offers = Robolectric.buildActivity(Publisher.class).setup().get();
        // With no session, the next started activity is expected to view the disclaimer address,
        // and the screen closes itself.
        assertEquals("http://disclaimer.example", shadowOf(offers).getNextStartedActivity().getDataString());
        assertTrue(offers.isFinishing());
    }

    @Test
    public void offersLoadAndBackLeavesAnOffersDetails() {
        session();
        Publisher offers = Robolectric.buildActivity(Publisher.class).setup().get();
        ShadowWebView page = shadowOf(offers.webView);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().endsWith("&trackId=s123"));
        page.pushEntryToHistory(page.getLastLoadedUrl()); // the pages as a device's web view keeps them
        String details = "http://panel.gwallet.com/network-node/offer-details?id=7";
        // The client is called as the web view would call it for a tapped link; the test expects
        // the screen to load the details page itself.
        page.getWebViewClient().shouldOverrideUrlLoading(offers.webView, details);
        assertEquals(details, page.getLastLoadedUrl());
        page.pushEntryToHistory(details);
        // Back must be consumed by the screen while details are shown, and it must leave
        // offerDetailShown false.
        assertTrue(offers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(!offers.offerDetailShown);
    }

    @Test
    public void withoutNetworkItAsksAndCancelCloses() {
        session();
        // A null active network makes the device look offline before the screen starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Publisher offers = Robolectric.buildActivity(Publisher.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancel click's effect may be posted to the main thread, so the looper is drained
        // before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(offers.isFinishing());
    }
}
