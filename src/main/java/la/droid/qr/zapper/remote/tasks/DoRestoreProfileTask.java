/*
 * Runs the second half of the profile restore: it sends the phone number and the one-time code the
 * user typed to ZoomLoginService and, on success, writes the returned profile to local storage.
 * AskRestoreProfileTask creates it from its dialog and passes itself in, so this task can reopen
 * that dialog for an empty or rejected code, or mark the restore as done. doInBackground picks one
 * of three result codes and onPostExecute acts on it. restoreProfile runs on the background thread
 * and stores the GUID, the logins in ZapperDataSource and the answers in shared preferences.
 */
package la.droid.qr.zapper.remote.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import la.droid.qr.MyProfileWizard;
import la.droid.qr.R;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.QuestionGroupEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.ProfileLogin;
import la.droid.qr.zapper.remote.objects.RestoreUserProfile;
import la.droid.qr.zapper.remote.objects.UserProfileGroup;
import la.droid.qr.zapper.remote.objects.UserProfileQuestion;
import la.droid.qr.zapper.remote.objects.UserProfileSubGroup;
import la.droid.qr.zapper.util.MyProfileUtils;

/**
 * Clase que restaura el perfil a partir del telefono & OPT
 * @see AskRestoreProfileTask
 *
 */
public class DoRestoreProfileTask  extends AsyncTask<Void, Void, Integer>{
	
	/** No hacer nada */
	private static final int RESULT_NOTHING = 0;
	
	/** Re mostrar dialogo */
	private static final int RESULT_RESHOW_DIALOG = 1;
	
	/** Se restauro exitosamente */
	private static final int RESULT_RELOAD = 2;
	
	private MyProfileWizard activity;
	private ZoomLoginService zlService;
	private AskRestoreProfileTask askRestoreProfileTask;
	private String msisdn;
	private String otp;
	/**
	 * Message toasted when the dialog is reopened; set in doInBackground and read in
	 * onPostExecute.
	 */
	private String error;
	/**
	 * Service reply kept so restoreProfile can read it after doInBackground has checked it.
	 */
	private RestoreUserProfile restoreUserProfile;
	
