/*
 * Gson writes the answers under the "Answers" key; there is only a setter, as the object is built
 * and sent, never read here.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Answers, sent as one list.
 */
public class AnswersList {

	@SerializedName("Answers")
	private List<QuestionAnswer> answers;

	public void setAnswers(List<QuestionAnswer> answers) {
		this.answers = answers;
	}
}
