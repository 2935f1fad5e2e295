/*
 * Shows a QR code built from text passed in an intent, and lets the user restyle, save, share,
 * encrypt, convert and post it. onCreate takes the text from a browsable link's q parameter or
 * from extras and records it in history through SaveTask. For an external caller it then returns
 * an image path or the text and finishes; otherwise it draws the code through refreshQr. Visual
 * changes (size, colours, logo, icon, caption) update fields on the activity and call refreshQr,
 * whose GenerateTask reads those fields on a worker thread and puts the result in qrImage. Small
 * nested listener classes forward every button, dialog and menu event back into activity methods,
 * and Facebook posting is a small state machine in pendingAction that session callbacks advance.
 */
package la.droid.qr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import com.facebook.Response;
import la.droid.qr.comun.AesCipher;
import la.droid.qr.comun.XqrUtil;
import la.droid.qr.view.FolderPicker;
import la.droid.qr.zxing.EscapeUtil;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenlaro.bigdata.io.object.DataItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

import la.droid.qr.bigdata.BigDataSend;
import la.droid.qr.comun.ActionLabels;
import la.droid.qr.comun.CodeSharer;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.WearHelper;
import la.droid.qr.gcm.GcmUtil;
import la.droid.qr.view.ActionItem;
import la.droid.qr.view.ActionMenu;
import la.droid.qr.zxing.BitmapLuminanceSource;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

/**
 * Muestra el codigo QR generado y sus opciones (guardar, compartir, logos, colores).
 */
public class MostrarQr extends QrdLib {

	/** Codigo a mostrar */
	public static final String ConvertCodeKey = QrdLib.getPackagePrefix() + ".codigo_convertir";
	/** Nombre de omision del archivo */
	public static final String DefaultNameKey = QrdLib.getPackagePrefix() + ".nombre_omision";
	/** Informacion extra, dependiendo del modo actual */
	public static final String ExtraInfoKey = QrdLib.getPackagePrefix() + ".info_extra";
	/** Código QR original */
	public static final String OriginalXqrKey = QrdLib.getPackagePrefix() + ".xqr_original";
	/** Nombre, dependiendo del contexto */
	public static final String NameKey = QrdLib.getPackagePrefix() + ".nombre";
	/** No guardar en historial */
	public static final String NoHistoryKey = QrdLib.getPackagePrefix() + ".no_historial";
	/** Editar codigo en modo complejo */
	public static final String ComplexEditKey = QrdLib.getPackagePrefix() + ".edicion_compleja";
	/** Mensaje de URL ya mostrado */
	final static String UrlTitleShownKey = MostrarQr.PrefsNameKey + ".url_title_shown";
	/** Ultimo directorio usado para guardar */
	public final static String SavePathKey = MostrarQr.PrefsNameKey + ".save_qr_path";
	/** Logo como URI string */
	public final static String LogoUriKey = QrdLib.getPackagePrefix() + ".uri_logo_qr";

	/**
	 * Static, so every instance shares it. FileTypeSelectedListener switches it between ".png" and
	 * ".jpg", and EncodeTask.deliver names the temporary share file with it. A shared image
	 * therefore takes the type last picked in the save dialog, or PNG if none was picked since the
	 * class loaded.
	 */
	public static String fileExtension = ".png";

	final static String ConfirmedAiKey = MostrarQr.PrefsNameKey + ".confirmado_qr_ai";

	/** Item de datos de Bigdata */
	public final static String BigDataItemKey = QrdLib.getPackagePrefix() + ".bigdata_item";
	/** Titulo de item en Bigdata */
	public final static String BigDataTitleKey = QrdLib.getPackagePrefix() + ".bigdata_title";

	/** Names the callers use for the keys above */
	public static final String KEY_PREFIX = QrdLib.getPackagePrefix();
	/**
	 * This alias and the groups below give callers several names for one key. For example,
	 * EXTRA_CONTENT, EXTRA_DATA, CONTENT_KEY and EXTRA_CODE all read and write the same extra as
	 * ConvertCodeKey, so changing a base key changes every alias with it.
	 */
	public static final String PACKAGE_PREFIX = KEY_PREFIX;
	public static final String EXTRA_CONTENT = ConvertCodeKey, EXTRA_DATA = ConvertCodeKey, CONTENT_KEY = ConvertCodeKey,
		EXTRA_CODE = ConvertCodeKey;
	public static final String EXTRA_TITLE = DefaultNameKey, CODE_NAME_KEY = DefaultNameKey, EXTRA_FILE_NAME = DefaultNameKey;
	/**
	 * EXTRA_NAME is the contact name shown in contact mode, and MESSAGE_KEY is the same extra as
	 * OriginalXqrKey, which holds the text before an xQR conversion.
	 */
	public static final String EXTRA_NAME = NameKey, EXTRA_NO_SAVE = NoHistoryKey, MESSAGE_KEY = OriginalXqrKey;
	/**
	 * DATA_ITEM_KEY and EXTRA_HOLDER carry the DataItem object that onCreate reads with get(),
	 * while DATA_EXTRA_KEY carries its title as a string.
	 */
	public static final String DATA_ITEM_KEY = BigDataItemKey, EXTRA_HOLDER = BigDataItemKey, DATA_EXTRA_KEY = BigDataTitleKey;
	/** Id under which the creating screen stored the code's tags */
	public static final String EXTRA_SESSION_ID = QrdLib.getPackagePrefix() + ".tag_session", EXTRA_TAG_SESSION = EXTRA_SESSION_ID,
		EXTRA_REQUEST_ID = EXTRA_SESSION_ID, EXTRA_TAG_ID = EXTRA_SESSION_ID, TAG_NAME_KEY = EXTRA_SESSION_ID;
	/**
	 * EXTRA_FROM_PROFILE is read in onCreate as a boolean; when it is true, the business-card
	 * title is chosen even if contact mode is also set.
	 */
	public static final String EXTRA_FROM_RESULT = QrdLib.getPackagePrefix() + ".from_result",
		EXTRA_FROM_DETAILS = QrdLib.getPackagePrefix() + ".from_details",
		EXTRA_SHOW_BUTTONS = QrdLib.getPackagePrefix() + ".show_buttons",
		EXTRA_FROM_PROFILE = QrdLib.getPackagePrefix() + ".from_profile";

	public static Bitmap logoBitmap = null;

	/** Iconos predefinidos */
	public final static Integer[] iconIds = {R.drawable.icon1, R.drawable.icon2, R.drawable.icon3,
		R.drawable.icon4, R.drawable.icon5, R.drawable.icon6, R.drawable.icon7, R.drawable.icon8,
		R.drawable.icon9, R.drawable.icon10, R.drawable.icon11, R.drawable.icon12, R.drawable.icon13,
		R.drawable.icon14, R.drawable.icon15, R.drawable.icon16, R.drawable.icon17, R.drawable.icon18,
		R.drawable.icon19, R.drawable.icon20, R.drawable.icon21, R.drawable.icon22, R.drawable.icon23,
		R.drawable.icon24, R.drawable.icon25, R.drawable.icon26, R.drawable.icon27};

	public final static String PrefsNameKey = QrdLib.getPackagePrefix() + ".nombre_prefs";
	public static final String preferencesName = PrefsNameKey, PREFS_NAME = PrefsNameKey;
	/**
	 * Stores the size spinner's position, not a pixel size. Position 0 means the screen-based
	 * defaultSize; any other position is turned into pixels by parsing the item's label.
	 */
	private final static String SizePrefKey = QrdLib.getPackagePrefix() + ".pref_tamanio";
	/**
	 * Holds "PNG" or "JPG". The save dialog preselects the second spinner item only when it reads
	 * "JPG", and a missing key counts as PNG.
	 */
	public final static String FileTypePrefKey = QrdLib.getPackagePrefix() + ".pref_tipo_archivo";
	/**
	 * Colours are stored as ARGB ints, read into foreColor and backColor in onCreate, and
	 * rewritten by saveColors.
	 */
	public final static String QrColorPrefKey = QrdLib.getPackagePrefix() + ".pref_color_qr";
	public final static String QrColor2PrefKey = QrdLib.getPackagePrefix() + ".pref_color2_qr";
	public static final String PREF_COLOR_1 = QrColorPrefKey, PREF_COLOR_2 = QrColor2PrefKey, PREF_SAVE_PATH = SavePathKey,
		PREF_IMAGE_TYPE = FileTypePrefKey;
	/**
	 * Blend colour passed to Util.generateQr; 0 is stored when no blend is used, and saveBackColor
	 * always resets it to 0.
	 */
	private final static String BlendColorPrefKey = QrdLib.getPackagePrefix() + ".pref_color_blend_qr";
	/**
	 * Becomes true once the user ticks "don't show again" in the encryption warning; while it is
	 * true, showSaveDialog goes straight to the password form.
	 */
	final static String EncWarningPrefKey = QrdLib.getPackagePrefix() + ".pref_aviso_enc";

	/** Prefijo para llave por posicion de path para usar como logo */
	private final static String LogoPrefKey = QrdLib.getPackagePrefix() + ".pref_logo_qr";

	/** Imagen del QR */
	ImageView qrImage;

	/** Spinner de tamaño */
	Spinner sizeSpinner;

	/** Codigo formateado */
	CharSequence resultText;

	/** Colores del QR */
	int foreColor, backColor;

	/** Inflador de layouts */
	LayoutInflater layoutInflater;

	/** Dialogo de progreso */
	ProgressDialog progressDialog;

	/** Codigo a mostrar */
	String codeText;

	/** Informacion adicional, dependiendo del modo */
	String extraText = null;

	/** Tamaño del QR */
	public int qrSize;

	/** Tamaño por omision segun la pantalla */
	int defaultSize = 0;

	/** Modo complejo */
	boolean complexMode = false;

	/** Modo contacto */
	boolean contactMode = false;

	/** Modo tarjeta de presentacion */
	private boolean bizCardMode = false;

	/** Logos usados recientemente */
	private List<LogoEntry> logoEntries = null;

	/** URI del logo a usar */
	String logoUri = null;

	/** Nombre base del archivo */
	String fileNameBase = "";

	/** Color de mezcla, 0 para no usar */
	int blendColor = 0;

	/** Invocado por intent externo de codificacion */
	private boolean fromExternalIntent = false;

	/** Botones de opciones */
	private TextView optionViewB, optionViewC, optionViewD, optionViewE, optionViewF;
	TextView optionViewG;
	private TextView optionViewH, optionViewI, optionViewJ;
	TextView optionViewK;
	private TextView optionViewL, optionViewM;

	/** Texto agregado al codigo */
	String textContent = "";

	/**
	 * Index of the built-in icon drawn in the centre. 0 means none and n means iconIds[n - 1], so
	 * grid position p is stored as p + 1. A gallery logo in logoUri takes precedence over it in
	 * GenerateTask.
	 */
	int logoFlag = 0;

	boolean extraFlag = false;

	/** Dialogo de iconos */
	AlertDialog alertDialog = null;

	/** Tareas asincronas */
	private GenerateTask generateTask = null;
	/**
	 * Each task is kept in a field so cancelTasks can stop it when the activity pauses, stops or
	 * is destroyed.
	 */
	private SaveTask saveTask = null;
	EncodeTask encodeTask = null;
	ShiftJisEncodeTask shiftJisTask = null;

	/** Iconos de opciones */
	private static Drawable shareIcon, copyIcon, dataIcon, linkIcon, deleteIcon, editIcon, fileIcon;

	String shareText = null;

	/** Soporte para lifecycle de Facebook */
	private UiLifecycleHelper uiHelper;
	/**
	 * Created during field initialisation with this activity, so UiLifecycleHelper and every
	 * session open call share one callback that routes state changes to onSessionStateChange.
	 */
	private Session.StatusCallback sessionCallback = new SessionStatusCallback(this);

	/** Bitmap usado para publicar a Facebook */
	Bitmap photoBitmap = null;

	/** Tipo de accion de Facebook pendiente */
	private FacebookPendingAction pendingAction = FacebookPendingAction.NONE;

	/** Item de BigData */
	private DataItem bigDataItem;
	/** Nombre del item de Bigdata */
	private String bigDataTitle;

