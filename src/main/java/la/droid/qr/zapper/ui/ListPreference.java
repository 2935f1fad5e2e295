/*
 * Platform list preference whose title and summary, when present in the bound view, stretch to the
 * parent's full width and wrap onto several lines instead of being held to one.
 */
package la.droid.qr.zapper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null){
        	// FILL_PARENT gives the wrapped text the whole row width to flow into.
        	ViewGroup.LayoutParams params = title.getLayoutParams();
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            title.setLayoutParams(params);
        	title.setSingleLine(false);
        }
        
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        if (summary != null){
        	ViewGroup.LayoutParams params = summary.getLayoutParams();
            params.width = ViewGroup.LayoutParams.FILL_PARENT;
            summary.setLayoutParams(params);
            summary.setSingleLine(false);
        }
    }
}
