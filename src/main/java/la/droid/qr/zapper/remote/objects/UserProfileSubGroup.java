/*
 * One set of answers inside a group of a restored profile, parsed by Gson: its index, an alias,
 * whether it is the default set, and its answers.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * One set of answers in a group (a card, an address).
 */
public class UserProfileSubGroup {

	@SerializedName("SubgroupIndex")
	private int subgroupIndex;
	@SerializedName("Alias")
	private String alias;
	/**
	 * The field is named isDefault because default is a Java keyword; the JSON key is still
	 * Default.
	 */
	@SerializedName("Default")
	private boolean isDefault;
	@SerializedName("Questions")
	private List<UserProfileQuestion> questions;

	public int getSubgroupIndex() {
		return subgroupIndex;
	}

	public String getAlias() {
		return alias;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public List<UserProfileQuestion> getQuestions() {
		return questions;
	}
}
