/*
 * Holds what ActionMenu needs for one row. The fields are package-private so ActionMenu reads them
 * directly, and the listener may be set after the item is added, because it is read only at click
 * time.
 */
package la.droid.qr.view;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of an ActionMenu: its title, icon and the listener it runs.
 */
public class ActionItem {

	final String title;
	final Drawable icon;
	View.OnClickListener listener;

	public ActionItem(String title, Drawable icon) {
		this.title = title;
		this.icon = icon;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
