/*
 * Tests the user's own business cards. They are stored as MECARD strings in the QrdLib preferences
 * under DeContacto.profileKey(false, index), and cards() seeds them. The first test opens
 * ShowQrBizCard on page 1 and follows each button to the intent or change it causes. The second
 * builds the home-screen widget empty and then filled, switches its page, opens the app from it,
 * and checks that a provider query returns nothing.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The own business cards: their pages and actions. */
@RunWith(RobolectricTestRunner.class)
public class BizCardTest {

    /**
     * ANN has an organisation and BOB only a phone. The widget test relies on this difference for
     * its second text line.
     */
    static final String ANN = "MECARD:N:Ann Lee;ORG:Acme;;", BOB = "MECARD:N:Bob Ray;TEL:+1555;;";

    /**
     * Writes card i under profileKey(false, i) with one commit each. Earlier values at the same
     * index are overwritten, and higher indexes are left as they were. The preferences are
     * returned for later reads.
     */
    static SharedPreferences cards(String... cards) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
        for (int i = 0; i < cards.length; i++) {
            prefs.edit().putString(DeContacto.profileKey(false, i), cards[i]).commit();
        }
        return prefs;
    }

    @Test
    public void cardsArePagedSharedAddedEditedAndCleared() {
        SharedPreferences prefs = cards(ANN, BOB);
        // resolved() lets the package manager pick the activity for the action, so the manifest's
        // intent filter is exercised. Page extra 1 selects the second card.
        Intent open = CreateTest.resolved(new Intent("la.droid.qr.bizcards").putExtra(ShowQrBizCard.pageExtraKey, 1));
        ShowQrBizCard card = Robolectric.buildActivity(ShowQrBizCard.class, open).setup().get();
        assertEquals(1, ((ViewPager) card.findViewById(R.id.pager)).getCurrentItem());
        // Child 0 of the indicator row belongs to page 0, the page not selected.
        android.view.ViewGroup otherPage = (android.view.ViewGroup) ((android.view.ViewGroup) card.findViewById(R.id.page_indicators)).getChildAt(0);
        assertTrue(otherPage.getChildAt(0).getBackground() != null); // a dot that isn't selected is drawn
        for (int button : new int[] {R.id.share, R.id.add_card, R.id.edit, R.id.export}) {
            assertTrue(((android.widget.TextView) card.findViewById(button)).getText().length() > 0);
        }

        card.findViewById(R.id.share).performClick();
        // Sharing starts a chooser, so the card text sits inside its EXTRA_INTENT.
        Intent share = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(BOB, share.getStringExtra(Intent.EXTRA_TEXT));

        card.findViewById(R.id.add_card).performClick();
        Intent add = shadowOf(card).getNextStartedActivity();
        // With cards at 0 and 1, a new card gets number 2 and opens as new rather than for
        // editing.
        assertEquals(2, add.getIntExtra(DeContacto.ownProfileNumberExtra, -1));
        assertFalse(add.getBooleanExtra(DeContacto.ownProfileEditExtra, true));

        card.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(card).getNextStartedActivity();
        // Editing targets the page on screen, 1.
        assertEquals(1, edit.getIntExtra(DeContacto.ownProfileNumberExtra, -1));
        assertTrue(edit.getBooleanExtra(DeContacto.ownProfileEditExtra, false));

        card.findViewById(R.id.export).performClick();
        // Confirming the export dialog is expected to leave index 0 as it was and index 1 empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ANN, prefs.getString(DeContacto.profileKey(false, 0), ""));
        assertEquals("", prefs.getString(DeContacto.profileKey(false, 1), ""));
    }

    @Test
    public void widgetShowsTheCardsOrAskForOne() {
        android.appwidget.AppWidgetManager widgets = android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // No cards are stored yet, so the widget shows the create_bizcard message asking for one.
        int empty = shadowOf(widgets).createWidget(la.droid.qr.wid.BizCardWidgetProvider.class, R.layout.no_qrdroid);
        android.view.View view = shadowOf(widgets).getViewFor(empty);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.create_bizcard),
                ((android.widget.TextView) view.findViewById(R.id.txt_message)).getText().toString());

        cards(ANN, BOB);
        // The preferences now hold two cards. A new widget id is created so it renders from the
        // seeded cards, not from the empty widget's state.
        int widget = shadowOf(widgets).createWidget(la.droid.qr.wid.BizCardWidgetProvider.class, R.layout.biz_cards);
        view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Ann Lee", ((android.widget.TextView) view.findViewById(R.id.txt_biz_name)).getText().toString());
        assertEquals("Acme", ((android.widget.TextView) view.findViewById(R.id.txt_biz_org)).getText().toString());
        assertTrue(((android.widget.ImageView) view.findViewById(R.id.img_bizcard)).getDrawable() != null);

        // The second page's dot turns the widget to Bob's card, whose phone stands for the organisation
        view.findViewById(R.id.lin_page2_off).performClick(); // a broadcast to the widget's receiver
        ShadowLooper.idleMainLooper();
        // The view is fetched again because the widget is redrawn after the broadcast.
        view = shadowOf(widgets).getViewFor(widget);
        assertEquals("Bob Ray", ((android.widget.TextView) view.findViewById(R.id.txt_biz_name)).getText().toString());
        assertEquals("+1555", ((android.widget.TextView) view.findViewById(R.id.txt_biz_org)).getText().toString());

        view.findViewById(R.id.img_bizcard).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("la.droid.qr.bizcards", open.getAction());
        // Tapping the picture reopens the card screen on the page the widget shows, which is 1
        // after the switch.
        assertEquals(1, open.getIntExtra(ShowQrBizCard.pageExtraKey, -1));

        // The widget reads the cards in process; a caller through the provider signed otherwise gets none
        org.junit.Assert.assertNull(RuntimeEnvironment.getApplication().getContentResolver()
                .query(la.droid.qr.provider.BizCardProvider.CONTENT_URI, null, null, null, null));
    }
}
