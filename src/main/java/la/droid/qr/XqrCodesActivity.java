/*
 * Lists the stored short-link codes one per page in a ViewPager and lets the user share, star,
 * edit, print, copy, delete or open each one. Every onStart runs LoadCodesTask, which reads the
 * codes matching the current query off the UI thread, stores them in urls and has
 * ResultPagerAdapter rebuild all pages. Each page's "more" view carries a ResultTag, and
 * showItemMenu rewires the single shared popup menu to listeners bound to that tag; the star and
 * delete listeners call startLoading again. Editing runs from showCodeOptions through the action,
 * display or choice dialogs to launchParsedResult, which starts the editor screen for the chosen
 * content type with the code's identifiers as extras. The static pendingReset flag, set after a
 * delete or a kept choice, makes the next onResume return to the first page or close a search
 * list.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import la.droid.qr.comun.ActionLabels;
import la.droid.qr.comun.ByteEncoder;
import la.droid.qr.comun.Util;
import la.droid.qr.comun.XqrUtil;
import la.droid.qr.tags.XqrDatabase;
import la.droid.qr.tags.XqrDatabase.XqrCode;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * getListView and the keysDisabled field used below are not declared here, so they come from the
 * base class.
 */
public class XqrCodesActivity extends QrDroidLista {

	/**
	 * Pages are built from urls; after each load notifyDataSetChanged rebuilds all of them,
	 * because getItemPosition answers POSITION_NONE.
	 */
	protected ResultPagerAdapter adapter;
	ViewPager pager;
	/**
	 * Empty for the full list; in a search instance it holds the search text with every '%'
	 * removed. A non-empty query makes an empty result close the activity, and makes a pending
	 * reset close it too.
	 */
	String query = "";

	ProgressDialog progressDialog;
	LoadCodesTask loadTask;
	/**
	 * Null until the first load finishes, so the adapter reports no pages until then; afterwards a
	 * finished load stores a non-null array, empty when nothing was found.
	 */
	XqrCode[] urls;

	/**
	 * Static and shared, used only from instantiateItem; SimpleDateFormat keeps mutable state, so
	 * it must not be used from several threads at once.
	 */
	final static SimpleDateFormat displayDateFormat = new SimpleDateFormat(
			"MMM d, h:mma");
	/**
	 * Year, month, day and then 24-hour time, so text order of the CSV date column matches time
	 * order.
	 */
	private static final SimpleDateFormat storageDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH:mm");

	/**
	 * Menu of the shared popup; showItemMenu reaches its items by position 0 to 7, so the xqr_item
	 * menu resource must keep the order share, star, edit, print, copy, delete, move, open.
	 */
	private Menu menu;
	private PopupMenu popup;
	static Drawable selectedDrawable;
	static Drawable unselectedDrawable;

	/**
	 * Created on first use in instantiateItem and kept for the life of the activity.
	 */
	CodeDataLoader dataLoader;

	// When set, onResume() goes back to the first page, or closes a search
	// result list.
	private static boolean pendingReset = false;

	/**
	 * Extra keys passed to the editor screens by launchParsedResult; this one carries the code
	 * itself.
	 */
	public static final String EXTRA_CODE = QrdLib.getPackagePrefix() + ".xqr.code";

	public static final String EXTRA_PARAM = QrdLib.getPackagePrefix() + ".xqr.param";

	/**
	 * Carries the code's sync id, taken from ResultTag.uid.
	 */
	public static final String EXTRA_UID = QrdLib.getPackagePrefix() + ".xqr.uid";

	/**
	 * True when the editor replaces the content it was opened with, false when it adds a content
	 * of a new kind; in the false case EXTRA_CURRENT_CONTENT carries the existing data.
	 */
	public static final String EXTRA_REPLACE = QrdLib.getPackagePrefix()
			+ ".xqr.code.replace";

	public static final String EXTRA_CURRENT_CONTENT = QrdLib.getPackagePrefix()
			+ ".xqr.code.current_content";

	/**
	 * Opened in onCreate, so onResume, which always follows it, can read the separator.
	 */
	private SharedPreferences prefs = null;
	
	/**
	 * CSV field separator; starts as a comma and is reloaded from preferences on every resume, so
	 * a changed preference applies when the user comes back.
	 */
	private String separator = ",";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.trackScreen("ShortURLsList");
		setContentView(R.layout.xqr_list);
		QrdLib.onActivityReady(this);
		prefs = getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
		pager = (ViewPager) findViewById(R.id.pager);
		// A negative margin of 82 dp makes neighbouring pages overlap the edges of the current one
		// instead of leaving a gap.
		pager.setPageMargin(Util.dpToPx(-82, XqrCodesActivity.this));

		// Created before any load, so it starts with zero pages while urls is still null.
		adapter = new ResultPagerAdapter(this);
		pager.setAdapter(adapter);

		// Kept in static fields, so every instance shares the drawables loaded by the latest
		// onCreate.
		selectedDrawable = this.getResources().getDrawable(R.drawable.page_selected);
		unselectedDrawable = this.getResources().getDrawable(R.drawable.page_unselected);

