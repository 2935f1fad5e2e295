/*
 * Shared constants: one string and two integer codes read elsewhere in the app.
 */
package la.droid.qr.zapper.constant;

public class Constants {
    public static final String TEST_PASSWORD = "aAzZ";
    public static final int REQ_USER_PASSWORD = 101;
    public static final int REQ_TC_AGREEMENT = 111;
}
