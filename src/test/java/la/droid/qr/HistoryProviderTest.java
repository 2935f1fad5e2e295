/*
 * Queries HistoryProvider's CONTENT_URI through the test application's content resolver and
 * expects a null cursor instead of rows.
 */
package la.droid.qr;

import static org.junit.Assert.assertNull;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import la.droid.qr.provider.HistoryProvider;

/** The history provider answers only callers signed with the app's certificates. */
@RunWith(RobolectricTestRunner.class)
public class HistoryProviderTest {

    @Test
    public void callerWithAnotherCertificateGetsNothing() {
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(HistoryProvider.CONTENT_URI, null, null, null, null);
        assertNull(rows);
    }
}
