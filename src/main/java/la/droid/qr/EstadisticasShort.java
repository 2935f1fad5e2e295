/*
 * Loads the short links from QrdLib.getShortUrls once and shows each in a two-line row: its title
 * over its code, or its link when the title is empty. Tapping a row opens EstadisticasDetalle for
 * that code. The array read in onCreate is kept in shortUrls, so a tapped position indexes the
 * same rows the adapter shows.
 */
package la.droid.qr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The short URLs made here, newest and starred first; choosing one shows its click statistics
 * (EstadisticasDetalle).
 */
public class EstadisticasShort extends QrDroidLista {

	/**
	 * Rows as getShortUrls returns them, with index 0 the title, 1 the link and 3 the code; never
	 * null once onCreate has run.
	 */
	private String[][] shortUrls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_stats);
		shortUrls = QrdLib.getShortUrls(this, null);
		if (shortUrls == null) {
			// An empty array keeps the loop and onListItemClick from dereferencing null, and the
			// list then shows the empty view.
			shortUrls = new String[0][];
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String[] shortUrl : shortUrls) {
			Map<String, String> row = new HashMap<String, String>();
			// columns: title, url, password, code, ...
			row.put("title", shortUrl[0] != null && shortUrl[0].length() > 0 ? shortUrl[0] : shortUrl[1]);
			row.put("code", shortUrl[3]);
			rows.add(row);
		}
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"title", "code"}, new int[] {android.R.id.text1, android.R.id.text2}));
		TextView empty = new TextView(this);
		empty.setText(R.string.mensaje_error_no_stats);
		((android.view.ViewGroup) getListView().getParent()).addView(empty);
		getListView().setEmptyView(empty);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Intent stats = QrdLib.createIntentForClass(this, EstadisticasDetalle.class);
		// The position matches the row index because the adapter's rows were built in the order of
		// shortUrls.
		stats.putExtra("la.droid.qr.short.codigo", shortUrls[position][3]);
		stats.putExtra("la.droid.qr.short.is_xqr", false);
		startActivity(stats);
	}
}
