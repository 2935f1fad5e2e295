/*
 * Shows a fixed list of 29 rows from which the user picks a home-screen shortcut, and returns the
 * matching shortcut Intent as this activity's result. The row layout lives only in position
 * numbers: ShortcutAdapter draws rows 0, 3, 5 and 21 as section titles and every other row as a
 * label with an icon, while onItemClick maps the same positions to a target activity, label, icon
 * and optional extras passed to Tabs.createShortcut. The adapter's positions and the click switch
 * must therefore stay in step. Choosing a shortcut row sets RESULT_OK with the Intent and closes
 * the screen; tapping a title row does nothing.
 */
package la.droid.qr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import la.droid.qr.comun.Util;

/**
 * The activity is its own list click listener, so onItemClick below receives every row tap from
 * the list built in onCreate.
 */
public class MenuShortcut extends AppCompatActivity implements ListView.OnItemClickListener{

    @Override
    protected void onCreate(Bundle avoid) {
        super.onCreate(avoid);

        // Enables vector drawables from resources in AppCompat widgets; the rows set ic_vector_*
        // icons through AppCompatImageView.setImageResource, and this must run before the layout
        // and rows are inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Util.notifyActivity(this);
        Util.trackScreen(MenuShortcut.class.getSimpleName());

        // Empezamos la interfaz
        this.setContentView(R.layout.menu_shorts);

        // The list is looked up by the platform id android.R.id.list, so the menu_shorts layout
        // has to declare its ListView with that id.
        ListView lstMenu = (ListView) this.findViewById(android.R.id.list);
        // The adapter needs no data: it builds every row from its position alone.
        ShortcutAdapter adaptador = new ShortcutAdapter();
        lstMenu.setAdapter(adaptador);
        lstMenu.setOnItemClickListener(this);
        lstMenu.setFastScrollEnabled(true);
    }

