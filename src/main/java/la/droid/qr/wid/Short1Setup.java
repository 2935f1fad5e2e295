package la.droid.qr.wid;

/**
 * Adds nothing; the setup comes from la.droid.lib.wid.Short1Setup.
 */
public class Short1Setup extends la.droid.lib.wid.Short1Setup {

}
