/*
 * Help screen for statistics built on the shared pantalla_ayuda layout: stats logo, title, HTML
 * help text and a menu_url entry with a browser icon, whose clicks go to UrlClickListener. A
 * Flurry session starts in onStart and ends in onStop, pairing one session with each visible
 * period.
 */
package la.droid.qr;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class EstadisticasAyuda extends QrDroid {
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pantalla_ayuda);
		ImageView logo = (ImageView) findViewById(R.id.img_logo_titulo);
		logo.setImageResource(R.drawable.ic_launch_estadisticas);
		TextView titulo = (TextView) findViewById(R.id.txt_titulo); 
		titulo.setText(R.string.menu_stats);
		TextView ayuda = (TextView) findViewById(R.id.txt_ayuda);
		ayuda.setText(Html.fromHtml(getString(R.string.stats_ayuda)));
		TextView url = (TextView) findViewById(R.id.txt_menu);
		url.setText(R.string.menu_url); 
		Drawable d = getResources().getDrawable(R.drawable.ic_launch_browser);
		// Putting the drawable in the top slot places the icon above the text.
		url.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
		url.setOnClickListener(new UrlClickListener(this));
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
