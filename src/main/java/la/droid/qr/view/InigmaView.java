/*
 * A view that draws an offscreen bitmap matching its size. Each size change allocates a fresh ARGB
 * bitmap, canvas and paint and then calls onReady, which is empty here; onDraw copies the bitmap
 * at the top-left corner.
 */
package la.droid.qr.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public final class InigmaView extends View {

	Canvas canvas = null;
	Bitmap bitmap = null;
	Paint paint = null;
	static String pendingText;

	public InigmaView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(final int width, final int height, final int oldwidth, final int oldheight) {
		super.onSizeChanged(width, height, oldwidth, oldheight);

		// Any Throwable, such as an out-of-memory error or a zero width or height rejected by
		// createBitmap, is swallowed and onReady is skipped.
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			paint = new Paint();
			paint.setTypeface(Typeface.DEFAULT);
			// One fifteenth of the height by integer division, e.g. 450 pixels gives a text size
			// of 30.
			paint.setTextSize(getHeight() / 15);
			paint.setStyle(Paint.Style.FILL);

			onReady();
		} catch (final Throwable ex) {
			return;
		}
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Before the first size change there is no bitmap, so nothing extra is drawn.
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0f, 0f, paint);
		}
	}

	public void onReady() {
	}


}
