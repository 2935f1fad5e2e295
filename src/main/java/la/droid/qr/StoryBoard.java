package la.droid.qr;

/**
 * Has no members of its own, so it behaves exactly like the scanner's QrDroidActivity.
 */
public class StoryBoard extends QrDroidActivity {
}
