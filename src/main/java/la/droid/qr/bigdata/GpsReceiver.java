/*
 * Accepts location broadcasts and reads either a plain or an encrypted payload, depending on
 * Util.usesEncryptedGps. It forwards the result as comma-joined text, with the gps ids and final
 * flag, to BigDataSend.handleLocation. A payload that cannot be read is dropped with a log line.
 */
package la.droid.qr.bigdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlaro.bigdata.util.BigDataUtil;

import java.util.ArrayList;

import la.droid.qr.Geo;
import la.droid.qr.QrDroidApplication;
import la.droid.qr.comun.AesCipher;
import la.droid.qr.comun.Util;

public class GpsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        BigDataUtil.log("GpsReceiver", "onReceive");
		if (Util.usesEncryptedGps()) {
			receiveEncryptedLocation(context, intent);
		} else {
			receiveLocation(context, intent);
		}
	}

	/**
	 * A latitude of 0.0, which getDouble also returns when the extra is absent, counts as no fix
	 * and is dropped. Otherwise lat 40.4 and long -3.7 become "40.4,-3.7".
	 */
	public static void receiveLocation(Context context, Intent intent) {
        BigDataUtil.log("GpsReceiver", "receive");
		ArrayList<Integer> values = intent.getExtras().getIntegerArrayList("la.droid.qr.gps.ID");
		boolean finish = intent.getExtras().getBoolean("la.droid.qr.gps.FINAL");

		if (values != null && 0D != intent.getExtras().getDouble("la.droid.gps.lat")) {
            String location = intent.getExtras().getDouble("la.droid.gps.lat") 
            + "," + intent.getExtras().getDouble("la.droid.gps.long");
                BigDataUtil.log("GpsReceiverLocal", "receive: " + location);
			BigDataSend.handleLocation(context, location, values, finish);
            BigDataUtil.log("GpsReceiver", "receive OK");
		} else {
            BigDataUtil.log("GpsReceiver", "receive: Exit");
        }
	}

	private void receiveEncryptedLocation(Context context, Intent intent) {
		boolean finish = false;
		ArrayList<Integer> values = intent.getExtras().getIntegerArrayList("la.droid.qr.gps.ID");
		String location = null;
		try {

			finish = intent.getExtras().getBoolean("la.droid.qr.gps.FINAL");
			// Two AES stages: a key from the first ten characters of the base package decrypts a
			// built-in string into a secret, and that secret without its first character decrypts
			// the GPS extra. Any exception, such as a package name shorter than ten characters,
			// leaves location null.
			AesCipher cipher1 = new AesCipher(QrDroidApplication.getBasePackage().substring(0, 10));
			String secret = cipher1.decrypt(Geo.reverseEncode("MfH2cu@FB4su@uJK4bt@BtOPd6@l@kYJomq1Z1g0itE"));
			AesCipher cipher2 = new AesCipher(secret.substring(1));
			String decrypted = cipher2.decrypt(intent.getExtras().getString("GPS"));
			location = decrypted;

		} catch (Exception e) {
            BigDataUtil.logError("GpsReceiver", "", e);
        }

		if (values != null && location != null && location.contains("|")) {
			String[] splitedVal = location.split("\\|");
			// The two fields swap places, so "a|b" is handed on as "b,a".
			BigDataSend.handleLocation(context, splitedVal[1] + "," + splitedVal[0], values, finish);
            BigDataUtil.log("GpsReceiver", "OK");
		} else {
            BigDataUtil.log("GpsReceiver", "Exit");
        }
	}

}
