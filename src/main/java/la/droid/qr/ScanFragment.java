/*
 * Runs the camera scanning screen on an InigmaSDK instance, which reports back through the
 * SDK.Observer callbacks OnDecode and OnError. onCreate builds and licenses the SDK. onCreateView
 * and bindViews wire the preview and the buttons. onResume reads the launching intent into source
 * and starts the camera through restartScan and setupCamera, and onPause or a decode stops it
 * through stopScan. A decoded code goes to one of three places: a reply to the calling app or link
 * (handleIntentResult), the result screen (openResultScreen), or a background history record in
 * batch mode that restarts scanning when it finishes. The touch, key and button handlers share the
 * zoom level, flash and camera-side fields, and every setupCamera call applies them again.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.SDK;

import java.net.URLEncoder;

import la.droid.qr.comun.BundleUtil;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.inigma.CameraPreviewHandler;
import la.droid.qr.inigma.InigmaSDK;
import la.droid.qr.qrsync.QRsyncService;
import la.droid.qr.zxing.CameraManager;
import la.droid.qr.zxing.DecodeFormats;
import la.droid.qr.zxing.ScreenSettings;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ScanFragment extends Fragment implements View.OnTouchListener, SDK.Observer {

    /**
     * Stays null if the constructor throws in onCreate. onCreateView then skips wiring the
     * preview, and onTouch and handleKeyDown check it before use.
     */
    private InigmaSDK inigma = null;
    /**
     * Passed to start2 on every setupCamera. The switch button flips it and restarts the camera.
     */
    boolean frontCamera = false;
    /**
     * Holds the torch state the flash button last requested. setupCamera passes it to start2 as 1
     * or 0, and only when its batchMode argument is true.
     */
    protected boolean flashOn = false;
    private TextView tipsView;

    private Animation fadeInAnimation;
    private View whiteView;
    /**
     * Gates the tips thread: restartScan starts it and stopScan interrupts it only while this is
     * true. bindViews sets it to the opposite of the crosses' visibility.
     */
    private boolean crosshairsVisible = true;

    private SharedPreferences defaultPrefs, appPrefs;
    private FirebaseAnalytics analytics;
    private RelativeLayout scanLayout;

    private Thread tipsThread;
    private String linkUrl, returnUrl;
    private FirebaseRemoteConfig remoteConfig;
    private ImageView flashButton;
    private View rootView;
    /**
     * Seconds since the epoch truncated to int, stamped in OnDecode and passed to the result
     * screen and to history records; for example 12,345,678 ms becomes 12345.
     */
    private int scanTime = 0;
    /**
     * Chosen in onResume from the activity intent. OnDecode switches on it to decide where the
     * decoded text goes.
     */
    private ZXingScan.Source source;
    /**
     * Executed on tipsThread. Any exception is swallowed so a failing tip cannot kill that
     * background thread.
     */
    private Runnable tipsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                animateTips();
            } catch (Exception e) {
            }
        }
    };
    private boolean beepEnabled = false;
    private boolean vibrateEnabled = false;
    private boolean hasExternalSource = false;
    /**
     * Reset to true on every onResume. OnError clears it on the first generic error, so only one
     * automatic camera restart is tried before giving up.
     */
    protected boolean firstAttempt = true;
    /**
     * Set after a batch history record is written. onPause clears it and pushes the history file
     * through QRsyncService once, not once per scan.
     */
    private boolean historyPending = false;
    private ImageView switchButton;
    /**
     * Camera zoom step, kept between 1 and the bound returned by getCameraState. It is loaded from
     * appPrefs when zoom is enabled and saved back in every onPause.
     */
    private int zoomLevel = 1;
    private boolean zoomEnabled = false;

    /**
     * Read from the la.droid.qr.complete extra. When true the caller receives the raw contents
     * instead of the unescaped display contents.
     */
    private boolean completeExtra = false;

    /**
     * Read by onConfigurationChanged so that a rotation while paused does not restart the camera.
     */
    private boolean paused = false;
    /**
     * appPrefs key under which zoomLevel is kept between sessions.
     */
    public static final String zoomPrefKey = QrdLib.getPackagePrefix() + ".camera.zoom";
    private boolean helpEnabled = true;
    private int engineMode;
    private ScaleGestureDetector zoomDetector;
    /**
     * This class sets it in onResume and clears it in onPause, so it points at the foreground
     * scanner only between those two calls.
     */
    public static ScanFragment current;

    /**
     * If anything in SDK construction or licensing throws, the catch block logs an analytics
     * event, rewrites the engine preferences, finishes the activity and starts QrDroidActivity
     * again, so the new activity reads the rewritten preference.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QrdLib.applyLanguage(getActivity(), false);

        Util.log("iNigma", "onCreate");
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        this.analytics = FirebaseAnalytics.getInstance(getActivity());
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        this.appPrefs = getActivity().getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
        this.fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

        // Records once that the scanner has opened; later launches skip the write.
        if (!appPrefs.getBoolean("la.droid.qr.inigma_opened_once", false)) {
            appPrefs.edit().putBoolean("la.droid.qr.inigma_opened_once", true).commit();
        }
        // Zoom needs both the remote flag off and the user preference on. The value is fixed for
        // the fragment's life because onCreateView reads it only once.
        zoomEnabled = !remoteConfig.getBoolean("disable_zoom") && this.defaultPrefs.getBoolean("pref_zoom_enabled", false);

        // Keeps the display awake while the camera preview runs.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {

            this.inigma = new InigmaSDK(getActivity(), this);

            // SDK is not yet licensed
            if (!this.inigma.isLicensed()) {
                Util.log("Inigma", "License is NOT valid, acquiring");
                try {
                    // A failed acquisition is ignored so construction continues. The following log
                    // line reports the resulting license and activation state.
                    this.inigma.acquireLicense();
                } catch (Exception e) {
                }
            }

            Util.log("Inigma", "License is valid: " + inigma.isLicensed() + " / temp: " + inigma.isActivated());

        } catch (Throwable e) {
            Util.logException("Inigma", "Changing to ZXing", e);
            if (this.analytics != null) {
                try {
                    this.analytics.logEvent("qr_inigma_error", BundleUtil.bundleWith("qr_type", "library"));
                } catch (Throwable ee) {
                }
            }

            // Sets pref_scan_engine to "Z" and pref_scan_engine_forced to "E" with a synchronous
            // commit. The commit must land before the relaunch below, which is started even when
            // the activity is already finishing.
            this.defaultPrefs.edit().putString("pref_scan_engine", "Z").putString("pref_scan_engine_forced", "E").commit();
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);
                } catch (Exception ex) {
                }
            }
            startActivity(new Intent(getActivity(), QrDroidActivity.class));
        }


        QrdLib.sessionCount = 1;
    }

    public void setHelpEnabled(boolean enabled) {
        this.helpEnabled = enabled;
    }

    /**
     * Casts the host activity, so it only works while the fragment is attached to a
     * QrDroidActivity.
     */
    private PermissionManager getPermissionManager() {
        return ((QrDroidActivity) getActivity()).getPermissionManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept so that onResume can rebind the buttons each time the fragment returns.
        this.rootView = inflater.inflate(R.layout.capture, container, false);

        bindViews(rootView);

        View preview = rootView.findViewById(R.id.preview_view);

        // Without the SDK, neither zoom nor tap-to-resume is attached to the preview.
        if (inigma != null && preview != null) {

            // The touch listener feeds pinch gestures to zoomDetector. zoomLevel is restored from
            // appPrefs, with 1 as the default.
            if (zoomEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                zoomDetector = new ScaleGestureDetector(getActivity(), new ZoomListener());
                preview.setOnTouchListener(this);
                zoomLevel = appPrefs.getInt(zoomPrefKey, 1);
            }


            // A tap on the preview asks the SDK to resume. When zoom is on, onTouch returns the
            // detector's result, which decides whether the click is still delivered.
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        inigma.resume();
                    } catch (Exception e) {
                        Util.logException("Inigma", "previewView.setOnClickListener", e);
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Called from onCreateView and again from every onResume, so button visibility and listeners
     * follow preference changes made while the screen was away.
     */
    private void bindViews(final View rootView) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // pref_crosshairs stores a number as text, and any value above 0 shows the crosses. A
        // value that is not numeric makes parseInt throw.
        final int crosshairs = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_crosshairs", "0"));
        boolean crossVisible = crosshairs > 0;
        rootView.findViewById(R.id.crosses).setVisibility(crossVisible ? View.VISIBLE : View.INVISIBLE);
        crosshairsVisible = !crossVisible;

        // Opens OverlayHelp with a list of view ids to hide, so the overlay leaves out help for
        // the flash and switch buttons when those buttons are not shown.
        rootView.findViewById(R.id.img_helpme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!helpEnabled) {
                    return;
                }
                ((QrDroidActivity) getActivity()).closeDrawer();
                Intent intent = QrdLib.createIntentForClass(getActivity(), OverlayHelp.class);
                intent.putExtra(OverlayHelp.helpKey, 1);
                // Six slots, three per hidden button, with unused slots left at 0. For example,
                // flash hidden and switch visible gives img_luz, help_arrow_b1, help_text_b1, 0,
                // 0, 0; hiding both fills all six slots.
                int[] buttons = new int[]{
                        0, 0,
                        0, 0,
                        0, 0};


                // Help entries for the buttons that are not shown
                int i = 0;
                if (flashButton.getVisibility() != View.VISIBLE) {
                    buttons[i++] = R.id.img_luz;
                    buttons[i++] = R.id.help_arrow_b1;
                    buttons[i++] = R.id.help_text_b1;
                }

                if (switchButton.getVisibility() != View.VISIBLE) {
                    buttons[i++] = R.id.img_switch;
                    buttons[i++] = R.id.help_arrow_b2;
                    buttons[i++] = R.id.help_text_b2;
                }
                intent.putExtra(OverlayHelp.hideKey, buttons);
                startActivity(intent);
            }
        });

        whiteView = rootView.findViewById(R.id.view_white);

        this.scanLayout = (RelativeLayout) rootView.findViewById(R.id.rel_scan);

        tipsView = (TextView) rootView.findViewById(R.id.txt_tips);
        try {
            tipsView.setShadowLayer(1.0f, 1.0f, 1.0f, getResources().getColor(android.R.color.darker_gray));
        } catch (Exception e) {
        }

        flashButton = (ImageView) rootView.findViewById(R.id.img_luz);

        // The flash button shows only when the device reports a camera flash, remote config allows
        // it and pref_mostrar_flash is on (default true). Otherwise it is set to GONE.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && !remoteConfig.getBoolean("disable_flashlight")) {
            if (this.defaultPrefs.getBoolean("pref_mostrar_flash", true)) {
                flashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The field flips first so that setTorch and the button's selected
                            // state get the same value.
                            flashOn = !flashOn;
                            inigma.setTorch(flashOn);
                            setFlashState(flashOn);
                        } catch (Exception e) {
                            Util.logException("DeCamara", "flashLight", e);
                        }
                    }
                });
                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.setVisibility(View.GONE);

            }
        } else {
            flashButton.setVisibility(View.GONE);
        }

        // Switch camera
        switchButton = (ImageView) rootView.findViewById(R.id.img_switch);

        boolean hasMultiCamera = false;
        try {
            // Any failure while counting cameras is treated as a single camera, which hides the
            // switch button.
            hasMultiCamera = CameraPreviewHandler.getCameraCount() > 1;
        } catch (Exception ex) {
        }
        if (hasMultiCamera) {
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Resets the flash field and button before the camera changes; the torch
                        // itself is not switched here.
                        setFlashState(false);
                        frontCamera = !frontCamera;
                        restartCamera();
                    } catch (Exception e) {
                        Util.logException("DeCamara", "switchCamera", e);
                    }
                }
            });
            switchButton.setVisibility(View.VISIBLE);
        } else {
            switchButton.setVisibility(View.GONE);
        }


    }

    @Override
    @TargetApi(8)
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false when zoom is not set up lets the touch reach the preview's click
        // listener.
        if (zoomDetector == null || inigma == null) {
            return false;
        } else {
            return zoomDetector.onTouchEvent(motionEvent);
        }
    }// onTouch

    @Override
    public void onDestroy() {
        // Releases the SDK only when onCreate managed to build it.
        if (inigma != null) {
            inigma.release();
        }
        super.onDestroy();

    } // onDestroy

    /**
     * Fades in a white overlay over the preview before the result screen opens; onResume sets it
     * back to GONE.
     */
    public void showWhiteView() {
        if (whiteView != null) {
            whiteView.startAnimation(this.fadeInAnimation);
            whiteView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first, so other code finds no active scanner while this fragment pauses.
        current = null;
        Util.log("iNigma", "onPause");
        this.paused = true;

        if (this.historyPending) {
            this.historyPending = false;
            QRsyncService.sendFiles(getContext().getApplicationContext(), SyncUtil.Files.HISTORY, true);
        }

        // Saves zoom on every pause so that onCreateView can restore it next time.
        this.appPrefs.edit().putInt(zoomPrefKey, zoomLevel).commit();

        // Stops the camera and the tips thread; onResume starts them again when the SDK is not
        // running.
        stopScan(true);
    } // onPause


    @SuppressLint("InlinedApi")
    @Override
    public void onResume() {

        super.onResume();
        this.paused = false;
        ScanFragment.current = this;

        QrdLib.applyLanguage(getActivity(), false);
        this.analytics.setCurrentScreen(getActivity(), "Scan~Inigma", null);

        // Without camera permission the request is made and the method returns, so no views are
        // rebound and no camera starts in this pass.
        if (!getPermissionManager().hasPermission(PermissionManager.Permissions.CAMERA)) {
            getPermissionManager().requestPermission(PermissionManager.Permissions.CAMERA, false);
            return;
        }

        if (this.rootView != null) {
            bindViews(rootView);
        }

        if (this.whiteView != null) {
            this.whiteView.setVisibility(View.GONE);
        }

        // Remote config can force beep and vibration off whatever the user's settings are; both
        // settings default to on.
        if (remoteConfig.getBoolean("disable_beep")) {
            this.beepEnabled = false;
        } else {
            this.beepEnabled = this.defaultPrefs.getBoolean("pref_beep", true);
        }

        if (remoteConfig.getBoolean("disable_vibrate")) {
            this.vibrateEnabled = false;
        } else {
            this.vibrateEnabled = this.defaultPrefs.getBoolean("pref_vibrate", true);
        }

        Intent intent = getActivity().getIntent();
        String action = null == intent ? null : intent.getAction();
        String dataString = intent == null ? null : intent.getDataString();


        // Sorts the launch into one of four cases: a scan action from another app, a product
        // search link, a scan link carrying a return URL, or anything else. The first three set
        // hasExternalSource and decide where OnDecode sends the result.
        if (intent != null && action != null) {
            if (action.equals("com.google.zxing.client.android.SCAN") ||
                    action.equals("la.droid.qr.scan")) {
                // This is a scan intent from another app. Return the result to that app when
                // this activity finishes.
                this.source = ZXingScan.Source.NATIVE_APP_INTENT;
                DecodeFormats.fromIntent(intent);

                this.completeExtra = intent.getBooleanExtra("la.droid.qr.complete", false);
                this.hasExternalSource = true;
            } else if (dataString != null &&
                    dataString.contains("http://www.google") &&
                    dataString.contains("/m/products/scan")) {
                // This is a product search link. Forward the result to the link it came from.
                this.source = ZXingScan.Source.PRODUCT_SEARCH_LINK;
                this.linkUrl = dataString;
                this.hasExternalSource = true;
            } else if (dataString != null &&
                    (dataString.startsWith("http://la.droid.qr.zxing.zxing.appspot.com/scan") ||
                            dataString.startsWith("http://scanapp.example/scan") ||
                            dataString.startsWith("http://www.scanapp.example/scan") ||
                            dataString.startsWith("http://scanapp-mobi.example/scan") ||
                            dataString.startsWith("http://www.scanapp-mobi.example/scan"))) {
                // This is a scan link with a return URL
                this.source = ZXingScan.Source.ZXING_LINK;

                this.linkUrl = dataString;
                // The return URL comes from the q query parameter, or from ret when q is missing
                // or empty. If it stays null, OnDecode handles the scan like a normal one.
                Uri inputUri = Uri.parse(this.linkUrl);
                this.returnUrl = inputUri.getQueryParameter("q");
                if (this.returnUrl == null || this.returnUrl.length() == 0) {
                    this.returnUrl = inputUri.getQueryParameter("ret");
                }
                DecodeFormats.fromUri(inputUri);
                this.hasExternalSource = true;
            } else {
                this.source = ZXingScan.Source.NONE;
                this.hasExternalSource = false;
            }

            intent.getStringExtra("CHARACTER_SET");

        } else {
            this.source = ZXingScan.Source.NONE;
            this.hasExternalSource = false;
        }
        this.firstAttempt = true;

        // Starts the camera only when the SDK is not already running, so a resume never starts it
        // twice.
        if (this.inigma != null && !this.inigma.isRunning()) {
            restartScan(false, false);
        }

    } // onResume

    /**
     * Used by the switch button and by the first OnError retry.
     */
    private void restartCamera() {
        resetCamera(false);
    }

    /**
     * Stops, then restarts without delay. batchMode is forwarded as finishBatchRecord, which
     * setupCamera uses to decide whether to request the torch at start.
     */
    private void resetCamera(boolean batchMode) {
        stopScan(false);
        restartScan(false, batchMode);
    }


    /**
     * Runs on tipsThread. Each round waits 3 s, fades in the next tip, waits 3 s more and fades it
     * out. It makes two passes over scanningTips: for example, 4 tips give 8 rounds of 6 s, about
     * 48 s in all. It ends early on interrupt or when the fragment has no activity.
     */
    protected void animateTips() {
        Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        int keepRunningCount = ZXingScan.scanningTips.length * 2;
        for (int count = 0; count < keepRunningCount; count++) {

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                break;
            }

            if (getActivity() == null) {
                // crash controlado
                break;
            }
            try {
                // The anonymous Runnable copies count through init because the changing loop
                // variable cannot be captured directly.
                getActivity().runOnUiThread(new Runnable() {
                    int index;

                    Runnable init(int index) {
                        this.index = index;
                        return this;
                    }

                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        try {
                            // Taking index modulo the tip count makes the second pass repeat the
                            // tips in the same order.
                            tipsView.setText(ZXingScan.scanningTips[this.index % ZXingScan.scanningTips.length]);
                            tipsView.setVisibility(View.VISIBLE);
                            tipsView.startAnimation(fadeInAnim);
                        } catch (Exception e) {
                        }
                    }
                }.init(count));
            } catch (Exception e) {
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                break;
            }

            if (getActivity() == null) {
                // crash controlado
                break;
            }
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        try {
                            tipsView.startAnimation(fadeOutAnim);
                            tipsView.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * In batch mode, camera setup is deferred through DelayedScanTask. Otherwise the camera starts
     * now, with finishBatchRecord passed as setupCamera's batchMode. Each call starts a new tips
     * thread while crosshairsVisible is true.
     */
    public void restartScan(boolean batchMode, boolean finishBatchRecord) {

        if (batchMode) {
            Util.executeTask(new DelayedScanTask(), new Void[]{});
        } else {
            setupCamera(finishBatchRecord);
        }

        if (this.crosshairsVisible) {
            this.tipsThread = new Thread(this.tipsRunnable);
            this.tipsThread.start();
        }
    }

    /**
     * Measures the screen, falling back from Display to DisplayMetrics. If both fail, it shows the
     * camera error dialog (about screen or finish) and returns without starting. Otherwise start2
     * receives the full-screen rectangle, the fixed opt and quality values, the torch flag, the
     * camera side and scanLayout.
     */
    private void setupCamera(boolean batchMode) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        int width;
        int height;

        try {
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            width = display.getWidth();
            height = display.getHeight();
        } catch (Exception e) {
            // Fall back to the display metrics
            try {
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                width = dm.widthPixels;
                height = dm.heightPixels;

            } catch (Exception e1) {

                Util.showCameraErrorDialog(getActivity(), new Runnable() {
                    public void run() {
                        ((QrDroidActivity) getActivity()).showAbout();
                    }
                }, new Runnable() {
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            try {
                                getActivity().finish();
                            } catch (Exception ex) {
                            }
                        }
                    }
                });

                return;
            }
        }

        Rect bounds = new Rect(0, 0, width, height);

        int opt = 6143;
        int quality = 300;
        // Zoom is applied only when start2 returns non-null, and only for levels in 1..maxZoom.
        // For example, a saved level 5 with maxZoom 3 is skipped and the camera keeps its own
        // zoom.
        if (inigma.start2(bounds, opt, (batchMode && flashOn) ? 1 : 0, quality, frontCamera, scanLayout) != null) {
            int maxZoom = inigma.getCameraState();
            if (zoomLevel > 0 && zoomLevel <= maxZoom) {
                Util.log("Inigma", "Setting zoom to " + zoomLevel + " (Max: " + maxZoom + ")");
                inigma.setCameraParam(zoomLevel);
            }
        }
    }

    /**
     * Updates only the field and the button's selected look. Callers switch the torch itself
     * through setTorch.
     */
    private void setFlashState(boolean turnFlashOn) {
        this.flashOn = turnFlashOn;
        flashButton.setSelected(this.flashOn);
    }

    /**
     * The two try blocks are separate, so a failure while interrupting the tips thread or hiding
     * the preview still lets inigma.stop run. The interrupt makes animateTips leave its sleep
     * loop.
     */
    private void stopScan(boolean nullifyPreview) {

        try {
            if (this.crosshairsVisible && this.tipsThread != null && this.tipsThread.isAlive()) {
                this.tipsThread.interrupt();
            }
            if (inigma != null && inigma.preview != null) {
                inigma.preview.setVisibility(View.GONE);
            }

        } catch (Throwable e) { /**/ }

        try {
            inigma.stop();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Batch handling needs the remote flag off and pref_batch_scan on; otherwise each scan opens
     * the result screen.
     */
    private void handleDecode(String contents, BarcodeFormat format) {
        Util.log("InigmaScan", "handleDecodeInternally: " + format);

        if (this.remoteConfig.getBoolean("disable_batch_scan") || !this.defaultPrefs.getBoolean("pref_batch_scan", false)) {
            openResultScreen(contents, format);
        } else {
            handleBatchDecode(contents, format);
        }
    }

    private void handleBatchDecode(String contents, BarcodeFormat format) {
        Util.executeTask(new BatchHistoryTask(contents, format), new Void[]{});
    }

    /**
     * Sets PERFORM_AUTO_ACTION before opening LeerQr. It passes the contents, scan time, format
     * name and fixed button and tab values, and copies EXTRA_INTERNAL_USE when the activity intent
     * has extras.
     */
    private void openResultScreen(String contents, BarcodeFormat format) {
        showWhiteView();
        this.appPrefs.edit().putBoolean(LeerQr.PERFORM_AUTO_ACTION, true).commit();
        LeerQr fragment = new LeerQr();
        Bundle args = new Bundle();
        args.putString(LeerQr.KEY_DATA_READ, contents);
        args.putInt(LeerQr.KEY_DATE_TIME, scanTime);
        args.putString(LeerQr.KEY_CODE_TYPE, format.toString());
        args.putInt(LeerQr.KEY_BUTTON_SCAN, 1);
        args.putInt(LeerQr.KEY_HIGHLIGHT_TAB, -1);

        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
            args.putBoolean(ZXingScan.EXTRA_INTERNAL_USE, getActivity().getIntent().getExtras().getBoolean(ZXingScan.EXTRA_INTERNAL_USE));
        }

        ((QrDroidActivity) getActivity()).openFragment(fragment, args, LeerQr.class.getName());
    }

    /**
     * Wraps the text in a ZXing Result to get a handler, records history in the background under
     * the handler's display text, then replies according to source.
     */
    private void handleIntentResult(String contents, BarcodeFormat format) {
        com.google.zxing.Result rawResult = new com.google.zxing.Result(contents, null, null, format);
        ResultHandler result = ResultHandlerFactory.makeResultHandler(getActivity(), rawResult);

        String title = result.getResult().getDisplayResult();
        try {
            // The "1" turns into true inside SaveResultTask through "1".equals.
            Util.executeTask(new SaveResultTask(), new String[]{contents.toString(), title, "1", format.toString()});
        } catch (Exception e1) {
        }

        if (this.source == ZXingScan.Source.NATIVE_APP_INTENT) {
            // Scan intent
            Intent intent = new Intent(getActivity().getIntent().getAction());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.putExtra("SCAN_RESULT", contents.toString());

            if (this.completeExtra) {
                intent.putExtra("la.droid.qr.result", contents.toString());
            } else {
                // Removes escaping from the display contents, doubled backslashes before : or ;
                // first and then single ones; for example a\:b becomes a:b.
                String result3 = result.getDisplayContents().toString().replace("\\\\:", ":").replace("\\\\;", ";");
                result3 = result3.replace("\\:", ":").replace("\\;", ";");

                intent.putExtra("la.droid.qr.result", result3);
            }

            intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
            if (getActivity() != null && getActivity() instanceof QrDroidActivity) {
                ((QrDroidActivity) getActivity()).returnScanResult(intent);
            }
        } else if (this.source == ZXingScan.Source.PRODUCT_SEARCH_LINK) {
            // Reply to caller
            int end = this.linkUrl.lastIndexOf("/scan");
            // Cuts the link at its last /scan and appends the encoded contents; for example, a
            // link ending in /m/products/scan with contents 12 34 becomes one ending in
            // /m/products?q=12+34.
            String replyURL = this.linkUrl.substring(0, end) + "?q=" + URLEncoder.encode(contents);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(replyURL)));
        } else if (this.source == ZXingScan.Source.ZXING_LINK) {


            // Reply to caller with callback
            String replyURL = this.returnUrl.replace("{CODE}", URLEncoder.encode(contents));
            // replyURL is the caller's template with every {CODE} replaced by the URL-encoded
            // contents. It is opened with ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(replyURL)));
        }
    }

    /**
     * Writes one history entry off the UI thread. The params are contents, title, a "1" flag and
     * the format name. Exceptions are swallowed and 0 is returned.
     */
    private class SaveResultTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return save((String[]) params);
        }

        protected Integer save(String... params) {

            try {
                QrdLib.recordHistory(getActivity(), params[0], params[1], "1".equals(params[2]), params[3], scanTime, true);
            } catch (Exception ex) {
            }
            return 0;
        }
    }

    /**
     * Batch-mode pipeline. onPreExecute builds the result handler on the UI thread, waits 500 ms
     * and toasts the code's type. doInBackground records history and marks historyPending.
     * onPostExecute restarts the camera unless the activity is gone.
     */
    private class BatchHistoryTask extends AsyncTask {
        private com.google.zxing.Result result;
        private ResultHandler resultInfo;
        private String text;
        private BarcodeFormat format;

        @Override
        protected Object doInBackground(Object[] params) {
            return recordHistory((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishRecord((Void) o);
        }

        public BatchHistoryTask(String contents, BarcodeFormat format) {
            this.text = contents;
            this.format = format;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            this.result = new com.google.zxing.Result(this.text, null, null, this.format);
            this.resultInfo = ResultHandlerFactory.makeResultHandler(getActivity(), this.result);

            try {
                Thread.sleep(500);
            } catch (Exception e) { /**/ }

            Util.showToast(getActivity(), getString(this.resultInfo.getDisplayTitle()), Toast.LENGTH_SHORT);
        }


        protected void finishRecord(Void param) {
            super.onPostExecute(param);

            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Restarts directly, without DelayedScanTask, and with finishBatchRecord true, so
            // start2 is asked for the torch when flashOn is set.
            restartScan(false, true);
        }


        protected Void recordHistory(Void... params) {

            try {
                QrdLib.recordHistory(getActivity(), this.result.getText(), this.resultInfo.getDisplayContents().toString(), true, this.result.getBarcodeFormat().toString(), scanTime, false);
                // Set only after a successful record, so onPause syncs only when something new was
                // written.
                historyPending = true;
            } catch (Exception e) {
                Util.logException("RegisterBatchHistory", "recordHistory", e);
            }

            return null;
        }
    }

    //// Inigma methods


    @Override
    public void OnDecode(int type, int extra, byte[] content) {
        // The SDK callback stamps scanTime, then posts all handling to the UI thread. There,
        // scanning stops before anything else so that no second decode arrives mid-handling, and
        // the text is routed by source.
        Util.log("InigmaScan", "OnDecode: " + this.source);
        this.scanTime = (int) (System.currentTimeMillis() / 1000);

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    stopScan(true);
                } catch (Throwable e) { /**/ }

                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // The bytes become a String in the platform default charset. The fixed prefix is
                // removed only when more text follows it, so a payload equal to the prefix is kept
                // as it is.
                String data = new String(content);
                if (data.startsWith("\\000026") && data.length() > "\\000026".length()) {
                    data = data.substring("\\000026".length());
                }

                // Counts the scan as launcher or manual depending on whether the activity intent
                // carries the launcher category.
                if (getActivity().getIntent() != null && getActivity().getIntent().getCategories() != null &&
                        getActivity().getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                    Util.trackEvent("ScanLauncher");
                    Util.trackFlag("ScanLauncherFound", true);
                } else {
                    Util.trackEvent("ScanManual");
                    Util.trackFlag("ScanManualFound", true);
                }


                try {

                    if (beepEnabled) {
                        // The beep plays on its own raised-priority thread. If the player cannot
                        // be created, the thread simply ends.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                                super.run();
                                MediaPlayer mediaPlayer = null;
                                try {
                                    mediaPlayer = ZXingScan.createBeepPlayer(getActivity().getApplicationContext(), appPrefs);
                                } catch (Throwable e) {
                                    return;
                                }
                                if (mediaPlayer != null) {
                                    try {
                                        mediaPlayer.start();
                                    } catch (Exception ex) {/**/}
                                    catch (Throwable e) { /**/ }
                                }
                            }
                        };

                        t.setPriority(9);
                        t.start();
                    }

                    if (vibrateEnabled) {
                        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrates for 300 ms.
                        vibrator.vibrate(300);
                    }


                    BarcodeFormat format = toBarcodeFormat(type);


                    // ZXING_LINK without a return URL behaves like a normal scan; the other
                    // external sources always reply to their caller.
                    switch (source) {

                        case NATIVE_APP_INTENT:
                        case PRODUCT_SEARCH_LINK:
                            handleIntentResult(data, format);
                            break;

                        case ZXING_LINK:
                            if (returnUrl == null) {
                                handleDecode(data, format);
                            } else {
                                handleIntentResult(data, format);
                            }
                            break;

                        case NONE:
                            handleDecode(data, format);
                            break;
                    }

                } catch (Exception e) { /**/ }
            }
        });
    }// OnDecode

    // Maps iNigma barcode type ids to ZXing formats
    private BarcodeFormat toBarcodeFormat(int type) {
        // Any type id other than 1, 2, 3, 5, 6 or 7 falls back to QR_CODE; for example, 4 or 0
        // gives QR_CODE.
        switch (type) {
            case 3:
                return BarcodeFormat.CODE_128;
            case 6:
                return BarcodeFormat.CODE_39;
            case 5:
                return BarcodeFormat.DATA_MATRIX;
            case 2:
                return BarcodeFormat.EAN_13;
            case 1:
                return BarcodeFormat.EAN_8;
            case 7:
                return BarcodeFormat.PDF_417;
            default:
                return BarcodeFormat.QR_CODE;
        }
    }

    /**
     * Every error first stops scanning. 0 and -4 do nothing more, and -2 finishes the activity. -3
     * sets pref_scan_engine to "Z" and pref_scan_engine_forced to "L", revokes the license and
     * relaunches QrDroidActivity. Any other code gets one camera restart per resume.
     */
    @Override
    public void OnError(final int error) {
        Util.log("Inigma", "OnError: " + error);

        Runnable actionTask = new Runnable() {
            @Override
            public void run() {
                try {
                    stopScan(true);
                } catch (Throwable e) { /**/ }

                switch (error) {

                    case 0:

                        break;

                    case -4:
                        break;

                    case -3:
                        // License not acquired
                        Util.log("Inigma", "OnError: Error_LicenseNotAcquired");

                        if (analytics != null) {
                            try {
                                analytics.logEvent("qr_inigma_error", BundleUtil.bundleWith("qr_type", "license"));
                            } catch (Exception ex) {
                            }
                        }

                        defaultPrefs.edit().putString("pref_scan_engine", "Z").putString("pref_scan_engine_forced", "L").commit();

                        if (inigma != null) {
                            inigma.revokeLicense();
                        }
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            try {
                                getActivity().finish();
                                getActivity().overridePendingTransition(0, 0);
                            } catch (Exception ex) {
                            }
                        }
                        startActivity(new Intent(getActivity(), QrDroidActivity.class));
                        break;

                    case -2:
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        try {
                            getActivity().finish();
                        } catch (Exception ex) {
                        }

                        break;

                    default:

                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        // For example, the first unknown error after a resume restarts the camera.
                        // A second one shows the error dialog if it is -1 and otherwise finishes
                        // the activity.
                        if (firstAttempt) {
                            firstAttempt = false;
                            restartCamera();
                        } else {
                            if (error == -1) {

                                Util.showCameraErrorDialog(getActivity(), new Runnable() {
                                    public void run() {
                                        ((QrDroidActivity) getActivity()).showAbout();
                                    }
                                }, new Runnable() {
                                    public void run() {
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            try {
                                                getActivity().finish();
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                });

                            } else {
                                try {
                                    getActivity().finish();
                                } catch (Exception ex) {
                                }
                            }
                        }
                        break;
                }
            }
        };
        // Handling is posted to the UI thread because it touches views and the activity. This call
        // assumes the fragment is still attached.
        getActivity().runOnUiThread(actionTask);

    }// OnError
    
    //// end Inigma methods


    protected class DelayedScanTask extends AsyncTask {

        /**
         * Waits 100 ms in the background at maximum thread priority. Then, on the UI thread, it
         * calls setupCamera(false) if the activity is still alive, ignoring setup failures.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return sleepBriefly((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {

            onScanReady((Void) o);
        }

        protected Void sleepBriefly(Void... params) {

            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            return null;
        }

        protected void onScanReady(Void param) {
            super.onPostExecute(param);
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            try {
                setupCamera(false);
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        QrdLib.applyLanguage(getActivity(), false);

        // Does nothing while paused or when canScan is false. Otherwise it refreshes
        // ScreenSettings.screenResolution and restarts the camera so the preview matches the new
        // size.
        if (this.paused || !canScan()) {
            return;
        }
        // Adjust the camera size
        ScreenSettings.screenResolution = CameraManager.getScreenResolution(getActivity());
        // Runs stopScan, then setupCamera(true), so a lit torch is requested again.
        this.resetCamera(true);

    }

    /**
     * False when engineMode equals 1 or Preferencias.isDeviceSupported returns false.
     */
    public boolean canScan() {
        return 1 != this.engineMode && Preferencias.isDeviceSupported();
    }

    @Override
    public void onStop() {

        // Counts leaving the screen as a cancel, launcher or manual like OnDecode does, then
        // clears the cache. Any exception is swallowed.
        super.onStop();
        try {
            if (getActivity().getIntent() != null && getActivity().getIntent().getCategories() != null &&
                    getActivity().getIntent().getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                Util.trackEvent("ScanLauncher");
                Util.trackFlag("ScanLauncherCanceled", true);
            } else {
                Util.trackEvent("ScanManual");
                Util.trackFlag("ScanManualCanceled", true);
            }

            ///// limpieza en la cache
            Util.clearCache(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * Returns true when the key is consumed. Focus and camera keys are consumed and ignored. When
     * zoom is enabled, the volume keys move one step within 1..getCameraState and are consumed
     * even at the limits; for example, volume down at level 1 changes nothing but still returns
     * true. Other keys go to QrdLib.handleKeyDown.
     */
    public boolean handleKeyDown(final int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getActivity().onBackPressed();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        } else if (zoomEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (inigma != null && zoomLevel > 1) {
                inigma.setCameraParam(--zoomLevel);
            }
            return true;
        } else if (zoomEnabled && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (inigma != null && zoomLevel < inigma.getCameraState()) {
                inigma.setCameraParam(++zoomLevel);

            }
            return true;
        } else if (QrdLib.handleKeyDown(getActivity(), keyCode, event)) {
            return true;
        }

        return false;
    }


    /**
     * Each scale callback moves exactly one zoom step, however far the fingers moved. A factor
     * above 1 zooms in and 1 or below zooms out, bounded to 1..getCameraState. The new level is
     * only saved in onPause.
     */
    @TargetApi(8)
    @SuppressLint("NewApi")
    private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        @TargetApi(8)
        public boolean onScale(ScaleGestureDetector detector) {

            if (detector.getScaleFactor() > 1.0f) {
                // Zooming in
                if (zoomLevel < inigma.getCameraState()) {
                    inigma.setCameraParam(++zoomLevel);
                }

            } else {
                // Zooming out
                if (zoomLevel > 1) {
                    inigma.setCameraParam(--zoomLevel);
                }
            }
            return true;
        }


    }

}
