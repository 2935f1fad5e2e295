/*
 * Drives the app's home-screen widgets, their setup screens and the launcher shortcuts under
 * Robolectric, and checks which screen each button finally reaches. A widget button is tapped
 * through tap, which expects the button to start QrDroidActivity and returns the fwd_to extra that
 * intent carries. forwardedTo then starts QrDroidActivity with such an extra and reports the
 * screen it goes on to, so together the two trace a button to its last screen. Widgets are created
 * and rendered through the shadow AppWidgetManager, and each setup screen is built with the widget
 * id in EXTRA_APPWIDGET_ID before its result and the redrawn widget are checked.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The home-screen widgets and where their buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** The screen the scanner goes on to when opened with this fwd_to extra, or null. */
    static String forwardedTo(String fwdTo) {
        // The scanner is built the way a widget's intent would start it, with the value under the
        // package-qualified fwd_to key that tap reads back.
        Intent scanner = new Intent(RuntimeEnvironment.getApplication(), QrDroidActivity.class).putExtra("la.droid.qr.fwd_to", fwdTo);
        QrDroidActivity main = Robolectric.buildActivity(QrDroidActivity.class, scanner).setup().get();
        // Runs posted and delayed main-looper work for up to one second of clock time, so a
        // forward made from a posted task has started before the started-activity queue is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Drains the started intents in order, skipping OnBoarding (a first run may start it) and
        // intents without a component, and returns the first other explicit screen, e.g.
        // Historial's class name for "HISTORY"; null means nothing else was started, as for
        // "CAMERA".
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && !OnBoarding.class.getName().equals(next.getComponent().getClassName())) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    /** The scanner screen a widget button opens, with the screen it names. */
    static String tap(View widget, int button) {
        // The click fires the widget's intent; it is read from the application's started-activity
        // queue because no activity hosts the widget view.
        widget.findViewById(button).performClick();
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Every widget button must reach QrDroidActivity; the screen it names is only resolved by
        // forwardedTo.
        assertEquals(QrDroidActivity.class.getName(), scanner.getComponent().getClassName());
        // Null when the button starts the scanner with no fwd_to extra, since getStringExtra
        // returns null for a missing key.
        return scanner.getStringExtra("la.droid.qr.fwd_to");
    }

    @Test
    public void shortcutWidgetOpensScannerHistoryCreateAndSettings() {
        // The same manager creates the widget and renders it: createWidget returns the new widget
        // id and getViewFor gives the view drawn from the provider's current RemoteViews.
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(
                la.droid.qr.wid.Shortcut4in1WidgetProvider.class, R.layout.widget_shortcut_4_in_1));
        // Each of the four tabs must have a non-empty content description and must start the
        // scanner; the fwd_to value each tab sends is not compared here, and the forwarding for
        // each value is checked separately below.
        for (int tab : new int[] {R.id.tab_scan, R.id.tab_history, R.id.tab_create, R.id.tab_more}) {
            assertTrue(widget.findViewById(tab).getContentDescription().length() > 0);
            tap(widget, tab);
        }
        // CAMERA keeps the user on the scanner itself, so no other screen is started.
        assertEquals(null, forwardedTo("CAMERA"));
        assertEquals(Historial.class.getName(), forwardedTo("HISTORY"));
        assertEquals(MenuCreate.class.getName(), forwardedTo("CREATE"));
        assertEquals(Preferencias.class.getName(), forwardedTo("SETTINGS"));
    }

    @Test
    public void frameWidgetShowsTheChosenFolderPictureByPicture() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted so reading and listing the external folder is not
        // refused.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A name made unique with nanoTime keeps runs apart; the folder gets exactly two 8x8 PNGs,
        // a and b, so the widget has two pictures to step between.
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "frame" + System.nanoTime());
        folder.mkdirs();
        for (String name : new String[] {"a.png", "b.png"}) {
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new java.io.File(folder, name));
        }
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(la.droid.qr.wid.FrameWidget.class, R.layout.widget_frame_bottom_arrows);

        la.droid.qr.wid.FrameSetup setup = Robolectric.buildActivity(la.droid.qr.wid.FrameSetup.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        setup.findViewById(R.id.btn_ok).performClick(); // no folder yet: the picker opens
        assertEquals(app.getString(R.string.use_pics_directory_no), CreateTest.toast());
        // The folder list is the latest dialog; the entry whose text equals the test folder's name
        // is clicked, and if none matches nothing is clicked.
        android.app.AlertDialog picker = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            if (folder.getName().equals(picker.getListView().getItemAtPosition(i))) {
                shadowOf(picker).clickOnItem(i);
            }
        }
        // The positive button confirms the chosen folder; the main looper is idled so posted work
        // from that choice runs before OK is pressed again.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        setup.findViewById(R.id.btn_ok).performClick();
        // RESULT_OK from the second OK press shows the setup accepted the folder and ended the
        // widget's configuration.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setup).getResultCode());

        android.content.SharedPreferences prefs = app.getSharedPreferences(QrdLib.prefsName, 0);
        View frame = shadowOf(widgets).getViewFor(id);
        assertTrue(((android.widget.ImageView) frame.findViewById(R.id.img_picture)).getDrawable() != null);
        // The widget's picture index is stored in the app's preferences under currIndexKey
        // followed by the widget id; the default of -1 tells a missing key apart from index 0.
        assertEquals(0, prefs.getInt(la.droid.qr.wid.FrameSetup.currIndexKey + id, -1));
        frame.findViewById(R.id.img_right).performClick(); // a broadcast to the updater
        ShadowLooper.idleMainLooper();
        // One step right moves the index from 0 to 1, the second of the two pictures.
        assertEquals(1, prefs.getInt(la.droid.qr.wid.FrameSetup.currIndexKey + id, -1));
        // The view is fetched again because the update drew new RemoteViews for the widget; the
        // view taken earlier would not show it.
        frame = shadowOf(widgets).getViewFor(id);
        assertEquals(app.getString(R.string.my_qr_codes), ((android.widget.TextView) frame.findViewById(R.id.btn_history)).getText().toString());
        tap(frame, R.id.btn_history);
    }

    /** Places a clock widget and finishes its setup screen; the widget's view. */
    private static View placeClock(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout,
            Class<? extends la.droid.qr.wid.clock.ClockSetup> setupScreen, int color) {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(widgets).createWidget(provider, layout);
        la.droid.qr.wid.clock.ClockSetup setup = Robolectric.buildActivity(setupScreen,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // A non-negative color is a spinner position to select; a negative value marks a setup
        // screen whose color spinner must be hidden, as for both glow clocks.
        if (color >= 0) {
            ((android.widget.Spinner) setup.findViewById(R.id.spin_color)).setSelection(color);
        } else {
            assertEquals(View.GONE, setup.findViewById(R.id.spin_color).getVisibility());
        }
        setup.findViewById(R.id.btn_ok).performClick();
        // RESULT_OK means setup finished; the returned view is rendered from what the provider
        // drew after it.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setup).getResultCode());
        return shadowOf(widgets).getViewFor(id);
    }

    @Test
    public void clockWidgetsTakeTheirSetupAndOpenTheScanner() {
        // Color position 2 is expected to paint the time in colorPrimary, and the scan button to
        // show the tab_menu_scan text.
        View clock = placeClock(la.droid.qr.wid.clock.ClockWidget.class, R.layout.clock, la.droid.qr.wid.clock.ClockSetup.class, 2);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.colorPrimary),
                ((android.widget.TextView) clock.findViewById(R.id.txt_time)).getCurrentTextColor());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tab_menu_scan),
                ((android.widget.TextView) clock.findViewById(R.id.btn_scan)).getText().toString());
        // The classic clock's history button, the glow clock's QR Droid image and the second glow
        // clock's background must each start the scanner, as tap asserts.
        tap(clock, R.id.btn_history);

        View glow = placeClock(la.droid.qr.wid.clock.GlowClockWidget.class, R.layout.glowclock, la.droid.qr.wid.clock.ClockSetupGlow.class, -1);
        tap(glow, R.id.img_qrdroid);
        View glow2 = placeClock(la.droid.qr.wid.clock.GlowClockWidget2.class, R.layout.glowclock2, la.droid.qr.wid.clock.ClockSetupGlow2.class, -1);
        tap(glow2, R.id.bg_qrdroid);
    }

    @Test
    public void launcherShortcutsOpenTheirScreens() {
        // The shortcut list is started with the ACTION_CREATE_SHORTCUT intent prepared by
        // CreateTest.resolved, the intent a launcher sends when asking for a shortcut.
        Intent pick = CreateTest.resolved(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        // Each row pairs a list position with the kind expected: position 1 gives the scanner
        // shortcut (kind 0) and position 4 the history shortcut (kind 1). A new MenuShortcut is
        // built per row because choosing an entry sets that screen's result.
        for (int[] row : new int[][] {{1, 0}, {4, 1}}) {
            MenuShortcut shortcuts = Robolectric.buildActivity(MenuShortcut.class, pick).setup().get();
            android.widget.ListView list = shortcuts.findViewById(android.R.id.list);
            // The item view comes from the adapter so the click carries a real view together with
            // the position and id.
            list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(shortcuts).getResultCode());
            Intent shortcut = shadowOf(shortcuts).getResultIntent();
            Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            if (row[1] == 0) {
                assertEquals(QrDroidActivity.class.getName(), target.getComponent().getClassName());
                // The scanner shortcut forces the camera with the value "Q" and is named by the
                // scan_shortcut_zapper text followed by " QR".
                assertEquals("Q", target.getStringExtra("la.droid.qr.force_camera"));
                assertEquals(shortcuts.getString(R.string.scan_shortcut_zapper) + " QR", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            } else {
                assertEquals(Historial.class.getName(), target.getComponent().getClassName());
            }
        }
    }

    @Test
    public void oneButtonWidgetOpensTheShortcutChosenInItsSetup() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(widgets).createWidget(la.droid.qr.wid.Shortcut1WidgetProvider.class, R.layout.widget_shortcut_1);
        // Before its setup has run, the one-button widget sends CAMERA.
        assertEquals("CAMERA", tap(shadowOf(widgets).getViewFor(id), R.id.img_short));
        la.droid.qr.wid.Short1Setup setup = Robolectric.buildActivity(la.droid.qr.wid.Short1Setup.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // The setup screen's content view is the list of choices itself; clicking position 1
        // chooses history, after which the redrawn widget sends HISTORY.
        android.widget.ListView choices = (android.widget.ListView) shadowOf(setup).getContentView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setup).getResultCode());
        assertEquals("HISTORY", tap(shadowOf(widgets).getViewFor(id), R.id.img_short));
    }
}
