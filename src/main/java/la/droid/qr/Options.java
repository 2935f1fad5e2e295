package la.droid.qr;

import android.os.Bundle;

/**
 * Adds no behaviour of its own; everything comes from the scanner's QrDroidActivity.
 */
public class Options extends QrDroidActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
