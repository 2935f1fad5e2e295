/*
 * Opens an Android camera, chooses and applies a preview size, flash, zoom and orientation, and
 * delivers preview frames one at a time to a listener while auto-focus keeps running. Work is
 * driven by messages posted to this Handler: 1 for a delivered frame, 0 for finished focus, 4 to
 * start focus, 2 for a camera error and 5 to retry an open. startCamera needs setPreviewRect to
 * have been called first. It opens at once only if surfaceChanged has supplied a surface;
 * otherwise the open stays pending until a surface arrives or a retry fires. Each frame is
 * colour-adjusted, kept as the last frame and announced with status 4, and the consumer calls
 * requestPreviewFrame to get the next one. Start, stop and the focus steps change the shared flags
 * under InigmaSDK.lock.
 */
package la.droid.qr.inigma;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.welvavik.products.inigma_sdk_pro.sdk_pro.CCamera5;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.CCamera8;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Handles the camera operation.
 * Extends Handler and receives its own camera messages.
 *
 */
public class CameraPreviewHandler extends Handler implements Camera.AutoFocusCallback, Camera.ErrorCallback, Camera.PreviewCallback {

    /**
     * 0 turns the flash off, 1 keeps it on as a torch and any other value selects auto; the
     * constructor starts it at 2 (auto).
     */
    int flashMode;

    Camera			camera = null;
    CameraListener	listener = null;
    Context			context = null;
    /**
     * Copied in by setPreviewRect; getOrientation reads it, so it must be set before startCamera
     * configures the camera.
     */
    Rect			previewRect = null;

    boolean closing = false;
    boolean end_shutdown = false;

    boolean previewing = false;		// camera previewing flag
    /**
     * Set when the preview starts and cleared by the first onTimerTick, so the "preview started"
     * status 1 and the first auto-focus happen once per start.
     */
    boolean oneshot_pending = false;
    /**
     * True while an open waits for a surface; retryOpen acts only when it is set.
     */
    boolean openPending = false;
    boolean paused = false;
    boolean autofocusing = false;
    SurfaceHolder	surfaceHolder = null;

    /**
     * Counts failed retries since the last surfaceChanged or release; the fifth failure ends
     * retrying with an error status.
     */
    int openRetries = 0;

    /**
     * Delays in milliseconds: from the first frame to the first focus, between focus rounds, and
     * between open retries.
     */
    final int shortDelay  = 100;
    final int focusDelay  = 200;
    final int open_retry_delay = 500;

    /**
     * Zoom ceiling in the units setZoom uses; below SDK 8 it is the camera's "max-zoom" value
     * times 10.
     */
    int maxZoom = 0;
    PreviewSize previewSize = null;
    /**
     * The latest frame buffer handed in by the camera, already colour-adjusted; read through
     * getLastFrame.
     */
    byte[] lastFrame	= null;
    int previewWidth	= 0;
    int previewHeight	= 0;
    int zoomLevel = 0;
    /**
     * Cycles through 0..3 and picks the conversion mode for each frame in onPreviewFrame.
     */
    int frameCounter = 0;

    private boolean preferFrontCamera = false;

    /**
     * Empty argument lists for the reflective calls on static Camera methods.
     */
    private static final Class<?>[] NO_PARAM_TYPES = {};
    private static final Object[] NO_ARGS = {};

    /**
     * Callbacks into the owner: status codes (1 preview started, 2 error, 4 new frame, 8 camera
     * released), the preview area, a busy flag, and whether the preview surface is ready for
     * retryOpen.
     */
    public interface CameraListener {
        void onStatusChanged(int icodeStatus);
        void setPreviewArea(Rect previewArea);
        void setCameraBusy(boolean isBusy);
        boolean isPreviewReady();
    }

    /**
     * Construction briefly opens and releases the default camera through initPreviewSize to choose
     * the preview size.
     */
    public CameraPreviewHandler( Context appContext, CameraListener listener )
    {
        super();
        this.listener = listener;
        this.context = appContext;
        flashMode = 2;
        initPreviewSize();
    }

