/*
 * Offers a book search and a web search for a parsed ISBN, both using the ISBN string read on each
 * press. Button 0 opens a book-search address by ISBN. Button 1 goes through webSearch, which may
 * use the search address saved in the settings.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.google.zxing.Result;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;

import la.droid.qr.R;

/**
 * A book's ISBN. Actions: search the book, search the web for it.
 */
public class ISBNResultHandler extends ResultHandler {

    private static final int[] TEXTS = {R.string.button_book_search, R.string.button_web_search};

    public ISBNResultHandler(Context context, ParsedResult result, Result rawResult) {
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
        String isbn = ((ISBNParsedResult) getResult()).getISBN();
        if (index == 0) {
            // The ISBN is URI-encoded before it is appended after "isbn" in the query.
            openUri("https://books.google.com/books?vid=isbn" + Uri.encode(isbn));
        } else if (index == 1) {
            webSearch(isbn);
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_isbn;
    }
}
