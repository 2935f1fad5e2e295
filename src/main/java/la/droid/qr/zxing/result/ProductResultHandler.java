/*
 * Offers a shopping search and a web search for a parsed product code. Each press reads the
 * normalized product ID and either opens a shopping-results search with it or passes it to
 * webSearch. The labels in TEXTS follow the same index order.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;

import la.droid.qr.R;

/**
 * A product code. Actions: search the product in shops, search the web for it.
 */
public class ProductResultHandler extends ResultHandler {

    private static final int[] TEXTS = {R.string.button_product_search, R.string.button_web_search};

    public ProductResultHandler(Context context, ParsedResult result, Result rawResult) {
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
        // The normalized ID, not the raw scan, is searched, so both buttons search the same form
        // of the code.
        String code = ((ProductParsedResult) getResult()).getNormalizedProductID();
        if (index == 0) {
            openUri("https://www.google.com/search?tbm=shop&q=" + Uri.encode(code));
        } else if (index == 1) {
            webSearch(code);
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_product;
    }
}