	/**
	 * Constructor
	 * @param activity Activity
	 * @param zlService Servicio
	 * @param msisdn Telefono
	 * @param otp OPT
	 */
	public DoRestoreProfileTask(MyProfileWizard activity, ZoomLoginService zlService, String msisdn, String otp, 
			AskRestoreProfileTask askRestoreProfileTask) {		
		this.activity = activity;
		this.zlService = zlService;
		this.msisdn = msisdn;
		this.otp = otp;
		this.askRestoreProfileTask = askRestoreProfileTask;
	}	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();		
		// Paired with dismissDialog in onPostExecute, which runs for every result code.
		activity.showDialog();
		
	}
	
	@Override
	protected Integer doInBackground(Void... params) {		
		int result = RESULT_NOTHING;
		// An empty code skips the service call; the caller trims the input first, so a code of
		// only spaces also lands here.
		if (otp.length() == 0){//No ingresó OTP...
			error = activity.getString(R.string.restore_verify_error);
			result = RESULT_RESHOW_DIALOG;
			return Integer.valueOf(result);				
		}
		
		restoreUserProfile = zlService.restoreUserProfile(msisdn, otp);
		// A null reply, or a failure with a null or blank message, counts as no valid answer and
		// gives RESULT_NOTHING, so the dialog is not reopened. A failure that carries a message
		// gives RESULT_RESHOW_DIALOG with that message.
		if (restoreUserProfile == null || 
				(!restoreUserProfile.isSuccess() &&
					(restoreUserProfile.getErrorMessage() == null || restoreUserProfile.getErrorMessage().trim().length() == 0))){
			
			//Sin respuesta valida del servicio
			Util.mostrarToast(activity, activity.getString(R.string.zl_error));
			result = RESULT_NOTHING;						
		
		}else{
			
			if (restoreUserProfile.isSuccess()){//Fue un exito!
				restoreProfile();			
				result = RESULT_RELOAD;
				
			}else{//el zapper lo refuto
				error = restoreUserProfile.getErrorMessage();
				result = RESULT_RESHOW_DIALOG;
			}
			
		}		
		
		return Integer.valueOf(result);
	}
	
	/**
	 * Metodo que almacena el perfil en el settings, BD
	 */
	private void restoreProfile(){
		//Restaurar los datos...		
		MyProfileUtils.setGUID(activity, restoreUserProfile.getGuid());//Obtengo el nuevo GUID

		//Guardar los logins
		if (restoreUserProfile.getLogins() != null && restoreUserProfile.getLogins().size() > 0){
			// The data source is opened only when there is at least one login, and closed after
			// all of them are written.
			ZapperDataSource zapperDs = new ZapperDataSource(activity);
			zapperDs.open();
			for (ProfileLogin login: restoreUserProfile.getLogins()){
				zapperDs.createLoginData(login.getMerchantId(), login.getSiteId(), login.getPassword(), login.getUsername());	
			}			
			zapperDs.close();
		}

		//Guardar el settings...		
		SharedPreferences.Editor editor = activity.getSharedPreferences("la.droid.qr.nombre_prefs", 0).edit();
		
		if (restoreUserProfile.getUserProfile() != null && restoreUserProfile.getUserProfile().size() > 0){
			
			// Each answer key is built from the question id, the group id and the subgroup index.
			for (UserProfileGroup group: restoreUserProfile.getUserProfile()){
				for (UserProfileSubGroup subgroup: group.getQuestionSubgroups()){
					for (UserProfileQuestion question: subgroup.getQuestions()){						
						//Verificar que son números los ENCRYPT DB
						if ((question.getQuestionId() == QuestionEnum.CREDIT_CARD_CVC.getId() 
								|| question.getQuestionId() == QuestionEnum.CREDIT_CARD_NUMBER.getId()) &&
								!Util.isDigits(question.getAnswer())){
							
							//NO es un numero...							
							editor.putString(SettingsKey.getEncryptedSettingsKey(question.getQuestionId(), group.getQuestionGroupId(), subgroup.getSubgroupIndex()), question.getAnswer());
							editor.putString(SettingsKey.getObfuscatedSettingsKey(question.getQuestionId(), group.getQuestionGroupId(), subgroup.getSubgroupIndex()), "****");							
							
						}else{
							//es un numero
							editor.putString(SettingsKey.getSettingsKey(question.getQuestionId(), group.getQuestionGroupId(), subgroup.getSubgroupIndex()), question.getAnswer());
						}
						
					}	
					
					// The alias key has no subgroup index, so when several card subgroups carry an
					// alias the last one written is the one kept.
					if (group.getQuestionGroupId() == QuestionGroupEnum.CARD.getId() && subgroup.getAlias() != null && subgroup.getAlias().trim().length() > 0){
						editor.putString(SettingsKey.getSettingsKey(QuestionEnum.CREDIT_CARD_ALIAS.getId(), group.getQuestionGroupId()), subgroup.getAlias());
					}
					
					if(subgroup.isDefault()){
						SettingsKey.getSettingsDefaultPage(subgroup.getSubgroupIndex());
					}
				}					
			}				
		}				
		//Latest step
		editor.putInt("la.droid.qr.nombre_prefs.my_profile.latest_step_wiz", 4);
		
		// Nothing reaches the preferences until this single commit, which also records wizard step
		// 4.
		editor.commit();		
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		activity.dismissDialog();
		super.onPostExecute(result);
		
		// RESULT_NOTHING has no case, so for it only dismissDialog runs.
		switch (result) {
		case RESULT_RESHOW_DIALOG:
			if (error != null){
				Util.mostrarToast(activity, error);
			}
			//Re mostrar el dialogo...
			askRestoreProfileTask.showDialog();			
			break;
		case RESULT_RELOAD:
			// Setting the flag makes a later AskRestoreProfileTask skip the profile check in its
			// doInBackground.
			askRestoreProfileTask.setAlreadyRestored();
			Util.mostrarToast(activity, activity.getString(R.string.restore_done));
			activity.finish();
			break;
		} 
	}	
}
