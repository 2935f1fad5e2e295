/*
 * Shows one linked merchant site, passed in through intent extras, and lets the user change its
 * stored password or remove it. loadFromParams fills in the name and username and starts a
 * background logo download, which swaps the name text for the image once a bitmap arrives. The
 * edit link opens a dialog that checks the two entries, encrypts the password with a Crypt built
 * from the username and merchant id, and runs UpdateMerchantPassword. The remove button asks for
 * confirmation and runs DeleteLoginData, which closes the screen when it is done. Every step reads
 * the shared params bundle, so loadFromParams has to run before any dialog or task uses it.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import la.droid.qr.comun.Crypt;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.util.MyProfileUtils;

public class MyProfileSiteDetail extends QrDroid implements OnClickListener {
	
	/**
	 * Extra keys that MyProfileSites fills when it opens this screen; the merchant and site ids
	 * are read back with getInt.
	 */
	public static final String PARAM_MERCHANT_ID = "la.droid.qr.zt_site_merchant_id";
	public static final String PARAM_SITE_ID = "la.droid.qr.zt_site_site_id";
	public static final String PARAM_MERCHANT_NAME = "la.droid.qr.zt_site_name";
	public static final String PARAM_MERCHANT_IMAGE = "la.droid.qr.zt_site_image";
	public static final String PARAM_USERNAME = "la.droid.qr.zt_site_username";

	/**
	 * Intent extras, set once in loadFromParams; the dialogs and tasks all read their ids and
	 * names from here.
	 */
	private Bundle params;
	private ImageView merchantLogo;
	private TextView merchantName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Util.FlurryAgent_logEvent("ZT_MyProfileSiteDetail");
		setContentView(R.layout.my_profile_site_detail);
		setTextToTextView(R.id.txt_titlebar, R.string.zapper_sites_linked);
		findViewById(R.id.img_titlebar).setVisibility(View.GONE);
		// Must come after setContentView because it looks up views; if there are no extras it
		// calls finish, but onCreate still goes on to wire the listeners below.
		loadFromParams();
		TextView txtEdit = (TextView) findViewById(R.id.txt_edit);
		// Wraps the label in an underline tag so it reads as a link.
		txtEdit.setText(Html.fromHtml("<u>"+getString(R.string.opc_cambiar_url)+"</u>"));
		txtEdit.setOnClickListener(this);
		findViewById(R.id.btn_remove).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One listener serves both clickable views and picks the action by view id.
		switch (v.getId()) {
			case R.id.txt_edit:
				editPassword();
				break;
			case R.id.btn_remove:
				removeSite();
				break;
		}
	}

	private void removeSite() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		// The dialog is built empty and then given the inflated layout with zero spacing and no
		// title, so the layout alone fills it.
		final AlertDialog dialog = builder.create();
		View dialogView = LayoutInflater.from(this).inflate(R.layout.zapper_dialog_confirm, null);
		TextView txtMessage = (TextView) dialogView.findViewById(R.id.txt_message);
		// The merchant name is substituted into the format string first, and the result is then
		// parsed as HTML.
		txtMessage.setText(Html.fromHtml(String.format(getString(R.string.zapper_site_delete_site), params.getString(PARAM_MERCHANT_NAME))));
		Button btn = (Button) dialogView.findViewById(R.id.btn_pay);
		btn.setText(R.string.si);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete runs off the UI thread and the dialog closes at once without waiting;
				// the task's onPostExecute shows the toast and finishes the activity.
				new DeleteLoginData(params.getInt(PARAM_MERCHANT_ID), params.getInt(PARAM_SITE_ID)).execute();
				dialog.dismiss();
			}
		});
		btn = (Button) dialogView.findViewById(R.id.btn_cancel);
		btn.setText(R.string.no);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.setCustomTitle(null);
		dialog.show();
	}

	private void editPassword() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setInverseBackgroundForced(true);
		final AlertDialog dialog = builder.create();
		View dialogView = LayoutInflater.from(this).inflate(R.layout.zapper_dialog_password, null);
		final TextView txtPassword = (TextView) dialogView.findViewById(R.id.txt_password);
		final TextView txtPasswordConfirm = (TextView) dialogView.findViewById(R.id.txt_password_confirm);
		((TextView)dialogView.findViewById(R.id.txt_confirm)).setText(Html.fromHtml(String.format(getString(R.string.zapper_site_new_password), params.getString(PARAM_MERCHANT_NAME))));
		// The confirmation field is forced visible because the OK handler compares both entries.
		txtPasswordConfirm.setVisibility(View.VISIBLE);
		
		dialogView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both entries are trimmed, so whitespace-only input counts as empty; for example
				// " abc " and "abc" match, and "abc" is what gets encrypted.
				String pass1 = txtPassword.getText().toString().trim();
				String pass2 = txtPasswordConfirm.getText().toString().trim();
				if (pass1.length() == 0 || pass2.length() == 0) {
					Util.mostrarToastShort(MyProfileSiteDetail.this, getString(R.string.crypt_encriptado_error_no));
				} else if (!pass1.equals(pass2)) {
					Util.mostrarToastShort(MyProfileSiteDetail.this, getString(R.string.crypt_error_claves));
				} else {
					try {
						// The cipher is keyed by username and merchant id, and only the ciphertext
						// is stored. The plain length goes to the task so the screen can show a
						// masked value. If encryption throws, an error toast appears and no update
						// starts.
						String encPwd = new Crypt(params.getString(PARAM_USERNAME), params.getInt(PARAM_MERCHANT_ID)).encrypt(pass1);
						new UpdateMerchantPassword(params.getInt(PARAM_MERCHANT_ID), params.getInt(PARAM_SITE_ID), encPwd, pass1.length()).execute();
					} catch (Exception e) {
						Util.mostrarToastShort(MyProfileSiteDetail.this, getString(R.string.remover_error_commit));
					}
					// This sits only in the passing branch, so the dialog stays open after an
					// empty or mismatched entry and the user can correct it.
					dialog.dismiss();
				}
			}
		});
		dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.setView(dialogView, 0, 0, 0, 0);
		dialog.setCustomTitle(null);
		dialog.show();
	}

	private void loadFromParams() {
		params = this.getIntent().getExtras();
		if (params == null) {
			finish();
			// Zero animations make the close on missing extras immediate.
			overridePendingTransition(0,0);
		} else {
			merchantLogo = (ImageView) findViewById(R.id.img_site);
			merchantName = (TextView) findViewById(R.id.txt_site);
			merchantName.setText(params.getString(PARAM_MERCHANT_NAME));
			new LoadMerchantImage(params.getString(PARAM_MERCHANT_IMAGE)).execute();
			setTextToTextView(R.id.txt_user, params.getString(PARAM_USERNAME));
		}
	}

	/**
	 * There are two overloads: this one takes a string resource id, and the next one takes literal
	 * text.
	 */
	private void setTextToTextView(final int id, int texto) {
		((TextView) this.findViewById(id)).setText(texto);
	}

	private void setTextToTextView(final int id, String texto) {
		((TextView) this.findViewById(id)).setText(texto);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		Util.FlurryAgent_onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.FlurryAgent_onEndSession(this);
	}
	
	/**
	 * Downloads the merchant logo; any exception becomes a null result, which leaves the name text
	 * showing.
	 */
	private class LoadMerchantImage extends AsyncTask<Void, Void, Bitmap> {
		private String imageURL;
		
		public LoadMerchantImage(String imageURL) {
			this.imageURL = imageURL;
		}

		@Override
		protected Bitmap doInBackground(Void... args) {
			Bitmap bitmap;
			try {
				Log.e("MyProfiledetail", "imageURL: "+imageURL);
				bitmap = Util.cargarImagenRemota(imageURL);
			} catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				Log.e("MyProfiledetail", "bitmap null");
			} else {
				// On success the logo replaces the merchant name rather than appearing beside it.
				merchantLogo.setImageBitmap(result);
				merchantLogo.setVisibility(View.VISIBLE);
				merchantName.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Removes the stored login for one merchant/site pair, then closes this screen.
	 */
	private class DeleteLoginData extends AsyncTask<Void, Void, Void> {

		private int merchantId;
		private int siteId;

		public DeleteLoginData(int merchantId, int siteId) {
			this.merchantId = merchantId;
			this.siteId = siteId;
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				// Exceptions are printed and not rethrown, so onPostExecute runs either way.
				new ZapperDataSource(MyProfileSiteDetail.this).deleteLoginData(this.merchantId, this.siteId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Util.mostrarToastShort(MyProfileSiteDetail.this, String.format(getString(R.string.zapper_site_removed), params.getString(PARAM_MERCHANT_NAME)));
			// Finishing returns to MyProfileSites, whose onResume reloads the list.
			finish();
		}

	}

	/**
	 * Stores the new encrypted password and refreshes the masked password shown on screen.
	 */
	private class UpdateMerchantPassword extends AsyncTask<Void, Void, Void> {

		private int merchantId;
		private int siteId;
		private String encryptedPassword;
		private int passwordLength;

		public UpdateMerchantPassword(int merchantId, int siteId, String encryptedPassword, int passwordLength) {
			this.merchantId = merchantId;
			this.siteId = siteId;
			this.encryptedPassword = encryptedPassword;
			this.passwordLength = passwordLength;
		}

		@Override
		protected Void doInBackground(Void... args) {
			try {
				// Exceptions are printed and not rethrown, so the success toast below runs either
				// way.
				new ZapperDataSource(MyProfileSiteDetail.this).updateLoginData(this.merchantId, this.siteId, this.encryptedPassword);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((TextView) findViewById(R.id.txt_password)).setText(MyProfileUtils.getRepeatStar(passwordLength));
			Util.mostrarToastShort(MyProfileSiteDetail.this, getString(R.string.zapper_password_updated));
		}

	}

}
