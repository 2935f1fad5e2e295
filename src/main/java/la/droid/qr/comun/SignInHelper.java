/*
 * Signs the user in with a Google account and gets an OAuth token for the email scope. The
 * constructor reads the stored account name and, if one exists or recovery is allowed, starts
 * sign-in: with no account it opens the account picker as request 981, otherwise TokenTask fetches
 * the token in the background. The host activity must pass its results to onActivityResult, which
 * continues after the picker or after the recovery screen, request 982. The account name lives in
 * private preferences under la.droid.qr.google_sign_in.
 */
package la.droid.qr.comun;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;

import java.io.IOException;

import la.droid.qr.QrdLib;
import la.droid.qr.R;

@SuppressWarnings("deprecation")
public class SignInHelper {

	/**
	 * Both methods do nothing by default; onTokenObtained runs on TokenTask's worker thread,
	 * onTokenReady later on the main thread.
	 */
	public static class TokenListener {

		public void onTokenObtained(String token, String account,
				Activity activity) {
		}

		public void onTokenReady(String token, String account,
				Activity activity) {
		}
	}

	public static class SignInCallback {

		public void onSignInCanceled(Activity activity) {
		}

		public void onSignInFailed(Activity activity) {
		}
	}

	private class TokenTask extends AsyncTask<Void, Void, Void> {

		private String token;
		private String account;

		public TokenTask(String account) {
			this.account = account;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// fetchToken blocks on the network, which is why it runs here. An IOException
				// reports failure but keeps the stored account; any other exception also clears
				// it.
				String tk = fetchToken(account);
				Util.log("SignInHelper", "Token: " + (tk == null ? "null" : "***"));
				if (tk != null) {
					token = tk;
					// saveAccount stores accountName, which is the account every TokenTask in this
					// class is created with.
					saveAccount();
					if (tokenListener != null) {
						tokenListener.onTokenObtained(tk, accountName, activity);
					}
				}
			} catch (IOException e) {
				Util.logException("SignInHelper", "getToken IO", e);
				if (callback != null) {
					callback.onSignInFailed(activity);
				}
			} catch (Exception e) {
				Util.logException("SignInHelper", "getToken", e);
				if (callback != null) {
					callback.onSignInFailed(activity);
				}
				clearAccount();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With no token, a recovery intent kept by fetchToken is launched as request 982;
			// without one the sign-in counts as cancelled, so after a failed fetch both
			// onSignInFailed and onSignInCanceled are called.
			if (token != null) {
				if (tokenListener != null) {
					tokenListener.onTokenReady(token, accountName, activity);
				}
			} else if (recoveryIntent != null) {
				try {
					activity.startActivityForResult(recoveryIntent, 982);

				} catch (Exception ex) {
					Util.showToast(
							context,
							R.string.remover_error_commit,
							Toast.LENGTH_LONG);
				}
			} else {
				if (callback != null) {
					callback.onSignInCanceled(activity);
				}
			}
		}
	}

	private TokenListener tokenListener;
	private SignInCallback callback;
	private String accountName;
	private SharedPreferences prefs;
	private Intent recoveryIntent;
	/**
	 * Null when the context is not an Activity; startSignIn and onActivityResult then do nothing.
	 */
	private Activity activity;
	private Context context;
	private boolean allowRecovery;

	public SignInHelper(Context context) {
		this(context, false, null, null);
	}

	public SignInHelper(Context context, boolean allowRecoveryIntent,
			TokenListener listener, SignInCallback callback) {

		Util.log("SignInHelper", "_Create_");
		this.allowRecovery = allowRecoveryIntent;
		this.context = context;
		if (context instanceof Activity) {
			activity = (Activity) context;
		}
		prefs = context.getSharedPreferences(QrdLib.prefsName,
				Context.MODE_PRIVATE);
		tokenListener = listener;
		this.callback = callback;
		accountName = prefs.getString("la.droid.qr.google_sign_in", null);
		// With no stored account, sign-in starts only when recovery is allowed, which opens the
		// picker right away.
		if (accountName != null || allowRecoveryIntent) {
			startSignIn();
		}
	}

