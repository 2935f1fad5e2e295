/*
 * Reports the outcome of a Facebook logout request to the profile screen: true when the request
 * completes, and false from each of the four failure callbacks.
 */
package la.droid.qr.zapper.facebook.listeners;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import la.droid.qr.MyProfileBase;

public class FacebookLogoutRequestListerner implements AsyncFacebookRunner.RequestListener {

	private MyProfileBase myProfile;
	
	public FacebookLogoutRequestListerner(MyProfileBase myProfile) {
		this.myProfile = myProfile;
	}
	
	@Override
	public void onComplete(String response, Object state) {
		// The response text is not inspected; any completed request is reported as a successful
		// logout.
		myProfile.onFacebookLogoutComplete(true);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		myProfile.onFacebookLogoutComplete(false);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		myProfile.onFacebookLogoutComplete(false);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		myProfile.onFacebookLogoutComplete(false);
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		// Only this callback posts its report to the UI thread; the others call the profile on the
		// thread that delivers the callback.
		myProfile.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				myProfile.onFacebookLogoutComplete(false);
			}});
	}

}
