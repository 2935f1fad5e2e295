/*
 * Shows the list of QR code types a user can create, with the four most used types first and the
 * rest below, and opens the matching editor screen when a row is tapped. Usage counts live in the
 * app's SharedPreferences, one int per MENU_ITEM constant. getPopular and getGeneral read those
 * counts once, when MenuAdapter is built. onClick raises the tapped item's count before starting
 * its activity, so a new order appears only when the activity and its adapter are created again.
 * Back and the up arrow both go through onBackPressed, which returns to QrDroidActivity when the
 * screen was opened from the splash.
 */
package la.droid.qr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;
import java.util.List;

import la.droid.qr.comun.Util;
import la.droid.qr.view.MenuItemHolder;

public class MenuCreate extends AppCompatActivity {

	/**
	 * Each constant carries the string and drawable ids for its row. The three TITLE_ entries are
	 * section headers with 0 for icon and subtitle, and they never have a stored count.
	 */
	public enum MENU_ITEM {
		ICE(R.string.in_case_emergency, R.drawable.ic_vector_create_ice, R.string.in_case_emergency_detail, true),
		TEXT(R.string.menu_texto,R.drawable.ic_vector_create_plain, R.string.menu_desc_plain_text, true),
		BIZ(R.string.propio_perfil_menu, R.drawable.ic_vector_create_biz, R.string.propio_perfil_mensaje, true),
		WEB(R.string.menu_url,R.drawable.ic_vector_create_web, R.string.menu_desc_url, true),
		LOCAL_IMAGE(R.string.menu_image, R.drawable.ic_vector_create_local_image, R.string.menu_subtitle_local, false),
		CONTACT(R.string.menu_contacto, R.drawable.ic_vector_create_contact, R.string.menu_subtitle_contact, false),
		WIFI(R.string.wifi_network, R.drawable.ic_vector_create_wifi,R.string.wifi_network_subtitle, false),
		APP(R.string.menu_aplicacion, R.drawable.ic_vector_create_app, R.string.menu_subtitle_app, false),
		CALENDAR(R.string.menu_calendario, R.drawable.ic_vector_create_calendar, R.string.menu_desc_calendar, false),
		PAYPAL(R.string.payments, R.drawable.ic_vector_create_paypal, R.string.payments_description, false),
		PHONE(R.string.menu_numero, R.drawable.ic_vector_create_phone, R.string.menu_desc_phone, false),
		WAZE(R.string.waze_title, R.drawable.ic_vector_create_waze, R.string.waze_subtitle, false),
		GEO(R.string.menu_geo, R.drawable.ic_vector_create_geo, R.string.menu_subtitle_geo, false),
		SMS(R.string.menu_sms, R.drawable.ic_vector_create_sms, R.string.menu_desc_sms, false),
		MAIL(R.string.menu_mail, R.drawable.ic_vector_create_email, R.string.menu_desc_email, false),
		TITLE_POPULAR(R.string.popular, 0, 0, false, true),
		TITLE_GENERAL(R.string.general, 0, 0, false, true),
		TITLE_BLANK(R.string.blank, 0, 0, false, true);

		public int titleRes, iconRes, descRes;
		public boolean isTitle, defaultOn;
		MENU_ITEM(int titleRes, int iconRes, int descRes, boolean defaultOn) {
			this(titleRes, iconRes, descRes, defaultOn, false);
		}
		MENU_ITEM(int titleRes, int iconRes, int descRes, boolean defaultOn, boolean isTitle) {
			this.titleRes = titleRes;
			this.iconRes = iconRes;
			this.descRes = descRes;
			this.isTitle = isTitle;
			this.defaultOn = defaultOn;
		}

		/**
		 * The count is stored under a key built from the constant name, so renaming a constant
		 * starts its count over from its default. Only titles have iconRes 0, and readUsage and
		 * recordUsage return before reaching here for them.
		 */
		private String preferenceKey() {
			if (iconRes == 0) {
				return null;
			}
			return "MENU_ITEM_"+name();
		}

