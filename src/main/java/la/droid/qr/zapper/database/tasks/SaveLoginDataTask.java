/*
 * Encrypts a login's password with a Crypt keyed by the username and merchant id. It then stores
 * merchant id, site id, encrypted password and username in the database on a background thread,
 * and returns the plain username and password as a two-element array.
 */
package la.droid.qr.zapper.database.tasks;

import android.content.Context;
import android.os.AsyncTask;

import la.droid.qr.comun.Crypt;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.model.LoginDataModel;

public class SaveLoginDataTask extends AsyncTask<LoginDataModel, Integer, String[]> {

	private ZapperDataSource db;
		
	public SaveLoginDataTask(Context context) {
		super();
		this.db = new ZapperDataSource(context);
	}

	@Override
	protected String[] doInBackground(LoginDataModel... params) {
		LoginDataModel login = params[0];
		// If encryption throws, this empty string is what gets stored as the password.
		String encryptedPassword = "";
		
		try {
			encryptedPassword = new Crypt(
					login.getUsername(), 
					login.getMerchant().getMerchantId()).encrypt(login.getPassword());
		} catch (Exception e) {}
		
		db.open();
		db.createLoginData(
				login.getMerchant().getMerchantId(), 
				login.getMerchant().getSiteId(), 
				encryptedPassword, 
				login.getUsername());
		db.close();
		return new String[] { login.getUsername(), login.getPassword() } ;
	}
	
	@Override
    protected void onPostExecute(String[] result) {}
	
}
