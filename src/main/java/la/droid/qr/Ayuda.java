/*
 * Shows the main help menu, where each topic row opens AyudaDetalle with that topic's number, an
 * optional row opens RemoverAds, and a button closes the screen. onCreateAyuda builds the views
 * and decides which optional controls appear. onClick routes every tap. onCheckedChanged stores
 * the "don't show again" choice in the shared preferences. Each lifecycle override runs the
 * superclass step first (through the protected onCreateAyuda, onStartAyuda and onStopAyuda hooks
 * where present), then notifies Kiwi.
 */
package la.droid.qr;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.android.Kiwi;
import com.flurry.android.FlurryAgent;

/**
 * Pantalla de ayuda principal. Donde aparecen todas las secciones
 * de ayuda existentes. Desde aqui se puede iniciar la pantalla de detalle
 * con información sobre cada tema
 */
public class Ayuda extends QrDroid implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String PARAM_AUTOMATICO = "la.droid.qrayuda_automatica";

    private Button btnCerrar;

    private RelativeLayout relQr, relShare, relScan, relAds;

    private TextView txtAyudaIntro, txtAyudaMas;

    private CheckBox chkNoMas;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kiwi gets the result first, and the superclass sees it only when Kiwi reports it was not
        // handled.
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor e = getSharedPreferences(QrdLib.prefsName, MODE_PRIVATE).edit();
        // A checked box means "don't show again", so the value is inverted: checking stores false.
        // commit writes synchronously before returning.
        e.putBoolean("la.droid.qr.nombre_prefs.mostrar_ayuda", !isChecked);
        e.commit();
    }

    public void onClick(View v) {
        // The detail intent is built before the switch but is started only for the three topic
        // rows. The ads row uses its own intent, and the close button uses none.
        final Intent i = new Intent(this, AyudaDetalle.class);
        i.putExtra("la.droid.qr.uso_interno", true);
        switch (v.getId()) {
        case R.id.rel_qr:
            i.putExtra(AyudaDetalle.PARAM_TEMA, AyudaDetalle.TEMA_QR);
            startActivity(i);
            break;
        case R.id.rel_scan:
            i.putExtra(AyudaDetalle.PARAM_TEMA, AyudaDetalle.TEMA_SCAN);
            startActivity(i);
            break;
        case R.id.rel_share:
            i.putExtra(AyudaDetalle.PARAM_TEMA, AyudaDetalle.TEMA_SHARE);
            startActivity(i);
            break;
        case R.id.rel_ads:
            Intent i2 = new Intent(this, RemoverAds.class);
            i2.putExtra("la.droid.qr.uso_interno", true);
            startActivity(i2);
            break;
        case R.id.btn_cerrar:
            finish();
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Kiwi.onCreate runs after onCreateAyuda, so the layout and listeners already exist.
        // onCreateAyuda is protected and contains the super.onCreate call, so an override must
        // keep that call.
        onCreateAyuda(savedInstanceState);
        Kiwi.onCreate(this, false); // Inicia Kiwi (Amazon Appstore)
    }

    protected void onCreateAyuda(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("Help");
        setContentView(R.layout.ayuda);

        relQr = (RelativeLayout) findViewById(R.id.rel_qr);
        relScan = (RelativeLayout) findViewById(R.id.rel_scan);
        relShare = (RelativeLayout) findViewById(R.id.rel_share);
        relAds = (RelativeLayout) findViewById(R.id.rel_ads);

        txtAyudaIntro = (TextView) findViewById(R.id.txt_ayuda_intro);
        txtAyudaMas = (TextView) findViewById(R.id.txt_ayuda_mas);
        txtAyudaIntro.setText(Html.fromHtml(getString(R.string.ayuda_intro)));
        txtAyudaMas.setText(Html.fromHtml(getString(R.string.ayuda_mas)));

        btnCerrar = (Button) findViewById(R.id.btn_cerrar);

        chkNoMas = (CheckBox) findViewById(R.id.chk_no_mostrar);

        // Listeners para los botones y checkbox
        relQr.setOnClickListener(this);
        relScan.setOnClickListener(this);
        relShare.setOnClickListener(this);
        btnCerrar.setOnClickListener(this);

        // El botón para quitar anuncios solo se muestra a usuarios no
        // registrados que sean candidatos
        if (!QrdLib.isDonator && RemoverAds.isLookoutCandidato(this)) {
            relAds.setOnClickListener(this);
        } else {
            relAds.setVisibility(View.GONE);
        }

        // La casilla de "no volver a mostrar" solo aparece si la ayuda
        // se abrió automáticamente
        if (getIntent().getExtras().getBoolean(PARAM_AUTOMATICO)) {
            chkNoMas.setVisibility(View.VISIBLE);
            chkNoMas.setOnCheckedChangeListener(this);
        } else {
            chkNoMas.setVisibility(View.GONE);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // A dialog built by Kiwi for this id wins, and null falls back to the superclass.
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
        // onStartAyuda calls super.onStart, and Kiwi is notified only after that.
        onStartAyuda();
        Kiwi.onStart(this);
    }

    protected void onStartAyuda() {
        super.onStart();
        // Any exception from the analytics session is swallowed, so a failure there never
        // interrupts the screen start.
        try {
            FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        } catch (Exception e) {}
    }

    @Override
    public void onStop() {
        // The superclass stops and the analytics session ends before Kiwi is notified.
        onStopAyuda();
        Kiwi.onStop(this);
    }

    protected void onStopAyuda() {
        super.onStop();
        try {
            FlurryAgent.onEndSession(this);
        } catch (Exception e) {}
    }
}
