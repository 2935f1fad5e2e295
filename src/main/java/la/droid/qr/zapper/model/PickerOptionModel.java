/*
 * One option of a picker list: its own id, its value string, and listId naming the list it belongs
 * to.
 */
package la.droid.qr.zapper.model;

public class PickerOptionModel {

	private int id;
	private String pickerValue;
	private int listId;
	
	/**
	 * Leaves both ids at 0 and pickerValue null until the setters run.
	 */
	public PickerOptionModel() {
		super();
	}
	
	public PickerOptionModel(int id, String pickerValue, int listId) {
		super();
		this.id = id;
		this.pickerValue = pickerValue;
		this.listId = listId;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPickerValue() {
		return pickerValue;
	}

	public void setPickerValue(String pickerValue) {
		this.pickerValue = pickerValue;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}
	
}