	/** Usado para wear action */
	WearHelper wearHelper;

	/** Utilidad GCM */
	GcmUtil gcmUtil;

	/** Directorio para guardar */
	String saveDir;

	/** Id de los tags del codigo y fecha de su registro en el historial */
	String sessionId;
	/**
	 * Seconds since the epoch at which onCreate recorded the code. SaveTask stores it with the
	 * history entry, and DeleteItemAction passes the same value to removeHistory to find that
	 * entry.
	 */
	int createdTime;

	/** Directorio por omision para guardar */
	private String defaultSavePath;

	/**
	 * Builds the screen and takes the code text from one of three sources, checked in order: a
	 * browsable VIEW link with a q query parameter, the ConvertCodeKey extra, or the
	 * "la.droid.qr.code" extra of an external encode request. The code goes to history unless
	 * NoHistoryKey is set. An external request then gets a result and the activity finishes;
	 * otherwise the image is drawn and the remaining buttons are wired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.trackEvent("DisplayQrCode");

		// uiHelper must exist before onResume, onPause, onActivityResult, onSaveInstanceState and
		// onDestroy, because each of them forwards to it.
		uiHelper = new UiLifecycleHelper(this, sessionCallback);
		uiHelper.onCreate(savedInstanceState);

		final Intent i = getIntent();
		setContentView(R.layout.show_qr);

		QrdLib.onActivityReady(this);
		gcmUtil = new GcmUtil(this);

		contactMode = i.getBooleanExtra(DeContacto.FromContactKey, false);
		sessionId = i.getStringExtra(EXTRA_SESSION_ID);
		bizCardMode = i.getBooleanExtra(EXTRA_FROM_PROFILE, false);

		// The default save folder is named by the folder_name string under the external storage
		// root; saveQrImage falls back to it when the stored folder cannot be written.
		defaultSavePath = new File(Environment.getExternalStorageDirectory(), getString(R.string.folder_name))
			.toString();

		// Generar usando los datos de un item de Bigdata
		Object bigDataObject = getIntent().getExtras() == null ? null : getIntent().getExtras().get(BigDataItemKey);

		// The instanceof check also rejects null. The title is read only when a DataItem is
		// present, and both values are passed to BigDataSend below.
		if (bigDataObject != null && bigDataObject instanceof DataItem) {
			bigDataItem = (DataItem) bigDataObject;
			bigDataTitle = getIntent().getExtras().getString(BigDataTitleKey);
		}

		final int title;

		// Business-card mode wins over contact mode when both extras are true.
		if (bizCardMode) {
			title = R.string.title_biz_card;
		} else if (contactMode) {
			title = R.string.title_contact;
		} else {
			title = R.string.title_qr;
		}

		final TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		setTitle(title);

		// Iconos del menu de opciones
		shareIcon = getResources().getDrawable(R.drawable.menu_share);
		copyIcon = getResources().getDrawable(R.drawable.menu_copy);
		dataIcon = getResources().getDrawable(R.drawable.menu_data);
		linkIcon = getResources().getDrawable(R.drawable.menu_link);
		deleteIcon = getResources().getDrawable(R.drawable.menu_delete);
		editIcon = getResources().getDrawable(R.drawable.menu_edit);
		fileIcon = getResources().getDrawable(R.drawable.menu_file);

		// Opciones
		optionViewB = (TextView) findViewById(R.id.option_b);
		// Each option button gets its drawable on top through compound drawables; the click
		// listeners are attached in two groups further down.
		optionViewB.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_b), null, null);
		optionViewC = (TextView) findViewById(R.id.option_c);
		optionViewC.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_c), null, null);
		optionViewD = (TextView) findViewById(R.id.option_d);
		optionViewD.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_d), null, null);
		optionViewE = (TextView) findViewById(R.id.option_e);
		optionViewE.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_e), null, null);
		optionViewF = (TextView) findViewById(R.id.option_f);
		optionViewF.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_f), null, null);
		optionViewG = (TextView) findViewById(R.id.option_g);
		optionViewG.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_g), null, null);
		optionViewH = (TextView) findViewById(R.id.option_h);
		optionViewH.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_h), null, null);
		optionViewI = (TextView) findViewById(R.id.option_i);
		optionViewI.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_i), null, null);
		optionViewJ = (TextView) findViewById(R.id.option_j);
		optionViewJ.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_j), null, null);
		optionViewK = (TextView) findViewById(R.id.option_k);
		optionViewK.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_k), null, null);
		optionViewL = (TextView) findViewById(R.id.option_l);
		optionViewL.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_l), null, null);
		optionViewM = (TextView) findViewById(R.id.option_m);
		optionViewM.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.option_m), null, null);

		// Imagen del QR con animacion
		qrImage = (ImageView) findViewById(R.id.qr_image);
		qrImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.qr_image_animation));

		// Spinner de tamaños
		sizeSpinner = (Spinner) findViewById(R.id.size_spinner);

		// Ocultar teclado virtual
		try {
			// Hiding the keyboard is best effort, and any exception here is ignored so the screen
			// still builds.
			final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(qrImage.getWindowToken(), 0);
		} catch (final Exception e) {
			// Silencioso
		}

		// K, G, M, L and C are wired before the external-intent branch. The other buttons and the
		// size spinner are wired only when the screen stays open.
		optionViewK.setOnClickListener(new OptionViewKListener(this));
		optionViewG.setOnClickListener(new OptionViewGListener(this));
		optionViewM.setOnClickListener(new OptionViewMListener(this));
		optionViewL.setOnClickListener(new OptionViewLListener(this));
		optionViewC.setOnClickListener(new OptionViewCListener(this));

		// Obtener datos de savedInstance
		if (savedInstanceState != null) {
			// After a recreation, only the gallery logo URI is restored. The icon choice and
			// caption text start empty again, and colours come back from preferences.
			logoUri = savedInstanceState.getString(LogoUriKey);
		}

		// Usar tamaño si lo guardaron previamente
		final int savedSize = prefs.getInt(SizePrefKey, 0);
		// qrSize for this position is computed further down; the spinner listener is attached only
		// after that, in the on-screen branch.
		sizeSpinner.setSelection(savedSize);

		// Recuperar colores previamente usados
		foreColor = prefs.getInt(QrColorPrefKey, 0xFF000000);
		backColor = prefs.getInt(QrColor2PrefKey, 0xFF000000);
		blendColor = prefs.getInt(BlendColorPrefKey, 0);

		// Obtener texto a mostrar
		if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getCategories() != null
				&& i.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
			// A browsable link without data, or without a q parameter, has no code to show. In
			// that case the free-text editor opens instead, this activity finishes, and onCreate
			// returns so none of the later setup runs.
			final Uri intentData = i.getData();
			if (intentData == null) {
				openTextLibre();
				return;
			}

			final String enlace = intentData.getQueryParameter("q");

			if (enlace == null) {
				openTextLibre();
				return;
			}

			// The parameter value is already decoded, so it is used as is.
			codeText = enlace;

			// No mostrar nombre por omision
			i.putExtra(DefaultNameKey, "");
		} else if (i.getExtras().getString(ConvertCodeKey) != null) {
			// Internal callers pass ConvertCodeKey. Anything else is treated as an external encode
			// request that reads "la.droid.qr.code" and later returns a result instead of showing
			// the screen.
			codeText = i.getExtras().getString(ConvertCodeKey);
			fromExternalIntent = false;
		} else {
			codeText = i.getExtras().getString("la.droid.qr.code");
			fromExternalIntent = true;
		}

		// Alternativa si viene vacio
		if (codeText == null || codeText.trim().length() == 0) {
			// Null, empty or whitespace-only text is replaced by the qr_code string, so there is
			// always something to encode.
			codeText = getString(R.string.qr_code);
		}

		// Permitir edicion si esta en modo complejo
		if (i.getExtras() != null && i.getExtras().getBoolean(ComplexEditKey, false)) {
			complexMode = true;
		}

		// Obtener result parseado
		final BarcodeFormat format = BarcodeFormat.QR_CODE;
		// When OriginalXqrKey holds the text from before an xQR conversion, the history entry
		// displays that original text, while the converted codeText is what gets encoded.
		final String xQrText = i.getExtras().getString(OriginalXqrKey);
		// Only text and format are given to Result; raw bytes and points are null because the code
		// is only parsed here to find its type.
		final Result originalResult = new Result(codeText, null, null, format);
		final ResultHandler parsedResult = ResultHandlerFactory.makeResultHandler(MostrarQr.this, originalResult);

		// Obtener info original previa a la conversion
		final ResultHandler displayResult = xQrText != null
			? ResultHandlerFactory.makeResultHandler(MostrarQr.this, new Result(xQrText, null, null, format))
			: parsedResult;

		// Fecha de generacion
		final int currentSeconds = (int) (System.currentTimeMillis() / 1000);
		// The same seconds value goes to SaveTask, BigDataSend and createdTime, so the history
		// entry, the sent item and a later delete all refer to one timestamp.
		createdTime = currentSeconds;

		Util.trackEvent("GeneratedCode" + parsedResult.getType().toString());

		// Guardar si no esta deshabilitado el historial
		if (i.getExtras() == null || !i.getExtras().getBoolean(NoHistoryKey)) {
			// Guardar en DB
			final String resString = displayResult.getResult().getDisplayResult();
			// SaveTask data is the code text, the display text, "0" for its boolean flag and the
			// format tag. With an original xQR the tag is "X" + "QR_CODE" = "XQR_CODE"; otherwise
			// it is "QR_CODE". A failure to start the task is swallowed and the screen still
			// shows.
			try {
				final String[] saveTaskData = new String[]{codeText, resString, "0",
					(xQrText == null ? "" : "X") + format.toString()};

				saveTask = new SaveTask(this, currentSeconds);
				Util.executeTask(saveTask, saveTaskData);
			} catch (final Exception e) {
			}

			// Enviar datos
			BigDataSend.sendResultItem(parsedResult, false, null, currentSeconds, this, bigDataItem, bigDataTitle);
		}

		// Tamaño segun la pantalla
		final Display display = getWindowManager().getDefaultDisplay();

		// The default size is 80% of the shorter screen side, capped at 640. A 1080 x 1920 display
		// gives 864, which is capped to 640; a 480 x 800 display gives 384.
		defaultSize = (int) (Math.min(display.getHeight(), display.getWidth()) * 0.80);

		defaultSize = Math.min(defaultSize, 640);

		// Mostrar datos de contacto
		if (contactMode) {
			// Contact mode shrinks the size by a further 20%, so 640 becomes 512 and 384 becomes
			// 307.
			defaultSize = (int) (defaultSize * 0.80);

			findViewById(R.id.contact_panel).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.contact_name)).setText(i.getExtras().getString(NameKey));
			((TextView) findViewById(R.id.contact_info)).setText(i.getExtras().getString(ExtraInfoKey));

			final TextView companyUrlView = (TextView) findViewById(R.id.contact_link);
			// The link text is wrapped in <u> and rendered through Html.fromHtml so it appears
			// underlined; tapping it opens Contactos.
			companyUrlView.setText(Html.fromHtml("<u>" + getString(R.string.contact_link) + "</u>"),
				TextView.BufferType.SPANNABLE);
			companyUrlView.setOnClickListener(new ContactLinkListener(this));
		}

		resultText = codeText;

		if (fromExternalIntent) {
			// External callers get their answer through setResult under "la.droid.qr.result". They
			// receive a saved PNG path when they asked for an image with "la.droid.qr.image", and
			// the code text itself otherwise.
			final Intent resultIntent = new Intent("la.droid.qr.encode");

			if (getIntent().getExtras() != null
					&& (getIntent().getExtras() == null || getIntent().getExtras().getBoolean("la.droid.qr.image"))) {

				int resultSize = 0;

				// Obtener tamaño
				if (getIntent().getExtras() != null) {
					// A missing or zero "la.droid.qr.size" falls back to defaultSize.
					resultSize = getIntent().getExtras().getInt("la.droid.qr.size");
				}

				if (resultSize == 0) {
					resultSize = defaultSize;
				}

				String resultImagePath = null;

				// Obtener el path de la imagen y ponerlo como resultado
				try {
					// The image is drawn with the stored colours and no logo, since logoFlag is
					// still 0 here. It is saved as a PNG under folder_name/tmp with a random
					// suffix from 0 to 9998. If drawing or saving throws, the result path stays
					// null.
					resultImagePath = Util.saveBitmap(
						Util.generateQr(codeText, null, resultSize, blendColor, foreColor, backColor, logoFlag != 0),
						new StringBuilder(getString(R.string.folder_name)).append("/tmp").toString(),
						new StringBuilder(getString(R.string.folder_name)).append("_").append(new Random().nextInt(9999))
						.append(".png").toString(), false, null);

				} catch (final Exception e) {
				}

				resultIntent.putExtra("la.droid.qr.result", resultImagePath);
			} else {
				// Regresar el codigo de una vez
				resultIntent.putExtra("la.droid.qr.result", resultText);
			}

			setResult(RESULT_OK, resultIntent);
			// The activity closes right after setting the result; nothing else in this branch runs
			// for external requests.
			finish();
		} else {
			// A spinner label is parsed as the number before its first space, so a label "480 x
			// 480" would give 480. Position 0, a label without a space, or a non-number keeps
			// defaultSize.
			final String choice = sizeSpinner.getItemAtPosition(savedSize).toString();
			qrSize = defaultSize;

			if (savedSize > 0) {
				try {
					qrSize = Integer.valueOf(choice.substring(0, choice.indexOf(" ")).trim());
				} catch (final Exception e) {
				}
			}

			// The first draw happens here, after qrSize, the colours and logoUri are set, because
			// GenerateTask reads them from the activity.
			refreshQr();

			optionViewH.setOnClickListener(new OptionViewHListener(this));
			optionViewI.setOnClickListener(new OptionViewIListener(this));
			optionViewJ.setOnClickListener(new OptionViewJListener(this));
			optionViewB.setOnClickListener(new OptionViewBListener(this));
			optionViewD.setOnClickListener(new OptionViewDListener(this));
			optionViewF.setOnClickListener(new OptionViewFListener(this));
			sizeSpinner.setOnItemSelectedListener(new SizeSelectedListener(this));
			optionViewE.setOnClickListener(new OptionViewEListener(this));

			// Mostrar mensaje si es un marcador con titulo
			if (codeText != null && codeText.startsWith("MEBKM:TITLE:")) {
				// Codes starting with MEBKM:TITLE: get a one-time hint, which stops appearing once
				// UrlTitleShownKey is true.
				showTitleHintDialog();
			}

			// layoutInflater is set only here, at the end of the on-screen branch. The save,
			// encryption and caption dialogs inflate through it, so they rely on onCreate having
			// reached this point.
			layoutInflater = getLayoutInflater();

			// WearHelper exists only in the on-screen branch. GenerateTask sends each new image
			// through it, and onStop disconnects it.
			wearHelper = new WearHelper(MostrarQr.this, WearHelper.ACTION.CREATE);
		}
	}

	/** Mensaje para marcadores con titulo */
	private void showTitleHintDialog() {
		// The checkbox listener writes the flag on every toggle, so unticking the box before
		// closing stores false again and the hint returns next time.
		if (!prefs.getBoolean(UrlTitleShownKey, false)) {
			final AlertDialog.Builder builder = Util.createAlertBuilder(this);
			builder.setTitle(getString(R.string.url_title_hint_title));
			final LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.check_dialog, null);
			final TextView textView = (TextView) linearLayout.findViewById(R.id.dialog_text);
			textView.setText(getString(R.string.url_title_hint_message));
			builder.setView(linearLayout);

			final CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.dialog_check);
			checkBox.setOnCheckedChangeListener(new UrlTitleCheckListener(this));

