/*
 * Escapes the five HTML-special characters through a LookupTranslator.
 */
package la.droid.qr.comun;

/**
 * Escapes text for HTML: &amp;, &lt;, &gt;, &quot; and &#39; replace the characters they stand for.
 */
public class HtmlEscaper {

	/**
	 * Each listed character maps to its entity; any other character is copied unchanged.
	 */
	private static final CharSequenceTranslator ESCAPE_HTML = new LookupTranslator(
			new String[][] {{"&", "&amp;"}, {"<", "&lt;"}, {">", "&gt;"}, {"\"", "&quot;"}, {"'", "&#39;"}});

	public static String escape(String text) {
		return ESCAPE_HTML.translate(text);
	}
}
