/*
 * Shows a chart of statistics for a short code by loading a stats web page into a square WebView.
 * The short code and the is_xqr flag come from the intent extras and choose the title suffix and
 * the URL path. Three buttons set the range in days, and each click and each onResume calls
 * loadChart. loadChart hides the chart, shows an animated loading image and installs a
 * WebViewClient that decides from the finished URL whether to show the chart, a no-data message or
 * an error with retry.
 */
package la.droid.qr;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

import la.droid.qr.comun.Util;

public class EstadisticasDetalle extends QrdLib
{
	private WebView webView;
	private TextView errorText;
	private ImageView loadingImage;
	private View retryButton;
	private View weekButton;
	private View monthButton;
	private View threeMonthButton;
	private String shortCode;
	private boolean isXqr;
	/**
	 * Chart width and height in pixels, the smaller screen side, also sent as the ancho query
	 * value.
	 */
	private int size;
	private int days = 7;
	private FirebaseAnalytics analytics;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Util.trackEvent("ShortURLStats");

		analytics = FirebaseAnalytics.getInstance(this);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		size = Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels);
		// Assumes the extras exist and carry the code, since getExtras is used here without a null
		// check.
		shortCode = getIntent().getExtras().getString("la.droid.qr.short.codigo");
		isXqr = getIntent().getExtras().getBoolean("la.droid.qr.short.is_xqr", false);
		String dominio = isXqr ? ".xlink.example" : ".shortlink.example";

		setContentView(R.layout.estadisticas);
		QrdLib.onActivityReady(this);

		setTitle(shortCode+dominio);

		Bundle extras = getIntent().getExtras();

		if (extras != null)
			extras.putBoolean(ZXingScan.EXTRA_INTERNAL_USE, false);

		webView = (WebView)findViewById(R.id.wvGrafico);
		errorText = (TextView)findViewById(R.id.txt_error);
		loadingImage = (ImageView)findViewById(R.id.img_cargando);
		retryButton = findViewById(R.id.btn_retry);
		weekButton = findViewById(R.id.btn_semana);
		monthButton = findViewById(R.id.btn_mes);
		threeMonthButton = findViewById(R.id.btn_mes3);

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setFocusable(false);

		if ("1".equals(getString(R.string.ES_TABLET)))
		{
			// Tablets use a fixed 320 by 320 chart, and request that same width, instead of the screen size.
			size = 320;
			webView.getLayoutParams().width = 320;
			webView.getLayoutParams().height = 320;
		}
		else
		{
			webView.getLayoutParams().width = size;
			webView.getLayoutParams().height = size;
		}

		webView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				// Consume move events so the chart page doesn't scroll
				return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		retryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				loadChart();
			}
		});

		retryButton.setFocusable(true);

		// The clicked button is disabled and the other two are enabled, so the disabled one marks
		// the current range. Clicking btn_mes sets days to 30, disables it and enables the week
		// and three-month buttons.
		View.OnClickListener buttonListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (view.getId() == R.id.btn_semana)
				{
					days = 7;
					weekButton.setEnabled(false);
				}
				else
					weekButton.setEnabled(true);

				if (view.getId() == R.id.btn_mes)
				{
					days = 30;
					monthButton.setEnabled(false);
				}
				else
					monthButton.setEnabled(true);

				if (view.getId() == R.id.btn_mes3)
				{
					days = 90;
					threeMonthButton.setEnabled(false);
				}
				else
					threeMonthButton.setEnabled(true);

				loadChart();
			}
		};

		weekButton.setOnClickListener(buttonListener);
		monthButton.setOnClickListener(buttonListener);
		threeMonthButton.setOnClickListener(buttonListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		analytics.setCurrentScreen(this, (isXqr ? "XQRcodes" : "ShortURLs")+"~Stats", null);

		loadChart();
	}

	private void loadChart()
	{
		if (isFinishing()) return;

		setChartVisible(false);

		errorText.setVisibility(View.GONE);
		retryButton.setVisibility(View.GONE);		
		loadingImage.setVisibility(View.VISIBLE);
		loadingImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_medium));

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			// Reset on every load, because loadChart creates a new client. Once an error or
			// no-data result is shown, a later page finish does not bring the chart back.
			private boolean handled = false;

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
	
				// A URL containing "ERROR" shows the stats error with the retry button, and one
				// containing "DATOS" shows the no-data message without retry. Note that
				// showResult's argument is true for the no-data case.
				if (url.contains("ERROR"))
					showResult(false);
				else if (url.contains("DATOS"))
					showResult(true);
				else if (!handled)
				{
					Util.log("EstadisticasDetalle","load: OK - "+url);
					loadingImage.setVisibility(View.GONE);
					loadingImage.clearAnimation();
					errorText.setVisibility(View.GONE);
					retryButton.setVisibility(View.GONE);
					setChartVisible(true);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Network failures are handled like an "ERROR" URL, so retry is offered.
				showResult(false);
			}

			private void showResult(boolean nodata)
			{
				handled = true;
				loadingImage.setVisibility(View.GONE);
				loadingImage.clearAnimation();
				setChartVisible(false);
				// Retry is hidden only when the service reported no data, because reloading would
				// not change that.
				retryButton.setVisibility(nodata ? View.GONE : View.VISIBLE);
				errorText.setVisibility(View.VISIBLE);
				errorText.setText(nodata ? R.string.mensaje_error_no_datos : R.string.mensaje_error_no_stats);
			}
		});

		webView.loadUrl(buildStatsUrl());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Util.notifyContext(this);
	}

	/**
	 * Hides or shows the chart together with the three range buttons, so the range cannot change
	 * while a load is in progress.
	 */
	private void setChartVisible(final boolean visible)
	{
		int value = visible ? View.VISIBLE : View.GONE;

		webView.setVisibility(value);
		weekButton.setVisibility(value);
		monthButton.setVisibility(value);
		threeMonthButton.setVisibility(value);
	}

	private String buildStatsUrl()
	{
		String url = "https://ssl.stats-service.example/" +
				(isXqr ? "xqr" : "qr.ai") +
				"/flot/?ancho="+size +
				"&codigo="+shortCode +
				"&dias="+days +
				"&lan="+getString(R.string.idioma) +
				"&r="+new Random().nextInt();

		Util.log("EstadisticaDetalle", "getUrl: "+url);

		return url;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Stops the loading animation when the configuration changes while the loading image is
		// showing.
		if (loadingImage != null && loadingImage.getVisibility() == View.VISIBLE)
			loadingImage.clearAnimation();
	}
}
