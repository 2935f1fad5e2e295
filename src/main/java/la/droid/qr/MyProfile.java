/*
 * Runs a merchant sign-up, purchase or login session that starts from a colon-separated login
 * string passed in the launching intent. The flow is a chain of asynchronous callbacks:
 * GetMerchantSiteTask loads the site, GetMerchantSiteQuestionsTask and GetQuestionsTask load and
 * build the question UI, and submit validates the answers, saves them and sends them encrypted to
 * the merchant URL. Answers that must be stored encrypted need a Crypt built from a key that
 * EncryptionKeyTask fetches using the profile email, so saving may stop and resume in
 * onEncryptionKeyCompleted. A single ProgressDialog is shared by every step; showDialog and
 * dismissDialog must be paired, and dismissal is delayed so that quick show/hide sequences do not
 * flicker.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import la.droid.qr.comun.Crypt;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.QuestionGroupEnum;
import la.droid.qr.zapper.constant.QuestionTypeEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.qr.zapper.constant.TaskType;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.database.tasks.SaveLoginDataTask;
import la.droid.qr.zapper.facebook.listeners.FacebookAuthorizeDialogListener;
import la.droid.qr.zapper.facebook.listeners.FacebookGetInfoRequestListener;
import la.droid.qr.zapper.facebook.objects.FacebookResponse;
import la.droid.qr.zapper.listeners.OnActionPerformed;
import la.droid.qr.zapper.model.LoginDataModel;
import la.droid.qr.zapper.model.MerchantDataModel;
import la.droid.qr.zapper.model.QuestionGroupModel;
import la.droid.qr.zapper.model.QuestionModel;
import la.droid.qr.zapper.remote.BaseService;
import la.droid.qr.zapper.remote.objects.AnswersList;
import la.droid.qr.zapper.remote.objects.CreateSessionDataResponse;
import la.droid.qr.zapper.remote.objects.EncryptionKeyResponse;
import la.droid.qr.zapper.remote.objects.LoginRequest;
import la.droid.qr.zapper.remote.objects.MerchantSite;
import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;
import la.droid.qr.zapper.remote.objects.NavigationOption;
import la.droid.qr.zapper.remote.objects.NavigationRequest;
import la.droid.qr.zapper.remote.objects.NewQuestion;
import la.droid.qr.zapper.remote.objects.QuestionAnswer;
import la.droid.qr.zapper.remote.objects.RegisterUserResponse;
import la.droid.qr.zapper.remote.tasks.EncryptionKeyTask;
import la.droid.qr.zapper.remote.tasks.GetMerchantSiteQuestionsTask;
import la.droid.qr.zapper.remote.tasks.GetMerchantSiteTask;
import la.droid.qr.zapper.remote.tasks.GetQuestionsTask;
import la.droid.qr.zapper.remote.tasks.RegisterUserTask;
import la.droid.qr.zapper.remote.tasks.SendSessionInfoTask;
import la.droid.qr.zapper.tasks.EncryptTask;
import la.droid.qr.zapper.util.MyProfileUtils;

/**
 * Screen for one merchant session; most fields stay unset until processZoomLoginData has parsed
 * the launch string, so the callbacks below depend on onCreate having run that parse first.
 */
public class MyProfile extends MyProfileBase {
    /**
     * Delays the progress dialog's dismissal by about one second (40 sleeps of 25 ms) on a
     * background thread, so that a showDialog call arriving in that window keeps the dialog open
     * instead of hiding it and showing it again.
     */
    private class HideProgressDialog extends AsyncTask<Void, Void, Void> {

        /**
         * Set by showDialog through interrupt(); it stops the wait early and also stops the
         * dismissal in onPostExecute.
         */
        private boolean wasInterrupted = false;

        public HideProgressDialog() {
        }

