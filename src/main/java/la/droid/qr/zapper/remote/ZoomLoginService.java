/*
 * Client calls for user profiles, payments, merchant sites, registration and encryption keys. Each
 * method builds a URL, sends it through the inherited GET or POST helpers, and maps the body text
 * to a typed object with Gson. Currencies, countries and questions are cached in a private
 * preferences file as 4096-character pages, with a save time in seconds and a language tag. A
 * cached copy is reused only while it is fresh, in the current language and still holds the ids
 * the caller needs. The getSettings method opens that preferences file lazily, and the cache paths
 * and the answer fallback in getAnswer read through it.
 */
package la.droid.qr.zapper.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import la.droid.qr.R;
import la.droid.qr.comun.Util;
import la.droid.qr.zapper.constant.MyProfileData;
import la.droid.qr.zapper.constant.QuestionEnum;
import la.droid.qr.zapper.constant.QuestionGroupEnum;
import la.droid.qr.zapper.constant.SettingsKey;
import la.droid.qr.zapper.remote.objects.AnswersList;
import la.droid.qr.zapper.remote.objects.BaseResponse;
import la.droid.qr.zapper.remote.objects.Countries;
import la.droid.qr.zapper.remote.objects.CreateSessionDataRequest;
import la.droid.qr.zapper.remote.objects.CreateSessionDataResponse;
import la.droid.qr.zapper.remote.objects.Currencies;
import la.droid.qr.zapper.remote.objects.EncryptionKeyResponse;
import la.droid.qr.zapper.remote.objects.GetMerchantSiteQuestionsResponse;
import la.droid.qr.zapper.remote.objects.GetMerchantSiteResponse;
import la.droid.qr.zapper.remote.objects.GetQuestionsResponse;
import la.droid.qr.zapper.remote.objects.GetStatusesRequest;
import la.droid.qr.zapper.remote.objects.MerchantSiteQuestion;
import la.droid.qr.zapper.remote.objects.ProcessPaymentRequest;
import la.droid.qr.zapper.remote.objects.ProcessPaymentResponse;
import la.droid.qr.zapper.remote.objects.QuestionAnswer;
import la.droid.qr.zapper.remote.objects.RegisterUserDetailsRequest;
import la.droid.qr.zapper.remote.objects.RegisterUserRequest;
import la.droid.qr.zapper.remote.objects.RegisterUserResponse;
import la.droid.qr.zapper.remote.objects.RestoreUserProfile;
import la.droid.qr.zapper.remote.objects.SaveUserProfile;
import la.droid.qr.zapper.remote.objects.UserProfileExist;

public class ZoomLoginService extends BaseService {

	public ZoomLoginService(Context context) {
		super(context);
	}

	private static final String PREF_LAST_COUNTRIES = "la.droid.qr.nombre_prefs_s2p_country_last";
	private static final String PREF_LAST_COUNTRIES_TIME = "la.droid.qr.nombre_prefs_s2p_country_last_time";
	private static final String PREF_LAST_CURRENCIES = "la.droid.qr.nombre_prefs_s2p_curr_last";
	private static final String PREF_LAST_CURRENCIES_TIME = "la.droid.qr.nombre_prefs_s2p_curr_last_time";

	/**
	 * Lazily filled by getSettings. registerUserOnZapper declares a local of the same name that
	 * shadows this field.
	 */
	private SharedPreferences SETTINGS;
	
	public RestoreUserProfile restoreUserProfile(String msisdn, String otp) {

		URL url = buildURL(R.string.settings_url_restore_user_profile, msisdn, otp);
		BaseResponse response = executeGetRequest(url);
		return gson.fromJson(response.getString(), RestoreUserProfile.class);
	}
	
	/**
	 * Shares the settings_url_create_user_profile endpoint with createUserProfile. Here hash fills
	 * the second format slot and data is posted as the body.
	 */
	public BaseResponse saveUserProfile(String msisdn, String hash, SaveUserProfile data) {
		
		URL url = buildURL(R.string.settings_url_create_user_profile, msisdn, hash);
		return executePostRequest(url, data);
	}
	
