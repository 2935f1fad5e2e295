/*
 * Collects free text, a web address, an e-mail address, a phone number or an app identifier, and
 * hands it to MostrarQr to show as a QR code. onCreate reads the intent extras to prefill the
 * input and to resolve the mode string `type`, which later drives prefixing in onClick and
 * escaping in createCode. onClick normalises the input. validateAndCreate then either edits an
 * existing xQR entry, creates an xQR code through CreateCodeTask, or asks for confirmation on long
 * content. createCode builds the final MostrarQr intent. Background tasks shorten URLs and resolve
 * map links, all sharing the single progressDialog field; the shortening and map tasks are
 * cancelled in onStop and onDestroy.
 */
package la.droid.qr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zenlaro.bigdata.io.object.DataItem;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import la.droid.qr.comun.Util;
import la.droid.qr.comun.XqrUtil;
import la.droid.qr.etag.EditTagCreate;
import la.droid.qr.qrsync.QrSyncUtil;
import la.droid.qr.qrsync.model.CreateSync;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.tags.XqrDatabase;
import la.droid.qr.zxing.EscapeUtil;
import la.droid.qr.zxing.result.ResultFormatter;

public class TextoLibre extends QrdLib implements OnClickListener {

	/**
	 * Preferences key under which validateAndCreate stores the xQR spinner position every time a
	 * code is generated in xQR mode.
	 */
	public static final String SPIN_KEY = (MostrarQr.PACKAGE_PREFIX + ".spin_xqr");
	/**
	 * Intent extra holding a string resource id whose tag key is preselected in the tag editor;
	 * when the extra is absent, the screen title resource id is used instead.
	 */
	public static final String DEFAULT_TAG_KEY = (QrdLib.getPackagePrefix() + ".default_tag");
	/**
	 * Choices listed in the protocol dialog of onClick; list positions index straight into this
	 * array, so its order defines what each row inserts.
	 */
	private static final String[] PROTOCOLS = new String[] {"http://", "https://", "ftp://"};
	
	/** Tipo especial de dato a codificar opcional. */
	public static final String TIPO_DATO_KEY = (QrdLib.getPackagePrefix()+".tipo_dato");
	/** Datos a codificar opcionales. */
	public static final String DATO_CODIFICAR_KEY = (QrdLib.getPackagePrefix()+".dato_codificar");
	/** Nombre de imagen opcional. */
	public static final String DATO_TITULO_IMG_KEY = (QrdLib.getPackagePrefix()+".dato_titulo_img");
	/** Titulo de la url. */
	public static final String TITULO_URL_KEY = (QrdLib.getPackagePrefix()+".titulo_url");
	
	/** Mostrar opcion de compartir. */
	public static final String MOSTRAR_COMPARTIR_KEY = (QrdLib.getPackagePrefix()+".mostrar_compartir");
	
	/** Habilitar borrar. */
	public static final String HABILITAR_BORRAR_KEY = (QrdLib.getPackagePrefix()+".habilitar_borrar");
	/** Content given by the caller, not typed. */
	public static final String EXTRA_PREFILLED = (QrdLib.getPackagePrefix()+".prefilled");
	
	private FirebaseRemoteConfig remoteConfig;
	private EditText inputText;
	private View inputOverlay;
	private TextView messageText;
	private TextView shortUrlText;
	private TextView shortenButton;
	private CheckBox noDuplicatesCheck;
	private FirebaseAnalytics analytics;
	
	/**
	 * Set in onCreate when the type matches none of the known prefixes; only then does
	 * validateAndCreate read the spinner and possibly create an xQR code.
	 */
	private boolean xqrMode = false;
	/**
	 * Mode selector. It stays "" when the intent has no extras and becomes null when extras exist
	 * without TIPO_DATO_KEY; the two cases differ in onCreate, where only null triggers URL or map
	 * detection and lets any clipboard text be pasted.
	 */
	private String type="";
	private String imageName = null;
	/**
	 * Identifier that tags are assigned to and that MostrarQr receives; a random UUID is used when
	 * the caller supplies none.
	 */
	private String tagName = null;
	/**
	 * Cleared when the caller supplies a tag name; tagEditor is then never looked up and stays
	 * null, so every use of it is guarded by this flag.
	 */
	private boolean tagsEnabled = true;
	private EditTagCreate tagEditor;
	
	private ShortenUrlTask shortenTask = null;
	
	private MapCoordinatesTask mapTask = null;
	
	private Spinner xqrSpinner = null;
	private View xqrLayout = null;
	
	/**
	 * Shared by the map, shortening and xQR creation flows; each flow replaces it with its own
	 * dialog and dismisses it in its completion step.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * A non-null updateCodeName switches validateAndCreate to editing an existing xQR entry
	 * instead of generating a new code.
	 */
	private String updateCodeName = null;
	private String updateCodeDesc = null;
	private String updateExtra = null;
	private String updateSource = null;
	/**
	 * When false, updateExtra holds the current content suffix, which is appended after ":XQR:" on
	 * update; when true, the new content replaces the old one entirely.
	 */
	private boolean updateNoSuffix = true;
	private CreateCodeTask createTask;
	/**
	 * Copied from the MOSTRAR_COMPARTIR_KEY extra only in URL mode.
	 */
	private boolean shareEnabled = false;
	
