/*
 * A ViewPager whose touch interception never throws: any Throwable from the standard check is
 * caught and the event is left to the children.
 */
package la.droid.qr.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerQr extends ViewPager {

	public ViewPagerQr(@NonNull Context context) {
		super(context);
	}

	public ViewPagerQr(@NonNull  Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (Throwable t) {
			// Returning false means the pager does not take over the gesture, so the child keeps
			// receiving it.
			return false;
		}
	}

}