	public UserProfileExist doesUserProfileExist(String msisdn, boolean isRestoring) {

		// The restoring flag is sent as "1" or "0" in the second format slot.
		URL url = buildURL(R.string.settings_url_profile_exist, msisdn, isRestoring ? "1" : "0");
		BaseResponse response = executeGetRequest(url);
		return gson.fromJson(response.getString(), UserProfileExist.class);
	}
	
	public BaseResponse createUserProfile(String msisdn, String guid) {
		
		URL url = buildURL(R.string.settings_url_create_user_profile, msisdn, guid);
		// Same endpoint as saveUserProfile, but the guid fills the second slot and the POST body
		// object is null.
		return executePostRequest(url, null);
	}

	public ProcessPaymentResponse processPayment(
			String merchantApiUrl, String merchantId, String merchantSiteId, String merchantSecurityToken,
			String amount, String description, String reference, List<QuestionAnswer> questionAnswers,
			String cardCvv, String cardHolderName, String cardNumber, boolean isDebitCard, String currencyISOCode,
			String customerCountryISOCode, String customerEmailAddress, String customerFirstName, 
			String customerLastName, String customerPhoneNumber, String expiryMonth, String expiryYear) {
		
		ProcessPaymentRequest obj = new ProcessPaymentRequest();
		obj.setAmount(amount);
		obj.setCardCvv(cardCvv);
		obj.setCardHolderName(cardHolderName);
		obj.setCardNumber(cardNumber);
		// Card type is sent as text: "1" for debit and "0" for any other card.
		obj.setCardType(isDebitCard ? "1" : "0");
		obj.setCurrencyISOCode(currencyISOCode);
		obj.setCustomerCountryISOCode(customerCountryISOCode);
		obj.setCustomerEmailAddress(customerEmailAddress);
		obj.setCustomerFirstName(customerFirstName);
		obj.setCustomerLastName(customerLastName);
		obj.setCustomerPhoneNumber(customerPhoneNumber);
		obj.setDescription(description);
		obj.setExpiryMonth(expiryMonth);
		obj.setExpiryYear(expiryYear);
		obj.setMerchantId(merchantId);
		obj.setMerchantSecurityToken(merchantSecurityToken);
		obj.setReference(reference);
		obj.setSiteId(merchantSiteId);
		// Builds the dynamic fields as single-quoted pairs, escaping single quotes only in answer
		// values. For example, (5, "O'Neil") and (7, "x") give {'5':'O\'Neil', '7':'x'}, and an
		// empty list gives "{}". questionAnswers and every answer value must be non-null, since
		// both are dereferenced.
		String df = "";
		df += "{";
		boolean first = true;
		for(QuestionAnswer item : questionAnswers) {
			if(first) {
				first = false;
			} else {
				df += ", ";
			}
			df += "'" + item.getQuestionId() + "':'" + item.getAnswerValue().replace("'", "\\'") + "'";
		}
		df += "}";
		obj.setDynamicFields(df);
		// The debug flag follows the same settings_dev_enabled resource that selects the dev
		// server in the base constructor.
		obj.setDebug(Boolean.parseBoolean(context.getString(R.string.settings_dev_enabled)));
		
		// The payment URL is built on the caller's merchantApiUrl, not on the base server URL.
		URL url = buildURL(merchantApiUrl + context.getString(R.string.settings_url_process_payment));
		BaseResponse response = executePostRequest(url, obj);
		return gson.fromJson(response.getString(), ProcessPaymentResponse.class);
	}

	private SharedPreferences getSettings() {
		if(SETTINGS == null) {
			SETTINGS = context.getSharedPreferences("la.droid.qr.nombre_prefs", android.content.Context.MODE_PRIVATE);
		}
		return SETTINGS;
	}