	private DataItem dataItem;
	private String extraData;
	private View copyButton;
	private View shareButton;
	private LinearLayout shortUrlLayout;
	private View shortUrlLabel;
	/**
	 * True while the shortened URL is shown; onClick then encodes shortUrlText instead of the
	 * typed input.
	 */
	private boolean shortenedMode = false;
	
	/** Protocolo elegido en el dialogo de protocolo. */
	private String protocol;
	
	/**
	 * Suffix of the analytics screen name reported in onResume; onCreate replaces it according to
	 * the resolved mode.
	 */
	private String analyticsScreen = "PlainText";
	
	/**
	 * Resolves a map link off the main thread through extractMapCoordinates and, on success, opens
	 * MostrarQr with the coordinates as geo: content.
	 */
	private class MapCoordinatesTask extends AsyncTask<Object, Void, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			return extractCoordinates((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showMapResult((CharSequence)result);
		}
		
        /**
         * Only the first parameter is read; any exception becomes a null result, which
         * showMapResult treats as "nothing found".
         */
        protected String extractCoordinates(String... params) {
        	try {
        		return extractMapCoordinates(params[0]);
        	}
        	catch(Exception e) {
        		return null;
        	}
        }
        
        protected void showMapResult(CharSequence values) {
        	// The task may finish after the user has left, so UI work is skipped while the
        	// activity is finishing.
        	if(isFinishing()) return;
        	try {progressDialog.dismiss();} catch(Exception e) {}
        	// A null result only dismisses the wait dialog and leaves the user on this screen
        	// without a message.
        	if(values != null) {
        		try {
        			Intent i = QrdLib.createIntentForClass(TextoLibre.this, MostrarQr.class);
        			// For example, a resolved value of "0.0, 0.0?q=48.1,11.5" becomes the content
        			// "geo:0.0, 0.0?q=48.1,11.5".
        			i.putExtra(MostrarQr.CONTENT_KEY, "geo:" + values.toString().trim());
        			i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
        			startActivity(i);
        		}
        		catch(Exception e) {
        		}
        	}
        }
	}
	
	/**
	 * Shortens a URL in the background. params[0] is the URL and params[1] is "1" when the
	 * no-duplicates box is checked, otherwise "0". code and password are filled during the
	 * background step and read afterwards when the result is recorded.
	 */
	private class ShortenUrlTask extends AsyncTask<Object, Void, Object> {
		private String code;
		private String password;
		
