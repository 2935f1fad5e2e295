/*
 * Runs a scan-to-pay screen. It parses a colon-separated payment code from the launching intent,
 * shows the amount, description and the user's stored cards, and submits a payment. The screen is
 * built in stages: initOrRefresh starts GetMerchantSiteTask, onGetMerchantSiteComplete keeps the
 * site and starts GetMerchantSiteQuestionsTask, onGetMerchantSiteQuestionsComplete merges
 * mandatory questions and starts GetQuestionsTask, and onSaveGetQuestionsDataComplete builds the
 * views. Paying runs in stages that share the doAfterSave callback: answers are saved, an
 * encryption key is requested while crypt is null, required fields are checked, card data is
 * decrypted and ProcessPaymentTask is started. Answers, card details, the chosen card and parked
 * form text live in the preferences held in settings.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import la.droid.qr.comun.Crypt;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.MyProfileData;
import la.droid.qr.zapper.constant.PaymentStatusEnum;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.QuestionGroupEnum;
import la.droid.qr.zapper.constant.QuestionTypeEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.qr.zapper.constant.TaskType;
import la.droid.qr.zapper.database.ZapperDataSource;
import la.droid.qr.zapper.facebook.objects.FacebookResponse;
import la.droid.qr.zapper.listeners.OnActionPerformed;
import la.droid.qr.zapper.model.QuestionGroupModel;
import la.droid.qr.zapper.model.QuestionModel;
import la.droid.qr.zapper.remote.BaseService;
import la.droid.qr.zapper.remote.objects.CreateSessionDataResponse;
import la.droid.qr.zapper.remote.objects.EncryptionKeyResponse;
import la.droid.qr.zapper.remote.objects.MerchantSite;
import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;
import la.droid.qr.zapper.remote.objects.NewQuestion;
import la.droid.qr.zapper.remote.objects.PickerOption;
import la.droid.qr.zapper.remote.objects.ProcessPaymentResponse;
import la.droid.qr.zapper.remote.objects.ProcessPaymentResponseData;
import la.droid.qr.zapper.remote.objects.QuestionAnswer;
import la.droid.qr.zapper.remote.objects.RegisterUserResponse;
import la.droid.qr.zapper.remote.tasks.EncryptionKeyTask;
import la.droid.qr.zapper.remote.tasks.GetMerchantSiteQuestionsTask;
import la.droid.qr.zapper.remote.tasks.GetMerchantSiteTask;
import la.droid.qr.zapper.remote.tasks.GetQuestionsTask;
import la.droid.qr.zapper.remote.tasks.ProcessPaymentTask;
import la.droid.qr.zapper.util.MyProfileUtils;
import la.droid.zxing.result.PaymentParsedResult;

/**
 * Static codes let the user type amount, invoice and reference, while dynamic codes carry
 * reference and amount in the scanned text. The view fields below are looked up again by initViews
 * each time the question chain completes.
 */
@SuppressLint("InflateParams")
public class Scan2Pay extends MyProfileBase implements OnClickListener {
	/**
	 * Preference keys whose stored ints pick the picker lists for countries, expiry years and card
	 * types; each falls back to the matching default constant below when unset.
	 */
	public static final String COUNTRY_PICKER_ID = "la.droid.qr.nombre_prefs.s2p.country_picker_id";
	public static final String EXP_YEAR_PICKER_ID = "la.droid.qr.nombre_prefs.s2p.expyear_picker_id";
	public static final String CC_TYPE_PICKER_ID = "la.droid.qr.nombre_prefs.s2p.cc_picker_id";
	/**
	 * Page index of the card the user last ticked; addCards reads it with default 0.
	 */
	public static final String SELECTED_CC = "la.droid.qr.nombre_prefs.s2p.cc_selected";
	
	/**
	 * Form text parked by saveFields before the screen is left or reloaded, written back once in
	 * onSaveGetQuestionsDataComplete and then removed; also removed after a created payment.
	 */
	public static final String STATIC_AMOUNT = "la.droid.qr.nombre_prefs.s2p.staticamount";
	public static final String STATIC_INVOICE = "la.droid.qr.nombre_prefs.s2p.staticinvoice";
	public static final String STATIC_REFERENCE = "la.droid.qr.nombre_prefs.s2p.staticref";
	public static final String DESCRIPTION = "la.droid.qr.nombre_prefs.s2p.description";
	
	private LayoutInflater inflater;
	
	/**
	 * The first three parts of the scanned code, in the order taskId:merchantId:siteId.
	 */
	private int taskId;
	private int merchantId;
	private int siteId;
	/**
	 * Optional fourth and fifth parts of the code; for static codes the reference is replaced by
	 * the typed value when paying.
	 */
	private String reference;
	private String amount;
	/**
	 * Set by onGetMerchantSiteComplete; its site name and currency symbol feed the labels, the pay
	 * button and the payment result.
	 */
	private MerchantSite merchantSite;
	private SharedPreferences settings;
	private ProgressDialog dialog;
	/**
	 * Outer key is a question group id, inner key a question id; initOrRefresh replaces it with an
	 * empty array and MyProfileUtils fills it from the merged question list.
	 */
	private SparseArray<SparseArray<QuestionModel>> questionGroupSparseArray;
	private List<QuestionGroupModel> questionGroups;
	/**
	 * Stays null until onEncryptionKeyCompleted receives a key; while it is null, saving and
	 * paying first request a key.
	 */
	private Crypt crypt;
	/**
	 * Set before a reload so that onSaveGetQuestionsDataComplete copies the parked form text back
	 * into the new views.
	 */
	private boolean shouldRestoreFields = false;
	private Set<Integer> modifiedEncryptedQuestions = new HashSet<Integer>();
	/**
	 * areQuestionsHidden records that a mandatory question was left out because an answer already
	 * exists; canHideQuestions is turned off after a failed payment so the reload lists them all.
	 */
	private boolean areQuestionsHidden = false;
	private boolean canHideQuestions = true;
	/**
	 * Limits the network error toast to once until the next onResume.
	 */
	private boolean networkErrorShow = false;
	
	/**
	 * Fallback picker ids used when the matching preference key is absent.
	 */
	private static final int COUNTRY_PICKER_ID_DEFAULT = 2;
	private static final int EXP_YEAR_PICKER_ID_DEFAULT = 6;
	private static final int CC_TYPE_DEFAULT_ID = 4;
	
	/**
	 * A card page counts as complete only when every one of these stored answers is non-blank; see
	 * isCcComplete.
	 */
	private static final QuestionEnum[] mandatoryCreditCardQuestions = new QuestionEnum[] {
		QuestionEnum.CREDIT_CARD_EXPIRY_DATE_MONTH,
		QuestionEnum.CREDIT_CARD_EXPIRY_DATE_YEAR,
		QuestionEnum.CREDIT_CARD_CVC,
		QuestionEnum.CREDIT_CARD_NAME,
		QuestionEnum.CREDIT_CARD_NUMBER,
		QuestionEnum.CREDIT_CARD_TYPE,
		QuestionEnum.CREDIT_CARD_DEBIT
	};
	
