/*
 * Starts the main activity for each test and drives its expandable navigation drawer. tap builds
 * the view for a group or child, clicks it and returns the activity the click started. opens
 * builds that activity from the intent and checks that it does not close itself at once. Group and
 * child positions are fixed indices into the drawer adapter, so reordering the drawer means
 * changing these tests. Entries that swap a fragment instead of starting a screen are checked
 * through shown().
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the launcher opens the main screen with its drawer and the scanner, and each drawer
 * entry opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private QrDroidActivity main;
    private ExpandableListView drawer;

    @Before
    public void start() {
        main = Robolectric.buildActivity(QrDroidActivity.class).setup().get();
        // Idling a second lets delayed start-up work post its fragment and first-run starts before
        // the tests look.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer = main.findViewById(R.id.navigationmenu);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps a group (child -1) or one of its children, and returns the screen it started. */
    private Intent tap(int group, int child) {
        // Drains every earlier start, so the intent returned at the end is the one this tap
        // caused.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts, such as the first run's onboarding
        }
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        if (child < 0) {
            // A group click needs the group's flat list position; the group index doubles as the
            // item id.
            drawer.performItemClick(adapter.getGroupView(group, false, null, drawer),
                    drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        } else {
            // A child only has a flat list position once its group is expanded.
            drawer.expandGroup(group);
            drawer.performItemClick(adapter.getChildView(group, child, false, null, drawer),
                    drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Opens the started screen as Android would and checks it stays up. */
    private void opens(Intent intent, Class<? extends Activity> screen) {
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A screen that finishes right after setup, for example on a missing extra, fails here
        // with its name in the message.
        assertFalse(screen.getSimpleName() + " closed itself", activity.isFinishing());
    }

    @Test
    public void launcherOpensMainScreenWithDrawerAndScanner() {
        assertNotNull(main.findViewById(R.id.drawer_layout));
        // At least eight groups, since the tests tap fixed indices and the second-to-last group.
        assertTrue(drawer.getExpandableListAdapter().getGroupCount() >= 8);
        assertTrue(shown() instanceof ZXingScan);
        Intent started;
        // Skips starts without a component or for other screens until onboarding; if onboarding
        // never starts, started is null and opens fails.
        while ((started = shadowOf(main).getNextStartedActivity()) != null
                && (started.getComponent() == null
                        || !OnBoarding.class.getName().equals(started.getComponent().getClassName()))) {
            // the camera permission request comes first
        }
        opens(started, OnBoarding.class);
    }

    @Test
    public void groupEntriesOpenTheirScreens() {
        opens(tap(1, -1), Historial.class);
        opens(tap(4, -1), Preferencias.class);
        // The second-to-last group swaps in the about fragment and starts no activity, and group 0
        // goes back to the scanner.
        assertTrue(tap(drawer.getExpandableListAdapter().getGroupCount() - 2, -1) == null
                && shown() instanceof AboutFragment);
        assertTrue(tap(0, -1) == null && shown() instanceof ZXingScan);
    }

    @Test
    public void moreEntriesOpenTheirScreens() {
        // Storage permission is granted first, so the image entry starts its picker instead of
        // asking for the permission.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent pick = tap(2, 0);
        assertTrue(shown() instanceof LeerQr);
        // Child 0 shows LeerQr and starts a picker for any image type.
        assertEquals("image/*", pick.getType());
        opens(tap(2, 1), ManualKeyIn.class);
        opens(tap(2, 2), LeerImagenUrl.class);
        opens(tap(2, 3), EstadisticasShort.class);
        opens(tap(2, 4), XqrCodesActivity.class);
        opens(tap(2, 5), InboxAuthors.class);
        opens(tap(2, 6), PreferredPartners.class);
        // The last entry starts a view action rather than one of the app's screens.
        assertEquals(Intent.ACTION_VIEW, tap(2, 7).getAction());
    }

    @Test
    public void helpEntriesOpenTheirScreens() {
        opens(tap(5, 0), TipsTricks.class);
        Intent support = tap(5, 1);
        // The support entry opens Inbox for author -2, the value used for support in InboxTest.
        assertEquals(-2, support.getIntExtra("la.droid.qr.Inbox.author", 0));
        opens(support, Inbox.class);
    }
}
