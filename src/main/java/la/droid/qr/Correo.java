/*
 * Builds the text of an email QR code from an address, a subject and a body, and optionally fills
 * these fields from intent extras at start. A click checks the address, encodes the fields as a
 * plain `mailto:` link or a `MATMSG` record, and saves the chosen tags under `requestId`. It then
 * opens `MostrarQr` with that content and the same `requestId`. This ties the saved tags to the
 * code being shown.
 */
package la.droid.qr;

import android.content.Context;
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

/**
 * Activity para generar el contenido de un QR para enviar un correo
 */
public class Correo extends QrdLib implements View.OnClickListener {
	/**
	 * Optional string extras that fill the three fields; each value is trimmed, and a null or
	 * empty one is ignored.
	 */
	public static final String EXTRA_MAIL = getPackagePrefix() + ".dato_mail";
	public static final String EXTRA_SUBJECT = getPackagePrefix() + ".dato_asunto";
	public static final String EXTRA_BODY = getPackagePrefix() + ".dato_cuerpo";
	private EditText mDestino;
	private EditText mAsunto;
	private EditText mCuerpo;
	private EditTagCreate mEditTagView;
	/**
	 * Created once per activity instance and sent both to `TagDatabase.assignTags` and to
	 * `MostrarQr`, so repeated clicks reuse the same id.
	 */
	private String requestId = UUID.randomUUID().toString();

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		Util.trackScreen("Mail");
		setContentView(R.layout.correo);
		QrdLib.onActivityReady(this);
		setTitle(R.string.menu_mail);

		View generar = findViewById(R.id.btn_generar);
		generar.setFocusable(true);
		generar.setOnClickListener(this);
		mDestino = (EditText) findViewById(R.id.txt_destino);
		// The hint reuses the field's label text with its colon removed and the spaces trimmed.
		mDestino.setHint(getString(R.string.correo_destino).replace(":", "")
				.trim());
		mAsunto = (EditText) findViewById(R.id.txt_asunto);
		mAsunto.setHint(getString(R.string.correo_asunto).replace(":", "")
				.trim());
		mCuerpo = (EditText) findViewById(R.id.txt_cuerpo);
		mCuerpo.setHint(getString(R.string.correo_cuerpo).replace(":", "")
				.trim());
		if (getIntent() != null && getIntent().getExtras() != null) {
			String dato = getIntent().getExtras().getString(EXTRA_MAIL);
			if (dato != null && dato.length() > 0) {
				mDestino.setText(dato.trim());
			}
			dato = getIntent().getExtras().getString(EXTRA_SUBJECT);
			if (dato != null && dato.length() > 0) {
				mAsunto.setText(dato.trim());
			}
			dato = getIntent().getExtras().getString(EXTRA_BODY);
			if (dato != null && dato.length() > 0) {
				mCuerpo.setText(dato.trim());
			}

		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(
				"1".equals(getString(R.string.is_rtl)) ?
				R.drawable.ic_arrow_white_right:R.drawable.ic_arrow_white_left);

		// Every stored tag name is offered to the tag view, and the mail tag is always added, with
		// `true` passed to `addTag`.
		mEditTagView = (EditTagCreate) findViewById(R.id.edit_tag_view);
		List<TagDatabase.Tag> tagList = TagDatabase.getAllTags(this);
		if (tagList != null && tagList.size() > 0) {
			String[] tagArr = new String[tagList.size()];
			int i = 0;
			for (TagDatabase.Tag tag : tagList) {
				tagArr[i++] = tag.name;
			}
			mEditTagView.setAllTags(tagArr);
		}
		mEditTagView.addTag(TagDatabase.getTagKey(this, R.string.menu_mail), true);


	}

	/**
	 * The click listener for ActionBar icons.
	 */
	@Override
	public boolean onSupportNavigateUp() {

		onBackPressed();
		return true;
	}

	private void saveTags() {
		if (mEditTagView != null) {
			mEditTagView.finishEditing(false);
			TagDatabase.assignTags(this, mEditTagView.getTagList(), requestId);
		}
	}

	@Override
	public void onClick(View v) {
		// The address is trimmed and must pass `Util.isEmail`; otherwise a toast is shown and no
		// code is made.
		String dst = mDestino.getText().toString().trim();
		if (!Util.isEmail(dst)) {
			Util.showToast(this, R.string.invalid_email_alert, Toast.LENGTH_LONG);
			return;
		}
		String data;
		String asunto = mAsunto.getText().toString().trim();
		String cuerpo = mCuerpo.getText().toString();
		if (asunto.length() == 0
				&& cuerpo.trim().length() == 0) {
			data = "mailto:" + dst;
		} else {
			data = "MATMSG:TO:" + dst + ";";
			if (asunto.length() > 0) data += "SUB:"
					+ EscapeUtil.escape(asunto) + ";";
			if (cuerpo.length() > 0) data += "BODY:"
					+ EscapeUtil.escape(cuerpo) + ";";
			// The extra `;` closes the record, so it ends in `;;`.
			data += ";";
		}
		// Tags are saved before the display activity starts, under the same `requestId` that is
		// passed in its extras.
		saveTags();
		Intent intent = QrdLib.createIntentForClass(this, MostrarQr.class);
		intent.putExtra(MostrarQr.EXTRA_CONTENT, data);
		intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
		intent.putExtra(MostrarQr.EXTRA_REQUEST_ID, requestId);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.notifyContext((Context) this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext((Context) this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// `finishEditing(false)` runs on every pause, so tag editing is also ended when the user
		// leaves without generating.
		mEditTagView.finishEditing(false);
	}
}