        public void interrupt() {
            wasInterrupted = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (dialog) {
                // Checking the flag after each 25 ms sleep means an interrupt takes effect within
                // one step instead of after the full second.
                for (int i = 0; i < 40; i++) {
                    try {
                        Thread.sleep(25);
                        if (wasInterrupted) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is hidden only when no interrupt arrived and no later showDialog asked
            // for it to stay visible; the profile layout is revealed at the same moment, so the
            // form appears when the wait ends.
            if (!wasInterrupted && !dialogmustBeShowing) {
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                }
                try {
                    // Any failure here, for example when the activity's views are already gone, is
                    // ignored so that a late dismissal cannot crash the screen.
                    findViewById(R.id.rel_my_profile).setVisibility(View.VISIBLE);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Checked exception carrying only a message; nothing in this class throws or catches it.
     */
    class InvalidPasswordException extends Exception {
        private static final long serialVersionUID = -6272292805084617351L;

        public InvalidPasswordException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Static reference used by forceFinish to close the running instance from elsewhere; it is set
     * only when a login string was present, and forceFinish clears it.
     */
    private static MyProfile _this;

    private SharedPreferences SETTINGS;
    private ProgressDialog dialog;
    private HideProgressDialog hideProgressDialog;
    /**
     * True while some step has asked for the progress dialog; HideProgressDialog reads it before
     * dismissing, and access is synchronized on the dialog.
     */
    private boolean dialogmustBeShowing = false;
    private Button submitButton;
    private Button facebookLogin;
    private TextView orInButtons;
    private ViewGroup questionsView;
    private List<QuestionGroupModel> questionGroups;
    private List<View> questionViews;
    private SparseArray<SparseArray<QuestionModel>> questionGroupSparseArray;
    private final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    private final AsyncFacebookRunner asyncFB = new AsyncFacebookRunner(facebook);

    private Crypt crypt;
    /**
     * Ids of encrypted questions that the user changed, shared with MyProfileUtils.saveAnswers
     * through getModifiedEncryptedQuestions.
     */
    private Set<Integer> modifiedEncryptedQuestions = new HashSet<Integer>();
    // Set on login
    private int taskId;
    /**
     * taskId selects the flow (login, registration or purchase) and is compared with TaskType ids
     * throughout the class.
     */
    private int siteId;
    private int merchantId;
    private String sessionId;
    private String encryptionKey;
    private String merchantZapperUrl;
    private String siteName;
    private String amount;

    /**
     * One-shot action that saveAnswers runs after a successful save; it receives the saved answers
     * through listAfterSave and is cleared after it runs.
     */
    private OnActionPerformed doAfterSave;
    /**
     * Answers returned by the latest successful save, read by the doAfterSave action that
     * startTask installs.
     */
    private List<QuestionAnswer> listAfterSave;
    private TextView titleBar;
    /**
     * Makes sure the network error toast is shown only once until the next onResume resets it.
     */
    private boolean networkErrorShow = false;
    /**
     * Credentials entered on the login screen, kept as typed so they can be stored once the login
     * is accepted; onSessionInfoSendCompleted clears them after saving.
     */
    private String user;
    private String password;
    /**
     * True when the site asks for a question group for which the privacy settings require a
     * confirmation before sending; set in onGetMerchantSiteQuestionsComplete.
     */
    private boolean isConfirmationRequired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MyProfile", "OnPause");
        setContentView(R.layout.my_profile_3);
        // Se oculta el logo.
        findViewById(R.id.img_titlebar).setVisibility(View.GONE);
        // Seteo los atributos iniciales.
        initObjects();

        String tmp = null;
        
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("la.droid.qr.my_profile.zoom_login") != null) {
            tmp = getIntent().getExtras().getString("la.droid.qr.my_profile.zoom_login");
        }
        // Without a login string there is no session to run, so the profile wizard opens instead
        // and this activity closes with no transition animation.
        if (tmp == null) {
            startActivity(new Intent(MyProfile.this, MyProfileWizard.class));
            finish();
            overridePendingTransition(0, 0);
        } else {
            Util.FlurryAgent_logEvent("ZT_ZapperTechnologies");
            showDialog();
            processZoomLoginData(tmp);
            _this = this;
        }
    }

    /**
     * Once Facebook authorization succeeds, the user's own profile is requested; the listener
     * passes the answer to onFacebookGetInfoComplete.
     */
    @Override
    public void onFacebookAuthorizeComplete() {
        showDialog();
        asyncFB.request("me", new FacebookGetInfoRequestListener(this));
    }

    @Override
    public void onFacebookGetInfoComplete(FacebookResponse response, boolean success) {
        Log.e("dismissDialog", "onFacebookGetInfoComplete");
        dismissDialog();
        // The Facebook login button stays visible only when fetching the profile failed, so the
        // user can try again.
        toggleFacebookButtons(!success);
        updateUserData(response);
    }

    @Override
    public void onFacebookLogoutComplete(boolean success) {
        Log.e("dismissDialog", "onFacebookLogoutComplete");
        dismissDialog();
        toggleFacebookButtons(success);
        if (success) {
            // A successful logout clears the stored token and sets its expiry to 0, so
            // initFacebookStatus will not restore the session.
            SETTINGS.edit().putString("la.droid.qr.nombre_prefs.fb.access_token", null).putLong("la.droid.qr.nombre_prefs.fb.access_expires", 0).commit();
        } else {
            Util.mostrarToast(MyProfile.this, getString(R.string.remover_error));
        }
    }

    /**
     * Update the UI after an async task completes.
     */
    @Override
    public void onAsyncTaskCompleteDismissDialog() {
        Log.e("dismissDialog", "onAsyncTaskCompleteDismissDialog");
        dismissDialog();
    }

    /**
     * Update question list
     */
    @Override
    public void onSaveGetQuestionsDataComplete(List<NewQuestion> result) {
        // Copies the storage and display settings of each returned question onto every loaded
        // question with the same id, in every group, and then builds the question views.
        Log.e("MyProfile", "onSaveGetQuestionsDataComplete");
        QuestionModel question;
        SparseArray<QuestionModel> questionList;
        for (NewQuestion q : result) {
            // The same question id can appear in more than one group, so every group is searched
            // instead of stopping at the first match.
            for (int i = 0; i < questionGroupSparseArray.size(); i++) {
                questionList = questionGroupSparseArray.valueAt(i);
                if ((questionList != null) && questionList.get(q.getId()) != null) {
                    question = questionList.get(q.getId());
                    if (question != null) {
                        question.setDoNotStore(q.isDoNotStore());
                        question.setStoreEncrypted(q.isStoreEncrypted());
                        question.setQuestionDataTypeId(q.getQuestionDataTypeId());
                        question.setQuestionPickerListId(q.getQuestionPickerListId());
                        question.setText(q.getText());
                    }
                }
            }
        }
        // The views are built only here, after the attributes are merged, because the data type
        // and picker list set above decide how each question is drawn.
        initAdapters();
        // This one came from GetQuestionsTask
        Log.e("dismissDialog", "From GetQuestionsTask");
        dismissDialog();
    }

    /**
     * Store the site data and load the site questions
     */
    @Override
    public void onGetMerchantSiteComplete(MerchantSite result) {
        // The merchant URL stored here is where every later encrypted request is sent, so the
        // login, registration and purchase steps all depend on this callback having run.
        siteName = result.getSiteName();
        merchantZapperUrl = result.getSiteZapperTechUrl();

        ZapperDataSource dataSource = new ZapperDataSource(MyProfile.this);
        LoginDataModel loginDataManaged = dataSource.getLoginDataManaged(merchantId, siteId);        
        if (taskId == TaskType.LOGIN.getId()) {
            // For a login task with saved credentials for this merchant and site, the login starts
            // at once and the questions are not loaded; otherwise a login button opens ZlLogin,
            // whose result comes back under request code 101.
            if (loginDataManaged != null) {
                login(loginDataManaged.getUsername(), loginDataManaged.getPassword(), false);
                return;
            }
            
            View loginButton = findViewById(R.id.btn_login);
            loginButton.setVisibility(View.VISIBLE);
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(MyProfile.this, ZlLogin.class);
                    i.putExtra("la.droid.qr.zl.login.merchant", siteName);
                    startActivityForResult(i, 101);
                }
            });
        }

        // Registration and purchase tasks, and login tasks without saved credentials, go on to
        // load the questions the site asks for.
        new GetMerchantSiteQuestionsTask(MyProfile.this).execute(merchantId, siteId, taskId);
    }

    /**
     * Return the questions to build the view
     */
    @Override
    public void onGetMerchantSiteQuestionsComplete(List<MerchantSiteQuestion> result) {
        Log.e("dismissDialog", "onGetMerchantSiteQuestionsComplete");
        // Builds the group map and list from the site's questions, fills in the answers stored in
        // the settings, and then starts the terms check and the question attribute lookup through
        // continueInit.
        MyProfileUtils.buildQuestionGroupSparseArrayAndList(result, questionGroupSparseArray, questionGroups, true);
        MyProfileUtils.loadAnswers(this, questionGroups, SETTINGS);
        continueInit(result);

        // Confirmation is needed when the site requests a personal, address or card group and the
        // matching privacy setting says to prompt for that group.
        isConfirmationRequired = ((containsQuestionGroup(QuestionGroupEnum.PERSONAL.getId())) && MyProfilePrivacy.isPromptPersonal(this))
            || ((containsQuestionGroup(QuestionGroupEnum.ADDRESS.getId())) && MyProfilePrivacy.isPromptAddress(this))
            || ((containsQuestionGroup(QuestionGroupEnum.CARD.getId())) && MyProfilePrivacy.isPromptCards(this));
        // Updating the submit button
        int resource;
        if (isConfirmationRequired) {
            resource = R.string.zapper_submit_info;
        } else if (taskId == TaskType.PURCHASE.getId()) {
            resource = R.string.zapper_pay;
        } else {
            resource = R.string.zapper_sign_up;
        }
        // For a purchase with an amount, the button shows the amount instead of the plain label;
        // spaces become non-breaking, so "10 USD" is shown as "10&nbsp;USD" and stays on one line.
        if (amount != null && taskId == TaskType.PURCHASE.getId()) {
            submitButton.setText(Html.fromHtml(String.format(getResources().getString(R.string.pay_amount), "", TextUtils.htmlEncode(amount).replace(" ", "&nbsp;"))));
        } else {
            submitButton.setText(resource);
        }
        submitButton.setVisibility(View.VISIBLE);
        // initialize facebook connect status
        initFacebookStatus();
    }
    
    /**
     * Linear search of the loaded groups by id; with no groups loaded it returns false.
     */
    private boolean containsQuestionGroup(int id) {
        for (QuestionGroupModel model : questionGroups) {
            if (id == model.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the registration was ok, store the user and pass in database and login.
     */
    @Override
    public void onRegisterUserCompleted(RegisterUserResponse result) {
        // After a successful registration the profile email is used as the username when the
        // server returned a blank one; the credentials are saved for this merchant and site and
        // used at once to log in.
        dismissDialog();
        if (result != null && result.isSuccess()) {
            if (result.getUsername() == null || result.getUsername().trim().length() == 0) {
                result.setUsername(MyProfileUtils.getEmail(questionGroupSparseArray, SETTINGS));
            }

            LoginDataModel loginData = new LoginDataModel();
            loginData.setUsername(result.getUsername());
            loginData.setPassword(result.getPassword());
            loginData.setMerchant(new MerchantDataModel(merchantId, siteId));
            
            // The credentials are saved here directly, so login is called with saveOnSuccess false
            // to avoid a second save after the session reply.
            new SaveLoginDataTask(MyProfile.this).execute(loginData);            
            
            login(result.getUsername(), result.getPassword(), false);
        } else {
            // A null result shows a generic error; otherwise the server's own error message is
            // shown.
            Util.mostrarToast(MyProfile.this, result == null ? getString(R.string.zl_error) : result.getErrorMessage());
        }
    }

    /**
     * Send the encrypted data to the merchant.
     * 
     * @param json
     *            The encrypted request
     * @param merchantZapperUrl
     *            The merchant URL to send the request
     * @param sessionId
     *            The session id of the request
     * @param taskId
     *            The task id of the request
     * @param saveOnSuccess
     *            Indicates if the login data must be stored when the request succeeds
     */
    public void onEncryptDataComplete(String json, String merchantZapperUrl, String sessionId, String taskId, boolean saveOnSuccess) {
        // The dialog is shown again because the send is a separate asynchronous step;
        // saveOnSuccess is passed through so onSessionInfoSendCompleted knows whether to store the
        // credentials.
        showDialog();
        new SendSessionInfoTask(MyProfile.this, saveOnSuccess).execute(merchantZapperUrl, sessionId, json, taskId);
    }

    /**
     * Serializes the credentials to JSON and hands them to EncryptTask with the session key and
     * the login task id; the encrypted request is then sent from onEncryptDataComplete.
     */
    private void login(final String user, String password, boolean saveOnSuccess) {
        showDialog();
        LoginRequest remoteRequest = new LoginRequest(user, password);
        String requestString = new Gson().toJson(remoteRequest);
        new EncryptTask(MyProfile.this).execute(merchantZapperUrl, sessionId, encryptionKey, requestString, TaskType.LOGIN.getId(), saveOnSuccess);
        Util.FlurryAgent_logEvent("ZT_Login");
    }


    /**
     * Finish the flow when completed.
     */
    @Override
    public void onSessionInfoSendCompleted(CreateSessionDataResponse result, boolean saveOnSuccess) {
        Log.e("dismissDialog", "onSessionInfoSendCompleted1");
        // A successful reply with navigation options stores the pending credentials once and
        // offers the options; a successful reply without options ends the flow and returns to the
        // camera.
        if (result.isIsSuccess()) {
            if (result.getNavigationOptions() != null) {
                if (saveOnSuccess && user != null && password != null) {
                    LoginDataModel loginData = new LoginDataModel();
                    loginData.setUsername(user);
                    loginData.setPassword(password);
                    loginData.setMerchant(new MerchantDataModel(merchantId, siteId));
                    new SaveLoginDataTask(MyProfile.this).execute(loginData);
                    // Both fields are cleared after saving, so a later reply cannot store the same
                    // credentials again.
                    user = password = null;
                }
                dismissDialog();
                showNavigation(result.getNavigationOptions());
            } else {
                Util.mostrarToast(this, getString(R.string.thank_you_zl));
                finish();
                goToCamera();
            }
        } else {
            dismissDialog();
            Util.mostrarToast(MyProfile.this, getString(R.string.zl_error));
        }
    }
    
    /**
     * Opens the main scanner activity, marked as an internal launch through the extra; every path
     * that ends the flow calls it right after finish.
     */
    private void goToCamera() {
        Intent i = new Intent(MyProfile.this, QrDroidActivity.class);
        i.putExtra("la.droid.qr.uso_interno", true);
        startActivity(i);
    }

    private void showNavigation(List<NavigationOption> options) {
        // The option texts become the dialog items in the same order, so the clicked index selects
        // the matching option from the list.
        String[] items = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            items[i] = options.get(i).getText();
        }
        // The current session values are copied into final locals so the click listener can use
        // them.
        final String _merchantZapperUrl = merchantZapperUrl;
        final String _sessionId = sessionId;
        final String _encryptionKey = encryptionKey;
        final List<NavigationOption> _options = options;
        new AlertDialog.Builder(MyProfile.this)
                .setTitle(R.string.zoom_login)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                        goToCamera();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        showDialog();
                        // The value of the chosen option is sent as an encrypted navigation
                        // request with the set-location task id and no credential saving;
                        // cancelling the dialog instead leaves the flow.
                        NavigationRequest request = new NavigationRequest(_options.get(item).getValue());
                            
                        new EncryptTask(MyProfile.this).execute(_merchantZapperUrl, _sessionId, _encryptionKey, new Gson().toJson(request), TaskType.SET_LOCATION.getId(), false);
                    }
                }).show();
    }

