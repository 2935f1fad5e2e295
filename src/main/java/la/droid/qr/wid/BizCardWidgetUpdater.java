/*
 * Renders the business-card home-screen widgets. It reads up to five cards from BizCardProvider,
 * draws the chosen card's code as a QR bitmap with its name and organisation, and marks the
 * current page in a row of five page indicators. updateWidgets is the entry point. It calls
 * loadBizCards, which resets the static cardCount that updateWidgets reads right after, so the two
 * must run in that order. Taps on the card open the bizcards activity through buildOpenIntent.
 * Taps on an indicator broadcast a page number to UpdateBizCardWidgetReceiver, which calls
 * updateWidgets again to show that page.
 */
package la.droid.qr.wid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

import la.droid.qr.QrDroidApplication;
import la.droid.qr.QrdLib;
import la.droid.qr.R;
import la.droid.qr.comun.Util;
import la.droid.qr.provider.BizCardProvider;

public class BizCardWidgetUpdater {

    /**
     * Number of rows the last loadBizCards call read, from 0 to 5; updateWidgets uses it to choose
     * the layout and which indicators to show.
     */
    private static int cardCount;
    /**
     * Cursor columns are copied into each card row in this order, so cards[n][0] is the name, [1]
     * the organisation and [2] the text encoded into the QR image.
     */
    private static final String[] columnNames = new String[] { "name", "org", "code" };

    /**
     * Key of the page number inside the "customExtras" bundle; buildPageClickIntent writes it and
     * updateWidgets reads it, with 0 as the default.
     */
    public static final String pageExtra = QrdLib.getPackagePrefix() + "page";

    /**
     * Screen density cached by dpToPx on first use; 0 means it has not been read yet.
     */
    private static float density = 0f;

    /**
     * Incremented for every PendingIntent built here, so each gets its own request code; otherwise
     * intents that differ only in extras would share one PendingIntent, and FLAG_UPDATE_CURRENT
     * would overwrite the page of an earlier one.
     */
    public static int requestCounter = 0;

