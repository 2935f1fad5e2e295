/*
 * Shows what a scan produced, as a result screen inside the host activity. Scanned text arrives in
 * the fragment arguments or a VIEW intent; image inputs (a picked, shared or given picture) are
 * decoded off the main thread by DecodeTask or ReturnResultTask. Each payload becomes a
 * ResultHandler in the shared results list and goes through handleResult. That method routes it to
 * a password prompt for "ENC;" payloads, to the payment screens for matching hosts, to an XQR
 * lookup in XqrScanTask (which calls handleResult again with the resolved payloads), or to
 * showResultView. The result view fills menuEntries, which onCreateOptionsMenu turns into the
 * options menu, and it records history under startTime. The history row's syncId ties it to the
 * name and tags the user edits, which onPause saves.
 */
package la.droid.qr;

import android.animation.Animator;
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
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import la.droid.qr.ads.AdsManager;
import la.droid.qr.bigdata.BigDataSend;
import la.droid.qr.comun.AesCipher;
import la.droid.qr.comun.BundleUtil;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.ShortUrlHosts;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.WearHelper;
import la.droid.qr.comun.XqrUtil;
import la.droid.qr.etag.EditTag;
import la.droid.qr.gcm.GcmUtil;
import la.droid.qr.qrsync.QRsyncService;
import la.droid.qr.store.CountryStores;
import la.droid.qr.store.StoreCatalog;
import la.droid.qr.store.StoreLink;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.view.TextViewLink;
import la.droid.qr.zxing.BitmapLuminanceSource;
import la.droid.qr.zxing.result.ResultFormatter;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;
import la.droid.qr.zapper.constant.TaskType;

/**
 * A support Fragment, so getActivity() is null once it is detached; the background tasks check for
 * that before touching the UI.
 */
public class LeerQr extends Fragment {

    /**
     * A URL whose host equals one of these, or ends in "." plus one of them, takes the payment
     * branch of handleResult. A numeric prefix becomes the version: host "12.code.vendor.example"
     * gives portCheck 12, and a non-numeric prefix gives 0.
     */
    private static final String[] ZAPPER_HOSTS = {"code.vendor.example", "1.pay.example"};
    /**
     * A host containing any of these strings cancels the payment branch, even when it also matched
     * ZAPPER_HOSTS.
     */
    private static final String[] ZAP_HOSTS = {"app.pay.example"};

    /**
     * Set in onResume and cleared in onPause, so other code sees this fragment only while it is
     * resumed.
     */
    public static LeerQr currentInstance;

    private PermissionManager permissionManager;

    private FirebaseAnalytics analytics;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Set when the shown payloads came from an XQR source. While it is set, the title becomes the
     * generic XQR string and the QR dialog re-encodes this URL instead of the raw text.
     */
    private String xqrUrl = null;

    /**
     * Guards addContactAuthorMenu so the contact entry is added to menuEntries at most once.
     */
    private boolean contactAdded = false;
    private LayoutInflater inflater;
    /**
     * Every handler shown on this screen. It is filled by onCreate, DecodeTask and XqrScanTask,
     * and decryption replaces entries in it.
     */
    private List<ResultHandler> results;
    /**
     * Accumulates across showResultView calls; onCreateOptionsMenu clears the real menu and
     * rebuilds it from this list each time.
     */
    private List<MenuEntry> menuEntries = new ArrayList<MenuEntry>();
    /**
     * Only the first handler shown is kept here; the edit button opens its history entry.
     */
    private ResultHandler currentResult = null;
    /**
     * Set once the XQR lookup fails, so a re-entered handleResult skips the lookup. It also
     * disables the preview and the default action.
     */
    private boolean xqrNotFound = false;
    /**
     * Set when the lookup answers NOT_XQR, so the same text is not looked up again when
     * handleResult is re-entered.
     */
    private boolean notXqr = false;
    private String xqrSourceUrl = null;
    /**
     * User id found in a contact XQR URL. A value above zero makes openAsQrDroid add the
     * contact-author menu entry.
     */
    private int contactId = 0;
    /**
     * Geo string from the arguments, kept only if it contains a comma; it is passed to the info
     * dialog.
     */
    private String sharePayload = null;

    /** Set false to disable history and not trigger auto action */
    private boolean historyEnabled = true;
    private boolean historyPrompt = true;
    /**
     * One-shot flag in the app preferences. When true, showResultView runs the type's default
     * action and writes it back to false.
     */
    public static final String PERFORM_AUTO_ACTION = QrdLib.prefsName + ".perform_auto_action";

    /**
     * Last preview or QR dialog shown, kept so showPreviewError can dismiss it.
     */
    private AlertDialog previewDialog;

    private SharedPreferences prefs;

    /**
     * Raised by onLowMemory and cleared in onStart. While true, decodeAttempt gives up instead of
     * retrying on a smaller bitmap.
     */
    private boolean lowMemory = false;

    public static final String KEY_UPDATE_GALLERY = QrdLib.getPackagePrefix() + "actualizar_galeria";
    /**
     * Argument keys: KEY_DATA_READ holds the decoded text and KEY_CODE_TYPE the barcode format
     * name, parsed by Util.parseBarcodeFormat.
     */
    public static final String KEY_DATA_READ = QrdLib.getPackagePrefix() + "datos_leidos";
    /**
     * Scan time in seconds. A non-zero value lets onCreate ask for location so BigDataSend can
     * attach a fix to that scan.
     */
    public static final String KEY_DATE_TIME = QrdLib.getPackagePrefix() + "date_time";
    public static final String KEY_XQR_URL = QrdLib.getPackagePrefix() + ".xqr.url";
    public static final String KEY_CODE_TYPE = QrdLib.getPackagePrefix() + "tipo_codigo";
    public static final String KEY_DATE = QrdLib.getPackagePrefix() + "date";
    public static final String KEY_TITLE = QrdLib.getPackagePrefix() + "title";
    public static final String KEY_GEO = QrdLib.getPackagePrefix() + ".geo";
    public static final String KEY_SYNC_ID = QrdLib.getPackagePrefix() + ".sync_id";

    /**
     * URI string of an image to decode; handleImageUri feeds it to the same path as a gallery
     * pick.
     */
    public static final String KEY_IMAGE = QrdLib.getPackagePrefix() + "imagen";
    public static final String KEY_BUTTON_SCAN = QrdLib.getPackagePrefix() + "boton_scan";
    public static final String KEY_NO_HISTORY = QrdLib.getPackagePrefix() + "no_historial";
    public static final String KEY_AUTO_OPEN = QrdLib.getPackagePrefix() + "auto_open";

    private static final String PREVIEW_HELP_SHOWN = QrdLib.prefsName + ".preview.ayuda1";
    public static final String KEY_HIGHLIGHT_TAB = QrdLib.getPackagePrefix() + "highligh_tab";
    /**
     * Counts location permission denials; onCreate stops asking once it reaches 2.
     */
    private static final String GPS_GRANT_TRIES = QrdLib.prefsName + ".gps_grant_tries";

    private ProgressDialog progressDialog;

    /**
     * Kept so that cancelling the progress dialog or pausing the fragment can cancel the running
     * decode.
     */
    private DecodeTask decodeTask = null;
    private PreviewTask previewTask = null;
    /**
     * Read from KEY_BUTTON_SCAN; onActivityResult sets it to 2 when it is still 0.
     */
    private int launchMode = 0;

    private boolean launchFlag = false;
    private String previewUrl = null;

    /**
     * Edge length in pixels for web previews, map and book previews. It is derived from the screen
     * in onCreate.
     */
    private int previewSize;
    private DisplayMetrics displayMetrics = null;
    private String formattedDate = null;

    private SharedPreferences defaultPrefs;

    /**
     * Cached activity intent. handleSharedStream, handleImageUri and the decrypt step rewrite its
     * data, action and extras in place.
     */
    private Intent launchIntent;

    private WearHelper wearHelper;

    private AlertDialog defaultActionDialog;

    private LinearLayout resultContainer;
    private EditTag tagEditor;
    private TextView nameText;
    private EditText nameEdit;
    /**
     * UUID that links this scan's history row to the name and tags edited on the result screen.
     */
    private String syncId;
    /**
     * Zero when the arguments carry no scan time, which disables the location request and GPS
     * attachment.
     */
    private int scanTime = 0;
    /**
     * Seconds since the epoch when onCreate ran. It is passed to history, big-data and sync calls
     * as this scan's key.
     */
    private int startTime;
    private GcmUtil gcmUtil;

    /**
     * Saved by onCreateOptionsMenu so openAsQrDroid can rebuild the menu after new entries are
     * added.
     */
    private android.view.Menu optionsMenu;
    private MenuInflater menuInflater;

    private AdView adView;
    private View resultView;

    /**
     * Records which image flow to resume after the storage permission result arrives in
     * onRequestPermissionsResult.
     */
    private enum PendingPermissionAction {
        NONE, ACTION_IMAGE_PATH, ACTION_SHARING_PICTURE, ACTION_REQUEST_IMAGE
    }

    private PendingPermissionAction pendingAction = PendingPermissionAction.NONE;