	public Currencies getCurrencies(int idCurrencyUsed) {
		String jsonData = null;
		// Load currency in memory if possible:
		int lastCurrencyTime = getSettings().getInt(PREF_LAST_CURRENCIES_TIME, 0);
		int currentTime = (int) (System.currentTimeMillis()/1000);
		int storeSeconds = Integer.parseInt(context.getString(R.string.settings_questions_stored_seconds));
		String lastCurrencyLang = getSettings().getString(PREF_LAST_CURRENCIES + ".lang", "en");
		String currentLocaleLang = Util.getAcceptLanguage(context);
		// The cache is used only when younger than settings_questions_stored_seconds and saved
		// under the same language tag. A missing tag counts as "en".
		if( (currentTime - lastCurrencyTime < storeSeconds) && lastCurrencyLang.equals(currentLocaleLang) ) {
			jsonData = "";
			int i = 1;
			String s;
			// Pages are read from key ".1" upward and joined until the first missing page. With no
			// pages stored, jsonData stays empty and a download follows.
			do {
				s = getSettings().getString(PREF_LAST_CURRENCIES + "." + i, null);
				if (s != null) {
					jsonData += s;
				}
				i++;
			} while (s != null);

			// The cached text must contain the requested id followed by a comma. For example, 7
			// matches "\"Id\":7," but not "\"Id\":70,", and an id written as the last field of its
			// object is not matched, which forces a download.
			if(!jsonData.contains("\"Id\":" + idCurrencyUsed + ",")) {
				jsonData = null;
			}
		}

		if (jsonData == null || jsonData.length() == 0) {
			URL url = buildURL(R.string.settings_url_get_currencies);
			BaseResponse response = executeGetRequest(url);
			jsonData = response.getString();
			if(jsonData != null) {

				// Save the last currencies request in the preferences:
				SharedPreferences.Editor editor = getSettings().edit();
				int total = jsonData.length();
				int pos = 0;
				int page = 1;
				// Splits the body into 4096-character pages. A 10000-character body is stored as
				// pages 1 to 3 (0–4096, 4096–8192, 8192–10000), leaving page at 4.
				while(pos < total){
					int chunk = Math.min(total, pos + 4096);
					editor.putString(PREF_LAST_CURRENCIES + "." + page, jsonData.substring(pos, chunk));
					page++;
					pos = chunk;
				};
				// Deletes leftover pages from a longer earlier body, starting at the first unused
				// number. This check reads the stored preferences, not the pending editor, so it
				// sees only pages saved before. Without it the join above would append stale text.
				while(getSettings().contains(PREF_LAST_CURRENCIES + "." + page)) {
					editor.remove(PREF_LAST_CURRENCIES + "." + page);
					page++;
				}
				// Time, language and pages go out in one commit, so the next read sees them
				// together.
				editor.putInt(PREF_LAST_CURRENCIES_TIME, currentTime);
				editor.putString(PREF_LAST_CURRENCIES + ".lang", currentLocaleLang);
				editor.commit();
			}
		}

		return gson.fromJson(jsonData, Currencies.class);
	}