	/**
	 * Opens the account picker when no account is stored, otherwise fetches a
	 * token for the stored account.
	 */
	private void startSignIn() {
		if (activity == null) {
			return;
		}
		if (accountName == null) {
			// Only Google accounts are offered, and the choice comes back in onActivityResult as
			// request 981.
			Intent intent = AccountPicker.newChooseAccountIntent(null, null,
					new String[] { "com.google" }, false, null, null, null,
					null);
			try {
				activity.startActivityForResult(intent, 981);
			} catch (Exception e) {
				Util.showToast(
						context,
						R.string.error_iniciar_market,
						Toast.LENGTH_LONG);
			}
		} else {
			Util.executeTask(new TokenTask(accountName), new Void[0]);
		}
	}

	/**
	 * Putting null removes the key, so later reads see no stored account.
	 */
	private void clearAccount() {
		prefs.edit()
				.putString("la.droid.qr.google_sign_in", null)
				.commit();
	}

	private void saveAccount() {
		prefs.edit()
				.putString("la.droid.qr.google_sign_in", accountName)
				.commit();
	}

	/**
	 * Runs synchronously for the stored account and returns null on any failure;
	 * GoogleAuthUtil.getToken blocks, so this call does too.
	 */
	public String getToken() {
		String token = null;
		try {
			token = fetchToken(null);
		} catch (Exception e) {
		}
		return token;
	}

	public String fetchToken(String account) throws IOException {
		String token = null;
		// A null account falls back to the stored name; with none, null is returned without a
		// network call.
		if (account == null) {
			account = prefs.getString("la.droid.qr.google_sign_in", null);
		}
		if (account == null) {
			return token;
		}
		try {
			String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email";
			Util.log("SignInHelper", "fetchToken token");
			new Account(account, scope);
			token = GoogleAuthUtil.getToken(context, account, scope);
		} catch (UserRecoverableAuthException e) {
			if (allowRecovery) {
				recoveryIntent = e.getIntent();
			} else {
				Util.log("SignInHelper", "We don't have permissions, sign out");
			}
		} catch (GoogleAuthException e) {
			Util.logException("SignInHelper", "fetchToken - GoogleAuthException", e);
		}
		return token;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (activity == null) {
			return false;
		}
		Util.log("SignInHelper", "onActivityResolution");
		// Returns true only for request 982; request 981 is handled but reports false.
		if (requestCode == 981) {
			if (resultCode == Activity.RESULT_OK) {
				// The chosen name arrives in the authAccount extra and is saved only once a token
				// is obtained.
				accountName = data.getStringExtra("authAccount");
				Util.executeTask(new TokenTask(accountName), new Void[0]);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				clearAccount();
				Util.showToast(activity, R.string.choose_account_continue,
						Toast.LENGTH_LONG);
				// callback is null-checked here, as in TokenTask.
				if (callback != null) {
					callback.onSignInCanceled(activity);
				}
			}
		} else if (requestCode == 982) {
			if (resultCode == Activity.RESULT_OK) {
				Util.executeTask(new TokenTask(accountName), new Void[0]);
			} else {
				// Declining the recovery screen clears the account and shows a dialog before
				// reporting cancellation.
				clearAccount();
				Util.createAlertBuilder((Context) activity)
						.setTitle(R.string.sync_title)
						.setMessage(
								activity.getString(
										R.string.sync_disabled_settings,
										activity.getString(R.string.sync_title),
										activity.getString(
												R.string.pref_titulo)))
						.setPositiveButton(R.string.ok, null)
						.show();
				if (callback != null) {
					callback.onSignInCanceled(activity);
				}
			}
			return true;
		}
		return false;
	}

}
