/*
 * Shows the result of decoding a barcode, taking either text that was already scanned (from extras
 * or a VIEW Uri) or an image to decode (from a decode action, an image extra, a shared stream or
 * the system image picker). Decoded text becomes ParsedResultHolder objects, and handleResult
 * sends each one to a password dialog for ENC; content, to a server check for links on the listed
 * hosts, to an action-label task, or to the result screen built by openAsQrDroid and renderResult.
 * renderResult fills the result layout and starts preview, history, auto-action and clipboard
 * work, and onResultAction maps button taps to actions. Image decoding tries three ZXing passes
 * per size and shrinks the bitmap by 10% up to 19 times. The lowMemory flag, set by onLowMemory
 * and cleared by onStart, stops that shrinking early.
 */
package la.droid.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.text.util.Linkify.MatchFilter;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import la.droid.lib.bigdata.BigDataSend;
import la.droid.lib.comun.ActionLabels;
import la.droid.lib.comun.AppUtil;
import la.droid.lib.comun.BizCardLoadTask;
import la.droid.lib.comun.WearHelper;
import la.droid.lib.gcm.GcmUtil;
import la.droid.lib.store.CountryDetector;
import la.droid.lib.store.CountryStores;
import la.droid.lib.store.StoreEntry;
import la.droid.lib.view.TextViewLink;
import la.droid.lib.zapper.ui.ListPreferenceMultiSelect;
import la.droid.lib.zxing.BitmapLuminanceSource;
import la.droid.lib.zxing.result.ParsedResultHolder;
import la.droid.lib.zxing.result.QrResultParser;
import la.droid.lib.zxing.result.UriResultHolder;

/**
 * Activity that owns the whole scan-result flow; loadingImage is the spinner shown beside the
 * mobile barcode area while ZLVibratorTask runs.
 */
public class LeerQr extends QrdLib { ImageView loadingImage;

    ImageView thumbView;

    ImageView scanImage;

    TextView titleView;
    TextView messageText;

    /**
     * Edge length in pixels for preview thumbnails, computed once in onCreate from the smaller
     * screen side, capped at 480.
     */
    int thumbSize;

    WebView webView;
    LinearLayout loadingLayout;

    LayoutInflater inflater;
    private LinearLayout resultContainer;

    /**
     * Every result parsed from the launch data; an ":XQR:" payload gives one entry per packed
     * code, and each is passed to handleResult in order.
     */
    List<ParsedResultHolder> results;

    SharedPreferences prefs;
    ProgressDialog progressDialog;
    AlertDialog dialog;
    GcmUtil gcmUtil;

    private WearHelper wearHelper;

    /**
     * Taken from the xqrUrlKey extra only when the scanned data holds ":XQR:"; when set, it picks
     * the XQR title and is sent to ZLVibratorTask instead of the raw text.
     */
    String xqrUrl = null;
    /**
     * Stays null unless the launching intent carries storesEnabledKey, so null means the caller
     * did not say.
     */
    Boolean storesEnabled = null;
    /**
     * When true, renderResult uses the XQR title and hides the preview, handleResult skips the
     * action-label task, and performAutoAction does nothing.
     */
    boolean noHistory = false;
    boolean fromHistory = false;
    String sourceTitle = null;

    /**
     * Passed to showRetryOption after the first result screen is built; the retry row appears only
     * when this is above zero.
     */
    int retryCount = 0;

    /**
     * Cleared by the noHistoryKey extra; while false, renderResult skips the history task, the
     * one-shot auto action and the copy to clipboard.
     */
    boolean saveHistory = true;
    private boolean autoSaveEnabled = true;

    /**
     * Set by onLowMemory and cleared by onStart; decodeBitmap reads it to give up instead of
     * trying a smaller bitmap.
     */
    private boolean lowMemory = false;

    /**
     * The only decode task cancelDecode can reach; the task started for the decode action in
     * onCreate is not stored.
     */
    UriDecodeTask uriTask = null;
    PreviewLoadTask previewTask = null;

    /**
     * Value of the scanButtonKey extra; onActivityResult turns a zero into 2 before decoding a
     * picked image.
     */
    private int scanAction = 0;

    boolean unusedFlag = false;
    String unusedText = null;

    /**
     * Cached by getScreenMetrics so the window manager is asked only once per activity instance.
     */
    private DisplayMetrics screenMetrics = null;

    /**
     * Scan moment in whole seconds since the epoch, shared by the decode, big-data and history
     * tasks so they all record the same time.
     */
    private int scanTime;
    private String dateText = null;

    /**
     * Points to the activity only between onResume and onPause, so other code sees null while it
     * is not in the foreground.
     */
    public static LeerQr currentInstance = null;

    /**
     * Hosts whose links go to the server-version check in handleResult; the bare host counts as
     * server 0, and a numeric subdomain gives the server number.
     */
    private static final String[] knownHosts = {"short.example", "1.codes.example"};
    /**
     * Any host containing one of these strings is taken back out of the server check, even if it
     * matched knownHosts.
     */
    private static final String[] excludedHosts = {"app.codes.example"};

    /**
     * Intent extra keys, built from the inherited getExtraPrefix() so that callers and this
     * activity use the same names.
     */
    public final static String storesEnabledKey = getExtraPrefix() + ".stores.enable";
    public final static String autoActionKey = prefPrefix + ".perform_auto_action";
    public final static String updateGalleryKey = getExtraPrefix()
            + "actualizar_galeria";

    public final static String scannedDataKey = getExtraPrefix()
            + "datos_leidos";
    public final static String xqrUrlKey = getExtraPrefix() +
            ".xqr.url";
    public final static String codeTypeKey = getExtraPrefix()
            + "tipo_codigo";
    public final static String dateKey = getExtraPrefix()
            + "date";
    public final static String geoKey = getExtraPrefix()
            + ".geo";
    public final static String imageKey = getExtraPrefix()
            + "imagen";
    public final static String scanButtonKey = getExtraPrefix()
            + "boton_scan";
    public final static String noHistoryKey = getExtraPrefix()
            + "no_historial";
    public final static String autoOpenKey = getExtraPrefix()
            + "auto_open";

    /**
     * Settings flag that keeps the preview help text showing while the preview is idle; it
     * defaults to true.
     */
    final static String previewHelpKey = prefPrefix + ".preview.ayuda1";

    public final static String highlightTabKey = getExtraPrefix() +
            "highligh_tab";
    /**
     * Reset to false in onCreate; renderResult starts loading the preview right away only when
     * this is true.
     */
    boolean parsingDone;
    private boolean webPreviewEnabled;

