/*
 * Registers a user against a merchant session in the background and, when that succeeds, registers
 * the same answers with a second service call. The arguments are positional Objects: session id,
 * password, answered-question list and merchant URL, in that order. A wrong type at any position
 * throws ClassCastException in the background.
 */
package la.droid.qr.zapper.remote.tasks;

import android.os.AsyncTask;

import java.util.List;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.QuestionAnswer;
import la.droid.qr.zapper.remote.objects.RegisterUserResponse;

public class RegisterUserTask extends AsyncTask<Object, Integer, RegisterUserResponse> {

    private MyProfileBase myProfile;

    public RegisterUserTask(MyProfileBase myProfile) {
        this.myProfile = myProfile;
    }

    @Override
    protected RegisterUserResponse doInBackground(Object... params) {
        String sessionId = (String) params[0];
        String password = (String) params[1];
        @SuppressWarnings("unchecked")
        List<QuestionAnswer> answeredQuestions = (List<QuestionAnswer>) params[2];
        String merchantUrl = (String) params[3];
        final ZoomLoginService service = new ZoomLoginService(myProfile);
        RegisterUserResponse resp = service.registerUser(sessionId, password, answeredQuestions, merchantUrl);
        // The submitted password is stored on the response so the callback receives it with the
        // result. The second registration's outcome is not checked and does not change what is
        // returned.
        if (resp != null) {
            resp.setPassword(password);
            if (resp.isSuccess()) {
                service.registerUserOnZapper(answeredQuestions);
            }
        }
        return resp;
    }

    @Override
    protected void onPostExecute(RegisterUserResponse registerUserResponse) {
        if (registerUserResponse == null) {
            myProfile.onNetworkError();
        } else {
            myProfile.onRegisterUserCompleted(registerUserResponse);
        }
    }
}
