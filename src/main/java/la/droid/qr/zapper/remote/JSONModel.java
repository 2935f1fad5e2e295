/*
 * Empty Serializable base type with a fixed serialVersionUID and no fields.
 */
package la.droid.qr.zapper.remote;

import java.io.Serializable;

public class JSONModel implements Serializable {

	/**
	 * Serial Version UUID
	 */
	private static final long serialVersionUID = -1327978595267716155L;

}
