/*
 * Collects a username and password and returns them to the calling activity as a result,
 * prefilling the last username entered. Only the username is saved in shared preferences; the
 * password travels only in the result intent.
 */
package la.droid.qr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import android.support.v7.app.AppCompatActivity;

/**
 * Requests user and password for ZoomLogin.
 * 
 */
public class ZlLogin extends AppCompatActivity implements View.OnClickListener {
	
	EditText txtUser;
	EditText txtPassword;
	private SharedPreferences settings;
	
	private static final String PREF_USERNAME = "la.droid.qr.nombre_prefs.zl.login.user";
	
	public static final String PARAM_USER = "la.droid.qr.zl.login.user";
	public static final String PARAM_PASSWORD = "la.droid.qr.zl.login.password";
	public static final String PARAM_MERCHANT = "la.droid.qr.zl.login.merchant";
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Use merchant name from intent as title
		String callback = this.getIntent().getExtras().getString(PARAM_MERCHANT);
		if (callback != null) {
			setTitle(callback);
		}
		
		setContentView(R.layout.zl_login);
		settings = getSharedPreferences("la.droid.qr.nombre_prefs", 0);
		
		findViewById(R.id.btn_login).setOnClickListener(this);
		txtUser = ((EditText) findViewById(R.id.txt_username));
		// An empty string is shown when no username has been saved yet.
		txtUser.setText(settings.getString(PREF_USERNAME, ""));
		txtPassword = ((EditText) findViewById(R.id.txt_password));
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.btn_login:
			// Both fields are trimmed. If either is empty, a toast is shown and the screen stays
			// open.
			final String user = txtUser.getText().toString().trim();
			final String password = txtPassword.getText().toString().trim();
			
			if (user.length() == 0 || password.length() == 0) {
				Toast.makeText(this, R.string.geo_error_campos, Toast.LENGTH_LONG).show();
			} else {
				final SharedPreferences.Editor edit = settings.edit();
				edit.putString(PREF_USERNAME, user);
				// commit writes synchronously, so the username is stored before the activity
				// finishes.
				edit.commit();
				final Intent data = new Intent();
				data.putExtra(PARAM_USER, user);
				data.putExtra(PARAM_PASSWORD, password);
				// The caller reads PARAM_USER and PARAM_PASSWORD from the returned intent.
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
