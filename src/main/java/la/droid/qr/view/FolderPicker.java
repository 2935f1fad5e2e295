/*
 * Keeps the current folder in path, which starts at external storage, and rebuilds the dialog at
 * each move. show lists the visible subfolders of path; tapping one changes path and calls show
 * again. OK passes the dialog to onAccept, which reads the choice through getPath. Picking a row
 * closes the current dialog, so only one is open at a time.
 */
package la.droid.qr.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import la.droid.qr.R;

/**
 * A dialog to choose a folder: it lists the subfolders of the current one (".." goes up), and
 * its OK button hands the current folder to the listener through getPath().
 */
public class FolderPicker {

	private final Context context;
	private DialogInterface.OnClickListener onAccept;
	private final int theme;
	/**
	 * The starting folder; call setPath before show to start somewhere else.
	 */
	private File path = Environment.getExternalStorageDirectory();

	public FolderPicker(Context context, DialogInterface.OnClickListener onAccept, int theme) {
		this.context = context;
		this.onAccept = onAccept;
		this.theme = theme;
	}

	public void setOnFolderPickedListener(DialogInterface.OnClickListener onAccept) {
		this.onAccept = onAccept;
	}

	public String getPath() {
		return path.getAbsolutePath();
	}

	public void setPath(String folder) {
		// Null or empty keeps the current folder. The folder need not exist; then listFiles gives
		// null and only ".." is offered.
		if (folder != null && folder.length() > 0) {
			path = new File(folder);
		}
	}

	public void show() {
		final List<String> names = new ArrayList<String>();
		// The root has no parent, so ".." is left out there.
		if (path.getParentFile() != null) {
			names.add("..");
		}
		// Null when path is not a readable folder, which leaves only "..".
		File[] children = path.listFiles();
		if (children != null) {
			// File sorts by path name, so folders are listed in lexical order.
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory() && !child.isHidden()) {
					names.add(child.getName());
				}
			}
		}
		new AlertDialog.Builder(context, theme)
				.setTitle(path.getAbsolutePath())
				.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// names is the list this dialog shows, so the index picks the row that was
						// tapped.
						String name = names.get(which);
						path = "..".equals(name) ? path.getParentFile() : new File(path, name);
						show();
					}
				})
				.setPositiveButton(R.string.ok, onAccept)
				.setNegativeButton(R.string.cancelar, null)
				.show();
	}
}
