package la.droid.qr;

/**
 * Declares no members, so it behaves exactly as DeCamara under its own activity name.
 */
public class MenuMore extends DeCamara {

}
