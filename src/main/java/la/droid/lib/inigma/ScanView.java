/*
 * Draws an offscreen ARGB bitmap onto the view; the bitmap, its canvas and paint are rebuilt on
 * each size change, after which initOverlay, whose body is empty, is called.
 */
package la.droid.lib.inigma;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public final class ScanView extends View {

	static String debugTag = null;

	Canvas canvas = null;
	Bitmap buffer = null;
	Paint paint = null;

	public ScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Any failure, such as a zero size, is swallowed, leaving the fields unchanged; onDraw
		// skips drawing while buffer is null.
		try {
			buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(buffer);
			paint = new Paint();
			paint.setTypeface(Typeface.DEFAULT);
			// Text size is one fifteenth of the height by integer division, e.g. 300 px gives 20.
			paint.setTextSize(getHeight() / 15);
			paint.setStyle(Paint.Style.FILL);
			initOverlay();
		} catch (Throwable e) {

		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (buffer != null) {
			canvas.drawBitmap(buffer, 0, 0, paint);
		}
	}

	public void initOverlay() {

	}
}
