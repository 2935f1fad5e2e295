/*
 * Single-choice dialog over the color_names labels that returns the entry at the same index in
 * color_values, so both arrays must list the same colours in the same order.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import la.droid.qr.comun.Util;

/**
 * Lets the user pick one colour of the code from the color_names / color_values arrays.
 */
public class ColorDialog {

	public interface OnColorListener {
		void onColor(int color);
	}

	private final AlertDialog.Builder builder;

	public ColorDialog(Context context, int currentColor, final OnColorListener listener) {
		final int[] colors = context.getResources().getIntArray(R.array.color_values);
		builder = Util.createAlertBuilder(context);
		builder.setTitle(R.string.color_title);
		// Stays -1, which checks no item, when currentColor is not in the list; if it appears
		// twice, the last match is checked.
		int checked = -1;
		for (int i = 0; i < colors.length; i++) {
			if (colors[i] == currentColor) {
				checked = i;
			}
		}
		builder.setSingleChoiceItems(R.array.color_names, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onColor(colors[which]);
			}
		});
	}

	public void show() {
		builder.show();
	}
}
