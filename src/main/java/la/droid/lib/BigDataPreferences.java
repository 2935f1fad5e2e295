/*
 * Shows the big-data settings screen and builds a settings object of type b from saved data.
 * onCreate sets the layout, the title and the list selector, then loads the preferences from a
 * resource. The static a(Context) reads an email and token from the private store named by
 * MostrarQr.n, and reads the when and what options from the default preferences.
 */
package la.droid.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import la.droid.lib.bigdata.b;
import la.droid.lib.gcm.a;
import la.droid.lib.zapper.ui.ListPreferenceMultiSelect;

public class BigDataPreferences extends PreferenceActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        la.droid.lib.comun.s.b(this);

        setContentView(kh.R);
        QrdLib.c(this);

        ((TextView) findViewById(kg.gS)).setText(kk.mg);
        setTitle(kk.mg);
        getListView().setSelector(getResources().getDrawable(kf.bE));


        la.droid.lib.comun.s.d("SettingsBigData");
        addPreferencesFromResource(kn.a);
    }

    public static b a(Context context) {
        b pref = null;
        SharedPreferences defsp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences sp = context.getSharedPreferences(MostrarQr.n, Context.MODE_PRIVATE);
        String apiKey = sp.getString("la.drid.qr.bigdata.email", null);
        String api_key_auth = sp.getString("la.drid.qr.bigdata.token", null);
        // Both saved strings must exist; otherwise pref stays null and null is returned.
        if (apiKey != null && api_key_auth != null) {
            // pref_when is stored as a string, so a non-numeric value makes Integer.valueOf throw;
            // 2 yields null, 0 passes true to a(boolean) and any other number passes false.
            int when = Integer.valueOf(defsp.getString("pref_when", "0"));
            if (when == 2)
            {
                return null;
            }
            pref = new b();
            pref.a(apiKey);
            pref.b(api_key_auth);
            pref.c(new a(context).a());
            pref.a(when == 0);

            String what = defsp.getString("pref_what", null);
            if (what != null) {
                // Flags start false and each listed code turns one on: codes 0 and 2 set b and d
                // but leave c false, and unknown codes are ignored.
                String[] selected = ListPreferenceMultiSelect.a(what);
                pref.b(false);
                pref.c(false);
                pref.d(false);
                for (int i = 0; i < selected.length; i++) {
                    if ("0".equals(selected[i])) {
                        pref.b(true);
                    } else if ("1".equals(selected[i])) {
                        pref.c(true);
                    } else if ("2".equals(selected[i])) {
                        pref.d(true);
                    }
                }
            } else {
                // With no saved selection, all three flags are enabled.
                pref.b(true);
                pref.c(true);
                pref.d(true);
            }
        }

        return pref;
    }

}
