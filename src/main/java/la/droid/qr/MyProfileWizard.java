/*
 * Runs a five-step profile wizard: step 0 offers Facebook sign-in, steps 1 to 3 show one question
 * group each, and step 4 is a summary with links back to those steps, to linked sites and to
 * privacy settings. onCreate wires the views, restores the step and starts
 * GetMyProfileQuestionsTask. Its callback builds the question groups and loads stored answers,
 * then starts GetQuestionsTask, whose callback merges server question settings and creates the
 * question views. The shared field currentStep is changed by clicks and callbacks, and
 * updateProgressViews redraws it each time. Answers are saved on pause and on back through
 * saveAnswers, which may first fetch an encryption key asynchronously and then re-enter itself
 * from onEncryptionKeyCompleted.
 */
package la.droid.qr;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import la.droid.qr.comun.Crypt;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.QuestionGroupEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.facebook.listeners.FacebookAuthorizeDialogListener;
import la.droid.qr.zapper.facebook.listeners.FacebookGetInfoRequestListener;
import la.droid.qr.zapper.facebook.listeners.FacebookLogoutRequestListerner;
import la.droid.qr.zapper.facebook.objects.FacebookResponse;
import la.droid.qr.zapper.model.MyProfileStep;
import la.droid.qr.zapper.model.QuestionGroupModel;
import la.droid.qr.zapper.model.QuestionModel;
import la.droid.qr.zapper.remote.BaseService;
import la.droid.qr.zapper.remote.objects.CreateSessionDataResponse;
import la.droid.qr.zapper.remote.objects.EncryptionKeyResponse;
import la.droid.qr.zapper.remote.objects.MerchantSite;
import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;
import la.droid.qr.zapper.remote.objects.NewQuestion;
import la.droid.qr.zapper.remote.objects.QuestionAnswer;
import la.droid.qr.zapper.remote.objects.RegisterUserResponse;
import la.droid.qr.zapper.remote.tasks.EncryptionKeyTask;
import la.droid.qr.zapper.remote.tasks.GetQuestionsTask;
import la.droid.qr.zapper.tasks.GetMyProfileQuestionsTask;
import la.droid.qr.zapper.tasks.RegisterUserDetails;
import la.droid.qr.zapper.util.MyProfileUtils;

@SuppressWarnings("deprecation")
public class MyProfileWizard extends MyProfileBase implements View.OnClickListener {

	/**
	 * Holds the highest step index reached. updateProgressViews only ever raises it, and on a
	 * normal launch it is clamped to NUMBER_STEPS - 1 before use.
	 */
	public static final String PREF_LATEST_STEP = "la.droid.qr.nombre_prefs.my_profile.latest_step_wiz";
	/**
	 * When the launch intent carries this extra with any value other than -1, the wizard opens at
	 * that step in single-step mode.
	 */
	public static final String PARAM_STEP = "la.droid.qr.my_profile.step";
	/**
	 * Read only in single-step mode at step 2; a value above 0 is handed to the CARD group as the
	 * page to open.
	 */
	public static final String PARAM_STEP_PAGE = "la.droid.qr.my_profile.step.page";
	/**
	 * Set at the end of onCreate so the static forceFinish can close the open wizard; only
	 * forceFinish clears it.
	 */
	private static MyProfileWizard instance;

	private SharedPreferences SETTINGS;

	private LinearLayout initialFacebookArea;

	private ProgressBar progressBar;
	private TextView progressPercentageText;
	private TextView progressTitle;
	private TextView progressSubText;
	private RelativeLayout myProfileStepFacebook;
	private RelativeLayout myProfileStep2;
	private RelativeLayout myProfileStep3;
	private TextView myProfileStep3Text;
	private RelativeLayout myProfileStep4;
	private TextView myProfileStep4Text;
	private RelativeLayout myProfileSites;
	private LinearLayout buttonsHolder;
	private Button previousStep;
	private Button nextStep;

	private LinearLayout whiteHolder;

	private LinearLayout myProfileStepHolder;

	private LinearLayout progressStepTextHolder;

	private TextView stepProgressTitle;

	private TextView stepProgressText;

	private ViewGroup questionsView;

	// Dialog
	private ProgressDialog dialog;

	// Facebook
	private final Facebook facebook;
	private final AsyncFacebookRunner asyncFB;

	private Crypt crypt;

	/**
	 * Null until onSaveGetQuestionsDataComplete builds the question views; it is passed as is to
	 * updateDetailWithFacebookValue.
	 */
	private List<View> questionViews;

	// Controle step
	private int currentStep;

	/**
	 * Filled by buildQuestionGroupSparseArrayAndList together with the next field, which maps
	 * group id to a map of question id to model.
	 */
	private List<QuestionGroupModel> questionGroups;
	private SparseArray<SparseArray<QuestionModel>> questionGroupSparseArray;