    /**
     * Returns 1 when the preview rectangle is wider than tall and 2 otherwise, e.g. 1280x720 gives
     * 1 while 720x1280 or a square gives 2; throws if previewRect is null.
     */
    int getOrientation() {
        Rect r = previewRect;
        if (r.width() > r.height() )
            return 1;
        else
            return 2;
    }

    /**
     * Calls Camera.getNumberOfCameras by reflection; below SDK 9, or on any failure, it reports a
     * single camera.
     */
    public static int getCameraCount() {
        if (Build.VERSION.SDK_INT < 9) return 1;
        try {
            Method method = Camera.class.getMethod("getNumberOfCameras", NO_PARAM_TYPES);
            return (Integer) method.invoke(null, NO_ARGS);
        } catch (Exception e){
            return 1;
        }
    }

    /**
     * Returns true when the preview is running or when the open was deferred because no surface
     * exists yet; returns false after any failure, and in that case stop has already cleaned up.
     */
    public boolean startCamera( boolean preferFrontCamera )
    {
        this.preferFrontCamera = preferFrontCamera;

        InigmaSDK.log("CCamera.Start");

        try{
            synchronized( InigmaSDK.lock ) {
                paused = false;
                // Below SDK 8 the busy flag and preview area are set later, and a missing surface
                // schedules a timed retry instead of waiting for surfaceChanged.
                boolean err = (Build.VERSION.SDK_INT < 8 );
                if (!err) {
                    listener.setCameraBusy(true);
                    listener.setPreviewArea(previewRect);
                }
                // surfaceview not ready? postpone camera open till surfaceview created
                if( surfaceHolder == null ) {
                    openPending = true;
                    if (err) {
                        // Message 5 calls retryOpen after 500 ms.
                        sendMessageDelayed(obtainMessage(5), open_retry_delay);
                        listener.setCameraBusy(true);
                    }
                    return true;
                }
                if (err) {
                    listener.setCameraBusy(true);
                    listener.setPreviewArea(previewRect);
                }
                // open camera
                openPending = false;
            }
            // A second call while previewing leaves the running camera untouched.
            if( previewing ) return true;

            // real open
            boolean tryFromBack = getCameraCount() > 1 && preferFrontCamera;
            if (tryFromBack){
                camera = openCamera(findFrontCameraId());
            } else {
                try {
                    camera = openCamera(findRearCameraId());
                } catch (Exception e){}
            }
            if (camera == null){
                try {
                    camera = Camera.open();
                } catch (Exception e){}
            }

            InigmaSDK.log("Camera.open...");
            InigmaSDK.log("Camera.opened");

            // If every open attempt failed, camera is null here, and the resulting exception sends
            // control to stop, so the method returns false.
            camera.setErrorCallback(this);
            camera.setPreviewDisplay(surfaceHolder);

            // set camera parameters
            configureParameters();
            updateDisplayOrientation();

            InigmaSDK.log("Camera.startPreview...");
            camera.startPreview();
            InigmaSDK.log("Camera.startedPreview");

            // set preview callback
            camera.setOneShotPreviewCallback(this);
            oneshot_pending = true;
            previewing = true;		// camera is now previewing
        }
        catch( Throwable t )		{
            stop();
        }

        return previewing;
    }
    /**
     * Opens the given camera id through Camera.open(int) by reflection, and returns null instead
     * of throwing on any failure.
     */
    private Camera openCamera(int id){
        try {
            Method method = Camera.class.getMethod("open", int.class);
            return (Camera) method.invoke(null, id);
        } catch (Exception e){
            return null;
        }
    }
    /**
     * Returns the first camera id that isFrontFacing rejects, or 0 when the SDK is below 9, there
     * is at most one camera, or every camera reports front-facing.
     */
    private int findRearCameraId(){
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 9) return 0;

        int n = getCameraCount();
        if (n <= 1) return 0;

        for (int i=0; i<n; i++)
            if (!isFrontFacing(i))
                return i;

