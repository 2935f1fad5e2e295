/*
 * Checks the short-URL statistics screen, starting from a short URL added to the list, clicking
 * its row and loading the chart for it. The test drives the web view's client by hand to simulate
 * the pages the stats server ends on. It checks which day range each button requests, and how the
 * error and no-data addresses change the screen.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A short URL's click statistics, a chart page the web view loads from the stats server. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Test
    public void chartOfAShortUrlAndItsRangesAndErrors() {
        // This first activity only serves as the context for addShortUrl; the list is built again
        // afterwards so that its adapter reads the new row.
        EstadisticasShort list = Robolectric.buildActivity(EstadisticasShort.class).setup().get();
        // The timestamp suffix, kept to at most five digits, makes the code differ from rows left
        // by earlier runs.
        String code = "s" + System.nanoTime() % 100000;
        QrdLib.addShortUrl(list, code, "http://example.com/" + code, "key", "Example", false);
        list = Robolectric.buildActivity(EstadisticasShort.class).setup().get();
        ListView rows = list.getListView();
        int row = 0;
        // The loop has no upper bound, so it relies on the added row being listed; it matches on
        // the text2 view of each row.
        while (!code.equals(((TextView) rows.getAdapter().getView(row, null, rows).findViewById(android.R.id.text2)).getText().toString())) {
            row++;
        }
        rows.performItemClick(null, row, row);
        // The intent started by the row click is passed in, so the detail screen receives the
        // clicked code.
        EstadisticasDetalle stats = Robolectric.buildActivity(EstadisticasDetalle.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        WebView chart = stats.findViewById(R.id.wvGrafico);
        ShadowWebView page = shadowOf(chart);
        // The first load asks for seven days.
        assertTrue(page.getLastLoadedUrl().startsWith("https://ssl.stats-service.example/qr.ai/flot/?ancho="));
        assertTrue(page.getLastLoadedUrl().contains("&codigo=" + code + "&dias=7&lan=en&r="));

        stats.findViewById(R.id.btn_mes).performClick();
        assertTrue(page.getLastLoadedUrl().contains("&dias=30&"));
        // The button for the range being shown stays disabled.
        assertFalse(stats.findViewById(R.id.btn_mes).isEnabled());
        WebViewClient client = page.getWebViewClient();
        // The shadow web view never finishes a page on its own, so the client is called directly
        // with the loaded address.
        client.onPageFinished(chart, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, chart.getVisibility());

        // The server tells of an error or of no data through the page's final address
        stats.findViewById(R.id.btn_mes3).performClick();
        // Only the final address differs here; the error page brings up the retry button and the
        // no-stats message.
        page.getWebViewClient().onPageFinished(chart, "https://ssl.stats-service.example/ERROR");
        assertEquals(View.VISIBLE, stats.findViewById(R.id.btn_retry).getVisibility());
        assertEquals(stats.getString(R.string.mensaje_error_no_stats), ((TextView) stats.findViewById(R.id.txt_error)).getText().toString());
        stats.findViewById(R.id.btn_retry).performClick();
        page.getWebViewClient().onPageFinished(chart, "https://ssl.stats-service.example/SIN_DATOS");
        // The no-data address hides both the retry button and the chart.
        assertEquals(View.GONE, stats.findViewById(R.id.btn_retry).getVisibility());
        assertEquals(View.GONE, chart.getVisibility());
        // The retry reloaded the ninety-day range chosen before the error, not the default.
        assertTrue(page.getLastLoadedUrl().contains("&dias=90&"));
    }
}
