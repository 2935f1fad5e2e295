/*
 * Loads the stored login record for a merchant and site on a background thread. It then decrypts
 * the password with a Crypt keyed by the stored username and the merchant id, the same pair that
 * SaveLoginDataTask encrypts with.
 */
package la.droid.qr.zapper.database.tasks;

import android.content.Context;
import android.os.AsyncTask;

import la.droid.qr.comun.Crypt;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.model.LoginDataModel;

public class GetLoginDataTask extends AsyncTask<Integer, Integer, LoginDataModel> {

	private ZapperDataSource db;
	private Context context;
		
	public GetLoginDataTask(Context context) {
		super();
		this.context = context;
		this.db = new ZapperDataSource(context);
	}

	@Override
	protected LoginDataModel doInBackground(Integer... params) {
		// params must hold at least two values, merchant id first and site id second; with fewer,
		// the index throws ArrayIndexOutOfBoundsException.
		int merchantId = params[0];
		int siteId = params[1];
		
		db.open();
		LoginDataModel model = db.getLoginData(merchantId, siteId);
		db.close();
		
		if (model == null) {
			model = null;
		} else {
			// If Crypt or decrypt throws, setPassword is never reached, so the model keeps the
			// password exactly as it was read from the database.
			try {
				model.setPassword(new Crypt(
						model.getUsername(), 
						merchantId).decrypt(model.getPassword()));
			} catch (Exception e) {}
		}
		return model;
	}
	
	@Override
    protected void onPostExecute(LoginDataModel result) {}
	
}
