/*
 * Abstract base for list screens built on the historial layout. Subclasses provide the data
 * refresh, screen name, new-item action, search broadcast action, ad unit id and optional menu
 * resource. onCreate wires views, preferences, the ad container, search intents and a local
 * broadcast receiver. onStart refreshes and registers the receiver, and onStop unregisters it.
 * Storage-dependent actions can be deferred until the permission result arrives.
 */
package la.droid.qr;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import la.droid.qr.ads.AdsManager;
import la.droid.qr.comun.BundleUtil;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;

public abstract class QrdAdvancedList extends AppCompatActivity {

	protected String searchTitle;
	protected SharedPreferences prefs;
	protected SharedPreferences defaultPrefs;
	protected boolean adsVisible = false;
	protected LinearLayout adContainer;
	protected LayoutInflater inflater;
	protected BroadcastReceiver receiver;
	protected boolean isSearch = false;
	protected String searchQuery = "";
	protected RelativeLayout historyLayout;
	protected android.view.Menu optionsMenu;
	protected View newItemButton;
	protected ListView listView;
	private AdView adView;
	protected FirebaseAnalytics analytics;
	/**
	 * Static and shared across instances. Each onCreate reloads them from resources.
	 */
	protected static Drawable favOnDrawable;
	protected static Drawable favOffDrawable;

	protected PermissionManager permissionManager;
	/**
	 * Stored by runWithStoragePermission and run from onRequestPermissionsResult when storage is
	 * granted.
	 */
	private Runnable pendingStorageAction;
	private MenuItem searchMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.notifyActivity(this);
		QrdLib.applyLanguage(this, false);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		analytics = FirebaseAnalytics.getInstance(this);
		AdsManager.getInstance(this);
		permissionManager = new PermissionManager(this);

		setContentView(R.layout.historial);

