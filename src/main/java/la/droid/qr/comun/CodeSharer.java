/*
 * Builds one ACTION_SEND intent carrying the code's text and, when an image path is given, the
 * image file, then offers it through the system chooser.
 */
package la.droid.qr.comun;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import la.droid.qr.R;

/**
 * Shares a code through the system chooser: as text, or as its saved image with the text.
 */
public class CodeSharer {

	public static void share(Activity activity, String imagePath, String code, String extra) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		String text = code;
		// The extra is appended on its own line only when it has non-blank text; code ABC with
		// extra " " shares just ABC.
		if (extra != null && extra.trim().length() > 0) {
			text = code + "\n" + extra;
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (imagePath == null) {
			intent.setType("text/plain");
		} else {
			// With an image, the text still goes in EXTRA_TEXT and the file goes as a file Uri in
			// EXTRA_STREAM.
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		}
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.compartir)));
		} catch (Exception e) {
			// A failure to start the chooser is logged, not thrown to the caller.
			Util.logException("CodeSharer", "share", e);
		}
	}
}
