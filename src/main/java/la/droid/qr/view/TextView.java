package la.droid.qr.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import la.droid.qr.zxing.result.ResultFormatter;

/**
 * Text view whose tag, when it is a clickable ResultFormatter, takes the touch through
 * handleClick.
 */
public class TextView extends AppCompatTextView {

	private long lastClickTime = 0;

	public TextView(Context context) {
		super(context);
	}

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (this.getTag() != null && this.getTag() instanceof ResultFormatter) {
				ResultFormatter formatter = (ResultFormatter) this.getTag();
				if (formatter.clickable || (formatter.action != null && formatter.action.enabled)) {
					// A click within 1000 ms of the last one is consumed and ignored. Only a finger
					// lift counts as a click; a gesture taken over by a parent gets no lift.
					if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
					if (System.currentTimeMillis() < lastClickTime + 1000) return true;
					lastClickTime = System.currentTimeMillis();
					formatter.handleClick(0, this);
					return true;
				} else {
					return super.onTouchEvent(event);
				}
			} else {
				return super.onTouchEvent(event);
			}
		} catch (Exception e) {
			return true;
		}
	}
}
