package la.droid.qr.zapper.remote.tasks;

import android.os.AsyncTask;

import la.droid.qr.MyProfileBase;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.GetMerchantSiteQuestionsResponse;

public class GetMerchantSiteQuestionsTask extends AsyncTask<Integer, Integer, GetMerchantSiteQuestionsResponse> {	
	
	private  MyProfileBase myProfile;
	
	
	public GetMerchantSiteQuestionsTask(MyProfileBase myProfile) {		
		this.myProfile = myProfile;		
	}
	
	/**
	 * Metodo que obtiene las preguntas del sitio del comercio
	 * 
	 * @param params merchantId, siteId, tipo de tarea
	 * @return null |GetMerchantSiteQuestionsResponse
	 */
	@Override
	protected GetMerchantSiteQuestionsResponse doInBackground(Integer... params) {		
		GetMerchantSiteQuestionsResponse msqr;
		
		// The task needs exactly three params, in order: merchantId, siteId, task type. Fewer
		// throws ArrayIndexOutOfBoundsException.
		int merchantId = params[0];
		int siteId = params[1];
		int taskType = params[2];
		
		ZoomLoginService zlService = new ZoomLoginService(myProfile);
		//Call service...
		msqr= zlService.getMerchantSiteQuestions(merchantId,siteId,taskType);
		
		return msqr;
	}
	
	/**
	 * Actualizar la interfaz con las preguntas y respuestas
	 * 
	 * @param result  Conjunto de preguntas y respuestas
	 */
	@Override
	protected void onPostExecute(GetMerchantSiteQuestionsResponse result) {		
		// Any null result is reported as a network error, whatever the real cause.
		if (result == null) {
			myProfile.onNetworkError();			
		}else {
			myProfile.onGetMerchantSiteQuestionsComplete(result.getQuestions());
		}
		
	}
}
