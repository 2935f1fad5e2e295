/*
 * Behaves exactly as EditTag and adds nothing; both view constructors pass straight through to it.
 */
package la.droid.qr.etag;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tag editor of the screens that create a code.
 */
public class EditTagCreate extends EditTag {

	public EditTagCreate(Context context) {
		super(context);
	}

	public EditTagCreate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
