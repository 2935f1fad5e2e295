package la.droid.lib;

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

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuPopupHelper;
import com.actionbarsherlock.view.MenuItem;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import la.droid.lib.model.ShortUrl;
import la.droid.lib.comun.ActionLabels;
import la.droid.lib.comun.AppUtil;
import la.droid.lib.comun.Base64Codec;
import la.droid.lib.zxing.result.EmailResultHolder;
import la.droid.lib.zxing.result.GeoResultHolder;
import la.droid.lib.zxing.result.ParsedResultHolder;
import la.droid.lib.zxing.result.QrResultParser;
import la.droid.lib.zxing.result.SmsResultHolder;
import la.droid.lib.zxing.result.UriResultHolder;
import la.droid.lib.zxing.result.WifiResultHolder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class XqrCodesActivity extends QrDroidLista {

	protected ResultPagerAdapter adapter;
	ViewPager pager;
	String query = "";

	ProgressDialog progressDialog;
	LoadCodesTask loadTask;
	ShortUrl[] urls;

	final static SimpleDateFormat displayDateFormat = new SimpleDateFormat(
			"MMM d, h:mma");
	private static final SimpleDateFormat storageDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH:mm");

	private MenuBuilder menu;
	static Drawable selectedDrawable;
	static Drawable unselectedDrawable;

	CodeDataLoader dataLoader;

	// When set, onResume() goes back to the first page, or closes a search
	// result list.
	private static boolean pendingReset = false;

	public static final String EXTRA_CODE = QrdLib.keyPrefix() + ".xqr.code";

	public static final String EXTRA_PARAM = QrdLib.keyPrefix() + ".xqr.param";

	public static final String EXTRA_UID = QrdLib.keyPrefix() + ".xqr.uid";

	public static final String EXTRA_REPLACE = QrdLib.keyPrefix()
			+ ".xqr.code.replace";

	public static final String EXTRA_CURRENT_CONTENT = QrdLib.keyPrefix()
			+ ".xqr.code.current_content";

	private SharedPreferences prefs = null;
	
	private String separator = ",";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.trackScreen("ShortURLsList");
		setContentView(LayoutIds.xqr_list);
		QrdLib.setupActivity(this);
		prefs = getSharedPreferences(QrdLib.PREFS_NAME, Context.MODE_PRIVATE);
		pager = (ViewPager) findViewById(ViewIds.pager);
		// The negative page margin makes neighbouring pages overlap the current one.
		pager.setPageMargin(AppUtil.dpToPx(-82, XqrCodesActivity.this));

		adapter = new ResultPagerAdapter(this);
		pager.setAdapter(adapter);

		// These drawables are static, so they are shared by every instance and replaced each time
		// an activity is created.
		selectedDrawable = this.getResources().getDrawable(DrawableIds.page_selected);
		unselectedDrawable = this.getResources().getDrawable(DrawableIds.page_unselected);

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			// Percent signs are removed from the search text, and the cleaned text is what later
			// decides whether this is a search list.
			query = getIntent().getStringExtra(SearchManager.QUERY).replace(
					"%", "");
			((TextView) findViewById(ViewIds.header_title)).setText(
					getString(StringIds.xqr_codes) + " - '" + query + "'");
			setTitle(getString(StringIds.xqr_codes) + " - '" + query + "'");
		} else {
			((TextView) findViewById(ViewIds.header_title))
					.setText(StringIds.xqr_codes);
			setTitle(StringIds.xqr_codes);
		}

		pager.setOnPageChangeListener(new PageChangeListener2(this));

		menu = new MenuBuilder(this);
		getSupportMenuInflater().inflate(MenuIds.xqr_item, menu);
	}

	private void startSearch(String query) {
		// An empty query starts no search.
		if (query.toString().length() > 0) {
			Intent intent = QrdLib.createIntent(this, XqrCodesActivity.class);
			intent.setAction(Intent.ACTION_SEARCH);
			intent.putExtra(SearchManager.QUERY, query);
			startActivity(intent);
		}
	}

	private void showItemMenu(View anchor) {
		ResultTag tag = (ResultTag) anchor.getTag();

		// Menu items are addressed by position, so this order has to match the order in the
		// inflated item menu.
		MenuItem share = menu.getItem(0);
		share.setVisible(true);
		share.setOnMenuItemClickListener(new ShareItemListener(this, tag));
		
		MenuItem fav = menu.getItem(1);
		// The favourite item's title and listener are chosen from the tag's active flag each time
		// the popup opens.
		if (tag.active) {
			fav.setTitle(StringIds.menu_flag_on);
			fav.setOnMenuItemClickListener(new FavoriteItemListener(this, tag));
		} else {
			fav.setTitle(StringIds.menu_flag_off);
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

		MenuPopupHelper helper = new MenuPopupHelper(this, menu, anchor);
		helper.show();
	}

	private String parseQrText(String data) throws IOException {
		// The stored data is Base64 text whose decoded bytes are read as UTF-8; the decoded text
		// is parsed as if it had been scanned from a QR code.
		String text = new String(Base64Codec.decode(data), "UTF-8");
		Result zxingResult = new Result(text, null, null, BarcodeFormat.QR_CODE);
		ParsedResultHolder result = QrResultParser.parse(this, zxingResult);
		return result.getDisplayContents().toString();
	}

	/**
	 * The dialog can be cancelled while loading; if starting the task throws, the dialog is
	 * dismissed so it does not stay on screen.
	 */
	final void startLoading() {
		progressDialog = ProgressDialog.show(XqrCodesActivity.this, "",
				getString(StringIds.loading), true);
		progressDialog.setCancelable(true);
		progressDialog
				.setOnCancelListener(new ProgressCancelListener(this));
		progressDialog.show();
		try {
			loadTask = new LoadCodesTask(this);
			// The Integer array is empty, so the task gets no parameters.
			AppUtil.executeTask(loadTask, new Integer[0]);
		} catch (Exception e) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignore) {
			}
		}
	}

	final void showCodeOptions(final String code,
			final String param, final String data, final String uid) {
		// A ":XQR:" marker means the stored data holds several alternative contents, and only then
		// are options beyond the first two offered.
		boolean multiOption = data.contains(":XQR:");
		AlertDialog.Builder builder = AppUtil
				.dialogBuilder(this);
		builder.setTitle(StringIds.code_options_title);
		String[] allOptions = getResources().getStringArray(ArrayIds.xqr_code_options);
		String[] codeOptions = null;
		if (!multiOption) {
			// Single-content codes get just the first two entries of the options array, so the
			// array's order decides which actions stay available.
			codeOptions = new String[] { allOptions[0], allOptions[1] };
		} else {
			codeOptions = allOptions;
		}

		builder.setItems(codeOptions, new CodeOptionsListener(this, code,
				param, data, uid));
		builder.setNegativeButton(StringIds.cancel,
				null);
		builder.show();
	}

	final void showCodeChoices(String code, String param, String data) {
		AppUtil.logDebug("selectXqrCodeAndDelete", data);
		// Each ":XQR:" segment becomes one choice; with fewer than two segments there is nothing
		// to choose and no dialog is shown.
		String[] parts = data.split(":XQR:");
		if (parts.length < 2) {
			return;
		}
		String[] options = new String[parts.length];
		int i = 0;
		for (String part : parts) {

			Result zxingResult = new Result(part, null, null,
					BarcodeFormat.QR_CODE);
			ParsedResultHolder result = QrResultParser.parse(this, zxingResult);
			((Object[]) options)[i++] = result.getDisplayContents();
		}

		AlertDialog.Builder builder = AppUtil
				.dialogBuilder(this);
		builder.setTitle(StringIds.choose_code);

		builder.setItems(options, new CodeChoiceListener(this, options,
				code, param));
		builder.setNegativeButton(StringIds.cancel,
				null);
		builder.show();

	}

	final void showDisplayOptions(String code, String param, String data,
			String uid) {
		AlertDialog.Builder builder = AppUtil.dialogBuilder(this);
		builder.setTitle(StringIds.display_options_title);

		CharSequence[] items = new CharSequence[ActionLabels.labelIds.length];
		int i = 0;
		for (int res : ActionLabels.labelIds) {
			items[i++] = getString(res);
		}

		builder.setItems(items, new DisplayOptionListener(this, code,
				param, data, uid));
		builder.setNegativeButton(StringIds.cancel,
				null);
		builder.show();
	}

	final void showCodeActions(final String code, final String param,
			final String data, final String uid) {
		// Only the first ":XQR:" segment is parsed and passed on, so the actions and the cancel
		// handler work on that segment alone.
		String[] parts = data.split(":XQR:");

		// Data without a marker still yields one segment, so parts[0] holds the whole string in
		// that case.
		String part = parts[0];
		Result zxingResult = new Result(part, null, null, BarcodeFormat.QR_CODE);
		final ParsedResultHolder result = QrResultParser.parse(this,
				zxingResult);

		AlertDialog.Builder builder = AppUtil
				.dialogBuilder(this);
		builder.setTitle(StringIds.code_actions_title);

		CharSequence[] items = new CharSequence[ActionLabels.labelIds.length];
		int i = 0;
		for (int res : ActionLabels.labelIds) {
			items[i++] = getString(res);
		}

		builder.setItems(items, new CodeActionListener(this, code,
				param, part, uid, result));
		builder.setNegativeButton(StringIds.code_actions_negative,
				new CodeActionCancelListener(this, code, param, part,
						uid, result));
		builder.show();
	}

	final void openParsedResult(String code, String param, String data,
			String uid, ParsedResultHolder baseResult, ParsedResultType type) {
		launchParsedResult(code, param, data, uid, baseResult, type, true);
	}

	final void launchParsedResult(String code, String param, String data,
			String uid, ParsedResultHolder baseResult, ParsedResultType type,
			boolean replace) {
		AppUtil.showMessage(this, getString(StringIds.updating_code,
				code + ".short.example"));
		// Prefilled values are only used when they match the requested type
		if (baseResult != null && type != baseResult.getType()) {
			baseResult = null;
		}

		if (type.equals(ParsedResultType.ADDRESSBOOK)) {
			Intent intent = QrdLib.createIntent(this, DeContacto.class);
			intent.putExtra(ZXingScan.EXTRA_XQR, true);
			intent.putExtra(EXTRA_CODE, code);
			intent.putExtra(EXTRA_PARAM, param);
			intent.putExtra(EXTRA_UID, uid);
			intent.putExtra(EXTRA_REPLACE, replace);
			AppUtil.logDebug("updateXqrCode", "replace: " + replace);
			// When replacing, the data goes in as the editor's content; otherwise it is kept only
			// as the current content alongside the new entry.
			if (!replace) {
				intent.putExtra(EXTRA_CURRENT_CONTENT, data);
				AppUtil.logDebug("updateXqrCode",
						"currentContent: " + data);
			} else {
				intent.putExtra(DeContacto.EXTRA_CONTENT, data);
			}
			startActivity(intent);

		} else if (type.equals(ParsedResultType.CALENDAR)) {
			Intent intent = QrdLib.createIntent(this, CalendarActivity.class);
			intent.putExtra(CalendarActivity.EXTRA_EVENT_DATA, data);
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
			Intent intent = QrdLib.createIntent(this, Correo.class);
			// Each typed branch reads its prefill from the concrete holder class, so these casts
			// rely on the type check above.
			if (baseResult != null) {
				EmailAddressParsedResult result = (EmailAddressParsedResult) ((EmailResultHolder) baseResult)
						.getParsedResult();
				intent.putExtra(Correo.EXTRA_SUBJECT, result.getSubject());
				intent.putExtra(Correo.EXTRA_ADDRESS, result.getEmailAddress());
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
			Intent intent = QrdLib.createIntent(this, Geo.class);
			if (baseResult != null) {
				GeoParsedResult result = (GeoParsedResult) ((GeoResultHolder) baseResult)
						.getParsedResult();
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
			Intent intent = QrdLib.createIntent(this, Sms.class);
			if (baseResult != null) {
				SMSParsedResult result = (SMSParsedResult) ((SmsResultHolder) baseResult)
						.getParsedResult();
				// Only the first number of a multi-recipient SMS is prefilled; with no numbers the
				// field stays empty.
				if (result.getNumbers() != null
						&& result.getNumbers().length > 0) {
					intent.putExtra(Sms.EXTRA_NUMBER, result
							.getNumbers()[0]);
				}
				intent.putExtra(Sms.EXTRA_BODY, result.getBody());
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
			Intent intent = QrdLib.createIntent(this, TextoLibre.class);
			if (baseResult != null) {
				intent.putExtra(TextoLibre.EXTRA_TEXT, baseResult.getDisplayContents());
			}
			// Phone and URI content open the free-text editor with a scheme prefix instead of a
			// dedicated form.
			intent.putExtra(TextoLibre.EXTRA_PREFIX, "tel:");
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
			Intent intent = QrdLib.createIntent(this, TextoLibre.class);
			if (baseResult != null) {
				URIParsedResult result = (URIParsedResult) ((UriResultHolder) baseResult)
						.getParsedResult();
				intent.putExtra(TextoLibre.EXTRA_TEXT, result.getURI());
				intent.putExtra(TextoLibre.EXTRA_TITLE, result.getTitle());
			}
			intent.putExtra(TextoLibre.EXTRA_PREFIX, "http://");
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
			Intent intent = QrdLib.createIntent(this, WiFi.class);
			if (baseResult != null) {
				WifiParsedResult result = (WifiParsedResult) ((WifiResultHolder) baseResult)
						.getParsedResult();
				intent.putExtra(WiFi.EXTRA_SSID, result.getSsid());
				// A missing password is sent as an empty string rather than null.
				intent.putExtra(WiFi.EXTRA_PASSWORD,
						result.getPassword() == null ? "" : result
								.getPassword());
				intent.putExtra(WiFi.EXTRA_ENCRYPTION,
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
			Intent intent = QrdLib.createIntent(this, TextoLibre.class);
			if (baseResult != null) {
				// Other types fall back to free text, with the display contents unescaped before
				// editing.
				intent.putExtra(TextoLibre.EXTRA_TEXT,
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

	final void showEmptyState() {
		// A search with no results shows a toast and closes, while the plain list switches to the
		// empty view instead.
		if (query != null && query.length() != 0) {
			AppUtil.showToastRes(this, StringIds.no_results, Toast.LENGTH_LONG);
			finish();
		} else {
			findViewById(ViewIds.content).setVisibility(View.GONE);
			findViewById(ViewIds.empty_view).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
			((ImageView) findViewById(ViewIds.empty_icon))
					.setImageResource(DrawableIds.ic_empty_xqr);
			((TextView) findViewById(ViewIds.empty_title))
					.setText(StringIds.xqr_codes);
			((TextView) findViewById(ViewIds.empty_message)).setText(Html
					.fromHtml(getString(StringIds.xqr_empty_message)));
			TextView search = ((TextView) findViewById(ViewIds.empty_button));
			search.setText(StringIds.empty_action);
			search.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(DrawableIds.ic_empty_action),
					null, null);
			search.setOnClickListener(new EmptyStateClickListener(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A search list is closed rather than reset, and in that case the flag is left set for the
		// list underneath.
		if (pendingReset) {
			// A search result list is closed instead of being reset
			if (query.trim().length() > 0) {
				finish();
				return;
			}
			// The flag is cleared only after the plain list has been moved back to its first page.
			pager.setCurrentItem(0);
			pendingReset = false;
		}
		// The separator is read again on every resume, so a change made in the settings applies to
		// the next CSV export.
		loadSeparator();
		QrdLib.refreshLayout(this, false);
	}

	private void loadSeparator() {
		this.separator = prefs.getString(CustomCsv.PREF_SEPARATOR, ",");
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		QrdLib.refreshLayout(this, false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppUtil.onActivityStop(XqrCodesActivity.this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.onActivityStart(XqrCodesActivity.this);
		// Codes are reloaded on every start, not only on creation.
		startLoading();
	}

	final void showExitDialog() {
		AlertDialog.Builder builder = AppUtil
				.dialogBuilder(this);
		builder.setMessage(StringIds.exit_message)
				.setCancelable(false)
				.setNegativeButton(getString(StringIds.exit_negative),
						new ExitCancelListener(this))
				.setPositiveButton(getString(StringIds.exit_positive),
						new ExitConfirmListener(this));
		builder.create().show();
	}

	private void shareAsCsv(final ShortUrl[] urls2) {
		String fullPath = null;
		if (2 == MostrarQr.getStorageState()) {
			fullPath = buildCsv(urls2, null);
		}
		// A null path covers both unusable storage and a failed write, and both show the same
		// error.
		if (null == fullPath) {
			AppUtil.showToast(getApplicationContext(),
					getString(StringIds.csv_error),
					Toast.LENGTH_LONG);
		} else {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] {});
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(StringIds.csv_share_text));
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(StringIds.app_name) + " - " + getString(StringIds.csv_subject));
			final Uri uri = Uri
					.parse("file://" + fullPath);
			intent.setType("text/csv");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, getString(StringIds.share_chooser)));
		}
	}

	private void saveCsvDialog(final ShortUrl[] mUrls) {
		if (2 != MostrarQr.getStorageState()) {
			AppUtil.showToast(getApplicationContext(),
					getString(StringIds.storage_unavailable), Toast.LENGTH_LONG);
			return;
		}

		final AlertDialog.Builder alert = AppUtil
				.dialogBuilder(this);

		alert.setTitle(getString(StringIds.save_csv_title));

		final LinearLayout csvRoot = (LinearLayout) getLayoutInflater()
				.inflate(LayoutIds.csv_dialog, null);

		final EditText fileName = (EditText) csvRoot
				.findViewById(ViewIds.file_name);
		// Spaces in the app name are replaced with underscores in the suggested file name.
		fileName.setText(getString(StringIds.app_name).replace(" ", "_")
				+ "_XQRs");

		csvRoot.findViewById(ViewIds.reset_name).setOnClickListener(
				new FileNameResetListener(this, fileName));

		final Spinner dirSpinner = (Spinner) csvRoot
				.findViewById(ViewIds.dir_spinner);
		// The folder chooser is hidden, so the save dialog only asks for a file name.
		dirSpinner.setVisibility(View.GONE);

		alert.setView(csvRoot);

		alert.setPositiveButton(getString(StringIds.save),
				new CsvSaveListener(this, fileName, mUrls));

		alert.setNegativeButton(getString(StringIds.csv_cancel),
				new CsvCancelListener(this));

		alert.show();
	}

	final String buildCsv(ShortUrl[] mUrls, String givenName) {
		// The header resource uses ";" between columns, which is replaced by the chosen separator
		// so the header matches the rows.
		final StringBuilder sb = new StringBuilder(getString(
				StringIds.csv_header).replace(";", separator));
		sb.append("\r\n");
		for (final ShortUrl url : mUrls) {
			// Each row is short URL, creation time, content and hits, each followed by the
			// separator, so rows end with a trailing separator.
			sb.append("http://" + url.code + ".short.example")
					.append(separator);
			sb.append(
					storageDateFormat.format(new Date(url.createdAt * 1000L)))
					.append(separator);

			// Separators inside the content are replaced by spaces so a content value never splits
			// into extra columns.
			sb.append(url.getContent().replace(separator, " "))
					.append(separator);
			sb.append(url.hits).append(separator);
			sb.append("\r\n");
		}
		
		String base = getString(StringIds.storage_folder);
		
		// Without a given name, a random file is written to a temporary folder
		String file = givenName;
		if (file == null) {
			file = getString(StringIds.app_name) + "_XQRs_" + (new Random()).nextInt(10000);
			base += "/tmp";
		}
		
		// The path returned here is what callers check for null to tell whether the file was
		// written.
		String fullPath = AppUtil.writeFile(sb, base, AppUtil.cleanFileName(file) + ".csv");
		return fullPath;
	}

	@Override
	public void onBackPressed() {
		// Back from the second page returns to the first page; from any other page it closes the
		// activity.
		if (pager.getCurrentItem() == 1) {
			pager.setCurrentItem(0);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling is turned off whenever codes are loaded, and turned on again when the list
		// is empty or not loaded yet.
		this.keyHandlingDisabled = (this.urls != null && this.urls.length > 0);
		return super.onKeyDown(keyCode, event);
	}

}
