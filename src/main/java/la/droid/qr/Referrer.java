/*
 * Runs a referral screen where the user gets a shortened store link tagged with a per-device
 * session, shares or copies it, and fetches click and install counts for that session from a stats
 * host. The session, link and counts are kept in the shared preferences named by QrdLib.prefsName
 * and reloaded on create, so a stored link triggers an immediate stats refresh. Network work runs
 * in AsyncTasks: PedirSesion prefetches the session, GetRefUrl builds and shortens the link, and
 * GetRefStats fetches the counts, and their onPostExecute methods update the fields and restore
 * the hidden buttons. With at least ten installs, the prize button stores a registration and marks
 * the user as donator. Lifecycle and dialog callbacks are also passed to Kiwi.
 */
package la.droid.qr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.android.Kiwi;

import la.droid.qr.comun.HttpUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.qrsync.QrSyncUtil;
import la.droid.qr.qrsync.model.CreateSync;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.Random;

public class Referrer extends QrDroid implements android.view.View.OnClickListener{
	
	public static final String REFERRAL = "REFERRAL";
	private static final String PREF_CLICKS = "la.droid.qr.nombre_prefs.ref_clicks";
	private static final String PREF_INSTALLS = "la.droid.qr.nombre_prefs.ref_installs";
	public static final String PREF_URL_REF = "la.droid.qr.nombre_prefs.url_ref";
	/**
	 * The referrer parameter is URL-encoded, and the SESSION placeholder inside it is replaced by
	 * the device session before the link is shortened.
	 */
	private static final String LONG_URL = "http://market.android.com/details?id=la.droid.qr&referrer=utm_source%3Dqrdroid%26utm_medium%3Dreferral%26utm_content%3D[SESSION]%26utm_campaign%3Dreferral";
	private static final String SESSION = "[SESSION]";
	
	private TextView txt_instructions, txt_yourlink, txt_clicks, txt_installs;
	private Button btn_getlink, btn_update, btn_prize;
	private ImageView img_waitupdate, img_waitget;
	
	/**
	 * These are kept as strings, exactly as stored or as returned by the stats host; a null urlRef
	 * means no link has been obtained yet.
	 */
	private String urlRef, clicks, installs;
	private SharedPreferences settings;
	
