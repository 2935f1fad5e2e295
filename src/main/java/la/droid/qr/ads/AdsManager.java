/*
 * A single shared instance whose activity is replaced on every getInstance call, so dialogs and
 * purchases use the activity supplied last. Ad queries always answer false and showRewardedAd does
 * nothing. Donation and ad removal are handed to billing.AdsManager.
 */
package la.droid.qr.ads;

import android.app.Activity;
import android.app.AlertDialog;

import la.droid.qr.R;

/**
 * What the screens ask of ads and purchases. No ad service is reached from this build, so no ad
 * is ever ready; removing ads and donating go to the store's billing (billing.AdsManager), which
 * connects when the screens first ask and keeps the purchases it verifies.
 */
public class AdsManager {

	private static AdsManager instance;

	private Activity activity;

	public static synchronized AdsManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new AdsManager();
		}
		instance.activity = activity;
		// Touching the billing singleton here creates it the first time any screen asks for this
		// one.
		la.droid.qr.billing.AdsManager.getInstance(activity);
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

	/** Once the store is connected. */
	public boolean isDonationAvailable() {
		// Reads a static flag of the billing class, not a field of this instance.
		return la.droid.qr.billing.AdsManager.setupComplete;
	}

	public void startDonation() {
		la.droid.qr.billing.AdsManager.getInstance(activity).purchaseDonate();
	}

	public void showAdsOptions() {
		new AlertDialog.Builder(activity).setMessage(R.string.purchases_unavailable)
				.setPositiveButton(R.string.ok, null).show();
	}

	public void showRemoveAds() {
		la.droid.qr.billing.AdsManager.getInstance(activity).purchaseRemoveAds();
	}
}
