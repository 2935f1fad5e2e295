/*
 * Small helpers that build Android Bundles holding one or two string extras, and that turn a
 * boolean into "yes" or "no".
 */
package la.droid.qr.comun;

import android.os.Bundle;

public class BundleUtil
{
    public static Bundle newBundle()
    {
        return new Bundle();
    }

    public static Bundle bundleWith(String key, String value)
    {
        Bundle bdl = new Bundle();
        bdl.putString(key, value);
        return bdl;
    }

    public static Bundle bundleWith(String key1, String value1, String key2, String value2)
    {
        // If key2 equals key1, value2 replaces value1.
        Bundle bdl = bundleWith(key1, value1);
        bdl.putString(key2, value2);
        return bdl;
    }

    public static String yesNo(boolean bool)
    {
        return bool ? "yes" : "no";
    }
}
