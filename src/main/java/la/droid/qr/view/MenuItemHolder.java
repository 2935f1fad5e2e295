/*
 * A view holder for menu rows: each static inflater inflates either a full item or a title layout,
 * wraps it in a holder that looks up its title, plus icon and subtitle for non-title items, and
 * stores the holder as the view's tag for later reuse.
 */
package la.droid.qr.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import la.droid.qr.MenuCreate;
import la.droid.qr.R;

public class MenuItemHolder {

	public int position;
	public MenuCreate.MENU_ITEM item;
	public android.widget.TextView title;
	public android.widget.TextView subtitle;
	public ImageView icon;


	protected MenuItemHolder(View view, int position, MenuCreate.MENU_ITEM item) {
		// A null item falls back to TITLE_BLANK, so item is never null afterwards.
		if (item == null) item = MenuCreate.MENU_ITEM.TITLE_BLANK;
		this.position = position;
		this.item = item;
		title = (android.widget.TextView) view.findViewById(R.id.txt_title);
		// Title items leave icon and subtitle null.
		if (!item.isTitle) {
			icon = (ImageView) view.findViewById(R.id.img_icon);
			subtitle = (android.widget.TextView) view.findViewById(R.id.txt_subtitle);
		}
		view.setTag(this);
	}

	public static RelativeLayout inflateItem(LayoutInflater inflater, int position, MenuCreate.MENU_ITEM item) {
		// Inflated without a parent, so the layout parameters of the XML root are not applied
		// here.
		RelativeLayout menuItem = (RelativeLayout) inflater.inflate(R.layout.menu_item, null);
		menuItem.setTag(new MenuItemHolder(menuItem, position, item));
		return menuItem;
	}

	public static android.widget.TextView inflateTitle(LayoutInflater inflater, int position, MenuCreate.MENU_ITEM item) {
		android.widget.TextView menuItem = (android.widget.TextView) inflater.inflate(R.layout.menu_item_title, null);
		menuItem.setTag(new MenuItemHolder(menuItem, position, item));
		return menuItem;
	}


}