		newItemButton = findViewById(R.id.btn_new_item);
		newItemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNewItem();
			}
		});


		listView = findViewById(android.R.id.list);
		// The empty click listener makes the footer take taps itself, so tapping it does nothing.
		View foot = getLayoutInflater().inflate(R.layout.list_view_foot, null);
		foot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		listView.addFooterView(foot);

		historyLayout = findViewById(R.id.history);

		prefs = getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.getBoolean("la.droid.qr.ads_premium", false);
		// adsVisible ends false here whatever the stored preference holds, so the else branch,
		// hideAds(false), runs.
		adsVisible = false;

		adContainer = findViewById(R.id.lin_ad);
		if(adsVisible) {

			try {
				// Throwable is caught, so any ad initialisation failure is logged and onCreate
				// continues.
				MobileAds.initialize(this, getString(R.string.admob));

				// Create the adView
				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId(getAdUnitId());
				adView.loadAd(new AdRequest.Builder().build());

				adContainer.addView(adView);

			} catch (Throwable e) {
				Util.logException("QrdAdvancedList", "Can't initialize MobileAds", e);
			}
		}
		else {
			hideAds(false);
		}

		inflater = LayoutInflater.from(this);

		QrdLib.onActivityReady(this);

		favOnDrawable = getResources().getDrawable(R.drawable.ic_vector_fav_on);
		favOffDrawable = getResources().getDrawable(R.drawable.ic_vector_fav_off);

		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			isSearch = true;
			// '%' characters are stripped before use. For example "50%off" becomes "50off", titled
			// "'50off'".
			searchQuery = intent.getStringExtra(SearchManager.QUERY).replace("%", "");
			searchTitle = "'" + searchQuery + "'";
			setTitle(searchTitle);
			analytics.logEvent("qr_search", BundleUtil.bundleWith("qr_activity", getScreenName()));
		}

		// The ads-remove action hides the banner, animated if ad_animate is set. Every other
		// registered action, the subclass's search action, triggers refresh.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Util.log("QrdAdvancedList", "BroadcastReceiver: " + intent.getAction());
				if ("la.droid.qr.ads.remove_action".equals(intent.getAction()))
					hideAds(intent.getBooleanExtra("ad_animate", false));
				else
					refresh();
			}
		};

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// A right-pointing arrow is used when the is_rtl string is "1", otherwise a left-pointing
		// one.
		getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right : R.drawable.ic_arrow_white_left);
	}

	private void hideAds(boolean animate) {

		// Skipped while finishing, so views of a closing activity are not touched.
		if (isFinishing()) return;
		prefs.getBoolean("la.droid.qr.ads_premium", true);
		adsVisible = true;

		if (adView != null) {
			if (animate) {
				// Slides the banner up by its own height while fading it over 2000 ms. End and
				// cancel both remove the view, so an interrupted animation still cleans up.
				adView.animate().alpha(0).translationY(-adView.getHeight()).setDuration(2000).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {

						removeAdView();
					}

					@Override
					public void onAnimationCancel(Animator animator) {

						removeAdView();
					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}
				});
			}
			else {
				removeAdView();
			}
		}

		// The menu may not be created yet. In that case onCreateOptionsMenu removes the item
		// itself while adsVisible is false.
		if (optionsMenu != null) {
			try {
				optionsMenu.removeItem(R.id.action_remove_ads);
			}
			catch(Exception e) {}
		}
	}

	private void removeAdView() {

		// The null check makes repeated calls harmless, for example end after cancel, or a later
		// hideAds.
		if(adView == null) return;
		adContainer.removeAllViews();
		adView.setEnabled(false);

		adView.setVisibility(View.GONE);
		adView = null;
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		QrdLib.applyLanguage(this, false);
		analytics.setCurrentScreen(this, getScreenName(), null);

		if(adsVisible) {
			prefs.getBoolean("la.droid.qr.ads_premium", false);
			adsVisible = true;
			hideAds(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The receiver is only registered between onStart and onStop, so broadcasts sent while
		// stopped are missed. Refreshing on every start covers that gap.
		refresh();

		IntentFilter filter = new IntentFilter();
		filter.addAction("la.droid.qr.ads.remove_action");
		filter.addAction(this.getSearchAction());
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	public abstract void refresh();
	public abstract String getScreenName();
	public abstract void onNewItem();

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {

		// The default resource id 0 means no menu. optionsMenu then stays null.
		if(getMenuResId() == 0) {
			return false;
		}
		optionsMenu = menu;
		try {
			getMenuInflater().inflate(getMenuResId(), menu);
		} catch (Exception e) {
			return false;
		}

		// The remove-ads item stays only when ads are visible and a rewarded ad is ready to show.
		if(!adsVisible || !AdsManager.getInstance(this).isRewardedAdReady()) {
			try {
				menu.removeItem(R.id.action_remove_ads);
			} catch (Exception e) {}
		}

		// Menus without a search item are allowed. When present, its SearchView is tied to this
		// activity's searchable configuration.
		searchMenuItem = menu.findItem(R.id.action_search);
		if (searchMenuItem != null) {
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.action_remove_ads) {
			AdsManager.getInstance(this).showRewardedAd();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract String getSearchAction();
	protected int getMenuResId() {
		return 0;
	}
	protected abstract String getAdUnitId();

	/**
	 * Returns true when storage is already granted, and the caller then runs the work itself.
	 * Otherwise the action is stored, a request is made, and false is returned.
	 */
	protected boolean runWithStoragePermission(Runnable action) {

		if(!permissionManager.hasPermission(PermissionManager.Permissions.STORAGE)) {
			pendingStorageAction = action;
			permissionManager.requestPermission(PermissionManager.Permissions.STORAGE, false);
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		if(searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
			MenuItemCompat.collapseActionView(searchMenuItem);
		}
	}

	@TargetApi(23)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionManager.handlePermissionResult(requestCode, permissions, grantResults);

		// Null means storage was not part of this result. Denial shows the explanation dialog, and
		// a grant runs the stored action.
		Boolean r = PermissionManager.getGrantResult(PermissionManager.Permissions.STORAGE, permissions, grantResults);
		if (r != null) {
			if (!r) {
				permissionManager.showPermissionDialog(PermissionManager.Permissions.STORAGE, false);
			}
			else if (pendingStorageAction != null) {
				pendingStorageAction.run();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Uses the "nothing" animation resources for the transition on configuration change before
		// reapplying the language.
		overridePendingTransition(R.anim.nothing, R.anim.nothing);

		QrdLib.applyLanguage(this, false);
	}
}
