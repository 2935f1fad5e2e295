/*
 * Runs ZoomLoginService against a local zapper.ZapperServer started fresh for each test and
 * reached through the pref_zapper_server setting. The server is seeded with one merchant site,
 * which the tests use for site lookup, task questions, payments and user registration. Profile,
 * list and encryption-key calls go through the same server. One test stops the server midway to
 * show which answers come from what the service kept.
 */
package la.droid.qr.zapper.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import la.droid.qr.zapper.remote.objects.MerchantSite;
import la.droid.qr.zapper.remote.objects.ProcessPaymentResponse;
import la.droid.qr.zapper.remote.objects.RestoreUserProfile;

/** The payment and profile server's calls, against its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ZoomLoginServiceTest {

    private zapper.ZapperServer server;
    private ZoomLoginService service;

    @Before
    public void start() throws Exception {
        server = new zapper.ZapperServer();
        // Task "0" has questions 2 and 3, which is why its second question's id is 3 below.
        java.util.Map<String, int[]> tasks = new java.util.HashMap<>();
        tasks.put("0", new int[] {2, 3});
        // Merchant 5 and site 7 carry the token "shop-token", which a payment must send to be
        // accepted.
        server.site(5, 7, "Corner shop", 1, "shop-token", tasks);
        Application app = RuntimeEnvironment.getApplication();
        // Written with commit() before the service is made, so the address is stored when the
        // service starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_zapper_server", server.url()).commit();
        service = new ZoomLoginService(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aProfileIsCreatedFoundAndRestoredWithItsOneTimePassword() {
        // The second argument is false here and true below; an OTP is reported as generated only
        // after the profile is created.
        assertTrue(!service.doesUserProfileExist("5551234", false).isProfileExist());
        service.createUserProfile("5551234", "guid-1");
        assertTrue(service.doesUserProfileExist("5551234", true).isOtpGenerated());
        RestoreUserProfile wrong = service.restoreUserProfile("5551234", "000000");
        assertTrue(!wrong.isSuccess() && "Wrong code".equals(wrong.getErrorMessage()));
        // server.otp reads the code the server issued for that number. With it, the restore
        // returns the guid given at creation.
        assertEquals("guid-1", service.restoreUserProfile("5551234", server.otp("5551234")).getGuid());
    }

    @Test
    public void listsAreKeptADayAndAnUnknownIdFetchesThemAgain() {
        // These are the second currency, the third country and the first value of the first picker
        // list, as the server seeds them.
        assertEquals("EUR", service.getCurrencies(2).getCurrencies().get(1).getIsoCode());
        assertEquals("ZA", service.getCountries(3).getCountries().get(2).getIsoCode());
        assertEquals("Mr", service.getQuestions(null).getPickerOptionLists().get(0).getValues().get(0).getPickerValue());
        // From here on, any answer must come from what earlier calls kept.
        server.stop();
        assertEquals(3, service.getCurrencies(2).getCurrencies().size()); // from the kept list
        assertNull(service.getCurrencies(9)); // not kept: asked again, and the server is gone
    }

    @Test
    public void aMerchantSiteAndTheQuestionsOfATask() {
        MerchantSite site = service.getMerchantSites(5, 7).getSite();
        assertEquals("Corner shop", site.getSiteName());
        assertEquals(3, service.getMerchantSiteQuestions(5, 7, 0).getQuestions().get(1).getQuestionId());
        // Merchant 5 has no site 8, so the lookup reports failure.
        assertTrue(!service.getMerchantSites(5, 8).isSuccess());
    }

    @Test
    public void anEncryptionKeyIsKeptPerEmailWithTheUsersDetails() {
        service.setEncryptionKey("ann@example.com", "k1");
        assertEquals("k1", service.getEncryptionKey("ann@example.com").getEncryptionKey());
        // A key is found only for the email it was set with.
        assertTrue(!service.getEncryptionKey("bob@example.com").isSuccess());
        assertTrue(service.registerUserDetails("ann@example.com", "Ann", "Lee", "ZA").isSuccess());
        assertTrue(server.users().containsKey("ann@example.com"));
    }

    @Test
    public void aPaymentIsTakenAndItsStatusAskedForAWrongTokenIsDeclined() {
        MerchantSite site = service.getMerchantSites(5, 7).getSite();
        // Uses the site's own gateway URL and token. Status 1 comes back with the payment's id.
        ProcessPaymentResponse paid = service.processPayment(site.getPaymentGatewayUrl(), "5", "7", "shop-token", "3.00", "Coffee",
                "r1", Collections.emptyList(), "123", "Ann Lee", "4111111111111111", false, "usd", "us", "ann@example.com",
                "Ann", "Lee", "5551234", "12", "2030");
        assertEquals(1, paid.getStatusId());
        // The id is a number in the response, but the status call takes strings.
        String id = String.valueOf(paid.getData().get(0).getPaymentId());
        assertEquals("Paid", service.getPaymentStatuses(Arrays.asList(id)).getData().get(0).getPaymentStatus());
        // The same payment with the token "other" gets status 2.
        assertEquals(2, service.processPayment(site.getPaymentGatewayUrl(), "5", "7", "other", "3.00", "Coffee", "r2",
                Collections.emptyList(), "123", "Ann Lee", "4111111111111111", false, "usd", "us", "ann@example.com", "Ann",
                "Lee", "5551234", "12", "2030").getStatusId());
    }

    @Test
    public void aMerchantRegistersTheUserAndRefusesASessionItCannotRead() {
        MerchantSite site = service.getMerchantSites(5, 7).getSite();
        // The merchant names the new user "user-" followed by the id sent.
        assertEquals("user-s1", service.registerUser("s1", "secret", Collections.emptyList(), site.getSiteZapperTechUrl()).getUsername());
        assertTrue(!service.createSessionData("s1", "{}", site.getSiteZapperTechUrl(), 0).isIsSuccess());
    }
}