    /**
     * Runs the whole input dispatch. Text arguments are handled right away; an image input first
     * needs storage permission, otherwise the gallery picker opens. The decode action instead
     * returns text to the calling app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        QrdLib.applyLanguage(getActivity(), false);
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        permissionManager = new PermissionManager(getActivity());
        analytics = FirebaseAnalytics.getInstance(getActivity());
        prefs = getActivity().getSharedPreferences(QrdLib.prefsName, 0);
        wearHelper = new WearHelper(getActivity(), WearHelper.ACTION.SCAN);
        // Empties any container left on this instance so views from an earlier result do not stay
        // on screen.
        if (null != resultContainer) {
            resultContainer.removeAllViews();
            resultContainer = null;
        }
        if (null == inflater) {
            inflater = getActivity().getLayoutInflater();
        }
        results = new ArrayList<ResultHandler>();
        startTime = (int) (System.currentTimeMillis() / 1000);
        gcmUtil = new GcmUtil(getActivity());
        try {
            // Preview edge is the shorter screen side capped at 1080, divided by 1.25. A 720x1280
            // screen gives 576, and a 1440-wide screen is capped to 1080 and gives 864. If the
            // metrics fail it falls back to 680.
            int min = Math.min(1080, Math.min(getDisplayMetrics().widthPixels, getDisplayMetrics().heightPixels));
            previewSize = (int) (((double) min) / 1.25);
        } catch (Exception e) {
            previewSize = 680;
        }
        Bundle arguments = getArguments();
        if (null != arguments) {
            // History recording in showResultView is skipped when the caller passes
            // KEY_NO_HISTORY.
            if (arguments.getBoolean(KEY_NO_HISTORY)) {
                historyEnabled = false;
            }
            launchMode = arguments.getInt(KEY_BUTTON_SCAN, 0);
        }
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Intent intent = getActivity().getIntent();
        // VIEW intents are read as QR codes
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            if (null == arguments) {
                arguments = new Bundle();
            }
            // The URI string overwrites any KEY_DATA_READ in the arguments and is always treated
            // as a QR code.
            Uri data = intent.getData();
            if (data != null) {
                arguments.putString(KEY_DATA_READ, data.toString());
                arguments.putString(KEY_CODE_TYPE, BarcodeFormat.QR_CODE.toString());
            }
        }
        if (null != arguments && null != arguments.getString(KEY_DATA_READ)) {
            Util.log("READ_DATA", arguments.getString(KEY_DATA_READ));
            // XQR processing
            try {
                // ":XQR:" joins several payloads, and each piece becomes its own handler, so
                // "A:XQR:B" yields two. ":XQR:" alone splits to an empty array because Java drops
                // trailing empty strings.
                if (arguments.getString(KEY_DATA_READ).contains(":XQR:")) {
                    xqrUrl = arguments.getString(KEY_XQR_URL);
                    String[] xqrSplit = arguments.getString(KEY_DATA_READ).split(":XQR:");
                    for (String xq : xqrSplit) {
                        Result result =
                                new Result(xq, null, null,
                                        Util.parseBarcodeFormat(arguments.getString(KEY_CODE_TYPE)));
                        ResultHandler r = ResultHandlerFactory.makeResultHandler(getActivity(), result);
                        results.add(r);
                    }
                } else {
                    Util.log("LeerQr", "Reg.Res.H: " + arguments.getString(KEY_DATA_READ));
                    Result result =
                            new Result(arguments.getString(KEY_DATA_READ), null, null, Util.parseBarcodeFormat(arguments.getString(
                                    KEY_CODE_TYPE)));
                    ResultHandler r = ResultHandlerFactory.makeResultHandler(getActivity(), result);
                    results.add(r);
                }
                // Throws when results is empty, sending an input like ":XQR:" to the parse-error
                // toast and back to the scanner instead of an empty screen.
                results.get(0).toString();
                scanTime = arguments.getInt(KEY_DATE_TIME, 0);
                Util.log("LeerQr", "Received TIME: " + scanTime);
                // Location is requested only if there is a scan time, the permission is missing,
                // it was denied fewer than 2 times, and the first result's type has a
                // default-action preference stored.
                if (0 != scanTime && !permissionManager.hasPermission(PermissionManager.Permissions.LOCATION)
                        && prefs.getInt(GPS_GRANT_TRIES, 0) < 2
                        && hasDefaultAction(results.get(0))) {
                    Util.log("LeerQr", "Requesting GPS permission");
                    permissionManager.requestPermission(PermissionManager.Permissions.LOCATION, true);
                }
            } catch (Exception e) {
                Util.logException("LeerQr", "ResultHandlerFactory", e);
                Util.showToast(getActivity(), R.string.manual_error_parsing, Toast.LENGTH_SHORT);
                finishScanner();
                return;
            }
            // The results list is complete before any is handled, so handleResult may swap entries
            // (decryption, XQR) without the loop seeing them.
            for (ResultHandler r : results) {
                handleResult(r);
            }
        } else {
            // We check for code decode
            if ("la.droid.qr.decode".equals(getLaunchIntent().getAction()) && null != arguments) {
                progressDialog =
                        ProgressDialog.show(getActivity(), "", getString(R.string.leer_cargando), true);
                progressDialog.setCancelable(true);
                // Cancelling cancels decodeTask, which this flow never assigns; the exception is
                // swallowed and the scanner is shown again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        try {
                            decodeTask.cancel(true);
                        } catch (Exception e) {
                        } finally {
                            finishScanner();
                        }
                    }
                });
                progressDialog.show();
                try {
                    Util.executeTask(new ReturnResultTask(startTime), new Bundle[] {arguments});
                } catch (Exception e) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ee) {
                    }
                }
                return;
            }
            // Each image branch stops when storage permission is missing; requestStoragePermission
            // records the branch so the permission callback can resume it.
            if (null != arguments && null != arguments.get(KEY_IMAGE)) {
                if (!requestStoragePermission(PendingPermissionAction.ACTION_IMAGE_PATH)) {
                    return;
                }
                handleImageUri();
            }
            else if (null != arguments && null != arguments.get(Intent.EXTRA_STREAM)) {
                if (!requestStoragePermission(PendingPermissionAction.ACTION_SHARING_PICTURE)) {
                    return;
                }
                handleSharedStream();
            }
            // Prompt for read from Gallery
            else {
                if (!requestStoragePermission(PendingPermissionAction.ACTION_REQUEST_IMAGE)) {
                    return;
                }
                openGalleryWithPrefs();
            }
        }

        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        // A direct call from openAsQrDroid passes optionsMenu, which is still null if the system
        // has not created the menu yet.
        if (null == menu) {
            return;
        }
        menu.clear();
        optionsMenu = menu;
        menuInflater = inflater;
        Util.log("LeerQr", "onCreateOptionsMenu size: " + menuEntries.size());
        for (MenuEntry entry : menuEntries) {
            Util.log("LeerQr", "onCreateOptionsMenu: " + entry.groupId + "/" + entry.itemId + "/"
                    + entry.title);
            // itemId serves as both the item id and its order in the menu, so entries sort by
            // their position number.
            MenuItem item = menu.add(entry.groupId, entry.itemId, entry.itemId, entry.title)
                    .setOnMenuItemClickListener(entry.listener);
            // Entries with an icon may go in the action bar; entries without one always stay in
            // the overflow menu.
            if (0 != entry.iconRes) {
                item.setIcon(entry.iconRes);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            } else {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void openGalleryWithPrefs() {
        // pref_mediascan "0" asks each time and "1" scans storage before picking. Any other value,
        // including the default "2", picks without scanning. The remote "disable_media_scan" flag
        // forces "2".
        String popKey;
        if (remoteConfig.getBoolean("disable_media_scan")) {
            popKey = "2";
        } else {
            popKey =
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                            "pref_mediascan", "2");
        }
        if ("0".equals(popKey)) {
            // Ask what to do
            showMediaScanDialog(getActivity());
        } else {
            launchGallery("1".equals(popKey), getActivity());
        }
    }

    /**
     * Cached on first use; later calls return the same intent even though this class mutates it.
     */
    private Intent getLaunchIntent() {
        if (null == launchIntent) {
            launchIntent = getActivity().getIntent();
        }
        return launchIntent;
    }

    // Decodes an image received through EXTRA_STREAM
    private void handleSharedStream() {
        // Points the launch intent's data at the shared stream. It then reuses onActivityResult
        // with the gallery's request code 10, so shared pictures decode exactly like picked ones.
        if (getLaunchIntent() == null || null == getArguments()) {
            return;
        }
        Bundle b = getArguments();
        getLaunchIntent().setData(Uri.parse(b.get(Intent.EXTRA_STREAM).toString()));
        onActivityResult(10, Activity.RESULT_FIRST_USER, getLaunchIntent());
    }

    /**
     * Same route as handleSharedStream, but for the image URI string passed under KEY_IMAGE.
     */
    private void handleImageUri() {
        if (getLaunchIntent() == null || null == getArguments()) {
            return;
        }
        Bundle b = getArguments();
        getLaunchIntent().setData(Uri.parse(b.getString(KEY_IMAGE)));
        onActivityResult(10, Activity.RESULT_FIRST_USER, getLaunchIntent());
    }

    private void incrementGpsTries() {
        // Read-then-write of the denial counter, committed synchronously so onCreate sees the new
        // count on the next scan.
        prefs.edit().putInt(GPS_GRANT_TRIES, prefs.getInt(GPS_GRANT_TRIES, 0) + 1).commit();
    }

    /**
     * Handles the location and storage outcomes separately; each is acted on only when its result
     * is not null.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionManager.handlePermissionResult(requestCode, permissions, grantResults);
        Util.log("LeerQr", "onRequestPermissionsResult " + Integer.toString(requestCode));
        Boolean gpsResult = PermissionManager.getGrantResult(PermissionManager.Permissions.LOCATION, permissions, grantResults);
        if (null != gpsResult) {
            if (gpsResult) {
                // A granted location permission only matters for a scan that has a time to attach
                // the position to.
                if (0 != scanTime) {
                    BigDataSend.requestGps(getActivity(), scanTime);
                }
            } else {
                incrementGpsTries();
            }
        }
        Boolean storageResult = PermissionManager.getGrantResult(PermissionManager.Permissions.STORAGE, permissions, grantResults);
        if (null != storageResult) {
            if (storageResult) {
                Util.log("LeerQr", "onRequestPermissionsResult STORAGE OK: " + pendingAction);
                // pendingAction is the image flow that requestStoragePermission stopped; after the
                // grant that same flow is run again.
                switch (pendingAction) {
                    case NONE:
                        Util.log("LeerQr", "onRequestPermissionsResult STORAGE OK: NONE");
                        break;
                    case ACTION_IMAGE_PATH:
                        Util.log("LeerQr", "onRequestPermissionsResult STORAGE OK: actionImagePath");
                        handleImageUri();
                        break;
                    case ACTION_REQUEST_IMAGE:
                        Util.log("LeerQr", "onRequestPermissionsResult STORAGE OK: actionRequestImage");
                        openGalleryWithPrefs();
                        break;
                    case ACTION_SHARING_PICTURE:
                        Util.log("LeerQr", "onRequestPermissionsResult STORAGE OK: actionSharingPicture");
                        handleSharedStream();
                        break;
                    default:
                        break;
                }
            } else {
                Util.log("LeerQr", "onRequestPermissionsResult STORAGE KO!");
                // On denial the rationale is shown instead of resuming the image flow, so no
                // decode starts.
                permissionManager.showRationale(PermissionManager.Permissions.STORAGE, true);
            }
        }


    }

    /**
     * Returns true when storage is already granted. Otherwise it stores the action, fires the
     * request and returns false so the caller stops and waits for the callback.
     */
    private boolean requestStoragePermission(PendingPermissionAction action) {
        if (!permissionManager.hasPermission(PermissionManager.Permissions.STORAGE)) {
            pendingAction = action;
            permissionManager.requestPermission(PermissionManager.Permissions.STORAGE, false);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Measured once from the default display and cached; the first call needs the fragment
     * attached to an activity.
     */
    public DisplayMetrics getDisplayMetrics() {
        if (null == displayMetrics) {
            displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    /**
     * Display a dialog asking the user if media scan is needed on a result.
     */
    public static void showMediaScanDialog(final Activity activity) {
        try {
            AlertDialog.Builder builder = Util.createAlertBuilder(activity);
            builder.setTitle(activity.getString(R.string.pref_media_scan_titulo));
            LinearLayout l =
                    (LinearLayout) activity.getLayoutInflater().inflate(R.layout.alert_texto_no_mostrar,
                            null);
            TextView mensaje = (TextView) l.findViewById(R.id.txt_mostrar);
            mensaje.setText(R.string.msj_media_scan);

            final TextView extra = (TextView) l.findViewById(R.id.txt_extra);
            extra.setText(R.string.msj_cambio_en_settings);
            builder.setView(l);

            final CheckBox box = (CheckBox) l.findViewById(R.id.chk_no_msj_camara);
            box.setText(R.string.recordar_decision);
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The note about changing this in settings is visible only while the remember
                    // box is checked.
                    extra.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
            builder.setPositiveButton(activity.getString(R.string.si), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (box.isChecked()) {
                        SharedPreferences defaultSettings =
                                PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = defaultSettings.edit();
                        editor.putString("pref_mediascan", "1");
                        editor.commit();
                    }
                    launchGallery(true, activity);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (box.isChecked()) {
                        SharedPreferences defaultSettings =
                                PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = defaultSettings.edit();
                        editor.putString("pref_mediascan", "2");
                        editor.commit();
                    }
                    launchGallery(false, activity);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    activity.finish();
                }
            });
            builder.show();
        } catch (Exception e) {
            launchGallery(false, activity);
        }
    }

    /**
     * Launch system gallery for user to choose a picture.
     */
    public static void launchGallery(boolean scan, Activity activity) {
        if (scan) {
            // Broadcast external storage scan
            try {
                activity.sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + Environment.getExternalStorageDirectory())
                        )
                );
            } catch (Exception e) {
                Util.logException("Leer QR", "Could not broadcast ACTION_MEDIA_SCANNER_SCAN_FILE", e);
            }
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        try {
            activity.startActivityForResult(i, 10);
        } catch (Exception e) {
            // Try again
            try {
                i.setAction(Intent.ACTION_PICK);
                activity.startActivityForResult(i, 10);
            } catch (Exception ex) {
                // Can't really do anything
            }
        }
    }

