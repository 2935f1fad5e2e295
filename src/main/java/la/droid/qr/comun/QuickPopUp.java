/*
 * Builds a PopupMenu anchored to a view with one entry per string and shows it at once from the
 * constructor, passing the picked entry's text to the listener.
 */
package la.droid.qr.comun;

import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

/**
 * Shows a centered popup menu with the given items anchored to a view.
 */
public class QuickPopUp {

	public abstract static class ItemClickListener {

		public abstract void onItemClick(String item);
	}

	public QuickPopUp(View anchorView, String[] items,
			final ItemClickListener listener) {
		// Missing items, anchor or context make the constructor return without showing anything.
		if (items == null || items.length == 0 || anchorView == null
				|| anchorView.getContext() == null) {
			return;
		}
		PopupMenu popup = new PopupMenu(anchorView.getContext(), anchorView);
		int i = 0;
		for (final String item : items) {
			// Index i serves as group, id and order, so entries keep the array's order.
			popup.getMenu().add(i, i, i, item)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							listener.onItemClick(item);
							return true;
						}
					});
			i++;
		}
		popup.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		try {
			popup.show();
		} catch (Throwable e) {
			Util.logException("QuickPopUp", "Can't show", e);
		}
	}

}
