/*
 * Decides whether beacons apply in the device's country and reports a found beacon to the server.
 * isEnabled checks the network country, or the locale's country when that is missing, against a
 * set stored in the app's shared preferences. queryBeacon posts the beacon's ids, time and push id
 * as multipart form data and reads a plain-text answer.
 */
package la.droid.qr.beacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import la.droid.qr.QrdLib;
import la.droid.qr.comun.HttpUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.gcm.GcmUtil;
import la.droid.qr.qrsync.model.Params;
import la.droid.qr.qrsync.model.ParamsEnum;

/**
 * Beacons work in the countries the code's host lists (stored daily by QrDroidActivity); a beacon
 * found there is reported to the host, which answers with a push message when it has an offer.
 */
public class BeaconUtil {

	private static final String QUERY_URL = "https://ssl.scanner-app.example/zbeacon/query.php";

	private final Context context;
	private final SharedPreferences prefs;

	public BeaconUtil(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
	}

	/** Whether the device's country is one where beacons work. */
	public boolean isEnabled() {
		// An absent set reads as empty, so isEnabled stays false until the countries have been
		// stored.
		Set<String> countries = prefs.getStringSet("la.droid.qr.zbeacon.countries", Collections.<String>emptySet());
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = phone == null ? null : phone.getNetworkCountryIso();
		if (country == null || country.length() == 0) {
			country = Locale.getDefault().getCountry();
		}
		// The code is lowercased under a fixed locale before lookup, e.g. US becomes us, whatever
		// the device's language.
		return countries.contains(country.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Reports a beacon to the host.
	 *
	 * @param notify whether the host may answer with a push message
	 * @return whether the host took it
	 */
	public boolean queryBeacon(BeaconFoundItem item, boolean notify) {
		try {
			// Major and minor travel as one code joined by a hyphen, e.g. major 12 and minor 5
			// give 12-5.
			Params params = new Params(ParamsEnum.UID, item.uuid)
					.addParam(ParamsEnum.CODE, item.major + "-" + item.minor)
					.addParam(ParamsEnum.DATE, item.time)
					.addParam(ParamsEnum.DEVICE, new GcmUtil(context).getPushId())
					.addParam(ParamsEnum.PUSH, notify ? "1" : "0");
			String answer = HttpUtil.postMultipart(QUERY_URL, params, (ArrayList<File>) null).text;
			// Any answer starting with OK after trimming counts as taken; any exception, a network
			// failure included, gives false.
			return answer != null && answer.trim().startsWith("OK");
		} catch (Exception e) {
			Util.logException("BeaconUtil", "queryBeacon", e);
			return false;
		}
	}
}
