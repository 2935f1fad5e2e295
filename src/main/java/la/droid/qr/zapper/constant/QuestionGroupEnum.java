package la.droid.qr.zapper.constant;

import la.droid.qr.R;

/**
 * Question groups, each with an id and a title string resource, used to group questions in
 * MyProfileData.
 */
public enum QuestionGroupEnum {

    PERSONAL(1, R.string.personal_details),
    ADDRESS(2, R.string.zapper_question_group_address),
    BILLING_ADDRESS(3, R.string.zapper_billing_address),
    SHIPPING_ADDRESS(4, R.string.zapper_shipping_address),
    CARD(5, R.string.payment_details),
    TERMS(6, R.string.zapper_question_group_terms),
    OTHERS(7, R.string.blank);

    private int id;
    private int titleStringId;

    private QuestionGroupEnum(int id, int stringId) {
        this.id = id;
        this.titleStringId = stringId;
    }

    public int getId() {
        return id;
    }

    public int getTitleStringId() {
        return titleStringId;
    }

    /**
     * Never returns null: an unknown id such as 0 or 8 gives OTHERS, whose title resource is
     * R.string.blank.
     */
    public static QuestionGroupEnum getQuestionType(int id) {
        for (QuestionGroupEnum qge : QuestionGroupEnum.values()) {
            if (qge.getId() == id)
                return qge;
        }
        return OTHERS;
    }
}
