/*
 * A WebView that reports whether its content can still scroll vertically in a given direction.
 */
package la.droid.qr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ExtendedWebView extends WebView {

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A negative direction asks about scrolling up, anything else about down. Example: range 500
	 * and offset 499 return false downward, because range minus one counts as the end; a zero
	 * range never scrolls.
	 */
	public boolean canScrollInDirection(int direction) {
		final int offset = computeVerticalScrollOffset();
		final int range = computeVerticalScrollRange() - computeVerticalScrollExtent();

		if (range == 0) {
			return false;
		}

		if (direction < 0) {
			return offset > 0;
		} else {
			return offset < range - 1;
		}
	}

}
