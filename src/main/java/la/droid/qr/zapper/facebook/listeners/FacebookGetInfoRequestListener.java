/*
 * Receives the result of a Facebook user-info request. It parses the JSON with Gson into a
 * FacebookResponse and hands it to the profile screen on its UI thread with a success flag of
 * true. The four error callbacks report null with false instead, calling the profile directly on
 * whichever thread delivers the callback.
 */
package la.droid.qr.zapper.facebook.listeners;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.facebook.objects.FacebookResponse;

public class FacebookGetInfoRequestListener implements AsyncFacebookRunner.RequestListener {

	private MyProfileBase myProfile;
	
	public FacebookGetInfoRequestListener(MyProfileBase myProfile) {
		this.myProfile = myProfile;
	}
	
	@Override
	public void onComplete(String response, Object state) {
        try {
        	// The parsed object is held in a final local so the Runnable below can capture it.
        	final FacebookResponse facebookResponse = new Gson().fromJson(response, FacebookResponse.class);
			myProfile.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					myProfile.onFacebookGetInfoComplete(facebookResponse, true);
				}});
		} catch (Exception e1) {
		}
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		myProfile.onFacebookGetInfoComplete(null, false);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		myProfile.onFacebookGetInfoComplete(null, false);
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		myProfile.onFacebookGetInfoComplete(null, false);
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		myProfile.onFacebookGetInfoComplete(null, false);
	}

}
