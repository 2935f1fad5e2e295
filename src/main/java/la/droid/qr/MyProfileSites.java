/*
 * Lists the user's linked merchant logins and opens MyProfileSiteDetail for the one tapped. Each
 * onResume starts LoadSitesTask with this activity, and onListLoaded takes the resulting list. A
 * null or empty list closes the screen; otherwise the list fills the adapter. Reloading on resume
 * means a site removed in the detail screen is gone when the user returns, and removing the last
 * one closes this screen too.
 */
package la.droid.qr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import java.util.List;

import la.droid.qr.comun.Util;
import la.droid.qr.zapper.model.LoginDataModel;
import la.droid.qr.zapper.remote.objects.MyProfileSitesAdapter;
import la.droid.qr.zapper.tasks.LoadSitesTask;

public class MyProfileSites extends QrDroidLista implements OnItemClickListener {
	
	/**
	 * Kept so onItemClick can map a row position back to its entry; it is replaced on every load.
	 */
	private List<LoginDataModel> logins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Util.FlurryAgent_logEvent("ZT_MyProfileSites");
		setContentView(R.layout.my_profile_sites);
		((TextView) this.findViewById(R.id.txt_titlebar)).setText(R.string.zapper_sites_linked);
		findViewById(R.id.img_titlebar).setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first show and again on every return, so the list reflects deletions and
		// password changes.
		new LoadSitesTask(this).execute();
	}
	
	public void onListLoaded(List<LoginDataModel> logins) {
		this.logins = logins;
		if (this.logins == null || this.logins.size() == 0) {
			finish();
			// Zero animations make the close on an empty list look immediate.
			overridePendingTransition(0,0);
		} else {
			setListAdapter(new MyProfileSitesAdapter(this, this.logins));
			// The click listener is set only once there is an adapter to click on.
			getListView().setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> c, View v, int pos, long id) {
	   // Assumes row positions match indexes in logins, the same list the adapter was given.
	   LoginDataModel login = logins.get(pos);
	   // Entries without a merchant are skipped, since every extra below comes from it.
	   if (v != null && login != null && login.getMerchant() != null) {
		   Intent intent = new Intent(this, MyProfileSiteDetail.class);
		   intent.putExtra(MyProfileSiteDetail.PARAM_MERCHANT_ID, login.getMerchant().getMerchantId());
		   intent.putExtra(MyProfileSiteDetail.PARAM_SITE_ID, login.getMerchant().getSiteId());
		   intent.putExtra(MyProfileSiteDetail.PARAM_MERCHANT_NAME, login.getMerchant().getName());
		   intent.putExtra(MyProfileSiteDetail.PARAM_MERCHANT_IMAGE, login.getMerchant().getImage());
		   intent.putExtra(MyProfileSiteDetail.PARAM_USERNAME, login.getUsername());
		   startActivity(intent);
	   }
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

}
