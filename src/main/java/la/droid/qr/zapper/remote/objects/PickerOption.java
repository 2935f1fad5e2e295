/*
 * One choice of a picker list as Gson reads it from JSON: an id and the text shown for it.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One choice of a picker list.
 */
public class PickerOption {

	@SerializedName("Id")
	private int id;
	@SerializedName("PickerValue")
	private String pickerValue;

	/**
	 * The no-argument constructor lets an option start empty and be filled later through the
	 * setters.
	 */
	public PickerOption() {
	}

	public PickerOption(int id, String pickerValue) {
		this.id = id;
		this.pickerValue = pickerValue;
	}

	public int getId() {
		return id;
	}

	public String getPickerValue() {
		return pickerValue;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPickerValue(String pickerValue) {
		this.pickerValue = pickerValue;
	}
}
