/*
 * Receives a broadcast carrying an encrypted license response, checks it and records the outcome
 * for the rest of the app. onReceive passes the intent's "response" extra to checkResponse, which
 * calls checkResponseAndTime with no expected timestamp. The result and the grace-period check
 * together set the shared QrdLib.isDonator flag. A successful response is saved, with the current
 * time, in the shared preferences file.
 */
package la.droid.qr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import la.droid.qr.comun.AesCipher;
import la.droid.qr.comun.Util;

public class LicenseBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Util.log("LicenseBroadcastReceiver", "onReceive");
        if (intent != null)
        {
            String response = intent.getStringExtra("response");
            // Passing 0 as the expected time means only the 12-hour freshness window is checked,
            // not an exact timestamp.
            boolean result = checkResponse(context, response);
            Util.log("LicenseBroadcastReceiver", "Result: " + result);
            // All edits go into this one editor and are written by the single commit at the end,
            // so a rejected response leaves the last good time and response as they were.
            SharedPreferences.Editor edit = context.getSharedPreferences(QrdLib.prefsName, 0).edit();
            if (result)
                edit.putLong(QrdLib.donatorLastOkTimeKey, System.currentTimeMillis())
                        .putString(QrdLib.donatorLastOkResponseKey, response);
            // A failed check still leaves the user a donator while QrdLib.isOnGracePeriod allows
            // it.
            QrdLib.isDonator = result || QrdLib.isOnGracePeriod(context);
            // The received flag is stored whether or not the check passed. commit writes
            // synchronously before onReceive returns.
            edit.putBoolean(QrdLib.donatorBroadcastReceivedKey, true).commit();
        }
    }

    /**
     * Retorna <b>true</b> si existe licencia
     *
     * @param context Contexto
     * @param data    Datos cifrados
     * @return true si existe licencia
     */
    private static boolean checkResponse(Context context, String data)
    {
        return checkResponseAndTime(context, data, 0);
    }

    /**
     * Retorna <b>true</b> si existe licencia
     *
     * @param context   Contexto
     * @param data      Datos cifrados
     * @param fixedTime instante esperado
     * @return true si existe licencia
     */
    public static boolean checkResponseAndTime(Context context, String data, float fixedTime)
    {
        // Null or blank data fails at once. Otherwise the key is built from the emu string
        // resource with '+' replaced by '-', characters 2 to 8 of the app's certificate hash, and
        // a slice of a fixed constant, so a different signing certificate yields a different key.
        if (data != null && data.trim().length() != 0)
        {
            try
            {
                final String mR = String.valueOf(context.getString(R.string.emu).replace("+", "-"));
                String name = Util.getCertificateHash(context.getPackageManager(), context.getPackageName());
                String k2 = String
                        .valueOf("HrixMKwrMpC18T" + mR + "YvD" + name.substring(2, 9)) + "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjA6TJUeB/3ipN1b+r2v2eaaj0h/eDbzBWslus0cN2JjMkS/Wvml9f/WBeUF41YyPoKHLZUh256jn71Xb53apdtAAYppSl/Q6Ol1p4T//KvHhxVBkbBiFa8pjyWsRxost+peiwzvftsRWLmcq9mt05tdCvA1+kL2DiwaDRZMnX8fGYTDg+AK67movQwG2vkusyhL/ZTdLILfh+Ahxu6vV1ggxXxtxuYAvIqkKjiCxc9oCJu2F34j63IgqAnG5yJ7HUNhqyxodW4qLcYsi3v8u5jYUfwDSzK5RxXkyQ3VgIFyEECz2+uK4MCrnFy6N+izW3B4HAMlkLgH+FAauQZoTeQIDAQAB".substring(12, 25);
                Util.log("LicenseBroadcastReceiver", "Encrypt");
                AesCipher decoder = new AesCipher(k2);
                String clearData = decoder.decrypt(data);
                Util.log("LicenseBroadcastReceiver", "clearData: " + clearData);
                // The plaintext must split on '-' into exactly three fields: a fixed marker, a
                // license flag and a send time in milliseconds.
                String[] datos = clearData.split("-");

                if (datos.length == 3 && "9bmbmQ2PFkhPFXyLcLKC".equals(datos[0]))
                {
                    Util.log("LicenseService", "Success decrypting: " + datos[0] + "-" + datos[1] + "-" + datos[2]);
                    long sentTime = Long.valueOf(datos[2]).longValue();
                    // A nonzero fixedTime requires an exact match with the sent time; 0 turns that
                    // check off.
                    if (0 != fixedTime && sentTime != fixedTime)
                    {
                        Util.log("LicenseService", "Received time is wrong!");
                        return false;
                    }
                    // 12 * 60 * 60 * 1000 = 43,200,000 ms, so a response stamped more than 12
                    // hours before or after the device clock is rejected.
                    if (Math.abs(System.currentTimeMillis() - sentTime) > 12 * 60 * 60 * 1000)
                    {
                        Util.log("LicenseService", "Time is wrong!");
                        return false;
                    }
                    Util.log("LicenseService", "Time is OK: " + sentTime);
                    // Only a flag field of exactly "1" counts as licensed; any other value returns
                    // false even when the marker and time pass.
                    return "1".equals(datos[1]);
                }
                Util.log("LicenseBroadcastReceiver", "Wrong length");
            } catch (Exception e)
            {
                // A decryption failure, a certificate hash shorter than 9 characters or a
                // non-numeric time all end here and fall through to false.
                Util.logException("LicenseBroadcastReceiver", "checkReponseAndTime", e);
            }
        } else
        {
            Util.log("LicenseService", "checkReponseAndTime: No Data");
        }
        return false;
    }

}
