/*
 * Gson-mapped list response whose "codes" array becomes ListItemSync entries, beside the shared
 * success flag.
 */
package la.droid.qr.qrsync.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListSync extends BaseSync {

	@SerializedName("codes")
	private List<ListItemSync> codes;

	public List<ListItemSync> getCodes() {
		return codes;
	}

}
