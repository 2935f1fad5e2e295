/*
 * Offers a web search for plain scanned text. Its one button passes the text to webSearch, which
 * uses the saved search address when it is valid.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

import la.droid.qr.R;

/**
 * Plain text. Action: search the web for it.
 */
public class TextResultHandler extends ResultHandler {

    public TextResultHandler(Context context, ParsedResult result, Result rawResult) {
        super(context, result);
    }

    @Override
    public int getButtonCount() {
        return 1;
    }

    @Override
    public int getButtonText(int index) {
        return R.string.button_web_search;
    }

    @Override
    public void handleButtonPress(int index, View view) {
        if (index == 0) {
            // The display form of the result is searched, not the raw scanned text; any other
            // index is ignored.
            webSearch(getResult().getDisplayResult());
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_text;
    }
}