    /**
     * Picks how this launch gets its data and starts the matching path. The order of the checks
     * decides priority: scanned text first, then the decode action, then an image extra, then a
     * shared stream, and finally the image picker or the media-scan prompt.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Created before any branch so that the BizCardLoadTask started at the end of every
        // handleResult call gets a non-null helper.
        wearHelper = new WearHelper(this, WearHelper.ACTION.SCAN);

        // Drops any result views left from a previous creation; a null container makes
        // handleResult build a fresh screen instead of appending to old views.
        if (resultContainer != null) {
            resultContainer.removeAllViews();
            resultContainer = null;
        }

        if (this.inflater == null) {
            this.inflater = getLayoutInflater();
        }

        // scanTime is taken here, once, so every task started for this launch shares it.
        results = new ArrayList<ParsedResultHolder>();
        scanTime = (int) (System.currentTimeMillis() / 1000);

        gcmUtil = new GcmUtil(this);

        try {
            // Example: a 720x1280 screen gives min(480, 720) = 480, and 480 / 1.75 = 274; a
            // 320x480 screen gives 320 / 1.75 = 182. Any failure reading the metrics falls back to
            // 200.
            thumbSize = (int) ((Math.min(480, Math.min(getScreenMetrics().widthPixels,
                    getScreenMetrics().heightPixels))) / 1.75);
        } catch (Exception e) {
            thumbSize = 200;
        }

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            if (extras.getBoolean(noHistoryKey)) {
                saveHistory = false;
            }
            scanAction = extras.getInt(scanButtonKey, 0);
            if (extras.containsKey(storesEnabledKey)) {
                storesEnabled = extras.getBoolean(storesEnabledKey);
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        parsingDone = false;
        // "1" forces the web preview on, "2" forces it off, and any other value, including the
        // default "-1", asks AppUtil for the device default.
        String webPreviewSetting = prefs.getString("pref_web_preview",
                "-1");
        if ("1".equals(webPreviewSetting)) {
            webPreviewEnabled = true;
        } else if ("2".equals(webPreviewSetting)) {
            webPreviewEnabled = false;
        } else {
            webPreviewEnabled = AppUtil.isPreviewEnabledByDefault(this);
        }

        Intent intent0 = getIntent();
        // A VIEW intent's Uri is copied into the local extras as scanned QR text, so it takes the
        // scanned-data branch below instead of being decoded as an image.
        if (Intent.ACTION_VIEW.equals(intent0.getAction())) {
            if (extras == null) {
                extras = new Bundle();
            }
            Uri uri = intent0.getData();
            if (uri != null) {
                extras.putString(scannedDataKey,
                        uri.toString());
                extras.putString(codeTypeKey,
                        BarcodeFormat.QR_CODE.toString());
            }
        }

        if (null != extras
                && null != extras.getString(scannedDataKey)) {
            // scanned data given at launch time
            AppUtil.logDebug("READ_DATA",
                    extras.getString(scannedDataKey));
            Result rawResult;
            try {
                // Several codes can arrive packed together: "A:XQR:B" splits into "A" and "B", and
                // each is parsed with the same barcode type from codeTypeKey.
                if (extras.getString(scannedDataKey)
                        .contains(
                                ":XQR:")) {
                    xqrUrl = extras.getString(xqrUrlKey);
                    String[] resultList = extras.getString(scannedDataKey)
                            .split(":XQR:");
                    for (String packedResult : resultList) {
                        rawResult = new Result(
                                packedResult,
                                null,
                                null,
                                AppUtil.toBarcodeFormat(extras
                                        .getString(codeTypeKey)));
                        results.add(QrResultParser.parse(this, rawResult, true));
                    }
                } else {
                    rawResult = new Result(
                            extras.getString(scannedDataKey),
                            null,
                            null,
                            AppUtil.toBarcodeFormat(extras.getString(codeTypeKey)));
                    results.add(QrResultParser.parse(this, rawResult, true));
                }
                // Throws if nothing was parsed, so an empty result list also ends in the error
                // toast and finish() below.
                results.get(0).toString();

            } catch (Exception e) {
                AppUtil.logError("LeerQr", "ResultHandlerFactory", e);
                AppUtil.showToast(this, StringIds.errorReadingData,
                        Toast.LENGTH_SHORT);
                finish();
                return;
            }
            // Each result goes through handleResult; the first one that reaches the result screen
            // creates the layout and later ones are appended to it.
            for (ParsedResultHolder result : results) {
                handleResult(result);
            }
            return;
        } else if ("la.droid.qr.decode"
                .equals(getIntent().getAction())
                && extras != null) {
            // decode given Uri
            progressDialog = ProgressDialog.show(this, "",
                    getString(StringIds.decodingImage), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancelDecode();
                    finish();
                }
            });
            progressDialog.show();
            try {
                // If the task cannot be started, the dialog is dismissed and the activity stays
                // open with nothing shown.
                AppUtil.executeTask(new DecodeTask(this, scanTime), new Bundle[]{extras});
            } catch (Exception e) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e1) {
                }
            }
        } else if (null != extras && null != extras.get(imageKey)) {
            // decode given Uri
            getIntent().setData(
                    Uri.parse(extras.getString(imageKey)));
            onActivityResult(0, 1, getIntent());
        } else if (extras != null
                && extras.get(android.content.Intent.EXTRA_STREAM) != null) {
            getIntent().setData(
                    Uri.parse(extras.get(Intent.EXTRA_STREAM).toString()));
            onActivityResult(0, 1, getIntent());
        } else {
            // "0" asks the user with showScanPrompt, "1" broadcasts a media scan and then opens
            // the picker, and any other value, including the default "2", opens the picker without
            // scanning.
            String val = PreferenceManager.getDefaultSharedPreferences(this).getString(
                    "pref_mediascan", "2");
            if ("0".equals(val)) {
                showScanPrompt(this);
            } else {
                // take user directly to image picker
                openImagePicker("1".equals(val), this);
            }
        }

    }

    /**
     * Fills the cached DisplayMetrics on first use; the window must already be attached, which
     * holds from onCreate on.
     */
    public DisplayMetrics getScreenMetrics() {
        if (screenMetrics == null) {
            screenMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(
                    screenMetrics);
        }
        return screenMetrics;
    }

