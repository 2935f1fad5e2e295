/*
 * One stored answer in a restored profile, parsed by Gson: the question id and the answer text.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A stored answer.
 */
public class UserProfileQuestion {

	@SerializedName("QuestionId")
	private int questionId;
	@SerializedName("Answer")
	private String answer;

	public int getQuestionId() {
		return questionId;
	}

	public String getAnswer() {
		return answer;
	}
}
