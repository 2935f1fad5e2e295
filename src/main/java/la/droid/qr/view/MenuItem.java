/*
 * Holds the title, subtitle and icon views of one inflated menu_item row and stores itself as the
 * row's tag, so later code can reach those views through getTag without searching again.
 */
package la.droid.qr.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import la.droid.qr.R;

public class MenuItem {

    public TextView title, subtitle;
    public ImageView icon;

    private MenuItem(View v) {
        title = (TextView) v.findViewById(R.id.txt_title);
        icon = (ImageView) v.findViewById(R.id.img_icon);
        subtitle = (TextView) v.findViewById(R.id.txt_subtitle);
        v.setTag(this);
    }

    /**
     * Inflates with no parent, so root layout params are not applied; the root of menu_item must
     * be a RelativeLayout or the cast fails.
     */
    public static RelativeLayout getNewView(LayoutInflater inflater) {
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.menu_item, null);
        MenuItem mi = new MenuItem(v);
        v.setTag(mi);
        return v;
    }

}
