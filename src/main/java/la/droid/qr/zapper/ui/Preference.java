/*
 * Plain platform preference whose bound title view may wrap onto several lines; views without a
 * title are left untouched.
 */
package la.droid.qr.zapper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class Preference extends android.preference.Preference {

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null){
        	title.setSingleLine(false);       
        }
    }
}
