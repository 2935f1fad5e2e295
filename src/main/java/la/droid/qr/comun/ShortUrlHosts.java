/*
 * Holds a fixed list of URL-shortener address prefixes and a helper that returns its argument
 * unchanged.
 */
package la.droid.qr.comun;

import android.annotation.TargetApi;
import android.os.Build;

public class ShortUrlHosts {
	private static final String[] shortUrlPrefixes = new String[] { // Shorteners
			"http://bit.ly/", "http://tinyurl.com/", "http://tr.im/", "http://goo.gl/", "http://ow.ly/",
			"http://short-links.example/u", "http://t.co/", "http://x.co/", "http://doiop.com/", "http://cli.gs/", "http://twurl.nl/",
			"http://is.gd/", "http://sn.im/", "http://doiop.com/", "http://readthisurl.com/", "http://memurl.com/",
			"http://dwarfurl.com/", "http://u2r.in/" };

	/**
	 * Returns the given string as is, null included; the annotation only marks the method for API
	 * level FROYO in lint checks.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String identity(String string) {
		return string;
	}
}
