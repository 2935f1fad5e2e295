/*
 * Platform check-box preference whose bound title view may wrap onto several lines instead of
 * being cut to one; layouts without a title view are left unchanged.
 */
package la.droid.qr.zapper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    
    public CheckBoxPreference(Context context, AttributeSet attrs) {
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
