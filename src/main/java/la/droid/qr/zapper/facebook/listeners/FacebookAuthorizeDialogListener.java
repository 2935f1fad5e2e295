/*
 * Handles the result of the Facebook authorize dialog. On completion it saves the session's access
 * token and expiry time to the app's private preferences, then tells the profile screen on its UI
 * thread that authorization finished. Cancel and both error callbacks have empty bodies, so the
 * profile hears back only on completion.
 */
package la.droid.qr.zapper.facebook.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import la.droid.qr.MyProfileBase;

public class FacebookAuthorizeDialogListener implements Facebook.DialogListener {
	private MyProfileBase myProfile;
	private Facebook facebook;
	
	public FacebookAuthorizeDialogListener(
			MyProfileBase myProfile, 
			Facebook facebook) {
		this.myProfile = myProfile;
		this.facebook = facebook;
	}
	
	@Override
	public void onCancel() {}

	@Override
	public void onComplete(Bundle values) {
		SharedPreferences sharedPref = myProfile.getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Token and expiry are read from the Facebook instance, not from the values bundle passed
		// in.
		editor.putString("la.droid.qr.nombre_prefs.fb.access_token", facebook.getAccessToken());
		editor.putLong("la.droid.qr.nombre_prefs.fb.access_expires", facebook.getAccessExpires());
		editor.commit();
		
		// The preferences are committed before the UI callback is posted, so
		// onFacebookAuthorizeComplete can already read the new token.
		myProfile.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myProfile.onFacebookAuthorizeComplete();
			}});
	}

	@Override
	public void onError(DialogError e) {}

	@Override
	public void onFacebookError(FacebookError e) {}

}
