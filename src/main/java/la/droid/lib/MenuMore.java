/*
 * Displays the list of additional options, with the menu_list layout, title and currentMenu value
 * 4 set in onCreate.
 */
package la.droid.lib;

import android.os.Bundle;
import android.widget.TextView;

import la.droid.lib.comun.AppUtil;

/**
 * Shows the list of More options
 *
 */
public class MenuMore extends QrDroidLista {

	// ///////////// Activity Events //////////////////////////////////
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		AppUtil.trackScreen("MenuMore");
		
		setContentView(LayoutIds.menu_list);

		// set title
		QrdLib.setupTitleBar(this);
		TextView text = (TextView) findViewById(ViewIds.txt_title);
		text.setText(StringIds.menu_more);

		setTitle(StringIds.menu_more);
		
		QrdLib.currentMenu = 4;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter and click listener are rebuilt on every resume, not only in onCreate, so the
		// rows are recreated whenever the screen returns to the front.
		setListAdapter(new MenuMoreAdapter(this));
        getListView().setOnItemClickListener(new MenuMoreClickListener(this));		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.onActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppUtil.onActivityStop(this);
	}


}
