/*
 * A callback that receives the id of the question whose encryption was reset.
 */
package la.droid.qr.zapper.listeners;

public interface OnEncryptionResetListener {

	public void onEncryptionReset(int questionId);
	
}
