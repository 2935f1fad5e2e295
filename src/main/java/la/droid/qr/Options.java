package la.droid.qr;

import android.os.Bundle;

/**
 * Adds no behaviour of its own; everything comes from DeCamara.
 */
public class Options extends DeCamara {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
