/*
 * Drives barcode scanning by tying a native decoding engine to a camera preview, a license fetched
 * over HTTP and a timeout watchdog. The constructor restores the stored license into the engine.
 * StartScanning checks state, permissions and license, then Start configures the engine, builds
 * the preview layout, starts the camera on the UI thread and arms the watchdog. Camera frame
 * events go through HandleFrame to the engine, and the engine answers in OnDecodingResults, which
 * either finishes the scan or asks for the next frame. Every failure goes through Error, which
 * stops scanning before notifying the observer on a new thread, and shared state is guarded by the
 * static sync lock.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvavik.products.inigma_sdk_pro.sdk_pro.engine.CEngine;

/**
 * Callbacks from the camera, HTTP client, preview view, watchdog and engine all arrive on this
 * object, so each instance is registered as the observer of the helpers it creates.
 */
public class SDK implements CCamera.Observer, CHttp.Observer, PreviewView.Observer, WatchDog.Observer,
        CEngine.Observer {
    /**
     * These values are passed unchanged to CCamera.SetFlashMode when the preview starts.
     */
    public static final int Flash_Off = 0;
    public static final int Flash_On = 1;
    public static final int Flash_Auto = 2;

    /**
     * Both callbacks are invoked on a freshly started thread, not on the UI thread, so an
     * implementation must post to the UI thread itself before touching views.
     */
    public interface Observer {
        public static final int Error_NoError = 0;
        public static final int Error_CameraCanNotBeOpened = -1;
        public static final int Error_ScaningTimeouted = -2;
        public static final int Error_LicenseNotAcquired = -3;
        public static final int Error_SecurityError = -4;
        public static final int Error_GeneralError = -5;
        public static final int Error_APIError = -6;
        public static final int Error_NoCameraPermission = -7;

        /**
         * These public codes differ from the engine's own type numbers; OnDecodingResults does the
         * mapping.
         */
        public static final int Type_Unknown = 0;
        public static final int Type_EAN8 = 1;
        public static final int Type_EAN13 = 2;
        public static final int Type_EAN128 = 3;
        public static final int Type_QR = 4;
        public static final int Type_DataMatrix = 5;
        public static final int Type_EAN39 = 6;
        public static final int Type_PDF417 = 7;
        public static final int Type_NW7 = 8;
        public static final int Type_I2OF5 = 9;
        public static final int Type_GS1 = 10;
        public static final int Type_MICRO_QR = 11;

        public static final int Mode_NOFUNC = 0;
        public static final int Mode_FUNC1 = 1;
        public static final int Mode_FUNC2 = 2;

        void OnError(int error);

        void OnDecode(int type, int mode, byte[] data);
    }

    /**
     * Each constant is turned into an engine parameter id (16, 17 or 18) in SetParameters.
     */
    public enum DecodeParameters {TWO_OF_5_CHECKSUM_DIGIT, TWO_OF_5_MIN_CODELENGTH, TWO_OF_5_MAX_CODELENGTH}

    /**
     * Callers OR these bits together; Start translates each one to a different engine bit, so the
     * numeric values here never reach the engine directly.
     */
    public static final int Decode_EAN8 = 0x00000001;
    public static final int Decode_EAN13 = 0x00000002;
    public static final int Decode_EAN128 = 0x00000004;
    public static final int Decode_QR = 0x00000008;
    public static final int Decode_DataMatrix = 0x00000010;
    public static final int Decode_EAN39 = 0x00000020;
    public static final int Decode_PDF = 0x00000040;
    public static final int Decode_NW7 = 0x00000080;
    public static final int Decode_I2OF5 = 0x00000100;
    public static final int Decode_GS1 = 0x00000200;
    public static final int Decode_MICRO_QR = 0x00000400;
    public static final int Decode_BlackOnWhite = 0x00001000;

    /**
     * Being static, this lock and the watchdog below are shared by every SDK instance, and a Start
     * on one instance rearms the watchdog with that instance as its observer.
     */
    public static Object sync = new Object();

    Activity activity = null;
    private Observer observer;
    FrameLayout layout = null;
    PreviewView preview = null;
    static WatchDog watchDog = new WatchDog();
    /**
     * Allows only one license request at a time; it is cleared by HttpResults or by Stop.
     */
    boolean httpinprogress = false;
    final String LICENSE_FILE_NAME = "licensekey.dat";
    /**
     * The default is overwritten by Start once the engine has started.
     */
    int m_nTimeoutInSeconds = 45;

    CHttp http = null;
    CEngine m_pEngine = null;
    boolean m_bScanning = false;
    CCamera m_pCamera = null;

    /**
     * The license bytes stored by an earlier successful HttpResults are loaded from the file and
     * handed to the engine before any scan can begin.
     */
    public SDK(Activity activity, Observer observer) {
        this.activity = activity;
        this.observer = observer;
        m_pEngine = new CEngine(this.activity, this);
        byte[] licensedata = LoadLicense();
        m_pEngine.SetLicense(licensedata);
    }

    /**
     * Stop must run while m_pEngine is still set, because Stop calls m_pEngine.Stop; Stop swallows
     * every Throwable, so a second Close does not throw.
     */
    public void Close() {
        Stop();
        activity = null;
        observer = null;
        if (m_pEngine != null) {
            m_pEngine.Destroy();
            m_pEngine = null;
        }

    }

    public boolean IsScanning() {
        synchronized (sync) {
            return m_bScanning;
        }
    }

    /**
     * Returns the FrameLayout holding the preview for the caller to place in its view tree, or
     * null after reporting an error through the observer.
     */
    public ViewGroup StartScanning(Rect PreviewRect, int DecodeSymbology, int FlashMode,
                                   int TimeoutInSeconds) {
        synchronized (sync) {
            try {
                // A scan already running or a pending license request makes the call an API error.
                if (m_bScanning || httpinprogress) {
                    this.Error(Observer.Error_APIError);
                    return null;
                }

                if (!CheckPermissions()) {
                    this.Error(Observer.Error_SecurityError);
                    return null;
                }

                // Engine license states: 0 = not valid, 1 = temporarily valid, 2 = valid
                int licensecheck = m_pEngine.CheckLicense();
                // State 0 starts a license request and fails the call; state 1 starts a renewal
                // request but still lets scanning go ahead; state 2 scans directly.
                switch (licensecheck) {
                    case 0: {
                        AcquireLicense();
                        this.Error(Observer.Error_LicenseNotAcquired);
                        return null;
                    }
                    case 1: {
                        AcquireLicense();
                    }
                    break;
                    default:
                        break;
                }
                Start(PreviewRect, DecodeSymbology, FlashMode, TimeoutInSeconds);
                return layout;
            } catch (Throwable ex) {
                this.Error(Observer.Error_GeneralError);
                return null;
            }
        }
    }

    /**
     * Both the INTERNET permission (license requests) and the CAMERA permission must be granted.
     */
    boolean CheckPermissions() {
        boolean internet = activity.checkCallingOrSelfPermission("android.permission.INTERNET") ==
                PackageManager.PERMISSION_GRANTED;
        boolean camera = activity.checkCallingOrSelfPermission("android.permission.CAMERA") ==
                PackageManager.PERMISSION_GRANTED;
        return internet && camera;
    }

    void Start(Rect PreviewRect, int DecodeSymbology, int FlashMode, int TimeoutInSeconds) {
        CTimedLog.log("SDK.Start");
        // Translate the public Decode_ bits into the engine's symbology flags
        int symbologies = 0;
        if ((DecodeSymbology & Decode_EAN8) != 0) {
            symbologies = symbologies | 0x4;
        }
        if ((DecodeSymbology & Decode_EAN13) != 0) {
            symbologies = symbologies | 0x8;
        }
        if ((DecodeSymbology & Decode_EAN128) != 0) {
            symbologies = symbologies | 0x10;
        }
        if ((DecodeSymbology & Decode_QR) != 0) {
            symbologies = symbologies | 0x1;
        }
        if ((DecodeSymbology & Decode_DataMatrix) != 0) {
            symbologies = symbologies | 0x2;
        }
        if ((DecodeSymbology & Decode_EAN39) != 0) {
            symbologies = symbologies | 0x20;
        }
        if ((DecodeSymbology & Decode_PDF) != 0) {
            symbologies = symbologies | 0x40;
        }
        if ((DecodeSymbology & Decode_NW7) != 0) {
            symbologies = symbologies | 0x80;
        }
        if ((DecodeSymbology & Decode_I2OF5) != 0) {
            symbologies = symbologies | 0x100;
        }
        if ((DecodeSymbology & Decode_GS1) != 0) {
            symbologies = symbologies | 0x200;
        }
        if ((DecodeSymbology & Decode_MICRO_QR) != 0) {
            symbologies = symbologies | 0x400;
        }
        if ((DecodeSymbology & Decode_BlackOnWhite) != 0) {
            symbologies = symbologies | 0x8000;
        }
        // Example: Decode_QR | Decode_EAN13 arrives as 0x8 | 0x2 = 0xA and is sent to the engine
        // as 0x1 | 0x8 = 0x9; an input of 0 sends 0.
        boolean started = m_pEngine.Start(symbologies);
        CTimedLog.log("Engine Started");
        // The layout, camera, preview and watchdog are created only after the engine has started.
        // m_bScanning is set last, and a refused start is reported as a license error.
        if (started) {
            m_nTimeoutInSeconds = TimeoutInSeconds;
            LayoutStart(PreviewRect);
            StartPreview(FlashMode);
            watchDog.Start(m_nTimeoutInSeconds, this);
            m_bScanning = true;
        } else {
            this.Error(Observer.Error_LicenseNotAcquired);
        }
    }

    /**
     * The flag is cleared first so a watchdog timeout racing with Stop is ignored. The preview
     * stop is only posted to the UI thread and may run after Stop returns, and any pending license
     * request is cancelled. Exceptions are swallowed so error paths and Close can call Stop
     * freely.
     */
    public void Stop() {
        try {
            synchronized (sync) {
                m_bScanning = false;
                watchDog.Stop();
                StopPreview();
                if (http != null) {
                    http.Stop();
                    http = null;
                }

                m_pEngine.Stop();
                httpinprogress = false;
            }
        } catch (Throwable ex) {
        }
        System.gc();
    }

    /**
     * When not scanning it reports an API error, which runs Stop, yet the camera call below is
     * still made if a camera from an earlier Start exists, since Stop never clears m_pCamera.
     */
    public void AutoFocus() {
        synchronized (sync) {
            if (!m_bScanning) {
                this.Error(Observer.Error_APIError);
            }
            if (m_pCamera != null) {
                m_pCamera.PerformAutoFocus();
            }
        }
    }

    /**
     * Returns 0 until a successful Start has created a camera.
     */
    public int GetMaxZoom() {
        synchronized (sync) {
            if (m_pCamera != null) {
                return m_pCamera.GetMaxZoom();
            }
        }
        return 0;
    }

    /**
     * Same state handling as AutoFocus: the error is reported, but a camera left from an earlier
     * run still receives the zoom level.
     */
    public void Zoom(int ZoomLevel) {
        synchronized (sync) {
            if (!m_bScanning) {
                this.Error(Observer.Error_APIError);
            }
            if (m_pCamera != null) {
                m_pCamera.Zoom(ZoomLevel);
            }
        }
    }

    /**
     * The request is built by the engine from the SDK version and sent through Http, which ignores
     * it if a request is already pending; the answer arrives in HttpResults.
     */
    public void AcquireLicense() {
        synchronized (sync) {
            CTimedLog.log("Acquiring License...");
            this.Http(m_pEngine.GetLicenseRequestData(this.Version()));
        }
    }

    /**
     * Clears the engine's license, then calls SaveLicense with null in place of license bytes.
     */
    public void RevokeLicense() {
        synchronized (sync) {
            m_pEngine.RevokeLicense();
            SaveLicense(null);
        }

    }
    /**
     * Only state 2 counts here; a temporarily valid license (state 1) returns false.
     */
    public boolean IsLicenseValid()
    {
        synchronized(sync) {
            int licensecheck = m_pEngine.CheckLicense();
            return ((licensecheck == 2));
        }
    }
    public boolean IsLicenseTemporarilyValid()
    {
        synchronized(sync) {
            int licensecheck = m_pEngine.CheckLicense();
            return ((licensecheck == 1));
        }
    }
    /**
     * Views and camera are handled on the UI thread, with the preview made visible before the
     * camera starts and the flash mode set before Start. Exceptions are swallowed, so camera
     * failures surface only through OnCameraEvent.
     */
    void StartPreview(final int FlashMode) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    if (preview != null) {
                        preview.setVisibility(View.VISIBLE);
                        if (m_pCamera != null) {
                            m_pCamera.SetFlashMode(FlashMode);
                            CTimedLog.log("StartPreview.run");
                            m_pCamera.Start();
                        }
                    }
                } catch (Throwable ex) {
                }
            }
        };
        this.activity.runOnUiThread(r);
    }

    /**
     * The camera is stopped before the preview is hidden; the work is posted, so it runs after the
     * calling Stop has released the lock.
     */
    void StopPreview() {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    if (m_pCamera != null) {
                        m_pCamera.Stop();
                    }
                    if (preview != null) {
                        preview.setVisibility(View.GONE);
                    }
                } catch (Throwable ex) {
                }
            }
        };
        this.activity.runOnUiThread(r);
    }

    /**
     * Each start builds a new layout and PreviewView, and the view reports surface changes back
     * through OnSurfaceChanged and OnSurfaceDestroyed. The camera gets the requested screen
     * rectangle.
     */
    void LayoutStart(Rect PreviewScreenRect) {
        layout = new FrameLayout(activity);
        preview = new PreviewView(activity, this);


        layout.addView(preview);
        CTimedLog.log("layout.addView done");
        m_pCamera = new CCamera(activity, this);
        CTimedLog.log("CCamera created");
        m_pCamera.SetPreviewRect(PreviewScreenRect);
        CTimedLog.log("m_pCamera.SetPreviewRect done");

    }

    /**
     * This number is sent with every license request.
     */
    public int Version() {
        synchronized (sync) {
            return 405;
        }
    }

    /**
     * The switch covers all three enum values, so p is always 16, 17 or 18; a null param throws
     * NullPointerException at the switch.
     */
    public void SetParameters(DecodeParameters param, int value) {
        synchronized (sync) {
            // Engine parameter ids for the 2 of 5 settings
            int p = 0;
            switch (param) {
                case TWO_OF_5_CHECKSUM_DIGIT:
                    p = 16;
                    break;
                case TWO_OF_5_MIN_CODELENGTH:
                    p = 17;
                    break;
                case TWO_OF_5_MAX_CODELENGTH:
                    p = 18;
                    break;
            }
            m_pEngine.SetParameters(p, value);
        }
    }

    /**
     * A zero type or null data means no symbol was found in the frame, so another frame is
     * requested, which keeps the decode loop running. A hit stops scanning first and then notifies
     * the observer on a new thread.
     */
    public void OnDecodingResults(final int type, final int mode, final byte[] data) {
        if ((type != 0) && (data != null)) {
            this.Stop();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Map the engine's symbol types to the public Type_ values
                        int t = Observer.Type_Unknown;
                        // Example: engine type 1 becomes Type_QR (4) and type 4 becomes Type_EAN13
                        // (2); any number outside 1 to 11 stays Type_Unknown.
                        switch (type) {
                            case 1:
                                t = Observer.Type_QR;
                                break;
                            case 2:
                                t = Observer.Type_DataMatrix;
                                break;
                            case 3:
                                t = Observer.Type_EAN8;
                                break;
                            case 4:
                                t = Observer.Type_EAN13;
                                break;
                            case 5:
                                t = Observer.Type_EAN128;
                                break;
                            case 6:
                                t = Observer.Type_EAN39;
                                break;
                            case 7:
                                t = Observer.Type_PDF417;
                                break;
                            case 8:
                                t = Observer.Type_NW7;
                                break;
                            case 9:
                                t = Observer.Type_I2OF5;
                                break;
                            case 10:
                                t = Observer.Type_GS1;
                                break;
                            case 11:
                                t = Observer.Type_MICRO_QR;
                                break;
                        }
                        int m = Observer.Mode_NOFUNC;
                        // Engine modes 1 and 2 keep their values; every other mode becomes
                        // Mode_NOFUNC.
                        switch (mode) {
                            case 1:
                                m = Observer.Mode_FUNC1;
                                break;
                            case 2:
                                m = Observer.Mode_FUNC2;
                                break;
                        }

                        // If Close has cleared observer before this thread runs, the resulting
                        // NullPointerException is swallowed.
                        observer.OnDecode(t, m, data);
                    } catch (Throwable ex) {
                    }
                }
            };
            thread.start();
        } else {
            if (m_pCamera != null) {
                m_pCamera.ObtainFrame();
            }
        }
    }

    /**
     * Watchdog callback; a timeout arriving after Stop has cleared m_bScanning is ignored.
     */
    public void OnTimeout() {
        synchronized (sync) {
            if (m_bScanning) {
                this.Error(Observer.Error_ScaningTimeouted);
            }
        }
    }

    /**
     * This method takes no lock of its own; AcquireLicense calls it while holding sync.
     */
    public void Http(String url) {
        if (httpinprogress) {
            return;
        }
        http = new CHttp(this);
        httpinprogress = true;
        http.Request(url);
    }

    /**
     * A response that arrives after Stop has cancelled the request is dropped. A rejected license
     * is reported only when no scan is running, so a failed renewal does not interrupt a scan.
     * Accepted bytes are saved for the next constructor, and Error_NoError tells an idle caller
     * the license is now in place.
     */
    public void HttpResults(byte[] data) {
        CTimedLog.log("HttpResults");
        try {
            synchronized (sync) {
                if (!httpinprogress) {
                    return;
                }
                if (http != null) {
                    http.Stop();
                    http = null;
                }
                httpinprogress = false;
                if (!m_pEngine.SetLicense(data)) {
                    if (!m_bScanning) {
                        this.Error(Observer.Error_LicenseNotAcquired);
                    }
                    return;
                }
                SaveLicense(data);
                if (!m_bScanning) {
                    this.Error(Observer.Error_NoError);
                }
            }
        } catch (Throwable ex) {
            // IsScanning takes the lock again, because the catch runs outside the synchronized
            // block.
            if (!this.IsScanning()) {
                this.Error(Observer.Error_GeneralError);
            }

        }
    }

    /**
     * Every error, including Error_NoError, stops the scan, preview, watchdog and any license
     * request before the observer is told on a separate thread.
     */
    void Error(final int error) {
        this.Stop();
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    observer.OnError(error);
                } catch (Throwable ex) {
                }
            }
        };
        thread.start();
    }

    /**
     * The bytes come from the app file named by LICENSE_FILE_NAME through CFile.
     */
    byte[] LoadLicense() {
        return CFile.Load(activity, LICENSE_FILE_NAME);
    }

    void SaveLicense(byte[] data) {
        CFile.Save(activity, LICENSE_FILE_NAME, data);
    }

    /**
     * Called by the preview when its surface changes; the holder and its size go to the camera's
     * SurfaceCreated.
     */
    public void OnSurfaceChanged(SurfaceHolder holder, int width, int height) {
        if (m_pCamera != null) {
            m_pCamera.SurfaceCreated(holder, width, height);

        }

    }

    public void OnSurfaceDestroyed() {
        if (m_pCamera != null) {
            m_pCamera.SurfaceDestroyed();
        }

    }

    /**
     * Unlike StartPreview this is not posted, so it must be called on the UI thread, where Android
     * requires view changes to happen.
     */
    public void SetPreviewMode(boolean mode) {
        if (preview != null) {
            preview.setVisibility(mode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the preview view within its parent on the UI thread; the camera keeps the rectangle it
     * was given in LayoutStart.
     */
    public void SetPreviewRect(final Rect rect) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    if (preview != null) {
                        CTimedLog.log("preview.layout rect=" + rect.toString());
                        preview.layout(rect.left, rect.top, rect.right, rect.bottom);
                    }
                } catch (Throwable ex) {
                }
            }
        };
        this.activity.runOnUiThread(r);
    }

    /**
     * isShown requires the preview and all its ancestors to be visible; this does not check
     * m_bScanning.
     */
    public boolean IsActive() {
        return ((preview != null) && (preview.isShown()));
    }

    public void OnCameraEvent(int event) {
        CTimedLog.log("OnCameraEvent " + event);
        // Camera events 2 and 3 are failures, 4 means a frame is ready
        switch (event) {
            case 2:
                this.Error(Observer.Error_CameraCanNotBeOpened);
                break;
            case 3:
                this.Error(Observer.Error_CameraCanNotBeOpened);
                break;
            // Event 4 drives the decode loop: HandleFrame feeds the engine, OnDecodingResults asks
            // for another frame, and the next event 4 repeats the cycle; other event numbers are
            // only logged.
            case 4:
                HandleFrame();
                break;
        }
    }

    /**
     * Runs under the lock and returns early if Close has cleared the engine. The preview width and
     * height describe the frame buffer, and a false return from DecodeSymbol stops the camera and
     * ends the scan with a general error.
     */
    void HandleFrame() {
        synchronized (sync) {
            if ((m_pCamera == null) || (m_pEngine == null)) {
                return;
            }
            byte[] frame = m_pCamera.GetFrameData();
            int width = m_pCamera.GetPreviewWidth();
            int height = m_pCamera.GetPreviewHeight();
            CTimedLog.log("m_pEngine.DecodeSymbol...");
            if (!m_pEngine.DecodeSymbol(frame, width, height)) {
                if (m_pCamera != null) {
                    m_pCamera.Stop();
                }
                this.Error(Observer.Error_GeneralError);
            }
            CTimedLog.log("after m_pEngine.DecodeSymbol  size=" + width + "x" + height);
        }
    }


}
