package la.droid.qr;

import static org.junit.Assert.assertEquals;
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
        Intent scanner = new Intent(RuntimeEnvironment.getApplication(), QrDroidActivity.class).putExtra("la.droid.qr.fwd_to", fwdTo);
        QrDroidActivity main = Robolectric.buildActivity(QrDroidActivity.class, scanner).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && !OnBoarding.class.getName().equals(next.getComponent().getClassName())) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    /** The scanner screen a widget button opens, with the screen it names. */
    static String tap(View widget, int button) {
        widget.findViewById(button).performClick();
        Intent scanner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QrDroidActivity.class.getName(), scanner.getComponent().getClassName());
        return scanner.getStringExtra("la.droid.qr.fwd_to");
    }

    @Test
    public void shortcutWidgetOpensScannerHistoryCreateAndSettings() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(
                la.droid.qr.wid.Shortcut4in1WidgetProvider.class, R.layout.widget_shortcut_4_in_1));
        for (int tab : new int[] {R.id.tab_scan, R.id.tab_history, R.id.tab_create, R.id.tab_more}) {
            tap(widget, tab);
        }
        assertEquals(null, forwardedTo("CAMERA"));
        assertEquals(Historial.class.getName(), forwardedTo("HISTORY"));
        assertEquals(MenuCreate.class.getName(), forwardedTo("CREATE"));
        assertEquals(Preferencias.class.getName(), forwardedTo("SETTINGS"));
    }
}
