package la.droid.qr;

/**
 * Declares no members, so all behaviour is inherited from la.droid.lib.About.
 */
public class About extends la.droid.lib.About {

}
