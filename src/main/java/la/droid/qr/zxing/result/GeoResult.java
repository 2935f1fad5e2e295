/*
 * Offers three actions for a parsed location, all opened as VIEW intents: the geo URI itself in a
 * map app, a directions link and a navigation link. The latitude,longitude pair is built once per
 * press and shared by the two web links. The order of TEXTS must match the index branches.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.view.View;

import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;

import la.droid.qr.R;

/**
 * A place. Actions: show it on a map, get directions to it, open it in Waze.
 */
public class GeoResult extends ResultHandler {

    private static final int[] TEXTS = {R.string.button_show_map, R.string.button_get_directions,
            R.string.button_waze};

    public GeoResult(Context context, ParsedResult result) {
        super(context, result);
    }

    @Override
    public int getButtonCount() {
        return TEXTS.length;
    }

    @Override
    public int getButtonText(int index) {
        return TEXTS[index];
    }

    @Override
    public void handleButtonPress(int index, View view) {
        GeoParsedResult geo = (GeoParsedResult) getResult();
        // Plain double-to-string concatenation, so 48.85 and 2.35 give "48.85,2.35". The pair is
        // used unencoded in both links below.
        String position = geo.getLatitude() + "," + geo.getLongitude();
        if (index == 0) {
            showMap(geo.getGeoURI());
        } else if (index == 1) {
            openUri("https://maps.google.com/maps?daddr=" + position);
        } else if (index == 2) {
            openUri("https://waze.com/ul?ll=" + position + "&navigate=yes");
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_geo;
    }
}