			// UrlTitleDismissListener has no run override, so Close only dismisses the dialog.
			builder.setNegativeButton(getString(R.string.close), new UrlTitleDismissListener(this));
			builder.show();
		}
	}

	/**
	 * Shares text only: CodeSharer gets a null image path, the code and any extra text.
	 * EncodeTask.deliver falls back to this when the image could not be saved.
	 */
	protected void shareCode() {
		CodeSharer.share(MostrarQr.this, null, codeText, extraText);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores logoUri so onCreate can restore the gallery logo after a recreation; the Facebook
		// helper then saves its own state into the same bundle.
		outState.putString(LogoUriKey, logoUri);
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Verificar si se debe mostrar dialogo de escaneo de la galeria antes de elegir
	 */
	final void startMediaScan() {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// For pref_mediascan, "0" asks each time and "1" scans before picking. Any other value,
		// including the default "2", picks without scanning.
		final String choice = sharedPref.getString("pref_mediascan", "2");

		if ("0".equals(choice)) {
			showMediaScanDialog(this);
		} else {
			scanAndPickImage("1".equals(choice), this);
		}
	}

	/** Muestra dialogo con opcion de no mostrarse mas */
	private static void showMediaScanDialog(final Activity activity) {

		// If the dialog cannot be built or shown, the picker opens anyway without a scan, so the
		// user can still choose an image.
		try {
			final AlertDialog.Builder builder = Util.createAlertBuilder(activity);
			builder.setTitle(activity.getString(R.string.media_scan_title));

			final LinearLayout linearLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.check_dialog,
				null);
			final TextView textView = (TextView) linearLayout.findViewById(R.id.dialog_text);
			textView.setText(R.string.media_scan_message);

			final TextView moreView = (TextView) linearLayout.findViewById(R.id.dialog_detail);
			moreView.setText(R.string.media_scan_detail);

			builder.setView(linearLayout);

			final CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.dialog_check);
			checkBox.setText(R.string.dont_show_again);
			// The detail text is visible only while "don't show again" is ticked.
			checkBox.setOnCheckedChangeListener(new MediaScanCheckListener(moreView));

			// Yes means scan and No means skip the scan. Both open the picker, and when the box is
			// ticked they store "1" or "2" so startMediaScan stops asking.
			builder.setPositiveButton(activity.getString(R.string.si), new MediaScanPositiveListener(checkBox, activity));

			builder.setNegativeButton(activity.getString(R.string.no), new MediaScanNegativeListener(checkBox, activity));

			builder.setOnCancelListener(new MediaScanCancelListener(activity));

			builder.show();
		} catch (Exception e) {
			// Forzar a no escaneo
			scanAndPickImage(false, activity);
		}
	}

	/**
	 * Optionally asks the media scanner to scan the external storage root, then opens an image
	 * picker with request code 0. GET_CONTENT is tried first and PICK second; if neither can
	 * start, nothing happens. The picked image arrives in onActivityResult, where it becomes the
	 * logo URI.
	 */
	private static void scanAndPickImage(boolean scan, Activity activity) {
		if (scan) {
			try {
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
						.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (Exception e) {
				Util.logException("MostrarQR", "Could not broadcast ACTION_MEDIA_SCANNER_SCAN_FILE", e);
			}
		}

		final Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		try {
			activity.startActivityForResult(photoPickerIntent, 0);
		} catch (Exception e) {
			try {
				photoPickerIntent.setAction(Intent.ACTION_PICK);
				activity.startActivityForResult(photoPickerIntent, 0);
			} catch (Exception e1) {
				// No hay galeria
			}
		}
	}

	/**
	 * Any result that carries a data URI is taken as a picked logo: logoUri is replaced and the
	 * code is redrawn. GenerateTask adds that logo to the recent list only if the code stays
	 * readable. uiHelper sees every result first.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);

		// Verificar si hay una accion de Facebook pendiente
		if (resultCode > 0 && pendingAction != null && pendingAction != FacebookPendingAction.NONE) {
			// Pending Facebook work resumes here only for positive result codes and an action
			// other than NONE.
			handlePendingAction();
		}

		if (data != null && data.getData() != null) {
			// Guardar URI del contenido
			logoUri = data.getDataString();
			refreshQr();
		}
	}

	/**
	 * Abre TextoLibre cuando el enlace no trae codigo
	 */
	private void openTextLibre() {
		// Opens the free-text editor in place of this screen; finish removes this activity from
		// the back stack.
		final Intent intent = QrdLib.createIntentForClass(MostrarQr.this, TextoLibre.class);

		startActivity(intent);
		finish();
	}

	final void showNoContentDialog() {
		// Codes that ActionLabels marks as special cannot be converted and only get a toast.
		if (ActionLabels.isSpecialCode(codeText)) {
			Util.showToast(MostrarQr.this, R.string.cannot_convert, Toast.LENGTH_LONG);
		} else {
			final AlertDialog.Builder builder = Util.createAlertBuilder(this);
			builder.setTitle(R.string.convert_title);
			builder.setMessage(getString(R.string.convert_message, getString(R.string.convert_target)));
			// Yes converts in the background through NoContentPositiveListener; No has no run
			// override and just closes the dialog.
			builder.setPositiveButton(R.string.si, new NoContentPositiveListener(this));

			builder.setNegativeButton(getString(R.string.no), new NoContentNegativeListener(this));
			builder.show();
		}
	}

	/**
	 * Starts the encryption flow, with checks in this order. Special codes are refused. Extra text
	 * must first be dropped by the user. A warning dismissed earlier leads straight to the
	 * password form. Otherwise the warning is shown with a don't-show-again box.
	 */
	final void showSaveDialog() {
		if (ActionLabels.isSpecialCode(codeText)) {
			Util.showToast(MostrarQr.this, R.string.cannot_encrypt, Toast.LENGTH_LONG);
		} else if (extraText != null && extraText.length() > 0) {
			final AlertDialog.Builder builder = Util.createAlertBuilder(this);
			builder.setTitle(R.string.encrypt_title);
			builder.setMessage(R.string.encrypt_extra_message);
			builder.setPositiveButton(R.string.si, new SaveExtraPositiveListener(this));

			builder.setNegativeButton(getString(R.string.no), new SaveExtraNegativeListener(this));
			builder.show();
		} else if (prefs.getBoolean(EncWarningPrefKey, false)) {
			showContactFieldsDialog();
		} else {
			final AlertDialog.Builder builder = Util.createAlertBuilder(this);
			builder.setTitle(R.string.encrypt_warning_title);
			final LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.check_dialog, null);
			final TextView textView = (TextView) linearLayout.findViewById(R.id.dialog_text);
			textView.setText(R.string.encrypt_warning_message);
			final TextView moreView = (TextView) linearLayout.findViewById(R.id.dialog_detail);
			moreView.setVisibility(View.GONE);

			builder.setView(linearLayout);

			final CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.dialog_check);
			checkBox.setText(R.string.dont_show_again);

			builder.setPositiveButton(R.string.si, new EncWarningPositiveListener(this, checkBox));

			builder.setNegativeButton(R.string.no, new EncWarningNegativeListener(this));

			builder.show();
		}
	}

	/**
	 * Collects email, password and tags, but only the OK handler reads them. It receives the views
	 * in the order email, tags, password, so its text(2) is the password.
	 */
	final void showContactFieldsDialog() {
		final AlertDialog.Builder builder = Util.createAlertBuilder(this);

		builder.setTitle(R.string.encrypt_title);

		final ScrollView scrollLayout = (ScrollView) layoutInflater.inflate(R.layout.encrypt_dialog, null);
		final EditText emailView = (EditText) scrollLayout.findViewById(R.id.encrypt_email);
		final EditText pwView = (EditText) scrollLayout.findViewById(R.id.encrypt_password);
		final EditText tagsView = (EditText) scrollLayout.findViewById(R.id.encrypt_tags);

		builder.setView(scrollLayout);

		builder.setPositiveButton(getString(R.string.ok), new ContactFieldsPositiveListener(this, emailView, tagsView,
			pwView));

		builder.setNegativeButton(getString(R.string.cancel), new ContactFieldsNegativeListener(this));

		builder.show();
	}

	/** Pide confirmacion si ya hay texto, si no muestra el dialogo de texto */
	final void confirmRemoveLogo() {
		// An icon and a caption are not combined. When an icon is set (logoFlag non-zero), Yes
		// clears it and logoUri before the text dialog opens, while No leaves both unchanged. A
		// gallery logo alone does not trigger the question.
		if (logoFlag != 0) {
			final AlertDialog.Builder builder = Util.createAlertBuilder(this);
			builder.setTitle(R.string.text_title);
			builder.setMessage(R.string.text_replace_message);
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.si, new ConfirmRemovePositiveListener(this));
			builder.show();
		} else {
			showTextInputDialog();
		}
	}

	/**
	 * Prefills the current caption, and the edit button clears it. OK stores the text in
	 * textContent and redraws; a blank caption draws nothing because drawCaption skips it.
	 */
	final void showTextInputDialog() {
		final AlertDialog.Builder builder = Util.createAlertBuilder(this);
		builder.setTitle(R.string.text_title);

		final LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.text_dialog, null);
		final EditText input = (EditText) linearLayout.findViewById(R.id.text_input);
		input.setText(textContent);
		final ImageView editButton = (ImageView) linearLayout.findViewById(R.id.edit_button);
		editButton.setOnClickListener(new TextInputEditListener(this, input));

		builder.setView(linearLayout);

		builder.setPositiveButton(R.string.ok, new TextInputPositiveListener(this, input));

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * Actualizar imagen, por cambio de tamaño o de logo
	 */
	@SuppressWarnings("unchecked")
	final void refreshQr() {
		// Each call starts a new GenerateTask without cancelling the previous one, and whichever
		// finishes last sets the image. Task arguments are the code, the extra text, the size as a
		// string and the logo URI, which may be null. Colours, icon and caption are read from the
		// activity when the task runs.
		try {
			generateTask = new GenerateTask(this);

			final CharSequence[] taskData = new CharSequence[]{
				codeText,
				extraText,
				String.valueOf(qrSize),
				logoUri
			};
			Util.executeTask(generateTask, taskData);
		} catch (final Exception e) {
		}
	}

	/**
	 * Writes the position only when it differs from the stored one. It then recomputes qrSize the
	 * same way onCreate does and redraws.
	 */
	private void onSizeSelected(AdapterView<?> arg0, int position) {
		// Guardar ultimo indice usado si cambio
		if (position != prefs.getInt(SizePrefKey, 0)) {
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(SizePrefKey, position);
			editor.commit();
		}

		final Object item = arg0.getItemAtPosition(position);
		final String choice = item.toString();

		// Usar tamaño por omision, o tomar del item
		qrSize = defaultSize;

		if (position > 0) {
			try {
				qrSize = Integer.valueOf(choice.substring(0, choice.indexOf(" ")).trim());
			} catch (final Exception e) {
			}
		}

		// resultText is reset to the unformatted code on each size change.
		resultText = codeText;

		// Refrescar codigo para mostrar
		refreshQr();
	}

	/** Muestra menu con opciones de formato */
	private void showFormatMenu(View v) {
		// Edit sends the current code to TextoLibre. File opens a second menu at the same anchor
		// with delete and save.
		final ActionMenu actionMenu = new ActionMenu(v);

		ActionItem editFormatAction = new ActionItem(getString(R.string.format_edit), editIcon);
		editFormatAction.setListener(new FormatEditAction(this, actionMenu));
		actionMenu.addActionItem(editFormatAction);

		ActionItem pdfAction = new ActionItem(getString(R.string.format_file), fileIcon);
		pdfAction.setListener(new FormatFileAction(this, actionMenu));
		actionMenu.addActionItem(pdfAction);

		actionMenu.show();
	}

	/** Muestra dialogo de escoger colores */
	final void showColorPicker() {
		// BlendColorDialog gets the current blend, fore and back colours and returns all three
		// through BlendColorListener to saveColors.
		BlendColorDialog dialog = new BlendColorDialog(MostrarQr.this, blendColor, foreColor, backColor,
			new BlendColorListener(this));
		dialog.show();
	}

	/** Muestra dialogo de un solo color */
	final void showForeColorPicker() {
		// Single-colour picker seeded with foreColor; its result goes to saveBackColor.
		final ColorDialog colorDialog = new ColorDialog(this, foreColor, new ColorPickedListener(this));
		colorDialog.show();
	}

	/* Colores */
	public void saveColors(int newBlendColor, int newForeColor, int newBackColor) {
		// The fields are updated before the redraw so GenerateTask picks up the new values; commit
		// writes the three preferences synchronously.
		foreColor = newForeColor;
		backColor = newBackColor;
		blendColor = newBlendColor;

		// Guardar color
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putInt(QrColorPrefKey, newForeColor);
		editor.putInt(QrColor2PrefKey, newBackColor);
		editor.putInt(BlendColorPrefKey, newBlendColor);
		editor.commit();

		// Refrescar codigo para mostrar
		refreshQr();
	}

	/* Asignar un solo color */
	public void saveBackColor(int newColor) {

		// One colour is written to both backColor and foreColor, and blending is switched off
		// before the redraw.
		backColor = newColor;

		foreColor = newColor;

		// Sin mezcla
		blendColor = 0;

		// Guardar color
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(QrColorPrefKey, foreColor);
		editor.putInt(BlendColorPrefKey, 0);
		editor.commit();

		// Refrescar codigo para mostrar
		refreshQr();
	}

	/** Pide confirmacion si hay texto, verifica el tamaño minimo y muestra los iconos */
	final void checkSizeAndSave() {
		// A non-blank caption asks first: Yes clears it and re-enters this method, No cancels.
		// Without a caption, a code under 275 pixels is refused and anything larger gets the icon
		// grid. For example, contact mode on a 480 x 800 screen gives 307 and passes, while a 320
		// x 480 screen gives 256 and is refused.
		if (textContent != null && textContent.trim().length() > 0) {

			final AlertDialog.Builder builder = Util.createAlertBuilder(this);
			builder.setTitle(R.string.icon_title);
			builder.setMessage(R.string.icon_text_message);
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.si, new IconTextPositiveListener(this));
			builder.show();
			return;
		}

		if (qrSize < 275) {
			showSizeTooSmall();
		} else {
			showSizeGrid();
		}
	}

	/** Muestra dialogo diciendo que el tamaño es muy chico */
	final void showSizeTooSmall() {
		final AlertDialog.Builder builder = Util.createAlertBuilder(this);
		builder.setTitle(R.string.icon_title);
		builder.setMessage(getString(R.string.icon_size_too_small, 275));
		builder.setPositiveButton(R.string.ok, null);
		builder.show();
	}

	/** Muestra dialogo con grid de iconos */
	final void showSizeGrid() {
		// The dialog handle is kept in alertDialog so IconGridClickListener can dismiss it after a
		// pick. The grid shows all 27 iconIds in 3 columns, 9 rows.
		AlertDialog.Builder sizeDialog = new AlertDialog.Builder(this);

		GridView grid = new GridView(this);
		grid.setAdapter(new IconGridAdapter(this));
		grid.setNumColumns(3);
		grid.setOnItemClickListener(new IconGridClickListener(this));
		sizeDialog.setView(grid);

		// The negative button removes the icon: it sets logoFlag to 0 and redraws.
		sizeDialog.setNegativeButton(R.string.icon_grid_button, new IconGridNegativeListener(this));
		sizeDialog.setTitle(R.string.icon_title);
		alertDialog = sizeDialog.show();
	}

	/** Muestra lista de logos usados, o la galeria si no hay */
	private void showShareMenu(View v) {
		// Recent logos come from the cached list; when none of them can be opened, the image
		// picker opens directly. Otherwise each recent logo becomes an item that applies its URI.
		// A pick-new item follows, and a remove item is added only while a gallery logo is set.
		List<LogoEntry> logoEntries = loadLogoEntries();

		if (logoEntries == null || logoEntries.size() == 0) {
			startMediaScan();
		} else {
			final ActionMenu actionMenu = new ActionMenu(v);
			for (LogoEntry entry : logoEntries) {
				ActionItem logoAction = new ActionItem(entry.name, copyIcon);
				logoAction.setListener(new LogoMenuItemAction(this, actionMenu, entry));
				actionMenu.addActionItem(logoAction);
			}

			final ActionItem dataAction = new ActionItem(getString(R.string.pick_image), dataIcon);
			dataAction.setListener(new LogoMenuPickAction(this, actionMenu));
			actionMenu.addActionItem(dataAction);

			if (logoUri != null) {
				final ActionItem noLogoAction = new ActionItem(getString(R.string.remove_logo), linkIcon);
				noLogoAction.setListener(new LogoMenuRemoveAction(this, actionMenu));
				actionMenu.addActionItem(noLogoAction);
			}

			actionMenu.show();
		}
	}

	/** Muestra opciones para compartir el codigo generado */
	public void shareAction(View v) {
		// Share encodes the image and opens the share flow, and Copy puts the code text on the
		// clipboard. Delete removes the history entry, and Save opens the save dialog. Each item
		// closes the menu through MenuAction before running.
		final ActionMenu actionMenu = new ActionMenu(v);

		final ActionItem shareAction = new ActionItem(getString(R.string.compartir), shareIcon);
		shareAction.setListener(new ShareItemAction(this, actionMenu));
		actionMenu.addActionItem(shareAction);

		final ActionItem copyAction = new ActionItem(getString(R.string.copiar), copyIcon);
		copyAction.setListener(new CopyItemAction(this, actionMenu));
		actionMenu.addActionItem(copyAction);

		final ActionItem deleteAction = new ActionItem(getString(R.string.menu_delete), deleteIcon);
		deleteAction.setListener(new DeleteItemAction(this, actionMenu));
		actionMenu.addActionItem(deleteAction);

		final ActionItem saveAction = new ActionItem(getString(R.string.menu_save), deleteIcon);
		saveAction.setListener(new SaveItemAction(this, actionMenu));
		actionMenu.addActionItem(saveAction);

		actionMenu.showMenu(true);
	}

	/**
	 * Arranca la codificacion con dialogo de progreso
	 */
	final void startTextEncoding() {
		// Cancelling the progress dialog cancels shiftJisTask. The arguments are the code, the
		// extra text, the size, "1" or "0" depending on whether the encoding string is Shift_JIS,
		// and foreColor as a string. The task hands the finished image to shareToFacebook.
		progressDialog = ProgressDialog.show(MostrarQr.this, "", getString(R.string.processing), true);

		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new TextEncodingCancelListener(this));
		progressDialog.show();

		try {
			shiftJisTask = new ShiftJisEncodeTask(this);
			final String[] taskArgs = new String[]{
				codeText,
				extraText,
				String.valueOf(qrSize),
				"Shift_JIS".equals(getString(R.string.encoding)) ? "1" : "0",
				String.valueOf(foreColor)};
			Util.executeTask(shiftJisTask, taskArgs);
		} catch (final Exception e) {
		}
	}

	/** Muestra opciones para el archivo del codigo generado */
	private void showFileMenu(View v) {
		// Offers only delete and save, which reuse the history delete and the save dialog through
		// FileDeleteItemAction and FileSaveItemAction.
		final ActionMenu actionMenu = new ActionMenu(v);

		final ActionItem deleteAction = new ActionItem(getString(R.string.menu_delete), deleteIcon);
		deleteAction.setListener(new FileDeleteItemAction(this, actionMenu));
		actionMenu.addActionItem(deleteAction);

		final ActionItem saveAction = new ActionItem(getString(R.string.menu_save), deleteIcon);
		saveAction.setListener(new FileSaveItemAction(this, actionMenu));
		actionMenu.addActionItem(saveAction);

		actionMenu.showMenu(true);
	}

	/**
	 * Arranca la codificacion para compartir con dialogo de progreso
	 */
	final void startEncodingForShare() {
		// Takes the same arguments as startTextEncoding, but EncodeTask saves the image to a
		// temporary file and passes it to CodeSharer. Cancelling the progress dialog cancels
		// encodeTask.
		progressDialog = ProgressDialog.show(MostrarQr.this, "", getString(R.string.processing), true);

		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new ShareEncodingCancelListener(this));
		progressDialog.show();

		try {
			encodeTask = new EncodeTask(this);
			final String[] taskArgs = new String[]{
				codeText,
				extraText,
				String.valueOf(qrSize),
				"Shift_JIS".equals(getString(R.string.encoding)) ? "1" : "0",
				String.valueOf(foreColor)};
			Util.executeTask(encodeTask, taskArgs);
		} catch (final Exception e) {
		}
	}

	/** Muestra dialogo para guardar la imagen */
	final void saveQrImage() {
		// The folder is the one already picked on this screen, else the stored SavePathKey, else
		// the default. A folder that cannot be written is replaced by the default. The dialog
		// opens only when external storage is mounted read-write (state 2).
		if (saveDir == null) {
			saveDir = prefs.getString(MostrarQr.SavePathKey, defaultSavePath);
		}

		// Usar directorio por omision si no se puede escribir
		if (!new File(saveDir).canWrite()) {
			saveDir = defaultSavePath;
		}

		// Verificar almacenamiento escribible
		int storageState = getStorageState();
		if (2 != storageState) {
			final Context context = getApplicationContext();
			Util.showToast(context, getString(R.string.storage_unavailable), Toast.LENGTH_LONG);
			return;
		}

		// Tomar el nombre base para el archivo, si lo agregaron
		fileNameBase = getIntent().getExtras().getString(DefaultNameKey);
		// The default file name is the optional DefaultNameKey value plus an underscore, followed
		// by the qr_code string with spaces turned into underscores. "Menu" and "QR code" give
		// "Menu_QR_code"; a missing or blank name gives just "QR_code".
		if (fileNameBase == null || fileNameBase.trim().length() == 0) {
			fileNameBase = "";
		} else {
			fileNameBase = new StringBuilder(fileNameBase).append("_").toString();
		}
		fileNameBase = new StringBuilder(fileNameBase).append(getString(R.string.qr_code).replace(" ", "_")).toString();

		final AlertDialog.Builder builder = Util.createAlertBuilder(this);
		builder.setTitle(R.string.save_title);
		final LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.save_dialog, null);

		// Opcion para editar directorio
		final View dirView = linearLayout.findViewById(R.id.save_dir_button);
		dirView.setVisibility(View.VISIBLE);
		final TextView dirName = (TextView) linearLayout.findViewById(R.id.save_dir_name);
		dirName.setVisibility(View.VISIBLE);
		dirName.setText(saveDir);
		// The folder button opens FolderPicker at saveDir, and a pick updates both saveDir and the
		// shown path. The path is stored as SavePathKey only after a successful save.
		dirView.setOnClickListener(new SaveDirClickListener(this, dirName));

		final EditText input = (EditText) linearLayout.findViewById(R.id.file_name);
		input.setText(fileNameBase);

		final ImageView editNameView = (ImageView) linearLayout.findViewById(R.id.edit_button);
		// The edit icon clears the name field and gives it focus.
		editNameView.setOnClickListener(new FileNameEditListener(this, input, editNameView));

		final Spinner typeSpinner = (Spinner) linearLayout.findViewById(R.id.file_type);

		// A missing preference counts as PNG, so only a stored "JPG" moves the spinner to its
		// second item.
		if ("JPG".equals(prefs.getString(FileTypePrefKey, "PNG"))) {
			typeSpinner.setSelection(1);
		}

		typeSpinner.setOnItemSelectedListener(new FileTypeSelectedListener(this, typeSpinner));

		builder.setView(linearLayout);

		// Save reads the name and the type when pressed; Cancel has no run override and just
		// closes the dialog.
		builder.setPositiveButton(getString(R.string.save), new SaveFilePositiveListener(this, input, typeSpinner));

		builder.setNegativeButton(getString(R.string.save_cancel), new SaveFileNegativeListener(this));
		builder.show();
	}

	/** Muestra notificacion con el archivo que se guardo */
	@SuppressLint("NewApi")
	public static void showSaved(Activity activity, String fileUri, Bitmap savedImage) {

		if (!fileUri.startsWith("file://")) {
			fileUri = "file://" + fileUri;
		}

		Util.log("showSavedImageNotification", fileUri);

		Uri myImageUri = Uri.parse(fileUri);

		// The notification thumbnail is a fixed 128 x 128 scale of the saved image, whatever its
		// aspect ratio.
		final Bitmap thumbnail = Bitmap.createScaledBitmap(savedImage, 128, 128, false);

		// Intent para abrir la imagen
		Intent viewIntent = new Intent();
		viewIntent.setAction(Intent.ACTION_VIEW);
		viewIntent.setDataAndType(myImageUri, "image/*");

		// Intent para compartir la imagen
		Intent chooserIntent = new Intent(Intent.ACTION_SEND);
		chooserIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
		chooserIntent.setType("image/*");
		chooserIntent.putExtra(Intent.EXTRA_STREAM, myImageUri);
		chooserIntent.putExtra(Intent.EXTRA_SUBJECT, new StringBuilder(activity.getString(R.string.share_subject)).append(" @QrDroid")
			.toString());

		chooserIntent = Intent.createChooser(chooserIntent, activity.getString(R.string.qr_code));

		// A random id from 0 to 99998 keeps each saved-image notification separate. The view and
		// share PendingIntents use id and id + 1 as request codes, so they remain distinct
		// PendingIntents.
		final int notificationId = new Random().nextInt(99999);

		// Generar notificacion
		final Notification notification = new NotificationCompat.Builder(activity)
			.setContentText(activity.getText(R.string.image_saved))
			.setContentTitle(activity.getText(R.string.qr_code))
			.setSmallIcon(R.drawable.notification_icon)
			.setAutoCancel(false)
			.setSound(null)
			.addAction(R.drawable.notification_share, activity.getString(R.string.notification_share),
				PendingIntent.getActivity(activity, notificationId + 1, chooserIntent, 0))
			.setContentIntent(PendingIntent.getActivity(activity, notificationId, viewIntent, 0))
			.setWhen(System.currentTimeMillis())
			.setLargeIcon(thumbnail)
			.setDefaults(Notification.DEFAULT_VIBRATE)
			.getNotification();

		// En versiones nuevas asignar el icono grande
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			notification.largeIcon = thumbnail;
		}

		notification.sound = null;

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(notificationId, notification);
	}

	/** Dibuja el caption en el Bitmap */
	private void drawCaption(String caption, Bitmap target) {
		// Draws nothing for a null bitmap or a blank caption. Text size is qrSize / 14, and the
		// text is centred by estimating each character at textSize / 2.4 wide. yPos holds the
		// horizontal start and xPos the baseline, in the order drawText takes x then y. For qrSize
		// 640 on a 640-wide bitmap with a 10-character caption: size 45, width estimate 187.5, x =
		// 226, baseline at height - 14.
		if (target == null || caption == null || caption.trim().length() == 0) {
			return;
		}

		try {
			int textSize = qrSize / 14;
			int xPos = target.getHeight() - textSize / 3 + 1;
			int yPos = (int) ((target.getWidth() - caption.length() * textSize / 2.4) / 2);
			Canvas canvas = new Canvas(target);
			Paint paint = new Paint();
			paint.setColor(foreColor);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(textSize);
			canvas.drawText(caption, yPos, xPos, paint);
		} catch (Exception e) {
			// Silencioso
		}
	}

	/* Logos */

	/** Agrega imagen desde un URI al centro del QR */
	public static boolean addLogoFromUri(final Context context, int qrSize, Uri imageUri, Bitmap resultBitmap,
			int logoSize) throws Exception {
		// Passes 0 as the resource id; addLogoImage uses the URI whenever it is non-null.
		return addLogoImage(context, qrSize, imageUri, 0, resultBitmap, logoSize);
	}

	/** Agrega imagen desde un recurso al centro del QR */
	public static boolean addLogoFromResource(final Context context, int qrSize, int imageResId, Bitmap resultBitmap,
			int logoSize) throws Exception {
		return addLogoImage(context, qrSize, null, imageResId, resultBitmap, logoSize);
	}

	/** Agrega imagen al centro del QR y verifica si sigue siendo legible */
	public static boolean addLogoImage(final Context context, int qrSize, Uri imageUri, int imageResId,
			Bitmap resultBitmap, int logoSize) throws Exception {
		// Reads the image twice: first with inJustDecodeBounds to learn its size, then again with
		// a power-of-two inSampleSize. Failures to open the stream are logged and rethrown; decode
		// failures show logo_error and rethrow. GenerateTask treats any exception as an unusable
		// logo.
		InputStream is = null;

		// Obtener stream
		try {
			if (imageUri != null) {
				is = context.getApplicationContext().getContentResolver().openInputStream(imageUri);
			} else {
				// El recurso tiene que ser RAW
				is = context.getResources().openRawResource(imageResId);
			}
		} catch (Exception e) {
			Util.logException("MostrarQr", "addQrLogo", e);
			throw e;
		}

		Bitmap logoBitmap = null;

		try {
			BufferedInputStream bufInput = new BufferedInputStream(is, 1024 * 100);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bufInput, null, options);

			// The first streams are closed after the bounds pass, and a fresh stream is opened for
			// the real decode.
			bufInput.close();
			is.close();

			int sampleSize = 1;
			final int MaxAllowed = 100;

			if (options.outHeight > MaxAllowed || options.outWidth > MaxAllowed) {
				// sampleSize is 2 raised to round(log2(longest side / 100)), computed as log(100 /
				// longest) / log(0.5). A longest side of 800 gives 3 and a sample of 8 (about 100
				// px). A side of 300 gives 1.58, rounded to 2, and a sample of 4 (75 px). Images
				// up to 100 px keep a sample of 1.
				sampleSize = (int) Math.pow(2d, (int) Math.round(Math.log(MaxAllowed
					/ (double) Math.max(options.outHeight, options.outWidth))
					/ Math.log(0.5d)));
			}

			// Obtener nueva stream
			if (imageUri != null) {
				is = context.getApplicationContext().getContentResolver().openInputStream(imageUri);
			} else {
				// El recurso tiene que ser RAW
				is = context.getResources().openRawResource(imageResId);
			}

			bufInput = new BufferedInputStream(is, 1024 * 100);

			options = new BitmapFactory.Options();
			options.inTempStorage = new byte[16 * 1024];
			options.inSampleSize = sampleSize;
			logoBitmap = BitmapFactory.decodeStream(bufInput, null, options);
		} catch (Exception e) {
			Util.showToast(context, R.string.logo_error, Toast.LENGTH_LONG);
			throw e;
		} finally {
			// Cerrar stream
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		// Tamaño maximo del logo
		int maxSize = qrSize / (5 + logoSize);

		// Reducir si es muy grande
		if (logoBitmap.getWidth() > maxSize || logoBitmap.getHeight() > maxSize) {
			// The logo is limited to qrSize / (5 + logoSize) pixels and scaled to that width, with
			// the height kept in proportion. With logoSize 0 and qrSize 275 the limit is 55, so a
			// 100 x 50 logo becomes 55 x 27.
			int scaledWidth = maxSize;
			int scaledHeight = (logoBitmap.getHeight() * scaledWidth) / (logoBitmap.getWidth());
			logoBitmap = Bitmap.createScaledBitmap(logoBitmap, scaledWidth, scaledHeight, false);

			if (logoBitmap == null) {
				Util.showToast(context, R.string.logo_error, Toast.LENGTH_LONG);
				throw new Exception();
			}
		}

		// The logo is drawn directly onto resultBitmap, centred using integer division, so the
		// caller's bitmap changes even when the result is false. logoSize 4 skips the readability
		// check and returns true.
		Canvas canvas = new Canvas(resultBitmap);

		// Sobreponer el bitmap en el qr
		canvas.drawBitmap(logoBitmap, (resultBitmap.getWidth() - logoBitmap.getWidth()) / 2,
			(resultBitmap.getHeight() - logoBitmap.getHeight()) / 2, null);

		// Verificar si el QR sigue siendo legible
		return logoSize == 4 ? true : isReadableQr(resultBitmap);
	}

	/** Trata de leer el bitmap para asegurarse que el QR es legible */
	public static boolean isReadableQr(final Bitmap bitmap) {

		// Bitmaps wider or taller than 640 are checked on a copy scaled to 350 pixels wide with
		// the aspect ratio kept; 1000 x 1000 is read at 350 x 350. Decoding is tried three times,
		// plain, then with PURE_BARCODE, then with TRY_HARDER, and any success returns true.
		Bitmap tempBitmap = bitmap;

		// Reducir imagenes grandes antes de leer
		if (bitmap.getWidth() > 640 || bitmap.getHeight() > 640) {
			tempBitmap = Bitmap.createScaledBitmap(bitmap, 350, (bitmap.getHeight() * 350) / (bitmap.getWidth()), false);
			if (tempBitmap == null) {
				return false;
			}
		}

		final Reader reader = new QRCodeReader();

		BinaryBitmap binBitmap;

		// A failure to build the luminance source or the binarizer counts as unreadable.
		try {
			BitmapLuminanceSource source = new BitmapLuminanceSource(tempBitmap);
			binBitmap = new BinaryBitmap(new HybridBinarizer(source));
		} catch (Exception e) {
			return false;
		}

		// Verificar si Zxing lee el QR
		try {
			reader.decode(binBitmap).toString();
		} catch (Exception e) {
			// Intentar pure qr
			try {
				Hashtable<DecodeHintType, Object> hintSet = new Hashtable<DecodeHintType, Object>();
				hintSet.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
				reader.decode(binBitmap, hintSet).toString();
			} catch (Exception e1) {
				// Intentar a fuerzas
				try {
					Hashtable<DecodeHintType, Object> hintSet = new Hashtable<DecodeHintType, Object>();
					hintSet.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
					reader.decode(binBitmap, hintSet);
				} catch (Exception e2) {
					return false;
				}
			}
		}

		return true;
	}

	/** Obtiene el estado del almacenamiento: 2 escribible, 1 solo lectura, 0 no disponible */
	public static int getStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return 2;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (qrImage != null && qrImage.getVisibility() == View.VISIBLE) {
			qrImage.clearAnimation();
		}
	}

	/** Cancela las tareas pendientes */
	private void cancelTasks(boolean generationTask) {

		// generateTask is cancelled only when generationTask is true, which only onDestroy passes.
		// Pause and stop cancel the encode, Facebook-encode and history-save tasks but leave a
		// pending draw running. Each cancelled field is set to null.
		if (generateTask != null && generationTask) {
			try {
				generateTask.cancel(true);
				generateTask = null;
			} catch (final Exception e) {
			}
		}

		if (encodeTask != null) {
			try {
				encodeTask.cancel(true);
				encodeTask = null;
			} catch (final Exception e) {
			}
		}

		if (shiftJisTask != null) {
			try {
				shiftJisTask.cancel(true);
				shiftJisTask = null;
			} catch (final Exception e) {
			}
		}

		if (saveTask != null) {
			try {
				saveTask.cancel(true);
				saveTask = null;
			} catch (final Exception e) {
			}
		}
	}

	/** Obtiene la lista de logos almacenados */
	private List<LogoEntry> loadLogoEntries() {

		// The list is built once and cached in logoEntries until saveLogoPaths resets it. It reads
		// up to three stored URIs from slots 0 to 2 in order and keeps only those whose content
		// stream opens, so logos that can no longer be opened drop out of the menu.
		if (logoEntries == null) {
			List<LogoEntry> tempEntries = new ArrayList<LogoEntry>();

			for (int i = 0; i < 3; i++) {
				String logoPath = prefs.getString(LogoPrefKey + i, null);
				if (logoPath != null) {
					try {
						InputStream logoStream = getApplicationContext().getContentResolver().openInputStream(
							Uri.parse(logoPath));
						if (logoStream != null) {
							tempEntries.add(buildLogoEntry(logoPath));
						}
					} catch (Exception e) {
						// Silencioso
					}
				}
			}

			logoEntries = tempEntries;
		}

		return logoEntries;

	}

	/** Construye un LogoEntry nuevo con el URI y el nombre */
	private LogoEntry buildLogoEntry(final String logoPath) {
		// The name comes from the provider's DISPLAY_NAME column. If the query fails or returns no
		// row, the URI string itself is used.
		final LogoEntry entry = new LogoEntry();

		entry.uri = logoPath;

		// Utilizar nombre del archivo
		String fullName = logoPath;
		Cursor cursor = null;
		String[] queryFields = {MediaStore.MediaColumns.DISPLAY_NAME};

		try {
			cursor = getContentResolver().query(Uri.parse(logoPath), queryFields, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					fullName = cursor.getString(0);
				}
			}
		} catch (Exception e) {
			// Silencioso
		}

		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// Silencioso
			}

			cursor = null;
		}

		// Truncar nombres largos
		final int keepCount = 25;
		// Names longer than 27 characters keep their last 25 after "...". A 40-character name
		// becomes "..." plus characters 16 to 40, 28 characters in all.
		if (fullName.length() > keepCount + 2) {
			fullName = new StringBuilder("...").append(fullName.substring(fullName.length() - keepCount)).toString();
		}

		entry.name = fullName;

		return entry;
	}

	/* Agrega nuevo URI de imagen al inicio de los logos recientes */
	private void saveLogoPaths(final String lastUri) {
		// Forzar recarga de la lista
		logoEntries = null;

		// Keeps a most-recent-first list of three logo URIs in slots 0 to 2. LogoPrefKey plus a
		// char digit gives the same keys as LogoPrefKey + i in loadLogoEntries. lastUri always
		// goes to slot 0 and older entries shift down without duplicates. With slots A, B, C:
		// picking D gives D, A, B; picking B gives B, A, C; picking A leaves A, B, C. With nothing
		// stored, slot 1 is written as null, which SharedPreferences treats as a removal.
		if (lastUri != null) {
			// Leer valores actuales
			String logoPath0 = prefs.getString(LogoPrefKey + '0', null);
			String logoPath1 = prefs.getString(LogoPrefKey + '1', null);
			String logoPath2 = prefs.getString(LogoPrefKey + '2', null);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(LogoPrefKey + '0', lastUri);

			if (!lastUri.equals(logoPath0)) {
				editor.putString(LogoPrefKey + '1', logoPath0);

				if (logoPath1 == null || logoPath1.equals(logoPath0) || lastUri.equals(logoPath1)) {
					if (logoPath2 != null && !logoPath2.equals(logoPath1) && !logoPath2.equals(logoPath0)
						&& !lastUri.equals(logoPath1)) {
						editor.putString(LogoPrefKey + '2', logoPath2);
					}
				} else {
					editor.putString(LogoPrefKey + '2', logoPath1);
				}

			} else {
				if (!lastUri.equals(logoPath1)) {
					editor.putString(LogoPrefKey + '1', logoPath1);

					if (logoPath2 != null && !logoPath2.equals(logoPath1) && !logoPath2.equals(logoPath0)
						&& !lastUri.equals(logoPath1)) {
						editor.putString(LogoPrefKey + '2', logoPath2);
					}
				} else {
					if (!lastUri.equals(logoPath2)) {
						editor.putString(LogoPrefKey + '1', logoPath2);
					}
				}
			}

			editor.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Notificar el estado de la sesion si ya esta abierta o cerrada
		Session session = Session.getActiveSession();

		// An already open or closed Facebook session is reported as if its state had just changed,
		// so pending work can continue after returning to the screen.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}

		uiHelper.onResume();

		// Button M, which opens InboxAuthors, is shown only while GCM has a registration token.
		if (gcmUtil.getRegistrationToken() != null) {
			optionViewM.setVisibility(View.VISIBLE);
		} else {
			optionViewM.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Only here is the drawing task cancelled as well; the Facebook helper is told after the
		// activity's own teardown.
		cancelTasks(true);
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pause cancels the encode, Facebook-encode and history tasks but keeps any pending draw.
		cancelTasks(false);
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onStop() {
		cancelTasks(false);
		// wearHelper is null when onCreate took the external-request branch.
		if (wearHelper != null) {
			wearHelper.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Verifica si la sesion actual tiene permiso publish_actions
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();

		// With no active session this counts as no permission, and the result is logged either
		// way.
		boolean res = session != null && session.getPermissions().contains("publish_actions");
		Util.log("MostrarQr", "hasPublishPermission: " + res);

		return res;
	}

	/* Facebook */
	private void shareToFacebook(Bitmap bitmap) {

		// Verificar si esta instalado
		int facebookVersion = Util.getVersionCode("com.facebook.katana", this);

		// A version code above zero is taken to mean the Facebook app is installed. The bitmap is
		// kept in photoBitmap and UPLOAD_IMAGE is recorded before the session opens, so the upload
		// starts from the session callback rather than here.
		if (facebookVersion > 0) {
			photoBitmap = bitmap;
			pendingAction = FacebookPendingAction.UPLOAD_IMAGE;
			openFacebookSession();
		} else {
			Util.showToast(this, R.string.facebook_not_installed, Toast.LENGTH_LONG);
		}
	}

	/** Abre sesion de Facebook y se continua con sessionCallback cuando termine */
	private void openFacebookSession() {
		// With no active session, a new one is created, made active, and opened for reading at
		// once when a cached token was loaded. An open or closed session is then reopened through
		// openActiveSession with login UI allowed; any other state is opened for reading. Either
		// way, the outcome reaches onSessionStateChange through sessionCallback.
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(this);
			Session.setActiveSession(session);

			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
			}
		}

		if (session.isOpened() || session.isClosed()) {
			Session.openActiveSession(this, true, sessionCallback);
		} else {
			session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
		}
	}

	/** Publica la foto, o pide permiso si no lo tiene */
	@SuppressWarnings("unchecked")
	private void postPhotoToFacebook(boolean allowNoSession) {
		// Does nothing without an active session. With publish_actions, the upload runs
		// asynchronously and the pending action is cleared at once. Otherwise the state becomes
		// REQUEST_PERMISSION and is handled straight away.
		Session session = Session.getActiveSession();

		if (session != null) {

			if (hasPublishPermission()) {
				Util.showToast(this, R.string.uploading, Toast.LENGTH_SHORT);

				Request request = Request.newUploadPhotoRequest(session, photoBitmap, new PhotoUploadCallback(this));

				request.executeAsync();
				pendingAction = FacebookPendingAction.NONE;
			} else {
				Util.log("MostrarQr", "postPhoto, hasPublishPermission=false");
				pendingAction = FacebookPendingAction.REQUEST_PERMISSION;
				handlePendingAction();
			}
		}
	}

	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Cancel and authorization errors drop the pending action. Any opened state, including one
		// reporting newly granted permissions, resumes it through handlePendingAction.
		Util.log("onSessionStateChange", state.toString() + "/" + pendingAction);

		if (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException) {
			// Cancelar accion pendiente
			pendingAction = FacebookPendingAction.NONE;
		} else if (state.isOpened()) {
			handlePendingAction();
		}
	}

	/** Maneja accion pendiente */
	private void handlePendingAction() {
		// UPLOAD_IMAGE posts photoBitmap when one is held, REQUEST_PERMISSION asks for
		// publish_actions, and NONE does nothing. If the permission request throws, for instance
		// when there is no active session, the state stays REQUEST_PERMISSION for the next call.
		switch (pendingAction) {
			case UPLOAD_IMAGE:
				Util.log("handlePendingAction", "Upload");
				if (photoBitmap != null) {
					postPhotoToFacebook(true);
				}
				break;
			case REQUEST_PERMISSION:
				Util.log("handlePendingAction", "request_permission");
				pendingAction = FacebookPendingAction.NONE;

				try {
					Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(this,
						"publish_actions"));
					// After asking for publish permission the action becomes an upload again, and
					// the upload is retried when the session reports the updated permissions.
					pendingAction = FacebookPendingAction.UPLOAD_IMAGE;
				} catch (Exception e) {
					pendingAction = FacebookPendingAction.REQUEST_PERMISSION;
				}
				break;
			default:
				break;
		}
	}

	/** Imagen mostrada actualmente */
	final Bitmap currentBitmap() {
		// Returns null until GenerateTask has set a bitmap, or whenever the image holds another
		// kind of drawable. Sharing and saving use this displayed image, so it includes the logo,
		// icon and caption.
		final Drawable drawable = qrImage.getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/**
	 * uri is the stored content URI string, and name is the shortened display name shown in the
	 * logo menu.
	 */
	static class LogoEntry {
		String uri;
		String name;
	}

	/**
	 * NONE means no Facebook work is waiting; handlePendingAction moves between the other two
	 * steps.
	 */
	enum FacebookPendingAction {
		NONE, UPLOAD_IMAGE, REQUEST_PERMISSION
	}

	/**
	 * Holds the activity and forwards each session change to onSessionStateChange.
	 */
	static class SessionStatusCallback implements Session.StatusCallback {
		final MostrarQr activity;

		SessionStatusCallback(MostrarQr activity) {
			this.activity = activity;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			activity.onSessionStateChange(session, state, exception);
		}
	}

	static class PhotoUploadCallback implements Request.Callback {
		final MostrarQr activity;

		PhotoUploadCallback(MostrarQr activity) {
			this.activity = activity;
		}

		@Override
		public void onCompleted(Response response) {
			// Any error in the response shows upload_error; otherwise the uploaded message is
			// shown.
			Util.showToast(activity, response.getError() == null ? R.string.uploaded : R.string.upload_error, Toast.LENGTH_LONG);
		}
	}

	/** Botones de opciones: cada uno abre una accion de la pantalla */
	static class OptionListener implements View.OnClickListener {
		final MostrarQr activity;
		final char option;

		OptionListener(MostrarQr activity, char option) {
			this.activity = activity;
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			switch (option) {
				case 'B': activity.shareAction(v); break;
				case 'C': activity.saveQrImage(); break;
				case 'D': activity.showColorPicker(); break;
				case 'E': activity.showShareMenu(v); break;
				case 'F': activity.checkSizeAndSave(); break;
				case 'G': activity.confirmRemoveLogo(); break;
				case 'H': activity.showFormatMenu(v); break;
				case 'I': activity.showSaveDialog(); break;
				case 'J': activity.showNoContentDialog(); break;
				case 'K': activity.startTextEncoding(); break;
				case 'L': activity.showForeColorPicker(); break;
				default: activity.startActivity(QrdLib.createIntentForClass(activity, InboxAuthors.class)); break;
			}
		}
	}

	/**
	 * Each subclass fixes one button's letter, so every button gets its own listener type.
	 */
	static class OptionViewBListener extends OptionListener { OptionViewBListener(MostrarQr a) { super(a, 'B'); } }
	static class OptionViewCListener extends OptionListener { OptionViewCListener(MostrarQr a) { super(a, 'C'); } }
	static class OptionViewDListener extends OptionListener { OptionViewDListener(MostrarQr a) { super(a, 'D'); } }
	static class OptionViewEListener extends OptionListener { OptionViewEListener(MostrarQr a) { super(a, 'E'); } }
	static class OptionViewFListener extends OptionListener { OptionViewFListener(MostrarQr a) { super(a, 'F'); } }
	static class OptionViewGListener extends OptionListener { OptionViewGListener(MostrarQr a) { super(a, 'G'); } }
	static class OptionViewHListener extends OptionListener { OptionViewHListener(MostrarQr a) { super(a, 'H'); } }
	static class OptionViewIListener extends OptionListener { OptionViewIListener(MostrarQr a) { super(a, 'I'); } }
	static class OptionViewJListener extends OptionListener { OptionViewJListener(MostrarQr a) { super(a, 'J'); } }
	static class OptionViewKListener extends OptionListener { OptionViewKListener(MostrarQr a) { super(a, 'K'); } }
	static class OptionViewLListener extends OptionListener { OptionViewLListener(MostrarQr a) { super(a, 'L'); } }
	static class OptionViewMListener extends OptionListener { OptionViewMListener(MostrarQr a) { super(a, 'M'); } }

	/** Acciones de los dialogos y menus, segun su nombre */
	static class ActionListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener,
			View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
			CompoundButton.OnCheckedChangeListener {
		/**
		 * Common base for dialog buttons, cancels, view clicks, list clicks, spinner selections
		 * and checkbox toggles, which all funnel into run(view, position). position is the dialog
		 * button id, -1 for cancels and plain view clicks, the item position for lists and
		 * spinners, and 1 or 0 for checked or unchecked. Subclasses without a run override just
		 * let the dialog close.
		 */
		final MostrarQr activity;
		final View[] views;

		ActionListener(MostrarQr activity, View... views) {
			this.activity = activity;
			this.views = views;
		}

		/**
		 * views hold the constructor's extra views in the order given, and text(i) reads views[i]
		 * as a TextView.
		 */
		final String text(int index) {
			return ((TextView) views[index]).getText().toString();
		}

		void run(View v, int position) {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			run(null, which);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			run(null, -1);
		}

		@Override
		public void onClick(View v) {
			run(v, -1);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			run(view, position);
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner itself is passed as the view, so SizeSelectedListener can cast it back
			// to an AdapterView.
			run(parent, position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			run(buttonView, isChecked ? 1 : 0);
		}
	}

	static class ContactLinkListener extends ActionListener {
		ContactLinkListener(MostrarQr a) { super(a); }
		@Override void run(View v, int p) { activity.startActivity(QrdLib.createIntentForClass(activity, Contactos.class)); }
	}

	static class UrlTitleCheckListener extends ActionListener {
		UrlTitleCheckListener(MostrarQr a) { super(a); }
		@Override void run(View v, int checked) { activity.prefs.edit().putBoolean(UrlTitleShownKey, checked == 1).commit(); }
	}

	static class UrlTitleDismissListener extends ActionListener {
		UrlTitleDismissListener(MostrarQr a) { super(a); }
	}

	static class MediaScanCheckListener implements CompoundButton.OnCheckedChangeListener {
		final View detailView;

		MediaScanCheckListener(View detailView) {
			this.detailView = detailView;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			detailView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	}

	/** Guarda la eleccion ("1" escanear, "2" no) si se marco no volver a preguntar */
	static class MediaScanPositiveListener implements DialogInterface.OnClickListener {
		final CheckBox checkBox;
		final Activity activity;

		MediaScanPositiveListener(CheckBox checkBox, Activity activity) {
			this.checkBox = checkBox;
			this.activity = activity;
		}

		/**
		 * MediaScanNegativeListener overrides this to return false; the same value decides both
		 * the stored answer and whether to scan.
		 */
		boolean scan() {
			return true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (checkBox.isChecked()) {
				PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putString("pref_mediascan", scan() ? "1" : "2").commit();
			}
			scanAndPickImage(scan(), activity);
		}
	}

	static class MediaScanNegativeListener extends MediaScanPositiveListener {
		MediaScanNegativeListener(CheckBox checkBox, Activity activity) { super(checkBox, activity); }
		@Override boolean scan() { return false; }
	}

	static class MediaScanCancelListener implements DialogInterface.OnCancelListener {
		MediaScanCancelListener(Activity activity) {
		}

		@Override
		public void onCancel(DialogInterface dialog) {
		}
	}

	/** Convierte el codigo en un xQR */
	static class NoContentPositiveListener extends ActionListener {
		NoContentPositiveListener(MostrarQr a) { super(a); }
		/**
		 * Conversion runs off the UI thread through XqrUtil.createXqr, with the code as both
		 * arguments. A null result shows cannot_convert; otherwise the returned string replaces
		 * codeText and the image is redrawn. The history entry made in onCreate is not rewritten.
		 */
		@Override void run(View v, int p) {
			Util.executeTask(new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					return XqrUtil.createXqr(activity, params[0], params[0]);
				}

				@Override
				protected void onPostExecute(String url) {
					if (url == null) {
						Util.showToast(activity, R.string.cannot_convert, Toast.LENGTH_LONG);
					} else {
						activity.codeText = url;
						activity.refreshQr();
					}
				}
			}, activity.codeText);
		}
	}

	static class NoContentNegativeListener extends ActionListener {
		NoContentNegativeListener(MostrarQr a) { super(a); }
	}

	static class SaveExtraPositiveListener extends ActionListener {
		SaveExtraPositiveListener(MostrarQr a) { super(a); }
		/**
		 * Only codeText is encrypted, so extraText is dropped before the password form opens.
		 */
		@Override void run(View v, int p) { activity.extraText = null; activity.showContactFieldsDialog(); }
	}

	static class SaveExtraNegativeListener extends ActionListener {
		SaveExtraNegativeListener(MostrarQr a) { super(a); }
	}

	static class EncWarningPositiveListener extends ActionListener {
		EncWarningPositiveListener(MostrarQr a, CheckBox checkBox) { super(a, checkBox); }
		@Override void run(View v, int p) {
			// The warning is remembered only if the box is ticked; the form opens either way.
			if (((CheckBox) views[0]).isChecked()) {
				activity.prefs.edit().putBoolean(EncWarningPrefKey, true).commit();
			}
			activity.showContactFieldsDialog();
		}
	}

	static class EncWarningNegativeListener extends ActionListener {
		EncWarningNegativeListener(MostrarQr a) { super(a); }
	}

	/** Cifra el codigo con la contraseña, con el correo y los tags como pista: ENC;pista:cifrado */
	static class ContactFieldsPositiveListener extends ActionListener {
		ContactFieldsPositiveListener(MostrarQr a, EditText email, EditText tags, EditText password) { super(a, email, tags, password); }
		@Override void run(View v, int p) {
			// An empty password shows cannot_encrypt and leaves the code unchanged.
			if (text(2).length() == 0) {
				Util.showToast(activity, R.string.cannot_encrypt, Toast.LENGTH_LONG);
				return;
			}
			// The hint joins the email and tags fields with a space and is then trimmed: "home"
			// and "keys" give "home keys", and two empty fields give no hint. The ciphertext of
			// ";" + code replaces codeText. If the cipher throws, the error is logged and the code
			// stays as it was.
			final String hint = (text(0) + " " + text(1)).trim();
			try {
				activity.codeText = (hint.length() > 0 ? "ENC;" + EscapeUtil.escape(hint) + ":" : "ENC;")
					+ new AesCipher(text(2)).encrypt(";" + activity.codeText, null);
				activity.refreshQr();
			} catch (Exception e) {
				Util.logException("MostrarQr", "encrypt", e);
			}
		}
	}

	static class ContactFieldsNegativeListener extends ActionListener {
		ContactFieldsNegativeListener(MostrarQr a) { super(a); }
	}

	static class ConfirmRemovePositiveListener extends ActionListener {
		ConfirmRemovePositiveListener(MostrarQr a) { super(a); }
		@Override void run(View v, int p) { activity.logoFlag = 0; activity.logoUri = null; activity.showTextInputDialog(); }
	}

	static class TextInputEditListener extends ActionListener {
		TextInputEditListener(MostrarQr a, EditText input) { super(a, input); }
		@Override void run(View v, int p) { ((EditText) views[0]).setText(""); views[0].requestFocus(); }
	}

	static class TextInputPositiveListener extends ActionListener {
		TextInputPositiveListener(MostrarQr a, EditText input) { super(a, input); }
		/**
		 * The caption is stored exactly as typed, without trimming, and the next GenerateTask
		 * draws it.
		 */
		@Override void run(View v, int p) { activity.textContent = text(0); activity.refreshQr(); }
	}

	static class IconTextPositiveListener extends ActionListener {
		IconTextPositiveListener(MostrarQr a) { super(a); }
		/**
		 * Clears the caption and runs checkSizeAndSave again, which now skips the caption question
		 * and goes on to the size check.
		 */
		@Override void run(View v, int p) { activity.textContent = ""; activity.checkSizeAndSave(); }
	}

	static class IconGridAdapter extends BaseAdapter {
		final MostrarQr activity;

		IconGridAdapter(MostrarQr activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return iconIds.length;
		}

		@Override
		public Object getItem(int position) {
			return iconIds[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when it is an ImageView and otherwise creates a new one.
			final ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
			view.setImageResource(iconIds[position]);
			return view;
		}
	}

	static class IconGridClickListener extends ActionListener {
		IconGridClickListener(MostrarQr a) { super(a); }
		@Override void run(View v, int position) {
			// Grid positions start at 0, so position 0 stores logoFlag 1 and GenerateTask draws
			// iconIds[0]. logoUri is cleared because a gallery logo would otherwise take
			// precedence.
			activity.logoFlag = position + 1;
			activity.logoUri = null;
			activity.alertDialog.dismiss();
			activity.refreshQr();
		}
	}

	static class IconGridNegativeListener extends ActionListener {
		IconGridNegativeListener(MostrarQr a) { super(a); }
		@Override void run(View v, int p) { activity.logoFlag = 0; activity.refreshQr(); }
	}

	static class SizeSelectedListener extends ActionListener {
		SizeSelectedListener(MostrarQr a) { super(a); }
		@Override void run(View v, int position) { activity.onSizeSelected((AdapterView<?>) v, position); }
	}

	static class SaveDirClickListener extends ActionListener {
		SaveDirClickListener(MostrarQr a, TextView dirName) { super(a, dirName); }
		@Override void run(View v, int p) {
			final FolderPicker picker = new FolderPicker(activity, null, 0);
			picker.setPath(activity.saveDir);
			picker.setOnFolderPickedListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.saveDir = picker.getPath();
					((TextView) views[0]).setText(activity.saveDir);
				}
			});
			picker.show();
		}
	}

	static class FileNameEditListener extends ActionListener {
		FileNameEditListener(MostrarQr a, EditText input, ImageView editView) { super(a, input, editView); }
		@Override void run(View v, int p) { ((EditText) views[0]).setText(""); views[0].requestFocus(); }
	}

	static class FileTypeSelectedListener extends ActionListener {
		FileTypeSelectedListener(MostrarQr a, Spinner typeSpinner) { super(a, typeSpinner); }
		@Override void run(View v, int position) {
			// Position 1 is JPG and any other position is PNG. The choice is stored and also
			// changes the shared fileExtension used for shared images.
			activity.prefs.edit().putString(FileTypePrefKey, position == 1 ? "JPG" : "PNG").commit();
			fileExtension = position == 1 ? ".jpg" : ".png";
		}
	}

	/** Guarda la imagen en el directorio elegido y avisa con una notificacion */
	static class SaveFilePositiveListener extends ActionListener {
		SaveFilePositiveListener(MostrarQr a, EditText input, Spinner typeSpinner) { super(a, input, typeSpinner); }
		/**
		 * A blank name uses fileNameBase; otherwise the trimmed name goes through
		 * Util.sanitizeFileName. The extension follows the spinner, so "menu" with JPG selected
		 * saves "menu.jpg". The saved bitmap is the one on screen. A null path shows
		 * storage_unavailable and keeps the previous SavePathKey; on success, saveDir is stored
		 * and the notification is posted.
		 */
		@Override void run(View v, int p) {
			final boolean jpg = ((Spinner) views[1]).getSelectedItemPosition() == 1;
			String name = text(0).trim().length() == 0 ? activity.fileNameBase : Util.sanitizeFileName(text(0).trim());
			name += jpg ? ".jpg" : ".png";
			final Bitmap bitmap = activity.currentBitmap();
			final String path = Util.saveBitmapToFolder(bitmap, activity.saveDir, true, name, jpg, activity);
			if (path == null) {
				Util.showToast(activity, R.string.storage_unavailable, Toast.LENGTH_LONG);
				return;
			}
			activity.prefs.edit().putString(SavePathKey, activity.saveDir).commit();
			showSaved(activity, path, bitmap);
		}
	}

	static class SaveFileNegativeListener extends ActionListener {
		SaveFileNegativeListener(MostrarQr a) { super(a); }
	}

	static class TextEncodingCancelListener extends ActionListener {
		TextEncodingCancelListener(MostrarQr a) { super(a); }
		@Override void run(View v, int p) { if (activity.shiftJisTask != null) activity.shiftJisTask.cancel(true); }
	}

	static class ShareEncodingCancelListener extends ActionListener {
		ShareEncodingCancelListener(MostrarQr a) { super(a); }
		@Override void run(View v, int p) { if (activity.encodeTask != null) activity.encodeTask.cancel(true); }
	}

	/** Opciones de los menus de accion */
	static class MenuAction extends ActionListener {
		final ActionMenu menu;

		MenuAction(MostrarQr a, ActionMenu menu) {
			super(a);
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			// Menu items close their menu first and then run their action.
			menu.dismiss();
			run(v, -1);
		}
	}

	static class FormatEditAction extends MenuAction {
		FormatEditAction(MostrarQr a, ActionMenu m) { super(a, m); }
		@Override void run(View v, int p) {
			// TextoLibre receives the current code under DATO_CODIFICAR_KEY, and this screen stays
			// open underneath.
			final Intent intent = QrdLib.createIntentForClass(activity, TextoLibre.class);
			intent.putExtra(TextoLibre.DATO_CODIFICAR_KEY, activity.codeText);
			activity.startActivity(intent);
		}
	}

	static class FormatFileAction extends MenuAction {
		FormatFileAction(MostrarQr a, ActionMenu m) { super(a, m); }
		@Override void run(View v, int p) { activity.showFileMenu(menu.getAnchor()); }
	}

	static class LogoMenuItemAction extends MenuAction {
		final LogoEntry entry;
		LogoMenuItemAction(MostrarQr a, ActionMenu m, LogoEntry entry) { super(a, m); this.entry = entry; }
		/**
		 * Applying a recent logo only sets logoUri and redraws; if the code stays readable,
		 * GenerateTask moves that logo to the top of the recent list.
		 */
		@Override void run(View v, int p) { activity.logoUri = entry.uri; activity.refreshQr(); }
	}

	static class LogoMenuPickAction extends MenuAction {
		LogoMenuPickAction(MostrarQr a, ActionMenu m) { super(a, m); }
		@Override void run(View v, int p) { activity.startMediaScan(); }
	}

	static class LogoMenuRemoveAction extends MenuAction {
		LogoMenuRemoveAction(MostrarQr a, ActionMenu m) { super(a, m); }
		@Override void run(View v, int p) { activity.logoUri = null; activity.refreshQr(); }
	}

	static class ShareItemAction extends MenuAction {
		ShareItemAction(MostrarQr a, ActionMenu m) { super(a, m); }
		@Override void run(View v, int p) { activity.startEncodingForShare(); }
	}

	static class CopyItemAction extends MenuAction {
		CopyItemAction(MostrarQr a, ActionMenu m) { super(a, m); }
		/**
		 * Copies the code text, not the image, under the qr_code label.
		 */
		@Override void run(View v, int p) {
			((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.qr_code), activity.codeText));
			Util.showToast(activity, R.string.msj_copiado_xco, Toast.LENGTH_SHORT);
		}
	}

	/** Quita el codigo del historial */
	static class DeleteItemAction extends MenuAction {
		DeleteItemAction(MostrarQr a, ActionMenu m) { super(a, m); }
		/**
		 * The entry is identified by createdTime from onCreate, the current code text and
		 * sessionId.
		 */
		@Override void run(View v, int p) { QrdLib.removeHistory(activity, activity.createdTime, activity.codeText, activity.sessionId); }
	}

	static class SaveItemAction extends MenuAction {
		SaveItemAction(MostrarQr a, ActionMenu m) { super(a, m); }
		@Override void run(View v, int p) { activity.saveQrImage(); }
	}

	static class FileDeleteItemAction extends DeleteItemAction {
		FileDeleteItemAction(MostrarQr a, ActionMenu m) { super(a, m); }
	}

	static class FileSaveItemAction extends SaveItemAction {
		FileSaveItemAction(MostrarQr a, ActionMenu m) { super(a, m); }
	}

	static class BlendColorListener implements BlendColorDialog.OnColorsListener {
		final MostrarQr activity;

		BlendColorListener(MostrarQr activity) {
			this.activity = activity;
		}

		@Override
		public void onColors(int blend, int foreColor, int backColor) {
			activity.saveColors(blend, foreColor, backColor);
		}
	}

	static class ColorPickedListener implements ColorDialog.OnColorListener {
		final MostrarQr activity;

		ColorPickedListener(MostrarQr activity) {
			this.activity = activity;
		}

		@Override
		public void onColor(int color) {
			activity.saveBackColor(color);
		}
	}

	/** Dibuja el codigo con su logo o icono y el texto, y revisa que siga legible */
	static class GenerateTask extends AsyncTask<CharSequence, Void, Bitmap> {
		final MostrarQr activity;
		/**
		 * readable starts as true, so a code without a logo or icon counts as readable. logo is
		 * cleared on failure so that a bad URI is not added to the recent list.
		 */
		boolean readable = true;
		String logo;

		GenerateTask(MostrarQr activity) {
			this.activity = activity;
		}

		@Override
		protected Bitmap doInBackground(CharSequence... params) {
			// Runs on a worker thread and reads blendColor, foreColor, backColor, logoFlag and
			// textContent straight from the activity at that moment, not from the task arguments.
			// The last generateQr argument is true whenever a logo or icon will be drawn.
			logo = params[3] == null ? null : params[3].toString();
			final int size = Integer.parseInt(params[2].toString());
			final Bitmap bitmap = Util.generateQr(params[0].toString(), params[1], size, activity.blendColor, activity.foreColor,
				activity.backColor, logo != null || activity.logoFlag != 0);
			try {
				if (logo != null) {
					// A gallery logo wins over an icon. Both pass logoSize 0, so the logo can be
					// up to size / 5 pixels and the readability check always runs.
					readable = addLogoFromUri(activity, size, Uri.parse(logo), bitmap, 0);
				} else if (activity.logoFlag > 0) {
					readable = addLogoFromResource(activity, size, iconIds[activity.logoFlag - 1], bitmap, 0);
				}
			} catch (Exception e) {
				readable = false;
				logo = null;
			}
			// The caption is drawn after the readability check, so the check does not cover it.
			activity.drawCaption(activity.textContent, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The image is shown even when the logo made it unreadable; the toast is the only
			// warning.
			activity.qrImage.setImageBitmap(bitmap);
			if (!readable) {
				Util.showToast(activity, R.string.logo_error, Toast.LENGTH_LONG);
			} else if (logo != null) {
				activity.saveLogoPaths(logo);
			}
			if (activity.wearHelper != null) {
				// Each finished draw is also sent through the wear helper, with the current code
				// text and fore colour.
				Util.executeTask(activity.wearHelper.new SendQrImageTask(activity.codeText, activity.foreColor));
			}
		}
	}

	/** Registra el codigo en el historial, ligado a sus tags */
	static class SaveTask extends AsyncTask<String, Void, Void> {
		final MostrarQr activity;
		final int time;

		SaveTask(MostrarQr activity, int time) {
			this.activity = activity;
			this.time = time;
		}

		@Override
		protected Void doInBackground(String... data) {
			// The arguments are the code, the display text, a "1"/"0" flag (onCreate passes "0",
			// so false) and the format tag. time and sessionId tie the entry to its timestamp and
			// tags.
			QrdLib.recordHistoryWithSync(activity, data[0], data[1], "1".equals(data[2]), data[3], null, time, false, 0, null,
				false, activity.sessionId, null, false, true, false);
			return null;
		}
	}

	/** Dibuja la imagen para compartirla */
	static class EncodeTask extends AsyncTask<String, Void, Bitmap> {
		final MostrarQr activity;

		EncodeTask(MostrarQr activity) {
			this.activity = activity;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The displayed image is reused when present, so shares include the logo, icon and
			// caption. Otherwise a plain code is drawn from the arguments, with params[4] parsed
			// back into the fore colour and no logo.
			final Bitmap current = activity.currentBitmap();
			return current != null ? current : Util.generateQr(params[0], params[1], Integer.parseInt(params[2]),
				activity.blendColor, Integer.parseInt(params[4]), activity.backColor, false);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled AsyncTask skips onPostExecute, so this dismiss runs only on completion;
			// a cancel closes the dialog through the dialog itself.
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
			}
			deliver(bitmap);
		}

		void deliver(Bitmap bitmap) {
			// The file is "share" plus fileExtension, for example share.png, under
			// folder_name/tmp. A null path falls back to text-only sharing.
			final String path = Util.saveBitmap(bitmap, activity.getString(R.string.folder_name) + "/tmp",
				"share" + fileExtension, false, activity);
			if (path == null) {
				activity.shareCode();
			} else {
				CodeSharer.share(activity, path, activity.codeText, activity.extraText);
			}
		}
	}

	/** Dibuja la imagen para publicarla en Facebook */
	static class ShiftJisEncodeTask extends EncodeTask {
		ShiftJisEncodeTask(MostrarQr activity) {
			super(activity);
		}

		@Override
		void deliver(Bitmap bitmap) {
			// Only the delivery is overridden: the image built by EncodeTask goes to
			// shareToFacebook instead of CodeSharer, after the inherited onPostExecute has closed
			// the progress dialog.
			activity.shareToFacebook(bitmap);
		}
	}
}
