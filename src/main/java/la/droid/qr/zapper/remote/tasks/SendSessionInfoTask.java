/*
 * Posts session data to a merchant URL off the UI thread. The response goes back to the profile
 * screen together with the saveOnSuccess flag fixed in the constructor, and a null response is
 * reported as a network error.
 */
package la.droid.qr.zapper.remote.tasks;

import android.os.AsyncTask;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.CreateSessionDataResponse;

public class SendSessionInfoTask extends AsyncTask<String, Integer, CreateSessionDataResponse> {

    private MyProfileBase myProfile;
    private boolean saveOnSuccess = false;

    public SendSessionInfoTask(MyProfileBase myProfile, boolean saveOnSuccess) {
        this.myProfile = myProfile;
        this.saveOnSuccess = saveOnSuccess;
    }

    @Override
    protected CreateSessionDataResponse doInBackground(String... strings) {
        // Expects four strings in order: merchant URL, session id, data and task id. The task id
        // arrives as text and must be a decimal integer, such as "7" giving 7; otherwise
        // Integer.parseInt throws NumberFormatException.
        String merchantUrl = strings[0];
        String sessionId = strings[1];
        String dataToSend = strings[2];
        int taskId = Integer.parseInt(strings[3]);

        ZoomLoginService service = new ZoomLoginService(myProfile);

        CreateSessionDataResponse response = service.createSessionData(sessionId, dataToSend, merchantUrl, taskId);

        return response;
    }

    @Override
    protected void onPostExecute(CreateSessionDataResponse createSessionDataResponse) {
        if (createSessionDataResponse == null) {
            myProfile.onNetworkError();
        } else {
            myProfile.onSessionInfoSendCompleted(createSessionDataResponse, saveOnSuccess);
        }
    }
}
