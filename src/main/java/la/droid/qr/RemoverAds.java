/*
 * Lets the user remove ads by checking a 12-digit donation code with a server, guarded by a
 * captcha. On resume, a background task gets or renews a server session id, stores it in
 * preferences and downloads the captcha image. The validate button sends the code, the captcha
 * answer and that session in a second background task, and every reply brings a new captcha. A
 * success reply stores the code in shared preferences and marks the user as a donator. Pausing,
 * stopping or destroying the activity cancels both tasks, while the side buttons open a PayPal
 * amount link or a free offer that records a check-back time.
 */
package la.droid.qr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazon.android.Kiwi;
import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

import la.droid.qr.comun.HttpUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.view.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RemoverAds extends Activity implements android.view.View.OnClickListener {
  private Button boton;
  private Button recargar;
  private TextView instrucciones;
  //
  private EditText codigo;
  private EditText clave;
  private ImageView imagen;
  //
  private Drawable cargando;
  /**
   * The running captcha loader started in onResume; destruirHilos cancels it and sets it back to
   * null.
   */
  private CargarImagen cargarImagen;
  /**
   * The running validation, cancelled by the progress dialog's cancel listener or by
   * destruirHilos.
   */
  private ValidarCodigo validarCodigo;
  private ProgressDialog dialogoValidar;
  Spinner montos;
  /**
   * Indexed by the selected position of montos, so the spinner's entries must follow this order
   * and number no more than five; a sixth position would throw ArrayIndexOutOfBoundsException.
   */
  static final String[] MONTOS_PAYPAL = {"http://25.short.example", "http://35.short.example", "http://50.short.example", "http://75.short.example", "http://10.short.example"};
  private Button paypal;
  //
  private Button btnAdsFree;
  private android.widget.TextView txtAdsFree;
  /**
   * Holds a deadline in seconds since the epoch, written two hours ahead when the free-offer
   * button is tapped.
   */
  static public final String PREF_VERIFICAR_LOOKOUT = "la.droid.qr.nombre_prefslookout_verifica";
  /**
   * When this is true in preferences, isLookoutCandidato returns false and the free offer is
   * hidden.
   */
  static public final String PREF_LOOKOUT_USADO = "la.droid.qr.nombre_prefslookout_usado";
  static public final String PREF_LOOKOUT_HASTA = "la.droid.qr.nombre_prefslookout_hasta";
  //
  static public final String PREF_VERIFICAR_RADIUM = "la.droid.qr.nombre_prefsradium_verifica";
  //
  SharedPreferences settings;
  //
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Every lifecycle override runs its own helper first, which calls the matching super method,
    // and then forwards to Kiwi, so Kiwi always runs after the platform callback.
    onCreateRemoverAds(savedInstanceState);
    Kiwi.onCreate(this, false);
  }
  @Override
  public void onResume() {
    onResumeRemoverAds();
    Kiwi.onResume(this);
  }
  @Override
  public void onStart() {
    onStartRemoverAds();
    Kiwi.onStart(this);
  }
  @Override
  public void onDestroy() {
	  onDestroyRemoverAds();
    Kiwi.onDestroy(this);
  }
  @Override
  public void onStop() {
	  onStopRemoverAds();
    Kiwi.onStop(this);
  }
  @Override
  public void onPause() {
	  onPauseRemoverAds();
    Kiwi.onPause(this);
  }
  //
  protected void onCreateRemoverAds(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    FlurryAgent.logEvent("RemoveAds");
    setContentView(R.layout.remover_ads);
    // Obtenemos preferencias
    settings = getSharedPreferences("la.droid.qr.nombre_prefs", MODE_PRIVATE);
    //
    cargando = getResources().getDrawable(R.drawable.spinner_black_20);
    codigo = (EditText)findViewById(R.id.codigo_ads);
    clave = (EditText)findViewById(R.id.codigo_imagen);
    imagen = (ImageView)findViewById(R.id.imagen_ads);
    boton = (Button)findViewById(R.id.btn_ads);
    recargar = (Button)findViewById(R.id.btn_ads_recargar);
    boton.setOnClickListener(this);
    recargar.setOnClickListener(this);
    //
    instrucciones = (TextView)findViewById(R.id.txt_instruccciones);
    // The instructions string holds HTML markup, which Html.fromHtml renders as formatted text.
    instrucciones.setText(Html.fromHtml(getString(R.string.ads_instrucciones)));
    instrucciones.setFocusable(true);
    //
    paypal = (Button)findViewById(R.id.btn_paypal);
    montos = (Spinner)findViewById(R.id.spin_montos);
    paypal.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.logEvent("RemoveAdsPayPal");
        // Opens the PayPal link for the chosen amount in whatever app handles ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MONTOS_PAYPAL[montos.getSelectedItemPosition()])));                          
      }
    });
    //
    txtAdsFree = (android.widget.TextView)findViewById(R.id.txt_ads_gratis);
    btnAdsFree = (Button)findViewById(R.id.btn_ads_gratis);
    // The free offer shows only for candidates; otherwise its title, text and button are hidden
    // and the page title keeps its layout value.
    if(isLookoutCandidato(this)) {
      btnAdsFree.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            FlurryAgent.logEvent("RemoveAdsLookout");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://l.short.example")));
            SharedPreferences.Editor edit = settings.edit();
            // Deadline in seconds is now/1000 plus 7200, e.g. a tap at 1,000,000 s stores
            // 1,007,200. It is written after startActivity, so a failed launch skips it and goes
            // to the catch.
            edit.putLong(PREF_VERIFICAR_LOOKOUT, System.currentTimeMillis()/1000+(3600*2));
            edit.commit();
          } catch(Exception e) {
            Toast.makeText(RemoverAds.this, R.string.error_iniciar_market, Toast.LENGTH_SHORT).show();
          }
        }
      });
      txtAdsFree.setText(Html.fromHtml(getString(R.string.ads_lookout) ));
      android.widget.TextView titulo = (android.widget.TextView)findViewById(R.id.tit_remover_ads);
      titulo.setText(R.string.ads_lookout_permanente);
    } else {
      txtAdsFree.setVisibility(View.GONE);
      btnAdsFree.setVisibility(View.GONE);
      findViewById(R.id.tit_ads_gratis).setVisibility(View.GONE);
    }
    //
    String code = "";
    // Reads the clipboard; a null clip makes toString throw, the empty catch absorbs it and code
    // stays empty.
    try {
      code = ((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().trim().replace(" ", "");
    } catch (Exception e) {
    }
    // Prefills only a clipboard value that is exactly 12 digits once spaces are removed, e.g.
    // '1234 5678 9012' becomes 123456789012; eleven digits or any letter leaves the field empty.
    if (code.length() == 12 && code.matches("[0-9]+")) {
      codigo.setText(code);
    }
  }
  //
  protected void onResumeRemoverAds() {
    QrdLib.applyLanguage(this, false);
    // Replaces any previous captcha with the spinner before loading begins.
    cargandoCatchpa();
    try {
      // Cargamos imagen
      String idSesion = settings.getString("la.droid.qr.nombre_prefs.sesion", null);
      // A null or empty stored session makes the request go out without one, and the server's
      // reply becomes the session; see CargarImagen.
      cargarImagen = new CargarImagen();
      cargarImagen.execute(idSesion);
    } catch (Exception e) {
    }
    super.onResume();
  }
  //
  protected void onStartRemoverAds() {
    super.onStart();
    try {
      FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    } catch (Exception e) {
    }
  }
  //
  protected void onPauseRemoverAds() {
    // Tasks are cancelled on every pause, so coming back to the activity always loads a fresh
    // captcha in onResume.
    destruirHilos();
    super.onPause();
  }
  //
  protected void onDestroyRemoverAds() {
    destruirHilos();
    super.onDestroy();
  }
  //
  protected void onStopRemoverAds() {
    destruirHilos();
    super.onStop();
    try {
      FlurryAgent.onEndSession(this);
    } catch (Exception e) {
    }
  }
  //
  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    QrdLib.applyLanguage(this, false);
    // Stops any spinner rotation running on the captcha view.
    if (imagen != null) {
      imagen.clearAnimation();
    }
  }

  /**
   * Shows the spinner at its intrinsic size and disables reloading. Only a successful CargarImagen
   * onPostExecute enables the reload button again, and a failed load closes the activity.
   */
  private void cargandoCatchpa() {
    imagen.setImageDrawable(cargando);
    imagen.getLayoutParams().width = cargando.getIntrinsicWidth();
    imagen.getLayoutParams().height = cargando.getIntrinsicHeight();
    imagen.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_medium));
    recargar.setEnabled(false);
  }
  /**
   * Destruye los hilos de cargar imagen y validar si existen
   */
  private void destruirHilos() {
    // The null checks make repeated calls from onPause, onStop and onDestroy harmless.
    // cancel(true) may interrupt the request and stops onPostExecute from running.
    if (cargarImagen != null) {
      try {
        cargarImagen.cancel(true);
        cargarImagen = null;
      } catch (Exception e) {
      }
    }
    if(validarCodigo != null) {
      try {
        validarCodigo.cancel(true);
        validarCodigo = null;
      } catch(Exception e) {
      }
    }
  }
  //
  @Override
  public void onClick(View v) {
    // The session is read on every click, so the latest id written by CargarImagen is used.
    String idSesion = settings.getString("la.droid.qr.nombre_prefs.sesion", null);
    switch (v.getId()) {
      case R.id.btn_ads_recargar:
        cargandoCatchpa();
        try {
          // Asks the server again with the current session and shows a new captcha image.
          new CargarImagen().execute(idSesion);
        } catch (Exception e) {
        }
        break;
      case R.id.btn_ads:
        // Sanitizamos entradas
        String cod = codigo.getText().toString().trim().replace(" ", "");
        String clav = clave.getText().toString().trim().replace(" ", "");
        // Nos aseguramos que haya tanto codigo de 12 caracteres como contenido en captcha
        if (cod.length() >= 12 && clav.length() >= 1) {
          FlurryAgent.logEvent("RemoveAdsValidate");
          // The progress dialog can be cancelled by the user; its listener cancels validarCodigo,
          // and the catch covers the listener firing while that field is null.
          dialogoValidar = ProgressDialog.show(this, "", getString(R.string.remover_cargando), true);
          dialogoValidar.setCancelable(true);
          dialogoValidar.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
              try {
                validarCodigo.cancel(true);
              } catch (Exception e) {
              }
            }
          });
          dialogoValidar.show();
          try {
            validarCodigo = new ValidarCodigo();
            // Parameters go as code, captcha answer, session, the order in which ValidarCodigo
            // reads them.
            validarCodigo.execute(cod, clav, idSesion);
          } catch (Exception e) {
            try {
              // If execute throws, the dialog is dismissed so it does not stay up with no task to
              // close it.
              dialogoValidar.dismiss();
            } catch (Exception e2) {
            }
          }
        } else {
          // Reached when the code has fewer than 12 characters or the captcha answer is empty,
          // e.g. an 11-digit code.
          Toast.makeText(this, R.string.remover_obligatorios, Toast.LENGTH_LONG).show();
        }
        break;
    }
  }
  /**
   * Obtiene la sesion y carga la imagen del captcha en un hilo separado
   */
  private class CargarImagen extends AsyncTask<String, Integer, Bitmap> {
    @Override
    protected Bitmap doInBackground(String... urls) {
      DefaultHttpClient cliente = Util.obtenerClienteHttp();
      Bitmap imagen = null;
      try {
        // nextInt(99999) adds a number from 0 to 99998 so each request URL differs; the session id
        // is added only when one is stored.
        String str = "http://api.example/paypal/sesion.php?clave="+new Random().nextInt(99999);
        if (urls[0] != null && urls[0].length() > 0) {
          str += "&sesion="+urls[0];
        }
        HttpGet metodo = new HttpGet(HttpUtil.serverUrl(str));
        HttpResponse response = cliente.execute(metodo);
        // The trimmed response body is taken as the session id, whether it is new or the same one
        // that was sent.
        String clave = EntityUtils.toString(response.getEntity()).trim();
        cliente.getConnectionManager().shutdown();
        // Guardamos la sesion si cambio
        if (!clave.equals(urls[0])) {
          SharedPreferences.Editor edit = settings.edit();
          edit.putString("la.droid.qr.nombre_prefs.sesion", clave);
          edit.commit();
        }
        // Cargamos imagen
        imagen = Util.cargarImagenRemota(HttpUtil.serverUrl("http://api.example/paypal/imagen.php?clave="+new Random().nextInt(99999)+"&sesion="+clave));
      } catch (Exception e) {
        try {
          // Any failure leaves imagen null, which onPostExecute treats as an error.
          cliente.getConnectionManager().shutdown();
        } catch (Exception e2) {
        }
      }
      return imagen;
    }

    @Override
    protected void onPostExecute(Bitmap imagen) {
      try {
        if (imagen == null) {
          // Without a captcha the form cannot be used, so the activity shows the error and closes.
          mostrarToast(RemoverAds.this, getString(R.string.remover_error));
          finish();
        } else {
          RemoverAds.this.imagen.setImageBitmap(imagen);
          RemoverAds.this.imagen.clearAnimation();
          // When the dim_imagen_cargando resource reads "1", the captcha is shown at twice its
          // pixel size, e.g. a 100x40 bitmap fills 200x80.
          if ("1".equals(getString(R.string.dim_imagen_cargando))) {
            RemoverAds.this.imagen.getLayoutParams().height = imagen.getHeight() * 2;
            RemoverAds.this.imagen.getLayoutParams().width = imagen.getWidth() * 2;;
          } else {
            RemoverAds.this.imagen.getLayoutParams().height = imagen.getHeight();
            RemoverAds.this.imagen.getLayoutParams().width = imagen.getWidth();;
          }
          recargar.setEnabled(true);
          // Clears the old answer, since it belonged to the previous image.
          clave.setText("");
        }
      } catch (Exception e) {
      }
    }
  }
  /**
   * Validad el codigo en un hilo separado
   */
  private class ValidarCodigo extends AsyncTask<String, Integer, String> {
    /**
     * Kept so onPostExecute can reload the captcha for the same session.
     */
    private String sesion;
    @Override
    protected String doInBackground(String... params) {
      DefaultHttpClient cliente = Util.obtenerClienteHttp();
      String res = null;
      try {
        // The code and answer are URL-encoded; the session is added as read from preferences, and
        // app=2 is sent as is.
        String codigo = URLEncoder.encode(params[0], "UTF-8");
        String clave = URLEncoder.encode(params[1], "UTF-8");
        sesion = params[2];
        String str = "http://api.example/paypal/consultar.php?codigo="+ codigo + "&clave=" + clave + "&sesion=" + sesion + "&app=2";
        HttpGet metodo = new HttpGet(HttpUtil.serverUrl(str));
        HttpResponse response = cliente.execute(metodo);
        // Any exception leaves res null, which onPostExecute reports as a generic error.
        res = EntityUtils.toString(response.getEntity()).trim();
        cliente.getConnectionManager().shutdown();
      } catch (Exception e) {
        try {
          cliente.getConnectionManager().shutdown();
        } catch (Exception e2) {
        }
      }
      return res;
    }

    @Override
    protected void onPostExecute(String res) {
      // Sin importar resultado mostrar nueva imagen
      try {
        // Dismiss is guarded because the dialog may already be gone.
        dialogoValidar.dismiss();
      } catch (Exception e) {
      }
      try {
        cargandoCatchpa();
        // Reusing the same session gets a new captcha image for it, so the next attempt needs a
        // new answer.
        new CargarImagen().execute(sesion);
      } catch (Exception e) {
      }
      try {
        if (res == null) {
          mostrarToast(RemoverAds.this, getString(R.string.remover_error));
          FlurryAgent.logEvent("RemoveAdsValidateError");
        } else {
          // Success is exactly 14 characters framed by bars, leaving 12 inside, the length the
          // form requires; e.g. |123456789012| stores 123456789012.
          if (res.length() == 14 && res.startsWith("|") && res.endsWith("|")) {
            FlurryAgent.logEvent("RemoveAdsValidateSuccess");
            // Registrado: |888888888888|
            res = res.replace("|", "");
            SharedPreferences.Editor edit = settings.edit();
            edit.putBoolean("la.droid.qr.nombre_prefs.codigo.registrado", true);
            edit.putString("la.droid.qr.nombre_prefs.codigo", res);
            // isDonator is set and the activity closes only when the preferences were written, so
            // the in-memory flag never gets ahead of storage.
            boolean commit = edit.commit();
            if (commit) {
              QrdLib.isDonator = true;
              mostrarToast(RemoverAds.this, getString(R.string.remover_registrado));
              finish();
            } else {
              mostrarToast(RemoverAds.this, getString(R.string.remover_error_commit));
            }
          } else if ("-3".equals(res)) {
            // Clave afectada
            mostrarToast(RemoverAds.this, getString(R.string.remover_msj_clave));
          } else if ("-1".equals(res)) {
            // Codigo usado
            mostrarToast(RemoverAds.this, getString(R.string.remover_msj_codigo));
          } else {
            // Excedido numero codigos 
            mostrarToast(RemoverAds.this, getString(R.string.remover_msj_excedido));
            // Any other reply, including unexpected text, is treated as too many codes and also
            // closes the activity.
            finish();
          }
        }
      } catch (Exception e) {
        // Ignorando
      }
    }
  }
  //
  @Override
  public Dialog onCreateDialog(int id) {
    // Kiwi gets the first chance to build the dialog; a null result falls back to the activity's
    // default.
    Dialog dialog = Kiwi.onCreateDialog(this, id);
    if(dialog != null) {
      return dialog;
    }
    return super.onCreateDialog(id);
  }
  //
  /**
   * Deja que Kiwi procese el resultado antes que la actividad
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
  //
  public static boolean isLookoutCandidato(Activity activity) {
    // The same preferences file as settings, opened here because the method is static.
    SharedPreferences prefs = activity.getSharedPreferences("la.droid.qr.nombre_prefs", Context.MODE_PRIVATE);
    String inicioLookout = activity.getString(R.string.ads_lookout);
    // Three conditions must hold: the offer text is at least three characters after trimming, the
    // offer is not marked used, and no com.lookout package is installed.
    return inicioLookout.trim().length() >= 3 
        && !prefs.getBoolean(PREF_LOOKOUT_USADO, false)
        && !isLookoutPresente(activity);
  }
  public static boolean isLookoutPresente(Activity activity) {
    PackageManager pm = activity.getPackageManager();
    boolean todo = false;
    // getInstalledPackages(0) lists every installed package; the loop stops at the first exact
    // name match, and an empty list gives false.
    List<PackageInfo> apps = pm.getInstalledPackages(0);
    for(PackageInfo app: apps) {
      if("com.lookout".equals(app.packageName)) {
        todo = true;
        break;
      }
    }
    return todo;
  }
  
  /** Show a toast */
  public static void mostrarToast(Activity activity, CharSequence mensaje) {
    LayoutInflater inflater = activity.getLayoutInflater();
    // Inflates the custom toast layout with linear_toast from the activity as root. The message
    // goes through Html.fromHtml, so markup in string resources shows formatted.
    View layout = inflater.inflate(R.layout.toast, (ViewGroup)activity.findViewById(R.id.linear_toast));
    android.widget.TextView text = (android.widget.TextView)layout.findViewById(R.id.texto);
    text.setText(Html.fromHtml(mensaje.toString()));
    Toast toast = new Toast(activity.getApplicationContext());
    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(layout);
    toast.show();
  }
}
