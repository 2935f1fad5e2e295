package la.droid.qr.zapper.remote.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import la.droid.qr.MyProfileWizard;
import la.droid.qr.R;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.model.QuestionModel;
import la.droid.qr.zapper.remote.ZoomLoginService;
import la.droid.qr.zapper.remote.objects.UserProfileExist;
import la.droid.qr.zapper.util.MyProfileUtils;

/**
 * Clase que realiza proceso def preguntar al usuario si desea restaurar
 * su cuenta a partir del numero de telefono
 * 
 *
 */
public class AskRestoreProfileTask  extends AsyncTask<Void, Void, Boolean>{
	
	/**
	 * Key guardar valor en shared settings para indicar si se ejecuto o no
	 * la restauracion de cuenta	
	 */
	public static final String PREF_ALREADY_RESTORED = "la.droid.qr.pref.my_profile_restored";//Booleano
	
	/**
	 * The task fetches the profile, then shows a dialog that may start DoRestoreProfileTask, which
	 * calls back into this object.
	 */
	private  MyProfileWizard activity;
	private String msisdn;
	private SharedPreferences settings;
	private ZoomLoginService zlService;
	private  SparseArray<SparseArray<QuestionModel>> questions;
	
	/**
	 * Constructor 
	 * @param activity
	 * @param questions
	 */
	public AskRestoreProfileTask(MyProfileWizard activity, SparseArray<SparseArray<QuestionModel>> questions) {		
		this.activity = activity;
		this.questions = questions;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		// These settings are kept on the task so that setAlreadyRestored can write to them later.
		settings = activity.getSharedPreferences("la.droid.qr.nombre_prefs", 0);
		
		// Once the flag is set, whether by cancelling or by a successful restore, no lookup is
		// made again.
		boolean alreadyRestored = settings.getBoolean(PREF_ALREADY_RESTORED, false);		
		if (!alreadyRestored){
			msisdn = MyProfileUtils.getPersonalInformation(QuestionEnum.PHONE_NUMBER.getId() ,this.questions, settings);
			// Numbers shorter than five characters are not sent to the service.
			if (msisdn != null && msisdn.length() >= 5) {
				
				//Eliminando el signo "+" del numero de telefono
				msisdn = msisdn.replace("+", "");
				
				//Call service...
				zlService = new ZoomLoginService(activity);
				// The ZoomLoginService created here is reused by the restore task started from the
				// dialog.
				UserProfileExist userProfilExist =  zlService.doesUserProfileExist(msisdn,true);
				// The dialog is shown only when the profile exists and the service reports that a
				// one-time password was generated for it.
				if (userProfilExist != null && userProfilExist.isSuccess() 
						&& userProfilExist.isProfileExist() && userProfilExist.isOtpGenerated()){
					result = true;
				}
			}					
		}	
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);	
		if (result){//Si se verifico que si existe el perfil...
			showDialog();			
		}		
	}
	
	/**
	 * Metodo que muestra dialogo para capturar el OTP
	 */
	public void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);		
		
		builder.setTitle(R.string.restore_my_profile);
		ScrollView myDialogView = (ScrollView) LayoutInflater.from(activity).inflate(R.layout.zapper_restore_profile_dialog, null);		
		TextView txtMsg = (TextView) myDialogView.findViewById(R.id.txt_message);
		
		// The resource marks the phone slot with "X", which is turned into a format placeholder;
		// any other "X" in the text would be replaced too.
		String message = activity.getString(R.string.restore_my_profile_full).replace("X", "%1$s");
		txtMsg.setText(String.format(message, "+" + msisdn));
		
		EditText txtOtp = (EditText) myDialogView.findViewById(R.id.txt_otp);
		
		builder.setView(myDialogView);
		
		builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {		
				// Cancelling marks the restore as done, so the user is never asked again.
				setAlreadyRestored();
			}
		});
		
		builder.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {		
				// The OTP is trimmed before the restore task runs, so whitespace-only input counts
				// as empty there.
				DoRestoreProfileTask restoreTask = new DoRestoreProfileTask(activity, zlService, msisdn,txtOtp.getText().toString().trim(), AskRestoreProfileTask.this);
				restoreTask.execute();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}	
	
	/**
	 * Metodo que marca en shared settings q se intento restaurar
	 */
	public void setAlreadyRestored(){
		settings.edit().putBoolean(PREF_ALREADY_RESTORED, true).commit();
	}
	
}
