package la.droid.qr;

/**
 * Has no members of its own, so it behaves exactly like DeCamara.
 */
public class StoryBoard extends DeCamara {
}
