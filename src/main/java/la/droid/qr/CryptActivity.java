package la.droid.qr;

import android.content.Intent;
import android.os.Bundle;

import la.droid.qr.comun.AesCipher;
import la.droid.qr.comun.Util;
import la.droid.qr.zxing.EscapeUtil;

/**
 * Activity que responderá a los intent para servicios de encriptación
 * <p/>
 * Las acciones soportadas son:
 * <ul><li>la.droid.qr.encrypt
 * <li>la.droid.qr.decrypt
 * </ul>
 * En el Intent se debe recibir:
 * <dl>
 * <dt>la.droid.qr.password</dt>
 * <dd>password del cifrado (requerido)</dd>
 * <dt>la.droid.qr.code</dt>
 * <dd>a cifrar o descifrar (requerido)</dd>
 * <dt>la.droid.qr.hint</dt>
 * <dd>hint a incluir al cifrar (opcional)</dd>
 * </dl>
 * <p/>
 * En el resultado se devolverá el contenido del QR en caso de éxito o null en
 * caso de error bajo el key <b>la.droid.qr.result</b>
 */
public class CryptActivity extends QrdLib {
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		handleIntent();
	}

	private void handleIntent() {
		Intent intent = getIntent();
		if (intent == null || getIntent().getExtras() == null) {
			// With no extras the action is never read, so the result is labelled as encrypt.
			finishWithResult(null, true);
			Util.log(CryptActivity.class.getSimpleName(), "Required Intent not received");
			return;
		}
		boolean encr;
		Bundle extras = getIntent().getExtras();
		String action = getIntent().getAction();
		if ("la.droid.qr.encrypt".equals(action)) {
			encr = true;
		} else if ("la.droid.qr.decrypt".equals(action)) {
			encr = false;
		} else {
			Util.log(CryptActivity.class.getSimpleName(), "Unrecognized action");
			finishWithResult(null, true);
			return;
		}
		String pass = extras.getString("la.droid.qr.password");
		String data = extras.getString("la.droid.qr.code");
		String hint = extras.getString("la.droid.qr.hint");

		if (pass == null || data == null) {
			Util.log(CryptActivity.class.getSimpleName(), "Password or Code not available");
			// A missing password or code gives a null result under the requested action, which the
			// caller receives as RESULT_CANCELED.
			finishWithResult(null, encr);
			return;
		}
		finishWithResult(encr ? encrypt(data, pass, hint) : decrypt(data, pass), encr);
	}

	private String encrypt(String data, String pass, String hint) {
		String hintTxt = "ENC;";
		if (hint != null && hint.length() > 0)
			hintTxt = "ENC;" + EscapeUtil.escape(hint) + ":";
		String cnt;
		try {
			// A ';' is put in front of the plain text so decrypt can tell a correct password
			// (output starts with ';') from a wrong one.
			cnt = new AesCipher(pass).encrypt(";" + data, null);
		} catch (Exception e) {
			Util.logException(CryptActivity.class.getSimpleName(), "encrypt", e);
			return null;
		}
		cnt = hintTxt + cnt;
		return cnt;
	}

	private String decrypt(String data, String pass) {
		String decrypted = null;
		try {
			// The prefix is removed by keeping only what follows the last ':' and then the last
			// ';', so both "ENC;X" and "ENC;hint:X" become "X".
			if (data.contains(":")) {
				data = data.substring(data.lastIndexOf(":") + 1);
			}
			if (data.contains(";")) {
				data = data.substring(data.lastIndexOf(";") + 1);
			}
			decrypted = new AesCipher(pass).decrypt(data);
		} catch (Exception e) {
			Util.logException(CryptActivity.class.getSimpleName(), "decrypt", e);
		}
		// Output without the leading ';' marker, or a failed decryption, becomes null.
		if (decrypted != null && decrypted.startsWith(";")) {
			decrypted = decrypted.substring(1);
		} else {
			decrypted = null;
		}
		return decrypted;
	}

	@SuppressWarnings("deprecation")
	private void finishWithResult(String result, boolean forEncrypt) {
		Intent it = new Intent(forEncrypt ? "la.droid.qr.encrypt" : "la.droid.qr.decrypt");
		it.putExtra("la.droid.qr.result", result);
		// A null result always maps to RESULT_CANCELED; the caller still gets the extra, holding
		// null.
		setResult(result == null ? RESULT_CANCELED : RESULT_OK, it);
		finish();
	}
}
