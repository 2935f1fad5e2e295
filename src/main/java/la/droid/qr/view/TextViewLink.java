/*
 * Makes URL spans in a text view tappable. findLinks must run after the text is set: it records,
 * for each URL span, the character range where the link appears in the visible text. On an up
 * event within 1 ms of its down, a clickable ResultFormatter tag gets the tap, otherwise handleTap
 * maps the touch point to a character offset and opens the first link whose range holds it. Later
 * up events, and every other event, go to the normal text view handling.
 */
package la.droid.qr.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatTextView;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import la.droid.qr.comun.Util;
import la.droid.qr.zxing.result.ResultFormatter;

/**
 * Text view that finds its URL spans and opens the one tapped. The context field is set by both
 * constructors.
 */
public class TextViewLink extends AppCompatTextView {

	private Intent[] intents;
	/**
	 * Null until findLinks runs; until then handleTap fails inside its catch and opens nothing.
	 */
	private List<LinkRange> links;
	private Context context;

	/**
	 * Time of the last down event; every up resets it to 0.
	 */
	private long lastTouchTime = 0;
	/**
	 * Snapshot of the text taken by findLinks; toCleanOffset measures against it.
	 */
	private String text;

	public TextViewLink(final Context context) {
		super(context);
		this.context = context;
	}

	public TextViewLink(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(final MotionEvent event) {

		// Each superclass call is wrapped, so a failure there reports the event as unhandled
		// instead of crashing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchTime = System.currentTimeMillis();
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
				return false;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Example: a down at 1000 ms and an up at 1005 ms give 5, more than 1, so the normal
			// handling gets the up and no link opens.
			if (System.currentTimeMillis() - lastTouchTime > 1) {
				lastTouchTime = 0;
				try {
					return super.onTouchEvent(event);
				} catch (Exception e) {
					return false;
				}
			}
			lastTouchTime = 0;
			try {
				// A ResultFormatter tag that is clickable or has an enabled action takes
				// precedence over links, and its handleClick result becomes the return value.
				if (this.getTag() != null && this.getTag() instanceof ResultFormatter) {
					ResultFormatter formatter = (ResultFormatter) this.getTag();
					if (formatter.clickable || (formatter.action != null && formatter.action.enabled)) {
						return formatter.handleClick(0, this);
					}
				}
				// Otherwise the tap is matched against the recorded ranges and always reported as
				// handled, even if nothing matched.
				handleTap(event);
				return true;
			} catch (Exception e) {
				return true;
			}
		} else {
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
				return false;
			}
		}
	}

	public void findLinks() {
		text = getText().toString();
		links = new ArrayList<LinkRange>();

		boolean noSpaces;
		for (final URLSpan span : getUrls()) {
			final String url = span.getURL();
			// Links whose URL starts with a doubled scheme get no range at all.
			if (url.toLowerCase(Locale.US).startsWith("http://http://")
					|| url.toLowerCase(Locale.US).startsWith("http://https://")) {
				continue;
			}
			String linkText = text;
			String url2 = url;
			noSpaces = false;
			int start;
			// Only the first occurrence is used, so a URL that appears twice is tappable only at
			// its first place.
			if (linkText.contains(url2)) {
				start = linkText.indexOf(url2);
			} else {
				// Match the visible text by stripping the scheme part of the link
				url2 = url2.replace("//", "");
				url2 = url2.replace("0,0?q=", "");
				final int index = url2.indexOf(":");
				if (index >= 0) {
					url2 = url2.substring(index + 1);
				}
				// Example: geo:0,0?q=Main%20St loses the "0,0?q=" part, then everything through
				// the colon, giving Main%20St, which decodes to Main St.
				if (url.contains("geo:")) {
					try {
						url2 = URLDecoder.decode(url2, "UTF-8");
					} catch (Exception e) {
					}
				} else if (url.contains("tel:")) {
					// Example: text "call 555 1234" with tel:5551234 becomes "call5551234" and the
					// number 5551234, so the range is 4 to 11 in the space-free text.
					noSpaces = true;
					linkText = linkText.replace(" ", "");
					url.replace(" ", "");
					url2.replace(" ", "");
				}
				start = linkText.indexOf(url2);
			}
			// The end uses the length of the matched form; an unmatched link gets an empty range.
			final int end = start < 0 ? start - 1 : start + url2.length();
			links.add(new LinkRange(url, start, end, noSpaces));
		}
	}

	/**
	 * For phone links the offset is converted to its place in the space-free text; both range ends
	 * are inclusive, and only the first matching link is opened.
	 */
	private void handleTap(final MotionEvent e) {
		try {
			final int offset = getOffsetForPosition(e.getX(), e.getY());
			final int offsetClean = toCleanOffset(offset);

			int index = -1;
			for (final LinkRange link : links) {
				index++;
				Util.log("TextViewLink", link.url);
				if ((link.isPhone ? offsetClean : offset) >= link.start && (link.isPhone ? offsetClean : offset) <= link.end) {
					// When intents is set, the intent at the link's position in links is started
					// instead of a VIEW intent for its URL.
					if (this.intents != null) {
						context.startActivity(this.intents[index]);
					} else {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.url)));
					}

					break;
				}
			}
		} catch (final Exception ex) {

		}
	}

	// Offset in the text with spaces removed, used for phone links
	private int toCleanOffset(final int offset) {
		// Example: text "call 555 1234" and offset 9 give "call 555 " without spaces, so 7. No
		// text or an offset at or past the end gives 0; a negative offset makes substring throw,
		// which handleTap's catch absorbs.
		if (text != null && text.length() > offset) {
			final String subtext = text.substring(0, offset);
			return subtext.replace(" ", "").length();
		}
		return 0;
	}

	/**
	 * Returns -1 before layout; otherwise clamps the point to the padded content area, adds the
	 * scroll, and asks the layout for the nearest character.
	 */
	@Override
	public int getOffsetForPosition(final float x, final float y) {
		if (getLayout() == null) {
			return -1;
		}
		final int line = lineForY(y);
		final int offset = offsetOnLine(line, x);
		return offset;
	}

	private int lineForY(final float y) {
		// Clamping keeps touches in the top or bottom padding on the first or last visible line.
		float ny = Math.max(0, y - getTotalPaddingTop());
		ny = Math.min(getHeight() - getTotalPaddingBottom() - 1, ny);
		ny += getScrollY();
		return getLayout().getLineForVertical((int) ny);
	}

	private float clampedX(final float x) {
		float clampedx = Math.max(0, x - getTotalPaddingLeft());
		// The same clamping horizontally keeps the x position inside the content width before
		// scroll is added.
		clampedx = Math.min(getWidth() - getTotalPaddingRight() - 1, clampedx);
		clampedx += getScrollX();
		return clampedx;
	}

	private int offsetOnLine(final int line, final float x) {
		final float clampedx = clampedX(x);
		return getLayout().getOffsetForHorizontal(line, clampedx);
	}

	/**
	 * One link's character range; when isPhone is set, start and end count characters in the text
	 * with spaces removed.
	 */
	private class LinkRange {
		public int start;
		public int end;
		public String url;
		public boolean isPhone;

		public LinkRange(final String url, final int start, final int end, final boolean isPhone) {
			this.url = url;
			this.start = start;
			this.end = end;
			this.isPhone = isPhone;
		}
	}

}