    /**
     * Returns the host to its scanner view. It does nothing when the host is not a QrDroidActivity
     * or the fragment is detached, and any failure is swallowed.
     */
    private void finishScanner() {
        if (null != getActivity() && getActivity() instanceof QrDroidActivity) {
            try {
                ((QrDroidActivity) getActivity()).showScanner();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for request code 45553 are left alone here.
        if (45553 == requestCode) {
            return;
        }
        // A null intent means the picker was closed without a choice, so the user goes back to the
        // scanner.
        if (null == intent) {
            Util.log("LeerQr", "onActivityResult cancelled");
            finishScanner();
            return;
        }
        Util.log("LeerQr", "onActivityResult 1");
        if (0 == launchMode) {
            launchMode = 2;
        }
        progressDialog =
                ProgressDialog.show(getActivity(), "", getString(R.string.leer_cargando), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    decodeTask.cancel(true);
                } catch (Exception e) {
                } finally {
                    finishScanner();
                }
            }
        });
        progressDialog.show();
        Util.log("LeerQr", "onActivityResult showing dialog");
        try {
            decodeTask = new DecodeTask();
            // A null data string reaches DecodeTask as a null argument, which it reports as
            // cancelled.
            Util.executeTask(decodeTask, new String[] {intent.getDataString()});
        } catch (Exception e) {
            try {
                progressDialog.dismiss();
            } catch (Exception ee) {

            }
        }
    }

    /**
     * Central dispatcher for one handler, re-entered after decryption and after the XQR lookup.
     * The order matters: encrypted first, then payment URLs, then XQR lookup, then display. Flags
     * like xqrNotFound stop the same text from taking the lookup branch twice.
     */
    private void handleResult(final ResultHandler result) {

        String rawContents = result.rawResult.getText();

        // Contents that are not a URL throw here, leaving url null and portCheck -1, so the
        // payment branch cannot match.
        URL url = null;
        int portCheck = -1;
        int zapperV = -1;
        try {
            url = new URL(result.getDisplayContents().toString());
            String urlHost = url.getHost().toLowerCase();
            // Every host is checked and a later match overwrites an earlier one. An exact host
            // gives version 0; a numeric prefix such as "3" in "3.1.pay.example" gives 3.
            for (String h : ZAPPER_HOSTS) {
                String hostPart = "." + h;
                if (h.equals(urlHost)) {
                    portCheck = 0;
                } else if (urlHost.endsWith(hostPart)) {
                    if (Util.isDigits(urlHost.replace(hostPart, ""))) {
                        portCheck = Integer.valueOf(urlHost.replace(hostPart, ""));
                    } else {
                        portCheck = 0;
                    }
                }
            }
            // The labeled block lets the loop stop at the first excluded host after resetting
            // portCheck to -1.
            check:
            if (portCheck > -1) {
                for (String h : ZAP_HOSTS) {
                    if (urlHost.contains(h)) {
                        portCheck = -1;
                        break check;
                    }
                }
            }
        } catch (Exception e) {
        }

        // The "ENC;" prefix is matched case-insensitively and stripped. The rest splits at its
        // first ':' into hint and ciphertext. "ENC;pet:XYZ" gives hint "pet" and ciphertext "XYZ";
        // with no ':', or a ':' at position 0, everything is ciphertext and there is no hint.
        boolean encrypted = rawContents.toLowerCase().startsWith("ENC;".toLowerCase());
        if (encrypted) {
            rawContents = rawContents.substring("ENC;".length());
            final String text;
            final String hint;
            int hintPart = rawContents.indexOf(":");
            if (hintPart > 0) {
                hint =
                        rawContents.substring(0, hintPart).replace("\\:", ":").replace("\\;", ";");
                text = rawContents.substring(hintPart + 1);
            } else {
                text = rawContents;
                hint = null;
            }
            AlertDialog.Builder builder = Util.createAlertBuilder(getActivity());
            builder.setTitle(R.string.crypt_encriptado);
            ScrollView dialog = (ScrollView) inflater.inflate(R.layout.alert_desencriptar, null);
            if (null != hint && hint.trim().length() > 0) {
                TextView txtHint = (TextView) dialog.findViewById(R.id.txt_hint);
                TextView txtHintT = (TextView) dialog.findViewById(R.id.txt_hint_titulo);
                txtHint.setVisibility(View.VISIBLE);
                txtHintT.setVisibility(View.VISIBLE);
                txtHint.setText(hint);
            }
            final EditText password = (EditText) dialog.findViewById(R.id.txt_clave);
            builder.setView(dialog);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ResultHandler decrypted = null;
                    // An empty password leaves decrypted null, so the handleResult call below
                    // shows the same prompt again.
                    if (0 == password.getText().length()) {
                        Util.showToast(getActivity(), R.string.crypt_encriptado_error_no, Toast.LENGTH_LONG);
                    } else {
                        try {
                            String clave = password.getText().toString().trim();
                            String newText = new AesCipher(clave).decrypt(text);
                            // A correct key yields plaintext that starts with ';'. Anything else
                            // counts as a wrong password, and the marker is dropped before
                            // parsing.
                            if (!newText.startsWith(";")) {
                                throw new Exception("Wrong password");
                            }
                            newText = newText.substring(1);
                            Result result2 =
                                    new Result(newText, null, null, result.rawResult.getBarcodeFormat());
                            decrypted = ResultHandlerFactory.makeResultHandler(getActivity(), result2);
                            // The encrypted handler is swapped for the decrypted one, so later
                            // uses of results see only the plaintext.
                            results.remove(result);
                            results.add(decrypted);
                            // The activity intent is rewritten as a VIEW intent carrying the
                            // plaintext extras. Its data is cleared so onCreate's VIEW branch
                            // cannot copy the encrypted URI back into the arguments.
                            if (null != getLaunchIntent()) {
                                Uri nuke = null;
                                getLaunchIntent().setData(nuke);
                                Util.log("set READ_DATA", "<decrypted>");
                                getLaunchIntent().putExtra(KEY_DATA_READ, newText);
                                getLaunchIntent().putExtra(KEY_CODE_TYPE, BarcodeFormat.QR_CODE.toString());
                                getLaunchIntent().setAction(Intent.ACTION_VIEW);
                            }
                        } catch (Exception e) {
                            Util.showToast(getActivity(), R.string.crypt_encriptado_error, Toast.LENGTH_LONG);
                        }
                    }
                    // Re-dispatches, either the decrypted handler or the original one, which
                    // prompts again after a failure.
                    handleResult(null == decrypted ? result : decrypted);
                }
            });
            builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finishScanner();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finishScanner();
                }
            });
            builder.show();
        } else if (null != url && portCheck > -1) {
            String query = url.getQuery();
            // Without a query string the path is used minus its leading slash, so "/abc" becomes
            // "abc"; a bare "/" is kept as is.
            if (null == query) {
                query = url.getPath();
                if (null != query && query.length() > 1 && query.startsWith("/")) {
                    query = query.substring(1);
                }
            }
            try {
                // If decoding fails with a bad escape or charset, the raw query is kept.
                query = URLDecoder.decode(query, Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                Util.log(getClass().getSimpleName(), "Unable to decode scanned QR Code URL");
            } catch (IllegalArgumentException e) {
                Util.log(getClass().getSimpleName(), "Unable to decode scanned QR Code URL");
            }
            boolean zapBinary = false;
            boolean zapCompatible = true;
            // Parameters split on '&' honoring escapes. "info" or "i" replaces the payload; "t"
            // gives the task id; "ver" sets the version only when the host gave 0 and the value is
            // all digits; a parameter without '=' becomes the payload unless "info" was seen.
            // "?t=5&info=X" yields task 5 and payload "X".
            SparseArray<String> parameters = Util.splitEscaped(query, '&', false);
            for (int p = 0; p < parameters.size(); p++) {
                String parameter = parameters.get(p);
                int partPos = parameter.indexOf('=');
                if (partPos > 0) {
                    String paramName = parameter.substring(0, partPos).toLowerCase();
                    String paramValue = parameter.substring(partPos + 1);
                    if ("info".equals(paramName) || "i".equals(paramName)) {
                        query = paramValue;
                        zapBinary = true;
                    } else if ("t".equals(paramName)) {
                        zapperV = Util.parseDigits(paramValue);
                    } else if ("ver".equals(paramName)) {
                        if (portCheck != 0) {
                            continue;
                        }
                        if (!Util.isDigits(paramValue)) {
                            continue;
                        }
                        portCheck = Integer.valueOf(paramValue);
                    }
                } else if (!zapBinary) {
                    query = parameter;
                }
            }
            // Versions up to 2 are supported, newer ones ask for an update
            boolean compVersion;
            // Version 0 to 2 proceeds. Anything higher shows the incompatible dialog with an
            // update button.
            if (portCheck < 0) {
                compVersion = false;
                zapCompatible = false;
            } else if (portCheck <= 2) {
                compVersion = false;
            } else {
                compVersion = true;
                zapCompatible = false;
            }
            if (!zapCompatible) {
                AlertDialog.Builder builder = Util.createAlertBuilder(getActivity());
                builder.setTitle(getString(R.string.zapper));

                String msg = getString(R.string.zapper_qr_incompatibe);
                if (compVersion) {
                    msg += " " + getString(R.string.zapper_update);
                }
                builder.setMessage(msg);

                builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finishScanner();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishScanner();
                    }
                });

                if (compVersion) {
                    builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Tries the store app's market scheme first and falls back to the
                                // web store page when no app handles it.
                                startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + QrDroidApplication.getBasePackage()))
                                );
                            } catch (Exception e) {
                                // No market
                                startActivity(new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id="
                                                        + QrDroidApplication.getBasePackage()))
                                );
                            }
                            finishScanner();
                        }
                    });
                }

                builder.show();
                return;
            }

            // The task is the "t" parameter, or else the payload's first part (task:merchant:site...)
            if (-1 == zapperV) {
                try {
                    zapperV = Util.parseDigits(Util.splitEscaped(query, ':', false).get(0));
                } catch (Exception e2) {
                }
            } else {
                // With an explicit "t", the task id is prepended so the target screen always
                // receives "task:payload"; t=3 and payload "abc" give "3:abc".
                query = zapperV + ":" + query;
            }
            // Static and dynamic code tasks open Scan2Pay; any other or unparsed task id (-1)
            // opens MyProfile. Both get the payload under the same extra.
            Intent zapper = new Intent(getActivity(), TaskType.STATIC_CODE.getId() == zapperV
                    || TaskType.DYNAMIC_CODE.getId() == zapperV ? Scan2Pay.class : MyProfile.class);
            zapper.putExtra("la.droid.qr.my_profile.zoom_login", query);
            startActivity(zapper);
            finishScanner();
        } else if (!notXqr && !xqrNotFound && XqrUtil.isXqrUrl(rawContents)) {
            try {
                // The lookup runs on the lowercased text. XqrScanTask then calls handleResult
                // again with either the resolved payloads or a flag set to skip this branch.
                Util.executeTask(new XqrScanTask(result), new String[] {rawContents.toLowerCase()});
            } catch (Exception e) {
            }
        } else {
            Util.trackEvent("ResultScreen");
            // The first displayed result builds the screen through openAsQrDroid; further results
            // are appended to the existing container.
            if (null == resultContainer) {
                openAsQrDroid(result);
            } else {
                showResultView(result);
            }
        }

        // Reached after every branch except the incompatible-payment dialog, which returns early.
        // For encrypted codes it sends the text without the "ENC;" prefix.
        Util.executeTask(wearHelper.new SendQrImageTask(rawContents), new Void[0]);

    }

    /**
     * Inflates the result layout once, falling back to the simple layout if the full one fails,
     * and returns the cached view afterwards. The ad part runs on every call: it loads an ad when
     * the host shows ads and removes the ad view otherwise.
     */
    private View inflateResultView(ViewGroup container) {
        if (null == resultView) {
            try {
                resultView = inflater.inflate(R.layout.result, container, false);
            } catch (Throwable e) {
                resultView = inflater.inflate(R.layout.result_simple, container, false);
            }
        }

        adView = (AdView) resultView.findViewById(R.id.adView);
        if (getQrActivity().adsVisible) {
            try {
                MobileAds.initialize(getActivity(), getString(R.string.admob));
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Throwable e) {
                Util.logException("QrdAdvancedList", "Can't initialize MobileAds", e);
            }
        } else {
            removeAds(false);
        }
        return resultView;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Returns the same view openAsQrDroid may already have built during onCreate, so results
        // handled there are already inside it.
        inflateResultView(container);

        FloatingActionButton edit = (FloatingActionButton) resultView.findViewById(R.id.btn_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the history entry for the first shown result's raw text; it does nothing
                // before any result exists.
                if (null != currentResult && null != currentResult.rawResult) {
                    Historial.openScanResult(getActivity(), currentResult.rawResult.getText());
                }
            }
        });

        return resultView;
    }

    /**
     * Builds the screen for the first result: it sets resultContainer (so later results only
     * append), fixes the syncId, wires name editing and tag editing, then shows the result. It
     * finally rebuilds the menu with the entries showResultView added.
     */
    private void openAsQrDroid(final ResultHandler result) {
        Util.log("LeerQr", "openAsQrDroid: " + result.getDisplayContents());

        QrdLib.onActivityReady(getActivity());
        resultContainer =
                (LinearLayout) inflateResultView(null).findViewById(R.id.lin_result);

        // A non-blank sync id in the arguments reuses an existing history item; otherwise a new
        // UUID is created and linked to this scan's history row.
        if (null != getArguments() && null != getArguments().getString(KEY_SYNC_ID)
                && getArguments().getString(KEY_SYNC_ID).trim().length() > 0) {
            syncId = getArguments().getString(KEY_SYNC_ID);
            Util.log("LeerQr", "SyncId received: " + syncId);
        } else {
            ensureSyncId(true);
            Util.log("LeerQr", "SyncId created: " + syncId);
        }

        nameText =
                (TextView) resultView.findViewById(R.id.txt_name);
        nameEdit =
                (EditText) resultView.findViewById(R.id.edit_name);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, the trimmed name is saved in the background and the label replaces the
                // edit field. Returning false lets the keyboard handle the action as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    final String nameString = v.getText().toString().trim();
                    Util.executeTask(new UpdateNameTask(nameString), new Void[0]);
                    nameText.setText(nameString);
                    nameText.setBackground(nameEdit.getBackground());
                    nameEdit.setVisibility(View.GONE);
                    nameText.setVisibility(View.VISIBLE);
                    nameText.requestFocus();
                }
                return false;
            }
        });
        nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label swaps in the edit field pre-filled with the current name.
                String name = nameText.getText().toString().trim();
                nameEdit.setText(name);
                nameText.setVisibility(View.GONE);
                nameEdit.setVisibility(View.VISIBLE);
                nameEdit.requestFocus();
            }
        });
        tagEditor =
                (EditTag) resultView.findViewById(R.id.edit_tag_view);

        // Load all tags first so user can select one of those
        List<TagDatabase.Tag> tagList = TagDatabase.getAllTags(getActivity());
        if (null != tagList && tagList.size() > 0) {
            int i = 0;
            String[] tagArray = new String[tagList.size()];
            for (TagDatabase.Tag t : tagList) {
                tagArray[i++] = t.name;
            }
            tagEditor.setAllTags(tagArray);
        }

        Util.log("LeerQr", "getTagsFromHistoryItem: " + syncId);
        // Tags already saved for this history item are loaded so they show up and are not added
        // twice.
        final List<TagDatabase.Tag> historyTags =
                TagDatabase.getTagsForHistoryItem(getActivity().getApplicationContext(), syncId);
        final List<String> historyTagNames = new ArrayList<String>();
        if (null != historyTags && historyTags.size() > 0) {
            for (TagDatabase.Tag t : historyTags) {
                historyTagNames.add(t.name);
            }
            tagEditor.setTagList(historyTagNames);
        }

        // Add scan tag
        final String tagFormat =
                TagDatabase.getTagKey(getActivity(), result.getDisplayTitle());
        final String tagDate =
                TagDatabase.getTagKey(getActivity(),
                        R.string.history_column_scanned);
        if (!historyTagNames.contains(tagDate)) {
            tagEditor.addTag(tagDate, true);
        }
        if (!historyTagNames.contains(tagFormat)) {
            tagEditor.addTag(tagFormat, true);
        }

        showResultView(result);
        // contactId is set by XqrScanTask before handleResult runs, so the contact entry is ready
        // when the menu is rebuilt below.
        if (0 < contactId) {
            addContactAuthorMenu(contactId);
        }

        onCreateOptionsMenu(optionsMenu, menuInflater);

    }

    /**
     * With no id yet, a UUID is created and linked. With an existing id, newId false returns
     * without any history call, while newId true links the same id again. The link goes to the
     * history row keyed by startTime.
     */
    private void ensureSyncId(boolean newId) {
        if (null == syncId) {
            syncId = UUID.randomUUID().toString();
        } else if (!newId) {
            return;
        }
        QrdLib.updateHistoryBigDataId(getActivity().getApplicationContext(), startTime, syncId, true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showResultView(final ResultHandler r) {
        Util.log("LeerQr", "startWithHandler: " + r.getDisplayContents());
        // Only the first result is kept for the edit button; later calls leave it unchanged.
        if (null == currentResult) {
            currentResult = r;
        }
        final ResultHandler result = r;

        LinearLayout resultHolder;
        boolean simple = true;
        // Falls through three item layouts. Only the last sets simple to true, which forces plain
        // text without link parsing. If all three fail, a toast is shown and the scanner returns.
        try {
            resultHolder =
                    (LinearLayout) inflater.inflate(R.layout.result_item, resultContainer, false);
            simple = false;
        } catch (Throwable e0) {
            try {
                resultHolder =
                        (LinearLayout) inflater.inflate(R.layout.result_item_nolinks, resultContainer,
                                false);
                simple = false;
            } catch (Throwable e2) {
                try {
                    resultHolder =
                            (LinearLayout) inflater.inflate(R.layout.result_item_nolink2, resultContainer,
                                    false);
                } catch (Throwable e) {
                    Util.showToast(getActivity(), R.string.remover_error_commit, Toast.LENGTH_LONG);
                    finishScanner();
                    return;
                }
            }
        }

        View img_warning = resultHolder.findViewById(R.id.img_warning);
        if (null != img_warning) {
            if (result instanceof ResultFormatter) {
                ((ResultFormatter) result).showWarning(img_warning);
            }
        }

        // Important part, adding the layout to the parent
        resultContainer.addView(resultHolder);

        result.rawResult.getBarcodeFormat().toString();
        ParsedResultType t = result.getType();
        // Log Data to bigData
        BigDataSend.sendResult(result, true, null, startTime, getActivity());

        Util.trackEvent("ScannedCode" + t.toString());
        // The result type's title is used only when the text is not from an XQR source and the
        // lookup did not fail; otherwise the generic XQR title appears.
        if (0 != result.getDisplayTitle()) {
            int title;
            if (!xqrNotFound && null == xqrUrl) {
                title = result.getDisplayTitle();
            } else {
                title = R.string.xqrcode;
            }
            getActivity().setTitle(title);
        }
        String geo;
        if (null != getArguments() && null != getArguments().getString(KEY_GEO)) {
            geo = getArguments().getString(KEY_GEO);
        } else {
            geo = null;
        }
        setSharePayload(geo);

        // A date from the arguments wins. Otherwise now is formatted with the user's pattern,
        // default "MMM d, h:mma".
        if (null != getArguments() && null != getArguments().getString(KEY_DATE)) {
            formattedDate = getArguments().getString(KEY_DATE);
        } else {
            String strDateFormat =
                    defaultPrefs.getString("pref_date_format", "MMM d, h:mma");
            SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
            formattedDate = sdf.format(new Date());
        }
        // Preview is offered only for geo, book and URI results, and never after a failed XQR
        // lookup.
        boolean preview =
                !xqrNotFound
                        && (t.equals(ParsedResultType.GEO)
                        || t.equals(ParsedResultType.ISBN)
                        || t.equals(ParsedResultType.URI));
        // Counts visible extra buttons; the separator between them is hidden unless both show.
        int buttonCount = 0;

        // Extra options
        RelativeLayout extraOptions = (RelativeLayout) inflateResultView(null).findViewById(R.id.rel_preview);
        if (preview) {
            buttonCount++;
            extraOptions.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = Util.createAlertBuilder(getContext());
                    builder.setTitle(R.string.prev_titulo);
                    // Each tap inflates a fresh preview view and starts a new PreviewTask on it.
                    final View dialog = inflater.inflate(R.layout.result_preview, null, false);
                    setupPreview(dialog, result);
                    builder.setNegativeButton(R.string.cerrar, null);
                    builder.setView(dialog);
                    previewDialog = builder.show();
                }
            });
        } else {
            extraOptions.setVisibility(View.GONE);
        }

        View qr = resultView.findViewById(R.id.rel_see_qr);
        // The QR button appears only for QR_CODE and DATA_MATRIX, the formats the QR generator can
        // redraw.
        if (!result.rawResult.getBarcodeFormat().equals(BarcodeFormat.QR_CODE)
                && !result.rawResult.getBarcodeFormat().equals(BarcodeFormat.DATA_MATRIX)) {
            qr.setVisibility(View.GONE);
        } else {
            buttonCount++;
            qr.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = Util.createAlertBuilder(getContext());
                    builder.setTitle(R.string.opc_short_qr);
                    final View dialog = inflater.inflate(R.layout.result_qr, null, false);
                    ImageView qrImage = (ImageView) dialog.findViewById(R.id.img_qr);
                    Animation logoRotation =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.progress_medium);
                    qrImage.startAnimation(logoRotation);
                    try {
                        // The spinning image is replaced by the rendered code when QrImageTask
                        // finishes. xqrUrl, when set, is drawn instead of the raw text.
                        new QrImageTask(result, qrImage).execute(new String[] {(null == xqrUrl ? result.rawResult
                                .getText() : xqrUrl)});
                    } catch (Exception e) {
                        // Nothing to do
                    }
                    builder.setPositiveButton(R.string.button_open_browser,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent =
                                            QrdLib.createIntentForClass(getActivity(), MostrarQr.class);
                                    intent.putExtra(MostrarQr.EXTRA_CONTENT, (null == xqrUrl ? result.rawResult.getText() : xqrUrl));
                                    intent.putExtra(MostrarQr.EXTRA_FROM_RESULT, true);
                                    intent.putExtra(MostrarQr.EXTRA_TITLE, Util.sanitizeFileName(null == xqrUrl ? result.getDisplayContents().toString()
                                            : getString(R.string.xqrcode)));
                                    intent.putExtra(MostrarQr.EXTRA_NO_SAVE, true);
                                    intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
                                    startActivity(intent);
                                }
                            });
                    builder.setNegativeButton(R.string.cerrar, null);
                    builder.setView(dialog);
                    previewDialog = builder.show();
                }
            });
        }

        if (buttonCount < 2) {
            View divider = resultView.findViewById(R.id.view_separator);
            divider.setVisibility(View.GONE);
        }

        // Result text
        TextView resultText;
        TextView hiddenText;
        // Plain text is used when the layout is simple, link parsing is disabled remotely or in
        // preferences, or the type is none of contact, email, SMS, phone, text and URI.
        if (simple
                || remoteConfig.getBoolean("disable_parse_links")
                || !defaultPrefs.getBoolean("pref_parse_links", true)
                || (!t.equals(ParsedResultType.ADDRESSBOOK)
                && !t.equals(ParsedResultType.EMAIL_ADDRESS)
                && !t.equals(ParsedResultType.SMS)
                && !t.equals(ParsedResultType.TEL)
                && !t.equals(ParsedResultType.TEXT) && !t.equals(ParsedResultType.URI))) {
            resultText = (TextView) resultHolder.findViewById(R.id.txt_resultado_no);
            hiddenText = (TextView) resultHolder.findViewById(R.id.txt_resultado_si);
            resultText.setVisibility(View.VISIBLE);

            // Double-escaped separators are replaced before single ones. The text a\\:b becomes
            // a:b, whereas replacing \: first would leave a\:b.
            resultText.setText(result.getDisplayContents().toString().replace("\\\\:", ":")
                    .replace("\\\\;", ";").replace("\\:", ":").replace("\\;", ";"));
        } else {
            resultText = (TextView) resultHolder.findViewById(R.id.txt_resultado_si);
            hiddenText = (TextView) resultHolder.findViewById(R.id.txt_resultado_no);
            if (t.equals(ParsedResultType.URI)) {
                // The handler is attached as the view's tag only for URIs, presumably for
                // TextViewLink to use when it finds links.
                resultText.setTag((ResultFormatter) result);
            }
            resultText.setVisibility(View.VISIBLE);
            try {
                // Store links in the market scheme are rewritten to a web address so Linkify can
                // make them clickable.
                resultText.setText(unescapeText(result.getDisplayContents().toString()).replace("market://",
                        "http://market.android.com/"));
            } catch (Exception e) {
            }
            Linkify.addLinks(resultText,
                    Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            // Skip matches preceded by '@' or '_'
            final Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
                public final boolean acceptMatch(CharSequence str, int start, int end) {
                    boolean ok =
                            ((start == 0)
                                    || (str.charAt(start - 1) != '@' && str.charAt(start - 1) != '_'));
                    return ok;
                }
            };
            Linkify.addLinks(resultText, Patterns.WEB_URL, "http://", matchFilter, null);
            Linkify.addLinks(
                    resultText,
                    Pattern.compile("((http|https|Http|Https|rtsp|Rtsp|ftp|Ftp):\\/\\/[^ ,''>\\]\\)]*[^\\. ,''>\\]\\)])"), "");
            resultText.setMovementMethod(LinkMovementMethod.getInstance());
            if (resultText instanceof TextViewLink) {
                try {
                    ((TextViewLink) resultText).findLinks();
                } catch (Exception e) {
                }
            }
        }
        if (Util.supportsTextSelection()) {
            resultText.setTextIsSelectable(true);
        }
        hiddenText.setVisibility(View.GONE);

        // Add menu items to send info and share from the models
        final MenuBuilder menuBuilder =
                new MenuBuilder(result.rawResult.getBarcodeFormat().equals(BarcodeFormat.QR_CODE)
                        || result.rawResult.getBarcodeFormat().equals(BarcodeFormat.DATA_MATRIX), result.getType());
        Util.log("LeerQr", "for buttons: " + result.getButtonCount() + "/" + menuBuilder.countButtons(result));
        // countButtons fixes the total on its first call, so the loop bound stays the same for
        // every iteration.
        for (int b = 0; b < menuBuilder.countButtons(result); b++) {
            menuBuilder.addMenuEntry(result, b);
        }

        if (getQrActivity().adsVisible && AdsManager.getInstance(getActivity()).isDonationAvailable()) {
            // Group 19 and item 99 put donation last, and removeAds looks for group 19 to take it
            // out again.
            menuEntries.add(new MenuEntry(19, 99, getString(R.string.opciones_donar),
                    0, new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    AdsManager.getInstance(getActivity()).startDonation();
                    return false;
                }
            }));
        }

        Util.log("LeerQr", "menuItems size: " + menuEntries.size());

        // History is written only when enabled. XqrScanTask forces it on so resolved payloads are
        // always recorded.
        if (historyEnabled) {
            try {
                new HistoryTask(startTime)
                        .execute(new String[] {result.rawResult.getText(), result.getDisplayContents().toString(), "1",
                                result.rawResult.getBarcodeFormat().toString()});
            } catch (Exception e) {
            }
            // The default action runs once per set flag; failures are ignored and the flag is
            // cleared either way.
            if (prefs.getBoolean(PERFORM_AUTO_ACTION, false)) {
                analytics.logEvent("qr_scan_code", BundleUtil.bundleWith("qr_type", result.getType().name()));
                try {
                    applyDefaultAction(result);
                } catch (Exception e) {
                }
                prefs.edit().putBoolean(PERFORM_AUTO_ACTION, false).commit();
            }
            // Auto-copy puts the unescaped display text on the clipboard when the user enabled it
            // and it is not disabled remotely.
            if (!remoteConfig.getBoolean("disable_copy")
                    && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "pref_accion_copiar", false)) {
                try {
                    ClipboardManager clip =
                            (ClipboardManager) getActivity().getSystemService(
                                    Context.CLIPBOARD_SERVICE);
                    String res = unescapeText(result.getResult().getDisplayResult());
                    clip.setText(res);
                    Util.showToast(getActivity(), R.string.leer_copiado, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                }
            }
        }

    } // End showResultView

    /**
     * Plain cast, so a host activity of another class throws ClassCastException.
     */
    private QrDroidActivity getQrActivity() {
        return (QrDroidActivity) getActivity();
    }

    /**
     * Hides the ad, either at once or fading it out over 2000 ms while it slides up by its own
     * height, then detaches it. It also removes the donation entry from both the live menu and
     * menuEntries so a later rebuild does not bring it back.
     */
    protected void removeAds(boolean anim) {
        Util.log("LeerQr", "removeAds");

        prefs.getBoolean("la.droid.qr.ads_premium", true);
        boolean ok = true;
        if (!ok) {
            Util.log("LeerQr", "removeAds FAILED verification");
            return;
        }

        if (null != adView) {
            if (anim) {
                adView.animate().alpha(0).translationY(-adView.getHeight()).setDuration(2000)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                removeAdView();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                removeAdView();
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
            } else {
                removeAdView();
            }
        }

        if (null != optionsMenu && optionsMenu.size() > 0) {
            try {
                optionsMenu.removeGroup(19);
            } catch (Exception ignore) {

            }
        }

        if (null != menuEntries && menuEntries.size() > 0) {
            try {
                // Removes only the first matching group-19 entry it finds, then stops.
                for (int i = 1; i < menuEntries.size(); i++) {
                    if (menuEntries.get(i).groupId == 19) {
                        menuEntries.remove(i);
                        break;
                    }
                }
            } catch (Exception ignore) {

            }
        }

    }

    /**
     * Assumes the ad sits directly inside the RelativeLayout rel_parent. It also clears adView, so
     * later removeAds calls skip the animation.
     */
    private void removeAdView() {
        if (null == adView) {
            return;
        }
        adView.setEnabled(false);
        RelativeLayout parent = (RelativeLayout) resultView.findViewById(R.id.rel_parent);
        parent.removeView(adView);
        adView.setVisibility(View.GONE);
        adView = null;
    }

    /**
     * Group 5 with item id 0 sorts this entry first. It opens InboxRate addressed to the contact's
     * user id.
     */
    public void addContactAuthorMenu(final int contactId) {
        if (contactAdded) {
            return;
        }
        // Menu item to contact the XQR creator
        menuEntries.add(new MenuEntry(5, 0, getString(R.string.contact_author),
                R.drawable.ic_vector_chat_white, new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = QrdLib.createIntentForClass(getActivity(), InboxRate.class);
                intent.putExtra("la.droid.qr.InboxRate.destination", contactId);
                startActivity(intent);
                return true;
            }
        }));
        contactAdded = true;
    }

    /**
     * Keeps only strings that contain a comma, like a lat,lon pair; null or comma-less input
     * leaves the earlier value.
     */
    public void setSharePayload(String string) {
        if (null == string || !string.contains(",")) {
            return;
        }
        sharePayload = string;
    }

    /**
     * Same replacement order as the plain text display; null becomes an empty string so callers
     * can pass display results directly.
     */
    public static String unescapeText(String content) {
        if (null == content) {
            return "";
        }
        return content.replace("\\\\:", ":").replace("\\\\;", ";").replace("\\:", ":").replace("\\;", ";");
    }

    private void showPreviewError() {
        Util.showToast(getActivity(), R.string.prev_error, Toast.LENGTH_LONG);
        if (null != previewDialog && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
    }

    /**
     * Splits on '_' and keeps each word's first character, lowercasing the rest, with a space
     * after every word: "EMAIL_ADDRESS" gives "Email Address ". An empty segment, as in "A__B",
     * throws StringIndexOutOfBoundsException.
     */
    public static CharSequence titleCase(String str) {
        if (null == str) {
            return null;
        }

        String[] strArr = str.split("_");
        String resStr = "";
        for (String s : strArr) {
            char ch = s.substring(0, 1).charAt(0);
            resStr += ch + s.substring(1).toLowerCase() + " ";
        }
        return resStr;
    }

    /**
     * True when the preference for this result type is stored with any value; types outside the
     * eleven listed always return false.
     */
    private boolean hasDefaultAction(ResultHandler result) {
        String type = result.getType().toString();
        String key;
        if (ParsedResultType.ADDRESSBOOK.toString().equals(type)) {
            key = "pref_accion_contacto";
        } else if (ParsedResultType.URI.toString().equals(type)) {
            key = "pref_accion_url";
        } else if (ParsedResultType.WIFI.toString().equals(type)) {
            key = "pref_accion_wifi";
        } else if (ParsedResultType.TEL.toString().equals(type)) {
            key = "pref_accion_telefono";
        } else if (ParsedResultType.CALENDAR.toString().equals(type)) {
            key = "pref_accion_calendario";
        } else if (ParsedResultType.GEO.toString().equals(type)) {
            key = "pref_accion_geo";
        } else if (ParsedResultType.SMS.toString().equals(type)) {
            key = "pref_accion_sms";
        } else if (ParsedResultType.EMAIL_ADDRESS.toString().equals(type)) {
            key = "pref_accion_email";
        } else if (ParsedResultType.TEXT.toString().equals(type)) {
            key = "pref_accion_texto";
        } else if (ParsedResultType.ISBN.toString().equals(type)) {
            key = "pref_accion_libro";
        } else if (ParsedResultType.PRODUCT.toString().equals(type)) {
            key = "pref_accion_producto";
        } else {
            return false;
        }
        return null != defaultPrefs.getString(key, null);
    }

    /**
     * Maps the stored choice to a handler button. "-1" means unset and opens the chooser; other
     * values pick a button per type, and unmatched values do nothing. Integer.valueOf throws on
     * non-numeric values, which callers catch.
     */
    private void applyDefaultAction(ResultHandler result) {
        if (xqrNotFound) {
            return;
        }
        String type = result.getType().toString();
        if (ParsedResultType.ADDRESSBOOK.toString().equals(type)) {
            int accion =
                    Integer.valueOf(defaultPrefs.getString("pref_accion_contacto", "-1"));
            switch (accion) {
                case 1:
                    Util.showToast(getActivity(), R.string.pref_accion_contacto, Toast.LENGTH_SHORT);
                    // Contact choices map to the handler's buttons 100 and 102, not to the list
                    // position.
                    result.handleButtonPress(100, null);
                    break;
                case 2:
                    Util.showToast(getActivity(), R.string.pref_accion_contacto, Toast.LENGTH_SHORT);
                    result.handleButtonPress(102, null);
                    break;
                case -1:
                    showDefaultActionDialog(result, R.array.pref_accion_contacto, defaultPrefs,
                            "pref_accion_contacto");
                    break;
                default:
                    break;
            }
        } else if (ParsedResultType.URI.toString().equals(type)) {
            int accion = Integer.valueOf(defaultPrefs.getString("pref_accion_url", "-1"));
            switch (accion) {
                case 1:
                    Util.showToast(getActivity(), R.string.pref_accion_url, Toast.LENGTH_SHORT);
                    result.handleButtonPress(0, null);
                    break;
                case -1:
                    showDefaultActionDialog(result, R.array.pref_accion_url, defaultPrefs,
                            "pref_accion_url");
                    break;
                default:
                    break;
            }
        } else if (ParsedResultType.WIFI.toString().equals(type)) {
            int accion =
                    Integer.valueOf(defaultPrefs.getString("pref_accion_wifi", "-1"));
            switch (accion) {
                case 1:
                    Util.showToast(getActivity(), R.string.wifi_network, Toast.LENGTH_SHORT);
                    result.handleButtonPress(0, null);
                    break;
                case -1:
                    showDefaultActionDialog(result, R.array.pref_accion_wifi, defaultPrefs,
                            "pref_accion_wifi");
                    break;
                default:
                    break;
            }
        } else if (ParsedResultType.TEL.toString().equals(type)) {
            int accion =
                    Integer.valueOf(defaultPrefs.getString("pref_accion_telefono", "-1"));
            switch (accion) {
                case 1:
                    Util.showToast(getActivity(), R.string.pref_accion_telefono, Toast.LENGTH_SHORT);
                    result.handleButtonPress(1, null);
                    break;
                case 2:
                    Util.showToast(getActivity(), R.string.pref_accion_telefono, Toast.LENGTH_SHORT);
                    result.handleButtonPress(0, null);
                    break;
                case -1:
                    showDefaultActionDialog(result, R.array.pref_accion_contacto, defaultPrefs,
                            "pref_accion_telefono");
                    break;
                default:
                    break;
            }
        } else if (ParsedResultType.CALENDAR.toString().equals(type)) {
            int accion =
                    Integer.valueOf(defaultPrefs.getString("pref_accion_calendario", "-1"));
            switch (accion) {
                case 1:
                    Util.showToast(getActivity(), R.string.pref_accion_calendario, Toast.LENGTH_SHORT);
                    result.handleButtonPress(0, null);
                    break;
                case -1:
                    showDefaultActionDialog(result, R.array.pref_accion_calendario, defaultPrefs,
                            "pref_accion_calendario");
                    break;
                default:
                    break;
            }
        } else if (ParsedResultType.GEO.toString().equals(type)) {
            int accion = Integer.valueOf(defaultPrefs.getString("pref_accion_geo", "-1"));
            switch (accion) {
                case 1:
                    Util.showToast(getActivity(), R.string.pref_accion_geo, Toast.LENGTH_SHORT);
                    result.handleButtonPress(0, null);
                    break;
                case 2:
                    Util.showToast(getActivity(), R.string.pref_accion_geo, Toast.LENGTH_SHORT);
                    result.handleButtonPress(1, null);
                    break;
                case 3:
                    Util.showToast(getActivity(), R.string.pref_accion_geo, Toast.LENGTH_SHORT);
                    result.handleButtonPress(2, null);
                    break;
                case -1:
                    showDefaultActionDialog(result, R.array.pref_accion_geo, defaultPrefs,
                            "pref_accion_geo");
                    break;
                default:
                    break;
            }
        } else if (ParsedResultType.SMS.toString().equals(type)) {
            int accion = Integer.valueOf(defaultPrefs.getString("pref_accion_sms", "-1"));
            switch (accion) {
                case 1:
                    Util.showToast(getActivity(), R.string.pref_accion_sms, Toast.LENGTH_SHORT);
                    result.handleButtonPress(0, null);
                    break;
                case 2:
                    Util.showToast(getActivity(), R.string.pref_accion_sms, Toast.LENGTH_SHORT);
                    result.handleButtonPress(1, null);
                    break;
                case -1:
                    showDefaultActionDialog(result, R.array.pref_accion_sms, defaultPrefs,
                            "pref_accion_sms");
                    break;
                default:
                    break;
            }
        } else if (ParsedResultType.EMAIL_ADDRESS.toString().equals(type)) {
            int accion =
                    Integer.valueOf(defaultPrefs.getString("pref_accion_email", "-1"));
            switch (accion) {
                case 1:
                    Util.showToast(getActivity(), R.string.pref_accion_email, Toast.LENGTH_SHORT);
                    result.handleButtonPress(0, null);
                    break;
                case 2:
                    Util.showToast(getActivity(), R.string.pref_accion_email, Toast.LENGTH_SHORT);
                    result.handleButtonPress(1, null);
                    break;
                case -1:
                    showDefaultActionDialog(result, R.array.pref_accion_mail, defaultPrefs,
                            "pref_accion_email");
                    break;
                default:
                    break;
            }
        } else if (ParsedResultType.TEXT.toString().equals(type)) {
            int accion = Integer.valueOf(defaultPrefs.getString("pref_accion_texto", "-1"));
            // For text, book and product, choice n picks button n-1, so "1" presses button 0. A
            // button the handler lacks throws, and the exception is ignored.
            if (accion > 0) {
                try {
                    result.handleButtonPress(accion - 1, null);
                    Util.showToast(getActivity(), R.string.pref_accion_texto, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                }
            } else if (accion == -1) {
                showDefaultActionDialog(result, R.array.pref_accion_texto, defaultPrefs,
                        "pref_accion_texto");
            }
        } else if (ParsedResultType.ISBN.toString().equals(type)) {
            int accion =
                    Integer.valueOf(defaultPrefs.getString("pref_accion_libro", "-1"));
            if (accion > 0) {
                try {
                    result.handleButtonPress(accion - 1, null);
                    Util.showToast(getActivity(), R.string.pref_accion_libro, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                }
            } else if (accion == -1) {
                showDefaultActionDialog(result, R.array.pref_accion_libro, defaultPrefs,
                        "pref_accion_libro");
            }
        } else if (ParsedResultType.PRODUCT.toString().equals(type)) {
            int accion =
                    Integer.valueOf(defaultPrefs.getString("pref_accion_producto", "-1"));
            if (accion > 0) {
                try {
                    result.handleButtonPress(accion - 1, null);
                    Util.showToast(getActivity(), R.string.pref_accion_producto, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                }
            } else if (accion == -1) {
                showDefaultActionDialog(result, R.array.pref_accion_producto, defaultPrefs,
                        "pref_accion_producto");
            }
        }
    }

    /**
     * Lets the user pick a default, stores the picked index as a string under prefKey, then calls
     * applyDefaultAction again, which now runs that choice. Picking the first item stores "0",
     * which the switch cases above do not act on.
     */
    private void showDefaultActionDialog(final ResultHandler result, int actionsArray,
                                          final SharedPreferences prefsParam, final String prefKey) {

        if (null == getActivity()) {
            return;
        }
        String[] actions = getActivity().getResources().getStringArray(actionsArray);

        // Shows the result type name first so the user knows which type the choice applies to.
        if (0 != result.getDisplayTitle()) {
            Util.showToast(getActivity(), result.getDisplayTitle(), Toast.LENGTH_SHORT);
        }

        AlertDialog.Builder builder = Util.createAlertBuilder(getActivity());
        builder.setTitle(R.string.select_default_action);
        builder.setSingleChoiceItems(actions, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                prefsParam.edit().putString(prefKey, "" + item).commit();

                Util.trackEvent("DefaultAction" + result.getType().name() + "_" + item);

                Util.showToast(getActivity(), getString(R.string.change_default)
                        + ": "
                        + getString(R.string.pref_titulo)
                        + " > "
                        + getString(R.string.pref_accion_default), Toast.LENGTH_LONG);
                try {
                    // Dismissed through the field because the click callback is attached before
                    // builder.create() assigns it.
                    defaultActionDialog.dismiss();
                    defaultActionDialog = null;
                } catch (Exception e) {
                }
                applyDefaultAction(result);
            }
        });
        defaultActionDialog = builder.create();
        defaultActionDialog.show();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        lowMemory = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        wearHelper.disconnect();
    }

    @Override
    public void onStart() {
        super.onStart();
        lowMemory = false;
    }

    /**
     * Tries up to 20 decodes. Each failed attempt hands back a bitmap shrunk to 90%, and the next
     * one retries on it, so a 1000-pixel side goes 900, then 810. The loop ends when an attempt
     * returns no scaled bitmap, whether it succeeded or gave up.
     */
    private DecodeResult decodeBitmap(Bitmap b) {
        DecodeResult decodeResult = null;
        for (int i = 0; i < 20; i++) {
            try {
                decodeResult = decodeAttempt(b, i);
            } catch (Exception e) {
                // Nothing to do
            }
            if (null == decodeResult.scaledBitmap) {
                break;
            }
            b = decodeResult.scaledBitmap;
        }
        return decodeResult;
    }

    /**
     * Tries a plain decode, then one with PURE_BARCODE, then one with TRY_HARDER. If all fail and
     * memory is not low, it returns a 90% copy for the caller to retry. Under low memory it clears
     * the flag and reports the generic error.
     */
    private DecodeResult decodeAttempt(Bitmap b, int count) {
        DecodeResult decodeResult = new DecodeResult();
        Reader reader = new MultiFormatReader();
        BinaryBitmap bitmap = null;
        Result rawResult;
        // A null bitmap, or one that cannot feed the luminance source, is reported as a file too
        // large to read.
        if (null == b) {
            decodeResult.error = getString(R.string.leer_archivo_muy_grande);
            return decodeResult;
        }

        try {
            LuminanceSource source = new BitmapLuminanceSource(b);
            bitmap = new BinaryBitmap(new HybridBinarizer(source));
        } catch (Exception e) {
            decodeResult.error = getString(R.string.leer_archivo_muy_grande);
            finishScanner();
            return decodeResult;
        }
        try {
            try {
                rawResult = reader.decode(bitmap);
            } catch (NotFoundException e) {
                // A missing barcode is turned into a plain Exception so every failure of the first
                // decode goes to the hinted retries.
                throw new Exception();
            }
            if (null == rawResult) {
                throw new Exception();
            }
        } catch (Exception e1) {
            try {
                // Retry with Hints
                Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
                hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
                rawResult = reader.decode(bitmap, hints);
                if (null == rawResult) {
                    throw new Exception();
                }
            } catch (Exception e) {
                try {
                    Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
                    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    rawResult = reader.decode(bitmap, hints);
                } catch (Exception ee) {
                    // Reduce by some pixels
                    if (count < 20) { // Top limit, we don't want to loop forever
                        Bitmap temp =
                                Bitmap.createScaledBitmap(b, (int) ((double) b.getWidth() * 0.9),
                                        (int) ((double) b.getHeight() * 0.9), false);
                        if (!lowMemory) { // We need to try another time
                            decodeResult.scaledBitmap = temp;
                            return decodeResult;
                        } else {
                            lowMemory = false;
                            // Not going to scale until memory dies
                        }
                    }
                    decodeResult.error = getString(R.string.leer_error_otro);
                    return decodeResult;
                }
            }
        }

        if (null == rawResult) {
            decodeResult.error = getString(R.string.leer_error_otro);
            finishScanner();
            return decodeResult;
        }
        // Success fills both the handler, used for display, and the raw text, used by
        // ReturnResultTask.
        ResultHandler r = ResultHandlerFactory.makeResultHandler(getActivity(), rawResult);
        decodeResult.handler = r;
        decodeResult.text = rawResult.getText().toString();

        return decodeResult;

    }

    /**
     * Builds the non-interactive preview. URI and geo previews on Jelly Bean and later run
     * loadPreview directly on the main thread; everything else runs PreviewTask in the background.
     * The WebViewClient swaps the spinner for the page once and shows an address or URL caption
     * below it.
     */
    private void setupPreview(View dialog, final ResultHandler result) {
        final WebView webView = (WebView) dialog.findViewById(R.id.wv_preview);
        final TextView txt = (TextView) dialog.findViewById(R.id.txt_preview);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setFocusable(false);
        // The preview is not interactive
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        final ImageView loadingImage = (ImageView) dialog.findViewById(R.id.img_cargando);
        txt.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadingImage.setVisibility(View.VISIBLE);
        loadingImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progress_medium));
        previewTask = new PreviewTask(result, webView, dialog);
        if (!result.getType().equals(ParsedResultType.URI) && !result.getType().equals(ParsedResultType.GEO)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Util.executeTask(previewTask, new Integer[0]);
        } else {
            // The direct call passes one argument, so loadPreview skips publishing the redirect
            // caption, which only async runs show.
            previewTask.applyPreview(previewTask.loadPreview(0));
        }

        webView.setWebViewClient(new WebViewClient() {
            private boolean errorReceived = false;
            private boolean pageHandled = false;

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Util.log("LeerQr", "WebViewClient: onLoadResource");
                // The first loaded resource already counts as finished, so the spinner goes away
                // before the whole page is in.
                onPageFinished(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // pageHandled makes the caption and visibility switch run once, even though both
                // callbacks call this method.
                if (pageHandled) {
                    return;
                }
                pageHandled = true;
                Util.log("LeerQr", "WebViewClient: onPageFinished");
                if (!errorReceived) {
                    Util.log("LeerQr", "WebViewClient: !error");
                    loadingImage.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                    webView.setVisibility(View.VISIBLE);
                    if (null != previewUrl && previewUrl.length() > 0 && !previewUrl.equals(url)
                            && !url.startsWith("data:")) {
                        Util.log("LeerQr", "WebViewClient: loadUrl: " + previewUrl);
                        // Captions longer than 30 characters keep their first 28 and gain "...".
                        String shownUrl = url.length() > 30 ? url.substring(0, 28) + "..." : url;
                        txt.setText(shownUrl);
                        txt.setVisibility(View.VISIBLE);
                    } else if (null != webView.getTag()) {
                        Util.log("LeerQr", "WebViewClient: getTag: " + webView.getTag());
                        try {
                            txt.setText(webView.getTag().toString());
                            txt.setVisibility(View.VISIBLE);
                            webView.setTag(null);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Util.log("LeerQr", "WebViewClient: onReceivedError");
                markError(false);
            }

            // Any load error keeps the spinner from being replaced and shows the preview error
            // toast, which also closes the dialog.
            private void markError(boolean fatal) {
                errorReceived = true;
                showPreviewError();
            }
        });

    }

    /**
     * Button numbers beyond the handler's own n buttons: n copies, n+1 shares, n+2 opens the info
     * dialog, n+3 opens history. Lower numbers go to the handler. With 2 handler buttons, 3 means
     * share.
     */
    public void onResultAction(final ResultHandler result, int which, View responseView) {
        if (which == result.getButtonCount() + 3) {
            Historial.openScanResult(getActivity(), result.rawResult.getText());
        } else if (which == result.getButtonCount() + 2) {
            QrInfoDialog.showQrInfoDetails(getActivity(), result.rawResult.getBarcodeFormat().toString(),
                    result.rawResult.getText(), null, sharePayload);
        } else if (which == result.getButtonCount() + 1) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            // The empty recipient array leaves the "to" field blank in apps that accept
            // EXTRA_EMAIL.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
            intent.putExtra(Intent.EXTRA_TEXT, unescapeText(result.getResult().getDisplayResult()));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_share_subject_line));
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
        } else if (which == result.getButtonCount()) {
            try {
                ClipboardManager clip =
                        (ClipboardManager) getActivity().getSystemService(
                                Context.CLIPBOARD_SERVICE);
                String res = unescapeText(result.getResult().getDisplayResult());
                clip.setText(res);
                Util.showToast(getActivity(), R.string.leer_copiado, Toast.LENGTH_SHORT);
            } catch (Exception e) {
            }
        } else {
            result.handleButtonPress(which, responseView);
            return;
        }
    }

    /**
     * Outcome of one decode: scaledBitmap asks for another try, handler and text mean success, and
     * cancelled or error mean stop.
     */
    private static class DecodeResult {
        public String text;
        public Bitmap scaledBitmap = null;
        public ResultHandler handler = null;
        public boolean cancelled = false;
        public CharSequence error = null;
    }

    /**
     * Loads the picked image off the main thread, decodes it, and on the main thread either shows
     * the result or returns to the scanner with a message.
     */
    private class DecodeTask extends AsyncTask<String, Integer, Object> {
        @Override
        protected Object doInBackground(String... params) {
            return decodeInBackground(params);
        }

        protected void onPostExecute(Object result) {
            showDecodeResult((DecodeResult) result);
        };

        protected DecodeResult decodeInBackground(String... args) {
            Util.log("LeerQr", "onActivityResult decodeProcess bg");
            // A detached or finishing activity yields null, which showDecodeResult reports as a
            // generic failure if it still runs.
            if (null == getActivity() || getActivity().isFinishing()) {
                return null;
            }

            try {
                final DecodeResult decodeResult = new DecodeResult();
                if (null == args || args.length == 0 || null == args[0]) {
                    decodeResult.cancelled = true;
                    return decodeResult;
                }
                Bitmap b = Util.loadQrCode(args[0], getActivity().getApplicationContext());
                if (null == b) {
                    decodeResult.error = getString(R.string.url_imagen_error);
                    return decodeResult;
                }
                return decodeBitmap(b);
            } catch (Exception e) {
                final DecodeResult decodeResult = new DecodeResult();
                decodeResult.error = getString(R.string.leer_error_otro);
                return decodeResult;
            }
        }

        protected void showDecodeResult(DecodeResult decodeResult) {
            if (null == getActivity() || getActivity().isFinishing()) {
                return;
            }
            Util.log("LeerQr", "onActivityResult decodeProcess fg");
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            try {
                // Checks run from most to least general: missing result, cancelled, error message,
                // no handler. Each returns to the scanner; only a handler goes on to handleResult.
                if (null == decodeResult) {
                    // Unable to process picture
                    Util.showToast(getActivity(), getString(R.string.leer_error_otro));
                    finishScanner();
                    return;
                }
                if (decodeResult.cancelled) {
                    finishScanner();
                    return;
                }
                if (null != decodeResult.error) {
                    Util.showToast(getActivity(), decodeResult.error);
                    finishScanner();
                    return;
                }
                if (null == decodeResult.handler) {
                    Util.showToast(getActivity(), getString(R.string.leer_error_camara));
                    finishScanner();
                    return;
                }
                // The handler is added to results before handling, matching how onCreate fills the
                // list.
                results.add(decodeResult.handler);
                handleResult(decodeResult.handler);
            } catch (Exception e) {
                // The fragment may not exists anymore
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Serves the decode action: it decodes the given image, records it in history, and finishes
     * the activity with the text as its result.
     */
    private class ReturnResultTask extends AsyncTask<Bundle, Integer, String> {
        private int startTime;

        public ReturnResultTask(int startTime) {
            this.startTime = startTime;
        }

        @Override
        protected String doInBackground(Bundle... params) {
            return decodeAndReturn(params);
        }

        protected void onPostExecute(String result) {
            finishWithResult(result);
        }

        protected String decodeAndReturn(Bundle... args) {
            Bundle b = args[0];
            try {
                String url = b.getString("la.droid.qr.image");
                Bitmap image = Util.loadQrCode(url, getActivity().getApplicationContext());
                if (null == image) {
                    return null;
                } else {
                    final DecodeResult result = decodeBitmap(image);
                    if (null != result) {
                        // Save history
                        try {
                            QrdLib.recordHistory(getActivity(), result.text,
                                    result.handler.getDisplayContents().toString(), true, result.handler.rawResult.getBarcodeFormat()
                                            .toString(), startTime, false);
                        } catch (Exception e) {

                        }

                        // Reduces to "b is non-null and complete is not set": the caller then gets
                        // the unescaped display contents, and with complete set it gets the raw
                        // text.
                        if (null != b && (null == b || !b.getBoolean("la.droid.qr.complete"))) {
                            return result.handler.getDisplayContents().toString().replace("\\\\:", ":")
                                    .replace("\\\\;", ";")
                                    .replace("\\:", ":")
                                    .replace("\\;", ";");
                        } else {
                            return result.text;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Always returns an intent with action "la.droid.qr.decode". A null result sends
         * RESULT_CANCELED with an empty string; otherwise RESULT_OK with the text.
         */
        protected void finishWithResult(String result) {
            if (null == getActivity() || getActivity().isFinishing()) {
                return;
            }
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            Intent intent = new Intent("la.droid.qr.decode");
            intent.putExtra("la.droid.qr.result", "");

            try {
                if (null == result) {
                    getActivity().setResult(Activity.RESULT_CANCELED, intent);
                    getActivity().finish();
                } else {
                    intent.putExtra("la.droid.qr.result", result);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the history row off the main thread, then links syncId to it. Arguments are raw text,
     * display text, the "1" flag and the format name.
     */
    private class HistoryTask extends AsyncTask<String, Void, Integer> {

        private int startTime;

        public HistoryTask(int startTime) {
            this.startTime = startTime;
        }

        protected Integer doInBackground(String... args) {
            try {
                QrdLib.recordHistory(getActivity(), args[0], args[1], "1".equals(args[2]), args[3],
                        startTime, false);
                // Linking only after recordHistory lets the history row keyed by startTime exist
                // first.
                ensureSyncId(true);
                Util.log("LeerQr", "registerHistory syncId: " + syncId);
            } catch (Exception e) {
            }
            return 0;
        }
    }

    /**
     * Saves the edited name off the main thread. ensureSyncId(false) creates and links an id only
     * when none exists yet.
     */
    private class UpdateNameTask extends AsyncTask<Void, Void, Void> {

        private String name;

        public UpdateNameTask(String name) {
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... args) {
            return updateName(args);
        }

        protected Void updateName(Void... args) {
            ensureSyncId(false);
            QrdLib.updateHistoryName(getContext(), syncId, name);
            Util.log("LeerQr", "UpdateName syncId: " + syncId);
            return null;
        }
    }

    /**
     * Loads a URL, map or book preview into the dialog's WebView. loadPreview returns false when
     * nothing was loaded, and applyPreview then sizes the view or shows the error.
     */
    private class PreviewTask extends AsyncTask<Integer, String, Boolean> {

        WebView webView;
        View previewContainer;
        boolean urlRedirected = false;
        boolean bookPreview = false;
        /**
         * Stays true until one of the branches actually queues a load; a true value makes
         * loadPreview return false.
         */
        boolean loadPending = true;
        String redirectUrl = null;
        private ResultHandler scanResult;
        private String lastUrl;

        public PreviewTask(ResultHandler scanResult, WebView webView, View dialog) {
            this.scanResult = scanResult;
            this.webView = webView;
            previewContainer = dialog;
        }

        @Override
        protected Boolean doInBackground(Integer... args) {
            return loadPreview(args);
        }

        protected void onPostExecute(Boolean result) {
            applyPreview(result);
        };

        /**
         * changedUrl holds the URL and an optional label, rendered together as HTML in the
         * redirect caption; a missing caption view is ignored.
         */
        protected void showRedirect(String... changedUrl) {
            super.onProgressUpdate(changedUrl);
            TextView r = null;
            try {
                r = (TextView) previewContainer.findViewById(R.id.txt_redir);
                if (null == r) {
                    return;
                }
                String text = null;
                if (changedUrl[1].length() > 0) {
                    text = changedUrl[1] + changedUrl[0];
                } else {
                    text = changedUrl[0];
                }
                if (null != text) {
                    r.setText(Html.fromHtml(text));
                }
                r.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                return;
            }
        }

        @Override
        protected void onProgressUpdate(String... changedUrl) {
            showRedirect(changedUrl);
        };

        protected void onPreExecute() {
            super.onPreExecute();
            // Clears any address left from an earlier run, so the caption logic does not show a
            // stale one.
            webView.setTag(null);
        };

        /**
         * Called in the background, or directly with one argument from setupPreview. WebView calls
         * are posted to the main thread in both cases. The URI branch counts as loaded even if the
         * page later fails, and then the WebViewClient handles the error.
         */
        protected Boolean loadPreview(Integer... args) {
            try {
                if (scanResult.getType().equals(ParsedResultType.URI)) {
                    URIParsedResult uri = (URIParsedResult) scanResult.getResult();
                    lastUrl = ResultFormatter.normalizeUrl(uri.getURI());
                    try {
                        // The link is resolved through ShortUrlHosts, falling back to the scanned
                        // URI when that throws or returns null.
                        redirectUrl = ShortUrlHosts.identity(lastUrl);
                    } catch (Exception e) {
                        redirectUrl = uri.getURI();
                    }
                    if (null == redirectUrl) {
                        redirectUrl = uri.getURI();
                    }
                    // The redirect caption appears only when the resolved address differs and the
                    // task runs in the background.
                    if (!redirectUrl.equals(uri.getURI()) && args.length == 0) {
                        try {
                            publishProgress(redirectUrl, getString(R.string.prev_redir));
                        } catch (Exception e) {
                        }
                    }
                    // Store links in the market scheme and their plain-http web form are both
                    // loaded as the https web page.
                    if (redirectUrl.startsWith("market://")) {
                        redirectUrl = redirectUrl.replace("market://", "https://market.android.com/");
                    } else if (redirectUrl.startsWith("http://market.android.com/")) {
                        redirectUrl =
                                redirectUrl.replace("http://market.android.com/", "https://market.android.com/");
                    }
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(redirectUrl);
                        }
                    };
                    getActivity().runOnUiThread(runnable);
                    urlRedirected = true;
                    loadPending = false;
                } else if (scanResult.getType().equals(ParsedResultType.GEO)) {
                    GeoParsedResult r = (GeoParsedResult) scanResult.getResult();
                    double latitude = r.getLatitude();
                    double longitude = r.getLongitude();
                    // A 0,0 position counts as missing, so nothing is loaded and the preview
                    // fails.
                    if (0 != latitude || 0 != longitude) {
                        try {
                            publishProgress(Util.formatCoordinate(latitude) + ", " + Util.formatCoordinate(longitude), "");
                        } catch (Exception e) {
                        }
                        try {
                            List<Address> addresses2 =
                                    new Geocoder(getActivity(), Locale.getDefault())
                                            .getFromLocation(latitude, longitude, 1);
                            if (null != addresses2 && addresses2.size() > 0) {
                                final String address = Mapa.formatAddress(addresses2.get(0), true);
                                if (null != address && address.trim().length() > 0) {
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.setTag(address);
                                        }
                                    };
                                    getActivity().runOnUiThread(runnable);
                                }
                            }
                        } catch (Exception nu) {
                        }
                        // Creates a Map with a static image
                        final String mapCode =
                                Util.getMapPreview("" + latitude, "" + longitude, previewSize);
                        Util.log("LeerQr", "Preview Map: " + mapCode);
                        if (null != mapCode && mapCode.trim().length() > 0) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    webView.stopLoading();
                                    // The map HTML is loaded with a blank base URL so it is not
                                    // tied to any origin.
                                    webView.loadDataWithBaseURL(" ", mapCode, "text/html", "utf-8", null);
                                }
                            };
                            getActivity().runOnUiThread(runnable);
                            loadPending = false;
                        }
                    }
                } else if (scanResult.getType().equals(ParsedResultType.ISBN)) {
                    ISBNParsedResult r = (ISBNParsedResult) scanResult.getResult();
                    final String bookCode = Util.getBookPreview(r.getISBN(), previewSize, getActivity());
                    Util.log("LeerQr", "Preview Book: " + bookCode);
                    if (null != bookCode && bookCode.trim().length() > 0) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                webView.stopLoading();
                                webView.loadDataWithBaseURL(" ", bookCode, "text/html", "utf-8", null);
                            }
                        };
                        getActivity().runOnUiThread(runnable);
                        bookPreview = true;
                        loadPending = false;
                    }
                }
                if (loadPending) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * A URL preview becomes a square of previewSize at 80% scale. A map is previewSize wide
         * and 90% as tall at 180%, so 576 gives 576x518. A book keeps its layout size.
         */
        protected void applyPreview(Boolean result) {
            super.onPostExecute(result);
            if (null == getActivity() || getActivity().isFinishing()) {
                return;
            }
            Util.trackEvent("ShowPreview");
            if (result) {
                if (urlRedirected) {
                    webView.getLayoutParams().width = previewSize;
                    webView.getLayoutParams().height = previewSize;
                    webView.setInitialScale(80);
                } else if (!bookPreview) {
                    webView.getLayoutParams().width = previewSize;
                    webView.getLayoutParams().height = (int) ((double) previewSize * 0.9);
                    webView.setInitialScale(180);
                }
            } else {
                showPreviewError();
            }
        }

    }

    /**
     * Draws the code again for the QR dialog and shows a placeholder image when generation fails.
     */
    private class QrImageTask extends AsyncTask<String, Void, Bitmap> {

        private ResultHandler scanResult;
        private ImageView imageView;

        public QrImageTask(ResultHandler scanResult, ImageView qrImage) {
            this.scanResult = scanResult;
            this.imageView = qrImage;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            return renderQr(args);
        }

        protected void onPostExecute(Bitmap result) {
            showQr(result);
        };

        protected Bitmap renderQr(String... args) {
            double shortestSide =
                    Math.min(getDisplayMetrics().heightPixels, getDisplayMetrics().widthPixels);
            // Two thirds of the shorter screen side, capped at 800: a 720-pixel side gives 480,
            // and 1440 gives 960, capped to 800.
            int size = (int) (shortestSide * 0.66666667);
            size = Math.min(size, 800); // 800x800 top limit
            Bitmap b = null;
            try {
                b =
                        Util.generateQr(args[0], null, size, 0, Color.BLACK, Color.BLACK, false);
            } catch (Exception e) {

            }
            return b;
        }

        protected void showQr(Bitmap bitmap) {
            if (null == getActivity() || getActivity().isFinishing()) {
                return;
            }
            imageView.clearAnimation();
            if (null == bitmap) {
                imageView.setImageResource(R.drawable.ic_no_qr);
            } else {
                imageView.setImageBitmap(bitmap);
            }

        }

    }

    /**
     * Resolves an XQR URL to its payloads off the main thread. Every answer ends in handleResult:
     * flags make the original text skip the lookup next time, and a found answer replaces it with
     * the resolved payloads.
     */
    private class XqrScanTask extends AsyncTask<String, String, String> {

        private ResultHandler scanResult;
        private String scannedText;

        public XqrScanTask(ResultHandler result) {
            scanResult = result;
        }

        @Override
        protected void onPreExecute() {
            // Cleared so a contact found by an earlier lookup does not carry over.
            contactId = 0;
            progressDialog =
                    ProgressDialog.show(getActivity(), "", getString(R.string.xqr_scanning), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        // Cancelling is handled like a network failure: the original text is shown
                        // and the lookup is not repeated.
                        XqrScanTask.this.cancel(true);
                        handleXqrResponse(null);
                    } catch (Exception ignore) {

                    }
                }
            });
            progressDialog.show();
        };

        @Override
        protected String doInBackground(String... args) {
            return fetchXqr(args);
        }

        protected void onPostExecute(String result) {
            handleXqrResponse(result);
        };

        protected String fetchXqr(String... args) {
            final String result;
            try {
                scannedText = args[0];
                Util.log("XqrScan", scannedText);
                result = XqrUtil.lookupXqr(scannedText);
            } catch (Exception e) {
                return null;
            }
            return result;
        }

        protected void handleXqrResponse(String owner) {
            if (null == getActivity() || getActivity().isFinishing()) {
                return;
            }
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // A null, blank or NOT_FOUND answer marks the lookup failed. The toast says which, and
            // history users are pointed to history when the answer was null or blank.
            if (null == owner || owner.trim().length() == 0
                    || "NOT_FOUND".equals(owner.trim())) {
                xqrNotFound = true;
                if (null != owner && "NOT_FOUND".equals(owner.trim())) {
                    Util.showToast(getActivity(), getString(R.string.xq_not_found));
                } else {
                    // Network error or unable to retrieve XQR code
                    Util.showToast(getActivity(), getString(R.string.xq_no_internet));
                    if (historyEnabled
                            && !remoteConfig.getString("disable_history").contains("S")
                            && defaultPrefs.getBoolean("pref_historia_in", true)) {
                        Util.showToast(getActivity(), getString(R.string.xq_see_history));
                    }
                }
                handleResult(scanResult);
            } else if ("NOT_XQR".equals(owner.trim())) {
                notXqr = true;
                handleResult(scanResult);
            } else {
                // Check whether the code belongs to a contact
                if (XqrUtil.isXqrCodeUrl(scannedText) && gcmUtil.getPushId() > 0) {
                    Util.log("LeerQr", "isContactXqrCode");
                    String userString;
                    try {
                        Uri scannedUri =
                                Uri.parse(scannedText);
                        userString = scannedUri.getLastPathSegment().substring(1);
                        int userId =
                                Integer.valueOf(userString.substring(0, userString.indexOf("-")));
                        // The device's own id is skipped, so scanning one's own code adds no
                        // contact entry.
                        if (userId > 0 && userId != gcmUtil.getPushId()) {
                            gcmUtil.setUserKey(userId, userString);
                            contactId = userId; // This will show button in the UI
                        }
                    } catch (Exception e) {
                        Util.logException("LeerQr", "XqrScan", e);
                    }
                }
                // The owner text is payloads joined by ":XQR:", like the onCreate input. Each
                // becomes a QR handler, skipping any already in the list.
                results.remove(scanResult);
                xqrUrl = scannedText;
                String[] xqrSplit = owner.split(":XQR:");
                for (String xq : xqrSplit) {
                    Result result =
                            new Result(xq, null, null, BarcodeFormat.QR_CODE);
                    ResultHandler r = ResultHandlerFactory.makeResultHandler(getActivity(), result);
                    if (!results.contains(r)) {
                        results.add(r);
                    }
                }
                historyEnabled = true; // Force history registration
                xqrSourceUrl = scannedText;
                // Handles every entry still in results, not only the newly resolved ones.
                for (ResultHandler r : results) {
                    Util.log("LeerQr", "XqrScan: " + r.getDisplayContents());
                    handleResult(r);
                }
            }
        };

    }

    /**
     * Cancels and drops the running decode; a later onActivityResult starts a new task.
     */
    private void cancelDecodeTask() {
        if (null != decodeTask) {
            try {
                decodeTask.cancel(true);
                decodeTask = null;
            } catch (Exception ignore) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        currentInstance = this;
        analytics.setCurrentScreen(getActivity(), "Scanned", null);
    }

    /**
     * Saves edits before leaving: it finishes tag editing and stores the tags under syncId, saves
     * a non-empty name, and queues a history sync. It then clears currentInstance and cancels any
     * decode.
     */
    @Override
    public void onPause() {
        if (null != tagEditor) {
            tagEditor.finishEditing(false);
            TagDatabase.assignTags(getActivity(), tagEditor.getTagList(), syncId);
        }
        if (null != nameEdit) {
            String name = nameEdit.getText().toString().trim();
            if (name.length() > 0) {
                Util.executeTask(new UpdateNameTask(name), new Void[0]);
            }
        }
        QRsyncService.sendFiles(getContext().getApplicationContext(), SyncUtil.Files.HISTORY, true);
        currentInstance = null;
        cancelDecodeTask();
        super.onPause();
    }

    /**
     * Picks the store search links for the user's country. With up to 5 stores all are used; with
     * more, the indices stored in pref_stores_stores0 to 4 are used, or 0 to 4 when none are set.
     * A settings entry is appended unless already present. Disabled stores or an unknown country
     * give an empty list.
     */
    private List<StoreLink> loadStores() {
        List<StoreLink> storeList = new ArrayList<StoreLink>();
        try {
            List<StoreLink> newList = new ArrayList<StoreLink>();

            // Stores
            if (remoteConfig.getBoolean("disable_stores")) {
                return storeList;
            }
            String countryCode = StoreCatalog.getCountryCodeStore(getActivity(), null);
            if (null == countryCode) {
                return storeList;
            }
            for (CountryStores store : StoreCatalog.STORES) {
                if (countryCode.equals(store.getCountryCode())) {
                    storeList = store.getLinks();
                    break;
                }
            }
            // First 5 or user selected
            if (storeList.size() <= 5) {
                newList = storeList;
            } else {
                int size = 0;
                for (int i = 0; i < 5; i++) {
                    if (null != defaultPrefs
                            .getString("pref_stores_stores" + i, null)) {
                        size++;
                    }
                }
                String[] stores = new String[size];
                for (int i = 0; i < Math.min(5, size); i++) {
                    stores[i] = defaultPrefs.getString("pref_stores_stores" + i, "0");
                }
                // No saved choices falls back to the first five stores in catalog order.
                if (stores.length == 0 || stores.length > 5) {
                    stores = new String[5];
                    for (int e = 0; e < 5; e++) {
                        stores[e] = String.valueOf(e);
                    }
                }
                for (String i : stores) {
                    newList.add(storeList.get(Integer.valueOf(i)));
                }
            }
            // Check for R.string.store_choose
            boolean storeOp = false;
            for (StoreLink link : newList) {
                if (link.getNameResId() == R.string.store_choose) {
                    storeOp = true;
                    break;
                }
            }
            if (!storeOp) {
                StoreLink storeLink = new StoreLink();
                storeLink.setIconResId(R.drawable.ic_gray_settings);
                storeLink.setNameResId(R.string.store_choose);
                // Negative URL ids mark the settings entry: -101 focuses the stores setting when
                // every store is already listed, and -100 opens the selection screen when some
                // were left out.
                storeLink.setUrlResId(storeList.size() <= 5 ? -101 : -100);
                newList.add(storeLink);
            }
            return newList;
        } catch (Exception e) {
            // Any failure returns the country's full list, or the empty list if the country was
            // not found yet.
            return storeList;
        }
    }

    /**
     * Numbers menu positions for one result: n handler buttons first, then the store links, then
     * copy, share and info. Each position becomes a MenuEntry whose listener maps it back to a
     * handler button or store search.
     */
    public class MenuBuilder {

        private int buttonCount = 0;
        private int firstButtonPos = 0;
        private boolean isQrFormat;
        private List<StoreLink> stores;

        MenuBuilder(boolean isQrFormat, ParsedResultType type) {
            this.isQrFormat = isQrFormat;
            if (!isQrFormat || ParsedResultType.TEXT.equals(type)) {
                stores = loadStores();
            } else {
                stores = new ArrayList<StoreLink>();
            }
        }

        /**
         * The total is computed once: handler buttons plus 3 plus stores. With 4 buttons and 2
         * stores it gives 9, positions 0 to 8.
         */
        public int countButtons(final ResultHandler result) {
            if (0 == buttonCount) {
                firstButtonPos = result.getButtonCount() + 3;
                buttonCount = firstButtonPos + stores.size();
            }
            return buttonCount;
        }

        /**
         * Store links take positions n to n+s-1, right after the handler's own buttons.
         */
        private boolean isStoreButton(final ResultHandler result, int pos) {
            int first = result.getButtonCount();
            return pos >= first && pos < first + stores.size();
        }

        public void addMenuEntry(final ResultHandler result, int which) {
            int iconResId = 0;
            CharSequence title;
            MenuItem.OnMenuItemClickListener clickListener;
            int group;
            if (isStoreButton(result, which)) {
                // Store handling
                group = 2;
                final int index = which - result.getButtonCount();
                final StoreLink storeLink = stores.get(index);
                title = getString(storeLink.getNameResId());
                clickListener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Settings entries open Preferences on the chosen store screen with
                        // advanced options and return to the scanner; a negative id other than
                        // -100 or -101 does nothing.
                        if (storeLink.getUrlResId() < 0) {
                            final Intent intent;
                            switch (storeLink.getUrlResId()) {
                                case -101:
                                case -100:
                                    // Open stores screen in settings
                                    intent = QrdLib.createIntentForClass(getActivity(), Preferencias.class);
                                    String screen = -100 == storeLink.getUrlResId() ?
                                            Preferencias.selectStoresKey : Preferencias.focusStoresKey;
                                    intent.putExtra(screen, true);
                                    intent.putExtra("la.droid.qr.pref.ADVANCED", true);
                                    startActivity(intent);
                                    finishScanner();
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                        ResultHandler.confirmAndRun(getActivity(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The store URL template is filled with the URL-encoded
                                    // display text, and the search opens only after the user
                                    // confirms.
                                    final Uri uri =
                                            Uri.parse(getString(storeLink.getUrlResId(),
                                                    URLEncoder.encode(result.getDisplayContents().toString(), "UTF-8")));
                                    ResultHandler.startIntentSafely(getActivity(), new Intent(
                                                    Intent.ACTION_VIEW,
                                                    uri
                                            )
                                    );
                                } catch (UnsupportedEncodingException e) {
                                    // Major error
                                }
                            }
                        });
                        return true;
                    }
                };
            } else {
                // Actions handling
                int buttonPos;
                // Positions after the stores are shifted back by the store count, so
                // onResultAction sees copy, share and info at n, n+1 and n+2. With 4 buttons and 2
                // stores, position 7 maps to 5, which is share.
                if (which > result.getButtonCount()) {
                    buttonPos = which - stores.size();
                    group = 3;
                } else {
                    buttonPos = which;
                    group = 1;
                }
                Util.log("LeerQr", "addMenu buttonPos: " + buttonPos);
                if (buttonPos == result.getButtonCount() + 2) {
                    title = getString(R.string.mostrar_qr_boton_info);
                } else if (buttonPos == result.getButtonCount() + 1) {
                    title = getString(R.string.leer_compartir);
                    iconResId = R.drawable.ic_vector_share_white;
                } else if (buttonPos == result.getButtonCount()) {
                    title = getString(R.string.leer_copiar_papelera);
                    iconResId = R.drawable.ic_vector_copy_white;
                } else {
                    title = getString(result.getButtonText(buttonPos));
                }

                final int finalButtonPos = buttonPos;
                clickListener = new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        onResultAction(result, finalButtonPos, resultContainer);
                        return true;
                    }
                };
            }

            // Every third entry with a title over 13 characters and a space gets its first space
            // turned into a line break; other titles get a line break before and after.
            if (which % 3 == 2 && title.length() > 13 && title.toString().contains(" ")) {
                title = title.toString().replaceFirst(" ", "\n");
            } else {
                title = "\n" + title + "\n";
            }

            Util.log("LeerQr", "addMenu: " + group + "/" + which + "/" + title);
            menuEntries.add(new MenuEntry(group, which, title, iconResId, clickListener));
        }

    }

    /**
     * One stored menu item: groupId groups items for removal (19 is donation), itemId sets the
     * order, and a non-zero iconRes lets the item show in the action bar.
     */
    public class MenuEntry {

        int groupId;
        int itemId;
        CharSequence title;
        int iconRes;
        MenuItem.OnMenuItemClickListener listener;

        public MenuEntry(int groupId, int itemId, CharSequence title, int iconRes, MenuItem.OnMenuItemClickListener listener) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.title = title;
            this.iconRes = iconRes;
            this.listener = listener;
        }

    }
}