	@Override
	protected void onStart() {
		super.onStart();
		// The explicit cast picks the Context-typed signature of notifyContext at compile time,
		// and the same call is repeated in onStop.
		Util.notifyContext((Context) this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext((Context) this);
	}

    /**
     * Turns a tapped position into a shortcut Intent. Positions 1, 2, 4, 6 to 20 and 22 to 28
     * match the non-title rows drawn by getView. Each case passes the target class, a label
     * string, an icon drawable, this activity, 2 and true to Tabs.createShortcut, adding an extras
     * Bundle only where the target needs flags.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Stays null for title rows (0, 3, 5, 21) and for any position without a case, which skips
        // the result code below.
        Intent shortcut = null;

        // A fresh Bundle for each tap, so flags set for one row never leak into another; cases
        // that do not fill it call the overload without extras.
        Bundle extras = new Bundle();
        switch (position) {
            // Rows 1 and 2 open the same scanner activity and differ only in the force_camera
            // value, "Q" for row 1 and "Z" for row 2.
            case 1:
                extras.putString("la.droid.qr.force_camera", "Q");
                shortcut = Tabs.createShortcut(QrDroidActivity.class,
                        R.string.scan_shortcut_zapper, R.drawable.icon_camera,
                        this, 2,
                        true, extras);
                break;
            case 2:
                extras.putString("la.droid.qr.force_camera", "Z");
                shortcut = Tabs.createShortcut(QrDroidActivity.class,
                        R.string.scan_shortcut_zxing, R.drawable.icon_camera,
                        this, 2,
                        true, extras);
                break;
            case 4:
                shortcut = Tabs.createShortcut(Historial.class,
                        R.string.menu_historial, R.drawable.icon_history,
                        this, 2,
                        true);
                break;
            // Rows 6 and 7 both open DeContacto in own-profile mode; row 6 also sets the ICE flag,
            // so it uses the emergency label and icon.
            case 6:
                extras.putBoolean(DeContacto.ownProfileModeExtra, true);
                extras.putBoolean(ShowQrBizCard.iceExtraKey, true);
                shortcut = Tabs.createShortcut(DeContacto.class,
                        R.string.in_case_emergency, R.drawable.icon_ice,
                        this, 2,
                        true, extras);
                break;
            case 7:
                extras.putBoolean(DeContacto.ownProfileModeExtra, true);
                shortcut = Tabs.createShortcut(DeContacto.class,
                        R.string.propio_perfil_menu, R.drawable.icon_bizcard,
                        this, 2,
                        true, extras);
                break;
            case 8:
                shortcut = Tabs.createShortcut(Favoritos.class,
                        R.string.menu_url, R.drawable.icon_browser,
                        this, 2,
                        true);
                break;
            case 9:
                shortcut = Tabs.createShortcut(Contactos.class,
                        R.string.menu_contacto, R.drawable.icon_profile,
                        this, 2,
                        true);
                break;
            case 10:
                shortcut = Tabs.createShortcut(TextoLibre.class,
                        R.string.menu_texto, R.drawable.icon_plaintext,
                        this, 2,
                        true);
                break;
            case 11:
                // Row 11 and row 19 both target Geo; only row 11 sets EXTRA_WAZE, with the Waze
                // label and icon.
                extras.putBoolean(Geo.EXTRA_WAZE, true);
                shortcut = Tabs.createShortcut(Geo.class,
                        R.string.waze_title, R.drawable.icon_waze,
                        this, 2,
                        true, extras);
                break;
            case 12:
                shortcut = Tabs.createShortcut(Payments.class,
                        R.string.payments, R.drawable.icon_paypal,
                        this, 2,
                        true);
                break;
            case 13:
                shortcut = Tabs.createShortcut(CalendarActivity.class,
                        R.string.menu_calendario, R.drawable.icon_calendar,
                        this, 2,
                        true);
                break;
            case 14:
                shortcut = Tabs.createShortcut(DeImagen.class,
                        R.string.menu_image, R.drawable.icon_gallery,
                        this, 2,
                        true);
                break;
            case 15:
                shortcut = Tabs.createShortcut(WiFi.class,
                        R.string.wifi_network, R.drawable.icon_wifi,
                        this, 2,
                        true);
                break;
            case 16:
                // Rows 9, 16, 17 and 20 all open Contactos: row 9 with no extras, and the others
                // with numberKey, smsKey or mailKey set to true.
                extras.putBoolean(Contactos.numberKey, true);
                shortcut = Tabs.createShortcut(Contactos.class,
                        R.string.menu_numero, R.drawable.icon_phone,
                        this, 2,
                        true, extras);
                break;
            case 17:
                extras.putBoolean(Contactos.smsKey, true);
                shortcut = Tabs.createShortcut(Contactos.class,
                        R.string.menu_sms, R.drawable.icon_sms,
                        this, 2,
                        true, extras);
                break;
            case 18:
                shortcut = Tabs.createShortcut(Applications.class,
                        R.string.menu_aplicacion, R.drawable.icon_app,
                        this, 2,
                        true);
                break;
            case 19:
                shortcut = Tabs.createShortcut(Geo.class,
                        R.string.menu_geo, R.drawable.icon_map,
                        this, 2,
                        true);
                break;
            case 20:
                extras.putBoolean(Contactos.mailKey, true);
                shortcut = Tabs.createShortcut(Contactos.class,
                        R.string.menu_email, R.drawable.icon_email,
                        this, 2,
                        true, extras);
                break;
            case 22:
                shortcut = Tabs.createShortcut(InboxAuthors.class,
                        R.string.zapper_inbox, R.drawable.icon_inbox,
                        this, 2,
                        true);
                break;
            case 23:
                shortcut = Tabs.createShortcut(Preferencias.class,
                        R.string.pref_titulo, R.drawable.icon_settings,
                        this, 2,
                        true);
                break;
            case 24:
                // Row 24 opens the scanner activity with the leer_qr flag, under the
                // app_name_guardada label, while the list shows this row as menu_deco_estatica.
                extras.putBoolean("la.droid.qr.send.leer_qr", true);
                shortcut = Tabs.createShortcut(QrDroidActivity.class,
                        R.string.app_name_guardada, R.drawable.icon_gallery,
                        this, 2,
                        true, extras);
                break;
            case 25:
                shortcut = Tabs.createShortcut(ManualKeyIn.class,
                        R.string.manual_menu, R.drawable.icon_keyin,
                        this, 2,
                        true);
                break;
            case 26:
                shortcut = Tabs.createShortcut(LeerImagenUrl.class,
                        R.string.menu_simple_decode_url, R.drawable.icon_browser,
                        this, 2,
                        true);
                break;
            case 27:
                shortcut = Tabs.createShortcut(EstadisticasShort.class,
                        R.string.menu_stats, R.drawable.icon_qrai,
                        this, 2,
                        true);
                break;
            case 28:
                shortcut = Tabs.createShortcut(XqrCodesActivity.class,
                        R.string.xqr_title, R.drawable.icon_xqr,
                        this, 2,
                        true);
                break;
        }

        // The Intent goes back to whoever started this activity for a result, and the screen
        // closes; a null shortcut leaves the list open for another pick.
        if(shortcut != null) {
            setResult(RESULT_OK, shortcut);
            finish();
        }

    }

    /**
     * Inner (non-static) adapter so it can use the activity's getLayoutInflater, getString and
     * setTitle.
     */
    public class ShortcutAdapter extends BaseAdapter{
        private LayoutInflater inflador = null;

        public ShortcutAdapter(){
            inflador = getLayoutInflater();
        }

        /**
         * There is no backing data, so the item and its id are both just the position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        /**
         * These four positions are the section headers; the click switch has no case for them, and
         * getView's title switch lists the same four.
         */
        private boolean isTitlePosition(int pos){
            return pos == 0 || pos == 3 || pos == 5 || pos == 21;
        }

        /**
         * Returning true keeps title rows clickable as well, and their taps fall through
         * onItemClick with a null shortcut.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Builds either a title row or a shortcut row for a position, reusing convertView only
         * when it was made for the same kind of row. The kind is stored in the view's Boolean tag:
         * true for a title, false for a shortcut.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {

            View item;
            boolean esTitulo = this.isTitlePosition(pos);

            if(esTitulo){
                // Las vistas se reciclan solo entre filas del mismo tipo (marcado en el tag)
                if (convertView == null || (!(Boolean) convertView.getTag()))
                    item = inflador.inflate(R.layout.title_bar_mini, null);
                else
                    item = convertView;

                // Stays 0 only if a position outside the four title cases reached here, which
                // isTitlePosition prevents.
                int posibleIdString = 0;
                switch (pos){
                    case 0: posibleIdString = R.string.tab_menu_scan; break;
                    case 3: posibleIdString = R.string.menu_historial; break;
                    case 5: posibleIdString = R.string.tab_menu_create; break;
                    case 21: posibleIdString = R.string.tab_menu_more; break;
                }
                TextView nombCat = (TextView) item.findViewById(R.id.txt_titlebar);
                nombCat.setText(posibleIdString);

                // Runs whenever a title row is bound, so the activity title follows the last
                // header drawn; for example, scrolling down to row 21 sets it to tab_menu_more.
                MenuShortcut.this.setTitle(posibleIdString);

                // The tag must be set on every returned view, because the Boolean cast in the
                // reuse checks reads it back unconditionally.
                item.setTag(true);
            }else{
                // The inverse of the title check: a recycled view tagged true is a title layout
                // and cannot be reused for a shortcut row.
                if (convertView == null || ((Boolean) convertView.getTag()))
                    item = inflador.inflate(R.layout.shorturl, null);
                else
                    item = convertView;


                // Defaults for a position with no case: an empty label and no icon.
                int icoId = 0;
                String label = "";

                // The list icons are the ic_launch_* and ic_vector_* drawables, while onItemClick
                // gives the shortcut itself the icon_* drawables. Any exception while resolving
                // the strings is swallowed, which leaves the defaults above.
                try {
                    switch (pos) {
                        case 1:
                            label = getString(R.string.scan_shortcut_zapper);
                            icoId = R.drawable.ic_launch_camara;
                            break;
                        case 2:
                            label = getString(R.string.scan_shortcut_zxing);
                            icoId = R.drawable.ic_launch_camara;
                            break;
                        case 4:
                            label = getString(R.string.menu_historial);
                            icoId = R.drawable.ic_launch_reloj;
                            break;
                        case 6:
                            label = getString(R.string.in_case_emergency);
                            icoId = R.drawable.ic_vector_create_ice;
                            break;
                        case 7:
                            label = getString(R.string.propio_perfil_menu);
                            icoId = R.drawable.ic_vector_create_biz;
                            break;
                        case 8:
                            label = getString(R.string.menu_url);
                            icoId = R.drawable.ic_vector_create_web;
                            break;
                        case 9:
                            label = getString(R.string.menu_contacto);
                            icoId = R.drawable.ic_vector_create_contact;
                            break;
                        case 10:
                            label = getString(R.string.menu_texto);
                            icoId = R.drawable.ic_vector_create_plain;
                            break;
                        case 11:
                            label = getString(R.string.waze_title);
                            icoId = R.drawable.ic_vector_create_waze;
                            break;
                        case 12:
                            label = getString(R.string.payments);
                            icoId = R.drawable.ic_vector_create_paypal;
                            break;
                        case 13:
                            label = getString(R.string.menu_calendario);
                            icoId = R.drawable.ic_vector_create_calendar;
                            break;
                        case 14:
                            label = getString(R.string.menu_image);
                            icoId = R.drawable.ic_vector_create_local_image;
                            break;
                        case 15:
                            label = getString(R.string.wifi_network);
                            icoId = R.drawable.ic_vector_create_wifi;
                            break;
                        case 16:
                            label = getString(R.string.menu_numero);
                            icoId = R.drawable.ic_vector_create_phone;
                            break;
                        case 17:
                            label = getString(R.string.menu_sms);
                            icoId = R.drawable.ic_vector_create_sms;
                            break;
                        case 18:
                            label = getString(R.string.menu_aplicacion);
                            icoId = R.drawable.ic_vector_create_app;
                            break;
                        case 19:
                            label = getString(R.string.menu_geo);
                            icoId = R.drawable.ic_vector_create_geo;
                            break;
                        case 20:
                            label = getString(R.string.menu_email);
                            icoId = R.drawable.ic_vector_create_email;
                            break;
                        case 22:
                            label = getString(R.string.zapper_inbox);
                            icoId = R.drawable.ic_launch_inbox;
                            break;
                        case 23:
                            label = getString(R.string.pref_titulo);
                            icoId = R.drawable.ic_launch_configuracion;
                            break;
                        case 24:
                            label = getString(R.string.menu_deco_estatica);
                            icoId = R.drawable.ic_launch_galeria;
                            break;
                        case 25:
                            label = getString(R.string.manual_menu);
                            icoId = R.drawable.ic_launch_manual;
                            break;
                        case 26:
                            label = getString(R.string.menu_simple_decode_url);
                            icoId = R.drawable.ic_launch_browser;
                            break;
                        case 27:
                            label = getString(R.string.menu_stats);
                            icoId = R.drawable.ic_launch_estadisticas;
                            break;
                        case 28:
                            label = getString(R.string.xqr_title);
                            icoId = R.drawable.ic_launch_xqr;
                            break;
                    }
                }catch (Exception ex){}

                TextView nombre = (TextView) item.findViewById(R.id.txt_nombre);
                nombre.setText(label);

                // The image is set only when a case supplied an icon, so a 0 id never reaches
                // setImageResource.
                if(icoId != 0) {
                    AppCompatImageView ico = (AppCompatImageView) item.findViewById(R.id.img_short);
                    ico.setImageResource(icoId);
                }
                // Marks the view as a shortcut row for the reuse check on the next getView call.
                item.setTag(false);
            }

            return item;
        }

        /**
         * Positions 0 to 28: four title rows plus 25 shortcut rows. It must cover the highest case
         * in both switches, 28.
         */
        public int getCount() {
            return 29;
        }
    }

}
