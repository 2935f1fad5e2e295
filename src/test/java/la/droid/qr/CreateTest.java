package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The create menu and its editors, each ending on the screen that shows the made code. */
@RunWith(RobolectricTestRunner.class)
public class CreateTest {

    /** The titles of the create menu's rows. */
    static List<String> menuRows(MenuCreate menu) {
        ListView list = menu.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the create menu's entry with this title and starts the screen it opens. */
    static <T extends Activity> T fromMenu(Class<T> editor, int title) {
        MenuCreate menu = Robolectric.buildActivity(MenuCreate.class).setup().get();
        ListView list = menu.findViewById(android.R.id.list);
        list.getAdapter().getView(menuRows(menu).indexOf(menu.getString(title)), null, list).performClick();
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(editor.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(editor, opened).setup().get();
    }

    /** The content an editor handed to the show screen. */
    static String shown(Activity editor) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent show = shadowOf(editor).getNextStartedActivity();
        assertEquals(MostrarQr.class.getName(), show.getComponent().getClassName());
        return show.getStringExtra(MostrarQr.EXTRA_CONTENT);
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.texto)).getText().toString();
    }

    @Test
    public void mostUsedTypesComeFirst() {
        MenuCreate menu = Robolectric.buildActivity(MenuCreate.class).setup().get();
        String wifi = menu.getString(R.string.wifi_network);
        assertTrue(menuRows(menu).toString(), menuRows(menu).indexOf(wifi) > 5);
        fromMenu(WiFi.class, R.string.wifi_network);
        fromMenu(WiFi.class, R.string.wifi_network);
        List<String> rows = menuRows(Robolectric.buildActivity(MenuCreate.class).setup().get());
        assertTrue(rows.toString(), rows.indexOf(wifi) >= 1 && rows.indexOf(wifi) <= 4);
    }

    @Test
    public void plainTextMakesItsCode() {
        TextoLibre text = fromMenu(TextoLibre.class, R.string.menu_texto);
        text.findViewById(R.id.btn_generar).performClick();
        assertEquals(text.getString(R.string.msj_ingrese_algo), toast());
        ((EditText) text.findViewById(R.id.txt_codificar)).setText("Hello; world");
        text.findViewById(R.id.btn_generar).performClick();
        assertEquals("Hello\\; world", shown(text));
    }
}
