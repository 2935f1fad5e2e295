/*
 * Lets the user type an EAN-8, UPC-A or EAN-13 number and hands it to LeerQr as if it had been
 * scanned. Each key press and click calls refreshState, which picks a format from the code length
 * through detectFormat and then verifies the check digit with isValidChecksum. onClick refuses
 * wrong lengths and asks for confirmation when the check digit fails. Otherwise it calls
 * launchScan with the code, format, directScan and source 4.
 */
package la.droid.lib;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;

import la.droid.lib.comun.AppUtil;

public class ManualKeyIn extends QrdLib implements View.OnClickListener, View.OnKeyListener {

	private RelativeLayout resultLayout;
	private TextView resultText;
	private TextView invalidText;
	private EditText codeEdit;
	private ImageView scanButton;
	/**
	 * Trimmed text cached by detectFormat; isValidChecksum and launchScan read it, so detectFormat
	 * has to run first.
	 */
	private String code;
	private BarcodeFormat format;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.trackScreen("ManualKeyIn");
		setContentView(LayoutIds.manual_key_in);
		((TextView) findViewById(ViewIds.title_text)).setText(StringIds.manual_key_in);
		setTitle(StringIds.manual_key_in);
		QrdLib.initApp(this);
		this.resultLayout = (RelativeLayout) findViewById(ViewIds.result_layout);
		this.resultText = (TextView) findViewById(ViewIds.format_text);
		this.invalidText = (TextView) findViewById(ViewIds.invalid_text);
		this.codeEdit = (EditText) findViewById(ViewIds.code_edit);
		this.scanButton = (ImageView) findViewById(ViewIds.scan_button);
		
		this.codeEdit.setOnKeyListener(this);
		this.scanButton.setOnClickListener(this);
		this.resultLayout.setOnClickListener(this);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		refreshState();	
		// Returning false leaves the key for the EditText to handle normally.
		return false;
	}
	
	private void refreshState() {
		this.format = detectFormat();

		if (isValidChecksum()) {
			this.resultText.setText(LeerQr.formatName(this.format.toString()));
			this.resultLayout.setVisibility(View.VISIBLE);
			this.invalidText.setVisibility(View.GONE);
		} else {
			this.resultLayout.setVisibility(View.GONE);
			this.invalidText.setVisibility(View.VISIBLE);
		}
	}
	
	private BarcodeFormat detectFormat() {
		BarcodeFormat f = null;
		this.code = this.codeEdit.getText().toString().trim();

		// Only lengths 8, 12 and 13 map to a format; any other length gives null, which
		// isValidChecksum treats as invalid.
		switch (this.code.length()) {
			case 8:
				f = BarcodeFormat.EAN_8;
				break;
			case 12:
				f = BarcodeFormat.UPC_A;
				break;
			case 13:
				f = BarcodeFormat.EAN_13;
				break;
		}
		
		return f;
	}

	// Verifies the EAN/UPC check digit of the entered code
	private boolean isValidChecksum() {
		if (this.format == null) {
			return false;
		}
		
		// Stays false when a character is not a digit, because Integer.valueOf then throws and the
		// empty catch leaves it unchanged.
		boolean isValid = false;

		try {
			int sCodeLen = this.code.length();
			
			String reversedCode;
			
			if (sCodeLen == 13 || sCodeLen == 8) {
				// For EAN codes the data digits are reversed and the check digit is kept last,
				// while UPC-A digits stay in order. For example, EAN-13 4006381333931 becomes
				// 3933318360041.
				reversedCode = (new StringBuffer(this.code.substring(0, sCodeLen - 1))).reverse().toString() + this.code.substring(sCodeLen - 1);
			} else {
				reversedCode = this.code.toString();
			}

			int sumOdd = 0;
			int sumEven = 0;

			// Digits at even indices of reversedCode are weighted 3. For 3933318360041 the even
			// digits sum to 3+3+3+8+6+0=23 and the odd ones to 9+3+1+3+0+4=20, so the total is
			// 23*3+20=89.
			for (int current = 0; current < sCodeLen - 1; ++current) {
				int digit = Integer.valueOf(reversedCode.substring(current, current + 1));

				if (current % 2 == 0) {
					sumEven += digit;
				} else {
					sumOdd += digit;
				}
			}

			int finalSum = 0;
			if (sCodeLen == 13 || sCodeLen == 8) {
				finalSum = sumEven * 3 + sumOdd;
			} else {
				finalSum = sumEven * 3 + sumOdd;
			}
			
			// The outer % 10 turns a remainder of 0 into check digit 0 instead of 10; for the
			// total 89 the check digit is (10-9)%10=1, matching the last digit.
			int trueDigit = (10 - (finalSum % 10)) % 10;

			// The check digit stays the last character of the string for both EAN and UPC-A.
			isValid = (Integer.valueOf(reversedCode.substring(sCodeLen - 1)) == trueDigit);
		} catch (Exception e) {
		}

		return isValid;
	}

	@Override
	public void onClick(final View v) {
		refreshState();
		
		// A null format means the trimmed length is not 8, 12 or 13.
		if (this.format == null){ 
			AppUtil.showToast(this, StringIds.invalid_code_length, Toast.LENGTH_LONG);
			return;
		}

		// A failed check digit does not block the scan outright; the dialog leaves the choice to
		// the KeyIn click listeners.
		if (!isValidChecksum()) {
			AlertDialog.Builder builder = AppUtil.dialogBuilder(this);
			builder.setTitle(StringIds.checksum_title);
			builder.setMessage(getString(StringIds.checksum_message).replace("[tipo]", LeerQr.formatName(this.format.toString())));
			builder.setPositiveButton(StringIds.yes, new KeyInPositiveClickListener(this));
			builder.setNegativeButton(getString(StringIds.no), new KeyInNegativeClickListener(this));
			builder.show();			
		} else {
			launchScan();
		}
	}
	
	/**
	 * Relies on refreshState having set code and format, since format.toString is called here.
	 */
	final void launchScan() {
	    AppUtil.trackScreen("ManualKeyInSimulated");
		Intent scanner = QrdLib.createIntent(this, LeerQr.class);
		scanner.putExtra(LeerQr.codeKey, this.code);
		scanner.putExtra(LeerQr.formatKey, this.format.toString());
		scanner.putExtra(ZXingScan.directScan, true);
		scanner.putExtra(LeerQr.sourceKey, 4);
		startActivity(scanner);		
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.activityStarted(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtil.activityStopped(this);
	}
}
