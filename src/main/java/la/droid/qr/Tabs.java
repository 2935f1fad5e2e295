package la.droid.qr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

public class Tabs extends QrDroidActivity {

    public static final String PREF_TIP_SHORT = QrdLib.getPackagePrefix() + ".pref_tip_short";
    public static final String PREF_SHOW_HELP = MostrarQr.KEY_PREFIX + ".mostrar_ayuda";

    /**
     * Same as the full overload, with no extras and the title read from a string resource.
     */
    static public Intent createShortcut(final Class<?> clazz,
            final int idTituloRes, final int idIconoRes, final Activity contexto,
            final int tipoAccion, final boolean qrSuffix) {
        return Tabs.createShortcut(clazz, idTituloRes, idIconoRes,
                contexto, tipoAccion, qrSuffix, null);
    }

    static public Intent createShortcut(final Class<?> clazz,
            final int idTituloRes, final int idIconoRes, final Activity contexto,
            final int tipoAccion, final boolean qrSuffix, final Bundle extras) {
        String titulo = contexto.getString(idTituloRes);
        return Tabs.createShortcut(clazz, titulo, idIconoRes, contexto,
                tipoAccion, qrSuffix, extras);
    }

    /**
     * Crea un shortcut en el escritorio para el acceso a una action.
     *
     * @param clazz Clase de la action a la que se ofrece el shortcut.
     * @param titulo Titulo a mostrar en el shortcut.
     * @param idIcono Icono a utilizar, id del recurso..
     * @param contexto Activity de contexto.
     * @param tipoAccion 2 => crear el shortcut en el intent de retorno,
     *         otro valor => crear el shortcut y enviarlo en broadcast.
     * @param qrSuffix Indica si se debe añadir QR al nombre del shortcut.
     * @param extras Extras a añadir a la llamada al shortcut.
     *
     * @return Nulo o el intent creado, según tipoAccion.
     */
    public static Intent createShortcut(final Class<?> clazz,
            final String titulo, final int idIcono, final Activity contexto,
            final int tipoAccion, final boolean qrSuffix, final Bundle extras) {
        final Intent launcher = QrdLib.createIntentForClass(contexto, clazz);
        if (extras != null) {
            launcher.putExtras(extras);
        }

        // The Menu shortcut is built as a MAIN/LAUNCHER intent, so it opens the app the same way
        // the home icon does.
        if (clazz == Menu.class) {
            // Si accedemos al Menu lo hacemos como si fuera el arranque inicial
            launcher.setAction(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        else {
            // Other screens open in a new task, and CLEAR_TOP keeps repeated taps from stacking
            // copies of the screen.
            launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launcher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        final Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                qrSuffix ? titulo + " QR" : titulo);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                BitmapFactory.decodeResource(contexto.getResources(), idIcono));

        // Type 2 answers a launcher's shortcut request. The intent goes back as this activity's
        // result and the activity closes. Historial is excluded, so it is not finished and
        // receives the intent only as the return value.
        if (tipoAccion == 2) {
            if (!(contexto instanceof Historial)) {
                contexto.setResult(Activity.RESULT_OK, shortcut);
                contexto.finish();
            }
            return shortcut;
        }

        // Both install actions are broadcast because launchers differ in which one they listen
        // for. Failures are ignored so that one failed attempt does not block the other.
        try {
            shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            contexto.sendBroadcast(shortcut);
        }
        catch (Exception e) {
        }
        try {
            shortcut.setAction("android.intent.action.CREATE_SHORTCUT");
            contexto.sendBroadcast(shortcut);
        }
        catch (Exception e) {
        }
        // In broadcast mode there is no intent to hand back.
        return null;
    }
}
