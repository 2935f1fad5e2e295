/*
 * Checks the merchant login store in two layers: the async tasks that save and read a login, and
 * the ZapperDataSource rows beneath them, which must hold the password in a form other than the
 * clear text. Crypt is checked on its own: the same key and text give the same output, another key
 * gives a different one, and decrypt reverses encrypt.
 */
package la.droid.qr.zapper.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import la.droid.qr.comun.Crypt;
import la.droid.qr.zapper.database.tasks.GetLoginDataTask;
import la.droid.qr.zapper.database.tasks.SaveLoginDataTask;
import la.droid.qr.zapper.model.LoginDataModel;
import la.droid.qr.zapper.model.MerchantDataModel;

/** The payment profile's local store: merchant logins, kept encrypted. */
@RunWith(RobolectricTestRunner.class)
public class ZapperDataSourceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aLoginIsKeptEncryptedListedWithItsSiteAndRemoved() throws Exception {
        ZapperDataSource store = new ZapperDataSource(app);
        // This site row (merchant 5, site 7) gives the listed login its merchant name.
        store.createMerchantSiteData(5, 7, "Corner shop", "http://example.com/shop.png");
        LoginDataModel login = new LoginDataModel("ann", "secret");
        login.setMerchant(new MerchantDataModel(5, 7));
        // get() blocks until the task ends, so the reads below see the saved row.
        new SaveLoginDataTask(app).execute(login).get();

        // Read straight from the store, the password is still encrypted; only GetLoginDataTask
        // gives the clear text back.
        assertNotEquals("secret", store.getLoginDataManaged(5, 7).getPassword());
        assertEquals("secret", new GetLoginDataTask(app).execute(5, 7).get().getPassword());
        LoginDataModel listed = store.getMyProfileSites().get(0);
        assertEquals("Corner shop", listed.getMerchant().getName());
        // Merchant 5 has no site 8, so no login is found.
        assertTrue(new GetLoginDataTask(app).execute(5, 8).get() == null);

        store.deleteLoginData(5, 7);
        assertTrue(store.isMyProfileSitesEmpty());
    }

    @Test
    public void theSameKeyGivesTheSameCipherTextAndReadsItBack() throws Exception {
        String sealed = new Crypt("1234").encrypt("TEST");
        // The same key and text must give the same output, so nothing random goes into it.
        assertEquals(sealed, new Crypt("1234").encrypt("TEST"));
        assertNotEquals(sealed, new Crypt("4321").encrypt("TEST"));
        assertEquals("TEST", new Crypt("1234").decrypt(sealed));
        assertEquals("pw", new Crypt("ann", 5).decrypt(new Crypt("ann", 5).encrypt("pw")));
    }
}
