package la.droid.qr.ads;

import android.app.Activity;
import android.app.AlertDialog;

import la.droid.qr.R;

/**
 * What the screens ask of ads and purchases. No ad service is reached from this build, so no ad
 * is ever ready; removing ads and donating are offered through the store's billing, which is not
 * connected yet, so they say they are not available.
 */
public class AdsManager {

	private static AdsManager instance;

	private Activity activity;

	public static synchronized AdsManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new AdsManager();
		}
		instance.activity = activity;
		return instance;
	}

	public boolean isAdsAvailable() {
		return false;
	}

	public boolean isRewardedAdReady() {
		return false;
	}

	public void showRewardedAd() {
	}

	public boolean isDonationAvailable() {
		return false;
	}

	public void startDonation() {
		showUnavailable();
	}

	public void showAdsOptions() {
		showUnavailable();
	}

	public void showRemoveAds() {
		showUnavailable();
	}

	private void showUnavailable() {
		new AlertDialog.Builder(activity).setMessage(R.string.purchases_unavailable)
				.setPositiveButton(R.string.ok, null).show();
	}
}
