/*
 * Turns a decoded barcode result, scanned or created, into a typed DataItem holder. It fills in
 * the scan flag, text length, keywords and location, and passes the item to BigDataClient.send.
 * When no usable "lat,long" location comes with the result, the item waits in the static
 * pendingItems map under its gpsId. requestGps then either starts GpsService for that id or, on
 * every path where it cannot, sends the item at once with an empty location. A location that
 * arrives later through handleLocation, which GpsReceiver calls, is attached to each waiting id
 * and sends it.
 */
package la.droid.qr.bigdata;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.annotations.SerializedName;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.zenlaro.bigdata.BigDataClient;
import com.zenlaro.bigdata.BigDataType;
import com.zenlaro.bigdata.io.object.DataItem;
import com.zenlaro.bigdata.util.BigDataUtil;

import java.io.Serializable;
import java.util.ArrayList;

import la.droid.qr.LeerQr;
import la.droid.qr.QrdLib;
import la.droid.qr.bigdata.remote.objects.BarCode;
import la.droid.qr.bigdata.remote.objects.BookHolder;
import la.droid.qr.bigdata.remote.objects.Calendar;
import la.droid.qr.bigdata.remote.objects.CalendarHolder;
import la.droid.qr.bigdata.remote.objects.Contact;
import la.droid.qr.bigdata.remote.objects.ContactHolder;
import la.droid.qr.bigdata.remote.objects.Email;
import la.droid.qr.bigdata.remote.objects.EmailHolder;
import la.droid.qr.bigdata.remote.objects.Geo;
import la.droid.qr.bigdata.remote.objects.GeoHolder;
import la.droid.qr.bigdata.remote.objects.Phone;
import la.droid.qr.bigdata.remote.objects.PhoneHolder;
import la.droid.qr.bigdata.remote.objects.ProductHolder;
import la.droid.qr.bigdata.remote.objects.Sms;
import la.droid.qr.bigdata.remote.objects.SmsHolder;
import la.droid.qr.bigdata.remote.objects.Text;
import la.droid.qr.bigdata.remote.objects.TextHolder;
import la.droid.qr.bigdata.remote.objects.Url;
import la.droid.qr.bigdata.remote.objects.UrlHolder;
import la.droid.qr.bigdata.remote.objects.WiFi;
import la.droid.qr.bigdata.remote.objects.WiFiHolder;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;
import la.droid.qr.gps.GpsService;
import la.droid.qr.zapper.installation.DeviceSuffix;
import la.droid.qr.zxing.result.ResultHandler;

public class BigDataSend {

    /**
     * Process-wide queue of items waiting for a location, keyed by gpsId; an entry leaves it only
     * in sendQueuedGps, right after it is sent.
     */
    private static final SparseArray<DataItemType> pendingItems = new SparseArray<>();

    /**
     * Pairs a waiting item with its SCAN or CREATE type so sendQueuedGps can send it later without
     * the original call's arguments; the annotations give the Gson field names.
     */
    private static class DataItemType implements Serializable {

        @SerializedName("item")
        public DataItem item;
        @SerializedName("type")
        public BigDataType type;

        public DataItemType(DataItem item, BigDataType type) {

            this.item = item;
            this.type = type;

        }
    }

    /**
     * Passing a null item and null text makes sendResultItem derive both from raw.
     */
    public static void sendResult(ResultHandler raw, boolean scan, String location, int gpsId, Context context) {
        sendResultItem(raw, scan, location, gpsId, context, null, null);
    }