    /**
     * Rebuilds the views for the requested page and pushes them to the AppWidgetManager. Any
     * exception is swallowed, which leaves the widgets as they were.
     */
    public static void updateWidgets(Context context, Intent intent) {
        if (null == context)
            return;
        try {
            Util.trackEvent("ServiceBizCardWidget");

            AppWidgetManager awm = AppWidgetManager.getInstance(context
                    .getApplicationContext());

            RemoteViews widgets = null;

            // INVALID_APPWIDGET_ID is 0, so when the intent names no single widget the appWidgetId
            // != 0 test further down lets every id through.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            int page = 0;
            Bundle extras = intent.getBundleExtra("customExtras");
            if (null != extras) {
                page = extras.getInt(pageExtra, 0);
            }

            // if unknown or first time, update all widgets
            if (null == appWidgetIds || appWidgetIds.length == 0) {
                // The ids come from the component named by the base package plus
                // ".wid.BizCardWidgetProvider", so an intent without EXTRA_APPWIDGET_IDS still
                // reaches every placed instance.
                appWidgetIds = awm.getAppWidgetIds(new ComponentName(context
                        .getApplicationContext(), QrDroidApplication.getBasePackage()
                        + ".wid.BizCardWidgetProvider"));
            }

            // load cards
            String[][] cards = loadBizCards(context);

            // With no card read (the query failed or returned no rows) the create-a-card prompt is
            // shown instead, and every widget gets the same views in one update below.
            if(null == cards || 0 == cardCount) {
                widgets = new RemoteViews(context.getApplicationContext()
                        .getPackageName(), R.layout.no_qrdroid);

                Util.setImageResource(context, widgets, R.id.icon, R.drawable.ic_vector_create_biz, R.drawable.ic_vector_create_biz_off);

                widgets.setTextViewText(R.id.txt_message, Html.fromHtml(context.getString(R.string.create_bizcard)));

                // load click intent
                PendingIntent click = buildOpenIntent(context, page);
                widgets.setOnClickPendingIntent(R.id.txt_message, click);
                widgets.setOnClickPendingIntent(R.id.icon, click);
            } else {
                // The QR image is requested at 210 dp converted to pixels, e.g. 420 px on a
                // density-2.0 screen, from the shown page's third column.
                widgets = new RemoteViews(context.getApplicationContext()
                        .getPackageName(), R.layout.biz_cards);

                // load click intent
                widgets.setOnClickPendingIntent(R.id.txt_titlebar, buildOpenIntent(context, page));

                // load qr code image
                widgets
		                .setImageViewBitmap(
                                R.id.img_bizcard,
                                createQrBitmap(cards[page][2],
                                        dpToPx(210, context.getApplicationContext())));
                // Each clickable view gets its own buildOpenIntent call, so each has a fresh
                // request code, although all open the same page.
                widgets.setOnClickPendingIntent(R.id.img_bizcard, buildOpenIntent(context, page));

                // load biz name
                widgets.setTextViewText(R.id.txt_biz_name, cards[page][0]);
                widgets.setOnClickPendingIntent(R.id.txt_biz_name, buildOpenIntent(context, page));

                // biz org
                widgets.setTextViewText(R.id.txt_biz_org, cards[page][1]);
                widgets.setOnClickPendingIntent(R.id.txt_biz_org, buildOpenIntent(context, page));

                // now page lines
                for (int id : appWidgetIds) {
                    // Skips every id except the requested one; when no widget is named
                    // (appWidgetId 0), nothing is skipped.
                    if (appWidgetId != 0 && appWidgetId != id)
                        continue;

                    int on, off;
                    // Five indicator slots, matching the five card rows loadBizCards can fill.
                    for (int i = 0; i < 5; i++) {
                        // determine on & off
                        switch (i) {
                            case 0:
                                on = R.id.lin_page1_on;
                                off = R.id.lin_page1_off;
                                break;
                            case 1:
                                on = R.id.lin_page2_on;
                                off = R.id.lin_page2_off;
                                break;
                            case 2:
                                on = R.id.lin_page3_on;
                                off = R.id.lin_page3_off;
                                break;
                            case 3:
                                on = R.id.lin_page4_on;
                                off = R.id.lin_page4_off;
                                break;
                            case 4:
                                on = R.id.lin_page5_on;
                                off = R.id.lin_page5_off;
                                break;
                            default:
                                on = off = 0;
                                break;
                        }
                        // the current page shows its "on" line, the others their "off" line
                        int shown = page == i ? on : off;
                        // The line not chosen for a slot is hidden, so at most one line per slot
                        // is visible.
                        int hidden = page != i ? on : off;
                        if (shown != 0) {
                            // Example: with 3 cards on page 1, slot 0 shows its off line, slot 1
                            // its on line, slot 2 its off line, and slots 3 and 4 hide both lines.
                            if (i < cardCount) {
                                // Only visible indicators get a click intent, which broadcasts
                                // this widget's id and the slot number.
                                widgets.setViewVisibility(shown, View.VISIBLE);
                                // intent
                                widgets.setOnClickPendingIntent(shown,
                                        buildPageClickIntent(context, id, i));
                            } else {
                                widgets.setViewVisibility(shown, View.GONE);
                            }
                        }
                        if (hidden != 0) {
                            widgets.setViewVisibility(hidden, View.GONE);
                        }
                    }
                    // The views are pushed per id because the indicator intents carry that
                    // widget's id; a failure on one id does not stop the others.
                    try {
                        awm.updateAppWidget(id, widgets);
                    } catch(Exception e) {
                        // ignore
                    }
                }
                // Returning here skips the shared update below, which only serves the no-card
                // layout.
                return;
            }
            try {
                awm.updateAppWidget(appWidgetIds, widgets);
            } catch (Exception e) {
                // ignore
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private static PendingIntent buildOpenIntent(Context context, int page) {
        String action = QrdLib.getPackagePrefix() + ".bizcards";
        Intent intent = new Intent(action);
        intent.putExtra(QrdLib.getPackagePrefix() + ".page", page);
        intent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent
                .getActivity(context.getApplicationContext(), requestCounter++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the broadcast an indicator sends: the widget id in EXTRA_APPWIDGET_ID and the page
     * inside a "customExtras" bundle, the same shape updateWidgets reads.
     */
    private static PendingIntent buildPageClickIntent(Context context, int appWidgetId, int page) {
        Intent intent1 = QrdLib.createIntentForClassWithSuffix(
                context, UpdateBizCardWidgetReceiver.class, "wid");
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Bundle extras = new Bundle();
        extras.putInt(pageExtra, page);
        intent1.putExtra("customExtras", extras);

        return PendingIntent.getBroadcast(context.getApplicationContext(),
                requestCounter++, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fills a fixed 5x3 array in cursor order and counts the rows in cardCount. If the query
     * throws, the cursor stays null, no row is read, and the entries stay null with cardCount 0.
     */
    private static String[][] loadBizCards(Context context) {
        Util
                .trackEvent("BizCardServide getBizCards");
        // Fixed room for 5 cards: rows beyond the fifth are not read.
        String[][] cards = new String[5][3];
        // Reset before reading, so a count from an earlier call never carries over.
        cardCount = 0;
        Cursor cursor = null;

        try {
            cursor = new BizCardProvider().queryCards(
                    BizCardProvider.CONTENT_URI, null, null, null, null, context.getApplicationContext());
        } catch (Exception e) {
            // ignore
        }

        // The cardCount < cards.length test comes before moveToNext, so the cursor is not moved
        // onto a row that would not fit.
        while (cursor != null && cardCount < cards.length && cursor.moveToNext()) {
            // load card
            for (int i = 0; i < columnNames.length; i++) {
                String value = cursor.getString(cursor
                        .getColumnIndex(columnNames[i]));
                // Null columns become empty strings, so the text views never receive null.
                if(null == value) {
                    value = "";
                }
                cards[cardCount][i] = value;
            }

            cardCount++;
        }
        if (cursor != null) {
            cursor.close();
        }
        return cards;
    }

    /**
     * Multiplies by the cached density and truncates, e.g. 210 dp at density 1.5 gives 315 px. The
     * first caller's context fixes the density for the rest of the process.
     */
    public static int dpToPx(int dp, Context context) {
        if (0 == density) {
            density = context.getResources().getDisplayMetrics().density;
        }
        return (int) (dp * density);
    }

    /**
     * Encodes content as a square QR code, size by size pixels, in UTF-8 with opaque black
     * modules. Any encoding error yields null instead of an exception.
     */
    public static Bitmap createQrBitmap(String content, int size) {

        Bitmap result = null;
        try {
            result = encodeQrBitmap(content, BarcodeFormat.QR_CODE, size, size,
                    "UTF-8", 0xFF000000);
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Gets a bit matrix from ZXing and copies it into an ARGB pixel array. Set modules take the
     * colour passed as backgroundColor and unset ones opaque white. The bitmap is sized from the
     * matrix's own width and height.
     */
    private static Bitmap encodeQrBitmap(String contentsToEncode, BarcodeFormat format,
            int imgWidth, int imgHeight, String charset, int backgroundColor) throws WriterException {
        Hashtable<EncodeHintType,Object> hints = null;
        // The character-set hint is added only when a charset is given; otherwise hints stays null
        // and the writer uses its default.
        if (charset != null) {
            hints = new Hashtable<>(2);
            hints.put(EncodeHintType.CHARACTER_SET, charset);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(contentsToEncode, format, imgWidth, imgHeight, hints);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Row-major layout: pixel (x, y) lands at y * width + x, which matches the stride
            // passed to setPixels.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? backgroundColor : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

}