	// Criptografia
	private Set<Integer> modifiedEncryptedQuestions;

	// Progress
	private ImageView[] progressLines;
	/**
	 * One MyProfileStep per index 0 to 4. Each supplies the drawables, texts, button state and
	 * question group id shown for its step.
	 */
	private List<MyProfileStep> steps;

	/**
	 * Reset on every resume, so the error toasts appear at most once per resume; onNetworkError
	 * still finishes every time.
	 */
	boolean networkErrorShow;
	/**
	 * True when the intent picked a step. Back is then hidden, the next button reads as done, and
	 * it leaves instead of advancing.
	 */
	private boolean isSingleStep;

	/**
	 * Views created by addQuestionsToUI. showOrHideGroups expects each one's tag to be a non-null
	 * Integer group id.
	 */
	private List<View> extraViews;

	/**
	 * Step indexes run 0 to 4, and the progress bar max is 4, so progress equals currentStep.
	 */
	public static final int NUMBER_STEPS = 5;

	/**
	 * Only sets up state that needs no Context; views and preferences are bound later in onCreate.
	 */
	public MyProfileWizard() {
		extraViews = new ArrayList<View>();
		questionGroups = new ArrayList<QuestionGroupModel>();
		questionGroupSparseArray = new SparseArray<SparseArray<QuestionModel>>();
		progressLines = new ImageView[3];
		networkErrorShow = false;
		isSingleStep = false;
		modifiedEncryptedQuestions = new HashSet<Integer>();
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		asyncFB = new AsyncFacebookRunner(facebook);
		currentStep = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: initObjects assigns SETTINGS and the views that everything after it uses.
		// The Facebook token must be restored before updateProgressViews so a valid session can
		// skip step 0.
		super.onCreate(savedInstanceState);

		Util.FlurryAgent_logEvent("ZT_MyProfileWizard");
		setContentView(R.layout.my_profile_progress);
		((TextView) findViewById(R.id.txt_titlebar))
				.setText(R.string.my_profile);

		initObjects();
		initFacebookStatus();
		initListeners();
		updateProgressViews();

		new GetMyProfileQuestionsTask(this).execute(true);

		// If the terms have not been accepted, the terms screen opens with request code 111, and
		// onActivityResult closes the wizard unless it returns RESULT_OK.
		if (!SETTINGS.getBoolean("la.droid.qr.nombre_prefs.my_profile.tc_agreed", false)) {
			startActivityForResult(new Intent(this, ZlTerms.class), 111);
		}

		instance = this;

	}

