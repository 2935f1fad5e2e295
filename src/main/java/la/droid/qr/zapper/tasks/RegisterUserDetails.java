/*
 * Sends answered profile questions to the remote registration service in the background. A
 * throttle applied at construction means rapid repeated submissions produce only one call.
 */
package la.droid.qr.zapper.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.QuestionAnswer;

public class RegisterUserDetails extends AsyncTask<Void, Integer, Void> {

    private Context context = null;
    private List<QuestionAnswer> list = null;
    /**
     * Shared by every instance: the time of the most recent construction, in milliseconds.
     */
    private static long lastCall = 0;

    public RegisterUserDetails(Context context, List<QuestionAnswer> list) {
        long now = System.currentTimeMillis();
        // An instance keeps its context and list only if more than 5000 ms passed since the
        // previous construction, and lastCall is updated either way. After a quiet period,
        // instances built at 0, 3000 and 6000 ms give a single call, because 6000 is measured from
        // 3000.
        if ((now - lastCall) > 5000) {
            this.context = context;
            this.list = list;
        }
        lastCall = now;
    }

    @Override
    protected Void doInBackground(Void... _void) {
        // A throttled instance has a null context and does nothing. Any exception from the service
        // is dropped, and the task always yields null.
        if (context != null) {
            try {
                ZoomLoginService service = new ZoomLoginService(context);
                service.registerUserOnZapper(list);
            } catch (Exception e) {}
        }
        return null;
    }

}
