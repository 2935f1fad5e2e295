/*
 * One question group of a restored profile, parsed by Gson: the group's id and its subgroups, each
 * subgroup holding one set of answers.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A group of a stored profile's answers.
 */
public class UserProfileGroup {

	@SerializedName("QuestionGroupId")
	private int questionGroupId;
	@SerializedName("QuestionSubgroups")
	private List<UserProfileSubGroup> questionSubgroups;

	public int getQuestionGroupId() {
		return questionGroupId;
	}

	public List<UserProfileSubGroup> getQuestionSubgroups() {
		return questionSubgroups;
	}
}