    /**
     * Set the title and ask for the terms if they weren't agreed yet.
     */
    private void init() {
        titleBar.setText(R.string.my_profile);
        // When the terms were never agreed, ZlTerms is opened under request code 111; a result
        // other than OK makes onActivityResult close the flow.
        if (!SETTINGS.getBoolean("la.droid.qr.nombre_prefs.my_profile.tc_agreed", false)) {
            Intent i = new Intent(this, ZlTerms.class);
            startActivityForResult(i, 111);
        }
    }

    /**
     * Extract the ids from the input.
     * 
     * @param data
     *            The input string
     */
    private void processZoomLoginData(String data) {
        try {
            // Fields are read by position, so "1:22:3:abc:key:10.00" gives taskId 1, merchantId
            // 22, siteId 3, sessionId "abc", encryptionKey "key" and amount "10.00"; a sixth part
            // is optional.
            String[] parts = data.split(":");
            taskId = Integer.parseInt(parts[0]);
            merchantId = Integer.parseInt(parts[1]);
            siteId = Integer.parseInt(parts[2]);
            sessionId = parts[3];
            encryptionKey = parts[4];
            // optional amount
            if (parts.length > 5) {
                amount = parts[5];
            }

            showDialog();
            new GetMerchantSiteTask(MyProfile.this).execute(merchantId, siteId);
        } catch (Exception e) {
            startActivity(new Intent(MyProfile.this, MyProfileWizard.class));
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * The order matters: the terms check runs first, then the listeners are attached, and last the
     * question lookup whose callback builds the views.
     */
    private void continueInit(List<MerchantSiteQuestion> result) {
        // Inicializo el titulo y los terminos.
        init();
        // inicializo los listeners.
        initListeners();
        // Cargo los datos de la base
        initDatabase(result);
    }

    /**
     * Set initial values for more readability.
     */
    private void initObjects() {
        // Questions container
        questionsView = (ViewGroup) findViewById(R.id.my_profile_3_questions);
        // Main button
        submitButton = (Button) findViewById(R.id.my_profile_3_submit_button);
        // Facebook buttons
        facebookLogin = (Button) findViewById(R.id.my_profile_3_fb_login);
        // or...
        orInButtons = (TextView) findViewById(R.id.my_profile_3_or);
        // Title Bar
        titleBar = (TextView) findViewById(R.id.txt_titlebar);
        // Progress dialog initialization
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.zapper_wait));
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling the progress dialog, for example with the back key, abandons the whole
        // session and returns to the camera.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
                goToCamera();
            }
        });
        // Will hold the questions
        questionGroupSparseArray = new SparseArray<SparseArray<QuestionModel>>();
        // questionGroupSparseArray maps group id to a map of question id to question, and
        // questionGroups holds the same groups in a list for ordered walks; both are filled by
        // MyProfileUtils.
        questionGroups = new ArrayList<QuestionGroupModel>();
        // Settings
        SETTINGS = getSharedPreferences("la.droid.qr.nombre_prefs", MODE_PRIVATE);
    }

    /**
     * Add the questions to the UI.
     */
    private void initAdapters() {
        // Resets MyProfileUtils' state before the questions are added, so views built earlier do
        // not carry into this screen.
        MyProfileUtils.initPairsBeforeAddingQuestionsToUi();
        questionViews = MyProfileUtils.addQuestionsToUI(questionGroups, questionsView, null, false, (LinearLayout) findViewById(R.id.lin_bottom_holder));
    }

    /**
     * Add listeners to listening components.
     */
    private void initListeners() {
        facebookLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog();
                    }
                });
                // Asks Facebook for email and birthday access; the listener calls
                // onFacebookAuthorizeComplete, and the activity result must reach
                // facebook.authorizeCallback in onActivityResult.
                facebook.authorize(MyProfile.this, new String[] { "email", "user_birthday" }, new FacebookAuthorizeDialogListener(MyProfile.this, facebook));
            }
        });

        // Submit Button Listener
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Decryption is skipped in this first check, so it can run before an encryption
                // key exists; the complete check happens later in
                // checkRequiredFieldsAnsweredAndStartTask.
                if (checkRequiredFields(true, false)) {
                    // A PIN set in the privacy settings takes priority; otherwise a confirmation
                    // dialog is shown when isConfirmationRequired is true, and only when neither
                    // applies does the submit happen at once.
                    if (MyProfilePrivacy.isPin(MyProfile.this)) {
                        askForPinAndSubmit();
                    } else if (isConfirmationRequired) {
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MyProfile.this);
                        builderSingle.setInverseBackgroundForced(true);
                        
                        final AlertDialog dialog = builderSingle.create();
                        View view = LayoutInflater.from(MyProfile.this).inflate(R.layout.zapper_dialog_confirm, null);
                        Button btnPay = (Button) view.findViewById(R.id.btn_pay);
                        if (taskId == TaskType.PURCHASE.getId()) {
                            btnPay.setText(R.string.zapper_pay);
                            TextView txtMessage = (TextView) view.findViewById(R.id.txt_message); 
							// For a purchase the message names the amount and site in bold; both
							// are HTML-escaped because the text goes through Html.fromHtml.
							txtMessage.setText(Html.fromHtml(String.format(getString(R.string.zapper_pay_confirm_amount), 
								(amount == null ? "" : ("<b>" + TextUtils.htmlEncode(amount).replace(" ", "&nbsp;") + "</b>")), 
								("<b>" + (siteName == null ? null : TextUtils.htmlEncode(siteName)) + "</b>"))));
                        }
                        
                        btnPay.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                submit();
                                dialog.dismiss();
                            }
                        });
                        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        
                        dialog.setView(view, 0, 0, 0, 0);
                        dialog.setCustomTitle(null);
                        dialog.show();
                    } else {
                        submit();
                    }                    
                }
            }
        });
    }
    
    /**
     * Shows a PIN dialog whose OK button submits only after the PIN is verified; a link to the
     * privacy settings closes the dialog and opens that screen.
     */
    private void askForPinAndSubmit() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(MyProfile.this);
        builderSingle.setInverseBackgroundForced(true);

        final AlertDialog dialog = builderSingle.create();
        View view = LayoutInflater.from(MyProfile.this).inflate(R.layout.zapper_dialog_password, null);
        final TextView txtPassword = (TextView) view.findViewById(R.id.txt_password);
        TextView privacySettings = (TextView) view.findViewById(R.id.txt_link);
        privacySettings.setText(Html.fromHtml("<u>" + getString(R.string.zapper_privacy_title) + " >></u>"));
        privacySettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MyProfile.this, MyProfilePrivacy.class));
                dialog.dismiss();
            }
        });
        privacySettings.setVisibility(View.VISIBLE);
        
        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pin = txtPassword.getText().toString().trim();
                if (pin.length() == 0) {
                    Util.mostrarToastShort(MyProfile.this, getString(R.string.crypt_encriptado_error_no));
                } else {
                    try {
                        // The PIN is checked by encrypting a fixed test text with it and comparing
                        // the result with the value stored in the settings; a missing stored value
                        // or an encryption failure also throws here and is reported as a wrong
                        // PIN.
                        if (!SETTINGS.getString("la.droid.qr.nombre_prefs.zt_privacy.test", null).equals(new Crypt(pin).encrypt("aA.bB.cC"))) {
                            throw new Exception();
                        }
                    } catch (Exception e) {
                        Util.mostrarToastShort(MyProfile.this, getString(R.string.crypt_encriptado_error));
                        return;
                    }
                    
                    submit();
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });        
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCustomTitle(null);
        dialog.show();                            
    }
    
    private void submit() {
        // Submitting is split in two steps: this save runs the action, which makes sure a key
        // exists and all fields are valid, and startTask then saves again and sends the answers.
        doAfterSave = new OnActionPerformed() {
            public void onActionPerformed() {
                checkRequiredFieldsAnsweredAndStartTask(true);
            }
        };
        saveAnswers(false, true, true, false);
    }
    
    /**
     * Revisa que no se hayan saltado algunos datos obligatorios
     * 
     * @param showError
     *            Indica si se debe mostrar un mensaje de error al usuario si faltan datos o no
     */
    private void checkRequiredFieldsAnsweredAndStartTask(boolean showError) {
        // Without a Crypt, encrypted answers cannot be checked, so a key is requested first with
        // code 4, and onEncryptionKeyCompleted calls this method again; an invalid email asks the
        // user for one instead.
        if (crypt == null) {
            String email = MyProfileUtils.getEmail(questionGroupSparseArray, SETTINGS);
            // Si el email es valido, se usa para pedir la clave de encriptado
            if (Util.isEmail(email)) {
                showDialog();
                // Si el email ya tiene password, no se envia uno nuevo.
                if (email != null && email.trim().equalsIgnoreCase(SETTINGS.getString("la.droid.qr.nombre_prefs.my_profile.pwd_set", null))) {
                    // When this email already has a password set on the server, only the email is
                    // sent; otherwise a newly generated password is sent with it.
                    new EncryptionKeyTask(MyProfile.this, 4).execute(email);
                } else {
                    new EncryptionKeyTask(MyProfile.this, 4).execute(email, Util.generatePassword(false));
                }
            } else {
                MyProfileUtils.askForEmailAndSave(false, email, MyProfile.this, questionGroups, questionViews, questionGroupSparseArray);
            }
        } else if (checkRequiredFields(showError, true)) {
            startTask();
        }
    }

    /**
     * Checks that all the mandatory fields are filled
     * 
     * @param showError
     *            Indicate if an error is to be shown
     * @param checkDecryption
     *            Indicate if the encrypted items must be decrypted
     * @return true if all the mandatory fields are valid
     */
    private boolean checkRequiredFields(boolean showError, boolean checkDecryption) {
        // Walks every question in group order and returns false at the first failing rule, showing
        // at most that rule's message when showError is true.
        for (QuestionGroupModel group : questionGroups) {
            for (QuestionModel question : group.getQuestions()) {
                if (question.isStoreEncrypted()) {
                    // When decryption is not wanted, an encrypted question that already has an
                    // answer in memory counts as filled without reading the stored value.
                    if (!checkDecryption && question.getAnswer() != null && question.getAnswer().trim().length() > 0) {
                        continue;
                    }

                    // The encrypted setting is looked up by question, group and current page,
                    // falling back to group 0 when no key exists for the real group.
                    String settingKey = SettingsKey.getEncryptedSettingsKey(question.getId(), question.getGroupId(), group.getCurrentPage());
                    if (settingKey == null) {
                        settingKey = SettingsKey.getEncryptedSettingsKey(question.getId(), 0, group.getCurrentPage());
                    }
                    String value = SETTINGS.getString(settingKey, null);
                    if (value != null && value.trim().length() > 0) {
                        try {
                            String clearText = crypt.decrypt(value);
                            if (clearText != null) {
                                question.setAnswer(clearText);
                            }
                        } catch (Exception e) {
                            if (showError) {
                                Util.mostrarToast(MyProfile.this, getText(R.string.zapper_error_no_decrypt));
                                Util.mostrarToast(MyProfile.this, getText(R.string.zapper_error_delete_decrypt));
                            }
                            // A stored value that cannot be decrypted stops the whole check, since
                            // the answer cannot be known; an empty or missing stored value instead
                            // clears the answer.
                            return false;
                        }                        
                    } else {
                        question.setAnswer(null);
                    }
                }

                QuestionTypeEnum questionType = QuestionTypeEnum.getQuestionType(question.getQuestionDataTypeId());
                // Required questions must have a non-empty answer, except those in the terms
                // group; a credit card number must also pass the validity check, and a
                // click-through question must have the answer "true".
                if (question.isRequired()) {
                    // Generic check for fields.
                    if ((question.getAnswer() == null || (question.getAnswer().length() == 0)) && (question.getGroupId() != QuestionGroupEnum.TERMS.getId())) {
                        if (showError) {
                            Util.mostrarToast(MyProfile.this, getString(R.string.zapper_error_required_fields_missing));
                        }
                        return false;
                    }
                    // Checking the Credit card
                    if (question.getId() == QuestionEnum.CREDIT_CARD_NUMBER.getId() && !Util.isCreditCardValid(question.getAnswer())) {
                        if (showError) {
                            Util.mostrarToast(MyProfile.this, getString(R.string.zapper_error_credit_card));
                        }
                        return false;
                    }
                    // Checking the terms and conditions.
                    if (questionType == QuestionTypeEnum.CLICKTHROUGH && Boolean.parseBoolean(question.getAnswer()) != true) {
                        if (showError) {
                            Util.mostrarToast(MyProfile.this, String.format(getString(R.string.zapper_error_required_terms), question.getText()));
                        }
                        return false;
                    }
                }

            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int _keyCode, KeyEvent _event) {
        // The shared library may take the key event first; only keys it does not handle reach the
        // default handling, which also leads to onBackPressed.
        if (QrdLib.handleKeyDown(this, _keyCode, _event)) {
            return true;
        }
        return super.onKeyDown(_keyCode, _event);
    }

    /**
     * Save the answers and send them according to the task type.
     */
    private void startTask() {
        Util.FlurryAgent_logEvent("ZT_Submit");
        // The dialog is shown through runOnUiThread because this method can run from a task
        // callback.
        runOnUiThread(new Runnable() {
            public void run() {
                showDialog();
            }
        });
        doAfterSave = new OnActionPerformed() {
            public void onActionPerformed() {

                // Registration sends the saved answers with a newly generated password to
                // RegisterUserTask, whose result comes back in onRegisterUserCompleted; a purchase
                // wraps the answers in an AnswersList and sends them encrypted with the purchase
                // task id; other task types send nothing.
                if (taskId == TaskType.REGISTRATION.getId()) {
                    new RegisterUserTask(MyProfile.this).execute(sessionId, Util.generatePassword(true), listAfterSave, merchantZapperUrl);
                } else if (taskId == TaskType.PURCHASE.getId()) {
                    AnswersList answersList = new AnswersList();
                    answersList.setAnswers(listAfterSave);

                    new EncryptTask(MyProfile.this).execute(merchantZapperUrl, sessionId, encryptionKey, new Gson().toJson(answersList), TaskType.PURCHASE.getId(), false);
                }
            }
        };
        saveAnswers(false, true, true, false);
    }

    /**
     * Initializes the facebook connect functionality
     */
    private void initFacebookStatus() {
        // Restores the stored token and expiry, skipping each when it is missing (null or 0), so
        // the Facebook login button is shown only when no valid session results.
        String access_token = SETTINGS.getString("la.droid.qr.nombre_prefs.fb.access_token", null);
        long expires = SETTINGS.getLong("la.droid.qr.nombre_prefs.fb.access_expires", 0);

        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }

        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }

        toggleFacebookButtons(!facebook.isSessionValid());
    }

    private void initDatabase(List<MerchantSiteQuestion> result) {
        // GetQuestionsTask receives the site's question list, and its result comes back in
        // onSaveGetQuestionsDataComplete, which also dismisses this dialog.
        showDialog();
        new GetQuestionsTask(MyProfile.this, result).execute();
    }

    /**
     * Toggle the facebook buttons
     * 
     * @param show
     *            Indicates if the login button is shown
     */
    private void toggleFacebookButtons(final boolean show) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The Facebook button is only for login tasks, and the "or" label between buttons
                // is hidden once credentials were entered on the login screen.
                facebookLogin.setVisibility((show && taskId == TaskType.LOGIN.getId()) ? View.VISIBLE : View.GONE);
                if (show && taskId == TaskType.LOGIN.getId() && user == null) {
                    orInButtons.setVisibility(View.VISIBLE);
                } else {
                    orInButtons.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Updates the user's data using the facebook information
     * 
     * @param response
     *            The facebook user information
     */
    private void updateUserData(FacebookResponse response) {
        // Fills name, username and birthday from Facebook into the questions and settings; the
        // Facebook email is used only when the profile has no email yet.
        if (response != null) {
            MyProfileUtils.updateDetailWithFacebookValue(response.getFirstName(), QuestionEnum.FIRSTNAME, questionGroups, questionViews, SETTINGS);
            MyProfileUtils.updateDetailWithFacebookValue(response.getLastName(), QuestionEnum.LASTNAME, questionGroups, questionViews, SETTINGS);
            MyProfileUtils.updateDetailWithFacebookValue(response.getUsername(), QuestionEnum.PREFERRED_USERNAME, questionGroups, questionViews, SETTINGS);
            MyProfileUtils.updateDetailWithFacebookValue(response.getBirthday(), QuestionEnum.DATE_OF_BIRTH, questionGroups, questionViews, SETTINGS);
            if (MyProfileUtils.getEmail(questionGroupSparseArray, SETTINGS) == null) {
                MyProfileUtils.updateDetailWithFacebookValue(response.getEmail(), QuestionEnum.EMAIL, questionGroups, questionViews, SETTINGS);
            }
        }
    }

    /**
     * Save the data when it changes and is on the correct status. It also can ask for the email
     * 
     * @param backPressed
     *            does a back action when completed
     * @param force
     *            Force to ask for email if not valid
     * @param canCallEncryptionKeyTask
     *            indicates if it can call the encryption key task
     */
    @Override
    public void saveAnswers(final boolean backPressed, final boolean force, final boolean canCallEncryptionKeyTask, final boolean callRegisterData) {
        // Handles both user saves and quiet saves: with force an invalid email is requested from
        // the user, without a Crypt a key is requested when allowed, and with a Crypt the answers
        // are saved at once.
        Log.e("MyProfile", "saveAnswers");
        List<QuestionAnswer> toSend = null;
        String email = MyProfileUtils.getEmail(questionGroupSparseArray, SETTINGS);
        // Without force an invalid email does not stop the save, so onPause and onBackPressed can
        // still store answers.
        if (!Util.isEmail(email) && force) {
            MyProfileUtils.askForEmailAndSave(backPressed, email, MyProfile.this, questionGroups, null, questionGroupSparseArray);
        } else if (crypt == null && canCallEncryptionKeyTask) {
            Log.e("MyProfile", "1");
            if (force) {
                showDialog();
            }
            // The key request code is 2 when leaving through back and 1 otherwise, so
            // onEncryptionKeyCompleted knows whether to save again and leave or save again and
            // stay.
            if (email != null && email.trim().equalsIgnoreCase(SETTINGS.getString("la.droid.qr.nombre_prefs.my_profile.pwd_set", null))) {
                new EncryptionKeyTask(MyProfile.this, backPressed ? 2 : 1).execute(email);
            } else if (email != null) {
                new EncryptionKeyTask(MyProfile.this, backPressed ? 2 : 1).execute(
                        email, Util.generatePassword(false));
            } else {
                // Without an email no key can be requested, so the answers are saved without a crypt.
                toSend = MyProfileUtils.saveAnswers(this, questionGroups, SETTINGS, null, modifiedEncryptedQuestions, true, false);
                if (backPressed) {
                    finish();
                    goToCamera();
                }
            }
        } else if (crypt != null) {
            Log.e("MyProfile", "2");
            // With a Crypt available, encrypted answers are stored encrypted, and the returned
            // list is what is sent to the merchant.
            toSend = MyProfileUtils.saveAnswers(this, questionGroups, SETTINGS, crypt, modifiedEncryptedQuestions, true, false);
            if (backPressed) {
                finish();
                goToCamera();
            }
        }
        // The pending action runs only after a save that returned answers; a save that waits for a
        // key leaves it in place for the repeated save in onEncryptionKeyCompleted.
        if (toSend != null && doAfterSave != null) {
            listAfterSave = toSend;
            doAfterSave.onActionPerformed();
            // Cleared after the call, so an action installed inside the callback (as startTask
            // does) must have run in its nested saveAnswers, or it is dropped here.
            doAfterSave = null;
        }
    }

    /**
     * Handle the activity results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the Facebook SDK so it can finish an authorization started
        // from the login button.
        facebook.authorizeCallback(requestCode, resultCode, data);
        dismissDialog();
        // Request 101 returns credentials from ZlLogin; they are kept as typed for saving, and the
        // login runs only when both are non-blank.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            String user = data.getExtras().getString("la.droid.qr.zl.login.user");
            String password = data.getExtras().getString("la.droid.qr.zl.login.password");
            this.user = user;
            this.password = password;            
            if (user != null && user.trim().length() > 0 && password != null && password.trim().length() > 0) {
                // The password is encrypted with a Crypt built from the user and merchant id
                // before it is sent; if that fails, the password is sent as typed.
                Crypt crypt = new Crypt(user, merchantId);
                try {
                    password = crypt.encrypt(password);
                } catch (Exception e) {                    
                }
                login(user, password, true);
            }
        } else if (requestCode == 111 && resultCode != RESULT_OK) {
            // Request 111 is the terms screen; any result other than OK means the terms were not
            // accepted, so the flow ends and returns to the camera.
            Util.mostrarToast(this, getString(R.string.zl_help_4));
            finish();
            goToCamera();
        }
    }

    /**
     * Save the answers and go back to the camera.
     */
    @Override
    public void onBackPressed() {
        // Back saves without asking for an email; the save path itself finishes and returns to the
        // camera, either at once or after the key request.
        saveAnswers(true, false, true, false);
    }

    @Override
    public Set<Integer> getModifiedEncryptedQuestions() {
        // Returns the live set, not a copy, so changes made by MyProfileUtils are seen here.
        return modifiedEncryptedQuestions;
    }
    
    @Override
    public void onPause() {
        super.onPause();
        dismissDialog();
        Log.e("MyProfile", "OnPause");
        // Answers are saved quietly each time the screen is left, without force, so no email
        // prompt appears while pausing.
        saveAnswers(false, false, true, false);
        Log.e("onPause", "onSessionInfoSendCompleted");
    }

    /**
     * On resume Actions
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("MyProfile", "OnResume");
        // Resetting the flag lets one network error toast show again after the screen returns.
        networkErrorShow = false;
        // Revisar que el email se haya actualizado
        String email = SETTINGS.getString(SettingsKey.getSettingsKey(QuestionEnum.EMAIL.getId(), QuestionGroupEnum.PERSONAL.getId()), null);
        // When the settings hold a valid email but the loaded questions do not, for example after
        // the email was entered on another screen, the email is written into the views and into
        // the personal group, creating the group and the email question as needed.
        if (Util.isEmail(email) && !Util.isEmail(MyProfileUtils.getEmail(questionGroupSparseArray, SETTINGS))) {
            Log.e("MyProfile", "Updating email");
            try {
                MyProfileUtils.updateDetailWithFacebookValue(email, QuestionEnum.EMAIL, questionGroups, questionViews, getSharedPreferences("la.droid.qr.nombre_prefs", MODE_PRIVATE));
                if (questionGroupSparseArray.get(QuestionGroupEnum.PERSONAL.getId()) == null) {
                    questionGroupSparseArray.put(QuestionGroupEnum.PERSONAL.getId(), new SparseArray<QuestionModel>());
                }
                QuestionModel questionEmail = questionGroupSparseArray.get(QuestionGroupEnum.PERSONAL.getId()).get(QuestionEnum.EMAIL.getId());
                if (questionEmail == null) {
                    questionEmail = new QuestionModel();
                    questionEmail.setId(QuestionEnum.EMAIL.getId());
                }
                questionEmail.setAnswer(email);
                questionGroupSparseArray.get(QuestionGroupEnum.PERSONAL.getId()).put(QuestionEnum.EMAIL.getId(), questionEmail);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param result remote result
     * @param where 1 = save, 2 = save and go back, 4 = check the required fields and start the task
     */
    @Override
    public void onEncryptionKeyCompleted(EncryptionKeyResponse result, int where) {
        // A returned key is remembered by storing the email it was issued for, so later requests
        // for the same email send no new password; the key then builds the Crypt used by all
        // encrypted answers.
        if (result != null && result.getEncryptionKey() != null) {
            SETTINGS.edit().putString("la.droid.qr.nombre_prefs.my_profile.pwd_set", result.getEmail()).commit();
            crypt = new Crypt(result.getEncryptionKey());
            Log.e("onPause", "onEncryption1");
        } else if (where == 2) {
            Log.e("onPause", "onEncryption2");
            finish();
            goToCamera();
        }
        // Each code resumes the step that asked for the key; the saves pass false for
        // canCallEncryptionKeyTask so a missing key cannot start another request from here.
        switch (where) {
            case 1:
                saveAnswers(false, false, false, false);
                break;
            case 2:
                saveAnswers(true, false, false, false);
                break;
            case 4:
                checkRequiredFieldsAnsweredAndStartTask(true);
                break;
        }
    }

    /**
     * Does nothing while the activity is finishing or the dialog is already up; otherwise marks
     * the dialog as required and interrupts any pending delayed hide before showing it.
     */
    private void showDialog() {
        if (!isFinishing()) {
            if (dialog != null && !dialog.isShowing()) {
                synchronized (dialog) {
                    dialogmustBeShowing = true;
                }
                // Interrupting the pending hide, together with the flag above, keeps the
                // HideProgressDialog already running from closing the dialog just shown.
                if (hideProgressDialog != null) {
                    hideProgressDialog.interrupt();
                }
                try {
                    Log.e("MyProfile", "ShowDialog");
                    dialog.show();
                } catch (Exception e) {
                }
            }
        }
    }

    private void dismissDialog() {
        try {
            // Hiding is not done here; the flag is cleared and a new HideProgressDialog dismisses
            // after about one second unless showDialog runs first.
            synchronized (dialog) {
                dialogmustBeShowing = false;
            }
            // Each call starts a new delayed hide and keeps only the latest in the field, so
            // showDialog can interrupt only that one.
            hideProgressDialog = new HideProgressDialog();
            hideProgressDialog.execute();
        } catch (Exception e) {
        }
    }

    @Override
    public void onNetworkError() {
        Log.e("onPause", "onNetworkError");        
        // The generic error is shown once per resume, with a hint to check the connection when
        // there is none; the session always ends and returns to the camera.
        if (!networkErrorShow) {
            Util.mostrarToast(MyProfile.this, getString(R.string.zl_error));
            if (!BaseService.checkNetwork(this)) {
                Util.mostrarToast(MyProfile.this, getString(R.string.check_internet));
            }
            networkErrorShow = true;            
        } 
        finish();
        goToCamera();
    }

    @Override
    public List<QuestionGroupModel> getQuestionGroups() {
        return questionGroups;
    }

    /**
     * Closes the instance stored in _this, if any, and clears the reference; any failure while
     * finishing is ignored.
     */
    public static void forceFinish() {
        if (_this != null) {
            try {
                _this.finish();
                _this = null;
            } catch (Exception e) {

            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // An analytics session is started in onStart and ended in onStop, so it spans the time the
        // screen is visible.
        Util.FlurryAgent_onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Util.FlurryAgent_onEndSession(this);
    }


}
