/*
 * Reads or sets the encryption key for an email on a background thread and hands the result to
 * MyProfileBase. The action code is not used here; it is passed back unchanged to
 * onEncryptionKeyCompleted.
 */
package la.droid.qr.zapper.remote.tasks;

import android.os.AsyncTask;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.remote.BaseService;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.EncryptionKeyResponse;

public class EncryptionKeyTask extends AsyncTask<String, Integer, EncryptionKeyResponse>{	
	
	public static final int ACTION_NULL = 0;
	public static final int ACTION_SAVE = 1;
	public static final int ACTION_SAVE_AND_EXIT = 2;
	public static final int ACTION_LOAD = 3;
	public static final int CHECK_REQUIRED_FIELDS_TO_START_TASK = 4;
	
	private  MyProfileBase myProfile;
	private int action;
	
	public EncryptionKeyTask(MyProfileBase myProfile, int action) {		
		this.myProfile = myProfile;
		this.action = action;
	}
	
	/**
	 * Metodo que obtiene o actualiza el encryptionkey del registro
	 * 
	 * @param params
	 * @return null |EncryptionKeyResponse
	 */
	@Override
	protected EncryptionKeyResponse doInBackground(String... params) {
		EncryptionKeyResponse eKeyResponse = null;
		
		// params[0] must be the email; a second parameter switches from reading the key to setting
		// it, e.g. execute(email) reads while execute(email, key) sets.
		String email = params[0];
		String encryptionKey = null;
		
		if (params.length > 1){
			encryptionKey = params[1];
		}
		
		ZoomLoginService zlService = new ZoomLoginService(myProfile);
		//Call service...
		if (encryptionKey == null){
			//GET		
			eKeyResponse = zlService.getEncryptionKey(email);
			if (eKeyResponse != null) {
				eKeyResponse.setEmail(email);
			}
						
		}else{
			//SET
			eKeyResponse = zlService.setEncryptionKey(email, encryptionKey);		
			if (eKeyResponse != null) {
				eKeyResponse.setEmail(email);
				eKeyResponse.setEncryptionKey(encryptionKey);
			}
		}		
		
		return eKeyResponse;
	}
	
	/**
	 * Entrega el resultado del servicio al perfil
	 * 
	 * @param result respuesta del servicio
	 */
	@Override
	protected void onPostExecute(EncryptionKeyResponse result) {		
		// A null reply counts as a network error only when the network check fails; otherwise a
		// failed response is built so the callback gets a non-null result.
		if (result == null) {
			if (!BaseService.checkNetwork(myProfile)) {
				myProfile.onNetworkError();
				return;
			}
			result = new EncryptionKeyResponse();
			result.setSuccess(false);
		}
		
		myProfile.onEncryptionKeyCompleted(result, action);
	}
}