	/**
	 * Restores a saved token and expiry into the Facebook session; a stored expiry of 0 means none
	 * was saved and is left unset.
	 */
	private void initFacebookStatus() {
		String access_token = SETTINGS.getString("la.droid.qr.nombre_prefs.fb.access_token", null);
		long expires = SETTINGS
				.getLong("la.droid.qr.nombre_prefs.fb.access_expires", 0);

		if (access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		updateFacebookButton(facebook.isSessionValid());
	}

	private void initObjects() {

		SETTINGS = getSharedPreferences("la.droid.qr.nombre_prefs", MODE_PRIVATE);

		initialFacebookArea = (LinearLayout) findViewById(R.id.my_profile_initial_facebook_area);

		questionsView = (ViewGroup) findViewById(R.id.my_profile_wizard_questions);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		progressPercentageText = (TextView) findViewById(R.id.progress_bar_percentage_text);
		progressTitle = (TextView) findViewById(R.id.progress_title);

		progressSubText = (TextView) findViewById(R.id.progress_subtext);
		whiteHolder = (LinearLayout) findViewById(R.id.progress_bar_white_holder);
		progressLines[0] = (ImageView) findViewById(R.id.progress_line_1);
		progressLines[1] = (ImageView) findViewById(R.id.progress_line_2);
		progressLines[2] = (ImageView) findViewById(R.id.progress_line_3);

		// Example: extra PARAM_STEP = 2 gives currentStep 2 in single-step mode; with no extra and
		// a saved latest step of 7, min(7, 4) gives 4.
		if (getIntent() != null && getIntent().getExtras() != null
				&& (-1) != getIntent().getExtras().getInt(PARAM_STEP, -1)) {
			currentStep = getIntent().getExtras().getInt(PARAM_STEP, -1);
			isSingleStep = true;
		} else {
			currentStep = Math.min(SETTINGS.getInt(PREF_LATEST_STEP, 0),
					NUMBER_STEPS - 1);
		}
		// Clamps out-of-range intent values, so -5 becomes 0 and 9 becomes 4.
		checkStep();

		if (currentStep == 4) {
			whiteHolder.setVisibility(View.GONE);
		}
		stepProgressTitle = (TextView) findViewById(R.id.progress_step_progress_title);
		stepProgressText = (TextView) findViewById(R.id.progress_step_progress_text);
		progressStepTextHolder = (LinearLayout) findViewById(R.id.progress_step_layout);

		previousStep = (Button) findViewById(R.id.my_profile_left_button);
		nextStep = (Button) findViewById(R.id.my_profile_right_button);

		buttonsHolder = (LinearLayout) findViewById(R.id.my_profile_bottom_buttons);

		// Cancelling the wait dialog, for example with back, finishes the whole activity.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.zapper_wait));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		initStepObjects();

		steps = new ArrayList<MyProfileStep>();
		for (int step = 0; step < NUMBER_STEPS; step++) {
			steps.add(new MyProfileStep(step));
		}

		progressBar.setMax(NUMBER_STEPS - 1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (QrdLib.handleKeyDown(this, keyCode, event)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void initStepObjects() {
		myProfileStepHolder = (LinearLayout) findViewById(R.id.my_profile_holder_steps);
		myProfileStepFacebook = (RelativeLayout) findViewById(R.id.my_profile_wizard_step_1);
		myProfileStep2 = (RelativeLayout) findViewById(R.id.my_profile_wizard_step_2);
		myProfileStep3 = (RelativeLayout) findViewById(R.id.my_profile_wizard_step_3);
		myProfileStep4 = (RelativeLayout) findViewById(R.id.my_profile_wizard_step_4);
		myProfileSites = (RelativeLayout) findViewById(R.id.my_profile_wizard_sites);
		RelativeLayout myProfilePrivacy = (RelativeLayout) findViewById(R.id.my_profile_wizard_privacy);

		((TextView) myProfileStep2.findViewById(R.id.txt_step))
				.setText(R.string.zapper_profile_progress_step_2);
		myProfileStep3Text = ((TextView) myProfileStep3
				.findViewById(R.id.txt_step));
		myProfileStep3Text.setText(R.string.zapper_profile_progress_step_3);

		myProfileStep4Text = ((TextView) myProfileStep4
				.findViewById(R.id.txt_step));
		myProfileStep4Text.setText(R.string.zapper_profile_progress_step_4);

		// Hidden here; ShowSiteHistoryIfAvailable shows it on resume only when stored sites exist.
		myProfileSites.setVisibility(View.GONE);

		((TextView) myProfileSites.findViewById(R.id.txt_step))
				.setText(R.string.zapper_my_websites);
		((TextView) myProfileSites.findViewById(R.id.txt_step_sub))
				.setText(R.string.zapper_sites_linked);

		myProfileSites.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(
						MyProfileWizard.this,
						MyProfileSites.class));
				overridePendingTransition(0, 0);

			}
		});

		((TextView) myProfilePrivacy.findViewById(R.id.txt_step))
				.setText(R.string.zapper_privacy_title);
		((TextView) myProfilePrivacy.findViewById(R.id.txt_step_sub))
				.setText(R.string.zapper_privacy_description);

		myProfilePrivacy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(
						MyProfileWizard.this,
						MyProfilePrivacy.class));
				overridePendingTransition(0, 0);
			}
		});

		// Used by the summary rows to jump straight to steps 1 to 3. The Facebook row gets its own
		// listener in updateFacebookButton.
		View.OnClickListener goStepClick = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				whiteHolder.setVisibility(View.GONE);

				switch (view.getId()) {
				case R.id.my_profile_wizard_step_2:
					currentStep = 1;
					break;
				case R.id.my_profile_wizard_step_3:
					currentStep = 2;
					break;
				case R.id.my_profile_wizard_step_4:
					currentStep = 3;
					break;
				}

				updateProgressViews();
			}
		};

		myProfileStep2.setOnClickListener(goStepClick);
		myProfileStep3.setOnClickListener(goStepClick);
		myProfileStep4.setOnClickListener(goStepClick);
	}

	/**
	 * Linear search by index. If no entry matches, it falls back to the last entry, the summary
	 * step.
	 */
	private MyProfileStep getCurrentStep() {
		for (MyProfileStep step : steps) {
			if (currentStep == step.getStep()) {
				return step;
			}
		}

		return steps.get(steps.size() - 1);
	}

	/**
	 * facebook_skip and the right button share one branch in onClick, so skipping behaves like
	 * pressing next from step 0.
	 */
	private void initListeners() {
		nextStep.setOnClickListener(this);
		previousStep.setOnClickListener(this);
		findViewById(R.id.facebook_login).setOnClickListener(this);
		findViewById(R.id.facebook_skip).setOnClickListener(this);

	}

	/**
	 * Keeps currentStep within 0 to NUMBER_STEPS - 1 after any change.
	 */
	private void checkStep() {
		if (currentStep < 0) {
			currentStep = 0;
		} else if (currentStep >= NUMBER_STEPS) {
			currentStep = NUMBER_STEPS - 1;
		}
	}

	/**
	 * Redraws everything for currentStep and records progress. It may also change currentStep,
	 * moving step 0 to 1 when already signed in and clamping the range.
	 */
	private void updateProgressViews() {
		if (currentStep == 0 && facebook.isSessionValid()) {
			currentStep++;
		}

		checkStep();
		// At step 1 with a valid session there is nothing to go back to, because step 0 would
		// bounce straight back to 1.
		if (isSingleStep || (currentStep == 1 && facebook.isSessionValid())) {
			previousStep.setVisibility(View.GONE);
		} else {
			previousStep.setVisibility(View.VISIBLE);
		}
		if (currentStep > SETTINGS.getInt(PREF_LATEST_STEP, 0)) {
			SETTINGS.edit().putInt(PREF_LATEST_STEP, currentStep).commit();
		}
		MyProfileStep myStep = getCurrentStep();

		if (null == myStep) {
			return;
		}

		// The old bounds are copied onto the new drawable so it draws in the same area. Progress
		// is zeroed before the swap and set again after it.
		progressBar.setProgress(0);
		Rect boundsV = progressBar.getProgressDrawable().getBounds();
		progressBar.setProgressDrawable(getResources().getDrawable(
				myStep.getProgressDrawable()));
		progressBar.getProgressDrawable().setBounds(boundsV);
		progressBar.setProgress(currentStep);

		// Example: step 3 gives 3 * 100 / 4 = 75%; step 4 gives 100%.
		int percentage = Math.min(currentStep * 100 / progressBar.getMax(), 100);
		progressPercentageText.setText(new StringBuilder().append(percentage)
				.append("%").toString());
		final int subText = myStep.getProgressSubText();
		progressSubText.setText(subText);
		progressSubText.setTextColor(getResources().getColor(
				myStep.getProgressSubTextColor()));
		// The blank string resource means this step has no subtext, so the view is hidden.
		progressSubText.setVisibility(R.string.blank == subText ? View.GONE
				: View.VISIBLE);

		int colorLines;
		if (currentStep == 4) {
			stepProgressTitle.setVisibility(View.GONE);
			stepProgressText.setVisibility(View.GONE);
			myProfileStepHolder.setVisibility(View.VISIBLE);
			progressStepTextHolder.setVisibility(View.GONE);
			questionsView.setVisibility(View.GONE);
			colorLines = R.color.zapper_white;
		} else {
			stepProgressTitle.setVisibility(View.VISIBLE);
			stepProgressText.setVisibility(View.VISIBLE);
			// Shows the step as one-based out of four question steps, so step 2 reads as 3 of 4.
			stepProgressTitle.setText(String.format(
					getString(R.string.zapper_profile_progress_steps),
					currentStep + 1, NUMBER_STEPS - 1));
			stepProgressText
					.setText(myStep.getStepProgressText());
			myProfileStepHolder.setVisibility(View.GONE);
			progressStepTextHolder.setVisibility(View.VISIBLE);
			questionsView.setVisibility(View.VISIBLE);
			colorLines = R.color.zapper_background;
		}

		BitmapDrawable d = null;
		// A lock resource id of 0 means no icon; d stays null, which clears any icon left from the
		// previous step.
		if (0 != myStep.getDrawableLock()) {
			d = new BitmapDrawable(getResources(),
					BitmapFactory.decodeResource(getResources(),
							myStep.getDrawableLock()));
			d.setBounds(0, 0, Util.dps2pixels(18, this),
					Util.dps2pixels(18, this));
		}

		stepProgressTitle.setCompoundDrawables(null, null, d, null);

		for (ImageView line : progressLines) {
			line.setBackgroundColor(getResources().getColor(colorLines));
		}

		progressTitle.setText(myStep.getHeading());

		whiteHolder.setBackgroundColor(getResources().getColor(
				myStep.getBackgroundForWhiteHolder()));
		// The Facebook sign-in area appears only on step 0.
		initialFacebookArea.setVisibility((currentStep == 0 ? View.VISIBLE
				: View.GONE));
		buttonsHolder.setVisibility(myStep.getShowBottomButtons());
		nextStep.setText((isSingleStep ? R.string.zapper_done : myStep
				.getNextButtonText()));

		// Returns after the first group that matches this step; steps with no matching group skip
		// the plural update.
		showOrHideGroups(myStep.getGroupId());

		for (QuestionGroupModel group : questionGroups) {
			if (group.getId() == myStep.getGroupId()) {
				updateGroupPlural(group.getId(),
						group.getNumberOfPages() > 1);
				return;
			}
		}
	}

	/**
	 * Shows only the extra views whose tag equals groupId and hides the rest.
	 */
	private void showOrHideGroups(int groupId) {
		if (extraViews != null && extraViews.size() != 0) {
			for (View view : extraViews) {
				if (((Integer) view.getTag()).intValue() == groupId) {
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.facebook_login:
			// The wait dialog is posted to the UI thread before the Facebook authorize flow
			// starts; the listener reports back through onFacebookAuthorizeComplete.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog();
				}
			});

			facebook.authorize(MyProfileWizard.this,
					new String[] { "email", "user_birthday" },
					new FacebookAuthorizeDialogListener(this, facebook));
			break;
		case R.id.facebook_skip:
		case R.id.my_profile_right_button:
			// Step 2 checks the card number only when it is non-empty and has no "*", so masked
			// stored numbers pass.
			if (currentStep == 2) {
				try {
					// A missing group or question throws here, and the exception is swallowed so
					// navigation still goes ahead.
					String ccName = questionGroupSparseArray
							.get(QuestionGroupEnum.CARD.getId())
							.get(QuestionEnum.CREDIT_CARD_NUMBER.getId())
							.getAnswer().trim();
					if (ccName.length() > 0 && !ccName.contains("*")
							&& !Util.isCreditCardValid(ccName)) {
						Util.mostrarToast(this,
								getString(R.string.zapper_error_credit_card));
						break;
					}
				} catch (Exception e) {
				}
			} else if (currentStep == 1) {
				try {
					// Step 1 blocks advancing only when an email was entered and fails the format
					// check; an empty email passes.
					String email = questionGroupSparseArray
							.get(QuestionGroupEnum.PERSONAL.getId())
							.get(QuestionEnum.EMAIL.getId()).getAnswer().trim();
					if (email.length() > 0 && !Util.isEmail(email)) {
						Util.mostrarToast(this,
								getString(R.string.zapper_error_email));
						break;
					}
				} catch (Exception e) {
				}
			}

			// In single-step mode, next means done: onBackPressed takes its save branch and the
			// wizard finishes after saving.
			if (isSingleStep) {
				onBackPressed();
				break;
			}

			// Capped at the summary step, so next on step 4 only redraws it.
			if (currentStep < NUMBER_STEPS - 1) {
				currentStep++;
			}
			updateProgressViews();
			break;
		case R.id.my_profile_left_button:
			// Going back from step 1 to 0 with a valid session is undone by updateProgressViews,
			// which moves it back to 1.
			if (currentStep > 0) {
				currentStep--;
			}

			updateProgressViews();
			break;
		}
	}

	@Override
	public void onAsyncTaskCompleteDismissDialog() {
		dismissDialog();
	}

	/**
	 * The dialog shown here is dismissed in onSaveGetQuestionsDataComplete once the question
	 * settings arrive.
	 */
	private void initDatabase(List<MerchantSiteQuestion> questions) {
		showDialog();

		new GetQuestionsTask(this, questions).execute();
	}

	/**
	 * Copies names, username and birthday from the Facebook profile into the questions. Email is
	 * copied only when none is stored yet, so a user-entered email is kept.
	 */
	private void updateUserData(FacebookResponse response) {
		if (response != null) {
			MyProfileUtils.updateDetailWithFacebookValue(
					response.getFirstName(), QuestionEnum.FIRSTNAME,
					questionGroups, questionViews, SETTINGS);
			MyProfileUtils.updateDetailWithFacebookValue(response.getLastName(),
					QuestionEnum.LASTNAME, questionGroups, questionViews,
					SETTINGS);
			MyProfileUtils.updateDetailWithFacebookValue(
					response.getUsername(),
					QuestionEnum.PREFERRED_USERNAME, questionGroups,
					questionViews, SETTINGS);
			String email = MyProfileUtils.getEmail(questionGroupSparseArray,
					SETTINGS);
			if (null == email) {
				MyProfileUtils.updateDetailWithFacebookValue(
						response.getEmail(), QuestionEnum.EMAIL,
						questionGroups, questionViews, SETTINGS);
			}

			MyProfileUtils.updateDetailWithFacebookValue(
					response.getBirthday(), QuestionEnum.DATE_OF_BIRTH,
					questionGroups, questionViews, SETTINGS);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result to the Facebook SDK, because authorize runs as an activity for
		// result.
		facebook.authorizeCallback(requestCode, resultCode, data);

		// Code 111 is the terms screen; declining shows a toast, cancels the dialog, whose
		// listener also finishes, and finishes.
		if (requestCode == 111 && resultCode != RESULT_OK) {
			Util.mostrarToast(this, getString(R.string.zl_help_4));
			try {
				dialog.cancel();
			} catch (Exception e) {
			}
			try {
				finish();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onFacebookAuthorizeComplete() {
		showDialog();
		asyncFB.request("me", new FacebookGetInfoRequestListener(this));
	}

	@Override
	public void onFacebookGetInfoComplete(FacebookResponse response,
			boolean success) {
		dismissDialog();
		updateFacebookButton(success);
		updateUserData(response);

		// Moves to step 1 whether or not the profile fetch succeeded.
		currentStep = 1;
		updateProgressViews();
	}

	/**
	 * Runs on the UI thread because it is called from SDK callbacks. isLoggedIn is captured, so
	 * the row keeps doing logout or login until this is called again.
	 */
	private void updateFacebookButton(final boolean isLoggedIn) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				((ImageView) myProfileStepFacebook
						.findViewById(R.id.img_step_arrow))
						.setImageResource(isLoggedIn ? R.drawable.logout_button
								: R.drawable.login_button);

				myProfileStepFacebook.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						showDialog();

						if (isLoggedIn) {
							asyncFB.logout(MyProfileWizard.this,
									new FacebookLogoutRequestListerner(
											MyProfileWizard.this));
						} else {
							facebook.authorize(MyProfileWizard.this,
									new String[] { "email", "user_birthday" },
									new FacebookAuthorizeDialogListener(
											MyProfileWizard.this, facebook));
						}
					}
				});
			}
		});

	}

	@Override
	public void onGetMerchantSiteQuestionsComplete(
			List<MerchantSiteQuestion> questions) {
		// In single-step mode every CARD question except the alias is marked required before the
		// groups are built.
		if (isSingleStep) {
			// Marcar como requerido todas las cartas de credito
			for (MerchantSiteQuestion question : questions) {
				if (question.getQuestionGroupId() == QuestionGroupEnum.CARD
						.getId()
						&& question.getQuestionId() != QuestionEnum.CREDIT_CARD_ALIAS
								.getId()) {
					question.setRequired(true);
				}
			}
		}
		dismissDialog();
		// Build the groups, then load stored answers into them, then fetch per-question settings;
		// later steps read the structures filled by earlier ones.
		MyProfileUtils.buildQuestionGroupSparseArrayAndList(questions,
				questionGroupSparseArray, questionGroups, true);

		MyProfileUtils.loadAnswers(this, questionGroups, SETTINGS);

		initDatabase(questions);

		for (QuestionGroupModel group : questionGroups) {
			updateGroupPlural(group.getId(),
					group.getNumberOfPages() > 1);
		}
	}

	@Override
	public void onSaveGetQuestionsDataComplete(List<NewQuestion> result) {
		// Each returned question's flags and text are copied into every group that holds that
		// question id.
		for (NewQuestion q : result) {
			for (int i = 0; i < questionGroupSparseArray.size(); i++) {
				SparseArray<QuestionModel> questionList = questionGroupSparseArray
						.valueAt(i);

				if (null != questionList && questionList.get(q.getId()) != null) {
					QuestionModel question = questionList.get(q.getId());
					if (question != null) {

						question.setDoNotStore(q.isDoNotStore());
						question.setStoreEncrypted(q.isStoreEncrypted());
						question.setQuestionDataTypeId(q
								.getQuestionDataTypeId());
						question.setQuestionPickerListId(q
								.getQuestionPickerListId());
						question.setText(q.getText());

					}
				}
			}
		}

		// Must run before addQuestionsToUI, which builds the views.
		MyProfileUtils.initPairsBeforeAddingQuestionsToUi();

		if (isSingleStep && currentStep == 2) {
			// Si hay que mostrar la pagina
			int pageToSet = getIntent().getExtras().getInt(PARAM_STEP_PAGE,
					-1);
			if (pageToSet > 0) {
				for (QuestionGroupModel group : questionGroups) {
					if (group.getId() == QuestionGroupEnum.CARD.getId()) {
						group.pageToSet = pageToSet;
					}
				}
			}
		}

		// The extra views only exist after this call, so visibility for the current step's group
		// is applied right after.
		questionViews = MyProfileUtils.addQuestionsToUI(questionGroups,
				questionsView, extraViews, true, null);
		showOrHideGroups(getCurrentStep().getGroupId());

		dismissDialog();

	}

	/**
	 * Only the ADDRESS and CARD groups have plural texts. The summary row text always changes; the
	 * step text changes only while that group's step (3 or 2) is showing.
	 */
	public void updateGroupPlural(int groupId, boolean hasMorePages) {
		int stringToSet;
		if (groupId == QuestionGroupEnum.ADDRESS.getId()) {
			if (hasMorePages) {
				stringToSet = R.string.zapper_profile_progress_step_4_plural;
			} else {
				stringToSet = R.string.zapper_profile_progress_step_4;
			}
			myProfileStep4Text.setText(stringToSet);
			if (currentStep == 3) {
				stepProgressText.setText(stringToSet);
			}
		} else if (groupId == QuestionGroupEnum.CARD.getId()) {
			if (hasMorePages) {
				stringToSet = R.string.zapper_profile_progress_step_3_plural;
			} else {
				stringToSet = R.string.zapper_profile_progress_step_3;
			}
			myProfileStep3Text.setText(stringToSet);
			if (currentStep == 2) {
				stepProgressText.setText(stringToSet);
			}
		}
	}

	// Tener en cuenta que esta funcion puede tener un efecto colateral, ya que
	// puede lanzar otra operacion, de saveAnswers que guardara en la base
	// de datos los cambios y luego si la variable callRegisterData es true
	// entonces se llamara a register user details
	@Override
	public void saveAnswers(boolean backPressed, boolean force,
			boolean canCallEncryptionKeyTask, boolean callRegisterData) {

		// Example of re-entry: a key fetch started without back uses action 1, and
		// onEncryptionKeyCompleted calls saveAnswers(false, false, false, false). Because
		// canCallEncryptionKeyTask is false, it saves with whatever crypt it has, even null,
		// instead of fetching again.
		boolean hasModifiedEncryptedQuestions = modifiedEncryptedQuestions
				.size() > 0;
		List<QuestionAnswer> list;

		/*
		 * Se verifica antes que nada si hubo una pregunta, modificada que debe
		 * ser encriptada, y hace lo siguiente:
		 * 
		 * 1.- Si hubo una pregunta modificada y se tiene crypt. Entonces se
		 * guardan todas las respuestas, cifrando las preguntas modificadas que
		 * deben ser cifradas
		 * 
		 * 2.- Si no existe crypt. Entonces se debe crear crypt. Para ello se
		 * llama a la tarea asincronica EncryptionKeyTask, pasando el email del
		 * usuario, cuando la tarea retorne cambiara el valor del crypt
		 * 
		 * Si no hubo una modificacion en las preguntas encriptadas, se guardan
		 * las respuestas
		 */

		if (hasModifiedEncryptedQuestions) {
			String email = MyProfileUtils.getEmail(questionGroupSparseArray,
					SETTINGS);
			// The email prompt appears only when force is true; on pause, with force false, an
			// invalid email still goes on to the key path.
			if (!Util.isEmail(email) && force) {
				MyProfileUtils.askForEmailAndSave(backPressed, email, this,
						questionGroups, extraViews, questionGroupSparseArray);
			} else {
				if (null == crypt && canCallEncryptionKeyTask) {

					if (force) {
						showDialog();
					}

					// The pwd_set preference holds the email a key was last received for (written
					// in onEncryptionKeyCompleted). That decides whether the generated password is
					// sent.
					if (null != email
							&& email.trim().equalsIgnoreCase(
									SETTINGS.getString("la.droid.qr.nombre_prefs.my_profile.pwd_set", null))) {

						/*
						 * Si los valores coinciden, es porque ya se tiene la
						 * respuesta de la clave de cifrado
						 */

						new EncryptionKeyTask(this,
								(!backPressed ? 1 : 2)).execute(email);
					} else {
						/*
						 * Si no se coincide => no se tiene el la repuesta del
						 * servidor y por lo tanto hay que calcularla con el
						 * password generado aleatoriamente
						 */
						new EncryptionKeyTask(this,
								(backPressed ? 2 : 1)).execute(
								email, Util.generatePassword(false));
					}
				} else {
					// The saved list is what RegisterUserDetails sends when callRegisterData is
					// true.
					list = MyProfileUtils.saveAnswers(this, questionGroups,
							SETTINGS, crypt, modifiedEncryptedQuestions, true,
							false);
					if (callRegisterData) {
						try {
							new RegisterUserDetails(this, list).execute();
						} catch (Exception e) {
						}
					}

					if (backPressed) {
						finish();
					}
				}
			}

		} else {
			// No encrypted question changed, so answers are saved without a key.
			list = MyProfileUtils.saveAnswers(this, questionGroups, SETTINGS,
					null, modifiedEncryptedQuestions, true, false);
			if (callRegisterData) {
				try {
					new RegisterUserDetails(this, list).execute();
				} catch (Exception e) {
				}
			}

			if (backPressed) {
				finish();
			}
		}
	}

	/**
	 * Skipped while finishing; any exception from show is swallowed.
	 */
	public void showDialog() {
		if (!isFinishing()) {
			try {
				dialog.show();
			} catch (Exception e) {
			}
		}
	}

	public void dismissDialog() {
		if (null != dialog && dialog.isShowing())
			dialog.dismiss();
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissDialog();
		saveAnswers(false, false, true, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		networkErrorShow = false;

		/*
		 * Si el correo guardado es valido y el actual no lo es, se actualiza
		 * el actual correo
		 */
		String emailSettings = SETTINGS.getString(SettingsKey.getSettingsKey(
				QuestionEnum.EMAIL.getId(), QuestionGroupEnum.PERSONAL.getId()),
				null);
		// If the stored email is valid but the model's is not, the stored one is written into the
		// view and the model.
		if (Util.isEmail(emailSettings)
				&& !Util.isEmail(MyProfileUtils.getEmail(
						questionGroupSparseArray, SETTINGS))) {

			try {
				MyProfileUtils
						.updateDetailWithFacebookValue(emailSettings,
								QuestionEnum.EMAIL, questionGroups,
								questionViews, getSharedPreferences(
										"la.droid.qr.nombre_prefs", MODE_PRIVATE));
				// The PERSONAL group and email question are created if missing, so later getEmail
				// calls find the value.
				if (null == questionGroupSparseArray.get(QuestionGroupEnum.PERSONAL.getId())) {
					questionGroupSparseArray.put(QuestionGroupEnum.PERSONAL.getId(), new SparseArray<QuestionModel>());
				}
				QuestionModel questionEmail = questionGroupSparseArray.get(
						QuestionGroupEnum.PERSONAL.getId()).get(
						QuestionEnum.EMAIL.getId());
				if (null == questionEmail) {
					questionEmail = new QuestionModel();
					questionEmail.setId(QuestionEnum.EMAIL.getId());
				}
				questionEmail.setAnswer(emailSettings);

				questionGroupSparseArray.get(
						QuestionGroupEnum.PERSONAL.getId()).put(
						QuestionEnum.EMAIL.getId(), questionEmail);
			} catch (Exception e) {
			}

		}

		if (null != myProfileSites) {
			// Shows or hides the linked-sites row on each resume from a background database check.
			new ShowSiteHistoryIfAvailable(myProfileSites).execute();
		}
	}

	@Override
	public void onBackPressed() {

		// Example: latest step saved as 4 and currentStep 2, so back jumps to the summary. From
		// the summary itself, or in single-step mode, it saves with force and finishes.
		if (!isSingleStep
				&& Math.max(currentStep,
						SETTINGS.getInt(PREF_LATEST_STEP, 0)) >= NUMBER_STEPS - 1
				&& currentStep < NUMBER_STEPS - 1) {
			currentStep = NUMBER_STEPS - 1;
			updateProgressViews();
		} else {
			saveAnswers(true, true, true, true);
		}
	}

	@Override
	public Set<Integer> getModifiedEncryptedQuestions() {
		return modifiedEncryptedQuestions;
	}

	@Override
	public void onEncryptionKeyCompleted(EncryptionKeyResponse response,
			int action) {
		// A valid key stores the reply's email as the pwd_set marker and builds crypt. Either way
		// the pending save resumes: action 1 saves only, action 2 saves, registers and finishes.
		dismissDialog();

		if (response != null && response.getEncryptionKey() != null) {
			SETTINGS.edit().putString("la.droid.qr.nombre_prefs.my_profile.pwd_set", response.getEmail())
					.commit();
			crypt = new Crypt(response.getEncryptionKey());
		}

		switch (action) {
		case 1:
			saveAnswers(false, false, false, false);
			break;
		case 2:
			saveAnswers(true, false, false, true);
			break;
		}
	}

	@Override
	public void onSessionInfoSendCompleted(
			CreateSessionDataResponse data,
			boolean mustFinish) {
	}

	@Override
	public void onGetMerchantSiteComplete(MerchantSite site) {

	}

	@Override
	public void onRegisterUserCompleted(RegisterUserResponse response) {
	}

	@Override
	public void onNetworkError() {
		dismissDialog();

		if (!networkErrorShow) {
			Util.mostrarToast(this, getString(R.string.zl_error));

			if (!BaseService.checkNetwork(this)) {
				Util.mostrarToast(this, getString(R.string.check_internet));
			}
			networkErrorShow = true;
		}
		finish();
	}

	@Override
	public void onFacebookLogoutComplete(boolean success) {
		dismissDialog();

		if (success) {
			SETTINGS.edit().putString("la.droid.qr.nombre_prefs.fb.access_token", null)
					.putLong("la.droid.qr.nombre_prefs.fb.access_expires", 0).commit();
		} else {
			Util.mostrarToast(this, getString(R.string.remover_error));
		}
		updateFacebookButton(!success);
	}

	@Override
	public List<QuestionGroupModel> getQuestionGroups() {
		return questionGroups;
	}

	/**
	 * Finishes the last created wizard, if any, and drops the reference.
	 */
	public static void forceFinish() {
		if (instance != null) {
			try {
				instance.finish();
				instance = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs the site-count query off the UI thread and sets the row's visibility in onPostExecute
	 * on the UI thread.
	 */
	private class ShowSiteHistoryIfAvailable extends
			AsyncTask<Void, Void, Boolean> {

		private RelativeLayout myProfileSites;

		public ShowSiteHistoryIfAvailable(RelativeLayout myProfileSites) {
			this.myProfileSites = myProfileSites;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return new ZapperDataSource(MyProfileWizard.this)
					.isMyProfileSitesEmpty();
		}

		@Override
		protected void onPostExecute(Boolean empty) {
			super.onPostExecute(empty);

			myProfileSites.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.FlurryAgent_onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.FlurryAgent_onEndSession(this);
	}

}
