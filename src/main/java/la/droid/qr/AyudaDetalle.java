/*
 * Shows the help for one topic, chosen by the PARAM_TEMA integer in the starting intent, and opens
 * that topic's web tutorial from a button. onCreateAyudaDetalle reads the topic into temaAyuda and
 * fills the title image, picture and texts for it. onClick later uses the same field to pick the
 * URL. Lifecycle overrides run the superclass step, then forward to Kiwi, in the same way as the
 * help menu.
 */
package la.droid.qr;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.android.Kiwi;
import com.flurry.android.FlurryAgent;

/**
 * Pantalla de ayuda de cada tema. Muestra la información y un botón para
 * abrir el tutorial de cada tema en la web
 */
public class AyudaDetalle extends QrDroid implements View.OnClickListener {

    /**
     * Parámetro que indica el tema de ayuda a mostrar
     */
    public static final String PARAM_TEMA = "la.droid.qr.tema_ayuda";

    /**
     * Temas de ayuda disponibles
     */
    public static final int TEMA_QR = 0, TEMA_SCAN = 1, TEMA_SHARE = 2;

    /**
     * Controles visuales que se deben rellenar dependiendo del tema
     */
    private ImageView imgTitulo, imgImagen;

    /**
     * These views are looked up once in onCreateAyudaDetalle and then filled according to
     * temaAyuda.
     */
    private TextView txtTitulo, txtIntro, txtMas;

    private Button btnMas;

    /**
     * Tema de ayuda a mostrar
     */
    private int temaAyuda;

    /**
     * Kiwi handles the result first, and only unhandled results reach the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClick(View v) {
        // A resid of 0 marks a topic with no URL, so an unknown topic number opens nothing. For
        // example, temaAyuda 1 picks ayuda_url_scan and opens it with ACTION_VIEW.
        int resid = 0;
        switch (temaAyuda) {
        case TEMA_QR:
            resid = R.string.ayuda_url_que_son_qr;
            break;
        case TEMA_SHARE:
            resid = R.string.ayuda_url_share;
            break;
        case TEMA_SCAN:
            resid = R.string.ayuda_url_scan;
            break;
        }
        if (resid != 0) {
            Uri uri = Uri.parse(getString(resid));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kiwi.onCreate runs after onCreateAyudaDetalle, which holds the super.onCreate call that
        // any override must keep.
        onCreateAyudaDetalle(savedInstanceState);
        Kiwi.onCreate(this, false); // Inicia Kiwi (Amazon Appstore)
    }

    protected void onCreateAyudaDetalle(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ayuda_detalle);

        imgTitulo = (ImageView) findViewById(R.id.img_titulo);
        imgImagen = (ImageView) findViewById(R.id.img_imagen);
        txtTitulo = (TextView) findViewById(R.id.txt_titulo);
        txtIntro = (TextView) findViewById(R.id.txt_intro);
        txtMas = (TextView) findViewById(R.id.txt_mas);
        btnMas = (Button) findViewById(R.id.btn_mas);

        // Bundle.getInt returns 0 for a missing key, so an intent without PARAM_TEMA shows the QR
        // topic. A number outside 0 to 2 matches no case, and the views keep their layout
        // defaults.
        temaAyuda = getIntent().getExtras().getInt(PARAM_TEMA);
        switch (temaAyuda) {
        case TEMA_QR:
            FlurryAgent.logEvent("HelpQr");
            imgTitulo.setImageResource(R.drawable.icon_qr);
            // Only the QR title clears its background, while scan and share set one.
            imgTitulo.setBackgroundDrawable(null);
            imgImagen.setImageResource(R.drawable.icon_qr);
            txtTitulo.setText(R.string.ayuda_que_qr);
            txtIntro.setText(Html.fromHtml(getString(R.string.ayuda_qr_intro)));
            // The QR topic has no extra text, so txtMas is hidden.
            txtMas.setVisibility(View.GONE);
            btnMas.setVisibility(View.VISIBLE);
            break;
        case TEMA_SCAN:
            FlurryAgent.logEvent("HelpScan");
            imgTitulo.setImageResource(R.drawable.ic_tab_scan_on);
            imgTitulo.setBackgroundResource(R.drawable.ic_xml_fondo_ad);
            imgImagen.setImageResource(R.drawable.ayuda_scan);
            txtTitulo.setText(R.string.ayuda_como_escanear);
            txtIntro.setText(Html.fromHtml(getString(R.string.ayuda_scan_intro)));
            txtMas.setText(Html.fromHtml(getString(R.string.ayuda_scan_mas)));
            txtMas.setVisibility(View.VISIBLE);
            btnMas.setVisibility(View.VISIBLE);
            break;
        case TEMA_SHARE:
            FlurryAgent.logEvent("HelpShare");
            imgTitulo.setImageResource(R.drawable.ic_tab_share_on);
            imgTitulo.setBackgroundResource(R.drawable.ic_xml_fondo_ad);
            imgImagen.setImageResource(R.drawable.ayuda_share);
            txtTitulo.setText(R.string.ayuda_como_compartir);
            txtIntro.setText(Html.fromHtml(getString(R.string.ayuda_share_intro)));
            // The share topic shows txtMas without setting text, so it keeps whatever text the
            // layout gives it.
            txtMas.setVisibility(View.VISIBLE);
            btnMas.setVisibility(View.VISIBLE);
            break;
        }

        // The listener is attached for every topic, and onClick decides what a tap does.
        btnMas.setOnClickListener(this);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // A Kiwi dialog takes precedence, and a null result defers to the superclass.
        Dialog d = Kiwi.onCreateDialog(this, id);
        if (d != null) {
            return d;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
        onStartAyudaDetalle();
        Kiwi.onStart(this);
    }

    protected void onStartAyudaDetalle() {
        super.onStart();
        // Errors from starting the analytics session are ignored so that the screen still starts.
        try {
            FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        // onStopAyudaDetalle stops the superclass and ends the analytics session before Kiwi is
        // told the screen stopped.
        onStopAyudaDetalle();
        Kiwi.onStop(this);
    }

    protected void onStopAyudaDetalle() {
        super.onStop();
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {}
    }
}
