package la.droid.qr.zapper.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Adds nothing to ListPreference. It gives the same wrapping behavior under its own class name.
 */
public class ListPreferenceShow extends ListPreference {

    public ListPreferenceShow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
