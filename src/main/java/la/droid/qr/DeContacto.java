/*
 * Builds a contact QR code in MECARD form from eight editable field groups. The groups are filled
 * from a shared vCard stream, from a device contact id through the contacts provider, from a
 * stored or passed-in code string, or left empty. onCreate picks the source from the intent extras
 * and fills the CampoContacto array, and each load helper queries one kind of contact data into
 * its own slot. When the generate button is pressed, onClick checks the name and emails,
 * serializes the fields with buildMeCard, and then updates an existing short-link code, starts a
 * task that creates one, or opens the display screen through generateQr. In own-profile mode the
 * code is saved in preferences under profileKey and the business-card screen is opened instead.
 * Tags edited on screen are stored against sessionId in onPause.
 */
package la.droid.qr;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import la.droid.qr.bigdata.BigDataSend;
import la.droid.qr.bigdata.remote.objects.BizCard;
import la.droid.qr.bigdata.remote.objects.BizCardHolder;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.PermissionManager.Permissions;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.XqrUtil;
import la.droid.qr.etag.EditTagCreate;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.tags.XqrDatabase.XqrEditTask;
import la.droid.qr.view.CampoContacto;
import la.droid.qr.view.FilaContacto;
import la.droid.qr.zxing.EscapeUtil;
import la.droid.qr.zxing.result.AddressBookResult;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

public class DeContacto extends QrdLib implements View.OnClickListener {

  /**
   * Intent extra keys read in onCreate: a contact id with its display name, a raw code string to
   * load for editing, and the flags for own-profile mode and profile editing.
   */
  public static final String contactIdExtra = getPackagePrefix() + ".id_contacto";
  public static final String contactNameExtra = getPackagePrefix() + ".nombre_contacto";
  public static final String contactResultExtra = getPackagePrefix() + ".contacto_result";
  public static final String ownProfileModeExtra = getPackagePrefix()+".modo_propio_perfil";
  public static final String ownProfileEditExtra = getPackagePrefix()+".modo_propio_perfil_edicion";

  /**
   * The profile page number selects which stored profile is used. Every profile preference key
   * starts with ownProfileExtraPrefix, and iceExtraKey is the single key used in ICE mode.
   */
  public static final String ownProfileNumberExtra = getPackagePrefix()+".propio_perfil_numero";
  public static final String ownProfileExtraPrefix = MostrarQr.KEY_PREFIX+".propio_perfil";
  public static final String iceExtraKey = ownProfileExtraPrefix+".ice";
  public static final String FromContactKey = getPackagePrefix() + ".desde_contacto";

  /**
   * Returns the preferences key of a stored profile code. When ice is true it returns the ICE key
   * whatever the page. Otherwise page 0 or a negative page gives the bare prefix, and page 2 gives
   * ownProfileExtraPrefix + "2".
   */
  public static String profileKey(boolean ice, int page) { 
    if (ice) return iceExtraKey;
    return ownProfileExtraPrefix+(page>0?page:""); 
  }
  
  /**
   * When true, the generated code is saved as the user's own card rather than shown once.
   * ownProfileEdit keeps the form open instead of jumping straight to generateQr.
   */
  private boolean ownProfileMode = false;
  private boolean ownProfileEdit = false;
  private int ownProfileNumber = 0;
  
  /**
   * Chooses the ICE preferences key in profileKey and the emergency title in onCreate.
   */
  private boolean iceMode;

  /**
   * Contacts-provider id of the contact being loaded. 0 means none, and every load helper filters
   * its query by this value.
   */
  private long contactId = 0;
  /**
   * Slot order that all readers and writers rely on: 0 name, 1 organization, 2 phones, 3 emails, 4
   * addresses, 5 URLs, 6 notes, 7 pronunciation (SOUND).
   */
  private CampoContacto[] fields = new CampoContacto[8];

  private ContentResolver contentResolver;
  /**
   * False when the furigana string resource is empty. In that case slot 7 is hidden, and SOUND
   * lines and parsed pronunciations are never loaded into it.
   */
  private boolean furiganaEnabled;
  
  private Spinner xqrSpinner = null;

  //If we're updating an existing short-link code, this is its id and key
  private String xqrId = null;
  /**
   * These are passed to XqrEditTask when an existing code is updated. xqrSuffix is read only when
   * useXqrKey is false, and it is then appended after ":XQR:" to the new code.
   */
  private String xqrKey = null;
  private String xqrSuffix = null;
  private String xqrTag = null;
  private boolean useXqrKey = true;
  /**
   * Shown while qrTask creates a short-link code. Cancelling the dialog cancels that task.
   */
  private ProgressDialog progressDialog;

