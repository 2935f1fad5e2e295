/*
 * Runs the camera barcode scanner as a Fragment. On each resume it checks the camera permission,
 * builds a fresh CameraManager and opens it once the preview surface exists, then creates a
 * CaptureActivityHandler that drives decoding and calls back into handleDecode. handleDecode plays
 * a beep on its own thread, vibrates, marks the result points on the captured bitmap, and routes
 * the result by how the scan was requested: to a LeerQr result fragment, to a batch save that
 * resumes scanning, or back to the caller through messages posted to the capture handler. Remote
 * config flags and user preferences gate zoom, flash, beep, vibration and batch mode, and several
 * statics (flashOn, currentInstance, CameraSettings, ScreenSettings) are shared beyond one
 * instance. restartCamera replays onPause and onResume, and optionally onCreate, so those
 * lifecycle methods must stay safe to call directly.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.qrsync.QRsyncService;
import la.droid.qr.zxing.CameraManager;
import la.droid.qr.zxing.CameraSettings;
import la.droid.qr.zxing.CaptureActivityHandler;
import la.droid.qr.zxing.DecodeFormats;
import la.droid.qr.zxing.FlashController;
import la.droid.qr.zxing.InactivityTimer;
import la.droid.qr.zxing.ScreenSettings;
import la.droid.qr.zxing.ViewfinderView;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

/**
 * Registers as SurfaceHolder.Callback to learn when the preview surface is created or destroyed,
 * and as a touch listener so viewfinder touches can be fed to the pinch-zoom detector.
 */
public class ZXingScan extends Fragment implements SurfaceHolder.Callback, View.OnTouchListener {

    // Intent para especificar si la llamada es para uso interno o vino de fuera
    public static final String EXTRA_INTERNAL_USE = QrdLib.getPackagePrefix() + ".uso_interno";
    /**
     * The extra and parameter keys are prefixed with QrdLib.getPackagePrefix(), so they share one
     * namespace with the rest of the package.
     */
    public static final String EXTRA_FROM_CAMERA = QrdLib.getPackagePrefix() + ".desde_camara";
    public static final String EXTRA_GENERATE = QrdLib.getPackagePrefix() + ".generate";
    /** The editor was opened to change an xQR code's content. */
    public static final String EXTRA_XQR = QrdLib.getPackagePrefix() + ".xqr";
    /** Settings opened from the scanner go back to it, scanning or not. */
    public static final String PARAM_RETURN = QrdLib.getPackagePrefix() + ".param_return";
    public static final String PARAM_SCAN = QrdLib.getPackagePrefix() + ".param_scan";

    // Ultima instancia creada
    public static ZXingScan currentInstance = null;

    /** Si el usuario ha visto el aviso de que no tiene autofocus */
    public static final String EXTRA_NO_AUTOFOCUS_SHOWN = QrdLib.prefsName + ".no_autofocus_shown";

    /** Preferencia para usar la segunda camara */
    public static final String EXTRA_SECONDARY_CAMERA = QrdLib.prefsName + ".secondary_camera";

    /** Id del nivel de zoom */
    public static final String EXTRA_CAMERA_ZOOM = QrdLib.getPackagePrefix() + ".camera.zoom";

    /**
     * Created with capacity 5 and filled with four metadata types by the static block below.
     */
    private static final Set<ResultMetadataType> ignoredMetadataTypes = new HashSet<ResultMetadataType>(5);
    static {
        ignoredMetadataTypes.add(ResultMetadataType.ISSUE_NUMBER);
        ignoredMetadataTypes.add(ResultMetadataType.SUGGESTED_PRICE);
        ignoredMetadataTypes.add(ResultMetadataType.ERROR_CORRECTION_LEVEL);
        ignoredMetadataTypes.add(ResultMetadataType.POSSIBLE_COUNTRY);
    }

    /**
     * Records how the scan was requested. onResume sets it from the launching intent, and both
     * handleDecode and launchResultAction branch on it.
     */
    public enum Source {
        NATIVE_APP_INTENT,
        PRODUCT_SEARCH_LINK,
        ZXING_LINK,
        NONE
    }

    /**
     * This flag is static, so it is shared by every instance. onCreate and onResume reset it to
     * false, and it becomes true only after FlashController.turnOn returns without throwing.
     */
    private static boolean flashOn;

    private ImageView flashButton;
    // Boton para cambiar camara
    private ImageView switchCameraButton;

    /**
     * Set to true in onPause and back to false in onResume. onConfigurationChanged skips the
     * camera restart while it is set.
     */
    private boolean paused = false;

    /**
     * Assigned by onCreateView. It stays null if inflation threw, and in that case onResume does
     * not rebind the views.
     */
    private View rootView = null;

    private Display display = null;

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * Created lazily in initCamera, only when it is null. onPause quits it and sets it back to
     * null. launchResultAction and the batch task post their messages to whichever handler is
     * current.
     */
    private CaptureActivityHandler captureHandler;
    private ViewfinderView viewfinderView;
    /**
     * Stays null unless the launching intent asked for specific formats. It is passed to
     * CaptureActivityHandler when that handler is created.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private boolean beepEnabled;
    private boolean vibrateEnabled;
    private Source resultSource;
    private String sourceUrl;
    private String searchQuery;
    /**
     * True only when the launching intent matched one of the recognized scan requests in onResume.
     */
    private boolean hasIntentData = false;
    /**
     * The batch task's background save sets this to true. onPause clears it and requests one
     * history sync.
     */
    private boolean syncPending = false;

    private FirebaseRemoteConfig remoteConfig;

    private SharedPreferences defaultPreferences;

    private FirebaseAnalytics analytics;

    /** Prefs propias de la aplicacion */
    private SharedPreferences appPreferences;

    /** Guarda el zoom actual del usuario */
    private int zoomLevel = 0;

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. onResume uses it to decide between
     * opening the camera at once and waiting for the surface callback.
     */
    private boolean surfaceReady = false;

    /**
     * Set when onResume has to request the camera permission. The next onResume then opens the
     * camera even before a surface is reported.
     */
    private boolean pendingCameraInit = false;