		/**
		 * Returns popularCount items (4) in enum order: each used more than the 4th-highest count,
		 * then those tied with it, ties broken by declaration order. Title entries read -1 and
		 * stay below any real count.
		 */
		public static MENU_ITEM[] getPopular(SharedPreferences preferences) {
			Integer[] useCount = new Integer[values().length];
			MENU_ITEM[] ret = new MENU_ITEM[popularCount];
			int idx = 0;
			for (MENU_ITEM i : values()) {
				useCount[idx++] = i.readUsage(preferences);
				Util.log(LOG_TAG, "getPopular - " + i.name() + ": " + i.readUsage(preferences));
			}
			// values() has 18 entries, three of them titles at -1, so after an ascending sort the
			// highest counts sit at the end and the index read next is 14.
			Arrays.sort(useCount);
			// Usage count of the popularCount-th most used item
			int min = useCount[useCount.length-popularCount];
			// Every item above min is taken; the slots left go to items tied with min.
			int ties = popularCount;
			for (Integer count : useCount) {
				if (count > min) {
					ties--;
				}
			}
			idx = 0;
			// Example: LOCAL_IMAGE used 3 times, ICE, TEXT, BIZ and WEB at their default 1, and
			// all others at 0. The sorted tail is 1,1,1,1,3, so min is 1 and ties is 3. This loop
			// takes ICE, TEXT and BIZ, skips WEB because ties is used up, then takes LOCAL_IMAGE.
			for (MENU_ITEM i : values()) {
				int usage = i.readUsage(preferences);
				// ties-- runs only when usage equals min, because || and && short-circuit. At most
				// three counts can exceed the fourth highest, and at least four reach it, so ret
				// is always filled with four items.
				if (usage > min || (usage == min && ties-- > 0)) {
					ret[idx++] = i;
				}
				if (idx == popularCount) {
					break;
				}
			}
			return ret;
		}

		/**
		 * The array size is 18 - 4 - 2 = 12, but only 11 non-title constants fall outside the four
		 * popular ones. The last slot therefore stays null, and getView shows it as TITLE_BLANK.
		 */
		public static MENU_ITEM[] getGeneral(MENU_ITEM[] popular) {
			MENU_ITEM[] ret = new MENU_ITEM[values().length - popularCount - 2];
			List<MENU_ITEM> l = Arrays.asList(popular);
			int idx = 0;
			for (MENU_ITEM i : values()) {
				if (!i.isTitle && !l.contains(i)) {
					ret[idx++] = i;
				}
				if (idx == ret.length) {
					break;
				}
			}
			return ret;
		}

		/**
		 * An item never tapped reports 1 if defaultOn and 0 otherwise. This is why ICE, TEXT, BIZ
		 * and WEB fill the popular section on first launch.
		 */
		public int readUsage(SharedPreferences preferences) {
			if (isTitle) {
				return -1;
			}
			return preferences.getInt(preferenceKey(), (defaultOn ? 1 : 0));
		}

		public void recordUsage(SharedPreferences preferences) {
			if (isTitle) {
				return;
			}
			// Stores the count plus 1 with a synchronous commit, so the first tap on a defaultOn
			// item writes 2.
			preferences.edit().putInt(preferenceKey(), readUsage(preferences) + 1).commit();
		}

		/**
		 * Sets the number of popular slots; getPopular's result length and getGeneral's array size
		 * both derive from it.
		 */
		private static int popularCount = 4;
	}
	
	private static final String LOG_TAG = "MenuCreate";
	