  /**
   * Random id for this activity instance. The same value goes into the display intent and is the
   * key under which onPause assigns the edited tags.
   */
  private String sessionId = UUID.randomUUID().toString();
  private EditTagCreate tagEditor;
  private PermissionManager permissionManager;
  private FirebaseAnalytics analytics;
  
@Override
protected void onCreate(Bundle savedInstanceState) {    
	// A failure in the superclass setup is swallowed, so the layout and the field loading still
	// run.
	try {
		super.onCreate(savedInstanceState);  
	} catch (Throwable t) {}

  analytics = FirebaseAnalytics.getInstance(this);

	permissionManager = new PermissionManager(this);
	  
    setContentView(R.layout.datos_contacto);

    // These extras are present when the screen is opened to update an existing short-link code.
    // Then the short-link spinner and its row are hidden, because the target code is already
    // fixed.
    if (getIntent() != null) {
      xqrId = getIntent().getStringExtra(XqrCodesActivity.EXTRA_CODE);
      xqrKey = getIntent().getStringExtra(XqrCodesActivity.EXTRA_PARAM);
      xqrTag = getIntent().getStringExtra(XqrCodesActivity.EXTRA_UID);
      useXqrKey = getIntent().getBooleanExtra(XqrCodesActivity.EXTRA_REPLACE, true);
      if (!useXqrKey)
        xqrSuffix = getIntent().getStringExtra(XqrCodesActivity.EXTRA_CURRENT_CONTENT);
    }

    xqrSpinner = (Spinner) findViewById(R.id.spin_xqrcode);
    xqrSpinner.setVisibility(xqrId==null?View.VISIBLE:View.GONE);

    if (xqrId!=null)
      findViewById(R.id.linear_xqrcode).setVisibility(View.GONE);

    fields[0] = (CampoContacto) findViewById(R.id.dato_nombre);
    fields[7] = (CampoContacto) findViewById(R.id.dato_furigana);
    fields[1] = (CampoContacto) findViewById(R.id.dato_compania);
    fields[2] = (CampoContacto) findViewById(R.id.dato_telefono);
    fields[3] = (CampoContacto) findViewById(R.id.dato_correo);
    fields[4] = (CampoContacto) findViewById(R.id.dato_direccion);
    fields[5] = (CampoContacto) findViewById(R.id.dato_web);
    fields[6] = (CampoContacto) findViewById(R.id.dato_nota);
    
    // The furigana row is shown only when the string resource has text.
    String furigana = getString(R.string.furigana);
    if (furigana.length() == 0) {
    	furiganaEnabled = false;
    	fields[7].rowContainer.setVisibility(View.GONE);
    } else furiganaEnabled = true;
    	
    contentResolver = getContentResolver();

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    //If we have RTL languages, make sure to flip the icon        
    getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl))?R.drawable.ic_arrow_white_right:R.drawable.ic_arrow_white_left);

    // Only one data source is used, checked in this order: a vCard stream, then a contact id (when
    // no code string was given and not in own-profile mode), then a stored or passed code string.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
    	ownProfileMode = extras.getBoolean(ownProfileModeExtra, false);
    	ownProfileEdit = extras.getBoolean(ownProfileEditExtra, false);
    	ownProfileNumber = extras.getInt(ownProfileNumberExtra, 0);
    	iceMode = extras.getBoolean(ShowQrBizCard.iceExtraKey, false);

    	//vCard shared as a stream
    	Uri vcardUri = (Uri) extras
				.getParcelable(Intent.EXTRA_STREAM);

    	if (vcardUri != null) {
    		try {

    			// The whole stream is read in 4096-byte chunks and decoded with the app encoding
    			// before any parsing. An empty stream leaves all fields blank.
    			InputStream is = contentResolver.openInputStream(vcardUri);
    			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    			byte[] chunk = new byte[4096];
    			int n;
    			while ((n = is.read(chunk)) != -1) buffer.write(chunk, 0, n);
    			byte[] res = buffer.toByteArray();
    			if (res.length > 0) {

    				String vcard;
    				String [] lines;

    				vcard = new String(res, QrdLib.getEncoding());
    				// Each line is matched on its property-name prefix, and only the first match
    				// in this order is used. FN goes to the name and SOUND to slot 7 (only when
    				// furigana is on). Lines such as BEGIN, VERSION or N match nothing and are
    				// skipped.
    				lines = vcard.split("\n");

    				for (String s : lines) {
    					if (s.startsWith("FN")) fields[0].addRow(this.decodeVCardValue(s));
    					else if (furiganaEnabled && s.startsWith("SOUND")) this.fields[7].addRow(this.decodeVCardValue(s));
    					else
    						if (s.startsWith("TEL")) fields[2].addRow(this.decodeVCardValue(s));
    						else if (s.startsWith("EMAIL")) fields[3].addRow(this.decodeVCardValue(s));
    						else if (s.startsWith("ADR")) fields[4].addRow(this.decodeVCardValue(s));
    						else if (s.startsWith("ORG")) fields[1].addRow(this.decodeVCardValue(s));
    						else if (s.startsWith("URL")) fields[5].addRow(this.decodeVCardValue(s));
    						else if (s.startsWith("NOTE")) fields[6].addRow(this.decodeVCardValue(s));


    				}

    			}
    			is.close(); 

    		} catch (Exception e) {     	
    			// On any read or parse failure with contacts permission missing, the permission is
    			// requested and setup stops here. The title, the button listener and the tags are
    			// left unset until onRequestPermissionsResult runs onCreate again.
    			if (!permissionManager.hasPermission(Permissions.CONTACTS)) {
    				permissionManager.requestPermission(Permissions.CONTACTS, false);
    				return;
    			}
    		}
    	} else {
    		// The contact-id path is used only when no code string extra was passed.
    		if (!ownProfileMode && extras.get(contactResultExtra) == null) {
    			try {
    				contactId = extras.getLong(contactIdExtra, 0);
    				if (0 != contactId) {
    					// The display name comes from the intent extra, while the other groups are
    					// queried by contactId.
    					this.fields[0].addRow(getIntent().getExtras().getCharSequence(DeContacto.contactNameExtra));
    					loadPhones();
    					loadNotes();
    					loadEmails();
    					loadAddresses();
    					loadOrganization();
    					loadWebsites();
    				}
    			} catch (Exception e) {
        			if (!permissionManager.hasPermission(Permissions.CONTACTS)) {
        				permissionManager.requestPermission(Permissions.CONTACTS, false);
        				return;
        			}
        		}
    		} else {
    		try {
    	        String decode;
    			// Own-profile mode reads the code saved earlier under profileKey, with an empty
    			// string when nothing is stored. Otherwise the passed code string is used.
    			if (ownProfileMode) {
    				String key = profileKey(iceMode, ownProfileNumber);
    				decode = this.prefs.getString(key, "");
    			}
    			else decode = extras.getString(contactResultExtra);

    			// A non-empty code is parsed with the same result handler used for scans. Only
    			// address-book results fill the fields, and any other content leaves the form
    			// empty.
    			if (decode.length() > 0) {

    				Result result = new Result(decode, null, null, BarcodeFormat.QR_CODE);
    				ResultHandler p = ResultHandlerFactory.makeResultHandler(this, result);
    					if (p instanceof AddressBookResult ) {        		  
    						AddressBookParsedResult r = (AddressBookParsedResult)((AddressBookResult)p).getResult();
    						if (r.getNames() != null)
    							for (int i=0; i<r.getNames().length; i++) 
    								fields[0].addRow(r.getNames()[i]);
    						if (this.furiganaEnabled && r.getPronunciation() != null) fields[7].addRow(r.getPronunciation());
    						if (r.getPhoneNumbers() != null) 
    							for (int i=0; i<r.getPhoneNumbers().length; i++)
    								fields[2].addRow(r.getPhoneNumbers()[i]);

    						if (r.getEmails() != null)
    							for (int i=0; i<r.getEmails().length; i++)
    								fields[3].addRow(r.getEmails()[i]);

    						if (r.getAddresses() != null)
    							for (int i=0; i<r.getAddresses().length; i++)
    								fields[4].addRow(AddressBookResult.formatAddress(r.getAddresses()[i], ", "));

    						if (r.getOrg() != null && r.getOrg().length() > 0)
    							fields[1].addRow(r.getOrg());

    						if (r.getURLs() != null && r.getURLs().length > 0) {
    							for (String url : r.getURLs())
    								fields[5].addRow(url);
    						}
    						
    				        if (r.getNote() != null && r.getNote().length() > 0) fields[6].addRow(r.getNote());

    						// When viewing (not editing) the own profile, the stored code goes
    						// straight to generateQr. The return skips the title, button and tag
    						// setup because the screen finishes.
    						if (ownProfileMode && !ownProfileEdit) {
    							this.generateQr(decode, false, false, decode);
    							return;
    						}

    					}
    			} else {
        			
    				// With no stored code, this falls back to the contact id. Errors here are
    				// ignored, so the form simply stays empty.
    				try {
    					contactId = extras.getLong(contactIdExtra, 0);
    					if (0 != contactId) {
    						this.fields[0].addRow(getIntent().getExtras().getCharSequence(DeContacto.contactNameExtra));
    						loadPhones();
    						loadNotes();
    						loadEmails();
    						loadAddresses();
    						loadOrganization();
    						loadWebsites();
    					}
    				} catch (Exception e) {}					
    			} 
    		} catch (Exception e) {     		
    			if (!permissionManager.hasPermission(Permissions.CONTACTS)) {
    				permissionManager.requestPermission(Permissions.CONTACTS, false);
    				return;
    			}
    		}
    		}
    	}
    }
    
    // The title defaults to the profile title, becomes the contact title outside own-profile mode,
    // and becomes the emergency title in ICE mode. A matching analytics event is tracked.
    int menuTitle = R.string.propio_perfil_menu;
    if (!ownProfileMode) {
    	Util.trackEvent("Contact");
 	   menuTitle = R.string.menu_contacto;
    } else {
       Util.trackEvent((iceMode?"ICE":"BusinessCard"));
       if (iceMode) menuTitle = R.string.in_case_emergency;
    }

    QrdLib.onActivityReady(this);
    
    setTitle(menuTitle);

    if (getIntent() != null) {
      Bundle b = getIntent().getExtras();
      if (b != null)
        b.putBoolean(ZXingScan.EXTRA_INTERNAL_USE, false);
    }

    View btnGenerar = findViewById(R.id.btn_generar);
    btnGenerar.setOnClickListener(this);
    btnGenerar.setFocusable(true);

    // Short-link controls make no sense for a saved own profile. For a new code, XqrUtil sets up
    // the spinner and its help.
    if (ownProfileMode) {
      findViewById(R.id.linear_xqrcode).setVisibility(View.GONE);
      xqrSpinner.setVisibility(View.GONE);
    } else if (xqrId == null)
      XqrUtil.setupXqrHelp(this, prefs, xqrSpinner);

    tagEditor = (EditTagCreate)findViewById(R.id.edit_tag_view);
    // Existing tag names become suggestions. A default tag derived from the title resource is
    // always added.
    List<TagDatabase.Tag> allTags = TagDatabase.getAllTags(this);
    if (allTags !=null && allTags.size() > 0) {

      String[] allTagNames = new String[allTags.size()];
      int i = 0;
      for (TagDatabase.Tag t : allTags) allTagNames[i++] = t.name;
      tagEditor.setAllTags(allTagNames);
    }
    tagEditor.addTag(TagDatabase.getTagKey(this, menuTitle), true);
  }

  @Override
  protected void onResume() {
	super.onResume();  
    if (ownProfileMode && iceMode) {
    }
    // Reports this screen to Firebase Analytics under a fixed name each time the activity resumes.
    analytics.setCurrentScreen(this, "Create~Contact", null);
  }

  @Override
