/*
 * Chains up to three dialogs: the blend list, then a ColorDialog for the first colour starting at
 * foreColor. For any blend but 0, a second ColorDialog follows, starting at backColor. The
 * listener is called once, after the last choice, and never if a dialog is left without a choice.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import la.droid.qr.comun.Util;

/**
 * Picks how the code is coloured: a blend (none, horizontal, vertical or one of the diagonals),
 * then its first colour and, with a blend, the colour it fades into.
 */
public class BlendColorDialog {

	public interface OnColorsListener {
		void onColors(int blend, int foreColor, int backColor);
	}

	private final Context context;
	private final int foreColor, backColor;
	private final OnColorsListener listener;
	private final AlertDialog.Builder builder;

	public BlendColorDialog(Context context, int blend, int foreColor, int backColor, OnColorsListener listener) {
		this.context = context;
		this.foreColor = foreColor;
		this.backColor = backColor;
		this.listener = listener;
		builder = Util.createAlertBuilder(context);
		builder.setTitle(R.string.color_title);
		builder.setSingleChoiceItems(R.array.blend_names, blend, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closed before the next dialog opens, so only one dialog is on screen at a time.
				dialog.dismiss();
				pickColors(which);
			}
		});
	}

	private void pickColors(final int blend) {
		new ColorDialog(context, foreColor, new ColorDialog.OnColorListener() {
			@Override
			public void onColor(final int first) {
				if (blend == 0) {
					// Blend 0 has only one colour, which is passed as both: picking black gives
					// onColors(0, black, black).
					listener.onColors(0, first, first);
					return;
				}
				new ColorDialog(context, backColor, new ColorDialog.OnColorListener() {
					@Override
					public void onColor(int second) {
						listener.onColors(blend, first, second);
					}
				}).show();
			}
		}).show();
	}

	public void show() {
		builder.show();
	}
}
