/*
 * Builds SharedPreferences key strings from one shared prefix plus question, group and page
 * numbers, so code that writes a setting and code that reads it get the same key. Also holds fixed
 * key constants.
 */
package la.droid.qr.zapper.constant;

public class SettingsKey {
	
	private static final String ENCRYPTED_SUFFIX = ".encrypted";
	private static final String PREF_OBFUSCATED_SUFFIX = ".obfuscated";
	
	public static final String PREF_PRE = "la.droid.qr.nombre_prefs.my_profile.";

	public static String getSettingsKey(int question, int group){
		return PREF_PRE + question+"."+group;
	}
	
	/**
	 * A page of 0 or less leaves the key without a page part. For question 5 and group 2, page 0
	 * gives "...my_profile.5.2" and page 3 gives "...my_profile.5.2.3".
	 */
	public static String getSettingsKey(int question, int group, int page){
		String key =  getSettingsKey(question, group);
		if(page>0){
			key += "."+page;
		}
		return key;
	}
	
	public static String getEncryptedSettingsKey(int question, int group, int page){
		// The suffix comes before the page number, so question 5, group 2, page 1 gives
		// "...my_profile.5.2.encrypted.1".
		String key =  getSettingsKey(question, group) + ENCRYPTED_SUFFIX;
		if(page>0){
			key += "."+page;
		}
		return key;
	}

	public static String getObfuscatedSettingsKey(int question, int group, int page){
		String key =  getSettingsKey(question, group)+ PREF_OBFUSCATED_SUFFIX;
		if(page>0){
			key += "."+page;
		}
		return key;
	}
	
	public static String getSettingsPagesKey(int group){
		// PREF_PRE already ends with a dot, so this key has two dots in a row; stored values are
		// only found again if this exact form is kept.
		return PREF_PRE + "."+"group_pages."+group;
	}
	
	public static String getSettingsDefaultPage(int group){
		return PREF_PRE + "."+"group_def_page."+group;
	}
	
	public static String getSettingsAddressType(int group, int page){
		return PREF_PRE + "."+"addr_type."+group+"."+page;
	}
	
	public static final String PREF_TC_AGREED = PREF_PRE + "tc_agreed";
	public static final String PREF_LAST_SAVED_QUESTIONS = PREF_PRE + "list_questions_last";
	public static final String PREF_SAVED_QUESTIONS = PREF_PRE + "list_questions_last";
	public static final String PREF_COUNTRIES_PICK_ID = PREF_PRE + "countries_pick_id";
	
	public static final String PREF_PASSWORD_EMAIL = PREF_PRE + "pwd_set";
	
	public static final String PARAM_ZOOM_LOGIN = PREF_PRE + "zoom_login";
	/**
	 * These two keys are built without PREF_PRE.
	 */
	public static final String PREF_ACCESS_TOKEN = "la.droid.qr.nombre_prefs.fb.access_token";
	public static final String PREF_ACCESS_EXPIRES = "la.droid.qr.nombre_prefs.fb.access_expires";

}
