/*
 * Read by Gson and also built in code. Both constructors set the question and group ids. required
 * stays false unless it is passed, and url is filled only by Gson or setUrl.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A question a merchant site asks (or the profile asks), in its group.
 */
public class MerchantSiteQuestion {

	@SerializedName("QuestionId")
	private int questionId;
	@SerializedName("QuestionGroupId")
	private int questionGroupId;
	@SerializedName("Required")
	private boolean required;
	@SerializedName("Url")
	private String url;

	/**
	 * required stays false and url stays null here.
	 */
	public MerchantSiteQuestion(int questionId, int questionGroupId) {
		this.questionId = questionId;
		this.questionGroupId = questionGroupId;
	}

	public MerchantSiteQuestion(int questionId, int questionGroupId, boolean required) {
		this.questionId = questionId;
		this.questionGroupId = questionGroupId;
		this.required = required;
	}

	public int getQuestionId() {
		return questionId;
	}

	public int getQuestionGroupId() {
		return questionGroupId;
	}

	public boolean isRequired() {
		return required;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The setters change required and url after construction, whichever way the object was made.
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