    /** Lee el primer caracter de una preferencia como entero, 0 si no se puede */
    public static int parseIntPref(String key) {

        // A null preference string maps to 0.
        if (key == null) {
            return 0;
        }

        // Only the first character after trimming is kept. For example, " 2x" becomes "2" and
        // yields 2, and "12" becomes "1" and yields 1.
        key = key.trim().substring(0, 1);

        if("0".equals(key)) {
            return 0;
        }
        else if("1".equals(key)){
            return 1;
        }
        else if("2".equals(key)){
            return 2;
        }

        // Any other single character goes through Util.parseDigits. Any exception it throws falls
        // through to the final 0.
        try {
            return Util.parseDigits(key);
        }
        catch (Exception ignore) {
        }

        return 0;
    }

    public CameraManager getCameraManager(){
        return cameraManager;
    }

    private CameraManager cameraManager;

    /**
     * Starts at -1 so that the first showNextTip call increments it to 0 and shows the first tip.
     */
    private int tipIndex = -1;

    private TextView tipsText;

    /**
     * showNextTip cycles through these three tips by index modulo the array length.
     */
    public static int[] scanningTips = new int[]{
            R.string.scanning_tip_1,
            R.string.scanning_tip_2,
            R.string.scanning_tip_3
    };

    /* Fecha del escaneo, en segundos */
    private int scanTimestamp = 0;

    /**
     * Comes from the "la.droid.qr.complete" intent extra. It decides whether the returned
     * "la.droid.qr.result" holds the raw text or the unescaped display contents.
     */
    private boolean completeResult = false;

    /**
     * A value of 1 turns automatic orientation off (see isAutoOrientation). A value of 2 locks
     * portrait when automatic orientation is on. The value comes from parseIntPref, or is forced
     * to 2 when system auto-rotate is off.
     */
    private int orientation;

    /**
     * When true, onResume, onPause and onStart return early, leaving the camera and handler
     * untouched.
     */
    private boolean waitingForResult = false;

    /**
     * Holds the return value of openDriver. initCamera also uses it to decide whether the
     * switch-camera button is shown.
     */
    private boolean flashAvailable;

    /**
     * Loaded from appPreferences in onCreate. The switch button toggles it and persists it before
     * restarting.
     */
    boolean useSecondaryCamera = false;

    /**
     * True only when the "disable_zoom" remote flag is off and the user's zoom preference is on.
     */
    private boolean zoomEnabled = false;

    /**
     * Besides the normal lifecycle call, restartCamera calls this directly with null to re-read
     * preferences.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle icicle) {

        // A throw from the superclass is swallowed so that the rest of the setup still runs. This
        // matters when restartCamera re-enters this method.
        try {
            super.onCreate(icicle);
        }
        catch (Throwable ignore) {
        }

        QrdLib.applyLanguage(getActivity(), false);

        Util.log("Zxing", "onCreate");

        remoteConfig = FirebaseRemoteConfig.getInstance();

        analytics = FirebaseAnalytics.getInstance(getActivity());

        QrDroidApplication.startTimeMillis = System.currentTimeMillis();

        waitingForResult = false;

        // Loaded here because showFadeView starts this animation on whiteView.
        fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        // Each onCreate, including re-entries from restartCamera, makes this instance the one held
        // in currentInstance.
        currentInstance = this;

        // A launcher category on the intent is tracked as "ScanLauncher"; any other launch, or a
        // missing intent, is tracked as "ScanManual". Tracking failures are ignored.
        try {

            // Distingue si se abrio desde el launcher o de forma manual
            if(getActivity().getIntent() != null &&
                    getActivity().getIntent().getCategories() != null &&
                    getActivity().getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER)) {

                Util.trackFlag("ScanLauncher", true);
            }
            else {
                Util.trackFlag("ScanManual", true);
            }
        }
        catch (Exception ignore) {
        }

        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        appPreferences = getActivity().getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);

        // The flash is always assumed off after (re)creation, because restarting the preview turns
        // the light off.
        flashOn = false;

        this.zoomEnabled = !remoteConfig.getBoolean("disable_zoom") &&
                defaultPreferences.getBoolean("pref_zoom_enabled", false) ;

        this.useSecondaryCamera = appPreferences.getBoolean(EXTRA_SECONDARY_CAMERA, false);

        // When system auto-rotate is off, the stored preference is ignored and orientation is
        // forced to 2.
        if(Util.isAutoRotateOn(getActivity())) {
            orientation = parseIntPref(defaultPreferences.getString("pref_orientacion", "2"));
        }
        else {
            orientation = 2;
        }

        // mirrorMode is a static read by the camera code. The "force_frontal_automatic" remote
        // flag overrides the user preference with 2.
        if(remoteConfig.getBoolean("force_frontal_automatic")) {
            CameraSettings.mirrorMode = 2;
        }
        else {
            CameraSettings.mirrorMode = parseIntPref(defaultPreferences.getString("pref_espejo", "2"));
        }

        // With orientation 1, isAutoOrientation is false and the screen is locked to landscape.
        // With 2 and auto orientation, it is locked to portrait. Any other value, such as 0 on a
        // supported device, leaves the requested orientation unchanged.
        if(!this.isAutoOrientation()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if(this.orientation == 2){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        QrdLib.sessionCount = 1;

        // Keeps the display on while the scanner is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        QrdLib.onActivityReady(getActivity());
    }

    /** True si la ayuda disponible */
    private boolean helpEnabled = true;

    /** Establecer si la ayuda esta disponible */
    public void setHelpEnabled(boolean value) {
        // When false, the help icon click returns without opening the overlay.
        this.helpEnabled = value;
    }

    /**
     * The cast assumes the host activity is a QrDroidActivity; any other host throws
     * ClassCastException here.
     */
    private PermissionManager getPermissionManager() {
        return ((QrDroidActivity) getActivity()).getPermissionManager();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Inflation or view setup errors are swallowed, and the method then returns whatever
        // rootView holds, possibly null.
        try {

            rootView = inflater.inflate(R.layout.capture, container, false);

            initViews(rootView);
        }
        catch (Throwable ignore) {
        }

        return rootView;
    }

