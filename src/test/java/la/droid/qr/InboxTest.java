/*
 * Drives the inbox screens end to end against a local message server. Before each test, a new
 * server's address goes into the default preferences, the inbox database is reset and the main
 * screen is launched, so the device is already registered when the test body runs. Incoming
 * traffic is simulated by handing a data map to the messaging service's onMessageReceived, or, for
 * the older path, by broadcasting a GCM receive intent. Outgoing messages are read back from the
 * server's record and from InboxDatabase. Each screen is opened from the intent the previous
 * activity started, so it gets the same extras it would get on a device.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** The inbox: messages to and from support and other users through the message host. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    /**
     * Created for each test and stopped in stop(); tests seed it with message(device, author,
     * text) and read what the app sent from messages().
     */
    private codesync.CodeServer server;
    private Application app;
    /**
     * The app's own preferences file, named after the package, where registration leaves the push
     * id, the Firebase flag, the salt and the token.
     */
    private SharedPreferences push;

    /** The app starts and registers with the message host. */
    @Before
    public void start() throws Exception {
        server = new codesync.CodeServer();
        app = RuntimeEnvironment.getApplication();
        // Robolectric does not run content providers by itself, so Firebase's init provider is
        // created by hand to initialise Firebase before the messaging service and registration use
        // it.
        Robolectric.buildContentProvider(com.google.firebase.provider.FirebaseInitProvider.class).create();
        // Must be written before the main screen is set up, because registration at start contacts
        // the message server.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_message_server", server.url()).commit();
        // The private static instance is cleared by reflection, so the database is rebuilt for
        // this test's application rather than reused from an earlier test.
        java.lang.reflect.Field database = InboxDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        push = app.getSharedPreferences(app.getPackageName(), 0);
        // Setting up the main screen is what triggers the registration that
        // theAppStartRegistersTheDevice checks.
        Robolectric.buildActivity(QrDroidActivity.class).setup();
        CreateTest.settle();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Simulates a push carrying an inbox action. The QrDroid key marks it as an inbox message, and
     * ActionType picks what happens: new_message fetches from the server, while delete removes the
     * message whose number is in ActionData. A new service is created for each push.
     */
    private void pushed(String action, String data) throws Exception {
        Map<String, String> message = new HashMap<>();
        message.put("QrDroid", "message");
        message.put("ActionType", action);
        message.put("ActionData", data);
        Robolectric.buildService(la.droid.qr.gcm.MessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("inbox", message));
        CreateTest.settle();
    }

    /** The message screen to support, from the authors list. */
    private InboxRate toSupport() {
        InboxAuthors authors = Robolectric.buildActivity(InboxAuthors.class).setup().get();
        // The drawable check ensures the new-message button is really shown before it is clicked.
        assertTrue(((android.widget.ImageView) authors.findViewById(R.id.btn_new_message)).getDrawable() != null);
        authors.findViewById(R.id.btn_new_message).performClick();
        return Robolectric.buildActivity(InboxRate.class, shadowOf(authors).getNextStartedActivity()).setup().get();
    }

    /**
     * Builds the row view at position straight from the adapter, with no recycled view, and
     * returns the text of its child with the given id.
     */
    private static String row(ListView list, int position, int text) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(text)).getText().toString();
    }

    @Test
    public void theAppStartRegistersTheDevice() {
        // Compared with zero because zero is the default returned when no push id was stored.
        assertTrue(push.getInt("la.droid.qr.push_id", 0) > 0);
        assertTrue(push.getBoolean("la.droid.qr.push_firebase", false));
    }

    @Test
    public void aMessageIsSentToSupport() throws Exception {
        InboxRate rate = toSupport();
        ((EditText) rate.findViewById(R.id.txt_message)).setText("Can you help?");
        android.widget.Button send = rate.findViewById(R.id.btn_send);
        // A height above zero shows the button was laid out, not just present in the view tree.
        assertTrue(send.getHeight() > 0 && send.getText().toString().equals(rate.getString(R.string.opt_send)));
        send.performClick();
        CreateTest.settle();
        // Only one message was sent, so the first value in the server's record is it.
        Map<String, String> sent = server.messages().values().iterator().next();
        // -2 is the destination the support screen sends to; the same value is the support author
        // in the database queries.
        assertEquals("-2", sent.get("destination"));
        // The server receives the text Base64-encoded in UTF-8, so it is decoded before comparing.
        assertEquals("Can you help?", new String(java.util.Base64.getDecoder().decode(sent.get("message")), "UTF-8"));
        MyProfileTest.await(() -> InboxDatabase.getMessagesByAuthorAndType(app, -2, 1).size() == 1); // stored as sent
    }

    /** The conversation with author 77, opened from the authors list. */
    private Inbox conversation() throws Exception {
        // Seeds a message from author 77 to this device's push id; the push that follows makes the
        // app fetch it.
        server.message(push.getInt("la.droid.qr.push_id", 0), 77, "Hi there");
        pushed("new_message", null);
        InboxAuthors authors = Robolectric.buildActivity(InboxAuthors.class).setup().get();
        ListView list = authors.findViewById(android.R.id.list);
        // Row 1 is clicked because row 0 is the support conversation, as
        // aReplyIsPushedNotifiedAndListed shows, so author 77 comes second.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        return Robolectric.buildActivity(Inbox.class, shadowOf(authors).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aReplyIsSentFromTheConversationsOwnBox() throws Exception {
        Inbox inbox = conversation();
        android.view.ViewGroup screen = inbox.findViewById(R.id.inbox);
        android.view.View box = null, button = null;
        for (int i = 0; i < screen.getChildCount(); i++) { // the screen's own views, not the list's
            box = screen.getChildAt(i).getId() == R.id.txt_message ? screen.getChildAt(i) : box;
            button = screen.getChildAt(i).getId() == R.id.btn_new_message ? screen.getChildAt(i) : button;
        }
        ((EditText) box).setText("Hi back");
        button.performClick();
        CreateTest.settle();
        Map<String, String> sent = null;
        for (Map<String, String> message : server.messages().values()) {
            sent = message.containsKey("destination") ? message : sent; // not the one it answers
        }
        assertEquals("77", sent.get("destination"));
        assertEquals("Hi back", new String(java.util.Base64.getDecoder().decode(sent.get("message")), "UTF-8"));
        // Type 1 is the sent type, so exactly one reply to 77 must be stored as sent.
        MyProfileTest.await(() -> InboxDatabase.getMessagesByAuthorAndType(app, 77, 1).size() == 1);
        ListView list = inbox.findViewById(android.R.id.list);
        assertTrue(!(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list) instanceof android.view.ViewGroup));
    }

    @Test
    public void anOpenAuthorListShowsANewAuthor() throws Exception {
        InboxAuthors authors = Robolectric.buildActivity(InboxAuthors.class).setup().get();
        ListView list = authors.findViewById(android.R.id.list);
        // The count is taken before the push, so the test proves the list already on screen
        // refreshes, not that a newly built screen reads the database.
        int shown = list.getAdapter().getCount();
        server.message(push.getInt("la.droid.qr.push_id", 0), 55, "New here");
        pushed("new_message", null);
        assertEquals(shown + 1, list.getAdapter().getCount());
    }

    @Test
    public void fiveStarsOfferTheStoreOnce() throws Exception {
        // Two rounds: the first five-star send must offer the store and the second must not, so
        // the offer is remembered across separate screens.
        for (int time = 0; time < 2; time++) {
            InboxRate rate = toSupport();
            ((RatingBar) rate.findViewById(R.id.rate_bar)).setRating(5);
            // Idles the looper so the rating change is handled before the message is typed and
            // sent.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            ((EditText) rate.findViewById(R.id.txt_message)).setText("Great app " + time);
            // Forgets earlier dialogs, so a null latest dialog in the second round means this send
            // showed none.
            ShadowAlertDialog.reset();
            rate.findViewById(R.id.btn_send).performClick();
            if (time == 0) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                Intent store;
                // Started intents without data are skipped; the loop stops at the first one
                // carrying a data URI.
                do {
                    store = shadowOf(rate).getNextStartedActivity(); // after the screen's permission requests
                } while (store.getData() == null);
                assertTrue(store.getDataString().startsWith("market://details?id="));
            } else {
                assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            }
        }
        CreateTest.settle();
        // Both rounds' messages reach the server, and every one must carry the same rating value.
        for (Map<String, String> sent : server.messages().values()) {
            assertEquals("4", sent.get("rating")); // the fifth star, counted from 0
        }
    }

    @Test
    public void aReplyIsPushedNotifiedAndListed() throws Exception {
        server.message(push.getInt("la.droid.qr.push_id", 0), -2, "Hello from support");
        pushed("new_message", null);
        // The push must post a notification whose tap opens the authors list rather than the
        // conversation directly.
        android.app.Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(InboxAuthors.class.getName(), opens.getComponent().getClassName());
        // Building the list from the notification's saved intent checks that the screen accepts
        // exactly what the notification sends.
        InboxAuthors authors = Robolectric.buildActivity(InboxAuthors.class, opens).setup().get();
        ListView list = authors.findViewById(android.R.id.list);
        assertEquals(authors.getString(R.string.customer_support), row(list, 0, R.id.txt_name));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Inbox inbox = Robolectric.buildActivity(Inbox.class, shadowOf(authors).getNextStartedActivity()).setup().get();
        // The conversation row shows plain text, while the database keeps the Base64 form, as the
        // GCM test shows.
        assertEquals("Hello from support", row(inbox.findViewById(android.R.id.list), 0, R.id.txt_context));
    }

    @Test
    public void aBlockedAuthorIsGreyAndItsMessagesStayOut() throws Exception {
        int device = push.getInt("la.droid.qr.push_id", 0);
        Inbox inbox = conversation();
        // Blocking asks for confirmation, and the positive button confirms it.
        shadowOf(inbox).clickMenuItem(R.id.action_block);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        InboxAuthors authors = Robolectric.buildActivity(InboxAuthors.class).setup().get();
        ListView list = authors.findViewById(android.R.id.list);
        TextView name = list.getAdapter().getView(1, null, list).findViewById(R.id.txt_name);
        // A blocked author's name is drawn in grey05 on the authors list.
        assertEquals(authors.getResources().getColor(R.color.grey05), name.getCurrentTextColor());
        server.message(device, 77, "Hi again");
        pushed("new_message", null);
        // Still one message from 77, the one fetched before blocking, so the later one was kept
        // out.
        assertEquals(1, InboxDatabase.getMessagesByAuthor(app, 77).size());
    }

    @Test
    public void aDeletePushRemovesTheMessage() throws Exception {
        // message returns the server's number for the new message, which the delete push carries
        // back as its ActionData.
        int number = server.message(push.getInt("la.droid.qr.push_id", 0), -2, "Soon gone");
        pushed("new_message", null);
        assertEquals(1, InboxDatabase.getMessagesByAuthor(app, -2).size());
        pushed("delete", String.valueOf(number));
        assertEquals(0, InboxDatabase.getMessagesByAuthor(app, -2).size());
    }

    @Test
    public void aMessageTheServerRefusesStaysPending() throws Exception {
        push.edit().putString("la.droid.qr.push_salt", "not the salt").commit(); // its signature won't agree
        InboxRate rate = toSupport();
        ((EditText) rate.findViewById(R.id.txt_message)).setText("Anyone there?");
        rate.findViewById(R.id.btn_send).performClick();
        CreateTest.settle();
        // The server refused the send, so it recorded nothing.
        assertTrue(server.messages().isEmpty());
        // The refused send leaves one row matching arguments 0 and 0, the pending state, rather
        // than being dropped.
        assertEquals(1, InboxDatabase.getMessagesByAuthorAndType(app, 0, 0).size());
        InboxDatabase.addMessage(app, "Hello?", 0, -2); // two in the same second
        InboxDatabase.addMessage(app, "Hello again?", 0, -2);
        CreateTest.settle();
        // Three rows: the refused send plus both added ones, so two messages stored within the
        // same second are both kept and neither replaces the other.
        assertEquals(3, InboxDatabase.getMessagesByAuthorAndType(app, 0, 0).size());
    }

    @Test
    public void aNewTokenRegistersAgain() throws Exception {
        int before = push.getInt("la.droid.qr.push_id", 0);
        // A new Firebase token must trigger a fresh registration that stores the token and yields
        // a push id different from the one obtained at start.
        Robolectric.buildService(la.droid.qr.gcm.MessagingService.class).create().get().onNewToken("renewed-token");
        CreateTest.settle();
        assertEquals("renewed-token", push.getString("registration_values_pt", null));
        assertTrue(push.getInt("la.droid.qr.push_id", 0) != before);
    }

    @Test
    public void aZapperPushIsNotifiedAndOpensZapper() throws Exception {
        Map<String, String> message = new HashMap<>();
        // The Zapper key routes the push to an offer notification instead of the inbox; Title
        // becomes the notification's title.
        message.put("Zapper", "offer");
        message.put("Title", "Nearby");
        message.put("Alert", "A shop near you takes Zapper");
        Robolectric.buildService(la.droid.qr.gcm.MessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage("zapper", message));
        CreateTest.settle();
        android.app.Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Nearby", shadowOf(shown).getContentTitle().toString());
        assertEquals(la.droid.qr.beacon.OpenZapper.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anOlderGcmMessageReachesItsServiceAndFetchesTheInbox() throws Exception {
        server.message(push.getInt("la.droid.qr.push_id", 0), -2, "Through GCM");
        // Sends the legacy C2DM receive action to the app's package, with the same QrDroid and
        // ActionType extras as a Firebase push.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("QrDroid", "message").putExtra("ActionType", "new_message"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started;
        // Other services may start first, so they are skipped until GCMIntentService's start; if
        // it never comes, started becomes null and the loop throws.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!GCMIntentService.class.getName().equals(started.getComponent().getClassName()));
        // Runs the service from the captured intent, as Android would.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        CreateTest.settle();
        // The database keeps the content in the Base64 form the server sent, so it is decoded
        // before comparing.
        String received = InboxDatabase.getMessagesByAuthor(app, -2).get(0).content;
        assertEquals("Through GCM", new String(java.util.Base64.getDecoder().decode(received), "UTF-8"));
    }
}