		// A search intent puts the query into both header and title, e.g. query "abc" gives the
		// codes title followed by " - 'abc'"; otherwise the plain codes title is used.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			// Percent signs are stripped before the query reaches the database search in
			// LoadCodesTask.
			query = getIntent().getStringExtra(SearchManager.QUERY).replace(
					"%", "");
			((TextView) findViewById(R.id.header_title)).setText(
					getString(R.string.xqr_codes) + " - '" + query + "'");
			setTitle(getString(R.string.xqr_codes) + " - '" + query + "'");
		} else {
			((TextView) findViewById(R.id.header_title))
					.setText(R.string.xqr_codes);
			setTitle(R.string.xqr_codes);
		}

		// Replaces the title with the page position once the user swipes.
		pager.setOnPageChangeListener(new PageChangeListener2(this));

		// Built once and anchored to the header; every page's menu reuses it, and showItemMenu
		// replaces the listeners before each show.
		popup = new PopupMenu(this, findViewById(R.id.header_title));
		popup.getMenuInflater().inflate(R.menu.xqr_item, popup.getMenu());
		menu = popup.getMenu();
	}

	/**
	 * An empty query does nothing; otherwise a new instance of this activity starts with
	 * ACTION_SEARCH, and its onCreate reads the query back from SearchManager.QUERY.
	 */
	private void startSearch(String query) {
		if (query.toString().length() > 0) {
			Intent intent = QrdLib.createIntentForClass(this, XqrCodesActivity.class);
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra(SearchManager.QUERY, query);
			startActivity(intent);
		}
	}

	private void showItemMenu(View anchor) {
		// The tag was attached to the page's "more" view in instantiateItem; since the menu is
		// shared, each item gets a listener bound to this tag here, or it would still act on the
		// page whose menu was shown before.
		ResultTag tag = (ResultTag) anchor.getTag();

		MenuItem share = menu.getItem(0);
		share.setVisible(true);
		share.setOnMenuItemClickListener(new ShareItemListener(this, tag));
		
		MenuItem fav = menu.getItem(1);
		// Starred codes get the flag-on title and FavoriteItemListener, which removes the star;
		// unstarred ones get flag-off and UnfavoriteItemListener, which adds it.
		if (tag.active) {
			fav.setTitle(R.string.menu_flag_on);
			fav.setOnMenuItemClickListener(new FavoriteItemListener(this, tag));
		} else {
			fav.setTitle(R.string.menu_flag_off);
			fav.setOnMenuItemClickListener(new UnfavoriteItemListener(this, tag));
		}
		
		MenuItem edit = menu.getItem(2);
		edit.setOnMenuItemClickListener(new EditItemListener(this, tag));
		
		MenuItem print = menu.getItem(3);
		print.setVisible(true);
		print.setOnMenuItemClickListener(new PrintItemListener(this, tag));
		
		MenuItem copy = menu.getItem(4);
		copy.setOnMenuItemClickListener(new CopyItemListener(this, tag));
		
		MenuItem delete = menu.getItem(5);
		delete.setOnMenuItemClickListener(new DeleteItemListener(this, tag));
		
		MenuItem move = menu.getItem(6);
		move.setOnMenuItemClickListener(new MoveItemListener(this, tag));
		
		MenuItem open = menu.getItem(7);
		open.setOnMenuItemClickListener(new OpenItemListener(this, tag));

		popup.show();
	}

	/**
	 * Decodes the stored text with ByteEncoder, reads the bytes as UTF-8 and wraps them in a QR
	 * Result without raw bytes or points, so the handler factory picks a handler by content type;
	 * that handler's display text is returned. An unsupported encoding surfaces as the declared
	 * IOException.
	 */
	private String parseQrText(String data) throws IOException {
		String text = new String(ByteEncoder.decode(data), "UTF-8");
		Result zxingResult = new Result(text, null, null, BarcodeFormat.QR_CODE);
		ResultHandler result = ResultHandlerFactory.makeResultHandler(this, zxingResult);
		return result.getDisplayContents().toString();
	}

	/**
	 * Shows a cancellable spinner and starts a fresh LoadCodesTask; each call replaces both
	 * loadTask and progressDialog, and onPostExecute dismisses whichever dialog the field holds by
	 * then.
	 */
	final void startLoading() {
		progressDialog = ProgressDialog.show(XqrCodesActivity.this, "",
				getString(R.string.loading), true);
		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new ProgressCancelListener(this));
		progressDialog.show();
		try {
			loadTask = new LoadCodesTask(this);
			Util.executeTask(loadTask, new Integer[0]);
		} catch (Exception e) {
			// If starting the task throws, the spinner is dismissed so it does not stay on screen
			// with nothing to end it.
			try {
				progressDialog.dismiss();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * The index the user picks here is handed unchanged to CodeOptionsListener.
	 */
	final void showCodeOptions(final String code,
			final String param, final String data, final String uid) {
		// Several contents are stored joined by ":XQR:", e.g. "A:XQR:B"; only then are the options
		// beyond the first two offered, so with a single content the listener only ever sees index
		// 0 or 1.
		boolean multiOption = data.contains(":XQR:");
		AlertDialog.Builder builder = Util
				.createAlertBuilder(this);
		builder.setTitle(R.string.code_options_title);
		String[] allOptions = getResources().getStringArray(R.array.xqr_code_options);
		String[] codeOptions = null;
		if (!multiOption) {
			codeOptions = new String[] { allOptions[0], allOptions[1] };
		} else {
			codeOptions = allOptions;
		}

		builder.setItems(codeOptions, new CodeOptionsListener(this, code,
				param, data, uid));
		builder.setNegativeButton(R.string.cancel,
				null);
		builder.show();
	}

	/**
	 * Builds one list entry per stored content, each shown as its parsed display text, for
	 * choosing the content to keep.
	 */
	final void showCodeChoices(String code, String param, String data) {
		Util.log("selectXqrCodeAndDelete", data);
		String[] parts = data.split(":XQR:");
		// String.split drops trailing empty parts, so "A:XQR:" gives one part and returns here
		// silently, as does any single content.
		if (parts.length < 2) {
			return;
		}
		String[] options = new String[parts.length];
		int i = 0;
		for (String part : parts) {

			Result zxingResult = new Result(part, null, null,
					BarcodeFormat.QR_CODE);
			ResultHandler result = ResultHandlerFactory.makeResultHandler(this, zxingResult);
			options[i++] = result.getDisplayContents().toString();
		}

		AlertDialog.Builder builder = Util
				.createAlertBuilder(this);
		builder.setTitle(R.string.choose_code);

		// The options array is not what the listener acts on: it reloads the code and splits its
		// content again, so the index chosen here must match that fresh split.
		builder.setItems(options, new CodeChoiceListener(this, options,
				code, param));
		builder.setNegativeButton(R.string.cancel,
				null);
		builder.show();

	}

	/**
	 * Offers every action label for adding a content of a new kind; the listener maps the chosen
	 * index into ActionLabels.types, so labelIds and types must keep the same order and length.
	 */
	final void showDisplayOptions(String code, String param, String data,
			String uid) {
		AlertDialog.Builder builder = Util.createAlertBuilder(this);
		builder.setTitle(R.string.display_options_title);

		CharSequence[] items = new CharSequence[ActionLabels.labelIds.length];
		int i = 0;
		for (int res : ActionLabels.labelIds) {
			items[i++] = getString(res);
		}

		builder.setItems(items, new DisplayOptionListener(this, code,
				param, data, uid));
		builder.setNegativeButton(R.string.cancel,
				null);
		builder.show();
	}

	final void showCodeActions(final String code, final String param,
			final String data, final String uid) {
		// split yields at least one element even for an empty string, so parts[0] exists.
		String[] parts = data.split(":XQR:");

		String part = parts[0];
		// Only the first stored content is parsed; its handler goes to the listener as the prefill
		// for openParsedResult, which the chosen type may still discard.
		Result zxingResult = new Result(part, null, null, BarcodeFormat.QR_CODE);
		final ResultHandler result = ResultHandlerFactory.makeResultHandler(this,
				zxingResult);

		AlertDialog.Builder builder = Util
				.createAlertBuilder(this);
		builder.setTitle(R.string.code_actions_title);

		CharSequence[] items = new CharSequence[ActionLabels.labelIds.length];
		int i = 0;
		for (int res : ActionLabels.labelIds) {
			items[i++] = getString(res);
		}

		builder.setItems(items, new CodeActionListener(this, code,
				param, part, uid, result));
		// The negative button only dismisses the dialog.
		builder.setNegativeButton(R.string.code_actions_negative,
				new CodeActionCancelListener(this, code, param, part,
						uid, result));
		builder.show();
	}

	final void openParsedResult(String code, String param, String data,
			String uid, ResultHandler baseResult, ParsedResultType type) {
		// Editing the existing content, so replace is always true here.
		launchParsedResult(code, param, data, uid, baseResult, type, true);
	}

	/**
	 * Each branch passes EXTRA_XQR, code, param, uid and replace; when replace is false the
	 * current data also goes as EXTRA_CURRENT_CONTENT, so the editor receives the existing
	 * content.
	 */
	final void launchParsedResult(String code, String param, String data,
			String uid, ResultHandler baseResult, ParsedResultType type,
			boolean replace) {
		Util.showMessage(this, getString(R.string.updating_code,
				XqrUtil.toUrl(code)));
		// Prefilled values are only used when they match the requested type
		if (baseResult != null && type != baseResult.getType()) {
			baseResult = null;
		}

		// Contacts use data directly rather than baseResult: on replace it goes as
		// contactResultExtra, otherwise only as the current content.
		if (type.equals(ParsedResultType.ADDRESSBOOK)) {
			Intent intent = QrdLib.createIntentForClass(this, DeContacto.class);
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			Util.log("updateXqrCode", "replace: " + replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
				Util.log("updateXqrCode",
						"currentContent: " + data);
			} else {
				intent.putExtra(DeContacto.contactResultExtra, data);
			}
			startActivity(intent);

		} else if (type.equals(ParsedResultType.CALENDAR)) {
			Intent intent = QrdLib.createIntentForClass(this, CalendarActivity.class);
			// The calendar event text is passed as data whether or not baseResult survived.
			intent.putExtra(CalendarActivity.EXTRA_CALENDAR_EVENT, data);
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
			}
			startActivity(intent);

		} else if (type.equals(ParsedResultType.EMAIL_ADDRESS)) {
			Intent intent = QrdLib.createIntentForClass(this, Correo.class);
			if (baseResult != null) {
				EmailAddressParsedResult result = (EmailAddressParsedResult) baseResult
						.getResult();
				intent.putExtra(Correo.EXTRA_SUBJECT, result.getSubject());
				intent.putExtra(Correo.EXTRA_MAIL, result.getEmailAddress());
				intent.putExtra(Correo.EXTRA_BODY, result.getBody());
			}
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
			}
			startActivity(intent);

		} else if (type.equals(ParsedResultType.GEO)) {
			Intent intent = QrdLib.createIntentForClass(this, Geo.class);
			if (baseResult != null) {
				GeoParsedResult result = (GeoParsedResult) baseResult
						.getResult();
				intent.putExtra(Geo.EXTRA_LATITUDE, String.valueOf(result
						.getLatitude()));
				intent.putExtra(Geo.EXTRA_LONGITUDE, String.valueOf(result
						.getLongitude()));
				intent.putExtra(Geo.EXTRA_QUERY, result.getQuery());
			}
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
			}
			startActivity(intent);

		} else if (type.equals(ParsedResultType.SMS)) {
			Intent intent = QrdLib.createIntentForClass(this, Sms.class);
			if (baseResult != null) {
				SMSParsedResult result = (SMSParsedResult) baseResult
						.getResult();
				// Only the first number of a multi-number SMS is prefilled; a null or empty list
				// leaves the number out.
				if (result.getNumbers() != null
						&& result.getNumbers().length > 0) {
					intent.putExtra(Sms.EXTRA_NUMBER, result
							.getNumbers()[0]);
				}
				intent.putExtra(Sms.EXTRA_MESSAGE, result.getBody());
			}
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
			}
			startActivity(intent);
		} else if (type.equals(ParsedResultType.TEL)) {
			Intent intent = QrdLib.createIntentForClass(this, TextoLibre.class);
			if (baseResult != null) {
				intent.putExtra(TextoLibre.DATO_CODIFICAR_KEY, baseResult.getDisplayContents());
			}
			intent.putExtra(TextoLibre.TIPO_DATO_KEY, "tel:");
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
			}
			startActivity(intent);
		} else if (type.equals(ParsedResultType.URI)) {
			Intent intent = QrdLib.createIntentForClass(this, TextoLibre.class);
			if (baseResult != null) {
				URIParsedResult result = (URIParsedResult) baseResult
						.getResult();
				intent.putExtra(TextoLibre.DATO_CODIFICAR_KEY, result.getURI());
				intent.putExtra(TextoLibre.TITULO_URL_KEY, result.getTitle());
			}
			intent.putExtra(TextoLibre.TIPO_DATO_KEY, "http://");
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
			}
			startActivity(intent);

		} else if (type.equals(ParsedResultType.WIFI)) {
			Intent intent = QrdLib.createIntentForClass(this, WiFi.class);
			if (baseResult != null) {
				WifiParsedResult result = (WifiParsedResult) baseResult
						.getResult();
				intent.putExtra(WiFi.EXTRA_SSID, result.getSsid());
				// A missing WiFi password is passed as an empty string.
				intent.putExtra(WiFi.EXTRA_PASSWORD,
						result.getPassword() == null ? "" : result
								.getPassword());
				intent.putExtra(WiFi.EXTRA_TYPE,
						result.getNetworkEncryption());
			}
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
			}
			startActivity(intent);
		} else {
			// Every other type, such as plain text, opens the free text editor, filled with the
			// unescaped display text when a prefill survived.
			Intent intent = QrdLib.createIntentForClass(this, TextoLibre.class);
			if (baseResult != null) {
				intent.putExtra(TextoLibre.DATO_CODIFICAR_KEY,
						LeerQr.unescapeText(baseResult.getDisplayContents().toString()));
			}
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
			}
			startActivity(intent);
		}
	}

	/**
	 * Called by LoadCodesTask when a load returns no codes.
	 */
	final void showEmptyState() {
		// An empty search result is not shown as a page; a toast appears and the search instance
		// closes.
		if (query != null && query.length() != 0) {
			Util.showToast(this, R.string.no_results, Toast.LENGTH_LONG);
			finish();
		} else {
			// The full list instead hides the pager content and list and shows an empty view whose
			// button opens the free text editor.
			findViewById(R.id.content).setVisibility(View.GONE);
			findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
			((ImageView) findViewById(R.id.empty_icon))
					.setImageResource(R.drawable.ic_empty_xqr);
			((TextView) findViewById(R.id.empty_title))
					.setText(R.string.xqr_codes);
			((TextView) findViewById(R.id.empty_message)).setText(Html
					.fromHtml(getString(R.string.xqr_empty_message)));
			TextView search = ((TextView) findViewById(R.id.empty_button));
			search.setText(R.string.empty_action);
			search.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_empty_action),
					null, null);
			search.setOnClickListener(new EmptyStateClickListener(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pendingReset) {
			// A search result list is closed instead of being reset
			if (query.trim().length() > 0) {
				finish();
				return;
			}
			// Going back to page 0 and clearing the flag happen only on the full list.
			pager.setCurrentItem(0);
			pendingReset = false;
		}
		// Re-read on every resume, before any CSV can be built.
		loadSeparator();
		Util.notifyResume(this);
	}

	private void loadSeparator() {
		this.separator = prefs.getString(CustomCsv.PREF_SEPARATOR, ",");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs without recreating the activity only for changes the manifest declares handled; it
		// sends the same notifyResume as onResume.
		super.onConfigurationChanged(newConfig);
		Util.notifyResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext(XqrCodesActivity.this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.notifyContext(XqrCodesActivity.this);
		// Loading on every start means returning from an editor shows the stored state, at the
		// cost of a spinner each time.
		startLoading();
	}

	final void showExitDialog() {
		// Not cancellable, so the user must pick a button; the negative one closes only the
		// dialog, the positive one finishes the activity.
		AlertDialog.Builder builder = Util
				.createAlertBuilder(this);
		builder.setMessage(R.string.exit_message)
				.setCancelable(false)
				.setNegativeButton(getString(R.string.exit_negative),
						new ExitCancelListener(this))
				.setPositiveButton(getString(R.string.exit_positive),
						new ExitConfirmListener(this));
		builder.create().show();
	}

	/**
	 * Storage must be mounted before buildCsv is tried; with no name it writes a randomly named
	 * file under the temporary folder, and a null path becomes an error toast.
	 */
	private void shareAsCsv(final XqrCode[] urls2) {
		String fullPath = null;
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			fullPath = buildCsv(urls2, null);
		}
		if (null == fullPath) {
			Util.showToast(getApplicationContext(),
					getString(R.string.csv_error),
					Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] {});
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.csv_share_text));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + getString(R.string.csv_subject));
			final Uri uri = Uri
					.parse("file://" + fullPath);
			intent.setType("text/csv");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, getString(R.string.share_chooser)));
		}
	}

	private void saveCsvDialog(final XqrCode[] mUrls) {
		// With storage unmounted a toast is shown and the method returns before any dialog is
		// built.
		if (!android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			Util.showToast(getApplicationContext(),
					getString(R.string.storage_unavailable), Toast.LENGTH_LONG);
			return;
		}

		final AlertDialog.Builder alert = Util
				.createAlertBuilder(this);

		alert.setTitle(getString(R.string.save_csv_title));

		final LinearLayout csvRoot = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.csv_dialog, null);

		final EditText fileName = (EditText) csvRoot
				.findViewById(R.id.file_name);
		// The default name is the app name with spaces turned into underscores plus "_XQRs", e.g.
		// "My App" gives "My_App_XQRs".
		fileName.setText(getString(R.string.app_name).replace(" ", "_")
				+ "_XQRs");

		csvRoot.findViewById(R.id.reset_name).setOnClickListener(
				new FileNameResetListener(this, fileName));

		final Spinner dirSpinner = (Spinner) csvRoot
				.findViewById(R.id.dir_spinner);
		// The directory choice is hidden, so a named file goes to the default storage folder.
		dirSpinner.setVisibility(View.GONE);

		alert.setView(csvRoot);

		// Saving passes the typed name to buildCsv; cancelling only dismisses.
		alert.setPositiveButton(getString(R.string.save),
				new CsvSaveListener(this, fileName, mUrls));

		alert.setNegativeButton(getString(R.string.csv_cancel),
				new CsvCancelListener(this));

		alert.show();
	}

	/**
	 * Builds the whole CSV in memory and returns the path from Util.saveFile; both callers treat
	 * null as failure.
	 */
	final String buildCsv(XqrCode[] mUrls, String givenName) {
		// The header resource separates columns with ';', replaced by the chosen separator, e.g.
		// "a;b;c" with a tab separator becomes three tab-separated names.
		final StringBuilder sb = new StringBuilder(getString(
				R.string.csv_header).replace(";", separator));
		// Rows end with CRLF, the usual CSV line ending.
		sb.append("\r\n");
		for (final XqrCode url : mUrls) {
			// Each row is the xQR link, creation time and content, each followed by the
			// separator, so rows end with a trailing separator.
			sb.append(XqrUtil.toUrl(url.code))
					.append(separator);
			// date is in seconds; multiplying by 1000L does the arithmetic in long milliseconds,
			// so large values cannot overflow an int.
			sb.append(
					storageDateFormat.format(new Date(url.date * 1000L)))
					.append(separator);

			// Any separator inside the content becomes a space, e.g. "a,b" with a comma separator
			// is written as "a b", so the field never splits in two.
			String content = url.getContent().replace(separator, " ");
			// Content with a line break or a quote is quoted, so it stays in one row.
			if (content.contains("\n") || content.contains("\r") || content.contains("\"")) {
				// Inner quotes are doubled, e.g. say "hi" is written as "say ""hi""" inside outer
				// quotes; only the content column is ever quoted.
				content = '"' + content.replace("\"", "\"\"") + '"';
			}
			sb.append(content)
					.append(separator);
			sb.append("\r\n");
		}
		
		String base = getString(R.string.storage_folder);
		
		// Without a given name, a random file is written to a temporary folder
		String file = givenName;
		// A null name gives the app name, "_XQRs_" and a random number from 0 to 9999, in the
		// "/tmp" subfolder of the storage folder.
		if (file == null) {
			file = getString(R.string.app_name) + "_XQRs_" + (new Random()).nextInt(10000);
			base += "/tmp";
		}
		
		// The name used is passed through sanitizeFileName before ".csv" is appended.
		String fullPath = Util.saveFile(sb, base, Util.sanitizeFileName(file) + ".csv");
		return fullPath;
	}

	@Override
	public void onBackPressed() {
		// Page index 1 steps back to page 0, but any other page, such as index 5, closes the
		// activity directly.
		if (pager.getCurrentItem() == 1) {
			pager.setCurrentItem(0);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// keysDisabled becomes true whenever at least one code is loaded, and is set before the
		// key goes to the base handler.
		this.keysDisabled = (this.urls != null && this.urls.length > 0);
		return super.onKeyDown(keyCode, event);
	}

	/** What a code's menu acts on. */
	static class ResultTag {
		/**
		 * Values copied from the XqrCode when its page is built: param comes from the password,
		 * uid from syncId and active from the star flag; they do not follow later database changes
		 * until a reload rebuilds the pages.
		 */
		final String code;
		final String param;
		final String data;
		final String uid;
		final boolean active;

		ResultTag(XqrCode xqr) {
			this.code = xqr.code;
			this.param = xqr.password;
			this.data = xqr.getContent();
			this.uid = xqr.syncId;
			this.active = xqr.star;
		}
	}

	/** Reads the codes (those matching the search, if any) from the database. */
	static class LoadCodesTask extends android.os.AsyncTask<Integer, Void, XqrCode[]> {
		/**
		 * The task reads this activity's query and writes back its urls, dialog and views.
		 */
		private final XqrCodesActivity activity;

		LoadCodesTask(XqrCodesActivity activity) {
			this.activity = activity;
		}

		@Override
		protected XqrCode[] doInBackground(Integer... params) {
			return XqrDatabase.searchXqrs(activity, activity.query);
		}

		@Override
		protected void onPostExecute(XqrCode[] result) {
			try {
				activity.progressDialog.dismiss();
			} catch (Exception ignore) {
			}
			// A null result is treated as an empty one.
			activity.urls = result == null ? new XqrCode[0] : result;
			if (activity.urls.length == 0) {
				activity.showEmptyState();
			} else {
				// Showing content again undoes an earlier empty state before the pages are
				// rebuilt.
				activity.findViewById(R.id.content).setVisibility(View.VISIBLE);
				activity.findViewById(R.id.empty_view).setVisibility(View.GONE);
				activity.getListView().setVisibility(View.VISIBLE);
				activity.adapter.notifyDataSetChanged();
			}
		}
	}

	/** Turns a code's stored content into the text shown for it. */
	static class CodeDataLoader {
		private final XqrCodesActivity activity;

		CodeDataLoader(XqrCodesActivity activity) {
			this.activity = activity;
		}

		String displayText(XqrCode xqr) {
			// A non-empty stored preview wins; otherwise only the first of several contents is
			// parsed, e.g. "A:XQR:B" shows the display text of "A".
			if (xqr.getPreview() != null && xqr.getPreview().length() > 0) {
				return xqr.getPreview();
			}
			Result result = new Result(xqr.getContent().split(":XQR:")[0], null, null, BarcodeFormat.QR_CODE);
			return ResultHandlerFactory.makeResultHandler(activity, result).getDisplayContents().toString();
		}
	}

	/** One page a code: its image, what it holds, when it was made, and its menu. */
	static class ResultPagerAdapter extends android.support.v4.view.PagerAdapter {
		private final XqrCodesActivity activity;

		ResultPagerAdapter(XqrCodesActivity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Zero before the first load, while urls is still null.
			return activity.urls == null ? 0 : activity.urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are their own keys, since instantiateItem returns the page view itself.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Forces every page to be destroyed and rebuilt on notifyDataSetChanged, so a reload
			// never leaves a page showing a deleted or changed code.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(android.view.ViewGroup container, int position) {
			XqrCode xqr = activity.urls[position];
			if (activity.dataLoader == null) {
				activity.dataLoader = new CodeDataLoader(activity);
			}
			LinearLayout page = new LinearLayout(activity);
			page.setOrientation(LinearLayout.VERTICAL);
			ImageView image = new ImageView(activity);
			int size = Util.dpToPx(200, activity);
			image.setImageBitmap(Util.getQrImage(XqrUtil.toUrl(xqr.code), null, size, 0xFF000000, 0xFFFFFFFF, 2, 1));
			page.addView(image, new LinearLayout.LayoutParams(size, size));
			TextView text = new TextView(activity);
			text.setText(activity.dataLoader.displayText(xqr));
			page.addView(text);
			TextView date = new TextView(activity);
			// Seconds are turned into milliseconds for Date.
			date.setText(displayDateFormat.format(new Date(xqr.date * 1000L)));
			page.addView(date);
			TextView more = new TextView(activity);
			more.setText(R.string.menu_more);
			// Snapshots this code for showItemMenu.
			more.setTag(new ResultTag(xqr));
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.showItemMenu(view);
				}
			});
			page.addView(more);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(android.view.ViewGroup container, int position, Object object) {
			// Removes exactly the view that instantiateItem returned.
			container.removeView((View) object);
		}
	}

	/** Shows which code is on screen. */
	static class PageChangeListener2 extends ViewPager.SimpleOnPageChangeListener {
		private final XqrCodesActivity activity;

		PageChangeListener2(XqrCodesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// Position 0 of 5 pages gives the codes title followed by " 1/5"; this replaces a
			// search title set in onCreate.
			activity.setTitle(activity.getString(R.string.xqr_codes) + " " + (position + 1) + "/" + activity.adapter.getCount());
		}
	}

	/** Menu items all reload the list once they are done. */
	abstract static class ItemListener implements MenuItem.OnMenuItemClickListener {
		final XqrCodesActivity activity;
		/**
		 * Captured when the menu was shown; names the code the item acts on.
		 */
		final ResultTag tag;

		ItemListener(XqrCodesActivity activity, ResultTag tag) {
			this.activity = activity;
			this.tag = tag;
		}
	}

	static class ShareItemListener extends ItemListener {
		ShareItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Shares only the short link as plain text through a chooser; nothing is reloaded.
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, XqrUtil.toUrl(tag.code));
			activity.startActivity(Intent.createChooser(share, activity.getString(R.string.leer_compartir)));
			return true;
		}
	}

	/** Stars the code (the menu shows this while it is not starred). */
	static class UnfavoriteItemListener extends ItemListener {
		UnfavoriteItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			XqrDatabase.changeStar(activity, tag.code, true);
			// The reload rebuilds pages and tags, so the next menu shows the opposite flag title;
			// without it tag.active would stay as it was.
			activity.startLoading();
			return true;
		}
	}

	/** Takes the star away (the menu shows this while it is starred). */
	static class FavoriteItemListener extends ItemListener {
		FavoriteItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			XqrDatabase.changeStar(activity, tag.code, false);
			// Reloads for the same reason as UnfavoriteItemListener.
			activity.startLoading();
			return true;
		}
	}

	static class EditItemListener extends ItemListener {
		EditItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Hands over the whole stored data, with every ":XQR:" part, so the options dialog can
			// tell single from multiple contents.
			activity.showCodeOptions(tag.code, tag.param, tag.data, tag.uid);
			return true;
		}
	}

	/** Prints the code's image. */
	static class PrintItemListener extends ItemListener {
		PrintItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Prints a 600-size image of the code's URL scaled to fit the paper, with the code as
			// the job name.
			android.support.v4.print.PrintHelper printer = new android.support.v4.print.PrintHelper(activity);
			printer.setScaleMode(android.support.v4.print.PrintHelper.SCALE_MODE_FIT);
			printer.printBitmap(tag.code, Util.getQrImage(XqrUtil.toUrl(tag.code), null, 600, 0xFF000000, 0xFFFFFFFF, 4, 1));
			return true;
		}
	}

	static class CopyItemListener extends ItemListener {
		CopyItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Copies the short link, labelled with the code itself.
			android.content.ClipboardManager clip = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clip.setPrimaryClip(android.content.ClipData.newPlainText(tag.code, XqrUtil.toUrl(tag.code)));
			Util.showToast(activity, R.string.leer_copiado, Toast.LENGTH_SHORT);
			return true;
		}
	}

	static class DeleteItemListener extends ItemListener {
		DeleteItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Asks first; returning true closes the menu at once, while the delete happens only on
			// the positive answer.
			Util.createAlertBuilder(activity).setMessage(R.string.xqr_delete_confirm)
					.setPositiveButton(R.string.si, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(android.content.DialogInterface dialog, int which) {
							XqrDatabase.deleteXqr(activity, tag.code, tag.uid, true);
							// The flag makes the next resume go to page 0 or close a search list,
							// and the reload drops the deleted page.
							pendingReset = true;
							activity.startLoading();
						}
					}).setNegativeButton(R.string.no, null).show();
			return true;
		}
	}

	/** Keeps one of the contents of a code that holds several. */
	static class MoveItemListener extends ItemListener {
		MoveItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Offers the choice of which stored content to keep.
			activity.showCodeChoices(tag.code, tag.param, tag.data);
			return true;
		}
	}

	/** Acts on what the code holds, as the result screen would. */
	static class OpenItemListener extends ItemListener {
		OpenItemListener(XqrCodesActivity activity, ResultTag tag) {
			super(activity, tag);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Offers the action types, prefilled from the first content.
			activity.showCodeActions(tag.code, tag.param, tag.data, tag.uid);
			return true;
		}
	}

	static class ProgressCancelListener implements android.content.DialogInterface.OnCancelListener {
		private final XqrCodesActivity activity;

		ProgressCancelListener(XqrCodesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog) {
			if (activity.loadTask != null) {
				// cancel(true) may interrupt the worker; either way onPostExecute is skipped, so
				// urls keeps its previous contents.
				activity.loadTask.cancel(true);
			}
		}
	}

	/** Edit the content, add a content of another kind, or keep one of several. */
	static class CodeOptionsListener implements android.content.DialogInterface.OnClickListener {
		private final XqrCodesActivity activity;
		private final String code, param, data, uid;

		CodeOptionsListener(XqrCodesActivity activity, String code, String param, String data, String uid) {
			this.activity = activity;
			this.code = code;
			this.param = param;
			this.data = data;
			this.uid = uid;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Index 0 edits the first content, 1 adds a content of another kind, and any higher
			// index leads to keeping one of several.
			if (which == 0) {
				activity.showCodeActions(code, param, data, uid);
			} else if (which == 1) {
				activity.showDisplayOptions(code, param, data, uid);
			} else {
				activity.showCodeChoices(code, param, data);
			}
		}
	}

	/** Keeps the chosen content only. */
	static class CodeChoiceListener implements android.content.DialogInterface.OnClickListener {
		private final XqrCodesActivity activity;
		private final String code, param;

		CodeChoiceListener(XqrCodesActivity activity, String[] options, String code, String param) {
			this.activity = activity;
			this.code = code;
			this.param = param;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The code is read again rather than taken from the list's copy; if it no longer
			// exists nothing happens.
			XqrCode xqr = XqrDatabase.getXqr(activity, code);
			if (xqr == null) {
				return;
			}
			// which indexes the same ":XQR:" split that showCodeChoices displayed, e.g. 1 on
			// "A:XQR:B" keeps "B".
			String kept = xqr.getContent().split(":XQR:")[which];
			new XqrDatabase.XqrEditTask(activity, code, param, kept, null, false, xqr.syncId).execute();
			// The list is not reloaded here; the flag takes effect on the next resume.
			pendingReset = true;
		}
	}

	/** Opens the editor of the chosen kind to add a content. */
	static class DisplayOptionListener implements android.content.DialogInterface.OnClickListener {
		private final XqrCodesActivity activity;
		private final String code, param, data, uid;

		DisplayOptionListener(XqrCodesActivity activity, String code, String param, String data, String uid) {
			this.activity = activity;
			this.code = code;
			this.param = param;
			this.data = data;
			this.uid = uid;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// No prefill and replace false, so the editor gets the existing data as the current
			// content.
			activity.launchParsedResult(code, param, data, uid, null, ActionLabels.types[which], false);
		}
	}

	/** Opens the editor of the chosen kind, filled with the content when it is of that kind. */
	static class CodeActionListener implements android.content.DialogInterface.OnClickListener {
		private final XqrCodesActivity activity;
		private final String code, param, data, uid;
		private final ResultHandler result;

		CodeActionListener(XqrCodesActivity activity, String code, String param, String data, String uid,
				ResultHandler result) {
			this.activity = activity;
			this.code = code;
			this.param = param;
			this.data = data;
			this.uid = uid;
			this.result = result;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Replace is true here; result was built from the first content only.
			activity.openParsedResult(code, param, data, uid, result, ActionLabels.types[which]);
		}
	}

	static class CodeActionCancelListener implements android.content.DialogInterface.OnClickListener {
		CodeActionCancelListener(XqrCodesActivity activity, String code, String param, String data, String uid,
				ResultHandler result) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Only closes the dialog.
			dialog.dismiss();
		}
	}

	/** With no code yet, opens the editor to make one. */
	static class EmptyStateClickListener implements View.OnClickListener {
		private final XqrCodesActivity activity;

		EmptyStateClickListener(XqrCodesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View view) {
			// Opens the free text editor without any xQR extras.
			activity.startActivity(QrdLib.createIntentForClass(activity, TextoLibre.class));
		}
	}

	static class ExitCancelListener implements android.content.DialogInterface.OnClickListener {
		ExitCancelListener(XqrCodesActivity activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Only closes the dialog, leaving the activity open.
			dialog.cancel();
		}
	}

	static class ExitConfirmListener implements android.content.DialogInterface.OnClickListener {
		private final XqrCodesActivity activity;

		ExitConfirmListener(XqrCodesActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Closes the list screen.
			activity.finish();
		}
	}

	static class FileNameResetListener implements View.OnClickListener {
		private final XqrCodesActivity activity;
		private final EditText fileName;

		FileNameResetListener(XqrCodesActivity activity, EditText fileName) {
			this.activity = activity;
			this.fileName = fileName;
		}

		@Override
		public void onClick(View view) {
			// Restores the same default name saveCsvDialog sets, so the two must change together.
			fileName.setText(activity.getString(R.string.app_name).replace(" ", "_") + "_XQRs");
		}
	}

	static class CsvSaveListener implements android.content.DialogInterface.OnClickListener {
		private final XqrCodesActivity activity;
		private final EditText fileName;
		private final XqrCode[] urls;

		CsvSaveListener(XqrCodesActivity activity, EditText fileName, XqrCode[] urls) {
			this.activity = activity;
			this.fileName = fileName;
			this.urls = urls;
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// The typed name is used as given, even empty, and sanitized inside buildCsv; the
			// toast shows the saved path or an error.
			String path = activity.buildCsv(urls, fileName.getText().toString());
			Util.showToast(activity, path == null ? activity.getString(R.string.csv_error) : path, Toast.LENGTH_LONG);
		}
	}

	static class CsvCancelListener implements android.content.DialogInterface.OnClickListener {
		CsvCancelListener(XqrCodesActivity activity) {
		}

		@Override
		public void onClick(android.content.DialogInterface dialog, int which) {
			// Only closes the dialog; nothing is written.
			dialog.dismiss();
		}
	}
}
