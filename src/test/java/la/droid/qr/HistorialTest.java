/*
 * Robolectric tests for the history list. Each test writes rows with QrdLib.recordHistory, reopens
 * Historial and reads the rows back through the list adapter. open() builds the activity and
 * polls, because the list fills in later, until there is an adapter, the activity is finishing, or
 * the empty-history help is showing. rows() and position() walk fresh adapter views, turning
 * headers into "#" plus their text and other rows into their titles. Every test marks its data
 * with its own unique tag, so rows left by other tests can be told apart. The sort tests reset the
 * static sort fields on HistoryItem in finally, so that a chosen sort does not carry over into
 * later tests.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The "my codes" list. */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own tag.
     */
    private final String tag = "h" + System.nanoTime();

    @Before
    public void ownDatabase() throws Exception {
        // The history helper is a process-wide singleton, but each test has its own files, where
        // the tag filter's own helper looks
        java.lang.reflect.Field helper = QrdLib.HistoryDbHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /**
     * Builds Historial with the given intent and waits for its list, the empty help or its finish.
     */
    private Historial open(Intent intent) throws Exception {
        Historial history = Robolectric.buildActivity(Historial.class, intent).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        // Up to 40 rounds of 50 ms, about 2 s. Each round sleeps, then drains the main looper so
        // that work posted back to it is applied. The loop ends early once there is an adapter,
        // the activity is finishing (as an empty search does) or the help layout is visible (as
        // with an empty history).
        for (int i = 0; i < 40 && list.getAdapter() == null && !history.isFinishing()
                && history.findViewById(R.id.lay_help).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Returns even after a timeout, so the caller's assertions are what report the failure.
        return history;
    }

    /** The titles of the list's rows, headers included. */
    private static List<String> rows(Historial history) {
        List<String> titles = new ArrayList<>();
        ListView list = history.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // A null adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing null as the convertView builds a fresh view for each position, so no
            // recycled row's text carries over.
            View row = adapter.getView(i, null, list);
            TextView header = row.findViewById(R.id.txt_category);
            if (header == null) {
                continue; // the list's footer
            }
            // Header rows show their category text and other rows show only a title, giving lists
            // such as ["#<date>", "<tag> newer", "<tag> older"].
            titles.add(header.getVisibility() == View.VISIBLE ? "#" + header.getText()
                    : ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void newestFirstUnderItsDateHeader() throws Exception {
        Historial first = open(new Intent());
        int now = (int) (System.currentTimeMillis() / 1000);
        // The older row is stamped 60 s before the newer one.
        QrdLib.recordHistory(first, tag + " older", tag + " older", true, "QR_CODE", now - 60, false);
        QrdLib.recordHistory(first, tag + " newer", tag + " newer", true, "QR_CODE", now, false);
        List<String> rows = rows(open(new Intent()));
        int newer = rows.indexOf(tag + " newer");
        // The newer row must sit at index 1 or later, because index 0 holds the date header, and
        // before the older row. A missing row gives -1 and fails the check.
        assertTrue(newer >= 1 && newer < rows.indexOf(tag + " older"));
        assertTrue(rows.get(0).startsWith("#"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowManifestSearchManager.class)
    public void searchShowsMatchesOrSaysNone() throws Exception {
        Historial first = open(new Intent());
        QrdLib.recordHistory(first, tag + " needle", tag + " needle", true, "QR_CODE",
                (int) (System.currentTimeMillis() / 1000), false);
        // typed in the list's own search box
        Historial list = open(new Intent());
        // A bare MenuBuilder lets the activity inflate its options menu without a toolbar, which
        // gives access to the search view.
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        ((android.support.v7.widget.SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery(tag, true);
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        List<String> found = rows(open(search));
        assertTrue(found.contains(tag + " needle"));
        for (String row : found) {
            // Every row that is not a header must contain the tag, so the search left out rows
            // that don't match.
            assertTrue(row.startsWith("#") || row.contains(tag));
        }
        // A query with no matches makes Historial finish instead of showing an empty list.
        assertTrue(open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, tag + "nothing")).isFinishing());
    }

    @Test
    public void deleteAllLeavesTheEmptyScreen() throws Exception {
        Historial history = open(new Intent());
        QrdLib.recordHistory(history, tag, tag, true, "QR_CODE", (int) (System.currentTimeMillis() / 1000), false);
        history = open(new Intent());
        // RoboMenuItem carries only the id, which is all onOptionsItemSelected is given here.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.opcion_borrar));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for up to a second lets the delete that the confirm button started run to its
        // end.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        history = open(new Intent());
        // With nothing left, the reopened list shows its help layout.
        assertEquals(View.VISIBLE, history.findViewById(R.id.lay_help).getVisibility());
    }

    /** The row view showing title, from a fresh adapter pass. */
    private static View row(Historial history, String title) {
        // If the title is missing, position returns -1 and getView fails.
        ListView list = history.findViewById(android.R.id.list);
        return list.getAdapter().getView(position(history, title), null, list);
    }

    @Test
    public void starredRowsMakeTheFavourites() throws Exception {
        Historial history = open(new Intent());
        QrdLib.recordHistory(history, tag + " star", tag + " star", true, "QR_CODE",
                (int) (System.currentTimeMillis() / 1000), false);
        history = open(new Intent());
        // Clicking the star marks the row. The sleep gives the write time to land before the
        // favourites list is opened.
        row(history, tag + " star").findViewById(R.id.img_fav).performClick();
        Thread.sleep(300);
        // The starred action starts a Historial intent that lists only favourites, and that intent
        // is opened next.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_starred));
        Intent favourites = shadowOf(history).getNextStartedActivity();
        List<String> rows = rows(open(favourites));
        assertTrue(rows.contains(tag + " star"));
    }

    @Test
    public void alphabeticalSortGroupsByFirstLetter() throws Exception {
        try {
            Historial history = open(new Intent());
            int now = (int) (System.currentTimeMillis() / 1000);
            // The "zz" row is newer and "aa" is 5 s older, so date order would put zz first. Only
            // the alphabetical sort puts aa first.
            QrdLib.recordHistory(history, "zz" + tag, "zz" + tag, true, "QR_CODE", now, false);
            QrdLib.recordHistory(history, "aa" + tag, "aa" + tag, true, "QR_CODE", now - 5, false);
            history = open(new Intent());
            history.onOptionsItemSelected(new RoboMenuItem(R.id.opcion_sort));
            AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 of the sort dialog picks the alphabetical sort, and the positive button
            // applies it in order.
            shadowOf(sort).clickOnItem(1);
            sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            List<String> rows = rows(open(new Intent()));
            int a = rows.indexOf("aa" + tag), z = rows.indexOf("zz" + tag);
            assertTrue(a >= 0 && a < z);
            // Headers are the first letter in upper case, so "#A" and "#Z" must both appear.
            assertTrue(rows.contains("#Z") && rows.contains("#A"));
        } finally {
            la.droid.qr.menu.HistoryItem.sortField = 0;
            la.droid.qr.menu.HistoryItem.sortDescending = false;
        }
    }

    /**
     * Returns the adapter position of the row with this title, or -1 if there is none.
     */
    private static int position(Historial history, String title) {
        ListView list = history.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_title);
            if (text != null && title.equals(text.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void deletingSelectedRowsKeepsStarredOnes() throws Exception {
        Historial history = open(new Intent());
        int now = (int) (System.currentTimeMillis() / 1000);
        QrdLib.recordHistory(history, tag + " plain", tag + " plain", true, "QR_CODE", now, false);
        QrdLib.recordHistory(history, tag + " kept", tag + " kept", true, "QR_CODE", now, false);
        QrdLib.recordHistory(history, tag + " other", tag + " other", true, "QR_CODE", now, false);
        // setHistoryBlocked marks this row as starred, and starred rows must survive the delete
        // below.
        QrdLib.setHistoryBlocked(history, tag + " kept", true);
        Thread.sleep(300);
        history = open(new Intent());
        history.onOptionsItemSelected(new RoboMenuItem(R.id.action_select));
        ListView list = history.findViewById(android.R.id.list);
        for (String title : new String[] {tag + " plain", tag + " kept"}) {
            int at = position(history, title);
            // In select mode an item click toggles that row's selection. The position is also
            // passed as the id.
            list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        }
        history.onOptionsItemSelected(new RoboMenuItem(R.id.opcion_borrar));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sleep and the idle together let the delete finish before the list is reopened.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<String> rows = rows(open(new Intent()));
        assertTrue(rows.contains(tag + " kept"));
        assertTrue(rows.contains(tag + " other"));
        assertTrue(!rows.contains(tag + " plain"));
    }

    @Test
    public void trimmingToTheMaximumKeepsStarredRows() throws Exception {
        Historial history = open(new Intent());
        for (la.droid.qr.menu.HistoryItem starred : QrdLib.getBlockedHistory(history)) {
            QrdLib.setHistoryBlocked(history, starred.data, false); // other tests' stars
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        // The starred row is the oldest, 1000 s back. "newest" is 5 s ahead and "older" 10 s back.
        // With a maximum of 2, trimming by age would drop "starred" and "older", but the starred
        // one must stay.
        QrdLib.recordHistory(history, tag + " starred", tag + " starred", true, "QR_CODE", now - 1000, false);
        QrdLib.setHistoryBlocked(history, tag + " starred", true);
        QrdLib.recordHistory(history, tag + " newest", tag + " newest", true, "QR_CODE", now + 5, false);
        QrdLib.recordHistory(history, tag + " older", tag + " older", true, "QR_CODE", now - 10, false);
        Thread.sleep(300);
        // commit stores the maximum synchronously, before the next open reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(history).edit()
                .putInt("pref_history_max", 2).commit();
        // The first open loads the list with the new maximum in place. The rows are then read from
        // a second open, after that load has finished.
        rows(open(new Intent()));
        List<String> rows = rows(open(new Intent()));
        assertTrue(rows.contains(tag + " starred"));
        assertTrue(rows.contains(tag + " newest"));
        assertTrue(!rows.contains(tag + " older"));
    }

    @Test
    public void readingTheUnsyncedRowsForTheSyncTrimsNone() throws Exception {
        Historial history = open(new Intent());
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 4; i++) {
            // Four rows stamped now to now+3. With a maximum of 3, a trim would drop the oldest
            // rows first, so tag+1, the second oldest, is the row the check reads.
            QrdLib.recordHistory(history, tag + i, tag + i, true, "QR_CODE", now + i, false);
        }
        Thread.sleep(300);
        android.preference.PreferenceManager.getDefaultSharedPreferences(history).edit()
                .putInt("pref_history_max", 3).commit();
        // Reading the unsynced rows while the maximum is lower than the row count must not delete
        // any of them.
        QrdLib.getUnsyncedHistory(history);
        assertTrue(rows(open(new Intent())).contains(tag + 1));
    }

    /** Picks a sort in the sort dialog, in order or in reverse, and reopens the list. */
    private List<String> sorted(Historial history, int option, int button) throws Exception {
        // option is the sort's index in the dialog. BUTTON_POSITIVE applies it in order and
        // BUTTON_NEGATIVE in reverse.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.opcion_sort));
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sort).clickOnItem(option);
        sort.getButton(button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return rows(open(new Intent()));
    }

    @Test
    public void typeAndDirectionSortsGroupRowsAndReverse() throws Exception {
        try {
            Historial history = open(new Intent());
            int now = (int) (System.currentTimeMillis() / 1000);
            // The fourth argument is true for the phone row and false for the link row. In the
            // option 3 sort this puts them under the pref_historia_in and pref_historia_out
            // headers.
            QrdLib.recordHistory(history, "tel:+1555" + now, tag + " phone", true, "QR_CODE", now, false);
            QrdLib.recordHistory(history, "http://example.com/" + tag, tag + " link", false, "QR_CODE", now, false);
            history = open(new Intent());
            // Option 2 groups by type: the phone header, the phone row, the URL header, then the
            // link row.
            List<String> rows = sorted(history, 2, DialogInterface.BUTTON_POSITIVE);
            assertTrue(rows.indexOf("#" + history.getString(R.string.type_phone)) < rows.indexOf(tag + " phone"));
            assertTrue(rows.indexOf(tag + " phone") < rows.indexOf("#" + history.getString(R.string.type_url)));
            assertTrue(rows.indexOf("#" + history.getString(R.string.type_url)) < rows.indexOf(tag + " link"));
            // The negative button reverses the type order, so the link now comes before the phone.
            rows = sorted(open(new Intent()), 2, DialogInterface.BUTTON_NEGATIVE);
            assertTrue(rows.indexOf(tag + " link") < rows.indexOf(tag + " phone"));
            // Option 3 groups by direction, with the out group first, then the in group.
            rows = sorted(open(new Intent()), 3, DialogInterface.BUTTON_POSITIVE);
            assertTrue(rows.indexOf("#" + history.getString(R.string.pref_historia_out)) < rows.indexOf(tag + " link"));
            assertTrue(rows.indexOf(tag + " link") < rows.indexOf("#" + history.getString(R.string.pref_historia_in)));
            assertTrue(rows.indexOf("#" + history.getString(R.string.pref_historia_in)) < rows.indexOf(tag + " phone"));
        } finally {
            la.droid.qr.menu.HistoryItem.sortField = 0;
            la.droid.qr.menu.HistoryItem.sortDescending = false;
        }
    }

    @Test
    public void aTagShowsOnlyItsRows() throws Exception {
        Historial history = open(new Intent());
        int now = (int) (System.currentTimeMillis() / 1000);
        QrdLib.recordHistory(history, tag + " tagged", tag + " tagged", true, "QR_CODE", now, false);
        QrdLib.recordHistory(history, tag + " untagged", tag + " untagged", true, "QR_CODE", now, false);
        for (la.droid.qr.menu.HistoryItem item : QrdLib.getHistory(history, null, false, false)) {
            if ((tag + " tagged").equals(item.data)) {
                // The tag is assigned by the title read back from getHistory, only to the row
                // whose data matches.
                la.droid.qr.tags.TagDatabase.assignTags(history, java.util.Collections.singletonList("t" + tag), item.title);
            }
        }
        history = open(new Intent());
        android.view.ViewGroup tags = row(history, tag + " tagged").findViewById(R.id.lin_tags);
        // Clicking the row's first tag chip starts a Historial limited to that tag, which is
        // opened next.
        tags.getChildAt(0).performClick();
        Historial tagged = open(shadowOf(history).getNextStartedActivity());
        List<String> rows = rows(tagged);
        assertTrue(rows.contains(tag + " tagged"));
        assertTrue(!rows.contains(tag + " untagged"));
        // forceUpdate makes the open list reload, and the reloaded list must still keep only
        // tagged rows.
        Historial.forceUpdate(); // a later refresh keeps the tag
        assertTrue(!reloaded(tagged).contains(tag + " untagged"));
    }

    /** Lets the list's load finish. */
    private static List<String> reloaded(Historial history) throws Exception {
        // Ten rounds of 50 ms, each draining the main looper so that a reload posted back to it is
        // applied.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return rows(history);
    }

    @Test
    public void anOpenListRefreshesOnUpdate() throws Exception {
        Historial history = open(new Intent());
        int now = (int) (System.currentTimeMillis() / 1000);
        QrdLib.recordHistory(history, tag + " synced", tag + " synced", true, "QR_CODE", now, false);
        android.support.v4.content.LocalBroadcastManager.getInstance(history)
                .sendBroadcast(new Intent("la.droid.qr.History.update_action"));
        assertTrue(reloaded(history).contains(tag + " synced"));
        QrdLib.recordHistory(history, tag + " paid", tag + " paid", true, "QR_CODE", now, false);
        // forceUpdate is the second way to refresh, checked with a row written after the first
        // reload.
        Historial.forceUpdate();
        assertTrue(reloaded(history).contains(tag + " paid"));
    }
}
