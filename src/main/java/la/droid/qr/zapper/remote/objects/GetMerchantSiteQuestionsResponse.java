/*
 * Gson fills the list from the "Questions" array alongside the outcome fields; it stays null if
 * absent.
 */
package la.droid.qr.zapper.remote.objects;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The questions a merchant site asks for a task.
 */
public class GetMerchantSiteQuestionsResponse extends BaseResponse {

	@SerializedName("Questions")
	private List<MerchantSiteQuestion> questions;

	public List<MerchantSiteQuestion> getQuestions() {
		return questions;
	}
}
