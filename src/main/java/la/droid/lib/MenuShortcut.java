/*
 * Lists shortcut choices and hands the picked one back to the calling activity. onItemClick maps
 * the clicked list position to a shortcut intent built by Tabs.createShortcut, or by
 * Tabs.createShortcutWithExtras when the target needs flags in a Bundle. A mapped position sets
 * RESULT_OK with that intent as the result data and finishes. Positions with no case, such as 0,
 * 3, 5 and 21, leave the activity open with no result set.
 */
package la.droid.lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import la.droid.lib.comun.AppUtil;

/**
 * Lists the available shortcuts and returns the selected one
 *
 */
public class MenuShortcut extends QrDroidLista implements OnItemClickListener {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		AppUtil.trackScreen("MenuShortcut");
		
		setContentView(LayoutIds.menu_shortcut);

		setListAdapter(new ShortcutAdapter(this));
		getListView().setOnItemClickListener(this);
		// Fast scrolling is enabled for the long list of shortcut rows.
		getListView().setFastScrollEnabled(true);


	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AppUtil.onActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppUtil.onActivityStop(this);
	}


	public void onItemClick(AdapterView<?> av, View arg1, int position, long arg3) {
		
		// Filled only by the cases that pass flags; the other cases build their intent without it.
		Bundle bundle = new Bundle();
		Intent intent;
		
    	// Case numbers are tied to row positions in the list adapter, so adding or reordering rows
    	// there means renumbering these cases.
    	switch (position) {
    	
		case 1:
			intent = Tabs.createShortcut(DeCamara.class, StringIds.shortcut_scan, DrawableIds.shortcut_scan, this, 2, true);
			break;

		case 2:
			intent = Tabs.createShortcut(ZXingScan.class, StringIds.shortcut_scan_zxing, DrawableIds.shortcut_scan, this, 2, true);
			break;

		case 4:
			intent = Tabs.createShortcut(Historial.class, StringIds.history, DrawableIds.shortcut_history, this, 2, true);
			break;

		case 6:
			// Cases 6 and 7 both open DeContacto in shortcut mode; only case 6 adds the show-card
			// flag, and the two use different icons.
			bundle.putBoolean(DeContacto.EXTRA_SHORTCUT, true);
			bundle.putBoolean(ShowQrBizCard.EXTRA_SHOW_CARD, true);
			intent = Tabs.createShortcutWithExtras(DeContacto.class, StringIds.shortcut_card, DrawableIds.shortcut_show_card, this, 2, true, bundle);
			break;

		case 7:
			bundle.putBoolean(DeContacto.EXTRA_SHORTCUT, true);
			intent = Tabs.createShortcutWithExtras(DeContacto.class, StringIds.shortcut_card, DrawableIds.shortcut_get_card, this, 2, true, bundle);
			break;

		case 8:
			intent = Tabs.createShortcut(Favoritos.class, StringIds.favorites, DrawableIds.shortcut_favorites, this, 2, true);
			break;
						
		case 9:
			intent = Tabs.createShortcut(Contactos.class, StringIds.contacts, DrawableIds.shortcut_contacts, this, 2, true);
			break;

		case 10:
			intent = Tabs.createShortcut(TextoLibre.class, StringIds.free_text, DrawableIds.shortcut_text, this, 2, true);
			break;

		case 11:
			// Geo appears twice: case 11 sets the geo-location flag, while case 19 builds a
			// landmark shortcut with no extras.
			bundle.putBoolean(Geo.EXTRA_GEO_LOCATION, true);
			intent = Tabs.createShortcutWithExtras(Geo.class, StringIds.geo_location, DrawableIds.shortcut_geo, this, 2, true, bundle);
			break;

		case 12:
			intent = Tabs.createShortcut(Payments.class, StringIds.payments, DrawableIds.shortcut_payments, this, 2, true);
			break;
			
		case 13:
			intent = Tabs.createShortcut(CalendarActivity.class, StringIds.calendar, DrawableIds.shortcut_calendar, this, 2, true);
			break;
			
		case 14:
			intent = Tabs.createShortcut(DeImagen.class, StringIds.image, DrawableIds.shortcut_image, this, 2, true);
			break;

		case 15:
			intent = Tabs.createShortcut(WiFi.class, StringIds.wifi, DrawableIds.shortcut_wifi, this, 2, true);			
			break;

		case 16:
			// Contactos backs cases 9, 16, 17 and 20; the plain contacts shortcut carries no flag,
			// and the others select SMS, email or call with one boolean extra each.
			bundle.putBoolean(Contactos.EXTRA_SMS, true);
			intent = Tabs.createShortcutWithExtras(Contactos.class, StringIds.sms, DrawableIds.shortcut_sms, this, 2, true, bundle);			
			break;
			
		case 17:
			bundle.putBoolean(Contactos.EXTRA_EMAIL, true);
			intent = Tabs.createShortcutWithExtras(Contactos.class, StringIds.email, DrawableIds.shortcut_email, this, 2, true, bundle);
			break;
			
		case 18:
			intent = Tabs.createShortcut(Applications.class, StringIds.applications, DrawableIds.shortcut_apps, this, 2, true);
			break;			

		case 19:
			intent = Tabs.createShortcut(Geo.class, StringIds.landmark, DrawableIds.shortcut_landmark, this, 2, true);
			break;	

		case 20:
			bundle.putBoolean(Contactos.EXTRA_CALL, true);
			intent = Tabs.createShortcutWithExtras(Contactos.class, StringIds.call, DrawableIds.shortcut_call, this, 2, true, bundle);			
			break;

		case 22:
			intent = Tabs.createShortcut(InboxAuthors.class, StringIds.inbox, DrawableIds.shortcut_inbox, this, 2, true);
			break;
			
		case 23:
			intent = Tabs.createShortcut(Preferencias.class, StringIds.settings, DrawableIds.shortcut_settings, this, 2, true);
			break;			
			
		case 24:
			intent = Tabs.createShortcut(LeerQr.class, StringIds.read_qr, DrawableIds.shortcut_image, this, 2, true);
			break;
			
		case 25:
			intent = Tabs.createShortcut(ManualKeyIn.class, StringIds.manual_entry, DrawableIds.shortcut_manual, this, 2, true);
			break;

		case 26:
			intent = Tabs.createShortcut(LeerImagenUrl.class, StringIds.image_url, DrawableIds.shortcut_favorites, this, 2, true);
			break;
			
		case 27:
			intent = Tabs.createShortcut(EstadisticasShort.class, StringIds.statistics, DrawableIds.shortcut_stats, this, 2, true);
			break;			
			
		case 28:
			intent = Tabs.createShortcut(XqrCodesActivity.class, StringIds.xqr_codes, DrawableIds.shortcut_xqr, this, 2, true);			
			break;

		default:
			intent = null;
			break;
    	}

    	// The shortcut intent itself becomes the result data that the caller reads in its activity
    	// result.
    	if (intent!=null) {
    		// Return with the shortcut activity
    		setResult(RESULT_OK, intent);
    		finish();
    	}
    	
	}
	
}
