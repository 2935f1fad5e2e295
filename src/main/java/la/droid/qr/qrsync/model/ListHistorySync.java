/*
 * Gson-mapped history listing: "codes" becomes history items, "devices" becomes device entries,
 * and "count" is a plain int that stays 0 when the key is absent.
 */
package la.droid.qr.qrsync.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListHistorySync extends BaseSync {

	@SerializedName("codes")
	private List<ListItemHistorySync> codes;
	@SerializedName("devices")
	private List<ListDeviceHistorySync> devices;
	@SerializedName("count")
	private int count;

	public int getCount() {
		return count;
	}

	public List<ListItemHistorySync> getCodes() {
		return codes;
	}
	public List<ListDeviceHistorySync> getDevices() {
		return devices;
	}

}
