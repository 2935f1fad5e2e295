/*
 * Wraps BizCard objects under Cards with Type fixed to BizCard. The list starts empty, and addCard
 * appends in call order, keeping duplicates.
 */
package la.droid.qr.bigdata.remote.objects;

import com.google.gson.annotations.SerializedName;
import com.zenlaro.bigdata.io.object.DataItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A statistics item carrying the user's business cards.
 */
public class BizCardHolder extends DataItem {

	@SerializedName("Type")
	private final String type = "BizCard";
	@SerializedName("Cards")
	private List<BizCard> cards = new ArrayList<BizCard>();

	public void addCard(BizCard card) {
		cards.add(card);
	}
}