	private FirebaseAnalytics analytics;
	private SharedPreferences preferences;
	private ListView listView;
	/**
	 * Set from the la.droid.qr.from_splash extra in onCreate; it decides where back leads.
	 */
	private boolean fromSplash = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.notifyActivity(this);
		Util.trackScreen("MenuCreate");
		QrdLib.applyLanguage(this, false);
		Util.reportShortcut(this, Util.SHORTCUTS.CREATE);
		this.analytics = FirebaseAnalytics.getInstance(this);
		if (getIntent() != null && getIntent().getExtras() != null) {
			fromSplash = getIntent().getExtras().getBoolean("la.droid.qr.from_splash", false);
		}
		QrdLib.sessionCount = 3;
		// This must be assigned before new MenuAdapter() below, because the adapter's field
		// initializers call getPopular(preferences) during construction.
		preferences = getSharedPreferences(QrdLib.prefsName, MODE_PRIVATE);
		setContentView(R.layout.menu_list);
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		listView = (ListView)findViewById(android.R.id.list);
		listView.setAdapter(new MenuAdapter());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// The up arrow points right when the is_rtl string is "1" and left otherwise.
		getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right : R.drawable.ic_arrow_white_left);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Sends the up arrow through onBackPressed, so it follows the same from-splash rule.
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// When opened from the splash, back starts QrDroidActivity with FLAG_ACTIVITY_CLEAR_TOP,
		// which closes activities above an existing instance in the task, and then finishes this
		// one. Otherwise back behaves as usual.
		if (fromSplash) {
			Intent mainIntent = QrdLib.createIntentForClass(this, QrDroidActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		analytics.setCurrentScreen(this, "Create", null);
	}

	@Override
	public void onStart() {
		super.onStart();
		Util.notifyContext((Context) this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Util.notifyContext((Context) this);
	}


	/**
	 * Rows come in this order: TITLE_POPULAR, the popular items, TITLE_GENERAL, then the general
	 * items. Both arrays are fixed at construction, so counts recorded by taps don't reorder the
	 * list while this adapter lives.
	 */
	public class MenuAdapter extends BaseAdapter implements View.OnClickListener {

		private LayoutInflater inflater = null;

		public MenuAdapter() {
			inflater = getLayoutInflater();
		}

		/**
		 * These initializers run when the adapter is constructed and read the outer activity's
		 * preferences field.
		 */
		private MENU_ITEM popularItems[] = MENU_ITEM.getPopular(preferences);
		private MENU_ITEM generalItems[] = MENU_ITEM.getGeneral(popularItems);

		@Override
		public int getCount() {
			// Two header rows plus both arrays gives 4 + 12 + 2 = 18 rows, the last being the null
			// general slot.
			return popularItems.length + generalItems.length + 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Header rows are enabled too, and getView gives them the click listener like any
			// other row.
			return true;
		}

		/**
		 * With 4 popular items, position 0 maps to TITLE_POPULAR, 1-4 to popularItems[0-3], 5 to
		 * TITLE_GENERAL and 6-17 to generalItems[0-11].
		 */
		private MENU_ITEM itemAt(int position) {
			if (position == 0) {
				return MENU_ITEM.TITLE_POPULAR;
			} else if (popularItems.length + 1 == position) {
				return MENU_ITEM.TITLE_GENERAL;
			} else if (position <= popularItems.length) {
				return popularItems[position - 1];
			}
			return generalItems[position - popularItems.length - 2];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MENU_ITEM item = itemAt(position);
			// Unfilled slots at the end of the general list show as blank rows
			if (item == null) {
				item = MENU_ITEM.TITLE_BLANK;
			}
			// convertView is not reused. Each call inflates a fresh title or item row, and the
			// holder is read from that row's tag.
			if (item.isTitle) {
				convertView = MenuItemHolder.inflateTitle(inflater, position, item);
			} else {
				convertView = MenuItemHolder.inflateItem(inflater, position, item);
			}
			MenuItemHolder holder = (MenuItemHolder) convertView.getTag();
			holder.title.setText(item.titleRes);
			Util.log(LOG_TAG, "getView: "+position+"/"+item.name());
			if (!item.isTitle) {
				holder.icon.setImageDrawable(AppCompatResources.getDrawable(MenuCreate.this, item.iconRes));
				holder.subtitle.setText(item.descRes);
			}
			// The adapter itself handles taps, and onClick reads the item back from the row's
			// holder tag.
			convertView.setOnClickListener(this);
			return convertView;
		}

		@Override
		public void onClick(View v) {
			MenuItemHolder holder = (MenuItemHolder)v.getTag();
			// The count is recorded before launching, for every row. If the tapped item is a
			// title, recordUsage returns without writing and the switch reaches default.
			holder.item.recordUsage(preferences);
			// cat starts as LOG_TAG and each case appends a suffix, e.g. "MenuCreateWiFi". It is
			// tracked after the switch, so taps that reach default track plain "MenuCreate".
			String cat = LOG_TAG;
			Util.log(LOG_TAG, "onClick item: "+holder.item.name());
			switch (holder.item) {
				case ICE:
					cat += "ICE";
					Intent iceIntent = QrdLib.createIntentForClass(MenuCreate.this, ShowQrBizCard.class);
					iceIntent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
					iceIntent.putExtra(DeContacto.ownProfileModeExtra, true);
					// ICE differs from BIZ only by this extra; both open ShowQrBizCard in
					// own-profile mode.
					iceIntent.putExtra(ShowQrBizCard.iceExtraKey, true);
					startActivity(iceIntent);
					Util.log(LOG_TAG, "onClick ICE");
					break;

				case BIZ:
					cat += "Business";
					Intent bizIntent = QrdLib.createIntentForClass(MenuCreate.this, ShowQrBizCard.class);
					bizIntent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
					bizIntent.putExtra(DeContacto.ownProfileModeExtra, true);
					startActivity(bizIntent);
					Util.log(LOG_TAG, "onClick BIZ");
					break;

				case CONTACT:
					{
						cat += "Contact";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Contactos.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick CONTACT");
					}
					break;

				case CALENDAR:
					{
						cat += "Calendar";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, CalendarActivity.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick CALENDAR");
					}
					break;

				case TEXT:
					{
						cat += "Text";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, TextoLibre.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick TEXT");
					}
					break;

				case APP:
					{
						cat += "App";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Applications.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick APP");
					}
					break;

				case WEB:
					{
						cat += "Url";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Favoritos.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
					}
					break;

				case PHONE:
					{
						cat += "Phone";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Contactos.class);
						// PHONE, SMS and MAIL all open Contactos and differ only in which boolean
						// key is set.
						i.putExtra(Contactos.numberKey, true);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick PHONE");
					}
					break;

				case SMS:
					{
						cat += "Sms";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Contactos.class);
						i.putExtra(Contactos.smsKey, true);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick SMS");
					}
					break;

				case MAIL:
					{
						cat += "Email";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Contactos.class);
						i.putExtra(Contactos.mailKey, true);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick MAIL");
					}
					break;

				case GEO:
					cat += "Geo";
					// Any exception from building or starting the Geo intent is dropped without
					// logging, unlike WAZE below. Tracking still runs afterwards.
					try {
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Geo.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
					} catch (Exception e) {}
					Util.log(LOG_TAG, "onClick GEO");
					break;

				case WAZE:
					cat += "Waze";
					try {
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Geo.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						// Opens the same Geo screen as GEO, with EXTRA_WAZE set.
						i.putExtra(Geo.EXTRA_WAZE, true);
						startActivity(i);
					} catch (Exception e) {
						Util.logException(LOG_TAG, "onClick", e);
					}
					Util.log(LOG_TAG, "onClick WAZE");
					break;

				case WIFI:
					{
						cat += "WiFi";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, WiFi.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick WIFI");
					}
					break;

				case PAYPAL:
					{
						cat += "Payments";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, Payments.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick PAYPAL");
					}
					break;

				case LOCAL_IMAGE:
					{
						cat += "LocalImg";
						Intent i = QrdLib.createIntentForClass(MenuCreate.this, DeImagen.class);
						i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
						startActivity(i);
						Util.log(LOG_TAG, "onClick LOCAL IMG");
					}
					break;

				default:
					break;
			}
			Util.trackScreen(cat);
		}

	}
}
