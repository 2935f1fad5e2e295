/*
 * Draws the inherited TextView rotated a quarter turn, so the text reads from bottom to top, by
 * swapping width and height in measuring and layout and rotating the canvas before drawing.
 */
package la.droid.qr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 
 * Text View with TEXT written vertically
 * 
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(final Canvas canvas) {
        canvas.translate(0, getWidth());
        canvas.rotate(-90);
        canvas.clipRect(0, 0, getWidth(), getHeight(), Region.Op.REPLACE);
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The width and height specs are passed in swapped order and the result swapped back; for
        // example, text measured at 200 by 40 reports 40 wide by 200 tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected boolean setFrame(final int l, final int t, final int r, final int b) {
        // Gives the parent an unrotated frame with width and height exchanged, so getWidth in draw
        // is the long text length.
        return super.setFrame(l, t, l + (b - t), t + (r - l));
    }
}
