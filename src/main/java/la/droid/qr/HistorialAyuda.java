/*
 * Help screen for history built on the shared pantalla_ayuda layout, with the menu entry hidden.
 * Each time the screen starts, it opens a Flurry session, which onStop ends, and checks the two
 * history preferences, showing a clickable warning that leads to settings when both are off.
 */
package la.droid.qr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class HistorialAyuda extends QrDroid {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pantalla_ayuda);
		ImageView logo = (ImageView) findViewById(R.id.img_logo_titulo);
		logo.setImageResource(R.drawable.ic_launch_reloj);
		TextView titulo = (TextView) findViewById(R.id.txt_titulo); 
		titulo.setText(R.string.menu_historial);
		TextView ayuda = (TextView) findViewById(R.id.txt_ayuda);
		ayuda.setText(Html.fromHtml(getString(R.string.historial_ayuda)));
		TextView url = (TextView) findViewById(R.id.txt_menu);
		url.setVisibility(View.GONE);
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
		// Each preference defaults to true, so history counts as disabled only when both are
		// stored as false; "in" false with "out" never set still counts as enabled.
		boolean habilitado = prefs.getBoolean("pref_historia_in", true) || prefs.getBoolean("pref_historia_out", true);
		TextView invalido = (TextView) findViewById(R.id.txt_historial_deshabilitado);
		// Checked in onStart rather than onCreate, so coming back from settings updates the
		// warning.
		if(!habilitado) {
			invalido.setText(Html.fromHtml(getString(R.string.historial_desactivado)));
			invalido.setVisibility(View.VISIBLE);
			// Only the visible warning gets a listener; SettingsClickListener handles the tap.
			invalido.setOnClickListener(new SettingsClickListener(this));
		} else {
			invalido.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
