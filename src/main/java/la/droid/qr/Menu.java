package la.droid.qr;

/**
 * Menú principal (con cámara)
 *
 */
public class Menu extends QrDroidActivity
{
}
