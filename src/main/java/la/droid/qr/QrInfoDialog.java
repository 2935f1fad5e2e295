/*
 * Shows a scanned code's content in an AlertDialog: the content and format are wrapped in a ZXing
 * Result, and the handler built from it supplies the dialog title and the parsed type. The dialog
 * shows the byte length of the displayed text, one row per contact field for address-book results
 * or a single text row otherwise, and an optional location with a button that opens the map
 * screen. showQrInfoDetails stores the inflater in a static field that createInfoItem reads, so
 * item rows can only be built during that call. Any exception while building the dialog is
 * swallowed and no dialog appears.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.ParsedResultType;

import la.droid.qr.comun.Util;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

public class QrInfoDialog {
	/**
	 * Shared across calls and overwritten on each showQrInfoDetails call.
	 */
	private static LayoutInflater inflater;

	public static void showQrInfo(final Context context, String formato, String texto) {
		// No display text and no location, so the content itself is shown and the location section
		// is hidden.
		QrInfoDialog.showQrInfoDetails(context, formato, texto, null, null);
	}

	public static void showQrInfoDetails(final Context context, String formato, String contenido, String textoMostrar, final String geo) {
		try {
			LayoutInflater inflater = LayoutInflater.from(context);
			QrInfoDialog.inflater = inflater;
			Util.trackScreen("MoreInfoQrCode");
			ScrollView vInicio = (ScrollView) inflater.inflate(R.layout.info_qr, null);
			AlertDialog.Builder build = Util.createAlertBuilder(context);

			// An empty or null display text falls back to the raw content. That fallback is also
			// what the copy button copies.
			if (textoMostrar == null || textoMostrar.length() == 0) {
				textoMostrar = contenido;
			}
			BarcodeFormat bf;
			// A null or blank format defaults to QR_CODE before parsing.
			if (formato != null && formato.trim().length() > 0) {
				bf = Util.parseBarcodeFormat(formato);
			} else {
				bf = BarcodeFormat.QR_CODE;
			}
			String sFormato = LeerQr.titleCase(bf.toString()).toString();

			// Only the text and format are supplied (no raw bytes or points). The handler factory
			// decides the parsed type from them.
			Result rawResult = new Result(contenido, null, null, bf);
			ResultHandler result = ResultHandlerFactory.makeResultHandler(context, rawResult);

			build.setTitle(result.getDisplayTitle());
			if (sFormato != null && sFormato.trim().length() > 0) {
				// The icon is chosen by format first. Other formats get the barcode icon only when
				// parsed as ISBN or PRODUCT; any other case gets no icon.
				if (bf.equals(BarcodeFormat.QR_CODE)) {
					build.setIcon(R.drawable.ic_ico_qr_b);
				} else if (bf.equals(BarcodeFormat.DATA_MATRIX)) {
					build.setIcon(R.drawable.ic_ico_dm_b);
				} else if (result.getType().equals(ParsedResultType.ISBN) || result.getType().equals(ParsedResultType.PRODUCT)) {
					build.setIcon(R.drawable.ic_ico_bar_b);
				}
			}
			int l = 0;
			try {
				// Counts UTF-8 bytes, so "ñ" counts as 2 rather than 1. The character count is
				// used only if encoding throws.
				l = textoMostrar.getBytes("UTF-8").length;
			} catch (Exception e1) {
				l = textoMostrar.length();
			}

			((TextView) vInicio.findViewById(R.id.txt_longitud)).setText(l + " " + context.getString(R.string.info_qr_bytes));

			LinearLayout ll = (LinearLayout) vInicio.findViewById(R.id.info_items);

			if (result.getType().equals(ParsedResultType.ADDRESSBOOK)) {
				AddressBookParsedResult resultContacto = (AddressBookParsedResult) result.getResult();

				// Only the first name is shown, under a MECARD label, while phone numbers, emails,
				// addresses and URLs each get one row per entry.
				if (resultContacto.getNames().length > 0) {
					LinearLayout li = createInfoItem(ll);
					((TextView) li.findViewById(R.id.txt_titulo_fuente)).setText("MECARD:");
					((TextView) li.findViewById(R.id.txt_fuente)).setText(resultContacto.getNames()[0]);
					ll.addView(li);
				}
				if (resultContacto.getPhoneNumbers() != null) {
					for (int x = 0; x < resultContacto.getPhoneNumbers().length; x++) {
						LinearLayout li = createInfoItem(ll);
						((TextView) li.findViewById(R.id.txt_titulo_fuente)).setText("TEL:");
						((TextView) li.findViewById(R.id.txt_fuente)).setText(resultContacto.getPhoneNumbers()[x]);
						ll.addView(li);
					}
				}

				if (resultContacto.getOrg() != null && resultContacto.getOrg().trim().length() > 0) {
					LinearLayout li = createInfoItem(ll);
					((TextView) li.findViewById(R.id.txt_titulo_fuente)).setText("ORG:");
					((TextView) li.findViewById(R.id.txt_fuente)).setText(resultContacto.getOrg());
					ll.addView(li);
				}

				if (resultContacto.getEmails() != null) {
					for (int x = 0; x < resultContacto.getEmails().length; x++) {
						LinearLayout li = createInfoItem(ll);
						((TextView) li.findViewById(R.id.txt_titulo_fuente)).setText("EMAIL:");
						((TextView) li.findViewById(R.id.txt_fuente)).setText(resultContacto.getEmails()[x]);
						ll.addView(li);
					}
				}

				if (resultContacto.getAddresses() != null) {
					for (int x = 0; x < resultContacto.getAddresses().length; x++) {
						LinearLayout li = createInfoItem(ll);
						((TextView) li.findViewById(R.id.txt_titulo_fuente)).setText("ADR:");
						((TextView) li.findViewById(R.id.txt_fuente)).setText(resultContacto.getAddresses()[x]);
						ll.addView(li);
					}
				}

				if (resultContacto.getURLs() != null) {
					for (int x = 0; x < resultContacto.getURLs().length; x++) {
						LinearLayout li = createInfoItem(ll);
						((TextView) li.findViewById(R.id.txt_titulo_fuente)).setText("URL:");
						((TextView) li.findViewById(R.id.txt_fuente)).setText(resultContacto.getURLs()[x]);
						ll.addView(li);
					}
				}

				if (resultContacto.getNote() != null && resultContacto.getNote().trim().length() > 0) {
					LinearLayout li = createInfoItem(ll);
					((TextView) li.findViewById(R.id.txt_titulo_fuente)).setText("NOTE:");
					((TextView) li.findViewById(R.id.txt_fuente)).setText(resultContacto.getNote());
					ll.addView(li);
				}

			} else {
				// The title text of this single row is not set here, so it keeps whatever the item
				// layout defines.
				LinearLayout li = createInfoItem(ll);
				((TextView) li.findViewById(R.id.txt_fuente)).setText(textoMostrar);
				ll.addView(li);
			}

			// The location must contain a comma, such as "19.4,-99.1", for the location row and
			// map button to appear. Otherwise the whole location section is hidden.
			if (geo != null && geo.contains(",")) {
				((TextView) vInicio.findViewById(R.id.txt_geo)).setText(geo);
				TextView tvLblGeo = (TextView)vInicio.findViewById(R.id.lbl_geo);
				// Appends the colon only if the label text does not already contain one.
				if(!tvLblGeo.getText().toString().contains(":")){    
					tvLblGeo.setText(context.getText(R.string.gps)+":");
				}
				build.setNeutralButton(R.string.geo_abrir_mapa, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						QrInfoDialog.openMap(context, geo);
					}
				});
			} else {
				vInicio.findViewById(R.id.lin_geo).setVisibility(View.GONE);
			}

			build.setNegativeButton(context.getString(R.string.cerrar), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			build.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			// Captured as a final copy so that the click listener can use the display text after
			// any fallback applied above.
			final String textoCopiado = textoMostrar;
			build.setPositiveButton(context.getString(R.string.pref_accion_copiar), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

					try {
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(textoCopiado);
						Util.showToast(context, R.string.leer_copiado, Toast.LENGTH_SHORT);
					} catch (Exception e) {
						// no se pudo copiar al portapapeles
					}
					// Cancelling fires the cancel listener, which dismisses the dialog, whether or
					// not the copy succeeded.
					dialog.cancel();
				}
			});
			build.setView(vInicio);
			build.show();
		} catch (Exception e) {
			// nothing to do
		}
	}

	private static LinearLayout createInfoItem(ViewGroup parent) {
		// Relies on the static inflater having been set by showQrInfoDetails. Passing the parent
		// with attach set to false lets layout parameters resolve without adding the view, and the
		// caller adds it.
		LinearLayout li = (LinearLayout) inflater.inflate(R.layout.info_qr_item, parent, false);

		return li;
	}

	private static void openMap(Context context, String geo) {
		if (geo != null && geo.contains(",")) {
			// The text before the first comma becomes the latitude and the text after it becomes
			// the longitude. Any further parts are ignored.
			String[] latlon = geo.split(",");

			Intent intent = QrdLib.createIntentForClass(context, Mapa.class);

			intent.putExtra(Mapa.extraLatitude, String.valueOf(latlon[0]));
			intent.putExtra(Mapa.extraLongitude, String.valueOf(latlon[1]));
			// Opens the map screen in read-only mode for the given coordinates.
			intent.putExtra(Mapa.extraReadOnly, true);
			context.startActivity(intent);
		}
	}
}
