/*
 * Collects a payee, amount, currency and description, builds a payment web link from them and
 * hands it to MostrarQr to be shown. The payee text and spinner position are saved to prefs in
 * onPause and read back in onCreate, so the form reopens with the last values. When no currency
 * has been saved yet, defaultCurrencyIndex picks one from the mobile network's country code.
 */
package la.droid.qr;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URLEncoder;

import la.droid.qr.comun.Util;

public class Payments extends QrdLib {
	
	private static final String payToKey= MostrarQr.PrefsNameKey+".payments.pay_to",
			currencyKey= MostrarQr.PrefsNameKey+".payments.currency";
	
	private static final String[] currencyArray= new String[]{
		"AUD", "BRL", "CAD", "CHF", "CZK", "DKK", "EUR", "GBP", "HKD", "HUF", "ILS", "JPY", "MXN", "MYR", "NOK", "NZD", "PHP", "PLN", "SEK", "SGD", "THB", "TRY", "TWD", "USD"
	};
	
	private static final String[] euArray= new String[]{
		"BE", "BG", "CZ", "DK", "DE", "EE", "IE", "EL", "ES", "FR", "IT", "CY", "LV", "LT", "LU", "HU", "MT", "NL", "AT", "PL", "PT", "RO", "SI", "SK", "FI", "SE"
	};
	
	/**
	 * These are package-visible so the click listener reads their current values at click time and
	 * onPause can save them.
	 */
	EditText payToField; Spinner currencySpinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.trackScreen("Payments");
		setContentView(R.layout.pay);
		QrdLib.onActivityReady(this);
		((TextView)findViewById(R.id.payTitle)).setText(R.string.cPaySubt);
		setTitle(R.string.cPaySubt);
		
		final ImageView send= (ImageView) findViewById(R.id.payBt7);
		
		payToField= (EditText) findViewById(R.id.payField);
		
		final EditText amountField= (EditText) findViewById(R.id.payField1);
		final EditText descField= (EditText) findViewById(R.id.payField2);
		
		currencySpinner= (Spinner) findViewById(R.id.payCurren);
		final ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, currencyArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(adapter);
		currencySpinner.setSelection(defaultCurrencyIndex());
		
		final String payTo= prefs.getString(payToKey, "").trim();
		if(payTo.length()>0) {
			payToField.setText(payTo);
			// A saved payee that holds both "." and "@" counts as complete, so focus moves on to
			// the amount.
			if(payTo.contains(".") && payTo.contains("@"))
				amountField.requestFocus();
		}
		
		send.setOnClickListener(new PaymentClickListener(this, amountField, descField));
	}
	
	/** Moneda por defecto segun el pais de la red movil */
	private int defaultCurrencyIndex() {
		int ccy= prefs.getInt(currencyKey, -1);
		
		// A stored position of 0 or more is returned as is. The default of -1, used when nothing
		// is saved, falls through to the country lookup.
		if(ccy<=-1) {
			String locale= null;
			// A missing service or a null country code throws here and is swallowed, which leaves
			// locale null and selects index 23.
			try { locale= ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso().toUpperCase().trim(); } catch(Exception ignore) {/**/}
			
			if(locale==null || locale.length()<=1)
				ccy= 23;
			else {
				// Every code in euArray maps to index 6, "EUR"; for example, "DE" returns 6.
				for(final String t: euArray)
					if(t.equals(locale)) // Euro
						return 6;
				
				if("UK".equals(locale))
					return 8;
				
				// The first two letters of each currency code are compared with the country. For
				// example, "JP" matches "JPY" at index 11 and "MX" matches "MXN" at 12.
				for(int t=0; t<currencyArray.length; t++) { // Otros
					if(currencyArray[t].substring(0, 2).equals(locale)) {
						return t;
					}
				}
				ccy= 23; // USD
			}
		}
		return ccy;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// commit writes synchronously, so the values are stored before the paused activity can be
		// killed.
		prefs.edit()
			.putString(payToKey, payToField.getText().toString().trim())
			.putInt(currencyKey, currencySpinner.getSelectedItemPosition())
			.commit();
	}
	

	/**
	 * Builds the PayPal payment link from the payee, amount, currency and description, and shows
	 * it as a code.
	 */
	static class PaymentClickListener implements View.OnClickListener {
		final Payments activity;
		final EditText amountField, descField;

		PaymentClickListener(Payments activity, EditText amountField, EditText descField) {
			this.activity = activity;
			this.amountField = amountField;
			this.descField = descField;
		}

		@Override
		public void onClick(View v) {
			final String payTo = activity.payToField.getText().toString().trim();
			final String amount = amountField.getText().toString().trim();
			// The description may be blank, which gives an empty item_name.
			if (payTo.length() == 0 || amount.length() == 0) {
				Util.showToast(activity, R.string.pay_required, Toast.LENGTH_LONG);
				return;
			}
			try {
				final String link = "https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business="
					+ URLEncoder.encode(payTo, "UTF-8") + "&amount=" + URLEncoder.encode(amount, "UTF-8")
					+ "&currency_code=" + activity.currencySpinner.getSelectedItem()
					+ "&item_name=" + URLEncoder.encode(descField.getText().toString().trim(), "UTF-8");
				final Intent intent = QrdLib.createIntentForClass(activity, MostrarQr.class);
				intent.putExtra(MostrarQr.EXTRA_CONTENT, link);
				intent.putExtra(MostrarQr.EXTRA_TITLE, activity.getString(R.string.cPaySubt));
				activity.startActivity(intent);
			} catch (Exception e) {
				Util.logException("Payments", "link", e);
			}
		}
	}
}
