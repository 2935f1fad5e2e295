/*
 * Runs a camera barcode scanner screen through the scanner SDK, which reports decodes and errors
 * back to this activity through OnDecode and onError; both callbacks are handed to the UI thread
 * as runnables. On every resume, onResume sorts the launching request into resultType (plain
 * launch, a scan request from another app, a product-search link or a scan link) and starts
 * scanning if the SDK is not already scanning. handleResult later uses resultType to send the
 * result back to the caller, open a search URL, or open the reply URL. The zoom level is saved in
 * preferences on pause and restored when scanning starts. Unless crosshairs are enabled, a
 * background thread fades hint text in and out while the scanner runs.
 */
package la.droid.lib.inigma;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.CCamera;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.LoadScannerTask;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.SDK;
import com.welvavik.products.inigma_sdk_pro.sdk_pro.StopScannerTask;

import java.net.URLEncoder;

import la.droid.lib.DeCamara;
import la.droid.lib.IntentSource;
import la.droid.lib.LeerQr;
import la.droid.lib.Preferencias;
import la.droid.lib.QrdLib;
import la.droid.lib.QrdLibApplication;
import la.droid.lib.R;
import la.droid.lib.util.AppUtils;
import la.droid.lib.util.BackgroundTask;
import la.droid.lib.zxing.ScanRequestParser;
import la.droid.lib.zxing.result.ResultHandler;
import la.droid.lib.zxing.result.ResultHandlerFactory;

public class InigmaScan extends Activity implements SDK.Observer {
	/**
	 * Created in onCreate and used by every lifecycle and key method, so none of them may run
	 * before onCreate.
	 */
	SDK sdk = null;
	boolean autoFocus = false;
	/**
	 * A new thread running scanRunnable is created on each startScan, only while useThread is
	 * true.
	 */
	private Thread scanThread;
	protected boolean stopped = false;
	/**
	 * Cleared in initViews when a crosshairs option is chosen, so the hint animation thread is
	 * then never started.
	 */
	private boolean useThread = true;
	private RelativeLayout previewLayout;

	private String linkUrl;
	String zxingUrl;
	/**
	 * Kept within 1..GetMaxZoom by startScan and onKeyDown, saved under "la.droid.qr.inigma.zoom"
	 * in onPause.
	 */
	private int zoomLevel = 1;

	/**
	 * Set on each onResume and read by handleResult to choose where a decoded value goes.
	 */
	IntentSource resultType;
	private SharedPreferences defaultPrefs;
	private SharedPreferences namePrefs;
	ImageView flashButton;
	ImageView cameraSwitchButton; // Primary/secondary selection
	TextView decorativeText;

	private Runnable scanRunnable = new FadeLoopRunnable(this);

	boolean beepEnabled = false;
	boolean vibrateEnabled = false;

	/**
	 * True when another app or a link asked for the scan; it hides the scan_options view.
	 */
	private boolean hasResult = false;

	private la.droid.lib.zapper.tasks.ZapperTask zapperTask;
	private la.droid.lib.zapper.remote.tasks.ZapperInitTask zapperInitTask;
	private BackgroundTask backgroundTask;

	protected boolean readyForScan = true;
	/**
	 * Taken from the "la.droid.qr.complete" extra; true returns the raw scanned text instead of
	 * the display contents.
	 */
	private boolean completeResult = false;

