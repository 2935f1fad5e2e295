/*
 * Recognizes xQR links by scheme, host and path, and looks up their content on the server. It also
 * creates and updates codes through QrSyncUtil, writing to XqrDatabase only after the server call
 * succeeds.
 */
package la.droid.qr.comun;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import la.droid.qr.R;
import la.droid.qr.TextoLibre;
import la.droid.qr.qrsync.QrSyncUtil;
import la.droid.qr.qrsync.model.CreateSync;
import la.droid.qr.qrsync.model.Params;
import la.droid.qr.qrsync.model.ParamsEnum;
import la.droid.qr.tags.XqrDatabase;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * xQR codes: a short link on the code's server that stands for content too long for a code. The
 * link is http(s)://q.shortener.example/&lt;code&gt;; a code made by a signed-in user reads
 * x&lt;user id&gt;-&lt;key&gt;.
 */
public class XqrUtil {

	public static final String XQR_HOST = "q.shortener.example";
	private static final String LOOKUP_URL = "https://ssl.codesync.example/xqr/api/get.php";

	/**
	 * The JSON shape of a lookup reply; a missing ok reads as false and a missing content as null.
	 */
	private static class LookupAnswer {
		@SerializedName("ok")
		boolean ok;
		@SerializedName("content")
		String content;
	}

	public static boolean isXqrUrl(String text) {
		if (text == null) {
			return false;
		}
		Uri uri = Uri.parse(text.trim());
		// A missing scheme becomes empty, so text without one is never an xQR link; scheme and
		// host compare without case.
		String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ENGLISH);
		// A bare host with no path has no last segment and is rejected.
		return ("http".equals(scheme) || "https".equals(scheme)) && XQR_HOST.equalsIgnoreCase(uri.getHost())
				&& uri.getLastPathSegment() != null;
	}

	/** An xQR link made by a signed-in user: its code is x&lt;user id&gt;-&lt;key&gt;. */
	public static boolean isXqrCodeUrl(String text) {
		// A last segment of x42-abc matches, while abc or x-abc doesn't; the segment can't be null
		// here because isXqrUrl checked it.
		return isXqrUrl(text) && Uri.parse(text.trim()).getLastPathSegment().matches("x\\d+-.+");
	}

	/**
	 * The content behind an xQR link: "NOT_XQR" for another link, "NOT_FOUND" when the server
	 * knows no such code, null when the server can't be reached.
	 */
	public static String lookupXqr(String url) {
		if (!isXqrUrl(url)) {
			return "NOT_XQR";
		}
		try {
			String code = Uri.parse(url.trim()).getLastPathSegment();
			String json = HttpUtil.postMultipart(LOOKUP_URL, new Params(ParamsEnum.CODE, code), (ArrayList<File>) null).text;
			// An empty body makes Gson return null, reported as unreachable; malformed JSON throws
			// and also ends in null.
			LookupAnswer answer = new Gson().fromJson(json, LookupAnswer.class);
			if (answer == null) {
				return null;
			}
			// A reply with ok true but no content counts as NOT_FOUND.
			return answer.ok && answer.content != null ? answer.content : "NOT_FOUND";
		} catch (Exception e) {
			Util.logException("XqrUtil", "lookupXqr", e);
			return null;
		}
	}

	/** Stores content on the server and keeps the new code; returns its link, null on failure. */
	public static String createXqr(Activity activity, String content, String preview) {
		CreateSync sync = new QrSyncUtil(activity).createXqrCode(content, preview);
		if (sync == null || !sync.isSuccess() || sync.getCode() == null) {
			return null;
		}
		XqrDatabase.addXqrCode(activity, new XqrDatabase.XqrCode(sync.getCode(), sync.getPassword(), content, preview));
		return toUrl(sync.getCode());
	}

	/** Changes the content behind a code, on the server and here. */
	public static boolean updateXqr(Activity activity, String code, String password, String content, String preview,
			String syncId) {
		if (!new QrSyncUtil(activity).updateXqrCode(code, content, preview, password)) {
			return false;
		}
		XqrDatabase.XqrCode old = XqrDatabase.getXqr(activity, code);
		int now = (int) (System.currentTimeMillis() / 1000L);
		// The star and creation date carry over from the stored row; without one, the star is
		// false and both dates are now, in epoch seconds.
		XqrDatabase.updateXqr(activity, code, password, content, preview, syncId, old != null && old.star,
				old != null ? old.date : now, now);
		return true;
	}

	public static String toUrl(String code) {
		// A code already starting with http is returned as is; any other gets the fixed host
		// prefixed over plain http.
		return code.startsWith("http") ? code : "http://" + XQR_HOST + "/" + code;
	}

	/** Fills the "make an xQR code" choice with its options and the last one picked. */
	public static void setupXqrHelp(Activity activity, SharedPreferences prefs, Spinner spinner) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.xqr_options,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The saved index is capped at the last option, so a stored value beyond a shorter array
		// still selects an entry.
		spinner.setSelection(Math.min(prefs.getInt(TextoLibre.SPIN_KEY, 0), adapter.getCount() - 1));
	}
}
