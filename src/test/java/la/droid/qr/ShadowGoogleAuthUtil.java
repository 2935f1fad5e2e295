/*
 * Robolectric shadow that replaces GoogleAuthUtil.getToken with no service call; the token is
 * "token-" plus the account name, so tests can predict it.
 */
package la.droid.qr;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Google's sign-in service can't be had here: a signed-in account gets a token named after it. */
@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) {
        return "token-" + accountName;
    }
}