public boolean onSupportNavigateUp() {
    // The action-bar up arrow behaves exactly like the back button.
    onBackPressed();
    return true;
  }

  @Override
  @TargetApi(23)
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
  	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  	
  	permissionManager.handlePermissionResult(requestCode, permissions, grantResults);
  	// Returns null when this result does not concern the contacts permission. When the permission
  	// is granted, onCreate(null) runs again so the contact data loads. When it is denied, the
  	// explanatory dialog is shown.
  	Boolean success = PermissionManager.getGrantResult(Permissions.CONTACTS, permissions, grantResults);
  	if (success != null) {
  		if (success) {
  			onCreate(null);
  		} else {
  			permissionManager.showPermissionDialog(Permissions.CONTACTS, true);
  		}
  	}
  }
  
  // Takes the value after the first ':' of a vCard line and decodes quoted-printable sequences
  private String decodeVCardValue(String s) {
    try {
      // Null, empty or colon-free input is returned unchanged.
      if (null == s || 0 == s.length() || -1 == s.indexOf(":")) return s;
      // Semicolons become spaces and runs of spaces collapse. For example, "ADR:;;Main St;Town;;"
      // becomes " Main St Town ", which is returned as is because it contains no "=".
      String r = s.substring(s.indexOf(":")+1).replace(";", " ");
      while (-1 != r.indexOf("  ")) r = r.replace("  ", " ");


       if (-1 == r.indexOf("=")) { 
          return r;
       }

      // Quoted-printable is decoded in place: the write index p never passes the read index i, so
      // the same array is reused. The check (bl - i) > 2 keeps i+2 in bounds. "=\r\n" soft breaks
      // are dropped, and "=C3=A9" becomes the two bytes 0xC3 0xA9.
      byte b[] = r.getBytes();
      int bl = b.length;
      int p = 0;
      for (int i=0; i<bl; i++) {
        if (b[i] == '=' && (bl - i) > 2) {
          if (b[i+1] == '\r' && b[i+2] == '\n') {
            i+=2;
            continue;
          }
          if ((isHexDigit(b[i+1])) && isHexDigit(b[i+2])) {
            b[p++] = (byte)((hexDigitValue(b[i+1]) * 16) +
                hexDigitValue(b[i+2]));
            i+=2;
            continue;
          }
        }
        // Bytes that were not escaped are kept only if they are ASCII 32 or above, tab, CR or LF.
        // Java bytes are signed, so raw non-ASCII bytes are dropped and only escaped ones survive.
        if (b[i] >= 32 && b[i] <= 127 || b[i] == '\t' || b[i] == '\r' || b[i] == '\n')
          b[p++] = b[i];
      }
      try {
        // The decoded bytes are turned back into text with the app encoding, falling back to the
        // platform default if that fails.
        r = new String(b, 0, p, QrdLib.getEncoding()).trim();
      } catch (Exception eencoding) {
        r = new String(b, 0, p).trim();
      }
      // A trailing "=" left by a soft break at the very end is removed. Any exception returns the
      // original line.
      return (r.endsWith("=")?r.substring(0, r.length()-1):r);
    } catch (Exception e) {
      return s;
    }
  }

  private static boolean isHexDigit(final byte digit) {
    // Only uppercase A-F count as hex, so "=c3" is not decoded and its bytes are kept as ordinary
    // text.
    return (digit >= '0' && digit <= '9') ||
    (digit >= 'A' && digit <= 'F');
  }

  private static byte hexDigitValue(final byte digit) {
    // Character.digit gives 0-15 here because callers check isHexDigit first.
    return (byte) Character.digit((char)digit, 16);
  }

  /**
   * The output is "MECARD:N:name;", then SOUND (own-profile mode only), then one TEL, ORG, EMAIL
   * and ADR entry per non-blank row in that order. All URLs share one URL entry joined by spaces,
   * all notes share one NOTE entry joined by ". ", and an extra ";" closes the code. If escaping
   * leaves them as is, name Ann with phone 123 gives "MECARD:N:Ann;TEL:123;;".
   */
  public static String buildMeCard(CampoContacto[] fields, boolean ownProfileMode) {

	    CharSequence name = "";
	    // Only the first name row is used. With no rows or null text, the output still begins with
	    // "N:;".
	    if (fields[0].fieldRows.size()>0) name = fields[0].fieldRows.get(0).valueField.getText();
	    if (name == null) name = "";
	    String s = "MECARD:N:"+EscapeUtil.escape(name.toString())+";";
	    if (ownProfileMode && fields[7].fieldRows.size()>0 && fields[7].fieldRows.get(0).valueField != null && fields[7].fieldRows.get(0).valueField.getText().length() > 0) 
	    	s += "SOUND:"+EscapeUtil.escape(fields[7].fieldRows.get(0).valueField.getText().toString())+";";
	    for (FilaContacto fc : fields[2].fieldRows) {
	      if (null == fc || 0 == fc.valueField.getText().toString().trim().length()) continue;
	      s += "TEL:"+EscapeUtil.escape(fc.valueField.getText().toString())+";";
	    }
	    for (FilaContacto fc : fields[1].fieldRows) {
	      if (null == fc || 0 == fc.valueField.getText().toString().trim().length()) continue;
	      s = s + "ORG:"+EscapeUtil.escape(fc.valueField.getText().toString())+";";
	    }
	    for (FilaContacto fc : fields[3].fieldRows) {
	      if (null == fc || 0 == fc.valueField.getText().toString().trim().length()) continue;
	      s = s + "EMAIL:"+EscapeUtil.escape(fc.valueField.getText().toString())+";";
	    }
	    for (FilaContacto fc : fields[4].fieldRows) {
	      if (null == fc || 0 == fc.valueField.getText().toString().trim().length()) continue;
	      s = s + "ADR:"+EscapeUtil.escape(fc.valueField.getText().toString())+";";
	    }
	    String urls = "";
	    for (FilaContacto fc : fields[5].fieldRows) {
	      if (null == fc || 0 == fc.valueField.getText().toString().trim().length()) continue;
	      if (urls.length()>0) urls += " ";
	      urls += fc.valueField.getText();
	    }
	    if (urls.length() > 0) {
	      // The replacements turn the escaped "\://" after http or https back into "://" in the
	      // combined URL value.
	      s = s + "URL:"+EscapeUtil.escape(urls).replace("http\\://", "http://").replace("https\\://", "https://")+";";
	    }
	    
	   	// The urls variable is reused to collect the notes.
	   	urls = "";
    	for (FilaContacto fc : fields[6].fieldRows) {
    		if (null == fc || 0 == fc.valueField.getText().toString().trim().length()) continue;
    		if (urls.length()>0) urls += ". ";
    		urls += fc.valueField.getText();
    	}
    	if (urls.length() > 0) {
    		s = s + "NOTE:"+EscapeUtil.escape(urls)+";";
    	}
    	
	    return s +";";
	  }
  
  private void loadPhones() {

	  // Every phone row of contactId is added to slot 2 in cursor order.
	  Cursor phones = contentResolver.query(Phone.CONTENT_URI,null,Phone.CONTACT_ID + " = ?",new String[] { Long.toString(contactId) }, null);
	  while (phones.moveToNext()) fields[2].addRow(phones.getString(phones.getColumnIndex(Phone.NUMBER)));
	  phones.close();
  }  
  
  private void loadNotes() {
	  // Only the note column is fetched, so index 0 is the note text.
	  String col[] = new String[] { ContactsContract.CommonDataKinds.Note.NOTE };
	  String where = ContactsContract.Data.CONTACT_ID + " = ? AND "+ContactsContract.Data.MIMETYPE+" = ?";
	  String whereParameters[] = new String[] {Long.toString(contactId), ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
	  Cursor notes = getContentResolver().query(ContactsContract.Data.CONTENT_URI, col, where, whereParameters, null);
	  while (notes.moveToNext()) fields[6].addRow(notes.getString(0));    
	  notes.close();
  }
  
  private void loadEmails() {

	  // Every email row of contactId is added to slot 3.
	  Cursor emails = contentResolver.query(Email.CONTENT_URI,null,Email.CONTACT_ID + " = ?",new String[] { Long.toString(contactId) }, null);
	  while (emails.moveToNext()) fields[3].addRow(emails.getString(emails.getColumnIndex(Email.DATA)));
	  emails.close();    
  }

  private void loadAddresses() {
	  String postalAddressWhere = ContactsContract.Data.CONTACT_ID + " = ? AND "+ ContactsContract.Data.MIMETYPE + " = ?";
	  String[] postalAddressWhereParams = new String[]{Long.toString(contactId), StructuredPostal.CONTENT_ITEM_TYPE};
	  Cursor addrCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, postalAddressWhere, postalAddressWhereParams, null);
	  // Street, city, region and postcode are joined with single spaces, skipping empty parts. For
	  // example, "1 Main St", null, "CA", "90000" gives "1 Main St CA 90000". A row whose parts
	  // are all empty still adds an empty entry.
	  String [] aux = {StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.POSTCODE};
	  while (addrCur.moveToNext()) {
		  String r = "";
		  for (String x : aux) {
			  String s = addrCur.getString(addrCur.getColumnIndex(x));
			  if (s != null && s.length() > 0) {
				  if (r.length() != 0) r += " ";
				  r+= s;
			  }
		  }
		  fields[4].addRow(r);

	  }
	  addrCur.close();    
  }

  private void loadOrganization() {
	  String orgWhere =
			  ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
	  String[] orgWhereParams =
			  new String[]{Long.toString(contactId), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

	  Cursor orgCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
	  // Each organization row adds its DATA column to slot 1.
	  while (orgCur.moveToNext()) fields[1].addRow(orgCur.getString(
			  orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA)));        
	  orgCur.close();    
  }

  private void loadWebsites() {
	  String websiteWhere =
			  ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
	  String[] websiteWhereParams =
			  new String[]{Long.toString(contactId), ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE};

	  Cursor webCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, websiteWhere, websiteWhereParams, null);
	  // Each website row adds its URL column to slot 5.
	  while (webCur.moveToNext()) fields[5].addRow(webCur.getString(
			  webCur.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)));        
	  webCur.close();    
  }

  @Override
  public void onClick(View view) {

    // A non-blank first name row is required. This also guarantees the row that generateQr reads.
    if (0 == this.fields[0].fieldRows.size() || 0 == this.fields[0].fieldRows.get(0).valueField.getText().toString().trim().length()) {
      Util.showToast(getApplicationContext(), getString(R.string.mensaje_nombre_requerido), Toast.LENGTH_LONG);
      return;
    }

    for (FilaContacto fc : this.fields[3].fieldRows) {
      String email = fc.valueField.getText().toString().trim();
      Util.log("DeContacto", "onClick Email "+email);
      // Blank emails are allowed. The first non-blank one that fails Util.isEmail shows an alert
      // and stops generation.
      if (!(email.length () > 0 && !Util.isEmail(email)))  continue;
      Util.log("DeContacto", "onClick Email INVALID "+email);
      Util.showToast(getApplicationContext(), getString(R.string.invalid_email_alert), Toast.LENGTH_LONG);
      return;
    }

    final String code = buildMeCard(this.fields, ownProfileMode);

    // When updating an existing code, the user must confirm. The display text parsed from the new
    // code is sent along, and without useXqrKey the stored suffix is appended to the code.
    if (xqrId != null) {
      AlertDialog.Builder dialog = Util.createAlertBuilder(this);
      dialog
        .setMessage(getString(R.string.xqr_update_confirm,
                xqrId+".codes.example"))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.si),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              String cname = ResultHandlerFactory.makeResultHandler(DeContacto.this, 
                new Result(code, null, null, BarcodeFormat.QR_CODE)).getDisplayContents().toString();
              if (useXqrKey)
                updateXqr(xqrId, xqrKey, code, cname);
              else
                updateXqr(xqrId, xqrKey, code+":XQR:"+xqrSuffix, cname);

            }
          })
        .setNegativeButton(getString(R.string.no),
          new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
          	}
        });
      dialog.create().show();
      return;
    }

    int l;
    try {
      // Size is measured as the length of the URL-encoded UTF-8 form, or the raw length if
      // encoding fails.
      l = URLEncoder.encode(code, "UTF-8").length();
    } catch (Exception e) {
      l = code.length();
    }

    boolean requestXqr = false;
    if (!ownProfileMode) {
      int option = xqrSpinner.getSelectedItemPosition();
      this.prefs.edit().putInt(TextoLibre.SPIN_KEY, option).commit();
      // Spinner position 1 always requests a short link, and position 0 requests one only above
      // 200 encoded characters. The choice is saved under TextoLibre.SPIN_KEY. Own-profile mode
      // never requests one.
      requestXqr = (1==option) || 
                   (0==option && l>200);
    }
    // Without a short link, a code above 395 encoded characters triggers a warning showing the
    // excess (450 shows 55). Choosing Yes still generates the full code.
    if (!requestXqr && l > 395) {
      final boolean xqrRequested = requestXqr;
      AlertDialog.Builder dialogo = Util.createAlertBuilder(this);
      dialogo.setMessage(getString(R.string.mensaje_datos_muy_grandes).replace("%1", String.valueOf(URLEncoder.encode(code).length() - 395)))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            generateQr(code, true, xqrRequested, code);
          }
        })
        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
      dialogo.create().show();
      return;
    } 
    this.generateQr(code, true, requestXqr, code);

  }

  protected void updateXqr(String xqrId2, String xqrKey2, String qrcode,
      String content) {    
    // Runs an XqrEditTask with the new code string and its display text, using this activity's
    // stored code id, key and tag.
    XqrEditTask task = new XqrEditTask(this, xqrId, xqrKey, qrcode, content, true, xqrTag);
    Util.executeTask(task, new Void[0]);

  }
  
  public void generateQr(final String code, boolean overridePending, boolean requestXqr, String content) {
    Util.log ("DeContacto", "generateQr");
    // Reads the first name row, so slot 0 must have at least one row by this point.
    String name = this.fields[0].fieldRows.get(0).valueField.getText().toString();
 
    // Own profiles are always shown as the full code, never as a short link.
    if (ownProfileMode) 
      requestXqr = false;
    
    if (!requestXqr) {
      Intent i;
      //Then we add the info to the BizCard           
      if (ownProfileMode) {
        // For the own profile, the card is sent out, saved under profileKey, and the business-card
        // widgets are refreshed. This screen then finishes before the card screen opens.
        Util.log ("DeContacto", "ownProfileMode");
        this.sendToBigData(code); // Send contact to BigData
        Util.log ("DeContacto", "sent to Bigdata");
        i = QrdLib.createIntentForClass(this, ShowQrBizCard.class);
        SharedPreferences prefs = this.prefs;
        SharedPreferences.Editor editor = prefs.edit();

        String key = profileKey(iceMode, ownProfileNumber);
        editor.putString(key, code);
        i.putExtra(ownProfileModeExtra, true);
        i.putExtra(ShowQrBizCard.iceExtraKey, iceMode);
        i.putExtra(MostrarQr.EXTRA_NAME, name);
        i.putExtra(ShowQrBizCard.pageExtraKey, ownProfileNumber);
        
        
        editor.commit();
        ShowQrBizCard.updateBizCardWidgets(this);
        i.putExtra(MostrarQr.EXTRA_FROM_PROFILE, true);
        this.finish();
        
        // When called without overridePending (the direct view path), the activity transition
        // animation is turned off.
        if (!overridePending)
        	overridePendingTransition(0, 0);

      } else {
        i = QrdLib.createIntentForClass(this, MostrarQr.class);
      }
      i.putExtra(MostrarQr.EXTRA_SESSION_ID, sessionId);
      i.putExtra(MostrarQr.EXTRA_TITLE, Util.sanitizeFileName(name));
      i.putExtra(MostrarQr.EXTRA_CODE, code);
      i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
      // The message extra is added only when the code itself is a short-link URL.
      if (content!=null && content.trim().length() > 0 && XqrUtil.isXqrUrl(code)) {
        i.putExtra(MostrarQr.MESSAGE_KEY, content);
      }
      // CLEAR_TOP brings an existing instance of the target screen forward instead of stacking a
      // new one.
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);      
      startActivity(i);
      
      if (!overridePending)
    	  overridePendingTransition(0, 0);

    } else {
      // The short-link path shows a cancellable progress dialog. CreateCodeTask then receives the
      // code and the display text parsed from content.
      progressDialog = ProgressDialog.show(this, "", getString(R.string.xqr_creating), true);
      progressDialog.setCancelable(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
          try {
            qrTask.cancel(true);
          } catch (Exception e) {}
        }
      });
      progressDialog.show();
      try {
        this.qrTask = new TextoLibre.CreateCodeTask(progressDialog, this);            
        ResultHandler pr = ResultHandlerFactory.makeResultHandler(this, new Result(content, null, null, BarcodeFormat.QR_CODE));
		Util.executeTask(this.qrTask, new String[] { code, pr.getResult().getDisplayResult() });  
      } catch (Exception e) {
        try {
          progressDialog.dismiss();
        } catch (Exception e1) {}
      }
    }
  }
  
  private TextoLibre.CreateCodeTask qrTask;

  private void sendToBigData(String code) {
	    // Time in whole seconds. The same value is sent with the card and with the GPS request.
	    int timestamp = (int) (System.currentTimeMillis()/1000);
	    try {
	      ResultHandler pr = ResultHandlerFactory.makeResultHandler(this, new Result(code, null, null, BarcodeFormat.QR_CODE));
	      // Only address-book codes are sent. Anything else returns early and skips the GPS
	      // request.
	      if (pr.getResult()==null || !(pr.getResult() instanceof AddressBookParsedResult)) {
	        return;
	      }
	        AddressBookParsedResult apr = (AddressBookParsedResult)pr.getResult();
	        String qrName = apr.getDisplayResult();
	        BizCard bcard = new BizCard();
	                
	        // When contact data is disabled, an empty BizCard is still added and sent.
	        if (BigDataSend.isContactDataEnabled()) {
	          if (apr.getNames() != null && apr.getNames().length > 0)
	            bcard.setName(apr.getNames()[0]); 
	          bcard.setAddresses(apr.getAddresses());
	          bcard.setEmails(apr.getEmails());
	          bcard.setOrganizations(new String[] {apr.getOrg()});
	          bcard.setPhones(apr.getPhoneNumbers());
	          bcard.setUrls(apr.getURLs());
	          bcard.setNote(apr.getNote());
	          bcard.setPage(this.ownProfileNumber);
	        }
	        
	        BizCardHolder cards = new BizCardHolder();
	        cards.addCard(bcard);
	        
	        BigDataSend.sendResultItem(pr, false, null, timestamp, this, cards, qrName);
	        
	    } catch (Exception e) {
				Util.logException("DeContacto", "sendToBigData: "+code, e);
			}
	    // Runs even after an exception in the send above.
	    BigDataSend.requestGps(this, timestamp);
  }
  
@Override
protected void onDestroy() {
  super.onDestroy();
}

  @Override
protected void onPause() {
  super.onPause();
  if (tagEditor != null) {
    // Editing is closed first so the tag list is complete. Tags are then stored under sessionId on
    // every pause.
    tagEditor.finishEditing(false);
    Util.log("DeContacto", "onPause: Storing "+tagEditor.getTagList().size()+" tag(s) for "+sessionId);
    TagDatabase.assignTags(this, tagEditor.getTagList(), sessionId);
  }
}

   @Override
protected void onStart() {
	super.onStart();
    // Util is notified of this context both when the screen starts and when it stops.
    Util.notifyContext(this);
}

  @Override
protected void onStop() {
    super.onStop();
    Util.notifyContext(this);
  }

}