	private ViewGroup questionsView;
	private List<View> questionViews;
	
	/**
	 * Amount sent to the payment task: parsed from the code for dynamic bills, updated by the
	 * amount watcher for static ones, where an unparseable entry sets it to 0.
	 */
	private double amountToPay;
	
	/**
	 * The request code is the string's length, 14, which keeps it apart from the terms request
	 * code 111 handled in onActivityResult.
	 */
	private static final int WIZARD_REQUEST = "WIZARD_REQUEST".length();
	
	/**
	 * Loaded once from the local database in onCreate; a failure there leaves them null, and
	 * addCards then shows no cards.
	 */
	private List<PickerOption> pickerCcTypes;
	private List<PickerOption> pickerCountries;
	private List<PickerOption> pickerExpYears;
	
	@SuppressLint("CutPasteId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String zoomLogin = null;
		if (this.getIntent() != null && this.getIntent().getExtras() != null && this.getIntent().getExtras().getString("la.droid.qr.my_profile.zoom_login") != null) {
			zoomLogin = this.getIntent().getExtras().getString("la.droid.qr.my_profile.zoom_login");
		}
		
		// Without a payment code there is nothing to pay, so the profile wizard replaces this
		// screen with no transition animation.
		if (zoomLogin == null) {
			this.startActivity(new Intent(this, MyProfileWizard.class));
			this.finish();
			this.overridePendingTransition(0, 0);
		} else {
			try {
				Util.FlurryAgent_logEvent("ZT_Scan2Pay");
				
				// Example: "5:12:3:INV7:1 234,50" gives taskId 5, merchantId 12, siteId 3,
				// reference "INV7" and amount "1234.50". A missing or non-numeric value among the
				// first three parts throws and sends the user to the wizard.
				String[] parameters = zoomLogin.split(":");
				this.taskId = Integer.parseInt(parameters[0]);
				this.merchantId = Integer.parseInt(parameters[1]);
				this.siteId = Integer.parseInt(parameters[2]);
				if (parameters.length > 3) {
					this.reference = parameters[3];
					if (parameters.length > 4) {
						this.amount = parameters[4];
						// Spaces are dropped and a comma or semicolon becomes the decimal point
						// before the amount is tested.
						this.amount = this.amount.replace(" ", "");
						this.amount = this.amount.replace(",", ".");
						this.amount = this.amount.replace(";", ".");
						try {
							// Only the parse matters here; the formatted text is discarded, and a
							// failure ends the screen through errorAndExit.
							new DecimalFormat("#0.00").format(Double.valueOf(this.amount));
						} catch (Exception e) {
							errorAndExit(getString(R.string.zl_error));
							return;
						}
					}
				} 
				
				this.isStatic = this.taskId == TaskType.STATIC_CODE.getId();
			} catch (Exception e) {
				this.startActivity(new Intent(this, MyProfileWizard.class));
				this.finish();
				this.overridePendingTransition(0, 0);
				return;
			}
			
			this.dialog = new ProgressDialog(this);
			this.dialog.setMessage(this.getString(R.string.zapper_wait));
            this.dialog.setCanceledOnTouchOutside(false);
            // Cancelling the wait dialog abandons the payment and returns to the camera screen.
            this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                	dismissDialog();
                    finish();
                    Scan2Pay.this.goToCamera();
                }
            });
            
            this.settings = this.getSharedPreferences("la.droid.qr.nombre_prefs", 0);
            
            // Terms not yet accepted open ZlTerms with request code 111, and a non-OK result is
            // handled in onActivityResult; loading continues in the meantime.
            boolean tcAgreed = this.settings.getBoolean("la.droid.qr.nombre_prefs.my_profile.tc_agreed", false);
            if (!tcAgreed) {
            	this.startActivityForResult(new Intent(this, ZlTerms.class), 111);
            }
            
            // Starts the merchant-site load; the views are only built later, once the question
            // chain has completed.
            initOrRefresh();
            
            try {
	            // The three picker lists are read from the local database; any exception is
	            // swallowed, leaving the lists null.
	            ZapperDataSource dataSource = new ZapperDataSource(this);
	    		dataSource.open();
	    		
	    		this.pickerCcTypes = dataSource.getPickerOptionList(this.settings.getInt(Scan2Pay.CC_TYPE_PICKER_ID, Scan2Pay.CC_TYPE_DEFAULT_ID));
	    		this.pickerCountries = dataSource.getPickerOptionList(this.settings.getInt(Scan2Pay.COUNTRY_PICKER_ID, Scan2Pay.COUNTRY_PICKER_ID_DEFAULT));
	    		this.pickerExpYears = dataSource.getPickerOptionList(this.settings.getInt(Scan2Pay.EXP_YEAR_PICKER_ID, Scan2Pay.EXP_YEAR_PICKER_ID_DEFAULT));
	    		
	    		dataSource.close();
            } catch (Exception e) { }
		}
	}
	
	private void initOrRefresh() {
		//Preparation for each question
		this.questionGroupSparseArray = new SparseArray<SparseArray<QuestionModel>>();
		this.questionGroups = new ArrayList<QuestionGroupModel>();
        
        // The wait dialog is dismissed by onSaveGetQuestionsDataComplete,
        // onAsyncTaskCompleteDismissDialog or an error path.
        this.showDialog();
        
        new GetMerchantSiteTask(this).execute(this.merchantId, this.siteId);
        // Clearing the selection makes addCards choose the card again when the views are rebuilt.
        this.selectedCC = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.networkErrorShow = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen saves answers without exiting or field checks, but first requests an
		// encryption key when crypt is null and an email is known.
		this.saveAnswers(false, false, true, false);
	}
	
	private List<CardItem> cards;
	private CardItem selectedCC;
	private LinearLayout cardHolder;
	/**
	 * Inflates one row per stored card page into cardHolder and picks the initially selected card;
	 * does nothing when the card-type picker list is null or empty.
	 */
	private void addCards() {
		if (this.pickerCcTypes != null && this.pickerCcTypes.size() != 0) {
			this.cards = new ArrayList<Scan2Pay.CardItem>();
			// The number of card pages comes from the CARD group's pages key and defaults to one
			// page.
			int numberCards = this.settings.getInt(
	    			SettingsKey.getSettingsPagesKey(
	    					QuestionGroupEnum.CARD.getId()
	    			), 1
	    	);
			
			int selectedCard = this.settings.getInt(Scan2Pay.SELECTED_CC, 0);
			
			for (int page = 0; page < numberCards; page++) {
				int typeNumber = -1;
				try {
					// The stored card type is a position in pickerCcTypes; a missing or
					// non-numeric value keeps -1, giving an empty type and the generic card icon.
					typeNumber = Integer.valueOf(this.getCcInfo(QuestionEnum.CREDIT_CARD_TYPE, page, false));
				} catch (Exception e) { }
				
				// The alias is shown when set, otherwise the holder name.
				String name = this.getCcInfo(QuestionEnum.CREDIT_CARD_ALIAS, page, false);
				if (name == null || name.trim().length() == 0) {
					name = this.getCcInfo(QuestionEnum.CREDIT_CARD_NAME, page, false);
				}
				
				String number = this.getCcInfo(QuestionEnum.CREDIT_CARD_NUMBER, page, false);
				// Only the last eight characters of the stored value are shown; a 16-character
				// value keeps characters 9 to 16.
				if (number.length() > 8) {
					number = number.substring(number.length() - 8);
				}
				
				String type = "";
				if (typeNumber >= 0 && this.pickerCcTypes.size() > typeNumber) {
					type = this.pickerCcTypes.get(typeNumber).getPickerValue();
				}
				
				RelativeLayout layout = (RelativeLayout)this.inflater.inflate(R.layout.s2p_row_select_payment, null);
				
				this.cardHolder.addView(layout);
				
				CardItem card = new CardItem(layout, 
						type, 
						name, 
						number, 
						page == selectedCard, 
						isCcComplete(page), page);
				
				// An incomplete card cannot start selected, so the preference moves to the next
				// page; with page 0 incomplete and page 1 complete, a stored choice of 0 ends on
				// page 1.
				if (page == selectedCard && !card.selected) {
					selectedCard++;
				}
				
				this.cards.add(card);
			}
		}
	}
	
	/**
	 * Returns false at the first mandatory card answer that is blank after trimming.
	 */
	private boolean isCcComplete(int page) {
		boolean result = false;
		for (QuestionEnum creditQuestion : mandatoryCreditCardQuestions) {
			if (this.getCcInfo(creditQuestion, page, false).trim().length() == 0) {
				return result;
			}
		}
		result = true;
		return result;
	}
	
	/**
	 * With encrypted true the value comes from the encrypted key, otherwise from the non-encrypted
	 * variant key for that CARD page; a missing value falls back to the plain key, and an empty
	 * string is returned when none is stored.
	 */
	private String getCcInfo(QuestionEnum question, int page, boolean encrypted) {
		String enc;
		if (encrypted) {
			enc = this.settings.getString(
	        		SettingsKey.getEncryptedSettingsKey(
	        				question.getId(), 
							QuestionGroupEnum.CARD.getId(), 
							page
					), null
			);
		} else {
			enc = this.settings.getString(
	        		SettingsKey.getObfuscatedSettingsKey(
	        				question.getId(), 
							QuestionGroupEnum.CARD.getId(),
							page
					), null
			);
		}
		
		if (enc == null) {
			enc = this.settings.getString(
		    		SettingsKey.getSettingsKey(
		    				question.getId(), 
		    				QuestionGroupEnum.CARD.getId(),
		    				page
		    		), ""
		    );
		}
		
		return enc;
	}
	
	private boolean isStatic;
	private String staticInvoice;
	
	private TextView txtStaticSymbol;
	private EditText txtStaticAmount;
	private EditText txtStaticInvoice;
	private EditText txtStaticReference;
	private EditText txtDescription;
	
	private TextView dynAmount;
	private TextView dynReference;
	
	/**
	 * Inflates the payment layout and binds views, so it must run before updateUI and addCards,
	 * which use txtPayTo, btnPay, the static fields and cardHolder.
	 */
	private void initViews() {
		this.setContentView(R.layout.s2p_payment);
		TextView titleView = (TextView)findViewById(R.id.txt_titlebar);
		titleView.setText(R.string.zapper_scanned_bill);
		
		this.questionsView = (ViewGroup)this.findViewById(R.id.s2p_questions);
		this.inflater = LayoutInflater.from(this);
		this.cardHolder = (LinearLayout)this.findViewById(R.id.lin_cards);

		// The description field differs between the static and dynamic layouts; txtDescription
		// points to the visible one and its text is sent with the payment.
		this.txtDescription = (EditText) (this.isStatic ? 
				this.findViewById(R.id.txt_description_static) :
				this.findViewById(R.id.txt_description_dyn));
				
		// Label strings have their colons stripped before display.
		String amountText = this.getResources().getString(R.string.amount).replace(":", "");
		
		((TextView)findViewById(R.id.lbl_amount)).setText(amountText);
		
		String descText = this.getResources().getString(R.string.cal_descripcion).replace(":", "");
		((TextView)findViewById(R.id.lbl_description_dyn)).setText(descText);
		((TextView)findViewById(R.id.lbl_description_static)).setText(descText);
		((TextView)findViewById(R.id.dyn_amount)).setText(amountText);
		((TextView)this.findViewById(R.id.txt_add_payment)).setText(
				Html.fromHtml(
						"<u>" + this.getResources().getString(R.string.zapper_add_payment) + "</u>"
				)
		);
		this.findViewById(R.id.txt_add_payment).setOnClickListener(this);
		
		btnPay = (Button)this.findViewById(R.id.btn_pay);
		this.btnPay.setOnClickListener(this);
		
		this.txtPayTo = (TextView)findViewById(R.id.txt_pay_to);
		
		if (this.isStatic) {
			this.findViewById(R.id.dyn_amount).setVisibility(View.GONE);
			this.findViewById(R.id.lbl_description_dyn).setVisibility(View.GONE);
			this.findViewById(R.id.txt_description_dyn).setVisibility(View.GONE);
			this.findViewById(R.id.dyn_txt_amount).setVisibility(View.GONE);
			this.findViewById(R.id.dyn_txt_reference).setVisibility(View.GONE);
			this.findViewById(R.id.dyn_reference).setVisibility(View.GONE);
			this.findViewById(R.id.static_holder).setVisibility(View.VISIBLE);
			
			this.txtStaticAmount = (EditText) this.findViewById(R.id.txt_amount_static);
			this.txtStaticInvoice = (EditText) this.findViewById(R.id.txt_invoice_static);
			this.txtStaticReference = (EditText) this.findViewById(R.id.txt_reference_static);
			this.txtStaticSymbol = (TextView) this.findViewById(R.id.txt_currency_symbol);
			
			// The pay button stays disabled until the amount watcher in updateUI sees a positive
			// amount.
			this.btnPay.setEnabled(false);
		} else {
			this.findViewById(R.id.static_holder).setVisibility(View.GONE);
			this.findViewById(R.id.lbl_description_static).setVisibility(View.GONE);
			this.findViewById(R.id.txt_description_static).setVisibility(View.GONE);
			
			this.dynAmount = (TextView) this.findViewById(R.id.dyn_txt_amount);
			this.dynReference = (TextView) this.findViewById(R.id.dyn_txt_reference);
			this.dynReference.setText(this.reference);
			
			try {
				// A dynamic code without a parseable fifth part, whether absent or not a number,
				// ends the screen here.
				this.amountToPay = Double.valueOf(this.amount);
			} catch (Exception e) { 
				errorAndExit("Amount not valid: " + this.amount);
			}
		}
	}
	
	/**
	 * Opens the history screen with the two extras below and closes this screen; used when a
	 * payment is created but not yet final.
	 */
	private void showMessageInHistory() {
		Intent intent = new Intent(this, Historial.class);
		intent.putExtra("la.droid.qr.uso_interno", true);
		intent.putExtra("la.droid.qrs2p_dialog", true);
        
        this.startActivity(intent);
        this.finish();
	}
	
	/**
	 * CLEAR_TOP brings an existing camera activity in the task to the front and removes the
	 * activities above it. This method does not finish this screen itself.
	 */
	private void goToCamera() {
		Intent intent = new Intent(Scan2Pay.this,QrDroidActivity.class);
        intent.putExtra("la.droid.qr.uso_interno", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        this.startActivity(intent);
	}
	
	/**
	 * Saves answers with field checks and a key request; when that save yields answers,
	 * doAfterSave runs the required-field check and, if it passes, startTask.
	 */
	private void pay() {
		this.showDialog();
		
		this.doAfterSave = new OnActionPerformed() {
			@Override
			public void onActionPerformed() {
				Scan2Pay.this.checkRequiredFieldsAnsweredAndStartTask(true);
			}
		};
		
		this.saveAnswers(false, true, true, false);
	}
	
	private TextView txtPayTo;
	private Button btnPay;
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_pay:
			if (this.isStatic) {
				// Static codes require an invoice, and the typed reference replaces the one from
				// the code.
				this.staticInvoice = this.txtStaticInvoice.getText().toString().trim();
				if (this.staticInvoice.length() == 0) {
					Util.mostrarToast(this, this.getResources().getString(R.string.zapper_invalid_invoice));
					break;
				}
				
				this.reference = this.txtStaticReference.getText().toString().trim();
				if (this.staticInvoice.length() == 0) {
					Util.mostrarToast(this, this.getResources().getString(R.string.zapper_error_required_fields_missing));
					break;
				}
			}
			
			// A card must have been ticked, or preselected by addCards, before paying.
			if (this.selectedCC == null) {
				Util.mostrarToast(this, this.getResources().getString(R.string.zapper_select_payment_method));
				break;
			}
			
			this.pay();
			break;
		case R.id.txt_add_payment:
			// Adding a payment method opens the wizard card step without a page.
			this.editCreditCardsOnWizard(0);
			break;
		}
	}
	
	/**
	 * Parks the form text, then opens the wizard card step (step 2); the page extra is added only
	 * for pages above 0, so page 0 opens like an add. The result returns with WIZARD_REQUEST.
	 */
	private void editCreditCardsOnWizard(int numberCard) {
		this.saveFields();
		
		Intent wizardIntent = new Intent(this, MyProfileWizard.class);
		wizardIntent.putExtra("la.droid.qr.my_profile.step", 2);
		if (numberCard > 0) {
			wizardIntent.putExtra("la.droid.qr.my_profile.step.page", numberCard);
		}
		this.startActivityForResult(wizardIntent, Scan2Pay.WIZARD_REQUEST);
	}
	
	/**
	 * Writes each bound form field to its preference key in one commit; fields not yet bound are
	 * null and skipped.
	 */
	private void saveFields() {
		Editor editor = this.settings.edit();
		
		if (this.txtDescription != null) {
			editor.putString(
				Scan2Pay.DESCRIPTION, 
				this.txtDescription.getText().toString()
			);
		}
		
		if (this.txtStaticAmount != null) {
			editor.putString(
					Scan2Pay.STATIC_AMOUNT, 
					this.txtStaticAmount.getText().toString()
			);
		}
		
		if (this.txtStaticInvoice != null) {
			editor.putString(
					Scan2Pay.STATIC_INVOICE, 
					this.txtStaticInvoice.getText().toString()
			);
		}
		
		if (this.txtStaticReference != null) {
			editor.putString(
					Scan2Pay.STATIC_REFERENCE, 
					this.txtStaticReference.getText().toString()
			);
		}
		
		editor.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the wizard reloads everything by running onCreate again, with the restore
		// flag set so the parked form text comes back.
		if (requestCode == Scan2Pay.WIZARD_REQUEST) {
			this.shouldRestoreFields = true;
			this.onCreate(null);
		} else if (requestCode == 111) {
			// Declining the terms closes the screen and returns to the camera.
			if (resultCode != android.app.Activity.RESULT_OK) {
				this.dismissDialog();
				try {
					this.dialog.cancel(); 
				} catch (Exception e) { }
				Util.mostrarToast(this, this.getString(R.string.zl_help_4));
				this.finish();
				this.goToCamera();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The default handling finishes this screen first; the camera screen is then brought
		// forward.
		this.goToCamera();
	}

	@Override
	public void onFacebookAuthorizeComplete() {
		//Not used
	}

	@Override
	public void onFacebookGetInfoComplete(FacebookResponse fbResponse, boolean saveOnSuccess) {
		//Not used
	}

	@Override
	public void onGetMerchantSiteQuestionsComplete(List<MerchantSiteQuestion> result) {
		// Each mandatory question is added to the merchant's list unless hiding is allowed and an
		// answer is already stored. A question already in the list is not added again.
		List<MerchantSiteQuestion> mandatoryQuestions = MyProfileData.getMandatoryS2PQuestionList();
		for (MerchantSiteQuestion question : mandatoryQuestions) {
			//If there's information on all the mandatory questions, we don't show them
			if(!this.canHideQuestions || MyProfileUtils.getInformation(question.getQuestionId(),
					question.getQuestionGroupId(), this.questionGroupSparseArray, this.settings) == null) {
				// A mandatory question counts as listed only when both its question id and its
				// group id match.
				boolean alreadyListed = false;
				for (MerchantSiteQuestion merchantQuestion : result) {
					if (merchantQuestion.getQuestionId() == question.getQuestionId() &&
						merchantQuestion.getQuestionGroupId() == question.getQuestionGroupId()) {
						alreadyListed = true;
					}
				}
				
				if (!alreadyListed) {
					result.add(question);
				}
			} else {
				this.areQuestionsHidden = true;
			}
		}
		
		// Fills questionGroupSparseArray and questionGroups from the merged list; both are the
		// lookup used later by getEmail, getInformation and checkRequiredFields.
		MyProfileUtils.buildQuestionGroupSparseArrayAndList(result, this.questionGroupSparseArray, this.questionGroups, false);
		
		//Load previous answers
		MyProfileUtils.loadAnswers(this, this.questionGroups, this.settings);
		// The merged list is passed on, so GetQuestionsTask also receives the added mandatory
		// questions.
		new GetQuestionsTask(this, result).execute();
	}

	@Override
	public void onAsyncTaskCompleteDismissDialog() {
		this.dismissDialog();
	}

	/**
	 * Skipped while finishing, before the dialog exists or while it is already showing; any
	 * exception from show is ignored.
	 */
	private void showDialog() {
		if (!this.isFinishing() && this.dialog != null && !this.dialog.isShowing()) {
			try {
				this.dialog.show();
			} catch (Exception e) { }
		}
	}
	
	private void dismissDialog() {
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
	}

	/**
	 * Final loading step: views are bound first, then labels and cards, then each fetched
	 * question's storage flags, type, picker list and text are copied onto the matching
	 * QuestionModel before the question views are added.
	 */
	@Override
	public void onSaveGetQuestionsDataComplete(List<NewQuestion> result) {
		this.initViews();
		this.updateUI();
		this.addCards();
		// A question id is looked up in every group, so a question present in two groups is
		// updated in each.
		for (NewQuestion q : result) {
			for (int i = 0; i < this.questionGroupSparseArray.size(); i++) {
				SparseArray<QuestionModel> array = this.questionGroupSparseArray.valueAt(i);
				if (array != null && array.get(q.getId()) != null) {
					QuestionModel m = array.get(q.getId());
					if (m != null) {
						m.setDoNotStore(q.isDoNotStore());
						m.setStoreEncrypted(q.isStoreEncrypted());
						m.setQuestionDataTypeId(q.getQuestionDataTypeId());
						m.setQuestionPickerListId(q.getQuestionPickerListId());
						m.setText(q.getText());
					}
				}
			}
		}
		
		MyProfileUtils.initPairsBeforeAddingQuestionsToUi();
		
		// Question views go into questionsView with the bottom holder passed alongside; the
		// returned list is later handed to askForEmailAndSave.
		this.questionViews = MyProfileUtils.addQuestionsToUI(this.questionGroups, this.questionsView, null, false, (LinearLayout)this.findViewById(R.id.lin_bottom_holder));
		this.dismissDialog();
		
		// Restoring happens once per reload: the parked text is written back and its keys removed,
		// so a later plain load starts empty.
		if (this.shouldRestoreFields) {
			this.shouldRestoreFields = false;
			
			if (this.txtStaticAmount != null) {
				this.txtStaticAmount.setText(
						this.settings.getString(
								Scan2Pay.STATIC_AMOUNT, 
								""
						)
				);
			}
			
			if (this.txtStaticInvoice != null) {
				this.txtStaticInvoice.setText(
						this.settings.getString(
								Scan2Pay.STATIC_INVOICE, 
								""
						)
				);
			}
			
			if (this.txtStaticReference != null) {
				this.txtStaticReference.setText(
						this.settings.getString(
								Scan2Pay.STATIC_REFERENCE, 
								""
						)
				);
			}
			
			if (this.txtDescription != null) {
				this.txtDescription.setText(
						this.settings.getString(
								Scan2Pay.DESCRIPTION, 
								""
						)
				);
			}
			
			this.settings.edit()
				.remove(Scan2Pay.STATIC_AMOUNT)
				.remove(Scan2Pay.STATIC_INVOICE)
				.remove(Scan2Pay.STATIC_REFERENCE)
				.remove(Scan2Pay.DESCRIPTION)
			.commit();
		}
	}

	@Override
	public Set<Integer> getModifiedEncryptedQuestions() {
		return null;
	}

	@Override
	public void onSessionInfoSendCompleted(CreateSessionDataResponse result, boolean saveOnSuccess) {
		//Not used
	}

	@Override
	public void onGetMerchantSiteComplete(MerchantSite result) {
		// The site may be null; updateUI exits the screen if it or its currency is null.
		this.merchantSite = result;
		
		// The task id is passed along with the merchant and site ids.
		new GetMerchantSiteQuestionsTask(this).execute(this.merchantId, this.siteId, this.taskId);
	}
	
	private void updateUI() {
		if (this.merchantSite != null && this.merchantSite.getCurrency() != null) {
			this.txtPayTo.setText(this.merchantSite.getSiteName());
			
			if (this.isStatic) {
				this.txtStaticSymbol.setText(this.merchantSite.getCurrency().getSymbol());
				// For static codes this watcher is the only place amountToPay changes.
				this.txtStaticAmount.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						//Not used
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						//Not used
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						String newAmount = s.toString().trim();
						try {
							Scan2Pay.this.amountToPay = Double.valueOf(newAmount);
							// Example: "12.5" parses and formats as "12.50"; "abc" clears the text
							// and sets 0; "0" parses but fails the positive check below.
							// DecimalFormat uses the default locale, so the separator shown can be
							// a comma.
							newAmount = new DecimalFormat("#0.00").format(Scan2Pay.this.amountToPay);
						} catch (Exception e) {
							newAmount = "";
							Scan2Pay.this.amountToPay = 0;
						}
						
						boolean isValid = newAmount.length() > 0 && Scan2Pay.this.amountToPay > 0;
						
						Scan2Pay.this.btnPay.setEnabled(isValid);
						if (isValid) {
							// Every X and Y in the pay_amount text become positional placeholders
							// for symbol and amount, so a template "Pay X Y" becomes "Pay %1$s
							// %2$s".
							Scan2Pay.this.btnPay.setText(
								String.format(
									Scan2Pay.this.getResources().getString(R.string.pay_amount)
											.replace("X", "%1$s")
											.replace("Y", "%2$s"),
										Scan2Pay.this.merchantSite.getCurrency().getSymbol(),
										newAmount
								)
							);
						} else {
							Scan2Pay.this.btnPay.setText(R.string.pay);
						}
					}
				});
			} else {
				// Dynamic bills show the parsed amount both in the amount label and on the pay
				// button.
				String formattedAmount = new DecimalFormat("#0.00").format(this.amountToPay);
				this.dynAmount.setText(this.merchantSite.getCurrency().getSymbol() + " " + formattedAmount);
				this.btnPay.setText(
					String.format(
						Scan2Pay.this.getResources().getString(R.string.pay_amount)
								.replace("X", "%1$s")
								.replace("Y", "%2$s"),
							this.merchantSite.getCurrency().getSymbol(),
							formattedAmount
					)
				);
			}
		} else {
			this.errorAndExit("Merchant or currency is null");
		}
	}
	
	/**
	 * Shows the generic error toast, opens the camera activity without CLEAR_TOP and closes this
	 * screen without animation.
	 */
	private void errorAndExit(String reason) {
		this.dismissDialog();
		Util.mostrarToast(this, this.getResources().getString(R.string.zl_error));
		
		this.startActivity(new Intent(this, QrDroidActivity.class));
		this.finish();
		this.overridePendingTransition(0, 0);
	}

	@Override
	public void onRegisterUserCompleted(RegisterUserResponse result) {
		//Not used
	}

	@Override
	public void onEncryptionKeyCompleted(EncryptionKeyResponse result, int flow) {
		// The flow code says what to resume: 1 saves, 2 saves and exits, 4 checks fields and pays.
		// The returned email is stored under the pwd_set key, so a later key request for the same
		// email is sent without a generated password.
		if (result != null && result.getEncryptionKey() != null) {
			this.settings.edit()
				.putString("la.droid.qr.nombre_prefs.my_profile.pwd_set", result.getEmail())
			.commit();
			this.crypt = new Crypt(result.getEncryptionKey());
		} else {
			// With no key and flow 2 the screen closes now; the save below still runs.
			if (flow == 2) {
				this.dismissDialog();
				this.finish();
				this.goToCamera();
			}
		}
		
		switch (flow) {
		case 1:
			// crypt is now set, or still null after a failure, so this call takes the encrypted or
			// the plain save branch without another key request.
			this.saveAnswers(false, false, false, false);
			break;
		case 2:
			this.saveAnswers(true, false, false, false);
			break;
		case 4:
			// Resumes the pay path in checkRequiredFieldsAnsweredAndStartTask.
			this.checkRequiredFieldsAnsweredAndStartTask(true);
			break;
		}
	}

	@Override
	public void onNetworkError() {
		// Every network error ends the screen; the toasts appear once until onResume clears the
		// flag, with a second toast when no connection is found.
		if (!this.networkErrorShow) {
			Util.mostrarToast(this, this.getString(R.string.zl_error));
			if (!BaseService.checkNetwork(this)) {
				Util.mostrarToast(this, this.getString(R.string.check_internet));
			}
			this.networkErrorShow = true;
		}

		this.dismissDialog();
		this.finish();
		this.goToCamera();
	}

	@Override
	public void onFacebookLogoutComplete(boolean saveOnSuccess) {
		//Not used
	}

	@Override
	public void saveAnswers(boolean exit, 
			boolean checkFields, 
			boolean callEncryptionKeyTask,
			boolean partialRegistration) {
		
		// Takes one of four paths: ask for an email when checking fields and the email is invalid,
		// request a key when crypt is null and that is allowed, save with crypt, or save without a
		// key. Only the save paths produce answers, and only then does a pending doAfterSave run.
		List<QuestionAnswer> answers = null;
		String email = MyProfileUtils.getEmail(this.questionGroupSparseArray, this.settings);
		
		if (!Util.isEmail(email) && checkFields) {
			MyProfileUtils.askForEmailAndSave(exit, 
					email, 
					this, 
					this.questionGroups, 
					null, 
					this.questionGroupSparseArray);
		} else if (this.crypt == null && callEncryptionKeyTask) {
			// The key request carries a generated password only when the email differs from the
			// one stored under pwd_set; flow 2 or 1 tells onEncryptionKeyCompleted whether to exit
			// afterwards.
			if (email != null && email.trim().equalsIgnoreCase(this.settings.getString("la.droid.qr.nombre_prefs.my_profile.pwd_set", null))) {
				new EncryptionKeyTask(
						this, 
						exit ? 2 : 1
				).execute(email);
			} else if (email != null) {
				new EncryptionKeyTask(
						this, 
						exit ? 2 : 1
				).execute(email, Util.generatePassword(false));
			} else {
				// With no email known, answers are saved without a key while modified encrypted
				// questions are still tracked.
				answers = MyProfileUtils.saveAnswers(this, this.questionGroups, this.settings, null, this.modifiedEncryptedQuestions, true, false);
				
				if (exit) {
					this.dismissDialog();
	        		this.finish();
	        		this.goToCamera();
				}
			}
		} else if (this.crypt != null) {
			answers = MyProfileUtils.saveAnswers(this, this.questionGroups, this.settings, this.crypt, this.modifiedEncryptedQuestions, true, false);
			
			if (exit) {
				this.dismissDialog();
        		this.finish();
        		this.goToCamera();
			}
		} else {
			// Reached when crypt is null and no key request is allowed; no set of modified
			// encrypted questions is passed.
			answers = MyProfileUtils.saveAnswers(this, this.questionGroups, this.settings, null, null, true, false);
			
			if (exit) {
				this.dismissDialog();
        		this.finish();
        		this.goToCamera();
			}
		}
		
		// doAfterSave is cleared after it runs, so a pending action fires once, with listAfterSave
		// holding the answers just saved.
		if (answers != null && doAfterSave != null) {
			this.listAfterSave = answers;
			doAfterSave.onActionPerformed();
			doAfterSave = null;
		}
	}

	/**
	 * Payment needs the key, so without crypt this requests one with flow 4, which calls back into
	 * this method, or asks for an email first; with crypt it validates and starts the payment.
	 */
	private void checkRequiredFieldsAnsweredAndStartTask(boolean showError) {
		if (this.crypt == null) {
			String email = MyProfileUtils.getEmail(this.questionGroupSparseArray, this.settings);
			
			if (Util.isEmail(email)) {
				if (email != null && email.trim().equalsIgnoreCase(this.settings.getString("la.droid.qr.nombre_prefs.my_profile.pwd_set", null))) {
					new EncryptionKeyTask(this, 4).execute(email);
				} else {
					new EncryptionKeyTask(this, 4).execute(email, Util.generatePassword(false));
				}
			} else {
				MyProfileUtils.askForEmailAndSave(false, 
						email, 
						this, 
						this.questionGroups, 
						this.questionViews, 
						this.questionGroupSparseArray);
			}
		} else {
			if (!this.checkRequiredFields(showError, true)) {
				this.dismissDialog();
				return;
			}
			
			this.startTask();
		}
	}
	
	private void startTask() {
		Util.FlurryAgent_logEvent("S2P_Submit");
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Scan2Pay.this.showDialog();
			}
		});
		
		// The action collects card and customer data and starts ProcessPaymentTask; the save at
		// the end of startTask triggers it.
		this.doAfterSave = new OnActionPerformed() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onActionPerformed() {
				// Card data is read from the stored page of the selected card, not from the
				// question views.
				int selectedCardPage = Scan2Pay.this.selectedCC.page;
				String ccName = Scan2Pay.this.getCcInfo(QuestionEnum.CREDIT_CARD_NAME, selectedCardPage, false);
				// The card counts as debit only when the stored flag is exactly "1".
				boolean debitCard = "1".equals(Scan2Pay.this.getCcInfo(QuestionEnum.CREDIT_CARD_DEBIT, selectedCardPage, false));
				// The stored month is a zero-based position, so 0 becomes month 1 and 11 becomes
				// 12.
				int expiryMonth = Integer.valueOf(Scan2Pay.this.getCcInfo(QuestionEnum.CREDIT_CARD_EXPIRY_DATE_MONTH, selectedCardPage, false)) + 1;
				
				int expiryYearPos = -1;
				try {
					expiryYearPos = Integer.valueOf(Scan2Pay.this.getCcInfo(QuestionEnum.CREDIT_CARD_EXPIRY_DATE_YEAR, selectedCardPage, false));
				} catch (Exception e) { /*Do nothing*/ }
				
				int expiryYear = -1;
				// The stored year is a position in pickerExpYears whose option value is the year;
				// otherwise the year is the current calendar year plus the position, and an
				// unreadable position of -1 gives the previous year.
				if (Scan2Pay.this.pickerExpYears != null && expiryYearPos >= 0 && Scan2Pay.this.pickerExpYears.size() > expiryYearPos) {
					expiryYear = Integer.valueOf(Scan2Pay.this.pickerExpYears.get(expiryYearPos).getPickerValue());
				} else {
					expiryYear = Calendar.getInstance().get(Calendar.YEAR) + expiryYearPos;
				}
				
				String customerEmailAddress = MyProfileUtils.getEmail(Scan2Pay.this.questionGroupSparseArray, 
						Scan2Pay.this.settings);
				String customerFirstName = MyProfileUtils.getPersonalInformation(QuestionEnum.FIRSTNAME.getId(), 
						Scan2Pay.this.questionGroupSparseArray, 
						Scan2Pay.this.settings);
				String customerLastName = MyProfileUtils.getPersonalInformation(QuestionEnum.LASTNAME.getId(), 
						Scan2Pay.this.questionGroupSparseArray, 
						Scan2Pay.this.settings);
				String customerPhoneNumber = MyProfileUtils.getPersonalInformation(QuestionEnum.PHONE_NUMBER.getId(), 
						Scan2Pay.this.questionGroupSparseArray, 
						Scan2Pay.this.settings);
				
				int customerCountryPos = -1;
				try {
					// The billing country is also a picker position; the chosen option's id is
					// sent as the country code, and a position outside pickerCountries ends the
					// screen.
					customerCountryPos = Integer.valueOf(MyProfileUtils.getInformation(
							QuestionEnum.ADDRESS_COUNTRY.getId(), 
							QuestionGroupEnum.BILLING_ADDRESS.getId(), 
							Scan2Pay.this.questionGroupSparseArray,
							Scan2Pay.this.settings
					));
				} catch (Exception e) { /*Do nothing*/ }
				
				int customerCountryCode = -1;
				if (customerCountryPos >= 0 && Scan2Pay.this.pickerCountries.size() > customerCountryPos) {
					customerCountryCode = Integer.valueOf(Scan2Pay.this.pickerCountries.get(customerCountryPos).getId());
				} else {
					Scan2Pay.this.errorAndExit("Country not found: " + customerCountryPos);
					return;
				}
				
				String ccNumber = null;
				String cvc = null;
				try {
					// Number and CVC are decrypted from their encrypted keys with crypt; any
					// failure ends the screen without paying.
					ccNumber = Scan2Pay.this.crypt.decrypt(
							Scan2Pay.this.getCcInfo(QuestionEnum.CREDIT_CARD_NUMBER, selectedCardPage, true)
					);
					
					cvc = Scan2Pay.this.crypt.decrypt(
							Scan2Pay.this.getCcInfo(QuestionEnum.CREDIT_CARD_CVC, selectedCardPage, true)
					);
				} catch (Exception e) {
					Scan2Pay.this.errorAndExit("CC not decryptable " + e.getMessage());
					return;
				}
				
				// listAfterSave is the answer list from the save that triggered this action.
				new ProcessPaymentTask(Scan2Pay.this, 
						Scan2Pay.this.merchantSite,
						Scan2Pay.this.siteId,
						Scan2Pay.this.amountToPay,
						Scan2Pay.this.reference,
						Scan2Pay.this.txtDescription.getText().toString().trim(),
						Scan2Pay.this.listAfterSave,
						cvc,
						ccName,
						ccNumber,
						debitCard,
						expiryMonth,
						expiryYear,
						customerEmailAddress,
						customerFirstName,
						customerLastName,
						customerPhoneNumber,
						customerCountryCode
				).execute();
			}
		};
		
		// Both checks are on, but crypt is already set whenever startTask is reached, so this save
		// takes the crypt branch unless the email is invalid.
		this.saveAnswers(false, true, true, false);
	}

	@SuppressLint("DefaultLocale")
	public void onPaymentCompleted(ProcessPaymentResponse result) {
		ProcessPaymentResponseData data = null;
		// Success requires status id 1, a non-empty data list and a payment status that reports
		// created; anything else falls through to the error toast.
		if (1 == result.getStatusId() && result.getData() != null && result.getData().size() > 0) {
			data = result.getData().get(0);
			if (data != null) {
				PaymentStatusEnum status = PaymentStatusEnum.getStatus(data.getPaymentStatusId());
				if (status.isCreated()) {
					this.dismissDialog();
					// A final status starts PaymentInfo after the camera screen, passing amount,
					// card, id, merchant and status id; a created but not final status shows
					// history and calls Scan2PayUpdater.setUpAlarm.
					if (status.isFinal()) {
						Intent intent = new Intent(this, PaymentInfo.class);
						
						PaymentParsedResult res = new PaymentParsedResult(
							data.getPaymentId(), 
							PaymentStatusEnum.getStatus(data.getPaymentStatusId()), 
							this.merchantSite.getSiteName(),
							this.merchantSite.getCurrency().getSymbol() + new DecimalFormat("#0.00").format(this.amountToPay),
							this.getCcInfo(QuestionEnum.CREDIT_CARD_NUMBER, this.selectedCC.page, false)
						);
						
						intent.putExtra(PaymentInfo.PARAM_AMOUNT, res.getAmount());
						intent.putExtra(PaymentInfo.PARAM_CARD, res.getCard());
						intent.putExtra(PaymentInfo.PARAM_ID, res.getPaymentId());
						intent.putExtra(PaymentInfo.PARAM_MERCHANT, res.getMerchant());
						intent.putExtra(PaymentInfo.PARAM_STATUS, res.getStatus().getId());
						
						this.finish();
				        this.goToCamera();
				        
				        this.startActivity(intent);
					} else {
						this.showMessageInHistory();
						Scan2PayUpdater.setUpAlarm(this);
					}
					
					// For both created outcomes history is written in the background and the
					// parked form text is removed.
					new SaveHistory(data).execute();
					
					this.settings.edit()
						.remove(Scan2Pay.STATIC_AMOUNT)
						.remove(Scan2Pay.STATIC_INVOICE)
						.remove(Scan2Pay.STATIC_REFERENCE)
						.remove(Scan2Pay.DESCRIPTION)
					.commit();
					return;
				}
			}
		} 
		
		// The message prefers the payment's own status text, then the response message, then the
		// generic error string.
		String errorMessage = null;
		if (data != null && data.getPaymentStatus() != null) {
			errorMessage = data.getPaymentStatus();
		} else if (result.getMessage() != null) {
			errorMessage = result.getMessage();
		} else {
			errorMessage = this.getResources().getString(R.string.zl_error);
		}
		
		Util.mostrarToast(this, errorMessage);
		// If mandatory questions were hidden because answers existed, the screen reloads with
		// hiding off so the user sees them, keeping the typed text through saveFields and the
		// restore flag.
		if (this.areQuestionsHidden) {
			this.canHideQuestions = false;
			this.areQuestionsHidden = false;
			this.saveFields();
			this.shouldRestoreFields = true;
			this.initOrRefresh();
		} else {
			this.dismissDialog();
		}
	}
	
	/**
	 * Answers returned by the save that last ran doAfterSave; read by the payment action in
	 * startTask.
	 */
	private List<QuestionAnswer> listAfterSave;
	//Where we store what to do after we save the information (as soon as it's saved)
	private OnActionPerformed doAfterSave;
	
	/**
	 * Returns false when decryption fails or a required answer is missing or invalid, toasting
	 * only when showError is true; with showError true a missing card selection fails at once.
	 * With checkDecryption true every encrypted question is first refreshed from storage.
	 */
	private boolean checkRequiredFields(boolean showError, boolean checkDecryption) {
		if (this.selectedCC != null || !showError) {
			for (QuestionGroupModel group : questionGroups) {
				for (QuestionModel question:group.getQuestions()){
					if (question.isStoreEncrypted()) {
						if (checkDecryption || question.getAnswer() == null || question.getAnswer().trim().length() <= 0) {
							// The key uses the question's group and the group's current page; a
							// null key is retried with group 0.
							String key = SettingsKey.getEncryptedSettingsKey(
									question.getId(), 
									question.getGroupId(), 
									group.getCurrentPage()
							);
							
							if (key == null) {
								key = SettingsKey.getEncryptedSettingsKey(question.getId(), 0, group.getCurrentPage());
							}
							
							String encrypted = this.settings.getString(
									key, 
									null
							);
							
							if (encrypted != null && encrypted.trim().length() > 0) {
								try {
									String answer = this.crypt.decrypt(encrypted);
									if (answer != null) {
										question.setAnswer(answer);
									}
								} catch (Exception e) {
									if (showError) {
										Util.mostrarToast(this, this.getText(R.string.zapper_error_no_decrypt));
										Util.mostrarToast(this, this.getText(R.string.zapper_error_delete_decrypt));
									}
				
									return false;
								}
							} else {
								// Nothing stored clears the answer, so a required encrypted
								// question then fails as missing.
								question.setAnswer(null);
							}
						}
					}
					
					QuestionTypeEnum questionType = QuestionTypeEnum.getQuestionType(question.getQuestionDataTypeId());
					
					if (question.isRequired()) {
						// Questions in the terms group are not checked for emptiness here.
						if ((question.getAnswer() == null || question.getAnswer().length() == 0) 
							&& question.getGroupId() != QuestionGroupEnum.TERMS.getId()) {
							if (showError) {
								Util.mostrarToast(this, this.getString(R.string.zapper_error_required_fields_missing));
							}
			
							return false;
						} else if (question.getId() == QuestionEnum.CREDIT_CARD_NUMBER.getId() && 
								!Util.isCreditCardValid(question.getAnswer())) {
							if (showError) {
								Util.mostrarToast(this, this.getString(R.string.zapper_error_credit_card));
							}
							
							return false;
						} else if (questionType == QuestionTypeEnum.CLICKTHROUGH
								&&
								!Boolean.parseBoolean(question.getAnswer())) {
							if (showError) {
								Util.mostrarToast(this, 
										String.format(
												this.getString(R.string.zapper_error_required_terms), 
												question.getText()
										)
								);
							}
			
							return false;
						}
					}
				}
			}
			
			return true;
		} else {
			Util.mostrarToast(this, this.getText(R.string.zapper_select_payment_method));
			return false;
		}
	}

	@Override
	public List<QuestionGroupModel> getQuestionGroups() {
		return this.questionGroups;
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
	
	/**
	 * One card row; its constructor fills the row, may make itself selectedCC and wires the tap
	 * handlers.
	 */
	private class CardItem {
		public ImageView imgCard;
		public TextView txtNumber;
		public TextView txtName;
		public CheckBox chkSelected;
		public boolean selected = false;
		public int page;
		
		public CardItem(RelativeLayout holder, 
				String ccType, 
				String name, 
				String number, 
				boolean selected,
				final boolean complete,
				int page) {
			this.page = page;
			this.imgCard = (ImageView) holder.findViewById(R.id.img_card);
			this.txtNumber = (TextView) holder.findViewById(R.id.txt_card_number);
			this.txtName = (TextView) holder.findViewById(R.id.txt_card_holder);
			this.chkSelected = (CheckBox) holder.findViewById(R.id.chk_card);
			
			// The icon comes from the first matching substring in this order, so "Visa Electron"
			// gets the electron icon; an unmatched or empty type keeps the generic card icon.
			ccType = ccType == null ? "" : ccType.toLowerCase(Locale.US).trim();
			int imgCardSrc = R.drawable.card;
			if (ccType.contains("electron")) {
				imgCardSrc = R.drawable.electron;
			} else if (ccType.contains("master")) {
				imgCardSrc = R.drawable.mastercard;
			} else if (ccType.contains("visa")) {
				imgCardSrc = R.drawable.visa;
			} else if (ccType.contains("solo")) {
				imgCardSrc = R.drawable.solo;
			} else if (ccType.contains("maestro")) {
				imgCardSrc = R.drawable.maestro;
			} else if (ccType.contains("delta")) {
				imgCardSrc = R.drawable.delta;
			} else if (ccType.contains("american")) {
				imgCardSrc = R.drawable.american;
			} else if (ccType.contains("paypal")) {
				imgCardSrc = R.drawable.paypal;
			} else if (ccType.contains("cirrus")) {
				imgCardSrc = R.drawable.cirrus;
			} else if (ccType.contains("euro")) {
				imgCardSrc = R.drawable.eurocard;
			}
			
			this.imgCard.setImageResource(imgCardSrc);
			this.txtName.setText(name);
			this.txtNumber.setText(number);
			
			// A complete card on the preferred page starts ticked and becomes selectedCC.
			if (selected && complete) {
				this.selected = true;
				this.chkSelected.setChecked(true);
				
				Scan2Pay.this.selectedCC = this;
			}
			
			// Incomplete cards show a label that opens the wizard on that card's page.
			if (!complete) {
				holder.findViewById(R.id.txt_incomplete).setVisibility(View.VISIBLE);
				holder.findViewById(R.id.txt_incomplete).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Scan2Pay.this.editCreditCardsOnWizard(CardItem.this.page);
					}
				});
			}
			
			holder.findViewById(R.id.txt_click).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a complete row makes it the only ticked card and stores its page as
					// the preferred choice; taps on incomplete rows change nothing.
					if (complete) {
						Scan2Pay.this.selectedCC = CardItem.this;
						for (CardItem item : Scan2Pay.this.cards) {
							item.chkSelected.setChecked(false);
						}
						CardItem.this.chkSelected.setChecked(true);
						Scan2Pay.this.settings.edit().putInt(Scan2Pay.SELECTED_CC, CardItem.this.page).commit();
					}
				}
			});
			
		}
	}
	
	/**
	 * Records the payment in the scan history off the UI thread, rebuilding the same summary that
	 * PaymentInfo receives.
	 */
	private class SaveHistory extends AsyncTask<Void, Void, Void> {
		private ProcessPaymentResponseData data;
		
		public SaveHistory(ProcessPaymentResponseData data) {
			this.data = data;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Reads merchantSite, amountToPay and selectedCC from the activity at the time it
			// runs.
			PaymentParsedResult res = new PaymentParsedResult(
				data.getPaymentId(), 
				PaymentStatusEnum.getStatus(data.getPaymentStatusId()), 
				Scan2Pay.this.merchantSite.getSiteName(),
				Scan2Pay.this.merchantSite.getCurrency().getSymbol() + new DecimalFormat("#0.00").format(Scan2Pay.this.amountToPay),
				Scan2Pay.this.getCcInfo(QuestionEnum.CREDIT_CARD_NUMBER, Scan2Pay.this.selectedCC.page, false)
			);
			try {
				// The entry is recorded with the QR code format; any exception is ignored.
				QrdLib.recordHistory(Scan2Pay.this, 
						res.getRawText(), 
						res.getDisplayResult(),
						true, 
						BarcodeFormat.QR_CODE.toString(),
						0,
						false
					);
			} catch (Exception e) { }
			return null;
		}
	}
}
