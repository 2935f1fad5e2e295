/*
 * Drives the app's bill payment end to end under Robolectric against a local payment server whose
 * card outcomes the tests set. Each test scans a bill from the camera, fills in the payer's
 * details and a card in the profile wizard, pays, and reads the payment back from the history, the
 * details screen, the updater service or a notification. Shared state is the server, the default
 * and named preferences, the static TDSecure flag and the history helper's singleton. Those are
 * reset in startServer before every test and the server is stopped after.
 */
package la.droid.qr;

import static la.droid.qr.MyProfileTest.answer;
import static la.droid.qr.MyProfileTest.await;
import static la.droid.qr.MyProfileTest.toastIs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.zxing.result.PaymentParsedResult;

/**
 * Paying a scanned bill with a stored card: at once, declined, pending until the updater polls it,
 * and through the card issuer's 3-D Secure page, against the payment server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends CameraTestBase {

    /**
     * Sixteen digits, so the masked form the tests expect is twelve stars followed by its last
     * four digits, 1111.
     */
    private static final String CARD = "4111111111111111";

    private zapper.ZapperServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new zapper.ZapperServer();
        // Registers one site with the server under the numbers the scanned bill's text carries, so
        // the scan resolves to a shop named "Corner shop".
        Map<String, int[]> tasks = new HashMap<>();
        tasks.put("5", new int[0]);
        server.site(5, 7, "Corner shop", 1, "shop-token", tasks);
        app = RuntimeEnvironment.getApplication();
        // Points the app at this test's server, which has a fresh URL each run, and marks the
        // terms as agreed so paying is not stopped by them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_zapper_server", server.url()).commit();
        app.getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean(SettingsKey.PREF_TC_AGREED, true).commit();
        // The flag is static and outlives the test, so a page left open by an earlier test would
        // otherwise block the updater from opening a new one.
        TDSecure.isRunning = false;
        // Clears the helper's static singleton so the next history access builds a new one for
        // this test's application.
        java.lang.reflect.Field helper = QrdLib.HistoryDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null); // the history of an earlier test's app
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void click(View view) {
        view.performClick();
        // Idles the main looper for a second of shadow time so that posted and delayed work
        // started by the click runs before the test checks its effects.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void type(View root, QuestionEnum question, String text) {
        ((EditText) answer(root, question.getId())).setText(text);
    }

    private static void pick(View root, QuestionEnum question, int position) {
        ((Spinner) answer(root, question.getId())).setSelection(position);
        // Idling lets the spinner's selection listener run, since the form may react to the
        // choice.
        ShadowLooper.idleMainLooper();
    }

    /** Scans a bill of 12.50 from the app's start and opens the payment screen the scan starts. */
    private ActivityController<Scan2Pay> scannedBill() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        // Each call removes one started intent, so the loop drains the first run's screens and
        // leaves the next intent to be the one the scan starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first run's onboarding
        }
        feed(frame("https://1.pay.example/?5:5:7:ref1:12.50", BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(main).getNextStartedActivity();
        // A bill scanned from the main screen must open Scan2Pay and nothing else first.
        assertEquals(Scan2Pay.class.getName(), started.getComponent().getClassName());
        ActivityController<Scan2Pay> bill = Robolectric.buildActivity(Scan2Pay.class, started).setup();
        // The questions are built asynchronously, so the form is awaited before a caller types
        // into it.
        await(() -> bill.get().findViewById(R.id.s2p_questions) != null);
        return bill;
    }

    /** The first bill: the payer's details, then a card added through the profile wizard. */
    private Scan2Pay firstBillWithCard() throws Exception {
        ActivityController<Scan2Pay> bill = scannedBill();
        Scan2Pay pay = bill.get();
        // On a first bill nothing is stored, so every detail the payment needs is typed here
        // before the card is added.
        View form = pay.findViewById(R.id.s2p_questions); // the details a payment needs, none stored yet
        type(form, QuestionEnum.FIRSTNAME, "Ann");
        type(form, QuestionEnum.LASTNAME, "Lee");
        type(form, QuestionEnum.PHONE_NUMBER, "5551234");
        type(form, QuestionEnum.EMAIL, "ann@example.com");
        // Picks the country by its position in the spinner, not by its name.
        pick(form, QuestionEnum.ADDRESS_COUNTRY, 2);
        onCardPage(bill, (wizard, cards) -> {
            // Differs from CARD only in its last digit, and the wizard must refuse it with a toast
            // before the valid card is typed.
            type(cards, QuestionEnum.CREDIT_CARD_NUMBER, "4111111111111112");
            click(wizard.findViewById(R.id.my_profile_right_button));
            assertTrue(toastIs(wizard.getString(R.string.zapper_error_credit_card))); // refused before anything is sent
            type(cards, QuestionEnum.CREDIT_CARD_NUMBER, CARD);
            type(cards, QuestionEnum.CREDIT_CARD_NAME, "Ann Lee");
            type(cards, QuestionEnum.CREDIT_CARD_CVC, "123");
            // Picks the expiry year by its position in the spinner.
            pick(cards, QuestionEnum.CREDIT_CARD_EXPIRY_DATE_YEAR, 2);
            click(wizard.findViewById(R.id.my_profile_right_button));
            // The wizard finishes only once the card is accepted, so this wait also proves the
            // second submit succeeded.
            await(wizard::isFinishing);
        });
        return pay;
    }

    /** What the payer does on the card page, its card fields in cards. */
    private interface CardPage {
        void on(MyProfileWizard wizard, View cards) throws Exception;
    }

    /**
     * "Add payment" on the bill opens the card page of the profile wizard once the payer's details
     * are saved; the payer acts on it, and the bill is rebuilt with one card when it closes.
     */
    private void onCardPage(ActivityController<Scan2Pay> bill, CardPage page) throws Exception {
        Scan2Pay pay = bill.get();
        // Kept so the rebuild can be detected by identity: the screen replaces the card list view
        // rather than adding to it.
        View cardsBefore = pay.findViewById(R.id.lin_cards);
        click(pay.findViewById(R.id.txt_add_payment));
        // Taken before pausing, since it is the intent the wizard must be built from and later
        // answered with.
        Intent cardStep = shadowOf(pay).getNextStartedActivity();
        bill.pause(); // the payer's details are saved as the wizard opens
        await(() -> "ann@example.com".equals(app
                .getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE)
                .getString(SettingsKey.PREF_PASSWORD_EMAIL, null)));

        ActivityController<MyProfileWizard> wizardScreen = Robolectric.buildActivity(MyProfileWizard.class, cardStep).setup();
        View cards = wizardScreen.get().findViewById(R.id.my_profile_wizard_questions);
        // The card questions load after setup, so the CVC field is awaited before the page handler
        // uses it.
        await(() -> answer(cards, QuestionEnum.CREDIT_CARD_CVC.getId()) != null);
        page.on(wizardScreen.get(), cards);
        wizardScreen.pause(); // it saves once more as it closes

        // The bill must be resumed before the result is delivered, as a real return from the
        // wizard would do.
        bill.resume();
        shadowOf(pay).receiveResult(cardStep, Activity.RESULT_OK, null);
        await(() -> pay.findViewById(R.id.lin_cards) != cardsBefore
                && ((ViewGroup) pay.findViewById(R.id.lin_cards)).getChildCount() == 1); // the screen is rebuilt
    }

    private ActivityController<Scan2Pay> nextBill() throws Exception {
        ActivityController<Scan2Pay> bill = scannedBill();
        // A later bill shows the stored card as one row without passing through the wizard.
        await(() -> ((ViewGroup) bill.get().findViewById(R.id.lin_cards)).getChildCount() == 1);
        return bill;
    }

    /** Pays and returns the payment's status as the history holds it. */
    private PaymentParsedResult paid(Scan2Pay pay) throws InterruptedException {
        // The history count is taken first so the wait below can tell when the new payment has
        // been written.
        int before = payments().size();
        click(pay.findViewById(R.id.btn_pay));
        await(() -> payments().size() == before + 1);
        PaymentParsedResult newest = null;
        for (la.droid.qr.menu.HistoryItem item : payments()) {
            PaymentParsedResult payment = new PaymentParsedResult(item.data);
            // The payment with the highest id is taken to be the newest, so ids must grow from one
            // payment to the next.
            if (newest == null || payment.getPaymentId() > newest.getPaymentId()) {
                newest = payment;
            }
        }
        return newest;
    }

    /** A payment's status as the history now holds it. */
    private int status(int paymentId) {
        for (la.droid.qr.menu.HistoryItem item : payments()) {
            PaymentParsedResult payment = new PaymentParsedResult(item.data);
            if (payment.getPaymentId() == paymentId) {
                return payment.getStatus().getId();
            }
        }
        // Zero, which no payment status in these tests uses, so a missing payment fails an
        // equality check instead of throwing.
        return 0;
    }

    private java.util.List<la.droid.qr.menu.HistoryItem> payments() {
        // Only history rows whose text starts with the payment prefix are read. A null list is
        // returned as empty so counting works before the first payment.
        java.util.List<la.droid.qr.menu.HistoryItem> items = QrdLib.getHistory(app, "ZT:PAY:", false, false);
        return items == null ? new java.util.ArrayList<>() : items;
    }

    /** The payment's details, opened over the scanner. */
    private PaymentInfo shown(Scan2Pay pay) {
        // Started activities are taken oldest first: the details screen, then the scanner reopened
        // beneath it.
        Intent details = shadowOf(pay).getNextStartedActivity();
        assertEquals(QrDroidActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        return Robolectric.buildActivity(PaymentInfo.class, details).setup().get();
    }

    @Test
    public void aBillIsPaidWithTheStoredCardAfterTheBankDeclinedIt() throws Exception {
        server.card(CARD, "declined");
        Scan2Pay pay = firstBillWithCard();
        // Status 2 is the failed payment shown for a declined card.
        assertEquals(2, paid(pay).getStatus().getId());
        assertEquals(app.getString(R.string.zapper_payment_status_failed),
                ((TextView) shown(pay).findViewById(R.id.txt_status)).getText().toString());
        // The server receives the amount as the bill carried it, 12.50, while the history keeps it
        // formatted as $12.50.
        assertEquals("12.50", server.payments().values().iterator().next().optString("Amount"));

        server.card(CARD, "paid");
        // Clears the dialogs recorded during the first payment before the second bill.
        ShadowAlertDialog.reset();
        Scan2Pay again = nextBill().get(); // the card and the details are kept
        PaymentParsedResult result = paid(again);
        // With the card now set to pay, the stored card and details settle the payment at once as
        // status 1.
        assertEquals(1, result.getStatus().getId());
        assertEquals("$12.50", result.getAmount());
        assertEquals("Corner shop", result.getMerchant());
        assertEquals("************1111", result.getCard()); // only ever masked
        PaymentInfo info = shown(again);
        assertEquals(app.getString(R.string.zapper_payment_status_success), ((TextView) info.findViewById(R.id.txt_status)).getText().toString());
        // The details screen shows the same payment id that the history holds.
        assertEquals(String.valueOf(result.getPaymentId()), ((TextView) info.findViewById(R.id.txt_payment_id)).getText().toString());
    }

    @Test
    public void theCardPageOfASecondBillShowsTheStoredCardAndKeepsIt() throws Exception {
        server.card(CARD, "paid");
        paid(firstBillWithCard());
        ShadowAlertDialog.reset();
        ActivityController<Scan2Pay> bill = nextBill();
        Scan2Pay again = bill.get();
        onCardPage(bill, (wizard, cards) -> {
            assertEquals("************1111",
                    ((EditText) answer(cards, QuestionEnum.CREDIT_CARD_NUMBER.getId())).getText().toString());
            // Backing out leaves the stored card as it was, so the next payment still uses it in
            // masked form.
            wizard.onBackPressed(); // left unchanged
        });

        assertEquals("************1111", paid(again).getCard());
        assertEquals("************1111", ((TextView) shown(again).findViewById(R.id.txt_card)).getText().toString());
    }

    @Test
    public void aPaidBillsRowInMyCodesOpensItsDetails() throws Exception {
        server.card(CARD, "paid");
        PaymentParsedResult result = paid(firstBillWithCard());
        QrDetails details = QrDetailsTest.fromHistory("Corner shop");
        TextView text = ((ViewGroup) details.findViewById(R.id.lin_holder)).getChildAt(0).findViewById(R.id.txt_content_off);
        // The row in the history shows the payment's raw text as it is, and that text carries only
        // the masked card.
        assertEquals(result.getRawText(), text.getText().toString());
        assertTrue(text.getText().toString().contains("************1111"));
    }

    private void poll() {
        // Runs the updater once as a started service, with flags 0 and start id 1, then lets its
        // posted work finish.
        Robolectric.buildService(Scan2PayUpdater.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private boolean pollingScheduled() {
        // A pending payment must leave an alarm behind, which is how the updater gets polled
        // again.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null;
    }

    @Test
    public void aPendingPaymentIsSettledWhenTheUpdaterPollsIt() throws Exception {
        server.card(CARD, "pending");
        Scan2Pay pay = firstBillWithCard();
        PaymentParsedResult pending = paid(pay);
        // Status 3 is pending: the scan flow sends the payer to the history and schedules polling.
        assertEquals(3, pending.getStatus().getId());
        assertEquals(Historial.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pollingScheduled());

        poll(); // still pending at the bank
        // The first poll leaves the status unchanged because the server has not settled the
        // payment yet.
        assertEquals(3, status(pending.getPaymentId()));
        server.settle(pending.getPaymentId(), 1);
        poll();
        // Settlement is asynchronous, so the status and the single notification are both awaited.
        await(() -> status(pending.getPaymentId()) == 1);
        await(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() == 1);
        Intent details = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(PaymentInfo.class.getName(), details.getComponent().getClassName());
    }

    /** The updater's poll opens the card issuer's page for a payment waiting for it. */
    private TDSecure issuersPage() throws InterruptedException {
        TDSecure.isRunning = false; // the page of an earlier payment was closed
        poll();
        Intent page = null;
        // The updater starts the page from the application context rather than from the bill, so
        // the application's started activities are searched. This gives up to 50 tries of 50 ms,
        // about 2.5 seconds, and drops any other intents on the way.
        for (int i = 0; i < 50 && page == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && TDSecure.class.getName().equals(next.getComponent().getClassName())) {
                page = next;
            }
        }
        assertNotNull(page);
        return Robolectric.buildActivity(TDSecure.class, page).setup().get();
    }

    @Test
    public void theIssuersPageVerifiesAPaymentAndCancellingAnotherFailsIt() throws Exception {
        server.card(CARD, "3ds");
        Scan2Pay pay = firstBillWithCard();
        PaymentParsedResult secured = paid(pay);
        // Status 6 marks a payment waiting for the card issuer's verification.
        assertEquals(6, secured.getStatus().getId());
        TDSecure tdSecure = issuersPage();
        WebView view = tdSecure.findViewById(R.id.wv_3dsecure);
        String url = shadowOf(view).getLastLoadedUrl();
        // A false return means the web view loads the issuer's own pages itself instead of handing
        // them to the app.
        assertTrue(!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)); // the issuer's pages load
        // the payer types the PIN into the issuer's page, which sends the browser on to verifycomplete
        HttpURLConnection form = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location the issuer's page answers with can be handed
        // to the web view client as the browser would.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write("pin=1234".getBytes("UTF-8"));
        // The Location may be relative, so it is resolved against the page's URL.
        String next = new URL(new URL(url), form.getHeaderField("Location")).toString();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next);
        // Reaching the completion URL closes the page, and the next poll then settles the payment
        // to 1.
        assertTrue(tdSecure.isFinishing());
        poll();
        await(() -> status(secured.getPaymentId()) == 1);

        ShadowAlertDialog.reset();
        Scan2Pay again = nextBill().get();
        PaymentParsedResult cancelled = paid(again);
        TDSecure cancelling = issuersPage();
        click(cancelling.findViewById(R.id.btn_cancel));
        // Cancelling asks for confirmation, and only the positive button fails the payment, status
        // 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, status(cancelled.getPaymentId()));
    }
}