	/**
	 * Same caching scheme as getCurrencies, with the countries keys and idCountryUsed as the
	 * required id.
	 */
	public Countries getCountries(int idCountryUsed) {
		String jsonData = null;
		// Load countries in memory if possible:
		int lastCountriesTime = getSettings().getInt(PREF_LAST_COUNTRIES_TIME, 0);
		int currentTime = (int) (System.currentTimeMillis()/1000);
		int storeSeconds = Integer.parseInt(context.getString(R.string.settings_questions_stored_seconds));
		String lastCountriesLang = getSettings().getString(PREF_LAST_COUNTRIES + ".lang", "en");
		String currentLocaleLang = Util.getAcceptLanguage(context);
		if( (currentTime - lastCountriesTime < storeSeconds) && lastCountriesLang.equals(currentLocaleLang) ) {
			jsonData = "";
			int i = 1;
			String s;
			do {
				s = getSettings().getString(PREF_LAST_COUNTRIES + "." + i, null);
				if (s != null) {
					jsonData += s;
				}
				i++;
			} while (s != null);

			// Same id-plus-comma substring test as in getCurrencies.
			if(!jsonData.contains("\"Id\":" + idCountryUsed + ",")) {
				jsonData = null;
			}
		}

		if (jsonData == null || jsonData.length() == 0) {
			URL url = buildURL(R.string.settings_url_get_countries);
			BaseResponse response = executeGetRequest(url);
			jsonData = response.getString();
			if(jsonData != null) {

				// Save the last countries request in the preferences:
				SharedPreferences.Editor editor = getSettings().edit();
				int total = jsonData.length();
				int pos = 0;
				int page = 1;
				// Same 4096-character paging and stale-page cleanup as for currencies.
				while(pos < total){
					int chunk = Math.min(total, pos + 4096);
					editor.putString(PREF_LAST_COUNTRIES + "." + page, jsonData.substring(pos, chunk));
					page++;
					pos = chunk;
				};
				while(getSettings().contains(PREF_LAST_COUNTRIES + "." + page)) {
					editor.remove(PREF_LAST_COUNTRIES + "." + page);
					page++;
				}
				editor.putInt(PREF_LAST_COUNTRIES_TIME, currentTime);
				editor.putString(PREF_LAST_COUNTRIES + ".lang", currentLocaleLang);
				editor.commit();
			}
		}

		return gson.fromJson(jsonData, Countries.class);
	}

	public ProcessPaymentResponse getPaymentStatuses(List<String> ids) {

		URL url = buildURL(R.string.settings_url_get_payment_statuses);
		// The whole id list goes in one POST body, and the reply is parsed with the same type
		// processPayment returns.
		GetStatusesRequest data = new GetStatusesRequest(ids);
		BaseResponse response = executePostRequest(url, data);
		return gson.fromJson(response.getString(), ProcessPaymentResponse.class);
	}
	
	public GetMerchantSiteResponse getMerchantSites(int merchantId, int merchantSiteId) {
		URL url = buildURL(R.string.settings_url_get_merchant_sites, merchantId, merchantSiteId);
		BaseResponse response = executeGetRequest(url);
		return gson.fromJson(response.getString(), GetMerchantSiteResponse.class);
	}
	
	public GetMerchantSiteQuestionsResponse getMerchantSiteQuestions(int merchantId, int merchantSiteId, int taskId) {
		URL url = buildURL(R.string.settings_url_get_merchant_sites_questions, merchantId, merchantSiteId, taskId);
		BaseResponse response = executeGetRequest(url);
		GetMerchantSiteQuestionsResponse gsqr = gson.fromJson(response.getString(), GetMerchantSiteQuestionsResponse.class);
		return gsqr;
	}
	
