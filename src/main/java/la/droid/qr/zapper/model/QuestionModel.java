/*
 * A plain holder of one question's settings and of its answer on the page being shown. Until they
 * are set, ints are 0, booleans false and strings null.
 */
package la.droid.qr.zapper.model;

/**
 * A question on the profile or a merchant's form, with its answer on the page shown.
 */
public class QuestionModel {

	/**
	 * The question id, the same key by which GroupPageModel stores answers.
	 */
	private int id;
	private int groupId;
	private String text;
	/**
	 * The answer on the page being shown; the answers of a group's other pages are kept in
	 * GroupPageModel.
	 */
	private String answer;
	private boolean required;
	private boolean storeEncrypted;
	private boolean doNotStore;
	private int questionDataTypeId;
	/**
	 * Id of the picker list the choices come from, as GetQuestionsResponse delivers such lists.
	 */
	private int questionPickerListId;
	/**
	 * A link for the question, as MerchantSiteQuestion carries one.
	 */
	private String url;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isStoreEncrypted() {
		return storeEncrypted;
	}

	public void setStoreEncrypted(boolean storeEncrypted) {
		this.storeEncrypted = storeEncrypted;
	}

	public boolean isDoNotStore() {
		return doNotStore;
	}

	public void setDoNotStore(boolean doNotStore) {
		this.doNotStore = doNotStore;
	}

	public int getQuestionDataTypeId() {
		return questionDataTypeId;
	}

	public void setQuestionDataTypeId(int questionDataTypeId) {
		this.questionDataTypeId = questionDataTypeId;
	}

	public int getQuestionPickerListId() {
		return questionPickerListId;
	}

	public void setQuestionPickerListId(int questionPickerListId) {
		this.questionPickerListId = questionPickerListId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