		@Override
		protected Object doInBackground(Object... params) {
			return shortenUrl((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showShortenedResult((String)result);
		}
		
        protected String shortenUrl(String... params) {
        	try {
        		code = params[0];
        		
        		// With "1", or with no second parameter, an existing short code for the URL is
        		// requested first and reused when it is non-blank. With "0", a new short code is
        		// always created through QrSyncUtil.
        		if(params.length < 2 || !"0".equals(params[1])) {
        			String shortUrl = QrdLib.getShortUrlCode(getApplicationContext(), params[0], false);
        			if(shortUrl != null && shortUrl.trim().length() > 0) {
        				return "http://" + shortUrl + ".qr.ai";
        			}
        		}
        		
        		QrSyncUtil util = new QrSyncUtil(TextoLibre.this);
        		// password is set only on this creation path; on the reuse path it stays null and
        		// is passed as null to addShortUrl.
        		CreateSync response = util.createShortUrl(code);
        		if(response != null && response.isSuccess()) {
        			this.password = response.getPassword();
        			return "http://" + response.getCode() + ".qr.ai";
        		}
    		}
        	catch(Exception e) {
        		return null;
        	}
        	return null;
        }
        
        protected void showShortenedResult(String value) {

        	if(isFinishing()) return;
        	try {progressDialog.dismiss();} catch(Exception e) {}
        	
        	try {
            	// A null value covers both a failed request and an exception in the background
            	// step.
            	if(value == null) {
            		Util.showToast(TextoLibre.this, TextoLibre.this.getString(R.string.mensaje_error_acortar), Toast.LENGTH_LONG);
            	}
            	else {
            		// On success the input is locked behind the overlay, the short URL is
            		// recorded, and the short URL panel is shown, so the generate button encodes
            		// the short URL.
            		shortUrlText.setText(value);
					inputOverlay.setVisibility(View.VISIBLE);
					inputText.setEnabled(false);
					QrdLib.addShortUrl(TextoLibre.this, value, code, password, "", false);
					setShortUrlVisible(true);
            	}
        	} catch(Exception e) {}
        }
	}

	/**
	 * Step order matters. The update extras are read before the layout, the type is resolved
	 * before the mode-specific setup, and the clipboard fill runs after that setup because its
	 * test depends on the final type.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.trackScreen("PlainText");
		
		analytics = FirebaseAnalytics.getInstance(this);
		remoteConfig = FirebaseRemoteConfig.getInstance();

		if(getIntent() != null) {
			updateCodeName = getIntent().getStringExtra(XqrCodesActivity.EXTRA_CODE);
			updateCodeDesc = getIntent().getStringExtra(XqrCodesActivity.EXTRA_PARAM);
			updateSource = getIntent().getStringExtra(XqrCodesActivity.EXTRA_UID);
			updateNoSuffix = getIntent().getBooleanExtra(XqrCodesActivity.EXTRA_REPLACE, true);
			// The current content is kept only when suffix replacement is disabled, to be
			// re-appended on update in validateAndCreate.
			if(!updateNoSuffix) 
				updateExtra = getIntent().getStringExtra(XqrCodesActivity.EXTRA_CURRENT_CONTENT);
		}
		
		setContentView(R.layout.create_plain_text);

		QrdLib.onActivityReady(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The back arrow is mirrored when the is_rtl resource string is "1".
		getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl))
				? R.drawable.ic_arrow_white_right 
				: R.drawable.ic_arrow_white_left);

		inputText = (EditText) findViewById(R.id.txt_codificar);
		inputOverlay = findViewById(R.id.txt_codificar_over);
		// The overlay covers the input after a successful shortening; tapping it restores editing
		// and hides the short URL.
		inputOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enableEditing();
			}
		});
		
		messageText = (TextView) findViewById(R.id.txt_mensaje);
		shortUrlText = (TextView) findViewById(R.id.txt_short_url);
		shortUrlLabel = findViewById(R.id.lbl_short_url);
		// Without a key listener the short URL field cannot be typed into; its text is still set
		// by the shortening task.
		shortUrlText.setKeyListener(null);
		
		xqrSpinner = (Spinner)findViewById(R.id.spin_xqrcode);
		xqrLayout = findViewById(R.id.linear_xqrcode);
		shortUrlLayout = (LinearLayout)findViewById(R.id.linear_post_acortar);
		shareButton = findViewById(R.id.btn_compartir);
		copyButton = findViewById(R.id.btn_copiar);
		
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.putExtra(Intent.EXTRA_EMAIL, new String[]{});
				share.putExtra(Intent.EXTRA_TEXT, shortUrlText.getText().toString());
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_share_subject_line));
				share.setType("text/plain");
				startActivity(Intent.createChooser(share, getString(R.string.app_name)));
			}
		});

		copyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = shortUrlText.getText().toString().trim();
				ClipboardManager cpm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				cpm.setText(text);
				Util.showToast(TextoLibre.this, TextoLibre.this.getString(R.string.msj_copiado_xco), Toast.LENGTH_SHORT);
			}
		});

		int titleId = R.string.menu_texto;
		boolean allowShare = false;
		
		/* Revisar si viene con datos para precargar */			
		Bundle extras = getIntent().getExtras();
		// Without extras, type stays "", so the URL and map detection below is skipped and the
		// screen becomes free-text/xQR mode.
		if(extras != null) {
			imageName = getIntent().getExtras().getString(TextoLibre.DATO_TITULO_IMG_KEY, null);
			tagName = getIntent().getExtras().getString(MostrarQr.TAG_NAME_KEY, null);
			// A caller-supplied tag name turns tag editing off and hides its title and description
			// views.
			if(tagName == null) {
				tagName = UUID.randomUUID().toString();
			}
			else {
				tagsEnabled = false;
				findViewById(R.id.txt_tag_title).setVisibility(View.GONE);
				findViewById(R.id.txt_tag_desc).setVisibility(View.GONE);
			}
			
			Util.log("TextoLibre", "onCreate imageName: " + imageName);
			// DATO_CODIFICAR_KEY takes precedence over Intent.EXTRA_TEXT. The cursor move is
			// posted so that it runs after the new text has been applied to the view.
			if(getIntent().getExtras().getString(DATO_CODIFICAR_KEY) != null) {
				final String datos = getIntent().getExtras().getString(DATO_CODIFICAR_KEY).trim();
				inputText.setText(datos);
				inputText.post(new Runnable() {
					@Override
					public void run() {
						try {
							inputText.setSelection(inputText.getText().length());
						} catch(Exception e) {}
					}
				});
			}
			else if(getIntent().getExtras().get(Intent.EXTRA_TEXT) != null) {
				final String datos = getIntent().getExtras().get(Intent.EXTRA_TEXT).toString().trim();
				inputText.setText(datos);
				inputText.post(new Runnable() {
					@Override
					public void run() {
						inputText.setSelection(datos.length());
					}
				});
			}
			
			// A missing key yields null here, which enables the detection block below.
			type = getIntent().getExtras().getString(TIPO_DATO_KEY);
			allowShare = getIntent().getExtras().getBoolean(MOSTRAR_COMPARTIR_KEY);
			getIntent().getExtras().getBoolean(HABILITAR_BORRAR_KEY);
			
			Object obj = getIntent().getExtras().get(MostrarQr.DATA_ITEM_KEY);
			if(obj != null && obj instanceof DataItem) {
				dataItem = (DataItem)obj;
				extraData = getIntent().getExtras().getString(MostrarQr.DATA_EXTRA_KEY);
			}
		}
		
		// Text starting with one of the three protocols becomes URL mode. Other text containing
		// both map markers starts a background resolve, after dropping anything before the link.
		// Any other text leaves type null, which falls into the free-text/xQR branch below.
		if(type == null){
			String text = inputText.getText().toString();
			
			if(!text.toLowerCase().startsWith("http://")
				&& !text.toLowerCase().startsWith("https://")
				&& !text.toLowerCase().startsWith("ftp://")) {

				if(-1 != text.toLowerCase().indexOf("http://m.google.")
						&& -1 != text.toLowerCase().indexOf("/u/m/")) {
					this.type = "http://m.google.";
					titleId = R.string.menu_geo;
					this.analyticsScreen = "Geolocation";
					this.inputText.setHint("");
					final String googleMapUrl = text.substring(text.toLowerCase().indexOf("http://m.google.")).trim();
					progressDialog = ProgressDialog.show(this, "", getString(R.string.mensaje_espera_mapa), true);
					progressDialog.setCancelable(true);
					// Cancelling the map wait closes the whole screen, not just the task.
					progressDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel parsing
							try {
								mapTask.cancel(true);
							} catch(Exception e) {}
							finally {
								finish();
							}
						}
					});
					progressDialog.show();
					
					// If the task cannot be started, only the dialog is dismissed and the text
					// stays editable.
					try {
						mapTask = new MapCoordinatesTask();
						Util.executeTask(mapTask, new String[]{googleMapUrl});
					}
					catch(Exception e) {
						try { progressDialog.dismiss(); } catch(Exception ex) {}
					}
				}
			}
			else {
				this.type = "http://";
				this.analyticsScreen = "WebAddress";
				this.inputText.setHint("http://");
				titleId = R.string.menu_url;
			}
		}
		
		// Each known type sets the keyboard kind, help text, hint, title and analytics screen; URL
		// mode also sets up the shorten controls.
		if("mailto:".equals(type)) {
			inputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			messageText.setText(getString(R.string.mensaje_libre_correo));
			titleId = R.string.menu_mail;
			this.analyticsScreen = "Email";
			inputText.setHint("@");
		}
		else if("http://".equals(type)) {
			inputText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			messageText.setText(getString(R.string.mensaje_libre_url));
			titleId = R.string.menu_url;
			this.analyticsScreen = "WebAddress";
			
			this.shareEnabled = allowShare;
			
			setupShortenButton();
		}
		else if("tel:".equals(type)) {
			inputText.setInputType(InputType.TYPE_CLASS_PHONE);
			messageText.setText(getString(R.string.mensaje_libre_telefono));
			inputText.setHint("123");
			titleId = R.string.menu_numero;
			this.analyticsScreen = "PhoneNumber";
		}
		else if("https://play.google.com/store/apps/details?id=".equals(type)) {
			messageText.setText(R.string.mensaje_libre_aplicacion);
			titleId = R.string.menu_aplicacion;
			this.analyticsScreen = "Application";
			inputText.setHint("");
		}
		else {
			// Reached for "", null and any unrecognised type. The spinner help is set up only when
			// a new code is being created, not when an existing xQR code is being updated.
			this.xqrMode = true;

			if(this.updateCodeName == null) {
				XqrUtil.setupXqrHelp(this, prefs, xqrSpinner);
			}

			inputText.setHint("");
	    	inputText.setLines(4);
	    	inputText.setMaxLines(6);
			// Lets the multi-line input grow with its content instead of keeping a fixed height.
			final RelativeLayout.LayoutParams positions = (RelativeLayout.LayoutParams) inputText.getLayoutParams();
			positions.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			inputText.setLayoutParams(positions);
			messageText.setText(R.string.mensaje_libre);
		}
		
		setTitle(titleId);
		// Fill with clipboard?
		if(inputText.getText().length() == 0 && getSystemService(CLIPBOARD_SERVICE) != null) {
			try{
				ClipboardManager cpm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				String clip = cpm.getText().toString();
				
				Util.log("TextoLibre", "Type: " + type);
				if(type == null
					|| ("http://".equals(type) && (clip.startsWith("http://") || clip.startsWith("https://") || clip.startsWith("ftp://")))
					|| ("mailto:".equals(type) && clip.contains("@") && clip.contains(".") && !clip.contains(" "))
					|| ("tel:".equals(type) && Util.isPhoneNumber(clip))) {
					inputText.setText(clip);
					inputText.setSelection(0, clip.length());
				}
			}
			catch(Exception e) {
			}
		}
		
		if("http://".equals(type)) {
			inputText.getText().toString().trim();
		}
		
		// Offers every stored tag name as a suggestion and preselects one default tag. For
		// example, a URL screen without DEFAULT_TAG_KEY preselects the key TagDatabase returns for
		// R.string.menu_url.
		if (tagsEnabled) {
			int i = 0;
			tagEditor = (EditTagCreate) findViewById(R.id.edit_tag_view);
			List<TagDatabase.Tag> tags = TagDatabase.getAllTags(this);
			if(tags != null && tags.size() > 0) {
				String[] allTags = new String[tags.size()];
				for (TagDatabase.Tag tag : tags) {
					allTags[i++] = tag.name;
				}
				tagEditor.setAllTags(allTags);
			}
			final int defaultResource = getIntent().getIntExtra(DEFAULT_TAG_KEY, titleId);
			tagEditor.addTag(TagDatabase.getTagKey(this, defaultResource), true);
		}

		// Generation goes through this activity's onClick.
		View generateButton = findViewById(R.id.btn_generar);
		generateButton.setOnClickListener(this);
		generateButton.setFocusable(true);
	}
	
    @Override
    protected void onResume() {
            super.onResume();
            // For example, URL mode reports "Create~WebAddress".
            analytics.setCurrentScreen(this, "Create~" + analyticsScreen, null);
    }
    
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
	
	/**
	 * Reverses the lock applied after shortening: the overlay is hidden, the input re-enabled with
	 * the cursor at its end, the keyboard shown, and the short URL panel hidden, so onClick
	 * encodes typed text again.
	 */
	private void enableEditing() {
		inputOverlay.setVisibility(View.GONE);
		inputText.setEnabled(true);
		inputText.requestFocus();
		inputText.setSelection(inputText.getText().length());
		Util.showKeyboard(inputText);
		setShortUrlVisible(false);		
	}
	
	/**
	 * Also updates shortenedMode, which decides whether onClick reads the short URL or the typed
	 * input.
	 */
	private void setShortUrlVisible(boolean flag) {
		int visibility = View.GONE;
		shortenedMode = flag;
		if(flag) {
			visibility = View.VISIBLE;
		}
		shortUrlLayout.setVisibility(visibility);
		shortUrlText.setVisibility(visibility);
	}
	
	/**
	 * Called only in URL mode, so the shorten button, undo button and no-duplicates check are
	 * wired only there.
	 */
	private void setupShortenButton() {
		shortenButton = (TextView) findViewById(R.id.btn_acortar);
		shortenButton.setText(getString(R.string.btn_acortar).toUpperCase());
		shortenButton.setVisibility(View.VISIBLE);
		findViewById(R.id.btn_undo_shorten).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enableEditing();
			}
		});
		noDuplicatesCheck = (CheckBox) findViewById(R.id.chk_no_duplicados);
		noDuplicatesCheck.setVisibility(View.VISIBLE);

		shortenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = inputText.getText().toString().trim();
				String parameter = "0";
				if(noDuplicatesCheck.isChecked()) parameter = "1";

				if(url.length() < 3) {
					Util.showToast(TextoLibre.this, TextoLibre.this.getString(R.string.mensaje_no_hay_url_acortar), Toast.LENGTH_LONG);
					return;
				}
				else {
					if(-1 == url.indexOf("://"))
						url = "http://" + url;

					if(-1 != url.indexOf(" "))
						url = url.replace(TextoLibre.this.getString(R.string.msg_share_subject_line), "")
								 .replace(TextoLibre.this.getString(R.string.msj_generado_android_con), "")
								 .trim();
				}

				// Refuses to shorten again: an address under 30 characters that starts with the
				// short-link path or contains the short host suffix counts as already shortened.
				if((url.toLowerCase().startsWith("http://qr.ai/u".toLowerCase()) || url.contains(".qr.ai"))
						&& url.length() < 30) {
					Util.showToast(TextoLibre.this, R.string.msj_ya_acortado, Toast.LENGTH_LONG);
					return;
				}
				
				progressDialog = ProgressDialog.show(TextoLibre.this, "", getString(R.string.msj_espera_acortando), true);
				progressDialog.setCancelable(true);
				// Cancelling here stops only the task; the screen stays open with the input
				// unchanged.
				progressDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel shortening
						try {
							shortenTask.cancel(true);
						} catch(Exception e) {}
					}
				});
				progressDialog.show();
				
				try {
					shortenTask = new ShortenUrlTask();
					Util.executeTask(shortenTask, new String[]{url, parameter});
				}
				catch(Exception e) {
					try {progressDialog.dismiss();} catch(Exception ex) {}
				}
			}
		});
	}
	
    /**
     * Downloads the page at url and reads its first 5000 characters. A "q=loc:" query, or a "q="
     * query on a page without "(", gives "0.0, 0.0?q=" plus the decoded query. Otherwise the
     * coordinates after "q=" near "source=friendlink" are returned. Download or parse errors are
     * logged and give null.
     */
    public static String extractMapCoordinates(String url) {
    	try {
			url = Util.fetchRemoteText(url);
			if(url.length() > 5000) url = url.substring(0, 5000);
			if(url.contains("q=loc:") || (url.contains("q=") && !url.contains("("))) {
				
				// indexOf returns -1 when "q=loc:" is absent, giving start 5; the start < 7 test
				// catches that case and falls back to the text after "q=".
				int start = url.indexOf("q=loc:") + 6;
				if(start < 7) {
					start = url.indexOf("q=") + 2;
				}
				int end = url.indexOf("(", start);
				int proposed = url.indexOf("&amp;", start);
				// The value ends at the first "(" or "&amp;" after the start, whichever comes
				// first, or at a double quote if neither is found. If no terminator exists at all,
				// start is greater than end and null is returned.
				if(end == -1 || (proposed != -1 && proposed < end)) end = proposed;
				if(end == -1) end = url.indexOf("\"", start);
				if(start > end) return null;
				
				// For example, a page containing "q=loc:48.1%2C11.5&amp;z=15" gives start just
				// after "loc:", end at "&amp;", and returns "0.0, 0.0?q=48.1,11.5".
				String query= URLDecoder.decode(url.substring(start, end));
				return "0.0, 0.0?q=" + query;
			}

			// Second page format; without the friendlink marker there is nothing to extract.
			int start = url.indexOf("source=friendlink");
			if(-1 == start) {
				return null;
			}
			int end = url.indexOf(",", start);
			// The span runs from the marker through the first comma after it and the ten
			// characters that follow.
			String containedFields = url.substring(start, end+11);
			if(-1 == containedFields.indexOf("(")) {
				// No name provided, begin just after q=
				String lat = containedFields.substring(containedFields.indexOf("q=") + 2);
				return lat;
			}
			else {
				// Stops one character before "(" so the separator before the place name is
				// excluded.
				String latlng = containedFields.substring(containedFields.indexOf("q=") + 2, containedFields.indexOf("(") - 1);
				return latlng;
			}
		} catch (Exception e) {
			Util.logException("TextoLibre", "extractMapCoordinates", e);
		}
		return null;
    }
	
	/**
	 * With isXqr set, CreateCodeTask creates the xQR code remotely and then calls back here with
	 * isXqr false and the returned xQR content. Otherwise this builds and starts the MostrarQr
	 * intent. msg carries the original content and is passed as the message only for xQR URLs.
	 */
	private void createCode(final String data, boolean isXqr, final String msg) {
		if(isXqr) {
			// Create the xQR code before displaying it
			progressDialog = ProgressDialog.show(this, "", getString(R.string.xqr_creating), true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						createTask.cancel(true);
					} catch(Exception e) {}
				}
			});
			progressDialog.show();
			
			try {
				createTask = new CreateCodeTask(progressDialog, this);
				Util.executeTask(createTask, new String[]{data});
			}
			catch(Exception e) {
				try {progressDialog.dismiss();} catch(Exception ex) {}
			}
			return;
		}
		
		// Short name for the code, taken from the input without prefixes
		String parsedData = inputText.getText().toString().trim().replace("mailto:", "").replace("http://", "").replace("https://", "").replace("tel:", "")
				.replace("https://play.google.com/store/apps/details?id=", "");
		
		// Prefixes are swapped for placeholders before EscapeUtil runs and restored afterwards, so
		// they pass through escaping unchanged.
		String processedData = data.replace("https://play.google.com/store/apps/details?id=", "_TIPO_APLICACION_").replace("mailto:", "_TIPO_CORREO_").replace("tel:", "_TIPO_NUMERO_")
				.replace("http://", "_TIPO_WEB_").replace("https://", "_TIPO_HTTPS_").replace("ftp://", "_TIPO_FTP_");
		// Escaping is on unless the remote flag disable_escape_chars is set or the
		// pref_escape_chars preference is false; URL mode is never escaped.
		boolean escapeChars = !remoteConfig.getBoolean("disable_escape_chars") && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_escape_chars", true);
		if(!"http://".equals(type) && escapeChars) {
			processedData = EscapeUtil.escape(processedData);
		}
		
		processedData = processedData.replace("_TIPO_APLICACION_", "https://play.google.com/store/apps/details?id=").replace("_TIPO_CORREO_", "mailto:")
				.replace("_TIPO_NUMERO_", "tel:").replace("_TIPO_WEB_", "http://").replace("_TIPO_HTTPS_", "https://").replace("_TIPO_FTP_", "ftp://");
		
		if(parsedData.length() > 15) {
			parsedData = parsedData.substring(0, 15);
		}

		// Tags are stored under tagName before leaving, so MostrarQr receives a name that already
		// has tags.
		if (tagsEnabled) {
			saveTags();
		}
		Intent i = QrdLib.createIntentForClass(this, MostrarQr.class);
		String newName = parsedData;
		// A caller-supplied image name is used as is; otherwise the trimmed input is sanitised
		// into a file name.
		if(this.imageName != null) {
			newName = this.imageName;
		}
		else {
			newName = Util.sanitizeFileName(parsedData);
		}
		Util.log("TextoLibre", "convert codeName: " + newName);
		i.putExtra(MostrarQr.CODE_NAME_KEY, newName);
		i.putExtra(MostrarQr.TAG_NAME_KEY, tagName);
		i.putExtra(MostrarQr.CONTENT_KEY, processedData);
		i.putExtra(MostrarQr.DATA_ITEM_KEY, dataItem);
		i.putExtra(MostrarQr.DATA_EXTRA_KEY, extraData);
		i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
		if(msg != null && msg.trim().length() > 0 && XqrUtil.isXqrUrl(processedData)) {
			i.putExtra(MostrarQr.MESSAGE_KEY, msg);
		}

		try {
			startActivity(i);
		}
		catch(Exception e) {
			Util.logException("TextoLibre", "convert", e);
		}
	}
	
	/**
	 * Ends any tag edit still in progress, then assigns the editor's full tag list to tagName.
	 */
	private void saveTags() {
		if(tagEditor != null) {
			tagEditor.finishEditing(false);
			List<String> tags = tagEditor.getTagList();
			TagDatabase.assignTags(this, tags, tagName);
		}
	}
	
	/**
	 * Reports each row's position as its id and declares ids stable, matching the fixed PROTOCOLS
	 * array.
	 */
	private class ProtocolAdapter extends ArrayAdapter<String> {

		public ProtocolAdapter(Context context, int resourceId, String[] items) {
			super(context, resourceId, items);
		}

		@Override
		public long getItemId(int position) {
		     return position;
		}

		@Override
		public boolean hasStableIds() {
		     return true;
		}
	}

	/**
	 * The source is the short URL while shortenedMode is set, otherwise the input. Empty text only
	 * shows a hint. Mail, phone and store modes add their prefix when it is missing, compared
	 * case-insensitively; URL mode goes through the protocol check below.
	 */
	@Override
	public void onClick(View v) {

		TextView usedInput = inputText;
		if(shortenedMode) usedInput = shortUrlText;

		String data = usedInput.getText().toString().trim();

		if(data.length() == 0) {
			Util.showToast(this, R.string.msj_ingrese_algo, Toast.LENGTH_LONG);
			return;
		}

		if("mailto:".equals(type)) {
			if(!data.toLowerCase().startsWith("mailto:")) {
				data = "mailto:" + data;
			}
		}
		else if("http://".equals(type)) {
			// When no protocol is found, a dialog offers the three PROTOCOLS. "Yes" prepends the
			// chosen one to the formatted URL, "No" uses the text unchanged, and "Cancel" does
			// nothing.
			if (!data.toLowerCase().startsWith("http://")
					&& !data.toLowerCase().startsWith("https://")
					&& !data.toLowerCase().startsWith("ftp://")
					&& !data.contains("://")) {

				AlertDialog.Builder builder = Util.createAlertBuilder(this);
				builder.setTitle(R.string.no_protocol);
				// Reset to the first choice each time the dialog opens; a row click updates both
				// this field and the message.
				protocol = "http://";

				LayoutInflater inflater = LayoutInflater.from(this);
				View dialogView = inflater.inflate(R.layout.dialog_message_list, null);

				final TextView messageView = (TextView) dialogView.findViewById(R.id.txt_message);
				messageView.setText(Html.fromHtml(getString(R.string.add_protocol, protocol)));

				ListView protocolList = (ListView) dialogView.findViewById(R.id.list_items);

				protocolList.setAdapter(new ProtocolAdapter(this, android.R.layout.simple_list_item_1, PROTOCOLS));
				protocolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						protocol = PROTOCOLS[position];
						messageView.setText(Html.fromHtml(getString(R.string.add_protocol, protocol)));
					}
				});

				final String trimmed = data.trim();
				builder.setView(dialogView);
				builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Add selected protocol
						validateAndCreate(protocol + ResultFormatter.formatUrl(trimmed));
					}
				});
				builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						validateAndCreate(trimmed);
					}
				});
				builder.setNegativeButton(R.string.cancelar, null);
				builder.show();
				return;
			} else {
				// Text that already carries a protocol is passed through ResultFormatter.formatUrl
				// without asking.
				data = ResultFormatter.formatUrl(data);
			}
		} else if ("tel:".equals(type)) {
			if (!data.toLowerCase().startsWith("tel:")) {
				data = "tel:" + data;
			}
		} else if ("https://play.google.com/store/apps/details?id=".equals(type)) {
			if (!data.toLowerCase().startsWith("https://play.google.com/store/apps/details?id=")) {
				data = "https://play.google.com/store/apps/details?id=" + data;
			}
		}

		Util.log("Click", data);
		
		validateAndCreate(data);
	}

	/**
	 * Measures content by its UTF-8 URL-encoded length, falling back to the raw length if encoding
	 * fails. For example, "a b" counts 3 ("a+b") and "é" counts 6 ("%C3%A9").
	 */
	private void validateAndCreate(final String data2) {
		int len = data2.length();
		try {
			len = URLEncoder.encode(data2, "UTF-8").length();
		}
		catch(Exception e) {}
		
		// Update mode takes priority over every size rule. After confirmation the content becomes
		// data2, or data2 + ":XQR:" + updateExtra when the suffix is kept, while the preview is
		// always plain data2.
		if(updateCodeName != null) {
			AlertDialog.Builder builder = Util.createAlertBuilder(TextoLibre.this);
			builder.setMessage(getString(R.string.xqr_update_confirm, updateCodeName + ".xqrco.de")).setCancelable(false)
	        	.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(updateNoSuffix) {
							updateXqr(updateCodeName, updateCodeDesc, data2, data2);
						}
						else {
							String newContent = data2 + ":XQR:" + updateExtra;
							updateXqr(updateCodeName, updateCodeDesc, newContent, data2);
						}
					}
				})
	        	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
	                     dialog.cancel();
					}
				});
			AlertDialog alert = builder.create();
	        alert.show();
			return;
		}
		
		boolean createAsXqr = false;
		// Spinner position 1 always creates an xQR code; position 0 does so only above 200 encoded
		// characters; any other position never does. For example, 250 characters at position 0
		// become an xQR code.
		if(this.xqrMode) {
			xqrSpinner.setVisibility(View.VISIBLE);
			xqrLayout.setVisibility(View.VISIBLE);
			
			int position = xqrSpinner.getSelectedItemPosition();
			prefs.edit().putInt(SPIN_KEY, position).commit();
			createAsXqr = (1 == position) || ((position == 0) && (len > 200));
		}
		
		// Plain content over 395 encoded characters needs confirmation; "%1" in the message is
		// replaced by the excess, for example 420 gives "25".
		if(!createAsXqr && len > 395) {
			// Ask for confirmation
			AlertDialog.Builder builder = Util.createAlertBuilder(this);
			builder.setMessage(
					getString(R.string.mensaje_datos_muy_grandes)
					.replace("%1", String.valueOf(URLEncoder.encode(data2).length() - 395)))
			.setCancelable(false)
        	.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					createCode(data2, false, data2);
				}
			})
        	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
	        alert.show();
		}
		else {
			createCode(data2, createAsXqr, data2);
		}
	}

	/**
	 * Runs XqrEditTask with the name, description and source from the update fields and the given
	 * code and preview.
	 */
	protected void updateXqr(String xqrName, String xqrPassword, String code, String preview) {
		XqrDatabase.XqrEditTask task = new XqrDatabase.XqrEditTask(this, updateCodeName, updateCodeDesc, code, preview, true, updateSource);
		Util.executeTask(task, new Void[0]);
	}

	/**
	 * Creates an xQR code remotely for either TextoLibre or DeContacto. data[0] is the content and
	 * the optional data[1] is the password, which defaults to the content. The held progress
	 * dialog is dismissed when the task finishes.
	 */
	public static class CreateCodeTask extends AsyncTask<Object, Void, Object> {
		private ProgressDialog progressDialog;
		private Activity activity;
		private String content;
		private String password;

		@Override
		protected Object doInBackground(Object ... params) {
			return createCodeInBackground((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showCreatedCode((String)result);
		}

		public CreateCodeTask(ProgressDialog progressDialog, Activity activity) {
			this.progressDialog = progressDialog;
			this.activity = activity;
		}

		protected String createCodeInBackground(String... data) {
			try {
				this.content = data[0];
				if(data.length > 1) {
					this.password = data[1];
				}
				else {
					this.password = data[0];
				}
				return XqrUtil.createXqr(this.activity, data[0], password);
			}
			catch(Exception e) {
				Util.logException("TextoLibre", "XqrCreateCode", e);
				return null;
			}
		}

		protected void showCreatedCode(String xqrCode) {

			// A null code shows an error toast. Otherwise the result is routed by activity type:
			// TextoLibre encodes the xQR link with the original content as its message, and
			// DeContacto calls generateQr.
			if(this.activity == null || this.activity.isFinishing()) return;
			try {progressDialog.dismiss();} catch(Exception e) {}
			try {
				if(xqrCode == null) {
					Util.showToast(activity, R.string.mensaje_error_no_stats, Toast.LENGTH_LONG);
				}
				else if (this.activity instanceof TextoLibre) {
					((TextoLibre)this.activity).createCode(xqrCode, false, content);
				}
				else if (this.activity instanceof DeContacto) {
					((DeContacto)this.activity).generateQr(xqrCode, true, false, this.content);
				}
			} catch(Exception e) {}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Cancelling makes AsyncTask skip onPostExecute, so a pending shortening or map result is
	 * never applied; the references are cleared so a later cancel is not repeated.
	 */
	private void cancelTasks() {
		if(this.shortenTask != null){
			try{
				shortenTask.cancel(true);
				shortenTask = null;
			} catch(Exception e) {}
		}
		if(this.mapTask != null){
			try{
				mapTask.cancel(true);
				mapTask = null;
			} catch(Exception e) {}
		}
	}

	@Override
	protected void onDestroy() {
	    cancelTasks();
	    super.onDestroy();
	}

    @Override
    protected void onStart() {
            super.onStart();
            Util.notifyContext(this);
    }

    @Override
    protected void onStop() {
    	// Leaving the screen stops the shortening and map work, so their results never reach a
    	// hidden screen.
    	cancelTasks();
        super.onStop();
        Util.notifyContext(this);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Ends any open tag edit on pause; guarded because tagEditor exists only when tags are
    	// enabled.
    	if(tagsEnabled) tagEditor.finishEditing(false);
    }
    
}
