/*
 * Shows each stored login as a two-line list row, with the merchant's name on the first line and
 * the username on the second. It reuses the platform's two-line layout and rewrites both lines
 * after the base class has filled them.
 */
package la.droid.qr.zapper.remote.objects;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import la.droid.qr.zapper.model.LoginDataModel;

/**
 * The stored logins, one row each: the site's name and the username.
 */
public class MyProfileSitesAdapter extends ArrayAdapter<LoginDataModel> {

	public MyProfileSitesAdapter(Context context, List<LoginDataModel> logins) {
		// Passing text1 as the field id lets the base class bind each item's toString() there, and
		// getView then overwrites it.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, logins);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// A login with no merchant gets an empty first line rather than failing.
		LoginDataModel login = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(login.getMerchant() == null ? null : login.getMerchant().getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(login.getUsername());
		return row;
	}
}
