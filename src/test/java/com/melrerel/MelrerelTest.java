/*
 * Robolectric tests for the melrerel inbox SDK against a local MelrerelServer. setUp starts that
 * server with one waiting message and points the SDK at it through the pref_melrerel_server
 * setting. It then runs Melrerel.Setup with HostConfiguration and waits with settle, so every test
 * begins with the configuration fetched and the message stored. tearDown stops the server and
 * clears the SDK's cached database helper, so the next test's setup opens a fresh one.
 */
package com.melrerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The embedded inbox SDK, set up as an app that embeds it sets it up, with its server here. */
@RunWith(RobolectricTestRunner.class)
public class MelrerelTest {

    /** The settings an embedding app hands the SDK. */
    static class HostConfiguration extends Configuration {
        /**
         * The key and secret must match those given to MelrerelServer in setUp.
         */
        HostConfiguration() {
            AppSDKKey = "qr-key";
            AppSecretKey = "qr-secret";
            AppVersion = "1.0";
        }
    }

    private melrerel.MelrerelServer server;
    private Application app;
    /**
     * Id of the message the server holds before setup; the tests look it up in the local database.
     */
    private long waiting;

    /**
     * Background network work and main-thread callbacks interleave, so this sleeps 50 ms and
     * drains the main looper 40 times, about two seconds in all. Work slower than that lets the
     * asserts run early.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new melrerel.MelrerelServer("qr-key", "qr-secret");
        waiting = server.message("Welcome", "What the inbox is for", "http://example.com/welcome");
        app = RuntimeEnvironment.getApplication();
        // Written before Setup, so the SDK talks to the local server from its first request.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_melrerel_server", server.url()).commit();
        Melrerel.Setup(app, new HostConfiguration());
        settle();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        OpenHelperManager.releaseHelper();
        // The helper is a static field, so it is reset through reflection. Without this, a later
        // test would reuse a helper that releaseHelper has already released.
        java.lang.reflect.Field helper = MelrerelManager.class.getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Test
    public void setupFetchesTheConfigurationAndTheWaitingMessages() throws Exception {
        assertTrue(Melrerel.isReady());
        assertEquals(7L, MelrerelManager.getAppId().longValue());
        assertEquals("Messages", MelrerelManager.getInboxTitle());
        assertTrue(MelrerelManager.getHelper().getMessageDao().queryForId(waiting) != null);
    }

    @Test
    public void aPushIsNotifiedAndItsMessageFetched() throws Exception {
        long id = server.message("Sale", "Half price", "http://example.com/sale");
        // A push as the receive action delivers it: apbcd carries the message id as a string,
        // alert the text and push_title the title.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("apbcd", String.valueOf(id))
                .putExtra("alert", "Half price today").putExtra("push_title", "Sale");
        Robolectric.buildService(com.melrerel.gcm.GCMIntentService.class, push).create().startCommand(0, 1);
        settle();
        // The notification is looked up by the message id cast to int, the id the test expects it
        // to be posted under.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) id);
        assertEquals("Sale", shadowOf(shown).getContentTitle().toString());
        // The notification's pending intent must open InboxMessage with the pushed id as
        // messageId.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(InboxMessage.class.getName(), opens.getComponent().getClassName());
        assertEquals(id, opens.getLongExtra("messageId", 0));
        assertTrue(MelrerelManager.getHelper().getMessageDao().queryForId(id) != null);
    }

    @Test
    public void aMessageOpensFromTheInboxAndIsReportedRead() throws Exception {
        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        ListView list = inbox.findViewById(MelrerelManager.getResourceId("inbox_list"));
        // Row 0 is built directly from the adapter to read the title of the first message.
        TextView title = list.getAdapter().getView(0, null, list).findViewById(MelrerelManager.getResourceId("inbox_message_title"));
        assertEquals("Welcome", title.getText().toString());
        list.performItemClick(null, 0, 0);
        // The activity started by the item click is taken from the shadow and built, so the
        // message screen runs with the intent the inbox made.
        InboxMessage message = Robolectric.buildActivity(InboxMessage.class, shadowOf(inbox).getNextStartedActivity()).setup().get();
        WebView page = message.webView;
        assertEquals("http://example.com/welcome", shadowOf(page).getLastLoadedUrl());
        // The shadow web view loads nothing, so the page finishing is simulated by calling its
        // client directly. The test expects this to mark the message read and report it to the
        // server.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://example.com/welcome");
        settle();
        assertTrue(MelrerelManager.getHelper().getMessageDao().queryForId(waiting).isRead());
        // The recorded server calls are the failure message, so a missing open report shows what
        // was sent instead.
        assertTrue(server.calls().toString(), server.calls().toString().contains("ReportDeviceMessageActionOpen"));
    }

    @Test
    public void feedbackLoadsItsPage() {
        la.droid.qr.Feedback feedback = Robolectric.buildActivity(la.droid.qr.Feedback.class).setup().get();
        WebView page = feedback.findViewById(MelrerelManager.getResourceId("feedback_webview"));
        // The feedback screen must load exactly the address the SDK reports.
        assertEquals(MelrerelManager.getFeedbackUrl(), shadowOf(page).getLastLoadedUrl());
    }
}
