/*
 * Wraps a PopupMenu on the anchor view. Each addActionItem adds a row whose click calls the item's
 * listener with the anchor as the view.
 */
package la.droid.qr.view;

import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

/**
 * Quick-action menu anchored to a view, shown as a popup menu of its ActionItems.
 */
public class ActionMenu {

	private final View anchor;
	private final PopupMenu popup;

	public ActionMenu(View anchor) {
		this.anchor = anchor;
		this.popup = new PopupMenu(anchor.getContext(), anchor);
	}

	public View getAnchor() {
		return anchor;
	}

	public void addActionItem(final ActionItem item) {
		popup.getMenu().add(item.title).setIcon(item.icon)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					// A row whose item has no listener does nothing when clicked; returning true
					// marks the click handled either way.
					if (item.listener != null) {
						// The anchor is passed, not the menu row, so listeners get the view the
						// menu was opened from.
						item.listener.onClick(anchor);
					}
					return true;
				}
			});
	}

	public void show() {
		popup.show();
	}

	/** Same as show; the flag asked for a list layout, which a popup menu always has. */
	public void showMenu(boolean asList) {
		popup.show();
	}

	public void dismiss() {
		popup.dismiss();
	}
}
