/*
 * Stores the result of a get-questions call. On a successful response it replaces the picker
 * options in the database and mirrors each list into the shared MyProfileData.PICKER_OPTION_LISTS
 * map. Whenever questions are present, it records the picker list ids of the credit card type and
 * address country questions in private preferences. The question list then goes to onPostExecute
 * on the UI thread, which registers local question definitions before notifying the MyProfileBase
 * that started the task.
 */
package la.droid.qr.zapper.database.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.constant.MyProfileData;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.remote.objects.GetQuestionsResponse;
import la.droid.qr.zapper.remote.objects.NewQuestion;
import la.droid.qr.zapper.remote.objects.PickerOption;
import la.droid.qr.zapper.remote.objects.PickerOptionList;

public class SaveGetQuestionsDataTask extends AsyncTask<GetQuestionsResponse, Integer, List<NewQuestion>> {

	private ZapperDataSource db;
	private MyProfileBase context;
		
	public SaveGetQuestionsDataTask(MyProfileBase context) {
		super();
		this.context = context;
		this.db = new ZapperDataSource(context);
	}

	@Override
	protected List<NewQuestion> doInBackground(GetQuestionsResponse... params) {
		GetQuestionsResponse response = params[0];
		
		if (response.isSuccess()) {
			db.open();

			// Stored picker options are cleared before the lists from this response are inserted.
			db.deletePickerOptions();
			for (PickerOptionList optionList : response.getPickerOptionLists()) {
				Log.e("PickerOptionList", optionList.getId() + ": " + optionList.getName());
				db.createPickerOptions(optionList.getId(), optionList.getValues());
				
				// A list already in the map is refilled in place rather than replaced, so any
				// holder of that list object sees the new values; the cast needs the stored list
				// to be an ArrayList.
				if (MyProfileData.PICKER_OPTION_LISTS.get(optionList.getId()) != null) {
					ArrayList<PickerOption> list = (ArrayList<PickerOption>) MyProfileData.PICKER_OPTION_LISTS.get(optionList.getId());
					list.clear();
					list.addAll(optionList.getValues());
				} else {
					MyProfileData.PICKER_OPTION_LISTS.put(optionList.getId(), optionList.getValues());
				}
			}
			try { db.close(); } catch (Exception e) {}
		}
		
		// This block does not depend on isSuccess, so the picker ids are saved from any response
		// that carries questions.
		if (response.getQuestions() != null) {	
			SharedPreferences sharedPref = context.getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			// toEdit counts the wanted questions found, and the loop stops once it reaches 2. For
			// example, if the country question comes first and the card question third, the loop
			// ends after the third item.
			int toEdit = 0;
			for (NewQuestion question : response.getQuestions()) {
				if (question.getId() == QuestionEnum.CREDIT_CARD_TYPE.getId()) {
					editor.putInt("la.droid.qr.nombre_prefs.s2p.cc_picker_id", question.getQuestionPickerListId());
					toEdit++;
				}
				
				if (question.getId() == QuestionEnum.ADDRESS_COUNTRY.getId()) {
					editor.putInt("la.droid.qr.nombre_prefs.s2p.country_picker_id", question.getQuestionPickerListId());
					toEdit++;
				}
				
				if (2 == toEdit) {
					break;
				}
			}
			editor.commit();
		}
		
		return response.getQuestions();
	}
	
	@Override
    protected void onPostExecute(List<NewQuestion> questions) {
		MyProfileData.addLocalQuestionDefinitions(context, questions);
		context.onSaveGetQuestionsDataComplete(questions);
	}
	
}
