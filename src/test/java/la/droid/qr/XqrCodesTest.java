/*
 * Exercises XqrCodesActivity, a pager listing the xQR codes stored through XqrDatabase: its empty
 * state, search, star, copy, share, delete, editing a code and keeping one of several contents.
 * Codes are written straight into XqrDatabase or made with XqrUtil.createXqr, and a new screen is
 * then opened with open so the pager is built from the database. Actions go through menu, which
 * clicks the last child of the first page and picks an entry by its text through
 * ShowCodeTest.pick. The editing tests point pref_code_server at a local codesync.CodeServer and
 * stop it in finally.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import la.droid.qr.comun.XqrUtil;
import la.droid.qr.tags.XqrDatabase;

/** The list of xQR codes made here. */
@RunWith(RobolectricTestRunner.class)
public class XqrCodesTest {

    /**
     * Creates, starts and resumes the screen with the given intent, then calls CreateTest.settle
     * before the pager is read.
     */
    private static XqrCodesActivity open(Intent intent) throws Exception {
        XqrCodesActivity list = Robolectric.buildActivity(XqrCodesActivity.class, intent).setup().get();
        CreateTest.settle();
        return list;
    }

    private static int count(XqrCodesActivity list) {
        // The adapter count is the number of codes shown, after any search filter.
        return ((ViewPager) list.findViewById(R.id.pager)).getAdapter().getCount();
    }

    /** The page's "more" entry opens the code's menu; picks an entry of it. */
    private static void menu(XqrCodesActivity list, String entry) {
        // Only the first page is used, so every action applies to the first listed code; the
        // page's last child is its "more" entry.
        ViewGroup page = (ViewGroup) ((ViewPager) list.findViewById(R.id.pager)).getChildAt(0);
        page.getChildAt(page.getChildCount() - 1).performClick();
        ShowCodeTest.pick(entry);
    }

    @Test
    public void noCodesShowTheEmptyScreenUntilOneIsMade() throws Exception {
        org.robolectric.android.controller.ActivityController<XqrCodesActivity> screen =
                Robolectric.buildActivity(XqrCodesActivity.class, new Intent()).setup();
        CreateTest.settle();
        XqrCodesActivity list = screen.get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
        android.graphics.Rect shown = new android.graphics.Rect();
        // The empty-state button must really be on screen, with a visible rectangle of non-zero
        // height, not merely be marked visible.
        assertTrue(list.findViewById(R.id.empty_button).getGlobalVisibleRect(shown) && shown.height() > 0);
        XqrDatabase.addXqrCode(list, new XqrDatabase.XqrCode("alpha1", "pw", "Alpha text", "Alpha")); // made on another screen
        // The same activity goes through pause, stop, restart, start and resume, and that cycle
        // must bring in the new code and swap the empty view for the content view, without a new
        // screen being built.
        screen.pause().stop().restart().start().resume();
        CreateTest.settle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.content).getVisibility());
    }

    @Test
    public void codesAreListedSearchedStarredCopiedSharedAndDeleted() throws Exception {
        XqrCodesActivity list = open(new Intent());
        XqrDatabase.addXqrCode(list, new XqrDatabase.XqrCode("alpha1", "pw", "Alpha text", "Alpha"));
        XqrDatabase.addXqrCode(list, new XqrDatabase.XqrCode("bravo2", "pw", "Bravo text", "Bravo"));
        // A new screen replaces the one opened before the two codes were added and must list both.
        list = open(new Intent());
        assertEquals(2, count(list));
        assertTrue(list.findViewById(R.id.pager).getHeight() > 0);
        // A search intent with the query "Bravo" narrows the list to the one matching code.
        XqrCodesActivity found = open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Bravo"));
        assertEquals(1, count(found));

        // The second child of the first page holds the code's title.
        String first = ((TextView) ((ViewGroup) ((ViewPager) found.findViewById(R.id.pager)).getChildAt(0)).getChildAt(1)).getText().toString();
        assertEquals("Bravo", first);
        // menu_flag_off is the entry shown while a code is not starred; choosing it must store the
        // star for bravo2.
        menu(found, found.getString(R.string.menu_flag_off));
        CreateTest.settle();
        assertTrue(XqrDatabase.getXqr(found, "bravo2").star);

        menu(found, found.getString(R.string.leer_copiar_papelera));
        // Copy puts the code's URL from XqrUtil.toUrl on the clipboard; share starts a chooser
        // whose wrapped EXTRA_INTENT carries the same URL as its text.
        assertEquals(XqrUtil.toUrl("bravo2"), ((android.content.ClipboardManager) found.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        menu(found, found.getString(R.string.leer_compartir));
        Intent share = shadowOf(found).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(XqrUtil.toUrl("bravo2"), share.getStringExtra(Intent.EXTRA_TEXT));

        menu(found, found.getString(R.string.delete));
        // Delete asks for confirmation; after the positive button and settling, a newly opened
        // full list holds one of the two codes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CreateTest.settle();
        assertEquals(1, count(open(new Intent())));
    }

    @Test
    public void aCodeIsEditedThroughItsEditorAndTheCodeServer() throws Exception {
        // A local code server is started and its URL stored under pref_code_server, so creating
        // and editing codes talk to it; finally stops it even when an assertion fails.
        codesync.CodeServer server = new codesync.CodeServer();
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("pref_code_server", server.url()).commit();
            XqrCodesActivity list = open(new Intent());
            String url = XqrUtil.createXqr(list, "First words", "First words");
            // The code is the text after the URL's last slash, e.g. ".../abc" gives "abc", and
            // XqrDatabase is read by that key.
            String code = url.substring(url.lastIndexOf('/') + 1);
            list = open(new Intent());
            menu(list, list.getString(R.string.xqr_edit));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // its actions
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // as text
            // The editor is built from the intent the list started; its new text is saved once the
            // confirmation dialog's positive button is pressed.
            TextoLibre editor = Robolectric.buildActivity(TextoLibre.class, shadowOf(list).getNextStartedActivity()).setup().get();
            ((android.widget.EditText) editor.findViewById(R.id.txt_codificar)).setText("Second words");
            editor.findViewById(R.id.btn_generar).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CreateTest.settle();
            assertEquals("Second words", XqrDatabase.getXqr(list, code).getContent());
        } finally {
            server.stop();
        }
    }

    @Test
    public void oneContentOfSeveralIsKept() throws Exception {
        codesync.CodeServer server = new codesync.CodeServer();
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("pref_code_server", server.url()).commit();
            XqrCodesActivity list = open(new Intent());
            // The content "First:XQR:Second" holds two parts; picking item 1 in the move dialog
            // must keep only the second, so the stored content becomes "Second".
            String url = XqrUtil.createXqr(list, "First:XQR:Second", "Two contents");
            String code = url.substring(url.lastIndexOf('/') + 1);
            list = open(new Intent());
            menu(list, list.getString(R.string.xqr_move));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            CreateTest.settle();
            assertEquals("Second", XqrDatabase.getXqr(list, code).getContent());
        } finally {
            server.stop();
        }
    }
}
