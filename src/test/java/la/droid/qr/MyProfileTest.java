/*
 * Runs the Zapper profile flows against a local payment server seeded with merchant 5, site 7, a
 * shop name and task 0, which asks for email, first name and last name. A crafted QR frame is fed
 * through CameraTestBase's start and feed to make the main screen start MyProfile. Each test then
 * drives dialogs and follow-up screens through started intents and the latest alert dialog. Much
 * of the work runs off the main thread, so await polls a condition for about five seconds while
 * idling the main looper. Results are checked in the server's recorded requests and users, in
 * ZapperDataSource and in the PREFS preferences.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import la.droid.qr.comun.Crypt;
import la.droid.qr.zapper.ShadowAesPage;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.facebook.listeners.FacebookGetInfoRequestListener;
import la.droid.qr.zapper.model.QuestionModel;
import la.droid.qr.zapper.remote.ZoomLoginService;

/**
 * The profile and a merchant's forms: a scanned merchant code, the profile wizard, the PIN and the
 * stored logins, against the payment server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAesPage.class)
public class MyProfileTest extends CameraTestBase {

    /**
     * The preferences file holding profile answers, the terms flag and encrypted values, read
     * through prefs().
     */
    private static final String PREFS = "la.droid.qr.nombre_prefs";

    private zapper.ZapperServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = new zapper.ZapperServer();
        // Task 0 lists the questions the merchant asks, so a scan naming task 0 shows exactly
        // these three.
        Map<String, int[]> tasks = new HashMap<>();
        tasks.put("0", new int[] {QuestionEnum.EMAIL.getId(), QuestionEnum.FIRSTNAME.getId(), QuestionEnum.LASTNAME.getId()});
        server.site(5, 7, "Corner shop", 1, "shop-token", tasks);
        app = RuntimeEnvironment.getApplication();
        // Points the app at the local server before any screen is opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_zapper_server", server.url()).commit();
        java.lang.reflect.Field settings = MyProfilePrivacy.class.getDeclaredField("settings");
        settings.setAccessible(true);
        settings.set(null, null); // kept statically from an earlier test's app
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void agreeTerms() {
        // Marks the terms as accepted, so tests that do not cover the terms never meet the terms
        // screen.
        prefs().edit().putBoolean(SettingsKey.PREF_TC_AGREED, true).commit();
    }

    static boolean toastIs(String text) {
        // True only once a toast has been shown and its text equals text.
        return org.robolectric.shadows.ShadowToast.getLatestToast() != null && text.equals(CreateTest.toast());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks at most 100 times, sleeping 50 ms and idling the main looper between checks,
        // about five seconds in all; the final assertion fails the test if the condition never
        // held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The input that shows a question's answer. */
    static View answer(View view, int questionId) {
        // Depth-first search of the view tree for a view tagged with the QuestionModel of this id.
        // The first match in child order wins, and null means the question is not shown yet, which
        // the await calls on it rely on.
        if (view.getTag() instanceof QuestionModel && ((QuestionModel) view.getTag()).getId() == questionId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = answer(((ViewGroup) view).getChildAt(i), questionId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Throws NullPointerException if the question is not on screen, or ClassCastException if its
     * input is not an EditText.
     */
    private static void type(Activity screen, QuestionEnum question, String text) {
        ((EditText) answer(screen.getWindow().getDecorView(), question.getId())).setText(text);
    }

    private static void click(View view) {
        view.performClick();
        // Idles a second, so dialogs and starts posted by the click have happened before the test
        // goes on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Scans a merchant's code for task 0 at site 7 of merchant 5 and opens what the scan starts. */
    private MyProfile scannedAtMerchant() throws Exception {
        // The fields are task, merchant, site and the server's current session, here 0, 5 and 7.
        return scanned("0:5:7:" + server.session());
    }

    private MyProfile scanned(String payload) throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first run's onboarding
        }
        // The scanner turns the payload after the question mark into a MyProfile start.
        feed(frame("https://1.pay.example/?" + payload, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MyProfile.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MyProfile.class, started).setup().get();
    }

    private AlertDialog navigation() throws InterruptedException {
        // The navigation dialog is told apart by its list view: the choices offered after a
        // successful login.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aScannedMerchantCodeRegistersTheUserWhoThenChoosesWhereToGo() throws Exception {
        MyProfile profile = scannedAtMerchant();
        await(() -> answer(profile.getWindow().getDecorView(), QuestionEnum.FIRSTNAME.getId()) != null);

        // Without accepted terms, the profile first starts the terms screen.
        Intent terms = shadowOf(profile).getNextStartedActivity();
        ZlTerms zlTerms = Robolectric.buildActivity(ZlTerms.class, terms).setup().get();
        click(zlTerms.findViewById(R.id.btn_accept));
        assertEquals(Activity.RESULT_OK, shadowOf(zlTerms).getResultCode());
        assertTrue(prefs().getBoolean(SettingsKey.PREF_TC_AGREED, false));

        click(profile.findViewById(R.id.my_profile_3_submit_button));
        // Submitting with the required answers empty is refused with a toast and sends nothing.
        assertEquals(profile.getString(R.string.zapper_error_required_fields_missing), CreateTest.toast());

        type(profile, QuestionEnum.EMAIL, "ann@example.com");
        type(profile, QuestionEnum.FIRSTNAME, "Ann");
        type(profile, QuestionEnum.LASTNAME, "Lee");
        click(profile.findViewById(R.id.my_profile_3_submit_button));
        AlertDialog options = navigation();

        String password = server.merchantUsers(5, 7).get("ann@example.com");
        // The first recorded request is the login, sent with the email as user name and the
        // password the server holds for that user at this site.
        JSONObject login = server.requests().get(0);
        assertEquals("ann@example.com", login.getString("Username"));
        assertEquals(password, login.getString("Password"));
        assertEquals("ann@example.com", new ZapperDataSource(app).getLoginDataManaged(5, 7).getUsername());
        assertTrue(server.users().containsKey("ann@example.com")); // the details registered with the server too

        // Item 1 sends the value orders; the profile then closes, thanks the user and returns to
        // the main screen.
        shadowOf(options).clickOnItem(1);
        await(profile::isFinishing);
        assertEquals("orders", server.requests().get(1).getString("Value"));
        assertEquals(profile.getString(R.string.thank_you_zl), CreateTest.toast());
        assertEquals(QrDroidActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoginTypedForTheMerchantIsCheckedThenStoredAndUsedNextTime() throws Exception {
        agreeTerms();
        server.merchantUsers(5, 7).put("bob", "pw1");
        MyProfile profile = scannedAtMerchant();
        // The login button only shows once the merchant's data has loaded.
        await(() -> profile.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        // The wrong password must be refused and leave nothing stored; only the second pass, with
        // the right one, stores a login.
        for (String password : new String[] {"wrong", "pw1"}) {
            click(profile.findViewById(R.id.btn_login));
            Intent asked = shadowOf(profile).getNextStartedActivity();
            assertEquals("Corner shop", asked.getStringExtra(ZlLogin.PARAM_MERCHANT));
            ZlLogin zlLogin = Robolectric.buildActivity(ZlLogin.class, asked).setup().get();
            ((EditText) zlLogin.findViewById(R.id.txt_username)).setText("bob");
            ((EditText) zlLogin.findViewById(R.id.txt_password)).setText(password);
            click(zlLogin.findViewById(R.id.btn_login));
            // The login screen's result is handed back to the profile by hand, as the framework
            // would do on return.
            shadowOf(profile).receiveResult(asked, shadowOf(zlLogin).getResultCode(), shadowOf(zlLogin).getResultIntent());
            if ("wrong".equals(password)) {
                await(() -> toastIs(profile.getString(R.string.zl_error)));
                assertNull(new ZapperDataSource(app).getLoginDataManaged(5, 7));
            }
        }
        navigation();
        String stored = new ZapperDataSource(app).getLoginDataManaged(5, 7).getPassword();
        assertEquals("pw1", new Crypt("bob", 5).decrypt(stored)); // kept encrypted with its user and merchant

        ShadowAlertDialog.reset();
        scannedAtMerchant(); // the stored login goes at once
        navigation();
        JSONObject last = server.requests().get(server.requests().size() - 1);
        assertEquals("bob", last.getString("Username"));
        // The stored value is sent unchanged, still encrypted, as the password of the automatic
        // login.
        assertEquals(stored, last.getString("Password"));
    }

    private static void next(MyProfileWizard wizard) {
        click(wizard.findViewById(R.id.my_profile_right_button));
    }

    @Test
    public void theWizardSavesTheProfileWithTheCardEncryptedUnderTheUsersKey() throws Exception {
        agreeTerms();
        MyProfile incomplete = scanned("1:5"); // a code without its session: the profile wizard instead
        // Without a session the profile closes itself at once and starts the wizard.
        assertTrue(incomplete.isFinishing());
        Intent started = shadowOf(incomplete).getNextStartedActivity();
        MyProfileWizard wizard = Robolectric.buildActivity(MyProfileWizard.class, started).setup().get();
        await(() -> answer(wizard.getWindow().getDecorView(), QuestionEnum.FIRSTNAME.getId()) != null);
        // Skips the social sign-in step, so the answers are typed by hand.
        click(wizard.findViewById(R.id.facebook_skip));
        type(wizard, QuestionEnum.FIRSTNAME, "Ann");
        type(wizard, QuestionEnum.EMAIL, "ann@example");
        next(wizard);
        // An address with no top-level domain is refused, and the wizard stays on the step.
        assertEquals(wizard.getString(R.string.zapper_error_email), CreateTest.toast());
        type(wizard, QuestionEnum.EMAIL, "ann@example.com");
        next(wizard);
        type(wizard, QuestionEnum.CREDIT_CARD_NUMBER, "4111111111111112");
        next(wizard);
        assertEquals(wizard.getString(R.string.zapper_error_credit_card), CreateTest.toast()); // fails the Luhn check
        // From the right, doubling every second digit of this number gives 8 plus seven 2s, and
        // the eight undoubled 1s add 8, so the sum is 8 + 14 + 8 = 30, a multiple of 10, and it
        // passes; ending in 2 gives 31 and fails.
        type(wizard, QuestionEnum.CREDIT_CARD_NUMBER, "4111111111111111");
        next(wizard);
        type(wizard, QuestionEnum.ADDRESS_CITY, "Cape Town");
        next(wizard);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.my_profile_holder_steps).getVisibility());
        wizard.onBackPressed();
        await(wizard::isFinishing);

        SharedPreferences prefs = prefs();
        // Answers are stored under a key built from the question id and a second number per
        // question.
        assertEquals("Ann", prefs.getString(SettingsKey.getSettingsKey(QuestionEnum.FIRSTNAME.getId(), 1), null));
        assertEquals("Cape Town", prefs.getString(SettingsKey.getSettingsKey(QuestionEnum.ADDRESS_CITY.getId(), 2), null));
        int card = QuestionEnum.CREDIT_CARD_NUMBER.getId();
        // The full card number is never kept in plain text under its own key.
        assertNull(prefs.getString(SettingsKey.getSettingsKey(card, 5), null));
        // Only a mask is kept in plain text: twelve stars and the last four of the sixteen digits.
        assertEquals("************1111", prefs.getString(SettingsKey.getObfuscatedSettingsKey(card, 5, 0), null));
        String key = new ZoomLoginService(app).getEncryptionKey("ann@example.com").getEncryptionKey();
        // The full card is kept encrypted with the key ZoomLoginService returns for the user's
        // email, so only that key decrypts it.
        assertEquals("4111111111111111", new Crypt(key).decrypt(prefs.getString(SettingsKey.getEncryptedSettingsKey(card, 5, 0), null)));
        // Saving also registers the user with the server, which happens off the main thread.
        await(() -> server.users().containsKey("ann@example.com"));
        assertEquals("Ann", server.users().get("ann@example.com").getString("FirstName"));
    }

    @Test
    public void facebooksProfileFillsTheWizardsDetails() throws Exception {
        agreeTerms();
        MyProfileWizard wizard = Robolectric.buildActivity(MyProfileWizard.class).setup().get();
        await(() -> answer(wizard.getWindow().getDecorView(), QuestionEnum.FIRSTNAME.getId()) != null);
        // what the Facebook SDK's runner hands over for "me" once signed in
        new FacebookGetInfoRequestListener(wizard).onComplete(
                "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@example.com\"}", null);
        ShadowLooper.idleMainLooper();
        View personal = wizard.findViewById(R.id.my_profile_wizard_questions);
        assertEquals("Ann", ((TextView) answer(personal, QuestionEnum.FIRSTNAME.getId())).getText().toString());
        assertEquals("ann@example.com", ((TextView) answer(personal, QuestionEnum.EMAIL.getId())).getText().toString());
        // Filling from the social profile moves the progress title to step 2 of 4.
        assertEquals(wizard.getString(R.string.zapper_profile_progress_steps, 2, 4),
                ((TextView) wizard.findViewById(R.id.progress_step_progress_title)).getText().toString());
    }

    private AlertDialog dialogWith(int id) throws InterruptedException {
        // Several dialogs appear in turn, so each is identified by a view id only it contains.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(id) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aPinIsAskedBeforeSendingAndForgettingItWipesTheProfile() throws Exception {
        agreeTerms();
        prefs().edit().putString(SettingsKey.getSettingsKey(QuestionEnum.FIRSTNAME.getId(), 1), "Ann").commit();
        org.robolectric.android.controller.ActivityController<MyProfilePrivacy> screen =
                Robolectric.buildActivity(MyProfilePrivacy.class).setup();
        MyProfilePrivacy privacy = screen.get();
        click(privacy.findViewById(R.id.my_profile_privacy_pin));
        AlertDialog email = dialogWith(R.id.txt_email); // the PIN needs an e-mail to reset it by
        ((EditText) email.findViewById(R.id.txt_email)).setText("ann@example.com");
        click(email.findViewById(R.id.btn_ok));
        AlertDialog pin = dialogWith(R.id.txt_password_confirm);
        ((EditText) pin.findViewById(R.id.txt_password)).setText("1234");
        ((EditText) pin.findViewById(R.id.txt_password_confirm)).setText("1234");
        click(pin.findViewById(R.id.btn_ok));
        // The screen is paused, as when the user leaves it, before the PIN state is read.
        screen.pause();
        assertTrue(MyProfilePrivacy.isPin(privacy));

        ShadowAlertDialog.reset();
        MyProfile profile = scannedAtMerchant();
        await(() -> answer(profile.getWindow().getDecorView(), QuestionEnum.LASTNAME.getId()) != null);
        type(profile, QuestionEnum.EMAIL, "ann@example.com");
        type(profile, QuestionEnum.LASTNAME, "Lee");
        click(profile.findViewById(R.id.my_profile_3_submit_button));
        // With a PIN set, submitting asks for it before anything is sent.
        AlertDialog asked = dialogWith(R.id.txt_password);
        ((EditText) asked.findViewById(R.id.txt_password)).setText("9999");
        click(asked.findViewById(R.id.btn_ok));
        // A wrong PIN shows the decryption error and leaves the server without a login for the
        // site.
        assertEquals(profile.getString(R.string.crypt_encriptado_error), CreateTest.toast());
        assertTrue(server.merchantUsers(5, 7).isEmpty());
        ((EditText) asked.findViewById(R.id.txt_password)).setText("1234");
        click(asked.findViewById(R.id.btn_ok));
        navigation();
        assertTrue(server.merchantUsers(5, 7).containsKey("ann@example.com"));

        ShadowAlertDialog.reset();
        MyProfilePrivacy again = Robolectric.buildActivity(MyProfilePrivacy.class).setup().get();
        click(again.findViewById(R.id.my_profile_privacy_pin)); // turning it off asks for it, or offers the reset
        // The link in the PIN dialog leads to the reset, which asks for the email given when the
        // PIN was set.
        click(dialogWith(R.id.txt_link).findViewById(R.id.txt_link));
        AlertDialog reset = dialogWith(R.id.txt_email);
        ((EditText) reset.findViewById(R.id.txt_email)).setText("bob@example.com");
        click(reset.findViewById(R.id.btn_ok));
        // An email other than the one given when the PIN was set is refused.
        assertEquals(again.getString(R.string.zapper_password_forgot_error), CreateTest.toast());
        ((EditText) reset.findViewById(R.id.txt_email)).setText("ann@example.com");
        click(reset.findViewById(R.id.btn_ok));
        assertFalse(MyProfilePrivacy.isPin(again));
        // The reset also clears the stored profile answers.
        assertNull(prefs().getString(SettingsKey.getSettingsKey(QuestionEnum.FIRSTNAME.getId(), 1), null));
    }

    @Test
    public void storedSitesAreListedAndTheirPasswordChangedOrTheSiteRemoved() throws Exception {
        agreeTerms();
        ZapperDataSource data = new ZapperDataSource(app);
        // Stores a site and a login directly, so the wizard has something to list without a scan.
        data.createMerchantSiteData(5, 7, "Corner shop", null);
        data.open();
        data.createLoginData(5, 7, "pw1", "bob");
        data.close();
        MyProfileWizard wizard = Robolectric.buildActivity(MyProfileWizard.class).setup().get();
        View sitesRow = wizard.findViewById(R.id.my_profile_wizard_sites);
        // The sites row only shows once a site is stored.
        await(() -> sitesRow.getVisibility() == View.VISIBLE);
        click(sitesRow);
        MyProfileSites sites = Robolectric.buildActivity(MyProfileSites.class, shadowOf(wizard).getNextStartedActivity()).setup().get();
        ListView list = sites.getListView();
        await(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Corner shop", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("bob", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        shadowOf(list).performItemClick(0);

        MyProfileSiteDetail detail = Robolectric.buildActivity(MyProfileSiteDetail.class, shadowOf(sites).getNextStartedActivity()).setup().get();
        assertEquals("bob", ((TextView) detail.findViewById(R.id.txt_user)).getText().toString());
        click(detail.findViewById(R.id.txt_edit));
        AlertDialog change = dialogWith(R.id.txt_password_confirm);
        ((EditText) change.findViewById(R.id.txt_password)).setText("new1");
        ((EditText) change.findViewById(R.id.txt_password_confirm)).setText("new2");
        click(change.findViewById(R.id.btn_ok));
        // Mismatched new passwords are refused.
        assertEquals(detail.getString(R.string.crypt_error_claves), CreateTest.toast());
        ((EditText) change.findViewById(R.id.txt_password_confirm)).setText("new1");
        click(change.findViewById(R.id.btn_ok));
        await(() -> toastIs(detail.getString(R.string.zapper_password_updated)));
        // The new password is stored encrypted with the user name and merchant 5, like a typed
        // login.
        assertEquals("new1", new Crypt("bob", 5).decrypt(data.getLoginDataManaged(5, 7).getPassword()));

        click(detail.findViewById(R.id.btn_remove));
        // The removal dialog's confirm button has the id btn_pay.
        click(dialogWith(R.id.btn_pay).findViewById(R.id.btn_pay));
        await(detail::isFinishing);
        assertTrue(data.isMyProfileSitesEmpty());
        MyProfileSites none = Robolectric.buildActivity(MyProfileSites.class).setup().get();
        await(none::isFinishing); // nothing left to list
    }
}
