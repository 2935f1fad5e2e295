/*
 * Gson fills both lists alongside the outcome fields. Each list stays null when its key is absent,
 * so callers check before walking them.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The profile's questions and the picker lists their choices come from.
 */
public class GetQuestionsResponse extends BaseResponse {

	@SerializedName("Questions")
	private List<NewQuestion> questions;
	@SerializedName("PickerOptionLists")
	private List<PickerOptionList> pickerOptionLists;

	public List<NewQuestion> getQuestions() {
		return questions;
	}

	public List<PickerOptionList> getPickerOptionLists() {
		return pickerOptionLists;
	}
}
