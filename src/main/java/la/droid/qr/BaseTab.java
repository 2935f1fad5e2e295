/*
 * Base for tab screens that share static tab state in Tabs. showTabs sets the state to 1, and the
 * back and activity-result handlers react to it: any non-zero state is undone by one back press.
 */
package la.droid.qr;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

public class BaseTab extends QrDroid {

	public static void showTabs() {
		// Needs every Tabs view field set beforehand, or this throws. addRule with 0 removes the
		// centring rule from centeredView.
		Tabs.tabsLayout.setVisibility(View.VISIBLE);
		Tabs.tabsLayout.startLayoutAnimation();
		Tabs.tabsState = 1;
		Tabs.tabsPanel.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)Tabs.centeredView.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT,0);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 is handled: state 2 passes the result to the caller and closes,
		// state 1 only hides the tabs.
		if(requestCode==0) {
			if(Tabs.tabsState==2) {
				setResult(RESULT_OK,data);
				this.onBackPressed();
				finish();
			} else
				if(Tabs.tabsState==1) {
					this.onBackPressed();
				}
		}
	}


	@Override
	public void onBackPressed() {
		try {
			// The first press while tabs are shown only hides them; a press in state 0 leaves the
			// screen. Any exception, such as an unset Tabs field, is swallowed.
			if(Tabs.tabsState!=0) {
				Tabs.tabsState=0;			
				Tabs.tabsLayout.setVisibility(View.GONE);
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			// se ignora
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.acceso_directo_titulo).setIcon(R.drawable.ic_menu_set_as);
		// que se creen mas cosas desde el elemento actual
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item the superclass does not handle, including the one added above, opens the tabs.
		if(!super.onOptionsItemSelected(item)) {
			showTabs();
		}
		return true;
	}
}