	/**
	 * Runs on scanThread: each pass sleeps 3 s, posts a fade-in with index i, sleeps 3 s and posts
	 * a fade-out, for twice as many passes as there are hints; with 3 hints that is 6 passes,
	 * about 36 s.
	 */
	protected void runFadeLoop() {
		Animation fadeIn = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		Animation fadeOut = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		for (int i = 0; i < DeCamara.hints.length * 2; i++) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				break;
			}
			runOnUiThread(new FadeInRunnable(this, i, fadeIn));
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				break;
			}
			runOnUiThread(new FadeOutRunnable(this, fadeOut));
		}

	}

	/**
	 * With aLoadScanner true the scanner is started asynchronously by LoadScannerTask; otherwise
	 * StartScanning runs directly, and zoom is restored only when it returns non-null. The crop
	 * rectangle is the whole display.
	 */
	public void startScan(boolean aLoadScanner) {
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Rect cropRect = new Rect(0, 0, width, height);

		// codeSet is passed unchanged to both start paths; timeout is used only by the direct
		// path.
		int codeSet = 6143;
		int timeout = 0;

		if (aLoadScanner) {
			AppUtils.execute(new LoadScannerTask(sdk, cropRect, codeSet, autoFocus,
					previewLayout));
		} else {
			if (sdk.StartScanning(cropRect, codeSet, timeout,
					300, autoFocus, previewLayout) != null)
			{
				int max = sdk.GetMaxZoom();
				zoomLevel = defaultPrefs.getInt(
						"la.droid.qr.inigma.zoom", max / 2);
				// A saved value outside 1..max falls back to the midpoint, e.g. max 10 with saved
				// 15 gives zoom 5; an unsaved value also defaults to max / 2.
				if (zoomLevel < 1 || zoomLevel > max) {
					zoomLevel = max / 2;
				}
				sdk.Zoom(zoomLevel);
			}
		}
		if (useThread) {
			scanThread = new Thread(scanRunnable);
			scanThread.start();
		}
	}

	/**
	 * Stops with the direct sdk.Stop, not the asynchronous task, before starting again directly.
	 */
	final void restartScan() {
		stopScan(false);
		startScan(false);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.inigma_scan);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		namePrefs = getSharedPreferences("la.droid.qr.nombre_prefs", 0);

		initViews();

		QrdLib.activeScanner = 1;
		// Set window flags:
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The activity is passed for both arguments; it is an SDK.Observer, so the SDK can call
		// OnDecode and onError on it.
		sdk = new SDK(this, this);

		// Tag event
		Intent intent = getIntent();
		// The same launcher-category test is repeated in onStop so the matching timed event is
		// ended there.
		if (intent != null
				&& intent.getCategories() != null
				&& intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
			AppUtils.logEvent("ScanLauncher", true);
		} else {
			AppUtils.logEvent("ScanManual", true);
		}
		// These tasks are cancelled in onPause.
		backgroundTask = AppUtils.startBackgroundTask(this);
		zapperTask = la.droid.lib.zapper.tasks.ZapperTask.start(null, this);
		if (QrdLibApplication.zapperEnabled) {
			zapperInitTask = new la.droid.lib.zapper.remote.tasks.ZapperInitTask(this);
			AppUtils.execute(zapperInitTask);
		}

	}

	private void initViews() {
		QrdLib.setupActivity(this);

		// If a crosshairs option is selected, show the crosshairs view
		String crosshair = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_crosshairs", "0");
		// Any value above zero shows the crosshairs and turns off the hint animation thread.
		if (Integer.parseInt(crosshair) > 0) {
			findViewById(R.id.crosshairs).setVisibility(View.VISIBLE);
			useThread = false;
		}

		((TextView) findViewById(R.id.scan_title)).setText(R.string.scan_code);
		setTitle(R.string.scan_code);

		findViewById(R.id.scan_info).setOnClickListener(new InfoClickListener(this));

		previewLayout = (RelativeLayout) findViewById(R.id.preview_layout);
		decorativeText = (TextView) findViewById(R.id.decorative_text);
		// If the font asset cannot be loaded, the text keeps its default typeface and has no
		// shadow.
		try {
			Typeface tf = Typeface.createFromAsset(getAssets(),
					"fonts/handsean.ttf");
			decorativeText.setTypeface(tf);
			decorativeText
					.setShadowLayer(1, 1, 1, getResources().getColor(
							android.R.color.darker_gray));
		} catch (Exception e) {
			// Leave as default font
		}

		flashButton = (ImageView) findViewById(R.id.flash_button);
		// The flash button is wired only when the device reports a flash and "pref_mostrar_flash"
		// is true (the default); otherwise it is removed from layout.
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH)
				&& defaultPrefs.getBoolean("pref_mostrar_flash", true)) {
			flashButton.setOnClickListener(new FlashClickListener(this));
		} else {
			flashButton.setVisibility(View.GONE);
		}

		cameraSwitchButton = (ImageView) findViewById(R.id.camera_switch_button);
		boolean scannerHasMultipleCameras = false;
		// An exception from the camera count is treated as a single camera, which hides the switch
		// button.
		try {
			scannerHasMultipleCameras = CCamera.getNumberOfCameras() > 1;
		} catch (Exception e) {
			// Not a big deal, just don't show camera selector
		}
		if (scannerHasMultipleCameras) {
			cameraSwitchButton.setOnClickListener(new CameraSwitchClickListener(this));
		} else {
			cameraSwitchButton.setVisibility(View.GONE);
		}

		String o = defaultPrefs.getString("pref_orientacion", "2");
		int orientation = DeCamara.parseOrientation(o);
		// Parsed value 1, or a device where orientation can't change, forces landscape; 2 gives
		// portrait; any other value follows the sensor.
		if (orientation != 1
				&& Preferencias.canChangeOrientation()) {
			if (orientation == 2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		} else {
			// Force landscape if the option is selected or the orientation
			// can't be changed
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (zapperTask != null) {
			zapperTask.cancel(true);
		}
		if (zapperInitTask != null) {
			zapperInitTask.cancel(true);
		}
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
		}
		// Zoom is saved with a synchronous commit before the scanner is stopped.
		defaultPrefs.edit().putInt("la.droid.qr.inigma.zoom", zoomLevel).commit();
		setRequestedOrientation(sdk.getCameraOrientation());
		// Passes true so the scanner is shut down by StopScannerTask rather than inline.
		stopScan(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		QrdLib.checkOnResume(this, false);

		// Beep and vibrate settings are re-read on each resume, so preference changes apply after
		// returning.
		beepEnabled = defaultPrefs.getBoolean("pref_beep", true);
		vibrateEnabled = defaultPrefs.getBoolean("pref_vibrate", true);

		Intent intent = getIntent();
		// Action and data come from extras, not from the intent's own action or data; a missing
		// action extra means a normal launch.
		String action = getIntent().getStringExtra("la.droid.qr.inigma.action");
		String dataString = getIntent().getStringExtra("la.droid.qr.inigma.data");

		if (intent == null || action == null) {
			// No intent is defined, proceed for normal launch
			resultType = IntentSource.NONE;
			hasResult = false;
		} else if (action.equals("com.google.zxing.client.android.SCAN")
				|| action.equals("la.droid.qr.scan")) {
			// Scan from a third party application
			resultType = IntentSource.NATIVE_APP_INTENT;
			ScanRequestParser.parse(intent);
			completeResult = intent.getBooleanExtra("la.droid.qr.complete", false);
			hasResult = true;
		} else if (dataString != null
				&& dataString.contains("http://www.google")
				&& dataString.contains("/m/products/scan")) {
			// Goggles link
			resultType = IntentSource.PRODUCT_SEARCH_LINK;
			linkUrl = dataString;
			hasResult = true;
		} else if (dataString != null
				&& (dataString.startsWith("http://zxing.appspot.com/scan")
						|| dataString.startsWith("http://qrdroid.com/scan")
						|| dataString.startsWith("http://www.qrdroid.com/scan")
						|| dataString.startsWith("http://qrdroid.mobi/scan") || dataString
							.startsWith("http://www.qrdroid.mobi/scan"))) {
			// This was a ZXing/QRdroid link
			resultType = IntentSource.ZXING_LINK;
			linkUrl = dataString;
			Uri linkUri = Uri.parse(linkUrl);
			zxingUrl = linkUri.getQueryParameter("q");
			if (zxingUrl == null || zxingUrl.length() == 0) { // QRdroid
				zxingUrl = linkUri.getQueryParameter("ret");
			}
			ScanRequestParser.parse(linkUri);
			hasResult = true;
		} else {
			resultType = IntentSource.NONE;
			hasResult = false;
		}

		if (intent != null && action != null) {
			intent.getStringExtra("CHARACTER_SET");
		}

		// Scanning is started only if the SDK is not already scanning, so a resume does not start
		// it twice.
		readyForScan = true;
		if (!sdk.IsScanning()) {
			startScan(false);
		}
		if (hasResult) {
			findViewById(R.id.scan_options).setVisibility(View.GONE);
		} else {
			findViewById(R.id.scan_options).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		stopScan(true);
		super.onBackPressed();
	}

	/**
	 * aStopLoader is true on pause and back, where the asynchronous StopScannerTask is used, and
	 * false on restart, where sdk.Stop runs inline.
	 */
	final void stopScan(boolean aStopLoader) {
		if (useThread && scanThread.isAlive()) {
			scanThread.interrupt();
		}
		if (sdk != null && sdk.preview != null)
			sdk.preview.setVisibility(View.GONE);

		if (aStopLoader) {
			AppUtils.execute(new StopScannerTask(sdk));
		} else {
			sdk.Stop();
		}
	}

	/**
	 * Sets the auto-action flag before opening LeerQr; the uso_interno flag is copied only when
	 * the launching intent has extras, with false when the key is absent.
	 */
	final void startLeerQr(final String aResult, final BarcodeFormat aFormat) {
		namePrefs.edit()
				.putBoolean("la.droid.qr.nombre_prefs.perform_auto_action", true).commit();
		Intent newdata = QrdLib.createIntent(this, LeerQr.class);
		newdata.putExtra("la.droid.qrdatos_leidos", aResult);
		newdata.putExtra("la.droid.qrtipo_codigo", aFormat.toString());
		newdata.putExtra("la.droid.qrboton_scan", 1);
		newdata.putExtra("la.droid.qrhighligh_tab", -1);
		if (getIntent() != null && getIntent().getExtras() != null) {
			newdata.putExtra("la.droid.qr.uso_interno",
					getIntent().getExtras().getBoolean("la.droid.qr.uso_interno"));
		}
		startActivity(newdata);
	}

	final void handleResult(final String aResult, final BarcodeFormat aFormat) {
		// The zxing Result gets no raw bytes and no points; only text and format feed the result
		// handler.
		Result rawResult = new Result(aResult, null, null, aFormat);
		ResultHandler parsedResult = ResultHandlerFactory.makeResultHandler(this, rawResult);
		String r = parsedResult.getResult().getDisplayResult();

		try {
			// The history save runs asynchronously and any exception from starting it is ignored,
			// so a failed save never blocks delivery of the result.
			AppUtils.execute(new SaveResultTask(this),
					aResult.toString(), r, "1", aFormat.toString());
		} catch (Exception e1) {
			// Not a critical error
		}

		if (resultType == IntentSource.NATIVE_APP_INTENT) {
			// The reply intent reuses the launching intent's action and carries the result under
			// both SCAN_RESULT and la.droid.qr.result.
			Intent intent = new Intent(getIntent().getAction());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra("SCAN_RESULT", aResult.toString());
			if (completeResult) {
				// Raw result as scanned
				intent.putExtra("la.droid.qr.result", aResult.toString());
			} else {
				// Displayed contents with escaped ':' and ';' restored
				intent.putExtra("la.droid.qr.result",
						parsedResult.getDisplayContents().toString()
								.replace("\\\\:", ":")
								.replace("\\\\;", ";")
								.replace("\\:", ":")
								.replace("\\;", ";"));
			}
			intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (resultType == IntentSource.PRODUCT_SEARCH_LINK) {
			int end = linkUrl.lastIndexOf("/scan");
			String link = linkUrl.substring(0, end)
					+ "?q="
					+ URLEncoder.encode(aResult);
			Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(search);
		} else if (resultType == IntentSource.ZXING_LINK && zxingUrl != null) {
			// Every {CODE} is replaced with the URL-encoded result; a URL without the placeholder
			// is opened unchanged.
			String replace = zxingUrl.replace("{CODE}",
					URLEncoder.encode(aResult));
			Intent replyIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(replace));
			startActivity(replyIntent);
		}
	}

	@Override
	public void OnDecode(int symbolType, int length, byte[] data) {
		// The decode callback is handed to the UI thread; length is not forwarded, only symbolType
		// and data.
		runOnUiThread(new DecodeRunnable(this, symbolType, data));
	}

	/**
	 * Codes 1, 2, 3, 5, 6 and 7 map to specific formats; 4 and every other value fall back to
	 * QR_CODE.
	 */
	private BarcodeFormat toBarcodeFormat(int i) {

		switch (i) {
		case 1:
			return BarcodeFormat.EAN_8;
		case 2:
			return BarcodeFormat.EAN_13;
		case 3:
			return BarcodeFormat.CODE_128;
		case 5:
			return BarcodeFormat.DATA_MATRIX;
		case 6:
			return BarcodeFormat.CODE_39;
		case 7:
			return BarcodeFormat.PDF_417;
		}
		return BarcodeFormat.QR_CODE;
	}

	@Override
	public void onError(int errorId) {

		runOnUiThread(new ErrorRunnable(this, errorId, errorId));
	}

	static public InigmaScan getInstance() {
		return instance;
	}

	/**
	 * Set by the constructor, so it refers to the most recently constructed instance.
	 */
	static public InigmaScan instance = null;

	public InigmaScan() {
		instance = this;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each configuration change delivered to the activity stops the scanner inline and starts
		// it again.
		restartScan();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends whichever timed event onCreate began and logs it as canceled; any exception is
		// swallowed.
		try {
			Intent intent = getIntent();
			if (intent != null
					&& intent.getCategories() != null
					&& intent.getCategories().contains(
							Intent.CATEGORY_LAUNCHER)) {
				AppUtils.endTimedEvent("ScanLauncher");
				AppUtils.logEvent("ScanLauncherCanceled", true);
			} else {
				AppUtils.endTimedEvent("ScanManual");
				AppUtils.logEvent("ScanManualCanceled", true);
			}
			AppUtils.endSession(this);
		} catch (Exception e) {
			// Ignore?
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Focus and camera keys are consumed with no action; keys QrdLib does not handle return
		// false so the system default applies.
		boolean keyHandled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Consumed without further action
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys change zoom by one step only while scanning and within 1..GetMaxZoom; at
			// zoom 1 volume-down does nothing but is still consumed.
			if (sdk != null && sdk.IsScanning() && zoomLevel > 1) {
				zoomLevel--;
				sdk.Zoom(zoomLevel);
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (sdk != null && sdk.IsScanning()
					&& zoomLevel < sdk.GetMaxZoom()) {
				zoomLevel++;
				sdk.Zoom(zoomLevel);
			}
		} else if (!QrdLib.handleKeyDown(this, keyCode, event)) {
			keyHandled = false;
		}
		return keyHandled;
	}
}
