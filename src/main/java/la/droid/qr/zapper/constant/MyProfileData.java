/*
 * Builds the profile question lists that the app works through, each as a new ArrayList of
 * MerchantSiteQuestion in display order. getMandatoryS2PQuestionList gives a fixed required
 * subset, while getMyProfileQuestionList gives the full form, whose contents change with the s2p
 * flag. addLocalQuestionDefinitions appends a definition for CREDIT_CARD_ALIAS, the question
 * QuestionEnum marks as defined locally. PICKER_OPTION_LISTS is static mutable state shared by the
 * whole process.
 */
package la.droid.qr.zapper.constant;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;
import la.droid.qr.zapper.remote.objects.NewQuestion;
import la.droid.qr.zapper.remote.objects.PickerOption;

public class MyProfileData {

    /**
     * Keyed by int and never filled in this class, so every reader sees whatever was stored in it
     * beforehand.
     */
    public static SparseArray<List<PickerOption>> PICKER_OPTION_LISTS = new SparseArray<List<PickerOption>>();

    /**
     * Returns five questions, all built with the third constructor argument true: first name, last
     * name, phone and email in the personal group, then country in the billing address group.
     */
    public static List<MerchantSiteQuestion> getMandatoryS2PQuestionList() {
        List<MerchantSiteQuestion> questions = new ArrayList<MerchantSiteQuestion>();

        int groupId = QuestionGroupEnum.PERSONAL.getId();
        questions.add(new MerchantSiteQuestion(QuestionEnum.FIRSTNAME.getId(), groupId, true));
        questions.add(new MerchantSiteQuestion(QuestionEnum.LASTNAME.getId(), groupId, true));
        questions.add(new MerchantSiteQuestion(QuestionEnum.PHONE_NUMBER.getId(), groupId, true));
        questions.add(new MerchantSiteQuestion(QuestionEnum.EMAIL.getId(), groupId, true));


        groupId = QuestionGroupEnum.BILLING_ADDRESS.getId();
        questions.add(new MerchantSiteQuestion(QuestionEnum.ADDRESS_COUNTRY.getId(), groupId, true));

        return questions;
    }

    /**
     * With s2p true the list has 18 entries: no username, birth date, issue number or terms, but
     * zip code and CVC are added. With s2p false it has 20: username, birth date, issue number and
     * terms are added, but zip code and CVC are left out.
     */
    public static List<MerchantSiteQuestion> getMyProfileQuestionList(boolean s2p) {
        List<MerchantSiteQuestion> questions = new ArrayList<MerchantSiteQuestion>();

        questions.add(new MerchantSiteQuestion(QuestionEnum.TITLE.getId(), QuestionGroupEnum.PERSONAL.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.FIRSTNAME.getId(), QuestionGroupEnum.PERSONAL.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.LASTNAME.getId(), QuestionGroupEnum.PERSONAL.getId()));
        if (!s2p)
            questions.add(new MerchantSiteQuestion(QuestionEnum.PREFERRED_USERNAME.getId(), QuestionGroupEnum.PERSONAL.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.PHONE_NUMBER.getId(), QuestionGroupEnum.PERSONAL.getId()));
        MerchantSiteQuestion email = new MerchantSiteQuestion(QuestionEnum.EMAIL.getId(), QuestionGroupEnum.PERSONAL.getId());
        // Email is the only question marked required here, and only in the s2p form.
        if (s2p) email.setRequired(true);
        questions.add(email);
        if (!s2p) {
            questions.add(new MerchantSiteQuestion(QuestionEnum.DATE_OF_BIRTH.getId(), QuestionGroupEnum.PERSONAL.getId()));
        }

        questions.add(new MerchantSiteQuestion(QuestionEnum.ADDRESS_LINE_1.getId(), QuestionGroupEnum.ADDRESS.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.ADDRESS_LINE_2.getId(), QuestionGroupEnum.ADDRESS.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.ADDRESS_CITY.getId(), QuestionGroupEnum.ADDRESS.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.ADDRESS_COUNTRY.getId(), QuestionGroupEnum.ADDRESS.getId()));
        if (s2p) questions.add(new MerchantSiteQuestion(QuestionEnum.ADDRESS_ZIPCODE.getId(), QuestionGroupEnum.ADDRESS.getId()));


        questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_NUMBER.getId(), QuestionGroupEnum.CARD.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_NAME.getId(), QuestionGroupEnum.CARD.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_TYPE.getId(), QuestionGroupEnum.CARD.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_EXPIRY_DATE_MONTH.getId(), QuestionGroupEnum.CARD.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_EXPIRY_DATE_YEAR.getId(), QuestionGroupEnum.CARD.getId()));
        if (s2p) questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_CVC.getId(), QuestionGroupEnum.CARD.getId()));
        questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_DEBIT.getId(), QuestionGroupEnum.CARD.getId()));
        if (!s2p) questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_ISSUE_NUMBER.getId(), QuestionGroupEnum.CARD.getId()));
        // The alias is the only question here built with an explicit false third argument.
        questions.add(new MerchantSiteQuestion(QuestionEnum.CREDIT_CARD_ALIAS.getId(), QuestionGroupEnum.CARD.getId(), false));

        if (!s2p) {
            // The terms question carries a URL to the terms page and appears only when s2p is
            // false.
            MerchantSiteQuestion msq = new MerchantSiteQuestion(QuestionEnum.TERMS_TERMS_AND_CONDITIONS.getId(), QuestionGroupEnum.TERMS.getId());
            msq.setUrl("http://www.scanner-app.example/terms-of-use.php");
            questions.add(msq);
        }

        return questions;
    }

    /**
     * A null list is left alone. Each call appends one more alias definition without checking for
     * an existing one, so two calls give two entries. The context must be non-null, since it is
     * used to resolve the title string.
     */
    public static void addLocalQuestionDefinitions(Context context, List<NewQuestion> questions) {
        if (questions != null) {
            NewQuestion nq = new NewQuestion();
            nq.setId(QuestionEnum.CREDIT_CARD_ALIAS.getId());
            nq.setDoNotStore(false);
            nq.setQuestionDataTypeId(QuestionTypeEnum.TEXT.getId());
            nq.setStoreEncrypted(false);
            nq.setText(context.getString(QuestionEnum.CREDIT_CARD_ALIAS.getTitleStringId()));
            Log.e("addLocalQuestionDefinitions", "CREDIT_CARD_ALIAS");
            questions.add(nq);
        }
    }

}
