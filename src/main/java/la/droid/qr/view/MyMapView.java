/*
 * A MapView subclass for use from XML layouts; it adds only the inflation constructor.
 */
package la.droid.qr.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

public class MyMapView extends MapView {

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
