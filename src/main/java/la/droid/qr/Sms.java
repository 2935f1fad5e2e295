/*
 * Builds an SMS QR code from a phone number and an optional message. On tap, the generate button
 * checks the number, builds an smsto: string, stores the chosen tags under this screen's sessionId
 * and opens MostrarQr with the data and the same session id. The number and message can be
 * prefilled from intent extras, and the tag editor lists every stored tag with the SMS tag added
 * up front.
 */
package la.droid.qr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;
import java.util.UUID;

import la.droid.qr.comun.Util;
import la.droid.qr.etag.EditTagCreate;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.zxing.EscapeUtil;

public class Sms extends QrdLib {
	
	public static final String EXTRA_NUMBER = QrdLib.getPackagePrefix() + ".dato_numero";
	public static final String EXTRA_MESSAGE = QrdLib.getPackagePrefix() + ".dato_mensaje";

	private EditTagCreate tagView;
	/**
	 * One id per screen instance. It links the tags saved in saveTags to the code that
	 * MostrarQr shows, so both calls must get the same value.
	 */
	private String sessionId = UUID.randomUUID().toString();
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Util.trackScreen("Sms");
		setContentView(R.layout.sms);
        QrdLib.onActivityReady(this);
		
		setTitle(R.string.menu_sms);
		
		final View generarView = findViewById(R.id.btn_generar);
		generarView.setFocusable(true);

		final EditText numeroView = (EditText) findViewById(R.id.txt_numero);
		// Hints reuse the field label strings with colons removed and the ends trimmed.
		numeroView.setHint(getString(R.string.sms_numero).replace(":", "").trim());
		final EditText mensajeView = (EditText) findViewById(R.id.txt_mensaje);
		mensajeView.setHint(getString(R.string.sms_mensaje).replace(":", "").trim());
		
		if (getIntent() != null && getIntent().getExtras() != null) {
			String valor = getIntent().getExtras().getString(EXTRA_NUMBER);
			// An extra replaces the field text only when it is present and non-empty, and it is
			// trimmed first.
			if (valor != null && valor.length() > 0) {
				numeroView.setText(valor.trim());
			}
			valor = getIntent().getExtras().getString(EXTRA_MESSAGE);
			if (valor != null && valor.length() > 0) {
				mensajeView.setText(valor.trim());
			}
		}
		
		generarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				
				final String numero = numeroView.getText().toString().trim();
				
				// An empty number stops here with a toast; the message alone is optional.
				if (numero.length() == 0) {
					Util.showToast(Sms.this, R.string.sms_error_requerido, Toast.LENGTH_LONG);
					return;
				}
				
				// With number n and message m the data is smsto: plus escaped n, a colon and
				// escaped m; an empty message leaves just smsto: plus escaped n, with no trailing
				// colon.
				String dato = "smsto:" + EscapeUtil.escape(numero);
				
				final String mensaje = mensajeView.getText().toString().trim();
				
				if (mensaje.length() > 0) {
					dato += ":" + EscapeUtil.escape(mensaje);
				}
				
				// Tags are saved before MostrarQr starts, under the same sessionId that goes into
				// the extras below.
				saveTags();
				
				final Intent qr = createIntentForClass(Sms.this, MostrarQr.class);
				qr.putExtra(MostrarQr.EXTRA_DATA, dato);
				qr.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
				qr.putExtra(MostrarQr.EXTRA_TAG_SESSION, sessionId);
				startActivity(qr);
			}
		});
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The up arrow points right when the is_rtl string is 1, and left otherwise.
		getSupportActionBar().setHomeAsUpIndicator(
				"1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right
						: R.drawable.ic_arrow_white_left);
		
		tagView = (EditTagCreate) findViewById(R.id.edit_tag_view);
		List<TagDatabase.Tag> tags = TagDatabase.getAllTags(this);
		// The tag editor gets every stored tag name as a choice, if any exist, and then always has
		// the SMS menu tag added.
		if (tags != null && tags.size() > 0) {
			int i = 0;
			String[] opciones = new String[tags.size()];
			for (TagDatabase.Tag tag : tags) {
				opciones[i++] = tag.name;
			}
			tagView.setAllTags(opciones);
		}
		tagView.addTag(TagDatabase.getTagKey(this, R.string.menu_sms), true);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
	
	private void saveTags() {
		if (tagView != null) {
			// fuerza que se procese lo que el usuario haya escrito pero no pulsado enter
			tagView.finishEditing(false);
			
			TagDatabase.assignTags(this, tagView.getTagList(), sessionId);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Util.notifyContext(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Commits any half-typed tag when leaving the screen, as saveTags does before generating.
		tagView.finishEditing(false);
	}
}
