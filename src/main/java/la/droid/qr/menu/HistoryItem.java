/*
 * Builds one history record from a positional string row, turns its data into a barcode result
 * handler, and formats its timestamp. Preferences supply the time pattern and, for synced rows, an
 * alias and colour. compareWith orders records by the static sortField and sortDescending, which
 * apply to every instance, so set them before sorting. Ties fall back to favorite status, then
 * timestamp.
 */
package la.droid.qr.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.XqrUtil;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

/**
 * Raw Comparable: compareTo casts, so comparing with anything that is not a HistoryItem throws
 * ClassCastException.
 */
public class HistoryItem implements Comparable {

    public Boolean favorite;

    /**
     * true if incoming, false otherwise
     */
    public Boolean incoming;
    public Boolean highlighted;
    /**
     * True when the format column starts with "X" or XqrUtil recognises data as an XQR URL.
     */
    public Boolean valid;
    public ResultHandler parsedResult;
    public String content;
    /**
     * Column 2, parsed into parsedResult; content (column 3) is what the content sort uses.
     */
    public String data; // contenido
    public BarcodeFormat format;
    /**
     * Seconds since the epoch; getDate scales it to milliseconds.
     */
    public Integer timestamp;
    public String contentType;

    private final SimpleDateFormat timeFormat;
    /**
     * Static and public, and replaced with a fresh default-locale instance on every construction.
     */
    public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("MMM d");
    private static SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");
    /**
     * Final and fixed to Locale.US, so its output does not vary with the device language.
     */
    public static final SimpleDateFormat alwaysUsFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US);

    /**
     * Any value outside 0 to 3 skips the switch, leaving only the favorite and timestamp
     * tie-breakers.
     */
    public static int sortField = 0; // 0->date 1->inc 2->content 3->type
    public static Boolean sortDescending = false;

    public String comment;
    public String notes;
    public String title;
    public String tag;
    public Integer folderId;
    public int qrdId;
    public String syncColor;
    public String syncAlias;

    @Override
    public int compareTo(Object another) {
        return compareWith((HistoryItem) another);
    }

    /**
     * Columns 0 to 5 are required (favorite "1", direction "I", data, content, timestamp digits,
     * format name); columns 6 to 11 are read only when present and non-null.
     */
    public HistoryItem(Context c, String[] args) {
        QrdLib.applyLanguage(c, false);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        shortDateFormat = new SimpleDateFormat("MMM d");
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd H:m:s");

        // Only "1" marks a favorite; null or any other value gives false.
        this.favorite = "1".equals(args[0]);
        this.incoming = "I".equalsIgnoreCase(args[1]);
        this.highlighted = false;
        this.content = args[3];
        this.data = args[2];
        // A null or blank format column defaults to QR_CODE.
        if (args[5] != null && args[5].trim().length() > 0) {
            this.format = Util.parseBarcodeFormat(args[5]);
        }
        else {
            this.format = BarcodeFormat.QR_CODE;
        }
        this.timestamp = Util.parseDigits(args[4]);
        this.valid = (args[5] != null && args[5].startsWith("X")) || XqrUtil.isXqrUrl(data);
        this.parsedResult = ResultHandlerFactory.makeResultHandler(c, new Result(this.data, null, null, this.format));
        // Missing optional columns leave comment, notes, title, folderId and tag null and qrdId 0.
        if (args.length > 6 && args[6] != null) {
            this.comment = args[6];
        }
        if (args.length > 7 && args[7] != null) {
            this.notes = args[7];
        }
        if (args.length > 8 && args[8] != null) {
            this.title = args[8];
        }
        if (args.length > 9 && args[9] != null) {
            this.folderId = Util.parseDigits(args[9]);
        }
        if (args.length > 10 && args[10] != null) {
            this.tag = args[10];
        }
        if (args.length > 11 && args[11] != null) {
            Util.log("HistoryItem", title + " - qrdId: " + args[11]);
            try {
                // A non-numeric id falls back to 0, which is treated as unsynced.
                this.qrdId = Integer.parseInt(args[11]);
            }
            catch (Throwable tr) {
                this.qrdId = 0;
            }
            if (this.qrdId == 0) {
                this.syncColor = null;
                this.syncAlias = null;
            }
            else {
                // Keys carry the id, e.g. qrdId 42 reads "la.droid.qr.sync.alias42" and
                // "la.droid.qr.sync.color42".
                this.syncAlias = prefs.getString("la.droid.qr.sync.alias" + this.qrdId, null);
                this.syncColor = prefs.getString("la.droid.qr.sync.color" + this.qrdId, null);
                Util.log("HistoryItem", "\t" + this.syncAlias + " / " + this.syncColor);
            }
        }
        else {
            Util.log("HistoryItem", title + ": no qrdId in row");
        }
        String dateFormatStr = prefs.getString("pref_date_format", "h:mma");
        this.timeFormat = new SimpleDateFormat(dateFormatStr);
    }

    public ParsedResultType getType() {
        return this.parsedResult.getType();
    }

    public String getShortDate() {
        return shortDateFormat.format(this.getDate());
    }

    public String getTime() {
        // Lowercased, so "3:05PM" becomes "3:05pm".
        return timeFormat.format(this.getDate()).toLowerCase();
    }

    public String getFullDate() {
        return fullDateFormat.format(this.getDate());
    }

    public Date getDate() {
        // 1000L makes the product a long; 1,500,000,000 × 1000 would overflow an int.
        return new Date(this.timestamp * 1000L);
    }

    public int getBackgroundColor() {
        return this.highlighted == true ? R.color.green_selector : R.color.transparent;
    }

    /**
     * With sortDescending false, date puts newer first (this=200, another=100 gives
     * 100.compareTo(200) = -1, so this comes first). Incoming puts outgoing (false) first, content
     * sorts A to Z ignoring case, and type sorts by type name. True reverses each.
     */
    public int compareWith(HistoryItem another) {
        int ret = 0;
        switch (sortField) {
            case 0:
                if (sortDescending) {
                    ret = this.timestamp.compareTo(another.timestamp);
                }
                else {
                    ret = another.timestamp.compareTo(this.timestamp);
                }
                break;
            case 1:
                if (sortDescending) {
                    ret = another.incoming.compareTo(this.incoming);
                }
                else {
                    ret = this.incoming.compareTo(another.incoming);
                }
                break;
            case 2:
                if (sortDescending) {
                    ret = another.content.compareToIgnoreCase(this.content);
                }
                else {
                    ret = this.content.compareToIgnoreCase(another.content);
                }
                break;
            case 3:
                // When the valid flags differ, they alone decide the order and the type name is
                // not compared.
                if (this.valid != another.valid) {
                    if (sortDescending) {
                        ret = another.valid.compareTo(this.valid);
                    }
                    else {
                        ret = this.valid.compareTo(another.valid);
                    }
                    break;
                }
                if (sortDescending) {
                    ret = another.getType().toString().compareToIgnoreCase(this.getType().toString());
                }
                else {
                    ret = this.getType().toString().compareToIgnoreCase(another.getType().toString());
                }
                break;
        }
        // First tie-breaker: with sortDescending false, another.compareTo(this) places favorites
        // (true) before non-favorites.
        if (ret == 0) {
            if (sortDescending) {
                ret = this.favorite.compareTo(another.favorite);
            }
            else {
                ret = another.favorite.compareTo(this.favorite);
            }
        }
        // Final tie-breaker: newer first unless sortDescending is true.
        if (ret == 0) {
            if (sortDescending) {
                ret = this.timestamp.compareTo(another.timestamp);
            }
            else {
                ret = another.timestamp.compareTo(this.timestamp);
            }
        }
        return ret;
    }
}
