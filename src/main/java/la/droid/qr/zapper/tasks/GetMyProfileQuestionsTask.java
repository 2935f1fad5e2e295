/*
 * Builds the profile question list off the UI thread and returns it to the activity's question
 * callback. There is no null check, so an empty or null list is passed through as it is.
 */
package la.droid.qr.zapper.tasks;

import android.os.AsyncTask;

import java.util.List;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.constant.MyProfileData;
import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;

public class GetMyProfileQuestionsTask extends AsyncTask<Boolean, Integer, List<MerchantSiteQuestion>> {

    private MyProfileBase activity;

    public GetMyProfileQuestionsTask(MyProfileBase activity) {
        this.activity = activity;
    }

    @Override
    protected List<MerchantSiteQuestion> doInBackground(Boolean... booleans) {

        // The wizard flag is optional: when the task is executed with no argument, it defaults to
        // false.
        boolean isWizard = false;
        if (booleans != null && booleans.length > 0) {
            isWizard = booleans[0];
        }

        return MyProfileData.getMyProfileQuestionList(isWizard);
    }

    @Override
    protected void onPostExecute(List<MerchantSiteQuestion> questions) {
        activity.onGetMerchantSiteQuestionsComplete(questions);
    }
}