    /** Inicializa las vistas */
    private void initViews(View view) {

        // The crosshair preference is parsed as an integer. Any value above 0 shows the central
        // square.
        int crosshairs = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_crosshairs", "0"));

        boolean cuadradoCentral = crosshairs > 0;

        View crossHairs = view.findViewById(R.id.crosses);

        // Hay que usar INVISIBLE y no GONE
        crossHairs.setVisibility(cuadradoCentral ? View.VISIBLE : View.INVISIBLE);

        // Both callers pass rootView, so reading from the field finds the same layout as the
        // parameter.
        this.whiteView = rootView.findViewById(R.id.view_white);

        View.OnClickListener onClickEvent = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // setHelpEnabled(false) turns the help icon into a no-op.
                if(!helpEnabled) {
                    return;
                }

                ((QrDroidActivity) getActivity()).closeDrawer();

                Intent i = QrdLib.createIntentForClass(getActivity(), OverlayHelp.class);
                i.putExtra(OverlayHelp.helpKey, 1);

                // Ids de los botones ocultos, para no mostrar su ayuda
                int[] b = new int[]{0,0,0,0,0,0};
                int pos = 0;
                if(flashButton.getVisibility() != View.VISIBLE) {

                    b[pos++] = R.id.img_luz;
                    b[pos++] = R.id.help_arrow_b1;
                    b[pos++] = R.id.help_text_b1;
                }

                if(switchCameraButton.getVisibility() != View.VISIBLE) {

                    b[pos++] = R.id.img_switch;
                    b[pos++] = R.id.help_arrow_b2;
                    b[pos++] = R.id.help_text_b2;
                }

                i.putExtra(OverlayHelp.hideKey, b);
                startActivity(i);
            }
        };

        View help = view.findViewById(R.id.img_helpme);
        help.setOnClickListener(onClickEvent);

        tipsText = (TextView) view.findViewById(R.id.txt_tips);
        try {
            int color = android.R.color.darker_gray;
            tipsText.setShadowLayer(1.0f, 1.0f, 1.0f, getResources().getColor(color));
        }
        catch (Exception ignore) {
        }

        viewfinderView = (ViewfinderView) view.findViewById(R.id.viewfinder_view);

        // Cleared so that initCamera creates a new handler for the next camera session.
        captureHandler = null;

        // A new timer replaces the old one on every call, onResume included. onDestroy shuts down
        // whichever timer is current.
        inactivityTimer = new InactivityTimer(getActivity());

        flashButton = (ImageView) view.findViewById(R.id.img_luz);
        switchCameraButton = (ImageView) view.findViewById(R.id.img_switch);

        // The new choice is committed synchronously before restartCamera(false, true). That
        // restart re-runs onCreate, which reads EXTRA_SECONDARY_CAMERA back from appPreferences,
        // so the write must land first.
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useSecondaryCamera = !useSecondaryCamera;
                appPreferences.edit().putBoolean(EXTRA_SECONDARY_CAMERA, useSecondaryCamera).commit();
                restartCamera(false, true);
            }
        });

        final PackageManager pm = getActivity().getPackageManager();
        // The flash button is shown only if the device reports a camera flash, the
        // "disable_flashlight" remote flag is off, and the user preference (true by default)
        // allows it.
        boolean has_flash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        boolean flashPref = !remoteConfig.getBoolean("disable_flashlight") &&
                defaultPreferences.getBoolean("pref_mostrar_flash", true);

        if(has_flash && flashPref) {

            flashButton.setVisibility(View.VISIBLE);
            flashButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Turning the light off restarts the preview with ignoreFlash false.
                        // onPause calls FlashController.turnOff and closes the driver, and
                        // onResume leaves flashOn false, so the light is not relit.
                        if(flashOn) {
                            try {
                                // Para apagar el flash se reinicia la camara
                                restartPreview(false);
                            }
                            catch (Exception ex){

                                Util.logException("ZXing", "flash off", ex);
                            }
                        }
                        else {
                            try {
                                // flashOn is set only after turnOn returns. A failure leaves the
                                // button unselected.
                                FlashController.turnOn(cameraManager.camera);
                                flashOn = true;
                            }
                            catch (Exception ex){

                                Util.logException("ZXingScan", "Can't turn on the flash", ex);
                            }
                        }

                        // The selected state mirrors flashOn after either branch.
                        flashButton.setSelected(flashOn);
                    }
                    catch (Exception ex) {
                        Util.logException("ZXing", "flash", ex);
                    }
                }
            });

        }
        else {

            flashButton.setVisibility(View.GONE);
        }

        // onResume takes the preview holder from this view and registers the surface callbacks on
        // it.
        surfaceView = (SurfaceView) view.findViewById(R.id.preview_view);
    }

    private SurfaceView surfaceView;

    /** Para pasar el resultado desde QrDroidActivity */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Lo paso al padre
        getActivity().setResult(resultCode, data);
    }

    /**
     * Automatic orientation needs both an orientation other than 1 and
     * Preferencias.isDeviceSupported().
     */
    public boolean isAutoOrientation() {

        return 1 != this.orientation &&
            Preferencias.isDeviceSupported();
    }

    /**
     * Reinicia la camara
     * @param ignoreFlash - Si hay que volver a encender el flash si estaba encendido
     */
    public void restartPreview(boolean ignoreFlash) {
        // restartCamera synchronizes on the same monitor again. Java monitors are reentrant, so
        // the nested lock does not block.
        synchronized (this) {
            this.restartCamera(ignoreFlash, false);
        }
    }

    /**
     * When solo is true, onCreate is also re-run between pause and resume, which reloads the
     * preferences it reads, such as the camera choice.
     */
    public void restartCamera(boolean ignoreFlash, boolean solo) {

        synchronized (this) {

            // The flash state is captured first because both onPause and onResume leave flashOn
            // false.
            boolean flash = flashOn;

            onPause();

            Util.log("Zxing", "restartCamera after onPause");

            if(solo) {

                Util.log("Zxing", "restartCamera onCreate");

                onCreate(null);
            }

            Util.log("Zxing", "restartCamera after onResume");

            // onResume builds a new CameraManager and reopens the driver, or waits for the surface
            // callback.
            onResume();

            // A true ignoreFlash here means "keep the light as it was". For example,
            // onConfigurationChanged calls restartPreview(true), so a lit flash is turned back on
            // after rotation, while the flash button calls restartPreview(false) to turn it off.
            if(ignoreFlash && flash) {

                FlashController.turnOn(cameraManager.camera);
                flashOn = true;
                flashButton.setSelected(flashOn);
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {

        super.onResume();

        paused = false;

        Util.log("Zxing", "onResume");

        QrdLib.applyLanguage(getActivity(), false);

        analytics.setCurrentScreen(getActivity(), "Scan~Zxing", null);

        if(getActivity() == null || getActivity().isFinishing()) {

            Util.log("Zxing", "onResume: isFinishing");
            return;
        }

        // While a result is awaited, the camera is not reopened.
        if(waitingForResult) {

            Util.log("Zxing", "onResume: isWaitingForResult");
            return;
        }

        // Sin permiso de camara se pide y se inicia la camara al volver
        try {
            // Without the permission, it is requested and pendingCameraInit makes the next resume
            // open the camera. Exceptions from the permission manager are swallowed and setup
            // continues.
            if(!getPermissionManager().hasPermission(PermissionManager.Permissions.CAMERA)) {

                getPermissionManager().requestPermission(PermissionManager.Permissions.CAMERA, false);

                this.pendingCameraInit = true;
                return;
            }
        }
        catch (Throwable ignore) {
        }

        if(null != rootView) {

            Util.log("Zxing", "onResume: null != view");

            // Views and listeners are rebound on every resume, which also resets captureHandler
            // and replaces the inactivity timer.
            this.initViews(rootView);
        }

        // Hides the white overlay that showFadeView left visible after a single result.
        this.whiteView.setVisibility(View.GONE);

        // A new CameraManager is built on every resume. onPause has already closed the previous
        // driver.
        cameraManager = new CameraManager(getActivity(), this.isAutoOrientation());
        viewfinderView.setCameraManager(cameraManager);

        // Pinch zoom needs ScaleGestureDetector, which requires API level 8. The detector only
        // exists when zoom is enabled.
        if(zoomEnabled && Build.VERSION.SDK_INT >= 8) {

            this.scaleDetector = new ScaleGestureDetector(getActivity(), new PinchZoomListener());
            viewfinderView.setOnTouchListener(this);
        }

        final PackageManager pm = getActivity().getPackageManager();

        if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {

            Util.showCameraHint(appPreferences, getActivity());
        }

        // These statics tell the camera code the current display rotation and whether to follow
        // it.
        if(this.isAutoOrientation()) {

           ScreenSettings.rotation = CameraManager.getDisplayRotation(getActivity());
           CameraSettings.autoOrientation = true;
        }
        else {

            CameraSettings.autoOrientation = false;
        }

        this.flashOn = false;

        SurfaceHolder surfaceHolder = this.surfaceView.getHolder();
        // If the surface already exists, the camera opens now. If not, it opens here only when a
        // permission request was pending; otherwise surfaceCreated opens it. The callback is
        // registered in both of those cases.
        if(this.surfaceReady) {

            this.initCamera(surfaceHolder, true);
            Util.log("Zxing", "onResume: hasSurface");
        }
        else {

            if(this.pendingCameraInit){

                Util.log("Zxing", "onResume: no surface - initCamera");

                this.initCamera(surfaceHolder, true);
                this.pendingCameraInit = false;
            }

            // Se avisa cuando se cree la superficie
            surfaceHolder.addCallback(this);
            // Push buffers were required for camera preview surfaces on older Android versions;
            // newer versions ignore the setting.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            Util.log("Zxing", "onResume: no surface");
        }

        // The remote flag overrides the user's beep preference, which defaults to true. The
        // vibration setting below follows the same rule.
        if(remoteConfig.getBoolean("disable_beep")) {

            this.beepEnabled = false;
        }
        else {

            this.beepEnabled = defaultPreferences.getBoolean("pref_beep", true);
        }

        if(remoteConfig.getBoolean("disable_vibrate")) {

            this.vibrateEnabled = false;
        }
        else {

            this.vibrateEnabled = defaultPreferences.getBoolean("pref_vibrate", true);
        }

        Intent intent = getActivity().getIntent();

        // Both values are read null-safely, so a missing intent simply falls into the final else
        // branch.
        String action = null == intent ? null : intent.getAction();
        String dataString = null == intent ? null : intent.getDataString();

        Util.log("Zxing", "onResume: intent?");

        if (intent != null && action != null) {
            // An explicit scan action reads the requested formats from the intent and later
            // returns the result to the caller.
            if (action.equals("com.google.zxing.client.android.SCAN") || action.equals("la.droid.qr.scan")) {

                // Scan the formats the intent requested, and return the result to the calling activity.
                resultSource = Source.NATIVE_APP_INTENT;
                decodeFormats = DecodeFormats.fromIntent(intent);

                completeResult = intent.getBooleanExtra("la.droid.qr.complete", false);

                hasIntentData = true;
            }
            else if (dataString != null &&
                    dataString.contains("http://www.google") &&
                    dataString.contains("/m/products/scan")) {

                // Scan only products and send the result to mobile Product Search.
                resultSource = Source.PRODUCT_SEARCH_LINK;
                sourceUrl = dataString;
                decodeFormats = DecodeFormats.PRODUCT_FORMATS;
                hasIntentData = true;
            }
            else if (dataString != null &&
                    (dataString.startsWith("http://la.droid.qr.zxing.zxing.appspot.com/scan") ||
                            dataString.startsWith("http://scanner.example/scan") ||
                            dataString.startsWith("http://www.scanner.example/scan")||
                            dataString.startsWith("http://scanner-mobile.example/scan") ||
                            dataString.startsWith("http://www.scanner-mobile.example/scan"))) {

                // Scan formats requested in query string (may be "all"), and return the result to the calling activity.
                resultSource = Source.ZXING_LINK;
                sourceUrl = dataString;
                Uri inputUri = Uri.parse(sourceUrl);
                searchQuery = inputUri.getQueryParameter("q");
                if(null == searchQuery || searchQuery.length() == 0){
                    searchQuery = inputUri.getQueryParameter("ret");
                }

                decodeFormats = DecodeFormats.fromUri(inputUri);
                hasIntentData = true;
            }
            else {
                resultSource = Source.NONE;
                decodeFormats = null;
                hasIntentData = false;
            }

            // The character set is read for every intent that has an action, including the NONE
            // case.
            characterSet = intent.getStringExtra("CHARACTER_SET");
        }
        else {
            resultSource = Source.NONE;
            decodeFormats = null;
            characterSet = null;
            hasIntentData = false;
        }

        Util.log("Zxing", "onResume: END");
    }

    /** Imagen que se superpone para dar mejor sensacion, efecto flash */
    private View whiteView;

    /** Animacion de aparicion de la vista blanca */
    private Animation fadeInAnimation;

    /**
     * Plays the white fade-in over the preview. It does nothing until initViews has found
     * whiteView.
     */
    public void showFadeView() {

        if(null != whiteView){

            whiteView.startAnimation(fadeInAnimation);
            whiteView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        Util.log("ZXingScan", "onPause");

        paused = true;

        // Sincroniza el historial si se guardaron lecturas en modo lote
        if(syncPending) {
            syncPending = false;
            QRsyncService.sendFiles(getContext().getApplicationContext(), SyncUtil.Files.HISTORY, true);
        }

        if(waitingForResult) {

            Util.log("ZXingScan","isWaitingForResult");
            return;
        }

        // The current zoom is saved so that applySavedZoom restores it when the camera next opens.
        if(this.zoomEnabled) {
            defaultPreferences.edit().putInt(EXTRA_CAMERA_ZOOM, zoomLevel).commit();
        }

        if(null != captureHandler) {

            Util.log("ZXingScan", "handler != null");

            // The capture handler is stopped before the camera driver is closed, so decoding is no
            // longer using the camera when it is released.
            captureHandler.quitSynchronously();
            captureHandler = null;
        }

        if(null != cameraManager) {

            Util.log("ZXingScan", "null != cameraManager");

            // The light is switched off before the driver closes.
            FlashController.turnOff(cameraManager.camera);
            cameraManager.closeDriver();
        }
    }

    @Override
    public void onDestroy() {

        if (inactivityTimer != null) {

            inactivityTimer.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Returns true when the key was consumed here.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {

        // Focus and camera keys are always consumed.
        if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Se consumen las teclas de enfoque y camara
            return true;
        }
        else if(this.zoomEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){

            // Volume keys move the zoom one step and are consumed even at a limit. Going down
            // stops at 1, so zoomLevel 1 stays at 1. Going up stops at getMaxZoom().
            if(null != this.cameraManager && zoomLevel > 1) {

                zoomLevel--;
                cameraManager.setZoom(zoomLevel);
            }

            return true;
        }
        else if(this.zoomEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_UP){

            if(null != this.cameraManager && zoomLevel < cameraManager.getMaxZoom()) {

                zoomLevel++;
                cameraManager.setZoom(zoomLevel);
            }

            return true;
        }
        else{

            // Any other key is delegated to QrdLib.handleKeyDown, and its answer is returned
            // unchanged.
            boolean returnValue = QrdLib.handleKeyDown(getActivity(),keyCode, event);

            if (!returnValue) {

                return false;
            }

            return true;
        }
    }

    @SuppressLint("NewApi") @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        QrdLib.applyLanguage(getActivity(), false);

        // While paused, the language is still reapplied but the camera is left closed.
        if(paused) {
            return;
        }

        // Only with automatic orientation is the rotation updated and the preview restarted.
        // Passing true keeps a lit flash on across the restart.
        if(this.isAutoOrientation()) {

            ScreenSettings.rotation = CameraManager.getDisplayRotation(getActivity());
            this.restartPreview(true);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Util.log("Zxing", "surfaceCreated");

        try{

            // The guard stops a second callback for the same surface from opening the camera
            // twice. Errors while opening are swallowed.
            if(!surfaceReady) {

                this.surfaceReady = true;
                this.initCamera(holder, true);
            }
        }
        catch (Exception ignored){
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder){

        Util.log("Zxing", "surfaceDestroyedsurface");
        // Cleared so that the next onResume waits for a new surface before opening the camera.
        this.surfaceReady = false;
    }

    /**
     * A valid barcode has been found, so give an indication of success.
     *
     * @param rawResult The contents of the barcode.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {

        // Seconds since the epoch, cast to int. History saves and the LeerQr arguments reuse this
        // value.
        scanTimestamp = (int) (System.currentTimeMillis() / 1000);

        // Distingo entre desde launcher y uso manual
        Intent launchIntent = getActivity().getIntent();
        // Found scans are tracked separately for launcher starts and manual starts, matching the
        // split made in onCreate.
        if(launchIntent != null && launchIntent.getCategories() != null &&
                launchIntent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {

            Util.trackEvent("ScanLauncher");
            Util.trackFlag("ScanLauncherFound", true);
        }
        else {

            Util.trackEvent("ScanManual");
            Util.trackFlag("ScanManualFound", true);
        }

        try {

            inactivityTimer.onActivity();
            if (beepEnabled) {

                // El sonido se reproduce en un hilo aparte
                Thread soundThread = new Thread() {

                    @Override
                    public void run() {

                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                        super.run();

                        MediaPlayer mediaPlayer = null;
                        try {

                            // If getActivity() is null or the player cannot be built, the thread
                            // ends silently without sound.
                            mediaPlayer = createBeepPlayer(getActivity().getApplicationContext(), appPreferences);
                        }
                        catch (Throwable ignore) {
                            return;
                        }

                        try {
                            if(null != mediaPlayer) {

                                mediaPlayer.start();
                            }
                        }
                        catch (Exception ignore) {
                        }
                        catch (Throwable ignore) {
                        }
                    }
                };

                // Priority 9, on Java's scale of 1 to 10, is just below the maximum.
                soundThread.setPriority(9);
                soundThread.start();
            }

            if (vibrateEnabled) {

                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 300 milliseconds.
                vibrator.vibrate(300L);
            }

            // Without a captured bitmap, drawing and the request-specific routing are skipped and
            // the result goes straight to dispatchResult.
            if (barcode == null) {

                dispatchResult(rawResult, null);
            }
            else {

                drawResultPoints(barcode, rawResult);

                // NATIVE_APP_INTENT and PRODUCT_SEARCH_LINK always reply to the requester.
                // ZXING_LINK replies only when a reply template was found. NONE uses the normal
                // in-app flow. Any exception in this block is swallowed.
                switch (resultSource) {

                    case NATIVE_APP_INTENT:
                    case PRODUCT_SEARCH_LINK:
                        launchResultAction(rawResult, barcode);
                        break;

                    case ZXING_LINK:
                        if (searchQuery == null) {
                            dispatchResult(rawResult, barcode);
                        }
                        else {
                            launchResultAction(rawResult, barcode);
                        }
                        break;

                    case NONE:
                        dispatchResult(rawResult, barcode);
                        break;
                }
            }
        }
        catch (Exception ignore) {
        }
    }

    /** Dibuja sobre la imagen el borde y los puntos del codigo leido */
    private void drawResultPoints(Bitmap barcode, Result rawResult) {

        ResultPoint[] points = rawResult.getResultPoints();

        // Nothing is drawn when the result carries no points.
        if (points != null && points.length > 0) {

            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();

            paint.setColor(getResources().getColor(R.color.result_image_border));
            paint.setStrokeWidth(3.0f);
            paint.setStyle(Paint.Style.STROKE);
            // The 3-pixel stroke is inset by 2 pixels so it stays inside the bitmap. For example,
            // a 200 by 100 bitmap gets a rectangle from (2,2) to (198,98).
            Rect border = new Rect(2, 2, barcode.getWidth() - 2, barcode.getHeight() - 2);
            canvas.drawRect(border, paint);

            paint.setColor(getResources().getColor(R.color.result_points));

            // Two points mark one scan line, drawn as a single stroke 4 pixels wide.
            if (points.length == 2) {

                paint.setStrokeWidth(4.0f);
                drawResultLine(canvas, paint, points[0], points[1]);

            }
            else if (points.length == 4 && (rawResult.getBarcodeFormat().equals(BarcodeFormat.UPC_A))
                    || rawResult.getBarcodeFormat().equals(BarcodeFormat.EAN_13)) {

                // Hacky special case -- draw two lines, for the barcode and metadata
                drawResultLine(canvas, paint, points[0], points[1]);
                drawResultLine(canvas, paint, points[2], points[3]);

            }
            else {
                // Any other point count, such as 3 or 5, is drawn as individual 10-pixel dots.
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    canvas.drawPoint(point.getX(), point.getY(), paint);
                }
            }
        }
    }

    private static void drawResultLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b) {
        canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
    }

    /**
     * The "disable_batch_scan" remote flag forces single-result handling whatever the preference
     * says. Otherwise the batch preference, which defaults to false, decides.
     */
    private void dispatchResult(Result rawResult, Bitmap barcode) {

        if(remoteConfig.getBoolean("disable_batch_scan")) {

            handleSingleResult(rawResult);
            return;
        }

        boolean batchScan;

        batchScan = defaultPreferences.getBoolean("pref_batch_scan", false);

        if(batchScan) {

            startBatchTask(rawResult);
        }
        else {

            handleSingleResult(rawResult);
        }
    }

    /** Guarda la lectura en el historial y sigue escaneando */
    private class BatchScanTask extends AsyncTask {

        /**
         * Built on the UI thread in onPreExecute and used later by the background save for the
         * display contents.
         */
        private ResultHandler resultHandler;
        private Result rawResult;
        private com.google.zxing.Result copiedResult;

        public BatchScanTask(Result result) {

            this.rawResult = result;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // The copy keeps only the text and format, with no raw bytes or points, which is
            // enough to pick the result type for the toast title.
            copiedResult = new com.google.zxing.Result(rawResult.getText(), null, null, rawResult.getBarcodeFormat());
            resultHandler = ResultHandlerFactory.makeResultHandler(getActivity(), copiedResult);
            Util.showToast(getActivity(), getString(resultHandler.getDisplayTitle()), Toast.LENGTH_SHORT);

            if(null != captureHandler) {

                // Scanning resumes 2000 milliseconds later through a restart_preview message,
                // while the save runs in the background. If no handler exists, scanning does not
                // restart here.
                captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 2000);
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // Forwards to saveInBackground, casting the parameter array to Void[]. startBatchTask
            // passes an empty Void array.
            return saveInBackground((Void[]) params);
        }

        protected Void saveInBackground(Void... params) {

            try{
                // The record uses the raw text, the handler's display contents, the format name
                // and the decode timestamp.
                QrdLib.recordHistory(
                        getActivity(),
                        rawResult.getText(),
                        resultHandler.getDisplayContents().toString(),
                        true,
                        rawResult.getBarcodeFormat().toString(),
                        scanTimestamp,
                        false);

                // Set only when recordHistory returns normally. A failed save leaves no sync
                // pending. onPause reads the flag on the UI thread.
                syncPending = true;
            }
            catch (Exception ignore) {
            }

            return null;
        }
    }

    private void startBatchTask(Result rawResult) {

        Util.executeTask(new BatchScanTask(rawResult), new Void[0]);
    }

    /**
     * Opens the LeerQr fragment for one result, after showing the white fade over the preview.
     */
    private void handleSingleResult(Result result) {

        showFadeView();

        // Committed synchronously so the flag is stored before the result fragment is opened.
        appPreferences.edit().putBoolean(LeerQr.PERFORM_AUTO_ACTION, true).commit();

        final LeerQr secondFragment = new LeerQr();
        Bundle arguments = new Bundle();

        arguments.putString(LeerQr.KEY_DATA_READ, result.toString());
        arguments.putInt(LeerQr.KEY_DATE_TIME, scanTimestamp);
        arguments.putString(LeerQr.KEY_CODE_TYPE, result.getBarcodeFormat().toString());
        arguments.putInt(LeerQr.KEY_BUTTON_SCAN, 1);
        // Each result is passed as a Bundle argument rather than through fields.
        arguments.putInt(LeerQr.KEY_HIGHLIGHT_TAB, -1);

        // The internal-use flag is copied from the launching intent. Bundle.getBoolean gives false
        // when the extra is absent.
        if(getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {

            arguments.putBoolean(EXTRA_INTERNAL_USE, getActivity().getIntent().getExtras().getBoolean(EXTRA_INTERNAL_USE));
        }

        ((QrDroidActivity) getActivity()).openFragment(secondFragment, arguments, LeerQr.class.getName());
    }

    /** Crea el reproductor del pitido, o null si no se puede o el volumen es 0 */
    public static MediaPlayer createBeepPlayer(Context context, SharedPreferences appPreferences) {

        float volume;
        MediaPlayer mediaPlayer;
        int beepId;
        try {
            volume = Util.getBeepVolume(context);
            // A volume of exactly 0 returns null before any player is created, so no sound plays.
            if(0.0f == volume) {

                return null;
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Each beep gets its own player, which releases itself after playing once.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Each beep gets its own player, so it is released once it has played.
                    mp.release();
                }
            });

            // A beep item of 0 means a system sound stored as a URI string. Any other value
            // selects a bundled raw resource, and the default is 1.
            beepId = appPreferences.getInt("la.droid.qr.BEEP_ITEM", 1);
        }
        catch (Exception ignore) {
            return null;
        }

        Uri builtInBeep = null;
        AssetFileDescriptor file = null;

        if(beepId == 0) {

            // Sonido del sistema guardado como uri
            try {
                String builtInUrl = appPreferences.getString("la.droid.qr.BEEP_BUILT_IN", null);
                // Without a stored URI there is nothing to play, so null is returned.
                if(null == builtInUrl) {

                    return null;
                }
                builtInBeep = Uri.parse(builtInUrl);
            }
            catch (Exception ignore) {
                return null;
            }
        }
        else {
            try {
                // The array from getBeepRawIds is indexed by the beep item itself. An index
                // outside the array throws and returns null.
                Integer[] beeps = SelectBeep.getBeepRawIds(context, beepId);
                file = context.getResources().openRawResourceFd(beeps[beepId]);
            }
            catch (Exception ignore) {
                return null;
            }
        }

        // Holds the player to return. Any failure while loading or preparing replaces it with
        // null.
        MediaPlayer returnPlayer = mediaPlayer;
        try {

            if(null != file){

                // Raw resources are read through the descriptor's start offset and length. The
                // descriptor is closed once the player has taken the source.
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            }
            else if(null != builtInBeep) {

                mediaPlayer.setDataSource(context, builtInBeep);
            }

            mediaPlayer.setVolume(volume, volume);
            // Prepares synchronously. handleDecode only calls this from its sound thread.
            mediaPlayer.prepare();
        }
        catch (Exception ignore) {

            returnPlayer = null;
        }

        return returnPlayer;
    }

    /**
     * Guarda la lectura y devuelve el resultado segun el origen de la llamada.
     *
     * @param rawResult The contents and format of the barcode.
     */
    private void launchResultAction(Result rawResult, Bitmap barcode) {

        // Builds the handler from the full result, whose display contents feed every reply below.
        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(getActivity(), rawResult);

        // Saving happens only when a bitmap was captured. The third value "1" becomes true in
        // SaveResultTask.
        if (barcode != null) {

            String displayResult;

            displayResult = resultHandler.getResult().getDisplayResult();

            try{

              Util.executeTask(new SaveResultTask(), new String[]{rawResult.getText().toString(), displayResult, "1",
                      rawResult.getBarcodeFormat().toString()});
            }
            catch (Exception ignore) {
            }
        }

        // The reply intent reuses the launching intent's action and always carries the raw text in
        // SCAN_RESULT.
        if (resultSource == Source.NATIVE_APP_INTENT) {

            // Hook up the button leading back to the app
            Intent intent = new Intent(getActivity().getIntent().getAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra("SCAN_RESULT", rawResult.toString());

            // With completeResult, the raw text is returned. Otherwise, escaped colons and
            // semicolons in the display contents are unescaped, double-backslash forms first. For
            // example, text a\\:b becomes a:b. If the single-backslash replacement ran first, it
            // would leave a\:b, which the double-backslash pass could no longer match.
            if(completeResult) {

                intent.putExtra("la.droid.qr.result", rawResult.toString());
            }
            else{

                // Se quitan los escapes de ':' y ';'
                intent.putExtra("la.droid.qr.result",
                        resultHandler.getDisplayContents().toString()
                .replace("\\\\:", ":")
                .replace("\\\\;", ";")
                .replace("\\:", ":")
                .replace("\\;", ";"));
            }

            intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());

            // The intent is posted to the capture handler with no delay as a return_scan_result
            // message, and the handler delivers it to the caller.
            Message message = Message.obtain(captureHandler, R.id.return_scan_result);
            message.obj = intent;
            captureHandler.sendMessageDelayed(message, 0);

        }
        else if (resultSource == Source.PRODUCT_SEARCH_LINK) {

            // Reformulate the URL which triggered us into a query, so that the request goes to the same
            // TLD as the scan URL.
            Message message = Message.obtain(captureHandler, R.id.launch_product_query);
            // Everything before the last "/scan" is kept, and the display contents are appended as
            // the q parameter. For example, .../m/products/scan becomes
            // .../m/products?q=CONTENT&source=la.droid.qr.zxing.zxing.
            int end = sourceUrl.lastIndexOf("/scan");
            String productReplyUrl = sourceUrl.substring(0, end) + "?q=" + resultHandler.getDisplayContents().toString() + "&source=la.droid.qr.zxing.zxing";
            message.obj = productReplyUrl;
            captureHandler.sendMessageDelayed(message, 0);

        }
        else if (resultSource == Source.ZXING_LINK) {
            // Replace the {CODE} holder with the content of the scan result
            String returnUrl = searchQuery.replace("{CODE}", URLEncoder.encode(resultHandler.getDisplayContents().toString()));
            // The filled-in reply URL is posted to the capture handler as a launch_product_query
            // message.
            Message message = Message.obtain(captureHandler, R.id.launch_product_query);
            message.obj = returnUrl;
            captureHandler.sendMessageDelayed(message, 0);
        }
    }

    /** Guarda la lectura en el historial */
    private class SaveResultTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Forwards to runSave, casting the parameter array to String[].
            return runSave((String[]) params);
        }

        protected Integer runSave(String... rawTexts) {

            try{
                // The parameters are read in fixed order: raw text, display text, the "1" flag,
                // then the format name. Errors are ignored and 0 is always returned.
                QrdLib.recordHistory(
                        getActivity(),
                        rawTexts[0],
                        rawTexts[1],
                        "1".equals(rawTexts[2]),
                        rawTexts[3],
                        scanTimestamp,
                        true);
            }
            catch (Exception ignore) {
            }

            return 0;
        }
    }

    /**
     * Abre la camara. Si falla la primera vez se libera y se reintenta;
     * si vuelve a fallar se muestra un dialogo de error.
     */
    private void initCamera(SurfaceHolder surfaceHolder, boolean first) {

        try {
            // Opens the camera on the given surface, using the secondary camera when that choice
            // is set.
            this.flashAvailable = cameraManager.openDriver(surfaceHolder, useSecondaryCamera);
            this.switchCameraButton.setVisibility(this.flashAvailable ? View.VISIBLE : View.GONE);
        }
        catch (Exception ioe){

            // On the first failure, onPause releases the handler and driver, and the open is tried
            // once more with first set to false. A second failure shows the error dialog, whose
            // actions open the about screen or finish the activity.
            if(first){

                try {
                    this.onPause();
                }
                catch (Exception ignored) {
                }

                this.initCamera(surfaceHolder, false);
            }
            else{

                Util.showCameraErrorDialog(getActivity(), new Runnable(){

                    @Override
                    public void run() {

                        ((QrDroidActivity) getActivity()).showAbout();
                    }
                }, new Runnable(){

                    @Override
                    public void run() {

                        if(getActivity() != null && !getActivity().isFinishing()){

                            try{
                                getActivity().finish();
                            }
                            catch (Exception ignore) {
                            }
                        }
                    }
                });
            }

            // Returns without creating a capture handler, so no decoding starts after a failed
            // open.
            return;
        }
        try {
            // A handler is created only when none exists, so reopening on the same session does
            // not start a second one.
            if(null == captureHandler) {

                captureHandler = new CaptureActivityHandler(this, decodeFormats, characterSet, cameraManager);
            }
        }
        catch (Exception ignore) {
        }
        try {

            // Zoom errors are swallowed so they cannot undo a successful camera open.
            this.applySavedZoom();
        }
        catch (Exception ignore){
        }
    }

    private void applySavedZoom() {

        // With zoom disabled, the camera keeps its own zoom and zoomLevel stays unchanged.
        if(!this.zoomEnabled) {

            return;
        }

        int cameraMaxZoom = cameraManager.getMaxZoom();

        // Por defecto se pondra en 1/4 del total
        this.zoomLevel = defaultPreferences.getInt(EXTRA_CAMERA_ZOOM, cameraMaxZoom / 4);

        // Values below 1 become 0. Values above the maximum are clamped when the maximum is
        // positive. For example, a saved 99 with a maximum of 60 becomes 60.
        if(this.zoomLevel < 1) {
            this.zoomLevel = 0;
        }
        else if(this.zoomLevel > cameraMaxZoom && cameraMaxZoom > 0) {
            this.zoomLevel = cameraMaxZoom;
        }

        cameraManager.setZoom(this.zoomLevel);
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    @Override
    public void onStart() {

        super.onStart();

        if(waitingForResult) {

            return;
        }

        // Skipped while a result is awaited, as in onResume.
        Util.notifyContext((Context) getActivity());
    }

    /** Muestra el siguiente tip */
    public void showNextTip() {

        try {
            tipIndex++;
            // Tips show only when the crosshair preference is "0", and only while tipIndex is
            // below 6. So six calls show tips 0, 1, 2, 0, 1, 2, and later calls change nothing.
            // Errors are swallowed.
            if ("0".equals(defaultPreferences.getString("pref_crosshairs", "0")) &&
                    tipIndex < (scanningTips.length * 2)) {

                tipsText.setText(scanningTips[tipIndex % scanningTips.length]);
                tipsText.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                tipsText.setVisibility(View.VISIBLE);
            }
        }
        catch (Throwable ignore) {
        }
    }

    /** Oculta el tip */
    public void hideTip() {
        // The fade-out plays only if the tip is currently visible.
        if (tipsText.getVisibility() == View.VISIBLE) {
            tipsText.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            tipsText.setVisibility(View.GONE);
        }
    }

    @TargetApi(8)
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches are passed on only once both the detector and a camera exist. Otherwise the
        // event is not consumed.
        if(this.scaleDetector != null && this.cameraManager != null) {
            return this.scaleDetector.onTouchEvent(event);
        }
       return false;
    }

    /**
     * Created in onResume only when zoom is enabled on API level 8 or higher.
     */
    private ScaleGestureDetector scaleDetector;

    /** Permite hacer un pinch zoom */
    @TargetApi(8)
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        @TargetApi(8)
        public boolean onScale(ScaleGestureDetector detector) {

            // Each scale callback moves exactly one zoom step, whatever the factor's size. A
            // factor above 1 zooms in up to the maximum; otherwise it zooms out, but not below 1.
            if(detector.getScaleFactor() > 1){

                // Hacer zoom
                if(zoomLevel < cameraManager.getMaxZoom()) {

                    zoomLevel++;
                    cameraManager.setZoom(zoomLevel);
                }
            }
            else{

                if(zoomLevel > 1) {

                    zoomLevel--;
                    cameraManager.setZoom(zoomLevel);
                }
            }

            // Returning true lets the detector measure the next factor from the current span, so
            // each callback compares against the last one.
            return true;
        }
    }

}