        return 0;
    }
    /**
     * Returns the first front-facing id; with several cameras and none reported as front it
     * returns 1, and it returns 0 below SDK 9 or with one camera.
     */
    private int findFrontCameraId(){
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 9) return 0;

        int n = getCameraCount();
        if (n <= 1) return 0;

        for (int i=0; i<n; i++)
            if (isFrontFacing(i))
                return i;

        return 1;
    }
    /**
     * Fills a Camera.CameraInfo through reflection and compares facing to 1, the
     * CAMERA_FACING_FRONT value; any reflection failure counts as not front-facing.
     */
    private boolean isFrontFacing(int id){
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < 9) return false;
        try {
            Class<?> clsCameraInfo = Class.forName("android.hardware.Camera$CameraInfo");
            Object objCameraInfo = clsCameraInfo.newInstance();
            Method method = Camera.class.getMethod("getCameraInfo", int.class, clsCameraInfo);
            method.invoke(null, id, objCameraInfo);
            Field facingField = clsCameraInfo.getField("facing");
            int facing = facingField.getInt(objCameraInfo);
            return facing == 1;
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Only stores the mode; it reaches the camera at the next configureParameters, auto-focus
     * start or focus completion.
     */
    public void setFlashSetting( int flash )
    {
        flashMode = flash;
    }

    /**
     * Each setting is read, changed and written on its own, so a value the camera rejects is
     * dropped without blocking the rest, and failures are swallowed. Requires an open camera and a
     * set previewRect.
     */
    public void configureParameters()
    {
        Camera.Parameters params = camera.getParameters();
        // set preview size
        try
        {
            InigmaSDK.log("parameters.setPreviewSize...");
            params.setPreviewSize( previewSize.width, previewSize.height );
            camera.setParameters( params );
            InigmaSDK.log("   size = "+previewSize.width+" x "+previewSize.height );
        }
        catch( Throwable t )
        {
        }

        // set preview format to YCbCr_420_SP
        try
        {
            InigmaSDK.log("parameters.setPreviewFormat...");
            // Parameters are read again so a rejected preview size from the step above is not sent
            // a second time.
            params = camera.getParameters();
            params.setPreviewFormat( ImageFormat.NV21 );
            camera.setParameters(params);
        }
        catch( Throwable t )
        {
        }

        // set flash, zoom, preview-frame-rate
        InigmaSDK.log("set Flash...");
        applyFlashMode(flashMode);

        InigmaSDK.log("DoZoom...");
        applyZoom();

        InigmaSDK.log("set preview-frame-rate=15...");
        setParameter("preview-frame-rate", "15");

        // A true result from CCamera8.SetOrientation skips the fallback. A false result, an
        // exception or an SDK below 8 leads to the legacy "orientation" and "rotation" keys, which
        // are written only below SDK 11 and follow the preview rectangle's shape.
        boolean err = false;
        try {
            if (Build.VERSION.SDK_INT >= 8){
                InigmaSDK.log("CCamera8.SetOrientation...");
                err = CCamera8.SetOrientation(context, camera);
            }
        } catch (Throwable e){
            err = false;
        }

        if (!err){
            InigmaSDK.log("set Orientation...");
            if (getOrientation() == 2){
                if (Build.VERSION.SDK_INT < 11) {
                    setParameter("orientation", "portrait");
                    setParameter("rotation", "90");
                }
            } else {
                if (Build.VERSION.SDK_INT < 11) {
                    setParameter("orientation", "landscape");
                    setParameter("rotation", "0");
                }
            }
        }
    }

    /**
     * Returns false instead of throwing when reading or writing the parameters fails, e.g. when
     * the camera rejects the key or value.
     */
    private boolean setParameter(String key, String val){
        boolean ok = false;
        try{
            Camera.Parameters params = camera.getParameters();
            params.set(key, val);
            camera.setParameters(params);
            ok = true;
        } catch(Throwable t){
            ok = false;
        }
        return ok;
    }

    /**
     * Integer counterpart of setParameter, with the same failure handling.
     */
    private boolean setIntParameter(String key, int val){
        boolean ok = false;
        try{
            Camera.Parameters params = camera.getParameters();
            params.set(key, val);
            camera.setParameters(params);
            ok = true;
        } catch(Throwable t){
            ok = false;
        }
        return ok;
    }

    // store the new surface and retry a pending open if the preview is ready
    public void surfaceChanged(SurfaceHolder newSurfaceHolder, int format, int width, int height ) {
        surfaceHolder = newSurfaceHolder;
        // A new surface gives the open a fresh set of five retries.
        openRetries = 0;
        if(listener.isPreviewReady())
            retryOpen();
    }

    /**
     * A failed startCamera has run stop, which clears openPending, so the flag is set again here
     * to keep the retry loop alive. At the fifth consecutive failure the owner gets status 2 and
     * retrying ends.
     */
    void retryOpen() {
        try {
            if( openPending ) {
                InigmaSDK.log("OpenRetry.m_bOpenPending");
                boolean opened = startCamera(preferFrontCamera);
                if (!opened) {
                    openPending = true;
                    paused = false;
                    openRetries++;
                    if (openRetries >= 5)
                        notifyCameraError();
                    else
                        sendMessageDelayed(this.obtainMessage(5), open_retry_delay);
                }
			}
		}
		catch( Throwable t) {
            notifyCameraError();
		}
	}

    /**
     * Stops the camera and forgets the surface, so the next startCamera defers again until a
     * surface is supplied.
     */
    public void release() {
        stop();
        surfaceHolder = null;
        openRetries = 0;
    }

    // stop the camera preview
    public void stop() {
        boolean released;
        try
	    {
		    synchronized( InigmaSDK.lock ) {
                listener.setCameraBusy(false);
                // Dropping queued messages of every code keeps stale frames, focus rounds, errors
                // or retries from acting after shutdown.
                this.removeMessages( 0 );
                this.removeMessages( 1 );
                this.removeMessages( 2 );
                this.removeMessages( 5 );
                this.removeMessages( 4 );
                openPending = false;
                oneshot_pending = false;
			    previewing = false;		// signal that camera has shut down
                paused = false;

			    // Each release step is tried separately, so a failure in one still lets the camera
			    // be released.
			    if( camera != null )
			    {
                    if (Build.VERSION.SDK_INT >= 5)
                        try {
                            CCamera5.CancelAutoFocus(camera);
                        }
                        catch( Throwable t )    {
                        }
                    try {
                        camera.stopPreview();
                    } catch( Throwable t )	{
                    }
                    try {
                        camera.release();
                    }
                    catch( Throwable t )	{
                    }
				    camera = null;
                    autofocusing = false;
                    released = true;
			    }
			    else
			        released = false;
		    }
	    }
	    catch( Throwable t )	{
	        return;
	    }
	    // Status 8 is sent outside the lock, and only when a camera was actually released.
	    if (listener != null && released) listener.onStatusChanged(8);
    }

    /**
     * Stores a copy, so later changes to the caller's Rect have no effect here.
     */
    public void setPreviewRect( Rect area )
    {
        previewRect = new Rect(area);
    }

    // Perform auto-focus
    public void performAutoFocus()
    {
	    synchronized( InigmaSDK.lock ) {
            try {
                // Only one focus runs at a time; autofocusing is cleared in onFocusFinished, or in
                // the catch below if starting throws.
                if( previewing && !autofocusing  && !paused)
                {
                    autofocusing = true;
                    applyFlashMode(flashMode);
                    camera.autoFocus( this );
                }
            } catch (Throwable t) {
                autofocusing = false;
                System.out.println("$$$$PerformAutoFocus: " + t.toString());
            }
	    }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        sendMessage(obtainMessage(0));
        applyFlashMode(flashMode);
    }

    // after focusing completed
    void onFocusFinished() {
	    synchronized( InigmaSDK.lock ) {
            // clear the flag
            autofocusing = false;

            // Unless paused, the next focus round is queued 200 ms later, so focusing continues
            // for as long as the preview runs.
            if( paused )
                stop();
            else
                sendMessageDelayed( obtainMessage( 4), focusDelay );
        }
    }

    /**
     * Reports status 2 to the listener.
     */
    public void notifyCameraError() {
	    synchronized( InigmaSDK.lock) {
		    if( listener != null ) listener.onStatusChanged(2);
        }
	}

    /**
     * The chosen preview dimensions; they stay 0x0 if the camera could not be opened during the
     * probe.
     */
    class PreviewSize {
        int	width	= 0;
        int	height	= 0;
    }
    /**
     * Opens the default camera just long enough to choose a preview size from the display size and
     * the supported sizes, and to read the zoom ceiling. Runs at most once per instance; errors
     * after the open are swallowed, and the camera is released.
     */
    @TargetApi(5)
    void initPreviewSize() {
        if( previewSize!=null ) return;

        synchronized( InigmaSDK.lock ) {
            previewSize = new PreviewSize();
            Camera		cam = null;
            try {
                cam = Camera.open();
            }
            catch( Throwable t ) {
                return;
            }

            try {
                Camera.Parameters params = cam.getParameters();
                Camera.Size defSize = params.getPreviewSize();
                InigmaSDK.log("Camera.Parameters.getPreviewSize = "+defSize.width+" x "+defSize.height );

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();
                int dw = disp.getWidth();
                int dh = disp.getHeight();
                InigmaSDK.log("getDefaultDisplay size = "+dw+" x "+dh );

                // True when the display and the default preview have opposite orientations, e.g. a
                // 480x800 portrait display with a 640x480 default; candidate sizes are then
                // compared with width and height swapped.
                boolean rotateDisplay = (dw>dh && defSize.width<defSize.height) || (dw<dh && defSize.width>defSize.height);
                // Rounds the default width down to a multiple of 4, e.g. 642 becomes 640; every
                // candidate below also needs a width divisible by 4.
                defSize.width &= ~3;
                List<Camera.Size> sizes = params.getSupportedPreviewSizes();
                String strSizes = new String();
                for (int i=0; i<sizes.size(); i++)
                    strSizes += " ("+sizes.get(i).width+"x"+sizes.get(i).height+")";
                InigmaSDK.log("Camera.Parameters.getSupportedPreviewSizes = "+strSizes );

                // try to find matched or multiplied size -----------------------
                int mul = 1;
                // smallest power-of-two multiplier that reaches 307200 pixels
                while( dw*dh*mul*mul < 307200 )
                    mul<<=1;

                // Tries exact multiples of the display size, from the largest multiplier down to
                // 1. For example, a 320x240 display gives mul 2 (76800*4 reaches 307200), so
                // 640x480 is tried before 320x240.
                boolean found = false;
                for( ;!found && mul>0; mul>>=1) {
                    for( int i=0; i<sizes.size(); i++) {
                        Camera.Size size = sizes.get(i);
                        if( (size.width&3)!=0 ) continue;
                        if (rotateDisplay) {
                            if (size.width == dh*mul &&  size.height == dw*mul) {
                                defSize.width = size.width;
                                defSize.height = size.height;
                                found = true;
                                break;
                            }
                        }
                        else
                        if( size.width==dw*mul && size.height == dh*mul ) {
                            defSize.width = size.width;
                            defSize.height = size.height;
                            found = true;
                            break;
                        }
                    }
                }
                if( !found ) {
                    // find similar
                    for( int i=0; i<sizes.size(); i++) {
                        Camera.Size size = sizes.get(i);
                        if( (size.width&3)!=0 ) continue;
                        // Integer percentages truncate toward zero, so 0 means within 1% either
                        // way. A size matches when one side is that close and the other is up to
                        // 6% larger, e.g. a display of 800x480 and a size of 800x512 give 0 and 6.
                        int dw1, dh1;
                        if (rotateDisplay) {
                            dw1 = (size.height-dw)*100/dw;
                            dh1 = (size.width-dh)*100/dh;
                        }
                        else {
                            dw1 = (size.width-dw)*100/dw;
                            dh1 = (size.height-dh)*100/dh;
                        }

                        if( dw1==0 && dh1<7 && dh1>=0 ) {
                            if (rotateDisplay) {
                                defSize.width = size.width;
                                defSize.height = size.height;
                            }
                            else {
                                defSize.width = size.width;
                                defSize.height = size.height;
                            }
                            found = true;
                            break;
                        }
                        else
                            if( dh1==0 && dw1<7 && dw1>=0 ) {
                                defSize.width = size.width;
                                defSize.height = size.height;
                                found = true;
                                break;
                            }
                    }
                }
                if( !found ) {
                    // find smaller similar
                    for( int i=0; i<sizes.size(); i++) {
                        Camera.Size size = sizes.get(i);
                        if( (size.width&3)!=0 ) continue;
                        // Same tolerance as above, but the candidate may be up to 6% smaller, e.g.
                        // a display of 800x480 and a size of 800x450 give 0 and 6.
                        int dw1,dh1;
                        if (rotateDisplay) {
                            dw1 = (dw-size.height)*100/dw;
                            dh1 = (dh-size.width)*100/dh;
                        }
                        else {
                            dw1 = (dw-size.width)*100/dw;
                            dh1 = (dh-size.height)*100/dh;
                        }
                        if( dw1==0 && dh1<7 && dh1>=0 ) {
                            if (rotateDisplay) {
                                defSize.width = size.width;
                                defSize.height = size.height;
                            }
                            else {
                                defSize.width = size.width;
                                defSize.height = size.height;
                            }
                            found = true;
                            break;
                        }
                        else
                        if( dh1==0 && dw1<7 && dw1>=0 ) {
                            defSize.width = size.width;
                            defSize.height = size.height;
                            found = true;
                            break;
                        }
                    }
                }

                // otherwise take the largest supported size that fits the display
                if( !found && Build.VERSION.SDK_INT>=5 ) {
                    for( int i=0; i<sizes.size(); i++) {
                        Camera.Size size = sizes.get(i);
                        if( (size.width&3)!=0 ) continue;
                        if (rotateDisplay){
                            // defSize still holds the default size here, so only candidates at
                            // least as large in both dimensions and within the display replace it;
                            // each hit raises the bar for later ones.
                            if (size.width <= dh && size.height <= dw  && size.width >= defSize.width && size.height >= defSize.height) {
                                defSize.width = size.width;
                                defSize.height = size.height;
                            }
                        }
                        else {
                            if (size.width <= dw && size.height <= dh  && size.width >= defSize.width && size.height >= defSize.height) {
                                defSize.width = size.width;
                                defSize.height = size.height;
                            }
                        }
                    }
                }
                previewSize.width = defSize.width;
                previewSize.height = defSize.height;
                // Zoom ceiling: from SDK 8 the helper is asked, while older cameras expose
                // "max-zoom" or "max-zoom-value", scaled by 10, e.g. "2.5" gives 25.
                if (Build.VERSION.SDK_INT>=8)
                    maxZoom = CCamera8.GetMaxZoom(cam);
                else {
                    String strmaxzoom = params.get("max-zoom");
                    if( strmaxzoom==null ) strmaxzoom = params.get("max-zoom-value");
                    if( strmaxzoom!=null )
                        maxZoom = (int)(Double.parseDouble(strmaxzoom)*10);
                }
            }
            catch( Throwable t ) {
            }

            if( cam!=null ) cam.release();
        }
    }

    // Works on a frame whose interleaved chroma plane follows the w*h luma plane.
    // For howDither 1 or 2 every 2x2 luma block gets an offset computed from one
    // chroma byte (1 = first, 2 = second byte of each pair); other values leave the frame unchanged.
    public void convertYuvFrame( byte[] frame, int w, int h, int howDither )
    {
        switch( howDither )	{
            case 1:
            case 2:
                // start from UV component
                final int from_uv = w * h + (howDither - 1);
                // The loops read up to w*h + (h/2)*w bytes, so the frame must hold a full luma
                // plane plus half as many chroma bytes.
                for( int y=0; y<h/2; y++ )
                {
                    // ju walks the upper luma row and kw the row below it; both advance two bytes
                    // per chroma pair.
                    int ju = y*w*2;
                    int k = y*w + from_uv;
                    int kw = ju + w;
                    for( int x=0; x<w/2; x++ )
                    {
                        int v0 = frame[ju];	if( v0<0 ) v0+=256;
                        int	v1 = frame[kw];	if( v1<0 ) v1+=256;
                        int	uv = frame[k];	if( uv<0 ) uv+=256;
                        // The offset is (uv-128)*1436/1024, about 1.4 times the chroma deviation,
                        // e.g. uv 200 gives 72*1436/1024 = 100, so luma 180 becomes 280 and is
                        // clamped to 255.
                        int redMid = (uv-128)*1436/1024;
                        //first pixel
                        v0+=redMid;
                        if( v0>255 ) v0=255;	if( v0<0 ) v0=0;
                        // Values above 127 are shifted into the signed byte range before storing;
                        // the bits written are the same as for the 0..255 value.
                        if( v0>127 ) v0-=256;
                        frame[ju] = (byte)(v0&0xFF);
                        //third pixel below
                        v0=v1+redMid;
                        if( v0>255 ) v0=255;	if( v0<0 ) v0=0;
                        if( v0>127 ) v0-=256;
                        frame[kw++] = (byte)(v0&0xFF);	ju++;

                        //second pixel
                        v0 = frame[ju];	if( v0<0 ) v0+=256;
                        v1 = frame[kw];	if( v1<0 ) v1+=256;
                        v0+=redMid;
                        if( v0>255 ) v0=255;	if( v0<0 ) v0=0;
                        if( v0>127 ) v0-=256;
                        frame[ju++] = (byte)(v0&0xFF);
                        //fourth pixel below
                        v0=v1+redMid;
                        if( v0>255 ) v0=255;	if( v0<0 ) v0=0;
                        if( v0>127 ) v0-=256;
                        frame[kw++] = (byte)(v0&0xFF);
                        k+=2;
                    }
                }
                break;
        }
    }

    // called every frame capture
    @Override
    public void onPreviewFrame(byte[] frame, Camera cam)
    {
        try {
            Camera.Parameters params = cam.getParameters();
            int cameraFormat = params.getPreviewFormat();
            // Only NV21 and NV16 frames are accepted. Another format, or an empty frame, stops the
            // camera with status 2, but only while previewing.
            if( cameraFormat!= ImageFormat.NV21 && cameraFormat!=ImageFormat.NV16 ) {
                if( previewing && !paused ) {
                    notifyCameraError();
                    stop();
                }
                return;
            }
            if(frame==null || frame.length==0) {
                if( previewing && !paused )	{
                    notifyCameraError();
                    stop();
                }
                return;
            }

			// do nothing if stopped
			if (previewing && !paused)
			{
				// retrieve preview image
				Camera.Size ps = cam.getParameters().getPreviewSize();
				previewWidth = ps.width;
				previewHeight = ps.height;
				// Over frameCounter 0, 1, 2, 3 this yields modes 0, 1, 0, 2: every other frame is
				// left unchanged, and the rest alternate between the first and second chroma byte.
				int r_up_r = frameCounter&1;
				int r_right = (frameCounter&2)>>1;
				int r = r_up_r*(frameCounter&(r_right+1));
				convertYuvFrame( frame, previewWidth, previewHeight, r);
				frameCounter = (frameCounter + 1) % 4;
				// Keeps the buffer passed in by the camera.
				this.lastFrame = frame;
	
				// Message 1 runs onTimerTick, which reports the new frame to the listener.
				this.sendMessage(this.obtainMessage(1));
			}
	    }
        catch( Throwable e ) {
            if( previewing && !paused ) {
                notifyCameraError();
                stop();
            }
        }
    }

    /**
     * Null until the first frame arrives.
     */
    public byte[] getLastFrame(){
        return lastFrame;
    }

    /**
     * Registers the one-shot callback for one more frame; does nothing when no preview is running,
     * and failures are swallowed.
     */
    public void requestPreviewFrame(){
        try {
            if (camera != null && previewing && !paused)
                camera.setOneShotPreviewCallback(this);
        } catch (Throwable t){}
    }

    // called for each delivered preview frame
    void onTimerTick()
    {
        if( previewing && !paused ) {
            try {
                // The first frame after a start reports status 1 and starts the focus loop 100 ms
                // later; every frame reports status 4.
                if(oneshot_pending){
                    oneshot_pending  = false;
                    if(listener!=null && previewing && !paused)	listener.onStatusChanged(1);
                    sendMessageDelayed( obtainMessage( 4), shortDelay);
                }
                if( listener!=null ) listener.onStatusChanged(4);
            }
            catch( Throwable t ) {
            }
        }
    }

    @Override
    public void onError(int error, Camera camera) {
        this.sendMessage(this.obtainMessage(2));
    }

    /**
     * Acts only while previewing, so an error arriving after stop does not send a second status 2.
     */
    void handleFatalError() {
        if( previewing && !paused )	{
            notifyCameraError();
            stop();
        }
    }

    @Override
    public void handleMessage( Message msg )
    {
        switch( msg.what ) {
            case 4:		// auto-focus
                removeMessages( 4 );
                performAutoFocus();
                break;
            case 2:		// camera error
                removeMessages( 2 );
                handleFatalError();
                break;
            case 1:		// preview frame
                removeMessages( 1 );
                onTimerTick();
                break;
            case 0:		// focus finished
                removeMessages( 0 );
                onFocusFinished();
                break;
            case 5:		// retry open
                removeMessages( 5 );
                retryOpen();
                break;
            default:
                super.handleMessage( msg );
        }
    }
    /**
     * Writes the flash setting three ways: a fixed "flash-value" of 2, the standard "flash-mode"
     * string (0 off, 1 torch, else auto) and, from SDK 8, the helper. Each failure is swallowed.
     */
    public void applyFlashMode(int mode) {
        setIntParameter("flash-value", 2);
        String s;
        switch (mode){
            case 0:
                s = Camera.Parameters.FLASH_MODE_OFF;
                break;
            case 1:
                s = Camera.Parameters.FLASH_MODE_TORCH;
                break;
            default:
                s = Camera.Parameters.FLASH_MODE_AUTO;
                break;
        }
        setParameter("flash-mode", s);

        try {
            if (Build.VERSION.SDK_INT >= 8)
                CCamera8.SetFlashMode(camera, mode);
        } catch (Throwable ignore){
        }
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * Stores the level and applies it; 0 asks applyZoom for the default.
     */
    public void setZoom(int zoom){
        zoomLevel = zoom;
        applyZoom();
    }

    /**
     * Zero means the default, which is maxZoom capped at 20. The level is then clamped to maxZoom
     * and raised to at least 1. With maxZoom 30, a request of 0 gives 20 and 45 gives 30; with
     * maxZoom 0, every level becomes 1.
     */
    void applyZoom(){
        try {
            if (zoomLevel == 0) {
                zoomLevel = maxZoom;
                if (zoomLevel > 20) zoomLevel = 20;
            }
            if (zoomLevel > maxZoom) zoomLevel = maxZoom;
            if (zoomLevel < 1) zoomLevel = 1;
            InigmaSDK.log("set zoom = " + zoomLevel + "     (max=" + maxZoom + ")");
            if (Build.VERSION.SDK_INT >= 8) {
                CCamera8.Zoom(camera, zoomLevel);
                return;
            }
            // older cameras, non-standard zoom
            setParameter("zoom", String.valueOf(((double) zoomLevel) / 10.0));
            setParameter("taking-picture-zoom", String.valueOf(zoomLevel));
            setParameter("digi-zoom", String.valueOf(((double) zoomLevel) / 10.0));
            setParameter("zoom-value", String.valueOf(((double) zoomLevel) / 10.0));
        } catch (Throwable e){}
    }

    /**
     * Size of the last delivered frame; 0 until one arrives.
     */
    public int getPreviewWidth(){
        return previewWidth;
    }
    public int getPreviewHeight(){
        return previewHeight;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void updateDisplayOrientation() {
        synchronized (InigmaSDK.lock) {

            if( camera==null ) return;

            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int rotation = 0;
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int disp_rot = wm.getDefaultDisplay().getRotation();
            switch (disp_rot) {
                case Surface.ROTATION_0: rotation = 0; break;
                case Surface.ROTATION_90: rotation = 90; break;
                case Surface.ROTATION_180: rotation = 180; break;
                case Surface.ROTATION_270: rotation = 270; break;
            }

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + rotation) % 360;
                result = (360 - result) % 360;  // compensate the mirror
            } else {  // back-facing
                result = (info.orientation - rotation + 360) % 360;
            }
            camera.setDisplayOrientation(result);
        }
    }

}