	/**
	 * Once a link exists, it replaces the "N/A" marker in the link text and the get-link button is
	 * relabelled for sharing; with a null link, the text set at creation stays.
	 */
	private void checkValidRefUrl() {
		if (urlRef != null) {
			txt_yourlink.setText(Html.fromHtml(getString(R.string.ref_yourlink).replace("N/A", urlRef)));
			btn_getlink.setText(R.string.ref_sharelink);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Kiwi gets the result first, and the superclass sees it only when Kiwi reports it was not
		// handled.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)){
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			
			case R.id.btn_getlink:
				
				// On the first press, the button is hidden behind a spinner until GetRefUrl
				// finishes, which blocks a second request meanwhile; onPostExecute shows it again
				// whether or not a link arrived.
				if(urlRef == null){
					
					img_waitget.setVisibility(View.VISIBLE);
					Animation progressAnim = AnimationUtils.loadAnimation(this, R.anim.progress_medium);
					img_waitget.startAnimation(progressAnim);
					
					btn_getlink.setVisibility(View.GONE);
					try {
						new GetRefUrl().execute();
					} catch(Exception e){
						
					}
					
					
				} else {

					// Later presses share the stored link as plain text through a chooser, with an
					// empty recipient list and the app name as the subject.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {});
					i.putExtra(Intent.EXTRA_TEXT, urlRef);
					i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					i.setType("text/plain");
					startActivity(Intent.createChooser(i, getString(R.string.app_name)));
					
				}

			break;				
					
			case R.id.btn_update:
			
				//Botón del contador de instalaciones
					
				//Deshabilitamos el botón
				img_waitupdate.setVisibility(View.VISIBLE);
				Animation progressAnim = AnimationUtils.loadAnimation(this, R.anim.progress_medium);
				img_waitupdate.startAnimation(progressAnim);

				// The button stays hidden until GetRefStats.onPostExecute restores it.
				btn_update.setVisibility(View.GONE);
				
				try {
					new GetRefStats().execute();
				} catch(Exception e){
					
				}
				
				
			break;
			
			case R.id.btn_prize:
				
				// Click sobre el boton del premio
				try {	

					// installs comes from preferences or the stats reply; "10" passes, "9" shows
					// the prize error, and a non-numeric value makes Integer.valueOf throw into
					// the empty catch, so no toast appears.
					if (installs != null && Integer.valueOf(installs) >= 10) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("la.droid.qr.nombre_prefs.codigo.registrado", true);
						editor.putString("la.droid.qr.nombre_prefs.codigo", REFERRAL);
						boolean commitOK = editor.commit();
						// The donator flag is set and the screen closed only after a successful
						// commit, so memory never claims a registration that was not stored.
						if (commitOK) {
							QrdLib.isDonator = true;
							RemoverAds.mostrarToast(this, getString(R.string.remover_registrado));
							finish();
						} else {
							RemoverAds.mostrarToast(this, getString(R.string.remover_error_commit));
						}
					} else {
						RemoverAds.mostrarToast(this, getString(R.string.ref_prize_error));
					}
					
				} catch (Exception e) {
					
				}
				
				
			break;
			
			case R.id.txt_yourlink:
				
				if (urlRef != null) {
					
					// This is the android.text ClipboardManager, which takes plain text through
					// setText.
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(urlRef);
				
					Toast.makeText(getApplicationContext(), getString(R.string.leer_copiado), Toast.LENGTH_SHORT).show();
					
				}
				
				
			break;
			
				
		}
		
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		// super.onCreate, the layout and the field setup all run inside onCreateReferrer, before
		// Kiwi is notified.
		onCreateReferrer(savedInstanceState);
		Kiwi.onCreate(this, false);
	}
	
	@Override
	public Dialog onCreateDialog(final int id) {
		
		// Kiwi may build the dialog for this id; a null return falls back to the superclass.
		Dialog dialogo = Kiwi.onCreateDialog(this, id);
		if (dialogo != null)
			return dialogo;
		else
			return super.onCreateDialog(id);
	}
	
	protected void onCreateReferrer(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(QrdLib.prefsName, MODE_PRIVATE);
        setContentView(R.layout.referrer);
        
        try {
        	// This only prefetches the session; GetRefUrl and GetRefStats call pedirSesion
        	// themselves, reusing the stored session if this task has stored one and requesting
        	// their own otherwise.
        	new PedirSesion(this).execute();
        } catch(Exception e){
        	
        }
        
        txt_instructions = (TextView) findViewById(R.id.txt_instructions);
        txt_yourlink = (TextView) findViewById(R.id.txt_yourlink);
        btn_getlink = (Button) findViewById(R.id.btn_getlink);
        txt_clicks = (TextView) findViewById(R.id.txt_clicks);   
        txt_installs = (TextView) findViewById(R.id.txt_installs);
        btn_update = (Button) findViewById(R.id.btn_update);  
        img_waitupdate = (ImageView) findViewById(R.id.img_waitupdate);
        img_waitget = (ImageView) findViewById(R.id.img_waitget);
        btn_prize = (Button) findViewById(R.id.btn_prize);
        
        txt_instructions.setText(Html.fromHtml(getString(R.string.ref_instructions)));
        txt_yourlink.setText(Html.fromHtml(getString(R.string.ref_yourlink)));
        
        //Establecer los listeners
        btn_getlink.setOnClickListener(this);
        btn_update.setOnClickListener(this);
        btn_prize.setOnClickListener(this);
        txt_yourlink.setOnClickListener(this);
        
        // Recuperamos las preferencias
        urlRef = settings.getString(PREF_URL_REF, null);
        clicks = settings.getString(PREF_CLICKS, null);
        installs = settings.getString(PREF_INSTALLS, null);
        
        //Si existen preferencias, las mostramos en los contadores
        if(clicks != null) {
        	txt_clicks.setText(clicks);
        }
        
        if(installs != null) {
        	txt_installs.setText(installs);
        }
        
        // Si la URL ya existe, actualizamos
        if(urlRef != null) {
        	// Calling onClick directly with the update button starts a stats refresh and shows its
        	// spinner, exactly as a user press would.
        	onClick(btn_update);
        }
        
        // This runs after the plain link text was set above, so a stored link overrides the "N/A"
        // version.
        checkValidRefUrl();
        
    }
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		// Each lifecycle callback runs the superclass first and then passes this activity to Kiwi.
		Kiwi.onDestroy(this);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
	
	/**
	 * The session this device's referrals are counted under: the stored one, or a new one from the
	 * session host, kept once it is not empty. The install-referrer receiver reports with it too.
	 */
	static String pedirSesion(Context context) throws Exception {
		// The same preferences file as the activity is used, so every caller in this app sees one
		// session.
		SharedPreferences prefs = context.getSharedPreferences(QrdLib.prefsName, MODE_PRIVATE);
		String sesion = prefs.getString("la.droid.qr.nombre_prefs.sesion", null);
		// A missing value or one of only whitespace both count as absent.
		if (sesion == null || sesion.trim().length() == 0) {
			DefaultHttpClient cliente = Util.obtenerClienteHttp();
			try {
				// The clave parameter is a random number from 0 to 99998; the reply body, trimmed,
				// becomes the session.
				HttpResponse response = cliente.execute(new HttpGet(
						HttpUtil.serverUrl("http://sessions.example/paypal/sesion.php?clave=" + new Random().nextInt(99999))));
				sesion = EntityUtils.toString(response.getEntity()).trim();
			} finally {
				// The connection manager shuts down even when the request throws, and the
				// exception still reaches the caller.
				cliente.getConnectionManager().shutdown();
			}
			// An empty reply is never stored, so the next call asks the host again instead of
			// keeping a blank session.
			if (sesion.length() > 0) {
				prefs.edit().putString("la.droid.qr.nombre_prefs.sesion", sesion).commit();
			} else {
				throw new Exception("Empty session");
			}
		}
		return sesion;
	}

	/** Asks for the session as the screen opens, so the link and the counts can use it. */
	private static class PedirSesion extends AsyncTask<Void, Void, Void> {
		private final Context context;

		PedirSesion(Context context) {
			// Only the application context is held, so the task keeps no reference to the
			// activity.
			this.context = context.getApplicationContext();
		}

		@Override
		protected Void doInBackground(Void... v) {
			try {
				// Failures are dropped here; later callers retry, because nothing empty was saved.
				pedirSesion(context);
			} catch (Exception e) {
			}
			return null;
		}
	}

	private class GetRefUrl extends AsyncTask<String, Integer, String>{
		
		protected String doInBackground(String... urls) {
			
			String result = null;
			
			try {

				// This runs on the worker thread, because pedirSesion may do network I/O.
				String sesion = pedirSesion(Referrer.this);
				
				String longUrl = LONG_URL.replace(SESSION, sesion);

				CreateSync acortada = new QrSyncUtil(Referrer.this).createShortUrl(longUrl);
				if (acortada != null && acortada.isSuccess()) {
					result = "http://" + acortada.getCode() + ".qr.ai";
				}
			
			} catch (Exception e) {

			}

			return result;
			
		}

		protected void onPostExecute(String result) {
			
			img_waitget.clearAnimation();
			img_waitget.setVisibility(View.GONE);
			
			// On failure, urlRef is left untouched, so the next press tries to fetch a link again
			// instead of sharing.
			if (result == null) {
				
				RemoverAds.mostrarToast(Referrer.this, getString(R.string.remover_error));
				
			} else {
				
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREF_URL_REF, result);
				editor.commit();

				urlRef = result;
				
			}
			
			btn_getlink.setVisibility(View.VISIBLE);
			
			checkValidRefUrl();
			
		}
		
	}
	
	private class GetRefStats extends AsyncTask<Void, Void, String> {
		
		protected String doInBackground(Void... v) {
			
			DefaultHttpClient httpClient = Util.obtenerClienteHttp();
			HttpGet getRequest = null;
			String result = null;
			
			try {
				
				String sesion = pedirSesion(Referrer.this);
				
				if (sesion == null)
					return null;
				
				// This local urlRef shadows the field, so the stored referral link is not changed.
				String urlRef = "http://stats.example/ur/stats_ref.php?s=" + sesion;

				getRequest = new HttpGet(HttpUtil.serverUrl(urlRef));
				
				HttpResponse response = httpClient.execute(getRequest);
				
				result = EntityUtils.toString(response.getEntity());
				
				httpClient.getConnectionManager().shutdown();
				
			} catch (Exception e) {
				
				// A failed shutdown is ignored, and any failure returns null, which onPostExecute
				// reports as an error.
				try {httpClient.getConnectionManager().shutdown();} catch (Exception e2) {}
				
				result = null;
				
			}
			
			return result;
		
		}

		protected void onPostExecute(String stats) {
			
			img_waitupdate.clearAnimation();
			img_waitupdate.setVisibility(View.GONE);
		
			// The button comes back before the reply is parsed, so it is usable whatever the
			// outcome.
			btn_update.setVisibility(View.VISIBLE);
			
			// Respuesta esperada: clics|instalaciones
			if (stats != null && stats.contains("|")) {
				
				try {
				
					// The split is on a literal pipe, so "12|3" gives clicks "12" and installs
					// "3", and any further fields are ignored. "12|" splits to one element, so
					// res[1] throws after clicks is already shown, and nothing is saved.
					String res[] = stats.split("\\|");
					
					clicks = res[0];
					
					txt_clicks.setText(clicks);
					
					
					
					installs = res[1];
					
					txt_installs.setText(installs);
					
					// Saving the counts lets them appear on the next creation before the refresh
					// returns.
					SharedPreferences.Editor editor = settings.edit();
					
					editor.putString(PREF_CLICKS, clicks);
					
					editor.putString(PREF_INSTALLS, installs);
					
					editor.commit();
				
				} catch (Exception e) {

				}
	
			} else {
				
				RemoverAds.mostrarToast(Referrer.this, getString(R.string.remover_error));
				
			}
			
		}
		
	}
	
}
