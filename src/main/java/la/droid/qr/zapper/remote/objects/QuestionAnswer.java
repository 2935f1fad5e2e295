/*
 * Pairs a question id with its answer text; saveAnswers builds one per question, and Gson writes
 * them as QuestionId and AnswerValue.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;

/**
 * An answer to a question.
 */
public class QuestionAnswer {

	@SerializedName("QuestionId")
	private int questionId;
	/**
	 * May be null when the question has no answer yet.
	 */
	@SerializedName("AnswerValue")
	private String answerValue;

	public QuestionAnswer(int questionId, String answerValue) {
		this.questionId = questionId;
		this.answerValue = answerValue;
	}

	public int getQuestionId() {
		return questionId;
	}

	public String getAnswerValue() {
		return answerValue;
	}
}