	public GetQuestionsResponse getQuestions(List<MerchantSiteQuestion> personalQuestions) {
		String jsonData = null;
		// Load questions in memory if possible:
		int lastQuestionsTime = getSettings().getInt("la.droid.qr.nombre_prefs.my_profile.list_questions_last", 0);
		int currentTime = (int) (System.currentTimeMillis()/1000);
		int storeSeconds = Integer.parseInt(context.getString(R.string.settings_questions_stored_seconds));
		String lastQuestionsLang = getSettings().getString("la.droid.qr.nombre_prefs.my_profile.list_questions_last" + ".lang", "en");
		String currentLocaleLang = Util.getAcceptLanguage(context);
		if( (currentTime - lastQuestionsTime < storeSeconds) && lastQuestionsLang.equals(currentLocaleLang) ) {
			jsonData = "";
			int i = 1;
			String s;
			do {
				s = getSettings().getString("la.droid.qr.nombre_prefs.my_profile.list_questions_last" + "." + i, null);
				if (s != null) {
					jsonData += s;
				}
				i++;
			} while (s != null);

			// With a null or empty list, any fresh non-empty cache in the current language is
			// accepted without an id check.
			if(personalQuestions != null && !personalQuestions.isEmpty()) {
				for(MerchantSiteQuestion msq : personalQuestions) {
					// Only question ids below 1000 are checked against the cached list
					if(1000 <= msq.getQuestionId()) {
						continue;
					}
					// One missing id discards the whole cache and triggers a fresh download of the
					// full list.
					if(!jsonData.contains("\"Id\":" + msq.getQuestionId() + ",")) {
						// Something changed. Download the entire list again.
						jsonData = null;
						break;
					}
				}
			}
		}

		if (jsonData == null || jsonData.length() == 0) {
			URL url = buildURL(R.string.settings_url_get_questions);
			BaseResponse response = executeGetRequest(url);
			jsonData = response.getString();
			if(jsonData != null) {

				// Save the last questions request in the preferences:
				SharedPreferences.Editor editor = getSettings().edit();
				int total = jsonData.length();
				int pos = 0;
				int page = 1;
				// Same 4096-character paging and stale-page cleanup as for currencies and
				// countries.
				while(pos < total){
					int chunk = Math.min(total, pos + 4096);
					editor.putString("la.droid.qr.nombre_prefs.my_profile.list_questions_last" + "." + page, jsonData.substring(pos, chunk));
					page++;
					pos = chunk;
				};
				while(getSettings().contains("la.droid.qr.nombre_prefs.my_profile.list_questions_last" + "." + page)) {
					editor.remove("la.droid.qr.nombre_prefs.my_profile.list_questions_last" + "." + page);
					page++;
				}
				editor.putInt("la.droid.qr.nombre_prefs.my_profile.list_questions_last", currentTime);
				editor.putString("la.droid.qr.nombre_prefs.my_profile.list_questions_last" + ".lang", currentLocaleLang);
				editor.commit();
			}
		}

		return gson.fromJson(jsonData, GetQuestionsResponse.class);
	}

	public BaseResponse registerUserDetails(String email, String firstName, String lastName, String country) {
		URL url = buildURL(R.string.settings_url_register_user_details);
		RegisterUserDetailsRequest data = new RegisterUserDetailsRequest(email, firstName, lastName, country);
		BaseResponse response = executePostRequest(url, data);
		// The body text is parsed into a new BaseResponse, so the returned fields come from the
		// server JSON, not from the transport response.
		return gson.fromJson(response.getString(), BaseResponse.class);
	}

	public EncryptionKeyResponse setEncryptionKey(String email, String encryptionKey) {
		URL url = buildURL(R.string.settings_url_set_encryption_key);
		// An EncryptionKeyResponse instance is used as the request body, carrying the email and
		// key.
		EncryptionKeyResponse data = new EncryptionKeyResponse();
		data.setEmail(email);
		data.setEncryptionKey(encryptionKey);
		BaseResponse response = executePostRequest(url, data);
		return gson.fromJson(response.getString(), EncryptionKeyResponse.class);
	}

	public EncryptionKeyResponse getEncryptionKey(String email) {
		URL url;
		try {
			email = URLEncoder.encode(email, "UTF-8");
		} catch (Exception e) {
		}
		url = buildURL(R.string.settings_url_get_encryption_key, email);
		BaseResponse response = executeGetRequest(url);
		return gson.fromJson(response.getString(), EncryptionKeyResponse.class);
	}
	
	public RegisterUserResponse registerUser(String sessionId, String password, List<QuestionAnswer> answers, String merchantZapperTechUrl) {
		// The caller's URL is used as is. It must be well formed, because url is dereferenced for
		// logging on the next line.
		URL url = buildURL(merchantZapperTechUrl);
		Log.e("registerUserRequest", url.toExternalForm());
		AnswersList ans = new AnswersList();
		ans.setAnswers(answers);
		RegisterUserRequest data = new RegisterUserRequest();
		// The answers are serialized to a JSON string with a separate Gson and sent as the text of
		// the data field, not as a nested object.
		data.setData(new Gson().toJson(ans));
		data.setSessionId(sessionId);
		data.setPassword(password);
		BaseResponse r = executePostRequest(url, data);
		Log.e("registerUserResponse", String.valueOf(r.getString()));
		return gson.fromJson(r.getString(), RegisterUserResponse.class);
	}

