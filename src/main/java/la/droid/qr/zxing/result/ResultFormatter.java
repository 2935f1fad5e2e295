/*
 * Handles a scanned link. Its one button opens the link in the browser after normalizeUrl fixes
 * its scheme. showWarning looks the link up off the main thread, then shows or hides a given
 * warning view by the result. Two static helpers clean URL strings: normalizeUrl for scanned links
 * about to be opened, and formatUrl for links the user typed.
 */
package la.droid.qr.zxing.result;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

import java.util.Locale;

import la.droid.qr.R;
import la.droid.qr.comun.Util;
import la.droid.qr.menu.ExportOptions;

/**
 * A link. Its action opens it in the browser; tapping its text does the same. showWarning shows
 * a warning when the link is known to be unsafe.
 */
public class ResultFormatter extends ResultHandler {

    /** Tapping the shown text opens the link. */
    public boolean clickable = true;
    /** An extra action on tap; none for links. */
    public Action action;

    public static class Action {
        public boolean enabled;
    }

    public ResultFormatter(Context context, ParsedResult result) {
        super(context, result);
    }

    /** A scanned link as the browser wants it: a lower-case scheme, http:// when it has none. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        int colon = url.indexOf(':');
        if (colon <= 0 || !url.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*")) {
            return "http://" + url;
        }
        return url.substring(0, colon).toLowerCase(Locale.ENGLISH) + url.substring(colon);
    }

    /** A typed link cleaned up: no blanks, a lower-case scheme. */
    public static String formatUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.replaceAll("\\s+", "");
        int colon = url.indexOf("://");
        if (colon > 0) {
            url = url.substring(0, colon).toLowerCase(Locale.ENGLISH) + url.substring(colon);
        }
        return url;
    }

    /**
     * Treats a tap on the text as a press of the same button and always reports it as handled.
     */
    public boolean handleClick(int index, View view) {
        handleButtonPress(index, view);
        return true;
    }

    public void showWarning(final View warning) {
        final String url = ((URIParsedResult) getResult()).getURI();
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on the pool thread, so the lookup does not block the screen. A null answer
                // counts as no threat.
                ExportOptions options = Util.analyzeUrl(context, url);
                return options != null && options.isThreat;
            }

            @Override
            protected void onPostExecute(Boolean threat) {
                // Back on the main thread. When there is no threat the view is hidden, not left as
                // it was.
                warning.setVisibility(threat ? View.VISIBLE : View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getButtonCount() {
        return 1;
    }

    @Override
    public int getButtonText(int index) {
        return R.string.button_open_browser;
    }

    @Override
    public void handleButtonPress(int index, View view) {
        if (index == 0) {
            openUrl(((URIParsedResult) getResult()).getURI());
        }
    }

    @Override
    public int getDisplayTitle() {
        return R.string.result_uri;
    }
}
