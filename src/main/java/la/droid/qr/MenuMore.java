package la.droid.qr;

/**
 * Declares no members, so it behaves exactly as the scanner's QrDroidActivity under its own activity
 * name.
 */
public class MenuMore extends QrDroidActivity {

}