    /**
     * Each branch compares the string form of raw's type with a ParsedResultType name, casts
     * raw.getResult() to the matching ZXing class, takes its display text, and wraps a data object
     * in the matching holder. When bigDataItem is supplied, text must be non-null, because
     * text.length() is read below. A type with no branch leaves the item null, and nothing is
     * sent.
     */
    public static void sendResultItem(ResultHandler raw, boolean scan, String location, int gpsId, Context context, DataItem bigDataItem, String text) {
        String type = raw.getType().toString();
        if (bigDataItem != null) {
            // a ready item is sent with the given text
        } else if (ParsedResultType.ADDRESSBOOK.toString().equals(type)) {

            AddressBookParsedResult addressBookParsedResult = (AddressBookParsedResult) raw.getResult();
            text = addressBookParsedResult.getDisplayResult();

            Contact data = new Contact();
            if (isContactDataEnabled()) {
                // Only the first name is kept, and only when the array is non-null and non-empty.
                if (addressBookParsedResult.getNames() != null && addressBookParsedResult.getNames().length > 0) {
                    data.setName(addressBookParsedResult.getNames()[0]);
                }
                data.setAddresses(addressBookParsedResult.getAddresses());
                data.setEmails(addressBookParsedResult.getEmails());
                data.setOrganization(new String[]{addressBookParsedResult.getOrg()});
                data.setPhones(addressBookParsedResult.getPhoneNumbers());
                data.setUrls(addressBookParsedResult.getURLs());
                data.setNote(addressBookParsedResult.getNote());
            }
            ContactHolder bigDataContact = new ContactHolder();
            bigDataItem = bigDataContact;
            bigDataContact.setData(data);
        } else if (ParsedResultType.CALENDAR.toString().equals(type)) {

            CalendarParsedResult calendarParsedResult = (CalendarParsedResult) raw.getResult();
            text = calendarParsedResult.getDisplayResult();

            Calendar data = new Calendar();
            if (isContactDataEnabled()) {
                data.setDescription(calendarParsedResult.getDescription());
                data.setEnd(calendarParsedResult.getEnd().toString());
                data.setLocation(calendarParsedResult.getLocation());
                data.setStart(calendarParsedResult.getStart().toString());
                data.setSummary(calendarParsedResult.getSummary());
            }
            CalendarHolder bigDataCalendar = new CalendarHolder();
            bigDataItem = bigDataCalendar;
            bigDataCalendar.setData(data);
        } else if (ParsedResultType.EMAIL_ADDRESS.toString().equals(type)) {

            EmailAddressParsedResult emailAddressParsedResult = (EmailAddressParsedResult) raw.getResult();
            text = emailAddressParsedResult.getDisplayResult();

            Email data = new Email();
            if (isContactDataEnabled()) {
                data.setBody(emailAddressParsedResult.getBody());
                data.setSubject(emailAddressParsedResult.getSubject());
                data.setAddress(emailAddressParsedResult.getEmailAddress());
            }
            EmailHolder bigDataEmail = new EmailHolder();
            bigDataItem = bigDataEmail;
            bigDataEmail.setData(data);
        } else if (ParsedResultType.GEO.toString().equals(type)) {

            GeoParsedResult geoParsedResult = (GeoParsedResult) raw.getResult();
            text = geoParsedResult.getDisplayResult();

            Geo data = new Geo();
            if (isContactDataEnabled()) {
                // Coordinates travel as decimal strings built by String.valueOf, so 40.4 becomes
                // "40.4".
                data.setLatitude(String.valueOf(geoParsedResult.getLatitude()));
                data.setLongitude(String.valueOf(geoParsedResult.getLongitude()));
                data.setQuery(geoParsedResult.getQuery());
            }
            GeoHolder bigDataGeo = new GeoHolder();
            bigDataItem = bigDataGeo;
            bigDataGeo.setData(data);
        } else if (ParsedResultType.ISBN.toString().equals(type)) {
            ISBNParsedResult isbnParsedResult = (ISBNParsedResult) raw.getResult();
            text = isbnParsedResult.getDisplayResult();
            BarCode data = new BarCode();
            if (isContactDataEnabled()) {
                // ISBN and product results both use BarCode data; the holder class, BookHolder or
                // ProductHolder, tells them apart.
                data.setCode(isbnParsedResult.getISBN());
            }
            BookHolder bigDataBook = new BookHolder();
            bigDataItem = bigDataBook;
            bigDataBook.setData(data);

        } else if (ParsedResultType.PRODUCT.toString().equals(type)) {
            ProductParsedResult productParsedResult = (ProductParsedResult) raw.getResult();
            text = productParsedResult.getDisplayResult();
            BarCode data = new BarCode();
            if (isContactDataEnabled()) {
                // Takes the normalized ID that ZXing provides, not the raw product ID.
                data.setCode(productParsedResult.getNormalizedProductID());
            }
            ProductHolder bigDataProduct = new ProductHolder();
            bigDataItem = bigDataProduct;
            bigDataProduct.setData(data);

        } else if (ParsedResultType.SMS.toString().equals(type)) {

            SMSParsedResult smsParsedResult = (SMSParsedResult) raw.getResult();
            text = smsParsedResult.getDisplayResult();

            Sms data = new Sms();
            if (isContactDataEnabled()) {
                data.setBody(smsParsedResult.getBody());
                if (smsParsedResult.getNumbers() != null && smsParsedResult.getNumbers().length > 0) {
                    data.setNumber(smsParsedResult.getNumbers()[0]);
                }
            }
            SmsHolder bigDataSms = new SmsHolder();
            bigDataItem = bigDataSms;
            bigDataSms.setData(data);
        } else if (ParsedResultType.TEL.toString().equals(type)) {

            TelParsedResult telParsedResult = (TelParsedResult) raw.getResult();
            text = telParsedResult.getDisplayResult();

            Phone data = new Phone();
            if (isContactDataEnabled()) {
                data.setNumber(telParsedResult.getNumber());
            }
            PhoneHolder bigDataPhone = new PhoneHolder();
            bigDataItem = bigDataPhone;
            bigDataPhone.setData(data);
        } else if (ParsedResultType.TEXT.toString().equals(type)) {

            TextParsedResult textParsedResult = (TextParsedResult) raw.getResult();
            text = textParsedResult.getDisplayResult();

            Text data = new Text();
            if (isContactDataEnabled()) {
                data.setText(textParsedResult.getText());
            }
            TextHolder bigDataText = new TextHolder();
            bigDataItem = bigDataText;
            bigDataText.setData(data);
        } else if (ParsedResultType.URI.toString().equals(type)) {

            URIParsedResult uriParsedResult = (URIParsedResult) raw.getResult();
            text = uriParsedResult.getDisplayResult();

            Url data = new Url();
            if (isContactDataEnabled()) {
                data.setUrl(uriParsedResult.getURI());
            }
            UrlHolder bigDataUrl = new UrlHolder();
            bigDataItem = bigDataUrl;
            bigDataUrl.setData(data);
        } else if (ParsedResultType.WIFI.toString().equals(type)) {

            WifiParsedResult wifiParsedResult = (WifiParsedResult) raw.getResult();
            text = wifiParsedResult.getDisplayResult();

            WiFi data = new WiFi();
            if (isContactDataEnabled()) {
                data.setSsid(wifiParsedResult.getSsid());
                data.setEncryption(wifiParsedResult.getNetworkEncryption());
            }
            WiFiHolder bigDataWifi = new WiFiHolder();
            bigDataItem = bigDataWifi;
            bigDataWifi.setData(data);
        }

        // Null here only when no item was passed in and the type matched no branch.
        if (bigDataItem != null) {
            bigDataItem.setScan(scan);
            bigDataItem.setTextLength(text.length());
            // A new client per call, built with the installation id and isBigDataEnabled, which
            // returns true.
            BigDataClient bigDataClient = new BigDataClient(context, DeviceSuffix.getInstallationId(context),
                    isBigDataEnabled(context));
            bigDataItem.setKeywords(bigDataClient.findKeywords(text));

            BigDataType bigDataType;
            if (scan) {
                bigDataType = BigDataType.SCAN;
            } else {
                bigDataType = BigDataType.CREATE;
            }

            // A location counts only if it contains a comma. "40.4,-3.7" is attached and sent at
            // once, while null or "" queues the item under gpsId until sendQueuedGps runs for that
            // id.
            if (location == null || !location.contains(",")) {
                enqueueGps(bigDataItem, gpsId, bigDataType);
            } else {
                bigDataItem.setLocation(location);
                bigDataClient.send(context, bigDataItem, bigDataType);
            }

        }
    }

