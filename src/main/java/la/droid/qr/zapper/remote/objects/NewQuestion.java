/*
 * Describes one profile question as Gson parses it from the server: its id, text, data type id,
 * picker list id and two storage flags. The picker list id has no setter, so only parsing or
 * reflection sets it. The other fields can also be filled through setters, so a question can be
 * built in code.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A question of the profile as the server defines it.
 */
public class NewQuestion {

	@SerializedName("Id")
	private int id;
	@SerializedName("Text")
	private String text;
	@SerializedName("QuestionDataTypeId")
	private int questionDataTypeId;
	@SerializedName("QuestionPickerListId")
	private int questionPickerListId;
	/**
	 * DoNotStore and StoreEncrypted are separate flags, and both read as false when the JSON
	 * leaves them out.
	 */
	@SerializedName("DoNotStore")
	private boolean doNotStore;
	@SerializedName("StoreEncrypted")
	private boolean storeEncrypted;

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getQuestionDataTypeId() {
		return questionDataTypeId;
	}

	public int getQuestionPickerListId() {
		return questionPickerListId;
	}

	public boolean isDoNotStore() {
		return doNotStore;
	}

	public boolean isStoreEncrypted() {
		return storeEncrypted;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setQuestionDataTypeId(int questionDataTypeId) {
		this.questionDataTypeId = questionDataTypeId;
	}

	public void setDoNotStore(boolean doNotStore) {
		this.doNotStore = doNotStore;
	}

	public void setStoreEncrypted(boolean storeEncrypted) {
		this.storeEncrypted = storeEncrypted;
	}
}
