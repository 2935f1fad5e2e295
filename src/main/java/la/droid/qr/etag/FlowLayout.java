/*
 * Places visible children in rows, wrapping to a new row when the next child would pass the right
 * edge. onMeasure and onLayout apply the same wrap rule with the same 4 dp gap, so a row break
 * found while measuring falls at the same child when laying out. GONE children take no space in
 * either pass. With an unbounded width nothing wraps, and the measured width is that of the single
 * row.
 */
package la.droid.qr.etag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, starting a new row when one does not fit, as tags are
 * shown.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * Gap in pixels between children in a row and between rows; 4 dp is 8 px at density 2.0.
	 */
	private final int spacing;

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		spacing = (int) (4 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// An UNSPECIFIED width gives no limit, so rows never wrap in this pass.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int x = 0, y = 0, rowHeight = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// A child may be no wider than the content width; Math.max keeps the size from going
			// negative when padding exceeds the given width.
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// The x > 0 test keeps a child wider than the row on its own row instead of leaving an
			// empty one. With maxWidth 100, spacing 4 and widths 60 then 50, x is 64 and 64 + 50 >
			// 100, so the second child starts row two.
			if (bounded && x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + spacing;
			// x already includes the gap after the child, so the gap is taken off before
			// comparing.
			widest = Math.max(widest, x - spacing);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int width = bounded ? MeasureSpec.getSize(widthMeasureSpec) : widest + getPaddingLeft() + getPaddingRight();
		// Height is all rows, the gaps between them and the padding, fitted to the parent's limit
		// by resolveSize.
		setMeasuredDimension(width, resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// Same break rule as measuring, but x starts at the left padding, so the test compares
			// against that instead of zero.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + spacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + spacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