    private static void enqueueGps(DataItem item, int gpsId, BigDataType type) {
        // SparseArray.append falls back to put when the key is not above the largest stored key,
        // so an id that is already waiting has its entry replaced by the newer item.
        pendingItems.append(gpsId, new DataItemType(item, type));
        BigDataUtil.log("addToQueueGps", gpsId + "");

    }

    /**
     * Does nothing when no item waits under gpsId. A second call for the same id therefore has no
     * effect, such as a late handleLocation after requestGps already sent the item with an empty
     * location.
     */
    private static void sendQueuedGps(Context context, int gpsId, String location) {
        DataItemType dataItemType = pendingItems.get(gpsId);
        if (dataItemType != null) {
            BigDataClient bigDataClient = new BigDataClient(context, DeviceSuffix.getInstallationId(context),
                    isBigDataEnabled(context));
            dataItemType.item.setLocation(location);

            bigDataClient.send(context, dataItemType.item, dataItemType.type);
            // Removing after the send keeps each queued item to a single delivery.
            pendingItems.remove(gpsId);
            BigDataUtil.log("sendQueueGps", gpsId + "");
        }
    }

    /**
     * Checks run in order: location permission, the remote config switch "disable_get_location",
     * then the "pref_gps" preference, which defaults to true. Any of them failing sends the queued
     * item now with an empty location; otherwise GpsService is started and the item stays queued
     * for handleLocation.
     */
    public static void requestGps(Context context, int gpsId) {

        try {
            BigDataUtil.log("GPS", "requestGps");
            if (!PermissionManager.isGranted(PermissionManager.Permissions.LOCATION, context)) {
                sendQueuedGps(context, gpsId, "");
                return;
            }
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            if (remoteConfig.getBoolean("disable_get_location")) {
                sendQueuedGps(context, gpsId, "");
                return;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("pref_gps", true)) {
                boolean result = false;
                try {
                    // Looper.prepare throws if the thread already has a Looper, so it is called
                    // only on a thread without one.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    Intent locationIntent = new Intent(context, GpsService.class);
                    // The id goes out under the same extra name that GpsReceiver reads back, there
                    // as a list of ids.
                    locationIntent.putExtra("la.droid.qr.gps.ID", gpsId);
                    ComponentName started = Util.startServiceSafely(context, locationIntent);
                    // A null ComponentName from startServiceSafely is treated as a failed start.
                    if (started == null) {
                        BigDataUtil.log("GPS", "Service not found");
                    } else {
                        result = true;
                        BigDataUtil.log("GPS", "Started: " + started.getClassName());
                    }
                } catch (Exception ex) {
                    BigDataUtil.logError("GPS", "", ex);
                }
                // If the service cannot start, the queued item is sent with an empty location so
                // it is not held forever. Early returns above (no permission, remote switch,
                // preference off) send it the same way.
                if (!result) {
                    sendQueuedGps(context, gpsId, "");
                }
            } else {
                sendQueuedGps(context, gpsId, "");
            }
        } catch (Throwable t) {
            // any failure here is ignored
        }
    }

    /**
     * Every call sets the share payload on the live LeerQr screen, if any, and writes the location
     * into history for all ids in values. Only a call with finish true sends and dequeues their
     * items. For example, values [3, 5] with finish false updates history only, and a later call
     * with finish true sends both items with that call's location.
     */
    public static void handleLocation(Context context, String location, ArrayList<Integer> values, boolean finish) {
        if (LeerQr.currentInstance != null) {
            LeerQr.currentInstance.setSharePayload(location);
        }
        QrdLib.updateHistoryGeo(context, values, location);
        if (finish) {
            for (Integer gpsId : values) {
                sendQueuedGps(context, gpsId, location);
            }
        }
    }

    public static void prepareBigData(Context context) {
    }

    public static void notifyBigData(Context context, String error, String text, String badCount) {
    }

    public static void notifyBigDataDetails(Context context, String error, String text, String badCount,
            String goodCount) {
    }

    /**
     * Fixed at false, so no guarded block in sendResultItem copies any field into its data object.
     */
    public static boolean isContactDataEnabled() {
        return false;
    }

    /**
     * Fixed at true, and passed to every BigDataClient this class builds.
     */
    public static boolean isBigDataEnabled(Context context) {
        return true;
    }
}
