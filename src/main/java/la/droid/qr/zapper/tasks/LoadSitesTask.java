/*
 * Loads the saved site logins from the local database while a wait dialog is shown, then dismisses
 * the dialog and hands the list to the sites activity. Touching outside the dialog does nothing,
 * but cancelling it cancels the task and closes the activity, so onListLoaded is not reached in
 * that case.
 */
package la.droid.qr.zapper.tasks;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.List;

import la.droid.qr.MyProfileSites;
import la.droid.qr.R;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.model.LoginDataModel;

public class LoadSitesTask extends AsyncTask<Void, Void, List<LoginDataModel> > {

    private ProgressDialog progressDialog;
    private MyProfileSites myProfileSites;

    public LoadSitesTask(MyProfileSites myProfileSites) {
        this.myProfileSites = myProfileSites;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = ProgressDialog.show(myProfileSites, "", myProfileSites.getString(R.string.zapper_wait), true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Both calls are guarded, so a failure while cancelling or finishing does not
                // escape the dialog callback.
                try {
                    cancel(true);
                    myProfileSites.finish();
                } catch (Exception e) {
                }
            }
        });
        progressDialog.show();
    }

    @Override
    protected List<LoginDataModel> doInBackground(Void... _void) {
        ZapperDataSource ds = new ZapperDataSource(myProfileSites);
        List<LoginDataModel> logins = ds.getMyProfileSites();
        return logins;
    }

    @Override
    protected void onPostExecute(List<LoginDataModel> list) {
        super.onPostExecute(list);
        // The dialog is dismissed before the callback, so the list is delivered with the dialog
        // already gone.
        progressDialog.dismiss();
        myProfileSites.onListLoaded(list);
    }
}
