/*
 * Draws the viewfinder only once a CameraManager has been set. It computes its own square from the
 * view's size, three quarters of the shorter side, rather than using CameraManager.getFramingRect,
 * whose square is measured in preview-frame pixels instead.
 */
package la.droid.qr.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: it dims the screen outside a centred square where codes are
 * looked for and frames that square.
 */
public final class ViewfinderView extends View {

    /**
     * ARGB: black at alpha 0x60 for the dimming mask, white at alpha 0xC0 for the frame outline.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xC0FFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    public void drawViewfinder() {
        // Only schedules a redraw; onDraw does the drawing later.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // For a 1080x1920 view: side = 810, and the frame is (135, 555, 945, 1365).
        int side = Math.min(width, height) * 3 / 4;
        Rect frame = new Rect((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four bands cover everything but the square without overlapping: full-width strips above
        // and below, and two strips beside it.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The 4-pixel stroke is drawn centred on the square's edges.
        paint.setStrokeWidth(4);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);
    }
}
