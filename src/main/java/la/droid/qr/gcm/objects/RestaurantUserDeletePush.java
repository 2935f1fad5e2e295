/*
 * Serializable type with no fields or methods, so instances carry no state.
 */
package la.droid.qr.gcm.objects;

import java.io.Serializable;

public class RestaurantUserDeletePush implements Serializable {
}