	public CreateSessionDataResponse createSessionData(String sessionId, String personalInfo, String merchantUrl, int taskId) {
		// As in registerUser, merchantUrl must parse, since url is dereferenced for logging.
		URL url = buildURL(merchantUrl);
		Log.e("createSessionData", url.toExternalForm());
		CreateSessionDataRequest data = new CreateSessionDataRequest();
		data.setData(personalInfo);
		data.setSessionId(sessionId);
		data.setTaskId(taskId);
		Log.e("createSessionDataRequest", "taskId=" + taskId);
		BaseResponse r = executePostRequest(url, data);
		Log.e("createSessionDataResponse", String.valueOf(r.getString()));
		return gson.fromJson(r.getString(), CreateSessionDataResponse.class);
	}

	public void registerUserOnZapper (List<QuestionAnswer> answers) {

		SharedPreferences SETTINGS = context.getSharedPreferences("la.droid.qr.nombre_prefs", android.content.Context.MODE_PRIVATE);

		// Each value comes from the answers list first and, when blank there, from stored profile
		// settings. See getAnswer.
		String email = getAnswer(QuestionEnum.EMAIL.getId(), answers, SETTINGS);
		String firstName = getAnswer(QuestionEnum.FIRSTNAME.getId(), answers, SETTINGS);
		String lastName = getAnswer(QuestionEnum.LASTNAME.getId(), answers, SETTINGS);
		String country = getAnswer(QuestionEnum.ADDRESS_COUNTRY.getId(), answers, SETTINGS);
		try {
			// The country answer is taken as an index into the picker list chosen by the stored
			// country_picker_id (default 0). A non-numeric answer or a missing entry throws, and
			// the exception is caught, leaving the raw answer. A null picker value also leaves it
			// unchanged.
			String pickerValue = MyProfileData.PICKER_OPTION_LISTS.get(getSettings().getInt("la.droid.qr.nombre_prefs.s2p.country_picker_id", 0)).get(Integer.valueOf(country)).getPickerValue();
			if(pickerValue != null)
				country = pickerValue;
		} catch (Exception e) { }
		try {
			// The response and any exception are discarded, so callers get no result from this
			// method.
			registerUserDetails(email, firstName, lastName, country);
		} catch (Exception e) {
		}
	}

	/**
	 * Never returns null: the start value is "", list answers are taken only when non-null, and
	 * stored values only when present.
	 */
	private String getAnswer(int questionId, List<QuestionAnswer> answers, SharedPreferences SETTINGS) {
		String answer = "";
		if(answers  != null && !answers.isEmpty()) {
			for(QuestionAnswer qAnswer : answers) {
				// The first matching answer with a non-null value wins, even if it is blank.
				if(qAnswer.getQuestionId() == questionId && qAnswer.getAnswerValue() != null) {
					answer =qAnswer.getAnswerValue();
					break;
				}
			}
		}

		// A blank answer falls back to stored settings. Pages 0 to 2 are searched in order, each
		// across every QuestionGroupEnum value, and the first stored value is returned. If none
		// exists, the blank answer is returned as is.
		if((answer == null || answer.trim().length() == 0)) {
			for(int iPage = 0; iPage < 3; iPage++) {
				for(QuestionGroupEnum questionGroup :  QuestionGroupEnum.values()) {
					String ans = getSettings().getString(SettingsKey.getSettingsKey(questionId, questionGroup.getId(), iPage), null);
					if(ans != null) {
						answer = ans;
						return answer;
					}
				}
			}
		}
		return answer;
	}
}
