package la.droid.qr.zapper.constant;

import android.view.inputmethod.EditorInfo;

/**
 * Question data types, each paired with an EditorInfo input type for text entry. PICKER, CHECKBOX,
 * CLICKTHROUGH and YEAR_PICKER use TYPE_NULL, and EMAIL combines the text class with the email
 * address variation.
 */
public enum QuestionTypeEnum {

    TEXT(1, EditorInfo.TYPE_CLASS_TEXT),
    PICKER(2, EditorInfo.TYPE_NULL),
    NUMBER(3, EditorInfo.TYPE_CLASS_NUMBER),
    CHECKBOX(4, EditorInfo.TYPE_NULL),
    DATE(5, EditorInfo.TYPE_CLASS_DATETIME),
    EMAIL(6, EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
    PHONE(7, EditorInfo.TYPE_CLASS_PHONE),
    CLICKTHROUGH(8, EditorInfo.TYPE_NULL),
    YEAR_PICKER(9, EditorInfo.TYPE_NULL);


    private int id;
    private int inputType;

    private QuestionTypeEnum(int id, int inputType) {
        this.id = id;
        this.inputType = inputType;
    }

    public int getId() {
        return id;
    }

    public int getInputType() {
        return inputType;
    }

    /**
     * Unknown ids return null, so callers must check before calling getInputType.
     */
    public static QuestionTypeEnum getQuestionType(int id){
        for(QuestionTypeEnum qte : QuestionTypeEnum.values()){
            if(qte.getId() == id)
                return qte;
        }
        return null;
    }
}
