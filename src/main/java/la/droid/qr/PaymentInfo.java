/*
 * Shows the result of one payment from intent extras: merchant, amount, payment id, card, and a
 * status whose title and colour come from PaymentStatusEnum. Opening it cancels the Scan2Pay
 * notification, and the OK button only closes it.
 */
package la.droid.qr;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.PaymentStatusEnum;

public class PaymentInfo extends AppCompatActivity implements OnClickListener {

	/**
	 * Extra keys: amount, merchant and card are read as strings, while id and status are read as
	 * ints.
	 */
	public static String PARAM_ID = "la.droid.qr.id";
	public static String PARAM_AMOUNT = "la.droid.qr.amount";
	public static String PARAM_MERCHANT = "la.droid.qr.merchant";
	public static String PARAM_CARD = "la.droid.qr.card";
	public static String PARAM_STATUS = "la.droid.qr.status";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                Util.FlurryAgent_logEvent("PaymentInfo");
		// Opening the result clears the pending notification for it.
		Scan2PayUpdater.cancelNotification(this);
		setContentView(R.layout.s2p_result);
		((TextView) findViewById(R.id.lbl_amount)).setText(getString(R.string.amount).replace(":", ""));
		// Read without a null check, so callers must always supply these extras.
		Bundle params = getIntent().getExtras();
		((TextView) findViewById(R.id.txt_pay_to)).setText(params.getString(PARAM_MERCHANT));
		((TextView) findViewById(R.id.txt_amount)).setText(params.getString(PARAM_AMOUNT));
		((TextView) findViewById(R.id.txt_payment_id)).setText(String.valueOf(params.getInt(PARAM_ID)));
		((TextView) findViewById(R.id.txt_card)).setText(params.getString(PARAM_CARD));
		// The integer status code picks the enum entry that supplies both the text and the colour.
		PaymentStatusEnum status = PaymentStatusEnum.getStatus(params.getInt(PARAM_STATUS));
		TextView txtStatus = ((TextView) findViewById(R.id.txt_status));
		txtStatus.setText(status.getTitleStringId());
		txtStatus.setTextColor(getResources().getColor(status.getColor()));
		findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only one view registers this listener, so no id check is needed.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
