/*
 * Shows the 3D Secure web page for a payment the poller flagged, with the merchant and amount
 * taken from the intent extras. The static isRunning flag is true between onStart and onStop. The
 * poller reads it to avoid a second launch, and a duplicate copy finishes at once. Reaching the
 * completion URL restarts polling, Cancel marks the payment failed in history, and Later just
 * closes.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.PaymentStatusEnum;
import la.droid.zxing.result.PaymentParsedResult;

/**
 * 3D Secure activity. It is called when payment status is TDSECURE. User must complete this process on web.
 * 
 */
public class TDSecure extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Intent extra keys the poller uses to pass the challenge URL and the payment's raw history
	 * text.
	 */
	public static final String PARAM_URL = "la.droid.qr.3dsec_url";
	public static final String PARAM_RAW = "la.droid.qr.3dsec_raw";
	
	/**
	 * Rebuilt from the raw text so that cancelling can rewrite the same history entry.
	 */
	private PaymentParsedResult payment;
	
	public static boolean isRunning = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Another copy is already visible, so this one closes, and the zero transition hides its
		// open and close animation.
		if (isRunning) {
			finish();
			overridePendingTransition(0, 0);
		} else {
			setContentView(R.layout.td_secure);
			
			final TextView txt = ((TextView) findViewById(R.id.txt_titlebar));
			txt.setText(R.string.zapper_3d_secure);
			
			final WebView wView = ((WebView) findViewById(R.id.wv_3dsecure));
			wView.getSettings().setJavaScriptEnabled(true);
			wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			wView.setBackgroundColor(getResources().getColor(R.color.transparent));
			
			final ImageView imgLoading = (ImageView) findViewById(R.id.img_loading);
			final Animation anim = AnimationUtils.loadAnimation(this, R.anim.progress_medium);
			imgLoading.startAnimation(anim);
			
			wView.setWebViewClient(new WebViewClient() {
				// Once a load error is seen, the page is never revealed, and the activity finishes
				// after a toast.
				private boolean error = false;
				
				@Override
				public void onPageFinished(final WebView view, final String url) {
					super.onPageFinished(view, url);
					if (!error) {
						imgLoading.setVisibility(View.GONE);
						imgLoading.clearAnimation();
						wView.setVisibility(View.VISIBLE);
					}
				}
				
				@Override
				public void onReceivedError(final WebView view, final int errorCode, final String description,
						final String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					error = true;
					Util.mostrarToast(TDSecure.this, getString(R.string.zl_error));
					finish();
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
					// Other URLs load in this view. Reaching the verify-complete page restarts
					// polling with a 5-second first check, clears the sticky notification, and
					// closes the screen.
					if (url != null && url.toLowerCase().contains("/verifycomplete")) {
						Util.mostrarToast(TDSecure.this, getString(R.string.thank_you_zl));
						Scan2PayUpdater.setUpAlarm(TDSecure.this);
						((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
								.cancel(Scan2PayUpdater.NOTIFICATION_3DS_ID);
						finish();
						return true;
					}
					return false;
				}
			});
			wView.setVerticalScrollBarEnabled(false);
			
			// Extras are expected from the poller's intent; the raw text is parsed for use by the
			// cancel path.
			final Bundle bundle = getIntent().getExtras();
			((TextView) findViewById(R.id.txt_pay_to)).setText(bundle.getString(PaymentInfo.PARAM_MERCHANT));
			((TextView) findViewById(R.id.txt_amount)).setText(bundle.getString(PaymentInfo.PARAM_AMOUNT));
			wView.loadUrl(bundle.getString(PARAM_URL));
			payment = new PaymentParsedResult(bundle.getString(PARAM_RAW));
			
			findViewById(R.id.btn_later).setOnClickListener(this);
			findViewById(R.id.btn_cancel).setOnClickListener(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cleared when hidden, so the poller may launch this screen again on a later poll.
		isRunning = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		isRunning = true;
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.btn_later:
			finish();
			break;
		
		case R.id.btn_cancel:
			askCancelPayment();
			break;
		}
	}
	
	/**
	 * Asks for confirmation. On yes it clears the 3D Secure notification, sets the payment to
	 * FAILED, replaces its history entry, and refreshes the history list. On no or back the dialog
	 * just closes.
	 */
	private void askCancelPayment() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.zapper_cancel_payment_confirm)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				}).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						// Matar el Notification
						((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
								.cancel(Scan2PayUpdater.NOTIFICATION_3DS_ID);
						
						// Cambiarlo estado en historia
						final String oldContent = payment.getRawText();
						payment.setStatus(PaymentStatusEnum.FAILED);
						final String newContent = payment.getRawText();
						QrdLib.updatePaymentHistory(TDSecure.this, oldContent, newContent);
						Historial.forceUpdate();
						
						finish();
					}
				});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
