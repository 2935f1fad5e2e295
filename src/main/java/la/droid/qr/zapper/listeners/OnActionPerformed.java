/*
 * A single no-argument callback that implementers run when an action is performed.
 */
package la.droid.qr.zapper.listeners;

public interface OnActionPerformed {

	public void onActionPerformed();
	
}
