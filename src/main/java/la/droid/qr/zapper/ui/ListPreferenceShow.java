package la.droid.qr.zapper.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ListPreference whose list can be opened from code.
 */
public class ListPreferenceShow extends ListPreference {

    public ListPreferenceShow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Opens the list to choose from. */
    public void openList() {
        showDialog(null);
    }
}
