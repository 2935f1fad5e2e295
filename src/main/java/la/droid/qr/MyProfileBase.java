/*
 * Declares the callbacks that Facebook listeners and server tasks call on the profile, merchant
 * and payment screens. Those helpers can then hold a MyProfileBase and report back without knowing
 * which concrete screen they serve. Each completion has its own method carrying the parsed server
 * object, and network failures arrive through onNetworkError. Subclasses also expose their
 * question groups and the set of edited encrypted questions, so helpers can read the answers being
 * saved. How a subclass resumes after each callback is left entirely to it; this class holds no
 * state.
 */
package la.droid.qr;

import android.app.Activity;

import java.util.List;
import java.util.Set;

import la.droid.qr.zapper.facebook.objects.FacebookResponse;
import la.droid.qr.zapper.model.QuestionGroupModel;
import la.droid.qr.zapper.remote.objects.CreateSessionDataResponse;
import la.droid.qr.zapper.remote.objects.EncryptionKeyResponse;
import la.droid.qr.zapper.remote.objects.MerchantSite;
import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;
import la.droid.qr.zapper.remote.objects.NewQuestion;
import la.droid.qr.zapper.remote.objects.RegisterUserResponse;

/**
 * Base of the profile, merchant and payment screens: the callbacks their Facebook listeners and
 * server tasks report to, and the answers they keep.
 */
public abstract class MyProfileBase extends Activity {

	public abstract void onFacebookAuthorizeComplete();

	public abstract void onFacebookGetInfoComplete(FacebookResponse response, boolean success);

	public abstract void onFacebookLogoutComplete(boolean success);

	public abstract void onAsyncTaskCompleteDismissDialog();

	public abstract void onSaveGetQuestionsDataComplete(List<NewQuestion> result);

	public abstract void onGetMerchantSiteComplete(MerchantSite site);

	public abstract void onGetMerchantSiteQuestionsComplete(List<MerchantSiteQuestion> questions);

	public abstract void onRegisterUserCompleted(RegisterUserResponse response);

	public abstract void onSessionInfoSendCompleted(CreateSessionDataResponse response, boolean saveOnSuccess);

	public abstract void onEncryptionKeyCompleted(EncryptionKeyResponse response, int action);

	public abstract void onNetworkError();

	/**
	 * Saves the answers on screen; an encrypted answer needs the key the server keeps for the
	 * user's e-mail, so this may ask for the e-mail or the key first.
	 */
	public abstract void saveAnswers(boolean backPressed, boolean force, boolean canCallEncryptionKeyTask, boolean callRegisterData);

	/** Ids of the encrypted questions edited since they were last saved. */
	public abstract Set<Integer> getModifiedEncryptedQuestions();

	public abstract List<QuestionGroupModel> getQuestionGroups();
}
