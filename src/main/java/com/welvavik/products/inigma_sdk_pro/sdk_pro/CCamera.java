/*
 * Drives the legacy android.hardware.Camera for a scanning preview. The constructor opens the
 * camera once, briefly, to pick a preview size and a zoom limit. Start later opens it against the
 * surface holder, applies those parameters and asks for one preview frame. Camera callbacks for
 * focus, frames and errors are reposted as Handler messages, and handleMessage routes them to the
 * Handle methods. Each frame is handed to the Observer as EVENT_SCAN_IMAGE_READY and must be
 * re-requested through ObtainFrame. A timed message chain keeps autofocus repeating, and Stop
 * clears every queued message before releasing the camera; shared state is guarded by SDK.sync.
 */
package com.welvavik.products.inigma_sdk_pro.sdk_pro;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.List;

/**
 * Subclasses Handler so callbacks that may arrive on other threads are queued and processed on the
 * looper of the thread that built this object.
 */
public class CCamera 
extends Handler 
implements Camera.AutoFocusCallback, Camera.ErrorCallback, Camera.PreviewCallback 
{
	
	/**
	 * Returned by GetDeviceOrientetion from the aspect of m_rectView.
	 */
	static final int PORTRAIT = 	2;
	static final int LANDSCAPE = 	1;

	/**
	 * Message codes for handleMessage: the first three carry camera callbacks, and the last two
	 * are timers this class schedules on itself.
	 */
	private static final int AUTO_FOCUS_MSG = 0;
	private static final int PREVIEW_FRAME_MSG = 1;
	private static final int ERROR_MSG = 2;

	private static final int PERFORM_AUTO_FOCUS_MSG = 4;
	private static final int OPEN_RETRY_MSG = 5;

	/////////////////////////////////////////////
	
	public static final int 	EVENT_NONE = 0; 
	/**
	 * Codes passed to Observer.OnCameraEvent; the ones sent from this class are READY, ERROR,
	 * SCAN_IMAGE_READY and CLOSE.
	 */
	public static final int 	EVENT_READY = 1; 
	public static final int 	EVENT_ERROR = 2; 
	public static final int 	EVENT_BUSY = 3;
	public static final int 	EVENT_SCAN_IMAGE_READY = 4;
	public static final int 	EVENT_CANCEL = 5;
	public static final int 	EVENT_SNAPSHOT_DONE = 6;
	public static final int 	EVENT_SNAPSHOT_IMAGE_READY = 7;
	public static final int 	EVENT_CLOSE = 8;

	/////////////////////////////////////////////////////////////////////////////
	
	static final int PREVIEW_SIZE_LIMIT = 480;
	/**
	 * OpenRetry reports an error after this many failed Start attempts.
	 */
	static final int MAX_OPEN_RETRIES = 5;
	Camera m_Camera = null;
		
	/**
	 * Start calls the observer without a null check, so it must be non-null whenever Start runs.
	 */
	Observer observer = null;
	Context context = null;
	
	/**
	 * Set by SetPreviewRect. GetDeviceOrientetion dereferences it, so it must be set before that
	 * fallback runs; a null here is caught in Start and turns into Stop.
	 */
	Rect m_rectView = null;
	boolean m_bMacroAvailable = false;
	boolean m_bUseMacro = false;
	/**
	 * True from a successful open until Stop; most callbacks do nothing unless it is set.
	 */
	boolean m_bActive = false;
	boolean m_bFirstFrame = false;
	/**
	 * Set when Start is called before a surface exists, so SurfaceCreated or the retry timer knows
	 * to call Start again.
	 */
	boolean m_bOpenPending = false;
	boolean m_bClosePending = false;
	/**
	 * Prevents a second autoFocus call while one is still running on the camera.
	 */
	boolean m_bAutoFocusInProgress = false;
	SurfaceHolder m_pHolder = null;
	/**
	 * Counts failed attempts since the last SurfaceCreated or SurfaceDestroyed, both of which
	 * reset it.
	 */
	int m_nOpenRetries = 0;
	
	/**
	 * Delays for the first focus after the first frame, for the gap between focus rounds, and for
	 * open retries.
	 */
	final int PERFORM_INITIAL_AUTO_FOCUS_TIME = 100; // mSec
	final int PERFORM_AUTO_FOCUS_TIME = 200; // mSec
	final int OPEN_RETRY_TIME = 500; // mSec

	public static interface Observer 
	{
		public void SetPreviewMode(boolean bPreviewMode);
		public void SetPreviewRect(Rect rect);
		public boolean IsActive();
		public void OnCameraEvent( int eventcode);
	}
		
	/**
	 * CalcCameraSize runs here and opens the camera for a short time. If that fails, the preview
	 * size stays at 0 x 0 and the zoom limit stays at 0.
	 */
	public CCamera( Context context, Observer observer)
	{
		this.observer = observer;
		this.context = context;
		
		CalcCameraSize();
	}

	/**
	 * Wider than tall gives LANDSCAPE. Square or taller gives PORTRAIT, so a 480x480 rect counts
	 * as portrait.
	 */
	int GetDeviceOrientetion()
	{
		final Rect rect = m_rectView;
		return (rect.width() > rect.height())?LANDSCAPE:PORTRAIT;
	}

	/**
	 * Returns true if the camera is running or if opening was deferred because no surface exists
	 * yet. Returns false only after a failure, which has already called Stop.
	 */
	public boolean Start()
	{
		CTimedLog.log("CCamera.Start" );
		
		try
		{
			synchronized( SDK.sync)
			{
				m_bClosePending = false;
				
				// From API 8 the observer gets preview mode and rect at once. Below that, the rect
				// is sent only when a surface exists.
				boolean bPushPreview = (android.os.Build.VERSION.SDK_INT < 8) ? true:false;
		
				if (!bPushPreview)
				{
					observer.SetPreviewMode(true);
					observer.SetPreviewRect(m_rectView);
				}
				
				// The camera cannot be opened without a surface. Below API 8 a retry timer is also
				// started; from API 8 the retry waits for SurfaceCreated.
				if( m_pHolder == null)
				{
					m_bOpenPending = true;
					
					if(bPushPreview)
					{
						sendMessageDelayed( obtainMessage(OPEN_RETRY_MSG), OPEN_RETRY_TIME);
						observer.SetPreviewMode(true);
					}
					
					return true;
				}
	
				if(bPushPreview)
				{
					observer.SetPreviewMode(true);
					observer.SetPreviewRect(m_rectView);
				}

				m_bOpenPending = false;
			}
			
			////////////////////////////////////////////

			// camera already active
			if( m_bActive) 
			{
				return true;
			}
			else
			{
				CTimedLog.log("Camera.open..." );
				// Camera.open returns null on devices without a back camera. The next call then
				// throws, and the catch below runs Stop.
				m_Camera = Camera.open();
				CTimedLog.log("Camera.opened" );
				
				//////////////////////////////////////////
				
				m_Camera.setErrorCallback( this);
							
				// The display must be attached before startPreview for frames to be shown.
				m_Camera.setPreviewDisplay( m_pHolder );
				
				setCameraParameters();
				UpdatePreview();
			
				CTimedLog.log("Camera.startPreview..." );
				m_Camera.startPreview();
				CTimedLog.log("Camera.startedPreview" );

				// start receiving the preview frames
				m_Camera.setOneShotPreviewCallback( this);
				
				// Makes HanldePreviewFrame send EVENT_READY and start the autofocus loop on the
				// first frame.
				m_bFirstFrame = true;		
				m_bActive = true;
			}
		}
		catch(Throwable e)
		{
			// Releases whatever was opened. Stop sends EVENT_CLOSE if a camera object existed, and
			// m_bActive is now false, so false is returned.
			Stop();
		}
		
		return m_bActive;
	}

	/**
	 * Read by Flash: 0 is off, 1 is torch, and any other value is auto, so the default of 2 means
	 * auto.
	 */
	int m_nFlashMode = 2;
	
	public void SetFlashMode(int nFlashMode)
	{
		m_nFlashMode = nFlashMode;
	}

	 class Size
	 {
		 int m_nW = 0;
		 int m_nH = 0;
	 }
	 
	/**
	 * Zoom limit in tenths. Below API 8 it comes from a vendor string, so "4.0" becomes 40.
	 */
	int m_nMaxZoom = 0;

	Size m_PreviewSize = null;
	
	/**
	 * Each setting gets its own getParameters and setParameters round trip, so a value the driver
	 * rejects does not cancel the others. Every failure is ignored.
	 */
	private void setCameraParameters()
	{
		Parameters cameraparameters;
		boolean b;
		
		////////////////////////////////////////// set Preview Size
		
		cameraparameters = m_Camera.getParameters();		
		try
		{
			CTimedLog.log("parameters.setPreviewSize..." );
			// setParameters throws on a size the driver rejects, including the 0 x 0 left when
			// CalcCameraSize could not open the camera. The camera then keeps its default size.
			cameraparameters.setPreviewSize(m_PreviewSize.m_nW, m_PreviewSize.m_nH); 
			m_Camera.setParameters(cameraparameters);
			CTimedLog.log("   size = " + m_PreviewSize.m_nW + " x " + m_PreviewSize.m_nH);
		}
		catch(Throwable e)
		{
		}

		try
		{
			CTimedLog.log("parameters.setPreviewFormat..." );
			cameraparameters = m_Camera.getParameters();		
			// onPreviewFrame accepts only NV21 or NV16 and treats any other format as an error.
			cameraparameters.setPreviewFormat(ImageFormat.NV21); 
			m_Camera.setParameters(cameraparameters);
		}
		catch(Throwable e)
		{
		}
		
		//////////////////////////////////////////////////////////////////////////////

		CTimedLog.log("set Flash..." );
		Flash(m_nFlashMode);
				
		//////////////////////////////////////////////////////////////////////////////

		CTimedLog.log("DoZoom..." );
		DoZoom();

		//////////////////////////////////////////////////////////////////////////////

		CTimedLog.log("set preview-frame-rate=15..." );
		// Written as a raw parameter key rather than through a typed setter.
		setCameraParameter("preview-frame-rate", "15");
		
		/////////////////////////////////////////////////////////////////// set Orientation
		
		b = false;
		
		try
		{
			// The raw-key fallback below runs only if CCamera8.SetOrientation returns false or
			// throws, or below API 8. Even then it writes keys only below API 11.
			if(android.os.Build.VERSION.SDK_INT >= 8)
			{
				CTimedLog.log("CCamera8.SetOrientation..." );
				
				b = CCamera8.SetOrientation(context, m_Camera);
			}
		}
		catch(Throwable e)
		{
		}
	
		if( !b)
		{
			CTimedLog.log("set Orientation..." );
			
			switch( GetDeviceOrientetion())
			{
				case PORTRAIT:
					if(android.os.Build.VERSION.SDK_INT < 11)
					{
			        	setCameraParameter("orientation", "portrait");
						setCameraParameter("rotation", "90");
					}
					
					break;
                case LANDSCAPE:
					if(android.os.Build.VERSION.SDK_INT < 11)
					{
						setCameraParameter("orientation", "landscape");
						setCameraParameter("rotation", "0");
					}
					break;
				}
		}//if;
	}
	
    /**
     * Returns false on any exception, including when m_Camera is null, so callers can invoke it at
     * any time.
     */
    private boolean setCameraParameter(String ParamName, String ParamValue)
    {
    	boolean b = false;
    	try
    	{
			Parameters parameters = m_Camera.getParameters();
	    	parameters.set( ParamName, ParamValue);
			m_Camera.setParameters(parameters);
	    	b = true;
		}
    	catch(Throwable e)
		{
		}
    	return b;
    }

    /**
     * Same as the string overload, but for integer-valued keys.
     */
    private boolean setCameraParameter(String ParamName, int ParamValue)
    {
    	boolean b = false;
    	try
    	{
			Parameters parameters = m_Camera.getParameters();
	    	parameters.set( ParamName, ParamValue);
			m_Camera.setParameters(parameters);
	    	b = true;
		}
    	catch(Throwable e)
		{
		}
    	return b;
    }
    
	/**
	 * Stores the holder and restarts the retry count. OpenRetry then calls Start only if an
	 * earlier Start was deferred.
	 */
	public void SurfaceCreated(SurfaceHolder holder, int width, int height) 
	{
		m_pHolder = holder;
		m_nOpenRetries = 0;
		
		if( observer.IsActive())
			OpenRetry();
	}
		
	/**
	 * Trace: each failed Start increments the count and schedules another try 500 ms later. After
	 * the fifth failure EVENT_ERROR is sent and no further retry is scheduled.
	 */
	void OpenRetry()
	{
		try
		{
			if( m_bOpenPending )
			{
				CTimedLog.log("OpenRetry.m_bOpenPending" );
				
				if( Start())
				{
					return;
				}
				
				// The failed Start ran Stop, which cleared the pending flag, so it is restored
				// here for the next retry to act.
				m_bOpenPending = true;
				m_bClosePending = false;
					
				++m_nOpenRetries;
									
				if( m_nOpenRetries >= MAX_OPEN_RETRIES)
				{
					OnCameraError();
					return;
				}
					
				sendMessageDelayed( obtainMessage(OPEN_RETRY_MSG), OPEN_RETRY_TIME);
			}
		}
		catch(Throwable e)
		{
			OnCameraError();
		}
	}
		
	/**
	 * The camera is stopped before the holder is dropped, so it never keeps drawing into a
	 * destroyed surface.
	 */
	public void SurfaceDestroyed() 
	{
		Stop();
		m_pHolder = null;	
		m_nOpenRetries = 0;
	}
	
	/**
	 * Can be called repeatedly. EVENT_CLOSE is sent only when a camera object existed and no
	 * exception escaped. Removing every message code keeps frame, focus and retry work from
	 * reaching a released camera.
	 */
	public void Stop() 
	{
		boolean b = true;
		
		try
		{
			synchronized( SDK.sync)
			{
				observer.SetPreviewMode(false);
				
				removeMessages( AUTO_FOCUS_MSG);
				removeMessages( PREVIEW_FRAME_MSG);
				removeMessages( ERROR_MSG);
				removeMessages( OPEN_RETRY_MSG);	
				removeMessages( PERFORM_AUTO_FOCUS_MSG);
				
				//////////
				
				m_bOpenPending = false;
				m_bFirstFrame = false;
				m_bActive = false;
				m_bClosePending = false;
				
				if( m_Camera != null)
				{
					try
					{
						// Each release step has its own try, so one failure does not stop the
						// later steps or the release itself.
						if(android.os.Build.VERSION.SDK_INT >= 5)
						{
							CCamera5.CancelAutoFocus( m_Camera);
						}
					}
					catch (Throwable t)
					{
					}

					try
					{
						m_Camera.stopPreview();
					}
					catch(Throwable e)
					{
					}
					
					try
					{
						m_Camera.release();
					}
					catch(Throwable e) 
					{
					}

					// Clearing the focus flag lets the next session start autofocus again.
					m_Camera = null;
					m_bAutoFocusInProgress = false;					
				}
				else
					b = false;
			}
		}
		catch(Throwable e)
		{
			b = false;
		}
		
		if( observer != null && b)
			observer.OnCameraEvent(EVENT_CLOSE);
	}
	
	public void SetPreviewRect(Rect rect)
	{
		// The copy keeps later changes to the caller's Rect from affecting this object.
		m_rectView = new Rect( rect);
	}
	
	/**
	 * Sets the focus mode under both the "focus-mode" and "autofocus" keys, then queues a focus
	 * run. With macro available the mode alternates per call: m_bUseMacro starts false, so the
	 * first call picks auto, the second macro, and so on.
	 */
	public void DoAutoFocus() 
	{
		removeMessages( PERFORM_AUTO_FOCUS_MSG);
		
		if( m_bMacroAvailable)
		{
            if(m_bUseMacro)
            {
                m_bUseMacro = false;
				try
				{
				    Parameters p = m_Camera.getParameters();
	                p.set("focus-mode", "macro");
				    m_Camera.setParameters( p);
				}
				catch(Throwable e)
				{
				}

				try
				{
				    Parameters p = m_Camera.getParameters();
	                p.set("autofocus", "macro");
				    m_Camera.setParameters( p);
				}
				catch(Throwable e)
				{
				}
            }
            else
            {
                m_bUseMacro = true;
				try
				{
				    Parameters p = m_Camera.getParameters();
	 		        p.set("focus-mode", "auto");
				    m_Camera.setParameters( p);
				}
				catch(Throwable e)
				{
				}

				try
				{
				    Parameters p = m_Camera.getParameters();
				    p.set("autofocus", "auto");
				    m_Camera.setParameters( p);
            	}
				catch(Throwable e)
				{
				}
            }
        }
        else
        {
            // Set Auto
			try
			{
			    Parameters p = m_Camera.getParameters();
 	            p.set("focus-mode", "auto");
 			    m_Camera.setParameters( p);
			}
			catch(Throwable e)
			{
			}

			try
			{
    		    Parameters p = m_Camera.getParameters();
                p.set("autofocus", "auto");
			    m_Camera.setParameters( p);
        	}
			catch(Throwable e)
			{
			}
    	}
		
		// Runs PerformAutoFocus on the handler thread after any delayed focus message has been
		// removed.
		sendMessage( obtainMessage(PERFORM_AUTO_FOCUS_MSG));
	}
		
	/**
	 * Does nothing while inactive or already focusing. If autoFocus throws, no callback arrives,
	 * so the focus loop stops until DoAutoFocus or a new first frame restarts it.
	 */
	public void PerformAutoFocus() 
	{
		synchronized( SDK.sync)
		{
			try
			{	
				if( m_bActive  && !m_bAutoFocusInProgress && !m_bClosePending) 
				{
					m_bAutoFocusInProgress = true;
					Flash( m_nFlashMode);
					m_Camera.autoFocus( this);
				}
			}
			catch(Throwable t)
			{
				m_bAutoFocusInProgress = false;
				System.out.println("$$$$PerformAutoFocus: " + t.toString());
			}
		}
	}
		
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		// The success flag is ignored, and each result schedules the next round. Flash is
		// reapplied once focusing ends.
		sendMessage( obtainMessage(AUTO_FOCUS_MSG));
		Flash( m_nFlashMode);
	}
	
	//////////////////////////////////////
	// called from handleMessage()
	
	void HandleAutoFocus() 
	{
		// Clears the in-progress flag and schedules the next focus 200 ms later. This makes
		// focusing continuous until Stop removes the queued message.
		synchronized( SDK.sync)
		{
			 m_bAutoFocusInProgress = false;
			 
		     if( m_bClosePending)
		     {
		    	 Stop();
		    	 return;
		     }
		     
			sendMessageDelayed( obtainMessage(PERFORM_AUTO_FOCUS_MSG), PERFORM_AUTO_FOCUS_TIME);
		}
	}

	/**
	 * Only notifies the observer; callers decide whether to Stop as well.
	 */
	public void OnCameraError() 
	{
		synchronized( SDK.sync)
		{
			if( observer != null)
				observer.OnCameraEvent(EVENT_ERROR);
		}
	}
 
	/**
	 * Runs once, since m_PreviewSize is non-null afterwards. The search tries, in order: the
	 * display size scaled by a power of two, up to 7% larger, up to 7% smaller, and finally the
	 * largest size that fits. The camera is always released before returning, even if the search
	 * throws.
	 */
	@TargetApi(5)
	void CalcCameraSize()
	{
		if( m_PreviewSize != null)
			return;
		
		synchronized( SDK.sync)
		{
			m_PreviewSize = new Size();
			
			Camera camera = null;
			
			try
			{
				camera = Camera.open();
			}
			catch(Throwable e)
			{
				return;
			}
			
			try
			{
				Parameters parameters = camera.getParameters();
				Camera.Size size = parameters.getPreviewSize();
			
				CTimedLog.log("Camera.Parameters.getPreviewSize = " + size.width + " x " + size.height);

				WindowManager windowmanager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				Display display = windowmanager.getDefaultDisplay();
				
				int nDisplayWidth = display.getWidth();
				int nDisplayHeight = display.getHeight();
				
				CTimedLog.log("getDefaultDisplay size = " + nDisplayWidth + " x " + nDisplayHeight);	
	
				// True when the display and the camera's default preview size disagree in
				// orientation. In that case sizes are compared with width and height swapped: a
				// 480x800 display against a 640x480 default gives true.
				boolean b =
					((nDisplayWidth > nDisplayHeight) && (size.width < size.height)) || ((nDisplayWidth < nDisplayHeight) && (size.width > size.height));
	
				// do not allow SIZE with width%4 != 0
				size.width &= ~3;
				
				// Also builds a log line listing every supported size.
				List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
				
				{	// LOG
					
					String s = new String();
					
					for (int n = 0; n < sizes.size(); n++)
					{
						s += (" (" + sizes.get(n).width + "x" + sizes.get(n).height + ")");
					}
					
					CTimedLog.log("Camera.Parameters.getSupportedPreviewSizes = " + s);
				}
				
				boolean bFound = false;
				    
				
				// Finds the smallest power of two k for which display area times k squared reaches
				// 640x480. For a 320x240 display k becomes 2, so 640x480 is tried, then 320x240;
				// halving 1 gives 0, which ends the loop. For 1280x720, k is 1.
				int max_preview_size = 640*480;
				
				int resize_koef = 1;
				
				while(nDisplayWidth*nDisplayHeight*resize_koef*resize_koef < max_preview_size)
				{
					resize_koef *= 2;
				}
			
				while(!bFound && resize_koef > 0)
				{
					for( int i = 0; i < sizes.size(); i++)
					{
						Camera.Size sizei = sizes.get(i);
						
						// Sizes whose width is not a multiple of 4 are skipped in every pass.
						if( (sizei.width & 3) != 0) // not multiple of 4
							continue;
						
						if(b)
						{
							// preview rotated 90/270 degree from width/height
							if (sizei.width == nDisplayHeight*resize_koef && sizei.height == nDisplayWidth*resize_koef)
							{
							     bFound = true;
							     size.width = sizei.width;
							     size.height = sizei.height;
							     break;
							}
						}
						else
						{
							if (sizei.width == nDisplayWidth*resize_koef && sizei.height == nDisplayHeight*resize_koef)
							{
								bFound = true;
								size.width = sizei.width;
								size.height = sizei.height;
								break;
								
							}
						}
					}//for;
					resize_koef/=2;
				}
				
				////////////////////////////////////////////////////////////////
				// sizes up to 7% larger than the display
				
				if( !bFound)
				{
					for( int i = 0; i < sizes.size(); i++)
					{
						Camera.Size sizei = sizes.get(i);
	
						if( (sizei.width & 3) != 0) // not multiple of 4
							continue;
						
						int dw = 0;
						int dh = 0;
						
						boolean bSizeOk = false;
						
						if(b)
						{
							// Integer percentages truncate, so 0 means under 1% off. For an
							// 800x480 display, 800x512 gives dw 0 and dh 6 and is accepted, while
							// 864x480 gives dw 8 and is rejected.
							dw = ((sizei.height - nDisplayWidth)*100)/nDisplayWidth;
							dh = ((sizei.width - nDisplayHeight)*100)/nDisplayHeight;
					
							bSizeOk = ((dw == 0) && (dh < 7) && (dh >= 0)) || ((dh == 0) && (dw < 7) && (dw >= 0));
						}
						else
						{
							dw = ((sizei.width - nDisplayWidth)*100)/nDisplayWidth;
							dh = ((sizei.height - nDisplayHeight)*100)/nDisplayHeight;
					
							bSizeOk = ((dw == 0) && (dh < 7) && (dh >= 0)) || ((dh == 0) && (dw < 7) && (dw >= 0));
						}
						
						if( bSizeOk)
							{
								bFound = true;
								
								if(b)
								{
									size.width = sizei.width;
									size.height = sizei.height;
								}
								else
								{
									size.width = sizei.width;
									size.height = sizei.height;
								}
						
							break;
						}
					}
				}
				
				////////////////////////////////////////////////////////////////
				// sizes up to 7% smaller than the display
				
				if( !bFound)
				{
					for( int i = 0; i < sizes.size(); i++)
					{
						Camera.Size sizei = sizes.get(i);
	
						if( (sizei.width & 3) != 0) // not multiple of 4
							continue;
						
						int dw = 0;
						int dh = 0;
						
						if(b)
						{
							// Mirrors the larger pass. For an 800x480 display, 768x480 gives dw 4
							// and dh 0 and is accepted.
							dw = ((nDisplayWidth - sizei.height)*100)/nDisplayWidth;
							dh = ((nDisplayHeight - sizei.width)*100)/nDisplayHeight;
						}
						else
						{
							dw = ((nDisplayWidth - sizei.width)*100)/nDisplayWidth;
							dh = ((nDisplayHeight - sizei.height)*100)/nDisplayHeight;
						}
						
						if( ((dw == 0) && (dh < 7) && (dh >= 0)) || ((dh == 0) && (dw < 7) && (dw >= 0)))
						{
							bFound = true;
							size.width = sizei.width;
							size.height = sizei.height;
							break;
						}
					}
				}
				
				////////////////////////////////////////////////////////////////
				// otherwise take the largest size that fits into the display
				
				if( !bFound && android.os.Build.VERSION.SDK_INT >= 5)
				{
					// The running choice starts from the camera's default size, with its width cut
					// to a multiple of 4. A candidate replaces it only if it fits the display and
					// is at least as large in both dimensions; if none qualifies, the default
					// stays.
					for( int i = 0; i < sizes.size(); i++)
					{
						Camera.Size sizei = sizes.get(i);
						
						if( (sizei.width & 3) != 0) // not multiple of 4
							continue;
						
						if( b) // if preview rotated 90/270 degree from width/height
						{
							if (sizei.width <= nDisplayHeight && sizei.height <= nDisplayWidth)
							{
								// for max size
								if (sizei.width >= size.width && sizei.height >= size.height)
								{
									size.width = sizei.width;
									size.height = sizei.height;
								}
							}
						}
						else
						{
							if (sizei.width <= nDisplayWidth && sizei.height <= nDisplayHeight)
							{								
								// for max size
								if (sizei.width >= size.width && sizei.height >= size.height)
								{
									size.width = sizei.width;
									size.height = sizei.height;
								}
							}
						}					
					}//for;
				}
				//////////////////////////////////////////////////////////////
				
		        m_PreviewSize.m_nW = size.width;
		        m_PreviewSize.m_nH = size.height;
	        
				///////////////////////////////////////////////////////////////////////MAX ZOOM
		
				if(android.os.Build.VERSION.SDK_INT >= 8)
				{
					m_nMaxZoom = CCamera8.GetMaxZoom( camera);
				}
				else
				{
			        // Below API 8 the limit comes from one of two vendor keys, scaled by ten, so
			        // "2.5" gives 25. If both are missing the limit stays 0.
			        String sMaxZoom = parameters.get( "max-zoom");
		
			        if( sMaxZoom == null)
			        {
			        	sMaxZoom = parameters.get( "max-zoom-value");
			        }
			        
			        if( sMaxZoom != null)
			        	m_nMaxZoom = (int)(Double.parseDouble( sMaxZoom) * 10.0);
				}
			}
			catch(Throwable t)
			{
			}
			
			/////////////////////////
			
			if( camera != null)
				camera.release();
		}//synchronized;
    }
 
    /**
     * Size of the last accepted frame, read from the camera per frame. Both are 0 until the first
     * frame arrives.
     */
    int framewidth = 0;
    int frameheight = 0;

    
    //////////////////// colorCalibration  
    public void ColorCalibration(byte[] rawframe, int WIDTH, int HEIGHT, int colorCalibration)
    {
     // Changes the luma plane of an NV21 frame in place. In each 2x2 block, all four luma samples
     // get (chroma - 128) * 1436 / 1024 added and are clamped to 0..255. Mode 1 reads V, the first
     // byte of each NV21 pair, giving roughly Y + 1.402(V - 128); mode 2 reads U. Width and height
     // must be even.
     switch (colorCalibration)
     {
     case 1:
     case 2:
    	 int Coef = 1436; // 1.402 in 10-bit fixed point
    	 
   	    int uv_stride = WIDTH;
	    // first or second byte of each interleaved chroma pair
	    int rmoffset = HEIGHT * WIDTH + colorCalibration - 1;
	    int rmptr = rmoffset;
	    int rawptr = 0;
	  
		int offset = WIDTH; // same column in the next row
	    for (int i=0; i<HEIGHT / 2; ++i)
	    {
	     rawptr = i*2*WIDTH;
	     // Each chroma row holds WIDTH/2 pairs, which is WIDTH bytes, and covers two luma rows.
	     rmptr = i*uv_stride + rmoffset;

	     for( int j=0; j < WIDTH/2 ; ++j )
	     {
	    	 
	      int tmpy = rawframe[rawptr];
	      // Java bytes are signed, so adding 256 maps negatives back to 128..255.
	      if( tmpy < 0)
	      	tmpy+= 256;
	      int tmpy_next = rawframe[rawptr+offset];
	      if( tmpy_next < 0)
	       tmpy_next +=256;       
	      int tmpu = rawframe[rmptr];
	      if( tmpu < 0)
	      	tmpu+= 256;
	      tmpu -=128;
	      
	      // For example, chroma 200 gives 72 * 1436 / 1024 = 100, so luma 100 becomes 200.
	      tmpu = (tmpu*Coef)/1024;
	      
	      tmpy += tmpu;
	      tmpy_next += tmpu;
	      if( tmpy > 255)
	    	  tmpy = 255;
	      if( tmpy < 0)
	    	  tmpy = 0;
	      if (tmpy_next > 255)
	    	  tmpy_next = 255;
	      if (tmpy_next < 0)
	    	  tmpy_next = 0;
	      // Moving the value back into the signed range does not change the low eight bits that
	      // the byte cast keeps.
	      if (tmpy > 127)
	    	  tmpy -= 256;
	      if (tmpy_next > 127)
	    	  tmpy_next -= 256;
	      rawframe[rawptr] = (byte)(tmpy & 0xFF);
	      rawframe[rawptr+offset] = (byte)(tmpy_next & 0xFF);

	      
	      rawptr = rawptr + 1;
	      
	      tmpy = rawframe[rawptr];
	      if (tmpy < 0)
	    	  tmpy += 256;
	      tmpy_next = rawframe[rawptr+offset];
	      if(tmpy_next < 0)
	    	  tmpy_next +=256;

	      tmpy +=tmpu;
	      tmpy_next += tmpu;
	      if( tmpy > 255)
	    	  tmpy = 255;
	      if( tmpy < 0)
	    	  tmpy = 0;
	      if (tmpy_next > 255)
	    	  tmpy_next = 255;
	      if (tmpy_next < 0)
	    	  tmpy_next = 0;
	      if (tmpy > 127)
	    	  tmpy -= 256;
	      if (tmpy_next > 127)
	    	  tmpy_next -= 256;
	      rawframe[rawptr] = (byte)(tmpy & 0xFF);
	      rawframe[rawptr+offset] = (byte)(tmpy_next & 0xFF);

	      rawptr = rawptr + 1;
	      // Moves to the next VU pair; each pair spans two bytes and covers two luma columns.
	      ++rmptr;
	      ++rmptr;
	     }
	    }
	    break;
     default:
    	 break;
     }
   }
    
	/**
	 * Holds the camera's own array by reference and is replaced on each accepted frame. Readers
	 * see whatever frame arrived last.
	 */
	byte[] framedata = null;
	int m_Zoom = 0;
    
	/**
	 * A counter that cycles 0..3 per accepted frame. Stop does not reset it, so the calibration
	 * phase carries over between sessions.
	 */
	int colorCalibration = 0;
	
	@Override
	public void onPreviewFrame( byte[] data, Camera camera) 
	{
		try
		{
			// Any exception here, including one from a released camera, reaches the catch below
			// and reports an error if the session is still active.
			int nFormat = camera.getParameters().getPreviewFormat();
	
			if( nFormat != ImageFormat.NV21 && 
				nFormat != ImageFormat.NV16)
			{
				if( m_bActive && !m_bClosePending)
				{
					OnCameraError();
					Stop();
				}
				
				return;
			}
							
			////////////////////////////////////
			
			if( data == null || data.length == 0)
			{
				if( m_bActive && !m_bClosePending)
				{
					OnCameraError();
					Stop();
				}
				
				return;
			}
			
			if( m_bActive && !m_bClosePending)
			{
				Camera.Size size = camera.getParameters().getPreviewSize();
				framewidth = size.width;
                frameheight = size.height;
              
			    // frames 1 and 3 of every 4 are calibrated, with modes 1 and 2
			    int nCalibration = 0;
			  	// Counter 1 gives mode 1 and counter 3 gives mode 2, because bit 2 is set only in
			  	// 3.
			  	if ((colorCalibration & 1) != 0)
			  		nCalibration = ((colorCalibration & 2) != 0) ? 2 : 1;
			    
			    if ((colorCalibration & 1) != 0)
			      ColorCalibration(data, framewidth, frameheight, nCalibration);
			    
			    colorCalibration = (colorCalibration + 1) % 4;
			    
				framedata = data;
				// The frame is posted to the handler thread. Repeated posts collapse, because
				// handleMessage removes queued duplicates.
				sendMessage( obtainMessage(PREVIEW_FRAME_MSG));
			}
		}
		catch(Throwable e)
		{
			if( m_bActive && !m_bClosePending)
			{
				OnCameraError();
				Stop();
			}
		}
	}

	/**
	 * Null until the first accepted frame.
	 */
	public byte[] GetFrameData()
	{
		return framedata;
	}
		
	/**
	 * Because the preview callback is one-shot, this must be called after each
	 * EVENT_SCAN_IMAGE_READY to receive the next frame.
	 */
	public void ObtainFrame()
	{
		try
		{
			if( m_Camera != null && m_bActive && !m_bClosePending)
			{
				m_Camera.setOneShotPreviewCallback( this);
			}
		}
		catch(Throwable e) // Method called after release()
		{
		}
	}
	
	//////////////////////////////////////
	// called from handleMessage()
	
	void HanldePreviewFrame() 
	{
		// ignore frames arriving after Stop()
		if( !m_bActive || m_bClosePending)
		 	return;
		
		try
		{
			if( m_bFirstFrame)
			{
				// on the first frame start auto-focus after PERFORM_INITIAL_AUTO_FOCUS_TIME
				
				m_bFirstFrame = false;
				
				if( observer != null && m_bActive && !m_bClosePending)
					observer.OnCameraEvent(EVENT_READY);
				
				sendMessageDelayed( obtainMessage(PERFORM_AUTO_FOCUS_MSG), PERFORM_INITIAL_AUTO_FOCUS_TIME);
			}
			
			// Sent for every frame, including the first, where it follows EVENT_READY.
			if( observer != null)
				observer.OnCameraEvent(EVENT_SCAN_IMAGE_READY);
		}
		catch(Throwable t)
		{
		}
	}
		
	@Override
	public void onError(int error, Camera camera) 
	{
		// The error code is ignored; the handling moves to the handler thread.
		sendMessage( obtainMessage(ERROR_MSG));
	}
	
	//////////////////////////////////////
	// called from handleMessage()
		
	void HandleError() 
	{
		// Errors that arrive after Stop, or while no session runs, are dropped.
		if( m_bActive && !m_bClosePending)
		{
			OnCameraError();
			Stop();
		}
	}
		
	//////////////////////////////////////
		
	@Override
	public void handleMessage(Message msg)
	{
		// Each case removes further queued messages of its own kind first, so a burst results in a
		// single handler call.
		switch (msg.what) 
		{
			case AUTO_FOCUS_MSG: 
			{
				removeMessages( AUTO_FOCUS_MSG);
				HandleAutoFocus(); 
			} break;
				
			case PREVIEW_FRAME_MSG: 
			{
				removeMessages( PREVIEW_FRAME_MSG);
				HanldePreviewFrame(); 
			} break;
				
			case ERROR_MSG:
			{
				removeMessages( ERROR_MSG);
				HandleError();
			} break;
			
			case OPEN_RETRY_MSG:
			{
				removeMessages( OPEN_RETRY_MSG);
				OpenRetry();
			} break;
			
			case PERFORM_AUTO_FOCUS_MSG:
			{
				removeMessages( PERFORM_AUTO_FOCUS_MSG);
				PerformAutoFocus();
			} break;
			
			default: 
			{
				super.handleMessage(msg);
			};
		}
	}
	
	//////////////////

	public void Flash(int nFlashMode) 
	{
		// The mode is written three ways: the raw "flash-value" key, the "flash-mode" string, and
		// CCamera8 from API 8. Unknown codes fall through to auto.
		setCameraParameter("flash-value", 2);
		
		String s;
		
		switch( nFlashMode)
		{
		default:
		case 2:
			s = Parameters.FLASH_MODE_AUTO;
			break;
		case 0: 
			s = Parameters.FLASH_MODE_OFF; 
			break;
		case 1:
			s = Parameters.FLASH_MODE_TORCH;
			break;
		}
		
		setCameraParameter("flash-mode", s);
		
		try
		{
			if(android.os.Build.VERSION.SDK_INT >= 8)
			{		
				CCamera8.SetFlashMode(m_Camera, nFlashMode);
			}
		}
		catch(Throwable e)
		{
		}
	}
	
	public int GetMaxZoom()
	{
		// Zero when CalcCameraSize found no limit.
		return m_nMaxZoom;
	}

	///////////////////////////////////////

	public void Zoom(int koef)
	{
		// Stores the request; DoZoom may overwrite it with the clamped value.
		m_Zoom = koef; 
		DoZoom();
	}

	/**
	 * A request of 0 means the default: the limit, capped at 20. The result is then clamped to
	 * 1..limit, so a limit of 40 gives 20, and a limit of 0 gives 1. Below API 8 the value goes to
	 * several vendor keys, so 20 becomes "2.0" or "20".
	 */
	@SuppressWarnings("deprecation")
	void DoZoom()
	{
		String s;
		
		try
		{
			if( m_Zoom == 0)
			{				
				m_Zoom = m_nMaxZoom;
				if( m_Zoom > 20)
				{
					m_Zoom = 20;
				}
			}
			
			if( m_Zoom > m_nMaxZoom)
			{
				m_Zoom = m_nMaxZoom;	
			}
			
			if( m_Zoom < 1)
				m_Zoom = 1;

			CTimedLog.log("set zoom = " + m_Zoom + "     (max=" + m_nMaxZoom + ")");
	
			if(android.os.Build.VERSION.SDK_INT >= 8)
			{
				CCamera8.Zoom( m_Camera, m_Zoom);

				return;
			}
	
			s = String.valueOf((double)m_Zoom/10.0);
		
			setCameraParameter("zoom", s);
		
			/////////////
		
			s = String.valueOf(m_Zoom);
			setCameraParameter("taking-picture-zoom", s);

			s = String.valueOf((double)m_Zoom/10.0);
			setCameraParameter( "digi-zoom", s);
		
			s = String.valueOf((double)m_Zoom/10.0);
			setCameraParameter( "zoom-value", s);
		}
		catch(Throwable t)
		{
			 
		}
	}
	
	public int GetPreviewWidth() 
	{
		// Values from the last frame; 0 before any frame arrives.
		return framewidth;
	}

	public int GetPreviewHeight() 
	{
		return frameheight;
	}
    
	/**
	 * Computes the display orientation from the sensor mounting angle and the screen rotation. For
	 * a back camera mounted at 90, rotation 0 gives 90 and rotation 90 gives 0. For a front camera
	 * at 270 with rotation 0 the result is (360 - 270) % 360 = 90.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void UpdatePreview()
	{
		synchronized( SDK.sync)
		{
			if( m_Camera != null)
			{
		        CameraInfo info = new Camera.CameraInfo();
		        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
		        
		        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		        int rotation = wm.getDefaultDisplay().getRotation();
		        int nDegrees = 0;
		        
		        switch( rotation) 
		        {
		            case Surface.ROTATION_0: nDegrees = 0; break;
		            case Surface.ROTATION_90: nDegrees = 90; break;
		            case Surface.ROTATION_180: nDegrees = 180; break;
		            case Surface.ROTATION_270: nDegrees = 270; break;
		        }
		
		        int result;
		        if( info.facing == CameraInfo.CAMERA_FACING_FRONT) 
		        {
		            result = (info.orientation + nDegrees) % 360;
		            result = (360 - result) % 360;  // compensate the mirror
		        } 
		        else 
		        {  // back-facing
		            result = (info.orientation - nDegrees + 360) % 360;
		        }
		        
		        //////////////////
		        
				m_Camera.setDisplayOrientation(result);
			}
		}
	}
}
