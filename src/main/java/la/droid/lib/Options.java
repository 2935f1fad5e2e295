/*
 * Base home screen that shows a grid of menu buttons chosen by subclasses through getMenuItems. On
 * each resume, addMenuItems makes a counting pass without binding, and the count selects the
 * normal or large layout and reveals extra rows above eight items. A second pass then binds each
 * enabled item, in array order, to the next of ten button slots through the shared buttonIndex.
 * onCreate starts a local sync when enabled and, on launcher starts, shows a reinstall-shortcut
 * message at most three times.
 */
package la.droid.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import la.droid.lib.comun.AppUtil;
import la.droid.lib.comun.LocalSync;
import la.droid.lib.comun.MenuMoreEnum;
import la.droid.lib.comun.SyncUtil;
import la.droid.lib.gcm.GcmUtil;

public abstract class Options extends QrdLib {
	
	/**
	 * Set to the instance that most recently resumed; nothing here clears it.
	 */
	public static Options current;

	// Next button slot to bind
	private int buttonIndex;
	/**
	 * Ten slots in fill order, so at most ten enabled items can be bound.
	 */
	private static final int[] BUTTON_IDS  = new int[] {		
												ViewIds.menu_item_1, 
												ViewIds.menu_item_2, 
												ViewIds.menu_item_3, 
												ViewIds.menu_item_4, 
												ViewIds.menu_item_5, 
												ViewIds.menu_item_6, 
												ViewIds.menu_item_7, 
												ViewIds.menu_item_8, 
												ViewIds.menu_item_9,
												ViewIds.menu_item_10
												
	};
	
	// Count menu items and bind the view components 
	private int addMenuItems(boolean bind) {
		int buttonCount = 0;
		
		MenuMoreEnum menuItems[] = getMenuItems();
		for (MenuMoreEnum menuItem: menuItems) {
			if (isMenuEnabled(menuItem)) {
				
				switch (menuItem) {
				case SCAN:
					if (bind) bindMenuItem(DrawableIds.menu_scan, StringIds.menu_scan, QrdLib.getScanActivity(this), true);
					buttonCount++;
					break;
				case HISTORY:
					if (bind) bindMenuItem(DrawableIds.menu_history, StringIds.history, Historial.class, false);
					buttonCount++;
					break;
				case INBOX:
					if (bind) bindMenuItem(DrawableIds.menu_inbox, StringIds.inbox, InboxAuthors.class, false);
					buttonCount++;
					break;
				case SETTINGS:
					if (bind) bindMenuItem(DrawableIds.menu_settings, StringIds.settings, Preferencias.class, false);
					buttonCount++;
					break;
				case TIPS_TRICKS:
					if (bind) bindMenuItem(DrawableIds.menu_tips, StringIds.tips_tricks, TipsTricks.class, false);
					buttonCount++;
					break;
				case CREATE:
					if (bind) bindMenuItem(DrawableIds.menu_create, StringIds.menu_create, MenuCreate.class, false);
					buttonCount++;
					break;
				case MORE:
					if (bind) bindMenuItem(DrawableIds.menu_more, StringIds.menu_more, MenuMore.class, false);
					buttonCount++;
					break;
				case ABOUT:
					if (bind) bindMenuItem(DrawableIds.menu_about, StringIds.about, About.class, false);
					buttonCount++;
					break;
					
					
				}
				
			}
		}
		
		return buttonCount;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Local sync
		SyncUtil syncUtil = new SyncUtil(this);
		// LocalSync is created only when SyncUtil reports sync as enabled.
		if (syncUtil.isSyncEnabled(null)) {
			new LocalSync(this, true);
		}
		
		AppUtil.trackScreen("MenuMore");
		
		QrdLib.currentMenu = 4;
		
		// Show a message when launched from the launcher
		if (getIntent()!=null && getIntent().getCategories()!=null && getIntent().getCategories().contains("android.intent.category.LAUNCHER")) {
			// Counter to limit how many times the message is shown
			int count = prefs.getInt("la.droid.qr.reinstall_shortcut", 0);
			// Stored counts 0, 1 and 2 show the message, and the pre-increment stores 1, 2 and 3,
			// so it appears three times at most.
			if (count < 3) {
				AppUtil.showMessage(this, getString(StringIds.reinstall_shortcut, getString(StringIds.app_name)));
				prefs.edit().putInt("la.droid.qr.reinstall_shortcut", ++count).commit();
			}
		}
		
	}
	
