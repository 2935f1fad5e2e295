/*
 * Three resource ids with setters and a no-arg constructor, so a link can be built at once or
 * filled in later; StoreCatalog builds every entry with the shared icon.
 */
package la.droid.qr.store;

/**
 * A shop where a scanned product can be looked up: its icon, its name and its search link (a
 * string resource with one %s for the product). A negative link id marks a settings entry.
 */
public class StoreLink {

	private int iconResId;
	private int nameResId;
	private int urlResId;

	/**
	 * Leaves all three ids at 0, which is never a valid resource id, until the setters fill them.
	 */
	public StoreLink() {
	}

	public StoreLink(int iconResId, int nameResId, int urlResId) {
		this.iconResId = iconResId;
		this.nameResId = nameResId;
		this.urlResId = urlResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public int getNameResId() {
		return nameResId;
	}

	public void setNameResId(int nameResId) {
		this.nameResId = nameResId;
	}

	public int getUrlResId() {
		return urlResId;
	}

	public void setUrlResId(int urlResId) {
		this.urlResId = urlResId;
	}
}
