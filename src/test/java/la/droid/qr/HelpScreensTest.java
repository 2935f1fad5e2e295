/*
 * Robolectric tests that click through the about, tips, settings, partner and help screens and
 * check which activity or address each click opens. The helper loaded() takes an intent that a
 * link started, checks that it targets InfoHelp, builds that screen and returns the URL its
 * WebView last loaded. Each test builds a screen, clicks a view, then reads the next started
 * intent from the shadow. A click must therefore be read before the next one queues another
 * intent.
 */
package la.droid.qr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The help screens' links go where the code sends them. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /** The page a help link opens, and the address it loads. */
    private static String loaded(Intent help) {
        // Fails straight away if the link opened some other screen.
        assertEquals(InfoHelp.class.getName(), help.getComponent().getClassName());
        InfoHelp page = Robolectric.buildActivity(InfoHelp.class, help).setup().get();
        // The shadow WebView records the last loadUrl call, which is the page the help screen
        // showed.
        return shadowOf((WebView) page.findViewById(R.id.wv_help)).getLastLoadedUrl();
    }

    @Test
    public void aboutShowsTheVersionSiteAndMailAndOpensThePrivacyAndTermsPages() throws Exception {
        // the app's start loads the remote config defaults
        QrDroidActivity main = Robolectric.buildActivity(QrDroidActivity.class).setup().get();
        // The empty loop drains every activity the first start queued, so the reads after the
        // clicks below see only those clicks' intents.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the first run's screens
        }
        // Idling lets the about views be filled in before their texts are read.
        main.showAbout();
        ShadowLooper.idleMainLooper();
        assertEquals("Version 1.0", ((TextView) main.findViewById(R.id.txt_version)).getText().toString());
        assertEquals("https://www.scanner-app.example/", ((TextView) main.findViewById(R.id.txt_website)).getText().toString());
        assertEquals("support@scanner-app.example", ((TextView) main.findViewById(R.id.txt_email)).getText().toString());
        main.findViewById(R.id.txt_privacy).performClick();
        // Each started intent is read and loaded right after its own click, before the next click
        // queues another.
        assertEquals("https://www.scanner-app.example/privacy", loaded(shadowOf(main).getNextStartedActivity()));
        main.findViewById(R.id.txt_tos).performClick();
        assertEquals("https://www.scanner-app.example/terms", loaded(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void tipsLinkToTheHistoryTheScannerAndTheSettings() {
        TipsTricks tips = Robolectric.buildActivity(TipsTricks.class).setup().get();
        ViewPager pager = tips.findViewById(R.id.vp_tips);
        // The tips pager has six pages, and the loop below visits every one.
        assertEquals(6, pager.getAdapter().getCount());
        java.util.Set<String> linked = new java.util.TreeSet<>();
        for (int page = 0; page < 6; page++) {
            // The page is set without smooth scrolling, and idling lets the pager attach it. The
            // pager also keeps neighbouring pages attached, so the same link can turn up on more
            // than one pass, and the set drops the repeats.
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
            for (int i = 0; i < pager.getChildCount(); i++) {
                View link = pager.getChildAt(i).findViewById(R.id.txt_content2);
                // Only pages whose second text has a click listener are links. The rest are
                // skipped.
                if (link.hasOnClickListeners()) {
                    link.performClick();
                    linked.add(shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
                }
            }
        }
        // Set equality requires exactly these three targets, with nothing missing or extra,
        // whatever pages they sit on.
        assertEquals(new java.util.TreeSet<>(java.util.Arrays.asList(Historial.class.getName(), QrDroidActivity.class.getName(),
                Preferencias.class.getName())), linked);
    }

    @Test
    public void theSettingsAboutEntryOpensAbout() {
        Preferencias settings = Robolectric.buildActivity(Preferencias.class).setup().get();
        // The click handler is called directly with the "pref_acerca" preference, so no preference
        // list has to be laid out.
        settings.onPreferenceClick(settings.findPreference("pref_acerca"));
        Intent opened = shadowOf(settings).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        // Finding txt_privacy shows that About inflated its own layout from the intent the
        // settings started.
        assertEquals(true, about.findViewById(R.id.txt_privacy) != null);
    }

    @Test
    public void partnersLinkToTheirStorePages() {
        PreferredPartners partners = Robolectric.buildActivity(PreferredPartners.class).setup().get();
        // Parallel arrays: link i must open the store page of package i.
        int[] links = {R.id.partner_browser, R.id.partner_mobile_browser, R.id.partner_game};
        String[] apps = {"mobi.mgeek.TunnyBrowser", "com.UCMobile.intl", "com.camelgames.fantasyland"};
        for (int i = 0; i < links.length; i++) {
            android.widget.TextView entry = partners.findViewById(links[i]);
            // A height above zero and a non-empty text show the entry is laid out and labelled,
            // not just present in the layout.
            assertEquals(true, entry.getHeight() > 0 && entry.getText().length() > 0);
            entry.performClick();
            String store = shadowOf(partners).getNextStartedActivity().getDataString();
            // Only the prefix is checked, because the value after "&referrer=" is not fixed here.
            assertEquals(true, store.startsWith("market://details?id=" + apps[i] + "&referrer="));
        }
    }

    @Test
    public void theHelpTopicsOpenTheirDetailAndItsWebPage() {
        // The help opens with PARAM_AUTOMATICO set to true.
        Intent shown = new Intent().putExtra(Ayuda.PARAM_AUTOMATICO, true);
        Ayuda help = Robolectric.buildActivity(Ayuda.class, shown).setup().get();
        ((android.widget.CheckBox) help.findViewById(R.id.chk_no_mostrar)).setChecked(true);
        // Ticking the box stores the show-help flag as false at once, under prefsName plus
        // ".mostrar_ayuda". The default of true makes the check fail if nothing was written.
        assertEquals(false, help.getSharedPreferences(QrdLib.prefsName, 0).getBoolean(QrdLib.prefsName + ".mostrar_ayuda", true));
        help.findViewById(R.id.rel_scan).performClick();
        Intent topic = shadowOf(help).getNextStartedActivity();
        // The default of -1 makes a missing topic extra fail the check.
        assertEquals(AyudaDetalle.TEMA_SCAN, topic.getIntExtra(AyudaDetalle.PARAM_TEMA, -1));
        AyudaDetalle detail = Robolectric.buildActivity(AyudaDetalle.class, topic).setup().get();
        assertEquals(detail.getString(R.string.ayuda_como_escanear), ((TextView) detail.findViewById(R.id.txt_titulo)).getText().toString());
        detail.findViewById(R.id.btn_mas).performClick();
        // The "more" button opens the topic's URL string resource as the intent's data.
        assertEquals(detail.getString(R.string.ayuda_url_scan), shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void theHistoryHelpLeadsToTheSettingsWhenTheHistoryIsOffAndTheStatsHelpToAnAddress() {
        // commit writes synchronously, so both history switches are off before the screen reads
        // them.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_historia_in", false).putBoolean("pref_historia_out", false).commit();
        HistorialAyuda history = Robolectric.buildActivity(HistorialAyuda.class).setup().get();
        View off = history.findViewById(R.id.txt_historial_deshabilitado);
        // With incoming and outgoing history both off, the disabled notice shows, and it is what
        // leads to the settings.
        assertEquals(View.VISIBLE, off.getVisibility());
        off.performClick();
        assertEquals(Preferencias.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        EstadisticasAyuda stats = Robolectric.buildActivity(EstadisticasAyuda.class).setup().get();
        stats.findViewById(R.id.txt_menu).performClick();
        // The stats help's menu link opens Favoritos.
        assertEquals(Favoritos.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
    }
}