	protected abstract MenuMoreEnum[] getMenuItems();

	
	@Override
	public void onResume() {
		super.onResume();

		current = this;
		
		// The counting pass must run before setContentView because the count chooses the layout.
		// Binding must run after it, since findViewById searches the layout just set. Example:
		// seven items select options_large, and nine items also reveal the extra rows.
		int buttonCount = addMenuItems(false);
		if (buttonCount > 6) {
			setContentView(LayoutIds.options_large);
			if (buttonCount > 8) {
				findViewById(ViewIds.large_menu_show_1).setVisibility(View.VISIBLE);
				findViewById(ViewIds.large_menu_show_2).setVisibility(View.VISIBLE);
				findViewById(ViewIds.large_menu_hide_1).setVisibility(View.GONE);
				findViewById(ViewIds.large_menu_hide_2).setVisibility(View.GONE);
				findViewById(ViewIds.large_menu_show_3).setVisibility(View.VISIBLE);
				findViewById(ViewIds.large_menu_show_4).setVisibility(View.VISIBLE);
			}
		} else {
			setContentView(LayoutIds.options);		
		}
		
		// set title
		QrdLib.setupTitleBar(this);
		((ImageView)findViewById(ViewIds.img_title_icon)).setImageResource(DrawableIds.title_logo);
		TextView text = (TextView) findViewById(ViewIds.txt_title);
		text.setText(StringIds.app_name);
		setTitle(StringIds.app_name);

		// Reset so each resume binds from the first slot again against the freshly set layout.
		buttonIndex = 0;
		addMenuItems(true);

        findViewById(ViewIds.title_search).setOnClickListener(new OptionsSearchClickListener(this));
        findViewById(ViewIds.title_settings).setOnClickListener(new OptionsSettingsClickListener(this));

	}

	/**
	 * Only INBOX is gated, and only on whether a GCM registration id is stored; every other item
	 * is enabled.
	 */
	private boolean isMenuEnabled(MenuMoreEnum menuItem) {
		boolean enabled = true;
		
		// Enable inbox only if user has GCM enabled
		if (MenuMoreEnum.INBOX.equals(menuItem)) {
			// Must have inbox (GCM enabled)
			GcmUtil gcmUtil = new GcmUtil(this);
			enabled = gcmUtil.hasRegistrationId();
		}
		
		return enabled;
	}

	// Bind icon, text, and listener for a menu
	private void bindMenuItem(int icono, int texto, Class<? extends Activity> cls, boolean showSnapMode) {
		
		// Post-increment claims the current slot and advances buttonIndex for the next item.
		View vista = findViewById(BUTTON_IDS[this.buttonIndex++]);

		ImageView img = (ImageView) vista.findViewById(ViewIds.menu_item_icon);
		img.setImageResource(icono);
		
		TextView label = (TextView) vista.findViewById(ViewIds.menu_item_label);
		label.setText(texto);

		// The listener keeps the target class and snap flag, so the launch happens only on click.
		vista.setOnClickListener(new OptionsMenuClickListener(this, cls, showSnapMode));

	}

	// Launch menu activity
	public void launchActivity(Class<? extends Activity> cls, boolean showSnapMode) {
		// With FLAG_ACTIVITY_CLEAR_TOP, an instance of the target already in the task is brought
		// forward and the activities above it are closed.
		Intent it = QrdLib.createIntent(Options.this, cls);
		it.putExtra(ZXingScan.EXTRA_SNAP_MODE, true);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	
	
}
