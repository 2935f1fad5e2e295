package la.droid.qr.zapper.remote.objects;

/**
 * A profile sent to be kept on the server.
 */
public class SaveUserProfile {
}
