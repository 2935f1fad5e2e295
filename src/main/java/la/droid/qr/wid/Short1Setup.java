package la.droid.qr.wid;

/**
 * Adds nothing; setup behaviour is inherited from the library Short1Setup.
 */
public class Short1Setup extends la.droid.lib.wid.Short1Setup {

}
