/*
 * Displays the list of create options. After the parent setup, it inflates menu_list, titles the
 * bar, records 3 in the static QrdLib.currentMenu and attaches the adapter and item-click listener
 * that populate the rows and handle picks.
 */
package la.droid.lib;

import android.os.Bundle;
import android.widget.TextView;

import la.droid.lib.comun.AppUtil;

/**
 * Shows the list of Create options
 *
 */
public class MenuCreate extends QrDroidLista {

	// ///////////// Activity Events //////////////////////////////////
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		AppUtil.trackScreen("MenuCreate");
		
		setContentView(LayoutIds.menu_list);

		// set title
		QrdLib.setupTitleBar(this);
		TextView text = (TextView) findViewById(ViewIds.txt_title);
		text.setText(StringIds.menu_create);

		// Static field shared across activities, so the value left here persists after this screen
		// closes.
		QrdLib.currentMenu = 3;
		
		setListAdapter(new MenuCreateAdapter(this));
        getListView().setOnItemClickListener(new MenuCreateClickListener(this));
        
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
