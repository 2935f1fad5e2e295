/*
 * A named list of picker choices parsed by Gson, with an id and the options in the order the JSON
 * gives them.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A named list of choices for picker questions.
 */
public class PickerOptionList {

	@SerializedName("Id")
	private int id;
	@SerializedName("Name")
	private String name;
	/**
	 * Null when the JSON has no Values key.
	 */
	@SerializedName("Values")
	private List<PickerOption> values;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<PickerOption> getValues() {
		return values;
	}
}
