/*
 * Gson-mapped settings response: a key-to-value map whose values are typed only as Object, plus an
 * "empty" flag that is false when absent.
 */
package la.droid.qr.qrsync.model;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SettingsSync extends BaseSync {

	@SerializedName("settings")
	private Map<String, Object> settings;
	@SerializedName("empty")
	private boolean empty;

	public Map<String, Object> getSettings() {
		return settings;
	}

	public boolean isEmpty() {
		return empty;
	}
	
}
