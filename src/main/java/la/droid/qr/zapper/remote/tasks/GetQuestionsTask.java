/*
 * Sends the given question list to the remote service off the UI thread. A non-null response goes
 * to a second task that stores it, and a null response is reported as a network error.
 */
package la.droid.qr.zapper.remote.tasks;

import android.os.AsyncTask;

import java.util.List;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.database.tasks.SaveGetQuestionsDataTask;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.GetQuestionsResponse;
import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;

public class GetQuestionsTask extends AsyncTask<Void, Integer, GetQuestionsResponse> {

    private MyProfileBase myProfile;
    private List<MerchantSiteQuestion> questions;

    public GetQuestionsTask(MyProfileBase myProfile, List<MerchantSiteQuestion> questions) {
        this.myProfile = myProfile;
        this.questions = questions;
    }

    @Override
    protected GetQuestionsResponse doInBackground(Void... voids) {
        ZoomLoginService service = new ZoomLoginService(myProfile);
        return service.getQuestions(questions);
    }

    @Override
    protected void onPostExecute(GetQuestionsResponse getQuestionsResponse) {
        if (getQuestionsResponse == null) {
            myProfile.onNetworkError();
        } else {
            // Storage is started here on the UI thread as a new task, so it also runs in the
            // background. On success this task makes no callback to the profile itself.
            new SaveGetQuestionsDataTask(myProfile).execute(getQuestionsResponse);
        }
    }
}
