package la.droid.qr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Random;

/**
 * Se encarga de la carga y visualización de AdMob. Si AdMob no carga un
 * anuncio, muestra en su lugar publicidad alterna
 */
public class ManejadorAdMob implements AdListener {

    /**
     * Prepara los anuncios de la actividad: AdMob si el usuario no está
     * registrado, o a veces el anuncio de los widgets si lo está.
     * @param actividad la actividad a la que se añade el ad
     * @param inmediato si se debe marcar como inmediato el ad a mostrar
     */
    public static void manejarAds(Activity actividad, boolean inmediato) {
        // The ads may be set up before QrDroid has loaded its preferences; the same preferences
        // file is opened here so the reads and writes below never hit a null settings.
        if (QrDroid.settings == null) {
            // Si se llama cuando no hay aun preferencias disponibles
            QrDroid.settings = actividad.getSharedPreferences(
                    "la.droid.qr.nombre_prefs", Context.MODE_PRIVATE);
        }
        // Unregistered users get AdMob; registered users may instead get the widget ad, shown on
        // about half the calls (nextBoolean) until they click it or dismiss it.
        if (!QrDroid.registrado) {
            // Flurry, si no se ha sido registrado
            FlurryAgent.onPageView();

            final AdView admob = (AdView) actividad.findViewById(R.id.ad);
            if (admob != null) {
                // AdMob
                admob.setAdListener(new ManejadorAdMob(actividad, admob,
                        inmediato));
            }
        } else if (QrDroid.settings.getBoolean(
                "la.droid.qr.nombre_prefs.show_widget_ad", true)
                && new Random().nextBoolean()) {
            // Si está registrado, a veces se muestra el anuncio de los
            // widgets en Amazon
            LayoutInflater inflater = LayoutInflater.from(actividad);
            final RelativeLayout layout = (RelativeLayout) inflater.inflate(
                    R.layout.ad_widget, null);
            final RelativeLayout adContenedor = (RelativeLayout) actividad
                    .findViewById(R.id.ad_contenedor);
            // Either view may be missing in some layouts; without both there is nowhere to attach
            // the widget ad and it is skipped.
            if (layout != null && adContenedor != null) {
                // Listener del logo y el texto: abre la página de los
                // widgets en Amazon y no vuelve a mostrar este anuncio
                View.OnClickListener l = new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            actividad.startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=la.droid.qr.widgets")
                                    ));
                            // El usuario ya no debe volver a ver la ad
                            SharedPreferences.Editor e = QrDroid.settings.edit();
                            // The flag is written only after startActivity returns; if no app can
                            // open the link the exception skips it and the ad can appear again.
                            e.putBoolean("la.droid.qr.nombre_prefs.show_widget_ad", false);
                            e.commit();
                        } catch (Exception ex) {}
                    }
                };
                layout.findViewById(R.id.img_gear).setOnClickListener(l);
                layout.findViewById(R.id.img_new).setOnClickListener(l);
                layout.findViewById(R.id.txt_widgets).setOnClickListener(l);
                // Listener de "no mostrar": oculta el anuncio y no lo
                // vuelve a mostrar
                l = new View.OnClickListener() {
                    public void onClick(View v) {
                        adContenedor.setVisibility(View.GONE);
                        SharedPreferences.Editor e = QrDroid.settings.edit();
                        e.putBoolean("la.droid.qr.nombre_prefs.show_widget_ad", false);
                        e.commit();
                    }
                };
                layout.findViewById(R.id.txt_dont_show).setOnClickListener(l);
                layout.findViewById(R.id.img_dont_show).setOnClickListener(l);
                adContenedor.setVisibility(View.VISIBLE);
                // The inflated layout is added on each call; the container is not cleared first.
                adContenedor.addView(layout);
            }
        }
    }

    /**
     * Textos disponibles para la publicidad alterna. "<ADS>" se sustituye
     * por el texto de R.string.ref_title
     */
    private static final String[] textos = {
            "<ADS>",
            "Free: <ADS>",
            "Remove Ads for free!",
            "Recommend QR Droid and remove Ads!",
            "Recommend & remove these Ads",
            "Learn tips about QR Droid",
            "Like QR Droid's Facebook page",
            "Follow QR Droid on Facebook",
            "Learn how to use QR Droid",
            "Create QR codes from your computer",
            "QR Droid's Web QR code generator",
            "Protect Your Phone Download Lookout",
            "Get Lookout Android Security - FREE",
            "<LOOK1>", "<LOOK2>", "<LOOK3>", "<LOOK4>"
    };

    /**
     * Texts holding this marker get it replaced by R.string.ref_title when shown.
     */
    private static final String ADS = "<ADS>";

    /**
     * IDs para elegir la imagen y algunos textos especiales (en este caso,
     * los de Lookout)
     */
    private static final String LOOKOUT1 = "<LOOK1>", LOOKOUT2 = "<LOOK2>",
            LOOKOUT3 = "<LOOK3>",  LOOKOUT4 = "<LOOK4>";

    /**
     * Enlaces acortados de Facebook y Lookout
     */
    public static final String FB_ENLACE = "http://f.shortener.example",
            LOOKOUT1_ENLACE = "http://l.shortener.example";

    /**
     * Drawables para el fondo si se llama a Lookout
     */
    private static Drawable LOOKOUT1_IMG, LOOKOUT2_IMG, LOOKOUT3_IMG, LOOKOUT4_IMG;

    /**
     * Enlaces: reales (cuando se hace un click en alterno) y visible
     * (cuando el usuario está viendo la recomendación). En el listener de
     * click el enlace será NULL si se tiene que abrir Referrer
     */
    private static final String[] enlacesReales = {
            null, null, null, null, null,
            FB_ENLACE, FB_ENLACE, FB_ENLACE, FB_ENLACE,
            "http://generator.example/generate-qr-codes-from-your-pc.html",
            "http://generator.example/generate-qr-codes-from-your-pc.html",
            LOOKOUT1_ENLACE, LOOKOUT1_ENLACE, LOOKOUT1_ENLACE, LOOKOUT1_ENLACE, LOOKOUT1_ENLACE, LOOKOUT1_ENLACE
    };
    /**
     * textos, enlacesReales and enlacesVisibles are parallel arrays matched by index. Lookout
     * markers show an empty visible URL because their image carries the message.
     */
    private static final String[] enlacesVisibles = {
            "http://q.shortener.example", "http://q.shortener.example", "http://q.shortener.example",
            "http://q.shortener.example", "http://q.shortener.example",
            "http://FB.com/ExampleApp", "http://FB.com/ExampleApp",
            "http://FB.com/ExampleApp", "http://FB.com/ExampleApp",
            "http://generator.example/generate", "http://generator.example/generate",
            "market://details?id=com.lookout", "market://details?id=com.lookout", "", "", "", ""
    };

    /**
     * El número de asociaciones válidas
     */
    private final int maxSize;

    private Activity actividad;

    private AdView admob;

    /**
     * El layout con el alterno de texto y URL. Se muestra si AdMob no carga
     * un anuncio o en modo inmediato
     */
    private View alterna;

    private TextView texto, url;

    private ImageView logo;

    /**
     * El contenedor de toda la parte de ads (tanto el alterno como la admob)
     */
    private RelativeLayout contenedor;

    /*
     * admobCargado indica que AdMob ya recibió un anuncio y admobTiempo que
     * ya pasó el tiempo mínimo; el anuncio de AdMob solo se muestra cuando
     * ambos son ciertos
     */
    private boolean admobCargado = false, admobTiempo = false;

    private boolean inmediato = false;

    public ManejadorAdMob(Activity actividad, AdView admob, boolean inmediato) {
        this.actividad = actividad;
        this.admob = admob;
        this.inmediato = inmediato;
        alterna = (View) actividad.findViewById(R.id.ad_alterno);
        texto = (TextView) actividad.findViewById(R.id.txt_ad);
        url = (TextView) actividad.findViewById(R.id.url_ad);
        logo = (ImageView) actividad.findViewById(R.id.img_ad);
        contenedor = (RelativeLayout) actividad.findViewById(R.id.ad_contenedor);

        if (LOOKOUT1_IMG == null) {
            LOOKOUT1_IMG = actividad.getResources().getDrawable(
                    R.drawable.ic_ad_lookout);
        }
        if (LOOKOUT2_IMG == null) {
            LOOKOUT2_IMG = actividad.getResources().getDrawable(
                    R.drawable.ic_ad_lookout2);
        }
        if (LOOKOUT3_IMG == null) {
            LOOKOUT3_IMG = actividad.getResources().getDrawable(
                    R.drawable.ic_ad_lookout3);
        }
        if (LOOKOUT4_IMG == null) {
            LOOKOUT4_IMG = actividad.getResources().getDrawable(
                    R.drawable.ic_ad_lookout4);
        }

        // maxSize is the shortest of the three parallel arrays, so a random index is valid in all
        // of them even if one list grows; with the current 17 entries each it is 17.
        maxSize = Math.min(
                Math.min(textos.length, enlacesReales.length),
                enlacesVisibles.length);
        // In immediate mode the fallback is shown right away and AdMob replaces it once loaded and
        // the minimum time has passed; otherwise the fallback stays hidden until AdMob fails.
        if (inmediato) {
            contenedor.setVisibility(View.VISIBLE);
            mostrarAdAlterno();
        } else {
            alterna.setVisibility(View.GONE);
        }
        // The load starts before MinimoTiempo, so onReceiveAd may arrive first; admobCargado then
        // records it until the timer finishes.
        admob.loadAd(new AdRequest());
        try {
            new MinimoTiempo().execute();
        } catch (Exception e) {}
    }

    /**
     * Muestra el layout alterno con un texto y un enlace elegidos al azar
     */
    private void mostrarAdAlterno() {
        // The index is chosen again on each call, so the fallback text can change each time AdMob
        // fails.
        final int indice = new Random().nextInt(maxSize);
        // Entries with a null real link open Referrer; when ref_menu is blank the method retries
        // with a new random index. This relies on at least one entry having a non-null link, or it
        // would recurse without end.
        if (enlacesReales[indice] == null
                && actividad.getString(R.string.ref_menu).trim().length() < 1) {
            // Si el enlace lleva a Referrer pero R.string.ref_menu está
            // vacío, se elige otro
            mostrarAdAlterno();
        } else {
            final String msg = textos[indice];
            boolean esLookout = false;
            if (msg.equals(LOOKOUT1)) {
                esLookout = true;
                alterna.setBackgroundDrawable(LOOKOUT1_IMG);
            } else if (msg.equals(LOOKOUT2)) {
                esLookout = true;
                alterna.setBackgroundDrawable(LOOKOUT2_IMG);
            } else if (msg.equals(LOOKOUT3)) {
                esLookout = true;
                alterna.setBackgroundDrawable(LOOKOUT3_IMG);
            } else if (msg.equals(LOOKOUT4)) {
                esLookout = true;
                alterna.setBackgroundDrawable(LOOKOUT4_IMG);
            }

            // Lookout images already hold the message, so text and logo are hidden; other texts
            // need the black background set back because an earlier Lookout pick may have replaced
            // it.
            if (esLookout) {
                texto.setText("");
                logo.setVisibility(View.GONE);
            } else {
                logo.setVisibility(View.VISIBLE);
                // Fondo negro para los textos normales
                alterna.setBackgroundResource(R.drawable.ic_xml_fondo_ad_negro);
                // Se sustituye "<ADS>" por el título de la recomendación
                texto.setText(msg.replace(ADS,
                        actividad.getString(R.string.ref_title)));
            }
            url.setText(enlacesVisibles[indice]);

            // El layout entero tiene un listener
            alterna.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Sin enlace se abre Referrer; si no, se abre el
                    // enlace elegido
                    final String enlace = enlacesReales[indice];
                    try {
                        if (enlace == null) {
                            // Referrer
                            Intent i = new Intent(actividad, Referrer.class);
                            i.putExtra("la.droid.qr.uso_interno", true);
                            actividad.startActivity(i);
                        } else {
                            // Se abre el enlace elegido
                            actividad.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(enlace)));
                        }
                    } catch (Exception e) {}
                }
            });
            alterna.setFocusable(true);
            alterna.setVisibility(View.VISIBLE);
        }
    }

    public void onDismissScreen(Ad arg0) {}

    /**
     * After a received ad a later failure does not replace it, and in immediate mode the fallback
     * is already showing.
     */
    public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
        // Si se inicio en modo "Inmediato" el banner ya debe estar visible
        if (!admobCargado && !inmediato) {
            contenedor.setVisibility(View.VISIBLE);
            contenedor.setBackgroundColor(0xFF000000);
            mostrarAdAlterno();
        }
    }

    public void onLeaveApplication(Ad ad) {
        ad.stopLoading();
    }

    public void onPresentScreen(Ad ad) {}

    /**
     * Called with null from MinimoTiempo to replay a load that arrived before the wait ended, so
     * the ad argument is unused here.
     */
    public void onReceiveAd(Ad arg0) {
        admobCargado = true;
        if (admobTiempo) {
            // In immediate mode the container was already made visible in the constructor.
            if (!inmediato) {
                contenedor.setVisibility(View.VISIBLE);
                contenedor.setBackgroundColor(0xFF000000);
            }
            alterna.setFocusable(false);
            alterna.setVisibility(View.GONE);
            admob.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Espera 2,5 segundos si se ha seleccionado el parámetro "Inmediato"
     * antes de permitir que se muestre el anuncio de AdMob
     */
    private final class MinimoTiempo extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // Without immediate mode the task finishes at once, so AdMob is shown as soon as it
            // loads; the 2500 ms wait only lets the fallback stay on screen first.
            if (inmediato) {
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {}
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so changing views from onReceiveAd here is
            // allowed.
            admobTiempo = true;
            if (admobCargado) {
                onReceiveAd(null);
            }
        }
    }
}