    /**
     * Asks whether the media scanner should run before the image picker is opened.
     *
     * @param activity Activity requesting this
     */
    public static void showScanPrompt(final Activity activity) {
        try {
            AlertDialog.Builder dlg = AppUtil.createDialogBuilder(activity);

            dlg.setTitle(activity.getString(StringIds.mediaScanTitle));
            LayoutInflater li = activity.getLayoutInflater();
            LinearLayout layout = (LinearLayout) li.inflate(
                    LayoutIds.mediaScanDialog,
                    null);
            ((TextView) layout.findViewById(ViewIds.scanPromptHeader))
                    .setText(StringIds.mediaScanHeader);
            final TextView messageView = (TextView) layout.findViewById(ViewIds.scanPromptMessage);
            messageView.setText(StringIds.mediaScanMessage);
            dlg.setView(layout);

            final CheckBox cb = (CheckBox) layout.findViewById(ViewIds.rememberCheck);
            cb.setText(StringIds.rememberChoice);
            // RememberChoiceLsn gets the message view so it can change that text when the box is
            // toggled.
            cb.setOnCheckedChangeListener(new RememberChoiceLsn(messageView));

            dlg.setPositiveButton(activity.getString(StringIds.scanPromptAccept),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                if (cb.isChecked()) {
                                    PreferenceManager.getDefaultSharedPreferences(
                                            activity).edit().putString(
                                                    "pref_mediascan", "2")
                                            .commit();
                                }
                            } catch (Exception e) {
                            }
                            openImagePicker(false, activity);
                        }
                    });
            dlg.setNegativeButton(activity.getString(StringIds.scanPromptDecline),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                if (cb.isChecked()) {
                                    PreferenceManager.getDefaultSharedPreferences(
                                            activity).edit().putString(
                                                    "pref_mediascan", "1")
                                            .commit();
                                }
                            } catch (Exception e) {
                            }
                            openImagePicker(true, activity);
                        }
                    });
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    activity.finish();
                }
            });

            dlg.show();
        } catch (Exception e) {
            openImagePicker(false, activity);
        }
    }

    /**
     * Opens a picker for any image type with request code 0, so the choice comes back to the
     * default case of onActivityResult. When scan is true, it first broadcasts a media-scanner
     * request for the external storage root so that newly saved images can be listed.
     */
    public static void openImagePicker(boolean scan, Activity activity) {
        if (scan) {
            try {
                activity.sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.parse("file://"
                                + Environment.getExternalStorageDirectory())));
            } catch (Exception e) {
                AppUtil.logError("Leer QR",
                        "Could not broadcast ACTION_MEDIA_SCANNER_SCAN_FILE",
                        e);
            }
        }
        // If no activity handles GET_CONTENT, the same intent is retried as ACTION_PICK; if that
        // also fails, nothing happens and the activity stays open.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, 0);
        } catch (Exception e) {
            try {
                intent.setAction(Intent.ACTION_PICK);
                activity.startActivityForResult(intent, 0);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Any request code except 45553 is treated as a picked or forwarded image; a null intent, as
     * when the picker is cancelled, finishes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 45553: {
                break;
            }
            default: {
                if (null == intent) {
                    finish();
                } else {
                    // A zero scanAction, meaning the caller gave none, becomes 2 for images
                    // decoded here.
                    if (scanAction == 0) {
                        scanAction = 2;
                    }
                    progressDialog = ProgressDialog.show(this,
                            "",
                            getString(StringIds.decodingImage),
                            true);
                    progressDialog.setCancelable(true);
                    progressDialog
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(
                                        DialogInterface dialog) {
                                    cancelDecode();
                                    finish();
                                }
                            });
                    progressDialog.show();
                    try {
                        // Stored in uriTask so that onPause and the dialog's cancel handler can
                        // stop it.
                        uriTask = new UriDecodeTask(this);
                        AppUtil.executeTask(uriTask, new String[]{intent.getDataString()});
                    } catch (Exception e) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e1) {
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Sends one parsed result to one of four paths: a password dialog for text starting with
     * "ENC;", a server-version check for links on knownHosts, an action-label lookup, or the
     * result screen. Whichever path is taken, a BizCardLoadTask runs afterwards with the raw text.
     */
    private void handleResult(ParsedResultHolder holder) {
        String code = holder.rawResult.getText();
        int xqrServer = -1;

        URL resultUrl = null;
        // Display contents that are not a valid URL throw here, leaving resultUrl null and
        // xqrServer at -1, so the server path is skipped.
        try {
            resultUrl = new URL(holder.getDisplayContents().toString());
            String host = resultUrl.getHost().toLowerCase();
            // The loop does not break, so a later host in the array can overwrite an earlier
            // match. Example: "3.short.example" ends with ".short.example", and the leftover "3"
            // is numeric, so xqrServer becomes 3; a non-numeric leftover such as "www" gives 0.
            for (String hostBase : knownHosts) {
                String subdomain = "." + hostBase;
                if (hostBase.equals(host)) {
                    xqrServer = 0;
                } else if (host.endsWith(subdomain)) {
                    String serverId = host.replace(subdomain, "");
                    if (AppUtil.isNumeric(serverId)) {
                        xqrServer = Integer.valueOf(host.replace(subdomain,
                                ""));
                    } else {
                        xqrServer = 0;
                    }
                }
            }

            if (xqrServer > -1) {
                // excluded hosts
                for (String hostBase : excludedHosts) {
                    if (host.contains(hostBase)) {
                        xqrServer = -1;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        // The prefix check ignores case, so "enc;" also matches. Example: "ENC;Work:xyz" gives
        // title "Work" and data "xyz". When the first colon is at index 0 or missing, there is no
        // title and the whole remainder, colon included, is the data.
        if (code.toLowerCase().startsWith(
                "ENC;".toLowerCase())) {
            // ENC;<optional-title>:<data>
            code = code.substring("ENC;".length());
            int idx = code.indexOf(":");
            String title = null;
            String data = null;
            if (idx > 0) {
                // Only the title is unescaped; the data is passed unchanged to DialogDecrypt along
                // with the password field and the holder.
                title = code.substring(0, idx).replace("\\:", ":").replace("\\;",
                        ";");
                data = code.substring(idx + 1);
            } else {
                data = code;
            }
            AlertDialog.Builder dlg = AppUtil.createDialogBuilder(this);

            dlg.setTitle(StringIds.encryptedContentTitle);
            ScrollView layout = (ScrollView) inflater.inflate(
                    LayoutIds.encryptedDialog,
                    null);
            if (title != null && title.trim().length() > 0) {
                TextView lbl = (TextView) layout
                        .findViewById(ViewIds.encryptedTitle);
                TextView txt = (TextView) layout.findViewById(ViewIds.encryptedTitleCaption);
                lbl.setVisibility(View.VISIBLE);
                txt.setVisibility(View.VISIBLE);
                lbl.setText(title);
            }
            EditText editValue = (EditText) layout.findViewById(ViewIds.encryptedPassword);
            dlg.setView(layout);

            dlg.setPositiveButton(StringIds.decrypt,
                    new DialogDecrypt(this, editValue, data, holder));
            // Both the negative button and cancelling the dialog close the activity, since nothing
            // else is shown for encrypted content.
            dlg.setNegativeButton(StringIds.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int i) {
                            finish();
                        }
                    });
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });

            dlg.show();
        } else if (resultUrl != null && xqrServer > -1) {
            // Without a query string the path is used instead, minus its leading slash: "/abc"
            // becomes "abc", while a lone "/" stays as it is because its length is not above 1.
            String query = resultUrl.getQuery();
            if (query == null) {
                query = resultUrl.getPath();
                if ((query != null) && (query.length() > 1)
                        && (query.startsWith("/"))) {
                    query = query.substring(1);
                }
            }

            try {
                // Decoding uses the platform default charset; if that charset is not supported,
                // the text stays encoded and only a debug line is logged.
                query = URLDecoder.decode(query, Charset.defaultCharset()
                        .name());
            } catch (UnsupportedEncodingException e) {
                AppUtil.logDebug(getClass().getSimpleName(),
                        "Unable to decode scanned QR Code URL");
            }

            SparseArray<String> pairs = AppUtil.split(query, '&',
                    false);

            // Look for "info=" parameter
            int minusX = 0;
            int ts = -1;
            // Example: "ver=2&abc" splits into "ver=2" and "abc"; "ver" changes a server 0 into 2,
            // and "abc" has no '=', so it becomes the query. After an "info" or "i" pair sets
            // minusX, later pairs without '=' no longer replace the query. Keys are compared in
            // lower case.
            for (int i = 0; i < pairs.size(); i++) {
                String param = pairs.get(i);
                int idx = param.indexOf('=');
                if (idx > 0) {
                    String key = param.substring(0, idx).toLowerCase();
                    String value = param.substring(idx + 1);
                    if ("info".equals(key)
                            || "i".equals(key)) {
                        minusX = 1;
                        query = value;
                    } else if ("t".equals(key)) {
                        ts = AppUtil.parseInt(value);
                    } else if ("ver".equals(key)) {
                        if (xqrServer == 0 && AppUtil.isNumeric(value)) {
                            // Only first server is versioned
                            xqrServer = Integer.valueOf(value);
                        }
                    }
                } else if (minusX == 0) {
                    query = param;
                }
            }

            // unknown: server newer than the ones this version supports
            boolean unknown = true;
            boolean unsupported;
            // A negative server is refused without an update hint, a server above 2 is refused
            // with an update hint and an Update button, and servers 0 to 2 go on.
            if (xqrServer < 0) {
                unknown = false;
                unsupported = true;
            } else if (xqrServer > 2) {
                unsupported = true;
            } else {
                unsupported = false;
                unknown = false;
            }

            if (unsupported) {
                AlertDialog.Builder dlg = AppUtil.createDialogBuilder(this);
                dlg.setTitle(getString(StringIds.xqrTitle));
                String msg = getString(StringIds.xqrUnsupported);
                if (unknown) {
                    msg += " " + getString(StringIds.xqrUpdateHint);
                }
                dlg.setMessage(msg);

                dlg.setNegativeButton(StringIds.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int i) {
                                finish();
                            }
                        });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                // The Update button is offered only for server numbers this code does not know,
                // since for those an update may help.
                if (unknown) {
                    dlg.setPositiveButton(StringIds.update,
                            new XqrUpdateClickLsn(this));
                }

                dlg.show();
                return;
            }
            // Without a "t" value, the part before the first ':' of the query is parsed as an int,
            // and any failure is ignored.
            if (-1 == ts) {
                try {
                    AppUtil.parseInt((String) AppUtil.split(query, ':', false).get(0));
                } catch (Exception e) {
                }
            }
        } else {
            // Codes that match ActionLabels are looked up by ActionLabelTask in lower case, but
            // only for fresh scans that are not opened from history and not marked noHistory.
            if (!fromHistory && !noHistory
                    && ActionLabels.matches(code)) {
                try {
                    AppUtil.executeTask(new ActionLabelTask(this, holder),
                            new String[]{code.toLowerCase()});
                } catch (Exception e) {
                }
            } else {
                AppUtil.trackScreen("ResultScreen");
                // A null container means no result screen exists yet, so the first result builds
                // it and later ones are only appended.
                if (resultContainer == null) {
                    openAsQrDroid(holder);
                } else {
                    // add additional result
                    renderResult(holder);
                }
            }
        }

        // Runs for every result on every path, including the ENC dialog and a refused server,
        // because it sits after the whole branch.
        AppUtil.executeTask(new BizCardLoadTask(Objects.requireNonNull(wearHelper), code), new Void[]{});
    }

    /**
     * Builds the result screen once: it sets the layout, caches the shared preview and title
     * views, locks the web preview against taps, and sets up the tips banner. After rendering the
     * first result, it shows the retry row when retryCount is above zero.
     */
    private void openAsQrDroid(ParsedResultHolder holder) {
        AppUtil.logDebug("LeerQr",
                "openAsQrDroid: " + holder.getDisplayContents());
        setContentView(LayoutIds.resultScreen);
        resultContainer = (LinearLayout) findViewById(ViewIds.resultContainer);
        setupScreen(this);
        loadingImage = (ImageView) findViewById(ViewIds.barcodeLoadingImage);
        thumbView = (ImageView) findViewById(ViewIds.previewLoadingImage);
        webView = (WebView) findViewById(ViewIds.previewWebView);
        loadingLayout = (LinearLayout) findViewById(ViewIds.previewLoadingLayout);
        messageText = (TextView) findViewById(ViewIds.previewMessage);
        titleView = (TextView) findViewById(ViewIds.titleText);
        scanImage = (ImageView) findViewById(ViewIds.scanImage);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setFocusable(false);
        // Consuming ACTION_DOWN takes the whole touch gesture, so the preview WebView cannot be
        // scrolled or clicked.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                return false;
            }
        });

        if (prefs.getBoolean("pref_show_tips",
                true)) {
            // A tap on either the tips text or its image turns pref_show_tips off for good and
            // hides both views at once.
            OnClickListener hideTipsLsn = new OnClickListener() {
                public void onClick(View v) {
                    prefs.edit()
                            .putBoolean("pref_show_tips",
                                    false).commit();
                    findViewById(ViewIds.tipsText)
                            .setVisibility(View.GONE);
                    findViewById(ViewIds.tipsImage)
                            .setVisibility(View.GONE);
                }
            };
            findViewById(ViewIds.tipsText)
                    .setOnClickListener(hideTipsLsn);
            findViewById(ViewIds.tipsImage)
                    .setOnClickListener(hideTipsLsn);
        } else {
            findViewById(ViewIds.tipsText)
                    .setVisibility(View.GONE);
            findViewById(ViewIds.tipsImage)
                    .setVisibility(View.GONE);
        }

        renderResult(holder);
        if (retryCount > 0) {
            showRetryOption(retryCount);
        }
    }

    /**
     * Inflates one result item into the container and fills in the title, date, preview, mobile
     * barcode, detail text and field grid. It also starts the big-data, history, auto-action and
     * clipboard work. Views found through the activity, not through the item, are shared, so when
     * there are several results each call updates the same format icon, title, preview and date.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void renderResult(ParsedResultHolder holder) {
        AppUtil.logDebug("LeerQr",
                "startWithHandler: " + holder.getDisplayContents());
        // Inflating with the container as parent but without attaching it gives the item the
        // container's layout params; it is added by hand below, after its buttons are bound.
        LinearLayout result = (LinearLayout) inflater.inflate(
                LayoutIds.resultItem,
                resultContainer, false);

        View buttons = result
                .findViewById(ViewIds.resultButtons);
        if (buttons != null
                && holder instanceof UriResultHolder) {
            ((UriResultHolder) holder)
                    .bindButtons(buttons);
        }
        resultContainer.addView(result);

        String formatString = holder.rawResult.getBarcodeFormat()
                .toString();
        ParsedResultType type = holder.getType();

        BigDataSend.send(holder, true, null, scanTime, this);
        AppUtil.trackScreen("ScannedCode" + type.toString());


        // Set format-specific views
        if (formatString != null && formatString.trim().length() > 0) {
            // QR and Data Matrix get their own icons; other formats get the generic barcode icon
            // only when the parsed type is ISBN or PRODUCT, and otherwise the icon is left as it
            // is.
            BarcodeFormat fmt = AppUtil.toBarcodeFormat(formatString);
            ImageView formatImageView = (ImageView) findViewById(ViewIds.formatImage);
            if (fmt.equals(BarcodeFormat.QR_CODE)) {
                formatImageView.setImageResource(DrawableIds.iconQrCode);
            } else if (fmt.equals(BarcodeFormat.DATA_MATRIX)) {
                formatImageView.setImageResource(DrawableIds.iconDataMatrix);
            } else if (type.equals(ParsedResultType.ISBN) || type.equals(ParsedResultType.PRODUCT)) {
                formatImageView.setImageResource(DrawableIds.iconBarcode);
            }
        }

        // Title
        if (holder.getTitleResId() != 0) {
            // noHistory and a set xqrUrl both replace the holder's own title with the XQR result
            // title, on screen and in the window title.
            int strId = holder.getTitleResId();
            if (noHistory) {
                strId = StringIds.xqrResultTitle;
            } else if (xqrUrl != null) {
                strId = StringIds.xqrResultTitle;
            }
            ((TextView) findViewById(ViewIds.resultTitle)).setText(strId);
            setTitle(strId);
        }

        // Geo params
        postStatus(getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().getString(geoKey) != null ? getIntent()
                .getExtras().getString(geoKey)
                : null);

        // Scan date
        if (getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().getString(dateKey) != null) {
            dateText = getIntent().getExtras().getString(
                    dateKey);
        } else {
            // The user's pattern defaults to an abbreviated month, the day, the 12-hour time and
            // an AM/PM marker; the date from dateKey, when given, is shown as it is.
            String dateFormat = prefs.getString("pref_date_format",
                    "MMM d, h:mma");
            // use current date and time
            dateText = new SimpleDateFormat(dateFormat)
                    .format(new Date());
        }
        ((TextView) findViewById(ViewIds.scanDate)).setText(dateText);

        // Decide whether a preview is offered
        boolean isGeo = true;
        if (noHistory) {
            isGeo = false;
        } else if (type.equals(ParsedResultType.GEO)
                || type.equals(ParsedResultType.ISBN)) {
            isGeo = true;
        } else if (type.equals(ParsedResultType.URI)) {
            if (webPreviewEnabled) {
                isGeo = true;
            } else {
                String t = ((URIParsedResult) holder.getResult())
                        .getURI().replace("http://", "").replace("https://", "").replace("www.", "").toLowerCase();
                if ((t.startsWith("youtube.com/watch?")) || (t.startsWith("youtu.be/"))) {
                    isGeo = true;
                } else {
                    isGeo = false;
                }
            }
        } else {
            isGeo = false;
        }

        if (isGeo) {
            RelativeLayout previewLayout = (RelativeLayout) findViewById(ViewIds.previewLayout);
            previewLayout.setVisibility(View.VISIBLE);
            ImageView previewImage = (ImageView) findViewById(ViewIds.previewImage);
            // Looks up the same view id as previewLayout, so both names refer to one view and the
            // same listener is set on it twice.
            RelativeLayout previewClickLayout = (RelativeLayout) findViewById(ViewIds.previewLayout);
            final OnClickListener infoLsn = new BuscarDetailsClickLsn(this, previewImage,
                    holder);
            previewImage.setOnClickListener(infoLsn);
            previewClickLayout.setOnClickListener(infoLsn);
            ((TextView) findViewById(ViewIds.previewLabel)).setOnClickListener(infoLsn);

            // Loading starts at once only when parsingDone is set; otherwise the preview stays
            // idle with the off icon, and the help text is shown while previewHelpKey in the
            // inherited settings is true.
            if (parsingDone) {
                previewImage.setImageResource(DrawableIds.previewOn);
                startPreviewLoad(holder);
            } else {
                previewImage.setImageResource(DrawableIds.previewOff);
                if (settings.getBoolean(previewHelpKey, true)) {
                    messageText.setText(StringIds.previewHelp);
                    messageText.setVisibility(View.VISIBLE);
                }
                loadingLayout.setVisibility(View.GONE);
            }

        } else {
            ((RelativeLayout) findViewById(ViewIds.previewLayout)).setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        }

        // Mobile barcode
        if (!holder.rawResult.getBarcodeFormat().equals(BarcodeFormat.QR_CODE)
                && !holder.rawResult.getBarcodeFormat().equals(
                BarcodeFormat.DATA_MATRIX)) {
            findViewById(ViewIds.mobileBarcodeLayout).setVisibility(View.GONE);
        } else {
            findViewById(ViewIds.mobileBarcodeLayout).setVisibility(View.VISIBLE);

            final ImageView shortenImage = (ImageView) findViewById(ViewIds.mobileBarcodeImage);
            loadingImage.startAnimation(AnimationUtils.loadAnimation(this,
                    AnimIds.loadingSpin));

            final OnClickListener shortenLsn = new MobileBarcodeClickLsn(this, shortenImage);
            findViewById(ViewIds.mobileBarcodeLabel).setOnClickListener(
                    shortenLsn);
            shortenImage.setOnClickListener(shortenLsn);
            findViewById(ViewIds.mobileBarcodeLayout).setOnClickListener(
                    shortenLsn);
            try {
                new ZLVibratorTask(this, holder).execute(xqrUrl == null ? holder.rawResult.getText() : xqrUrl);
            } catch (Exception e) {
            }

        }

        // JavaScript is enabled on every render, before any preview is loaded into this shared
        // WebView.
        webView.getSettings().setJavaScriptEnabled(true);


        // Turn off scrollbars
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setFocusable(false);

        final TextView detailText;
        final int olId;
        // Types whose text may contain links use the TextViewLink view; any other type uses the
        // plain view, and olId records whichever view is not used so it can be hidden below.
        if (type.equals(ParsedResultType.ADDRESSBOOK)
                || type.equals(ParsedResultType.EMAIL_ADDRESS)
                || type.equals(ParsedResultType.SMS)
                || type.equals(ParsedResultType.TEL)
                || type.equals(ParsedResultType.TEXT)
                || type.equals(ParsedResultType.URI)) {
            TextViewLink det = (TextViewLink) result.findViewById(ViewIds.detailLinkText);
            detailText = det;
            if (type.equals(ParsedResultType.URI)) {
                det.setTag(((UriResultHolder) holder));
            }
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(unescapeText(holder.getDisplayContents().toString()).replace("market://",
                    "http://market.android.com/"));
            if (prefs.getBoolean("pref_parse_links", true)) {
                // e-mail addresses, phone numbers and map addresses
                Linkify.addLinks(detailText, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS
                        | Linkify.MAP_ADDRESSES);
                // now look for hostnames and IP addresses
                MatchFilter matchFilter = new LeerQrMatchFilter(this);
                Linkify.addLinks(detailText, Patterns.WEB_URL, "http://",
                        matchFilter, null);
                Linkify.addLinks(detailText, Pattern.compile(
                        "((http|https|Http|Https|rtsp|Rtsp|ftp|Ftp):\\/\\/[^ ,''>\\]\\)]*"
                                + "[^\\. ,''>\\]\\)])"), "");

                det.setMovementMethod(LinkMovementMethod.getInstance());
                det.refreshLinks();
            }
            olId = ViewIds.detailPlainText;
        } else {
            TextView det = (TextView) result
                    .findViewById(ViewIds.detailPlainText);
            detailText = det;
            det.setVisibility(View.VISIBLE);
            // Does the same replacements as unescapeText, in the same order.
            det.setText(holder.getDisplayContents().toString().replace("\\\\:",
                    ":").replace("\\\\;", ";").replace("\\:",
                    ":").replace("\\;",
                    ";"));
            olId = ViewIds.detailLinkText;
        }

        // On Honeycomb and later the detail text can be selected; before that, setTextIsSelectable
        // is not available.
        if (AppUtil.isHoneycombOrLater()) {
            // make the text selectable
            detailText.setTextIsSelectable(true);
        }

        // hide unused layout
        ((TextView) result.findViewById(olId))
                .setVisibility(View.GONE);

        // The flag tells the builder whether the code is 2D (QR or Data Matrix), and the parsed
        // type selects which fields it makes.
        ResultFieldBuilder display = new ResultFieldBuilder(
                this,
                holder.rawResult.getBarcodeFormat().equals(
                        BarcodeFormat.QR_CODE)
                        || holder.rawResult
                        .getBarcodeFormat()
                        .equals(BarcodeFormat.DATA_MATRIX),
                holder.getType());

        TableRow parentLayout;
        TableRow[] rows = new TableRow[]{
                (TableRow) result.findViewById(ViewIds.fieldRow1),
                (TableRow) result.findViewById(ViewIds.fieldRow2),
                (TableRow) result.findViewById(ViewIds.fieldRow3),
                (TableRow) result.findViewById(ViewIds.fieldRow4),
                (TableRow) result.findViewById(ViewIds.fieldRow5),
                (TableRow) result.findViewById(ViewIds.fieldRow6),
                (TableRow) result.findViewById(ViewIds.fieldRow7),
                (TableRow) result.findViewById(ViewIds.fieldRow8),
                (TableRow) result.findViewById(ViewIds.fieldRow9),
                (TableRow) result.findViewById(ViewIds.fieldRow10)};
        // Fields go three per row: index i lands in row i / 3, and each row after the first is
        // made visible when its first field (i % 3 == 0) arrives. Example: 7 fields fill row 0
        // with 0-2, show row 1 at 3 and fill it with 3-5, then show row 2 for 6. The first row is
        // never made visible here, and every index from 27 on goes into the tenth row.
        for (int i = 0; i < display.getFieldCount(holder); i++) {
            if (i < 3) {
                parentLayout = rows[0];
            } else if (i < 6) {
                parentLayout = rows[1];
                if (i == 3) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            } else if (i < 9) {
                parentLayout = rows[2];
                if (i == 6) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            } else if (i < 12) {
                parentLayout = rows[3];
                if (i == 9) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            } else if (i < 15) {
                parentLayout = rows[4];
                if (i == 12) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            } else if (i < 18) {
                parentLayout = rows[5];
                if (i == 15) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            } else if (i < 21) {
                parentLayout = rows[6];
                if (i == 18) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            } else if (i < 24) {
                parentLayout = rows[7];
                if (i == 21) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            } else if (i < 27) {
                parentLayout = rows[8];
                if (i == 24) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            } else {
                parentLayout = rows[9];
                if (i == 27) {
                    parentLayout.setVisibility(View.VISIBLE);
                }
            }
            View tr = display.createField(holder, i);
            parentLayout.addView(tr);
        }

        if (saveHistory) {
            try {
                // History is saved with the raw text, the display text, "1" and the format name,
                // together with the shared scanTime.
                new ADHForm(this, scanTime)
                        .execute(
                                holder.rawResult.getText(),
                                holder.getDisplayContents().toString(), "1",
                                holder.rawResult.getBarcodeFormat().toString());
            } catch (Exception e) {
            }

            // The auto-action flag works only once: it is cleared after a single attempt, whether
            // performAutoAction succeeded or threw.
            if (settings.getBoolean(autoActionKey, false)) {
                try {
                    performAutoAction(holder);
                } catch (Exception e) {
                }
                settings.edit().putBoolean(autoActionKey, false)
                        .commit();
            }

            // When the copy preference is on, the unescaped display text is copied after every
            // saved result; any failure is ignored, so the toast appears only on success.
            if (PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("pref_accion_copiar", false)) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    clipboard.setText(unescapeText(holder.getResult().getDisplayResult()));
                    AppUtil.showToast(getApplicationContext(), StringIds.copiedToClipboard,
                            Toast.LENGTH_SHORT);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows the retry label and image and gives both the same RetryClickLsn, which carries the
     * retry count.
     */
    public void showRetryOption(int retryCount) {
        View lout = findViewById(ViewIds.retryLabel);
        View img = findViewById(ViewIds.retryImage);
        lout.setVisibility(View.VISIBLE);
        img.setVisibility(View.VISIBLE);
        final OnClickListener retryLsn = new RetryClickLsn(this,
                retryCount);
        lout.setOnClickListener(retryLsn);
        img.setOnClickListener(retryLsn);
    }

    /**
     * Posts through runOnUiThread, so background tasks can call it; a null value is passed on
     * unchanged.
     */
    public void postStatus(String val) {
        runOnUiThread(new StatusPosterClass(this, val));
    }

    /**
     * Expects "latitude,longitude"; a string without a comma throws ArrayIndexOutOfBoundsException
     * when the second part is read. The map opens read-only.
     */
    protected void openMap(String coords) {
        String[] coordsContainer = coords.split(",");
        Intent intent = createIntent(LeerQr.this,
                Mapa.class);
        intent.putExtra(Mapa.EXTRA_LATITUDE, String.valueOf(coordsContainer[0]));
        intent.putExtra(Mapa.EXTRA_LONGITUDE, String.valueOf(coordsContainer[1]));
        intent.putExtra(Mapa.EXTRA_READ_ONLY, true);
        startActivity(intent);
    }

    /**
     * The double-backslash forms must be replaced first. Example: the characters a\\:b become a:b,
     * but if \: were replaced first, they would become a\:b and the double form would no longer
     * match. Null gives an empty string.
     */
    public static String unescapeText(String val) {
        if (val == null) {
            return "";
        }
        return val.replace("\\\\:", ":").replace("\\\\;", ";").replace("\\:", ":").replace("\\;", ";");
    }

    /**
     * Hides the message and the WebView and spins the thumbnail while PreviewLoadTask runs. For
     * URI and GEO results on Jelly Bean and later, the task's two steps run at once on the UI
     * thread; other cases run through the executor.
     */
    private void startPreviewLoad(ParsedResultHolder holder) {
        messageText.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        thumbView.setVisibility(View.VISIBLE);
        thumbView.startAnimation(AnimationUtils.loadAnimation(this,
                AnimIds.loadingSpin));

        previewTask = new PreviewLoadTask(this, holder);
        if ((holder.getType().equals(ParsedResultType.URI) || holder.getType().equals(ParsedResultType.GEO)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            previewTask.onPostExecute(previewTask.doInBackground(0));
        } else {
            AppUtil.executeTask(previewTask, new Integer[]{});
        }

        // A WebView is treated as loaded once a scale change arrives at 100% progress; the
        // thumbnail task is then cancelled and the WebView replaces the spinner and message.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onScaleChanged(WebView view, float oldScale,
                                       float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
                if (view.getProgress() == 100) {
                    previewTask.cancel(true);
                    thumbView.setVisibility(View.GONE);
                    messageText.setVisibility(View.GONE);
                    loadingLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Stops the thumbnail spinner and shows the failure text in place of the preview.
     */
    final void showFailure() {
        thumbView.setVisibility(View.GONE);
        thumbView.clearAnimation();
        webView.setVisibility(View.GONE);
        messageText.setText(StringIds.previewFailed);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Turns an upper-case, underscore separated name into capitalized words.
     */
    public static CharSequence formatTypeName(String name) {
        String formatted;
        if (name == null) {
            formatted = null;
        } else {
            formatted = "";
            for (String part : name.split("_")) {
                formatted = formatted + part.substring(0, 1)
                        + part.substring(1).toLowerCase() + " ";
            }
        }
        return formatted;
    }

    /**
     * Calls decodeBitmap with attempt numbers 0 to 19 and feeds each 90% retry bitmap back in; it
     * stops at the first result with no retry bitmap. After 19 shrinks, a 1000-pixel side is down
     * to about 135 pixels, allowing for integer truncation. An exception becomes the image-loading
     * error.
     */
    private DecodeResult prepareAndDecodeBitmap(Bitmap bmp) {
        DecodeResult rv = null;
        for (int retryLimit = 0; retryLimit < 20; retryLimit++) {
            try {
                rv = decodeBitmap(bmp, retryLimit);
            } catch (Exception ex) {
                rv = new DecodeResult();
                rv.errorMessage = getString(StringIds.errorLoadingImage);
            }
            // If decodeBitmap threw, rv holds an error result with no retry bitmap.
            if (rv.retryBitmap != null) {
                // retry recognition with smaller image
                bmp = rv.retryBitmap;
            } else {
                break;
            }
        }
        return rv;
    }

    /**
     * Tries three ZXing passes on one bitmap: plain, PURE_BARCODE, then TRY_HARDER. If all three
     * fail and attempt is below 19, it returns a bitmap scaled to 90% for the caller to try;
     * otherwise it reports that no code was found. The result carries either an error message, a
     * retry bitmap, or the parsed result with its raw text.
     */
    private DecodeResult decodeBitmap(Bitmap myBitmap, int attempt) {
        DecodeResult rv = new DecodeResult();
        // bin bitmap to zxing compatible greyscale format
        Reader reader = new MultiFormatReader();
        BufferedInputStream bufferedStream = null;
        InputStream inputStream = null;
        BinaryBitmap binBitmap = null;
        // A null bitmap only sets the loading error; nothing is decoded and the activity is not
        // finished.
        if (myBitmap == null) {
            rv.errorMessage = getString(StringIds.errorLoadingImage);
        } else {
            try {
                // If the bitmap cannot be turned into luminance data, the activity is finished and
                // the loading error is returned.
                BitmapLuminanceSource source = new BitmapLuminanceSource(
                        myBitmap);
                binBitmap = new BinaryBitmap(new HybridBinarizer(source));

            } catch (Exception e) {
                try {
                    if (bufferedStream != null) {
                        bufferedStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e1) {
                }
                rv.errorMessage = getString(StringIds.errorLoadingImage);
                finish();
                return rv;
            }
            Result theResult = null;
            try {
                try {
                    theResult = reader.decode(binBitmap);
                    // A null result from a pass is turned into an exception so that it falls
                    // through to the next, stricter pass.
                    if (theResult == null) {
                        throw new Exception();
                    }
                } catch (NotFoundException e) {
                    throw new Exception();
                }
            } catch (Exception loadMemoryEx) {
                // first pass failed
                try {
                    Hashtable hints = new Hashtable();
                    hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
                    theResult = reader.decode(binBitmap, hints);

                    if (theResult == null) {
                        throw new Exception();
                    }
                } catch (Exception loadMemoryEx4) {
                    // second pass failed
                    try {
                        Hashtable hints = new Hashtable();
                        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                        theResult = reader.decode(binBitmap, hints);
                    } catch (Exception loadMemoryEx5) {
                        // final pass failed
                        // scale down the image (90%) and try again
                        if (attempt < 19) {
                            // The scaled copy is made before the memory check; after onLowMemory,
                            // the flag is cleared and this attempt reports no code found instead
                            // of returning the copy.
                            Bitmap retryBp = Bitmap.createScaledBitmap(myBitmap,
                                    (int) (myBitmap.getWidth() * 0.9),
                                    (int) (myBitmap.getHeight() * 0.9),
                                    false);
                            if (lowMemory) {
                                lowMemory = false;
                            } else {
                                rv.retryBitmap = retryBp;
                                return rv;
                            }
                        }
                        rv.errorMessage = getString(StringIds.noCodeFound);
                        try {
                            if (bufferedStream != null) {
                                bufferedStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Exception e1) {
                        }
                        return rv;
                    }
                }
            }
            // Only the TRY_HARDER pass can reach this check with a null result, because the
            // earlier passes throw instead; here the activity is finished as well.
            if (theResult == null) {
                rv.errorMessage = getString(StringIds.noCodeFound);
                try {
                    if (bufferedStream != null) {
                        bufferedStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e1) {
                }
                finish();
            } else {
                try {
                    if (bufferedStream != null) {
                        bufferedStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception e1) {
                }
                rv.parsedResult = QrResultParser.parse(this, theResult, true);
                rv.rawText = theResult.getText().toString();
            }
        }
        return rv;
    }

    /**
     * Lists the store choices for the detected country, then a stores entry, then the default
     * item. A country with more than five stores keeps only the user's stored selection, or the
     * first five stores when that selection is empty or has more than five entries. When no
     * country is detected, the list is empty and neither extra entry is added.
     */
    final List<StoreEntry> getStoreItems() {
        List<StoreEntry> storeNames = new ArrayList<StoreEntry>();
        List<StoreEntry> selectedStores = new ArrayList<StoreEntry>();
        String countryCode = CountryDetector.detectCountry(this);

        if (countryCode != null) {

            for (CountryStores cs : CountryDetector.countries) {
                if (countryCode.equals(cs.getCountryCode())) {
                    storeNames = cs.getStores();
                    break;
                }
            }

            if (storeNames.size() > 5) {
                AppUtil.logDebug("LeerQr",
                        "getStores: "
                                + prefs.getString(
                                "pref_stores_stores", ""));
                String[] sLen = ListPreferenceMultiSelect
                        .parseStoredValue(prefs.getString(
                                "pref_stores_stores", ""));
                // Stored values are store indexes as strings; the fallback uses "0" to "4". A
                // value that is not a number, or an index out of range, throws here.
                if (sLen == null || sLen.length == 0
                        || sLen.length > 5) {
                    sLen = new String[5];
                    for (int i = 0; i < 5; i++) {
                        sLen[i] = String.valueOf(i);
                    }
                }
                int n = sLen.length;
                for (int i = 0; i < n; i++) {
                    selectedStores.add(storeNames.get(Integer
                            .valueOf(sLen[i])));
                }
            } else {
                selectedStores = storeNames;
            }
            StoreEntry rv = new StoreEntry();
            rv.setIcon(DrawableIds.iconStores);
            rv.setTitle(StringIds.storesTitle);
            // -101 marks that every store is already listed, and -100 marks that only a selection
            // of a longer list is shown.
            rv.setId(storeNames.size() <= 5 ? -101
                    : -100);
            selectedStores.add(rv);

            selectedStores.addAll(getDefaultItems(false));

            return selectedStores;
        } else {
            return storeNames;
        }
    }

    /**
     * Returns one entry whose title and id depend on the flag: -102 when connected, -103
     * otherwise. The only call here passes false.
     */
    private List<StoreEntry> getDefaultItems(boolean facebookConnected) {
        List<StoreEntry> cartel = new ArrayList<StoreEntry>();
        StoreEntry rv;
        rv = new StoreEntry();
        rv.setIcon(DrawableIds.iconDefaultItem);
        rv.setTitle(facebookConnected ? StringIds.connectedItemTitle : StringIds.disconnectedItemTitle);
        rv.setId(facebookConnected ? -102 : -103);
        cartel.add(rv);
        return cartel;
    }

    /**
     * Button numbers after the holder's own buttons are extra actions. Example: with 3 holder
     * buttons, 3 copies the text, 4 shares it, 5 opens CodeGenerator with the same format and
     * text, and 6 hands the text to Historial. Lower numbers go to the holder.
     */
    public void onResultAction(ParsedResultHolder holder, int buttonNumber,
                               View v) {
        if (buttonNumber == holder.getButtonCount() + 3) {
            Historial.handleScanResult(this, holder.rawResult.getText());
        } else if (buttonNumber == holder.getButtonCount() + 2) {
            CodeGenerator.open(this, holder.rawResult.getBarcodeFormat()
                    .toString(), holder.rawResult.getText());
        } else if (buttonNumber == holder.getButtonCount() + 1) {
            // The share intent has an empty recipient list and the unescaped display text, and it
            // goes through a chooser so the user picks the app.
            Intent intent1 = new Intent(Intent.ACTION_SEND);
            intent1.putExtra(Intent.EXTRA_EMAIL, new String[]{});
            intent1.putExtra(Intent.EXTRA_TEXT, unescapeText(holder.getResult()
                    .getDisplayResult()));
            intent1.putExtra(Intent.EXTRA_SUBJECT, getString(StringIds.shareSubject));
            intent1.setType("text/plain");
            startActivity(Intent.createChooser(intent1,
                    getString(StringIds.shareVia)));
        } else if (buttonNumber == holder.getButtonCount()) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(unescapeText(holder.getResult().getDisplayResult()));
                AppUtil.showToast(getApplicationContext(), StringIds.copiedToClipboard,
                        Toast.LENGTH_SHORT);
            } catch (Exception e) {
            }
        } else {
            holder.handleButtonPress(buttonNumber, v);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears the spin animation on the visible thumbnail, which stops it after the
        // configuration change.
        if (thumbView != null && thumbView.getVisibility() == View.VISIBLE) {
            thumbView.clearAnimation();
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Read by decodeBitmap to stop shrinking during the current decode.
        lowMemory = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtil.onActivityStop((Context) this);
        // Pairs with the helper created in onCreate.
        wearHelper.disconnect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtil.onActivityStart((Context) this);
        // Each start clears the flag, so a low-memory signal from an earlier session does not cut
        // short a new decode.
        lowMemory = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentInstance = this;
    }

    /**
     * Cancelling with interruption and clearing the field lets a second call, from onPause after a
     * dialog cancel, do nothing; exceptions from cancel are ignored.
     */
    private void cancelDecode() {
        if (uriTask != null) {
            try {
                uriTask.cancel(true);
                uriTask = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared before the task is cancelled, so outside code stops seeing this instance as soon
        // as it leaves the foreground.
        currentInstance = null;
        cancelDecode();
        super.onPause();
    }

    /**
     * Shows the action list from the given array resource with nothing preselected.
     * ActionChoiceLsn receives the preference name, so the listener can store the chosen action.
     * The holder's title is shown first as a toast.
     */
    private void showActionChooser(final ParsedResultHolder holder, final int id,
                                   final SharedPreferences prefs, final String prefName) {
        final String[] choices = getResources().getStringArray(id);
        if (holder.getTitleResId() != 0) {
            AppUtil.showToast(this, holder.getTitleResId(), Toast.LENGTH_SHORT);
        }
        AlertDialog.Builder builder = AppUtil.createDialogBuilder(this);
        builder.setTitle(getString(StringIds.chooseAction));
        builder.setSingleChoiceItems(choices, -1,
                new ActionChoiceLsn(this, prefs, prefName, holder));
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs the stored action for the result's type. A stored "-1", the default, opens the action
     * chooser; a known positive value presses the matching holder button; any other value does
     * nothing. Values are read with Integer.valueOf, so a non-numeric preference throws; the
     * caller in renderResult catches this.
     */
    final void performAutoAction(ParsedResultHolder holder) {
        if (!noHistory) {
            SharedPreferences prefs;
            String currentType = holder.getType().toString();
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (ParsedResultType.ADDRESSBOOK.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_contacto",
                        "-1");
                switch (Integer.valueOf(userChoice)) {
                    case -1:
                        showActionChooser(holder, ArrayIds.actionsContact, prefs,
                                "pref_accion_contacto");
                        break;
                    case 1:
                        AppUtil.showToast(this, StringIds.autoActionContact,
                                Toast.LENGTH_SHORT);
                        // Contact choices map to the holder's button indexes 100 and 102 instead
                        // of small indexes like the other types.
                        holder.handleButtonPress(100, null);
                        break;
                    case 2:
                        AppUtil.showToast(this, StringIds.autoActionContact,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(102, null);
                        break;
                }
            } else if (ParsedResultType.URI.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_url",
                        "-1");
                switch (Integer.valueOf(userChoice)) {
                    case -1:
                        showActionChooser(holder, ArrayIds.actionsUrl, prefs,
                                "pref_accion_url");
                        break;
                    case 1:
                        AppUtil.showToast(this, StringIds.autoActionUrl,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(0, null);
                        break;
                }
            } else if (ParsedResultType.WIFI.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_wifi",
                        "-1");
                switch (Integer.valueOf(userChoice)) {
                    case -1:
                        showActionChooser(holder, ArrayIds.actionsWifi, prefs,
                                "pref_accion_wifi");
                        break;
                    case 1:
                        AppUtil.showToast(this, StringIds.autoActionWifi,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(0, null);
                        break;
                }
            } else if (ParsedResultType.TEL.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_telefono",
                        "-1");
                switch (Integer.valueOf(userChoice)) {
                    case -1:
                        // The phone chooser uses the contact action array, while its stored values
                        // map to buttons 1 and 0.
                        showActionChooser(holder, ArrayIds.actionsContact, prefs,
                                "pref_accion_telefono");
                        break;
                    case 1:
                        AppUtil.showToast(this, StringIds.autoActionPhone,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(1, null);
                        break;
                    case 2:
                        AppUtil.showToast(this, StringIds.autoActionPhone,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(0, null);
                        break;
                }
            } else if (ParsedResultType.CALENDAR.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_calendario",
                        "-1");
                switch (Integer.valueOf(userChoice)) {
                    case -1:
                        showActionChooser(holder, ArrayIds.actionsCalendar, prefs,
                                "pref_accion_calendario");
                        break;
                    case 1:
                        AppUtil.showToast(this, StringIds.autoActionCalendar,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(0, null);
                        break;
                }
            } else if (ParsedResultType.GEO.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_geo",
                        "-1");
                switch (Integer.valueOf(userChoice)) {
                    case -1:
                        showActionChooser(holder, ArrayIds.actionsGeo, prefs,
                                "pref_accion_geo");
                        break;
                    case 1:
                        AppUtil.showToast(this, StringIds.autoActionGeo,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(0, null);
                        break;
                    case 2:
                        AppUtil.showToast(this, StringIds.autoActionGeo,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(1, null);
                        break;
                    case 3:
                        AppUtil.showToast(this, StringIds.autoActionGeo,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(2, null);
                        break;
                }
            } else if (ParsedResultType.SMS.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_sms",
                        "-1");
                switch (Integer.valueOf(userChoice)) {
                    case -1:
                        showActionChooser(holder, ArrayIds.actionsSms, prefs,
                                "pref_accion_sms");
                        break;
                    case 1:
                        AppUtil.showToast(this, StringIds.autoActionSms,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(0, null);
                        break;
                    case 2:
                        AppUtil.showToast(this, StringIds.autoActionSms,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(1, null);
                        break;
                }
            } else if (ParsedResultType.EMAIL_ADDRESS.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_email",
                        "-1");
                switch (Integer.valueOf(userChoice)) {
                    case -1:
                        showActionChooser(holder, ArrayIds.actionsEmail, prefs,
                                "pref_accion_email");
                        break;
                    case 1:
                        AppUtil.showToast(this, StringIds.autoActionEmail,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(0, null);
                        break;
                    case 2:
                        AppUtil.showToast(this, StringIds.autoActionEmail,
                                Toast.LENGTH_SHORT);
                        holder.handleButtonPress(1, null);
                        break;
                }
            } else if (ParsedResultType.TEXT.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_texto",
                        "-1");
                // For text, books and products the stored value is the button index plus one: "2"
                // presses button 1. Zero and negatives other than -1 do nothing, and a failed
                // press is ignored before its toast is shown.
                int actionId = Integer.valueOf(userChoice);
                if (actionId > 0) {
                    try {
                        holder.handleButtonPress(actionId - 1, null);
                        AppUtil.showToast(this, StringIds.autoActionText,
                                Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                    }

                } else if (actionId == -1) {
                    showActionChooser(holder, ArrayIds.actionsText, prefs,
                            "pref_accion_texto");
                }
            } else if (ParsedResultType.ISBN.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_libro",
                        "-1");
                int actionId = Integer.valueOf(userChoice);
                if (actionId > 0) {
                    try {
                        holder.handleButtonPress(actionId - 1, null);
                        AppUtil.showToast(this, StringIds.autoActionBook,
                                Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                    }

                } else if (actionId == -1) {
                    showActionChooser(holder, ArrayIds.actionsBook, prefs,
                            "pref_accion_libro");
                }
            } else if (ParsedResultType.PRODUCT.toString().equals(
                    currentType)) {
                String userChoice = prefs.getString("pref_accion_producto",
                        "-1");
                int actionId = Integer.valueOf(userChoice);
                if (actionId > 0) {
                    try {
                        holder.handleButtonPress(actionId - 1, null);
                        AppUtil.showToast(this, StringIds.autoActionProduct,
                                Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                    }

                } else if (actionId == -1) {
                    showActionChooser(holder, ArrayIds.actionsProduct, prefs,
                            "pref_accion_producto");
                }
            }
        }
    }

}
