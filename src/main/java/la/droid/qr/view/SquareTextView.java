/*
 * A TextView that makes itself square by setting its height to its width whenever a size change
 * leaves them unequal.
 */
package la.droid.qr.view;

import android.content.Context;
import android.util.AttributeSet;

public class SquareTextView extends android.widget.TextView {

	public SquareTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight) {
		super.onSizeChanged(width, height, oldwidth, oldheight);
		// Setting the params triggers a new layout, and once height equals width this check stops
		// the loop; without layout params nothing changes.
		if (getLayoutParams() != null && width != height) {
			getLayoutParams().height = width;
			setLayoutParams(getLayoutParams());
		}
	}

}
