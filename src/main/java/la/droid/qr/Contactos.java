package la.droid.qr;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;

/**
 * Activity para importar en QR el contenido de un contacto del Agenda.<br>
 * Bien el contacto completo o solo uno de sus datos
 *
 */
public class Contactos extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private static Drawable favouriteIcon;
	/**
	 * Column order matters: rows are read by column name from this projection, and STARRED is used
	 * for sorting.
	 */
	static final String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED};

	private int mode = 0;
	/**
	 * Static so the value lasts into a new instance started by a search intent.
	 */
	public static int listMode = 0; // 0 - Contact list, 1 - Phones, 2 - SMS, 3 - Mails
	private String searchQuery = "";
	private ListView listView;
	public static final String dataKey = QrdLib.getPackagePrefix() + ".dato";
	public static final String numberKey = QrdLib.getPackagePrefix() + ".numero";
	public static final String smsKey = QrdLib.getPackagePrefix() + ".sms";
	public static final String mailKey = QrdLib.getPackagePrefix() + ".mail";

	//Analytics
	private FirebaseAnalytics analytics;
	// Progress Dialog
	private ProgressDialog progressDialog;

	//Times the contacts permission was denied
	private static final String contactsPermissionKey = QrdLib.getPackagePrefix() + ".contactos_numpermissions";
	//Search view
	private static boolean backFromSearch = false;
	private MenuItem searchItem;

	//Self contact
	private int selectedIndex = -1;
	private boolean fromBizCard = false;

	//Title of the screen
	private int titleRes;

	//Permission manager
	private PermissionManager permissionManager;
	private SharedPreferences prefs;
	private boolean listLoaded = false;

	//AsyncTask
	private LoadContactsTask loadTask;

	/**
	 * Al iniciarse el Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Analytics
		analytics = FirebaseAnalytics.getInstance(this);

		Util.notifyActivity(this);

		//Set the language
		QrdLib.applyLanguage(this, false);

		//Load preferences
		QrdLib.loadPreferences(this);

		//Instantiate vector icon loader
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		//Check intent params
		final Intent params = getIntent();
		titleRes = R.string.menu_contacto;
		if (params != null && params.getExtras() != null) {
			fromBizCard = getIntent().getExtras().getBoolean(ShowQrBizCard.iceExtraKey, false);
			selectedIndex = params.getExtras().getInt(DeContacto.ownProfileNumberExtra, -1);
			if (selectedIndex >= 0) {
				if (fromBizCard) {
					titleRes = R.string.in_case_emergency;
				} else {
					titleRes = R.string.propio_perfil_menu;
				}
			}
			// These flags are checked in order, so if several are set, phone wins over SMS and SMS
			// over mail. The mode's title also replaces any own-profile title set above.
			if (params.getExtras().getBoolean(numberKey)) {
				mode = 1;
				titleRes = R.string.menu_numero;
			} else if (params.getExtras().getBoolean(smsKey)) {
				mode = 2;
				titleRes = R.string.menu_sms;
			} else if (params.getExtras().getBoolean(mailKey)) {
				mode = 3;
				titleRes = R.string.menu_mail;
			}
		}

		//Saltar la lista de contactos si esta desactivada
		if (Util.isContactsDisabled()) {
			//Continuar en la siguiente activity
			this.startNextActivity(false);
			return;
		}
		prefs = this.getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);
		permissionManager = new PermissionManager(this);
		if (!permissionManager.hasPermission(PermissionManager.Permissions.CONTACTS)) {
			// (Solo si el usuario no ha denegado dos veces el permiso)
			if (prefs.getInt(Contactos.contactsPermissionKey, 0) < 2) {
				// lo pedimos
				permissionManager.requestPermission(PermissionManager.Permissions.CONTACTS, false);
			} else {
				//Continuar en la siguiente activity
				this.startNextActivity(false);
			}
		} else {
			//Load contact list
			loadList(params);
		}
	}

	/**
	 * Process the command to load the contacts list
	 *
	 * @param params the intent params
	 */
	@Override
	protected void onNewIntent(Intent params) {
		loadList(params);
	}

	/**
	 * Muestra la lista de contactos
	 *
	 * @param params Intent que inicia el activity
	 */
	private void loadList(Intent params) {
		Util.trackScreen("ContactsList");

		//set the view
		setContentView(R.layout.lista_ads);
		listView = findViewById(android.R.id.list);
		//Footer
		View headerView = getLayoutInflater().inflate(R.layout.list_view_foot, null);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//do nothing
			}
		});
		listView.addFooterView(headerView);
		//Show the back arrow
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right : R.drawable.ic_arrow_white_left);

		//Favourite icon
		favouriteIcon = AppCompatResources.getDrawable(this, R.drawable.ic_vector_favourite);

		//Reset the internal use and own profile extras
		Bundle extras = params.getExtras();
		if (extras != null) {
			extras.putBoolean(ZXingScan.EXTRA_INTERNAL_USE, false);
			extras.putInt(DeContacto.ownProfileNumberExtra, -1);
		}

		//New code button
		FloatingActionButton newPassButton = findViewById(R.id.btn_new_contact);
		newPassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Contactos.this.startNextActivity(false);
			}
		});

		//Look for extras
		if (Intent.ACTION_SEARCH.equals(params.getAction())) {
			searchQuery = params.getStringExtra(SearchManager.QUERY);
			if (searchQuery == null) {
				searchQuery = "";
			}
			//Remove the LIKE wildcard
			searchQuery = searchQuery.replace("%", "");

			if ("0".equals(getString(R.string.POSFIJO))) {
				setTitle(getString(R.string.buscar_contacto_titulo) + " '" + searchQuery + "'");
			} else {
				setTitle("'" + searchQuery + "' " + getString(R.string.buscar_contacto_titulo));
			}
			// A search intent has no mode extras, so the list mode kept in the static field from
			// the last non-search launch is reused.
			this.mode = Contactos.listMode;
		} else {
			// Remembered so a later search intent, which may start a new instance, keeps the same
			// phone/SMS/mail mode.
			listMode = mode;
			if (titleRes != 0) {
				setTitle(titleRes);
			}
		}
		if (mode != 0) {
			switch (mode) {
				case 1:
				case 2:
				case 3:
					break;
			}
		}

		//Mostrar la imagen de progreso mientras se carga la lista de contactos
		progressDialog = ProgressDialog.show(
				Contactos.this,
				"",
				getString(R.string.cargando_contactos),
				true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					//Cancel task.
					Contactos.this.loadTask.cancel(true);
				} catch (Exception ignored) {
				} finally {
					//tambien cerrar la actividad
					Contactos.this.finish();
				}
			}
		});
		progressDialog.show();

		//Cargar la lista de contactos
		try {
			loadTask = new LoadContactsTask();
			Util.executeTask(loadTask, new Integer[]{0});
		} catch (Exception ex) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignore) {
			}
		}
		// Set even when starting the task failed, so onResume does not try to load again.
		listLoaded = true;
	}

	/**
	 * Create action menu
	 *
	 * @param menu the menu object
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contacts_menu, menu);

		//Search item
		searchItem = menu.findItem(R.id.action_search);
		if (searchItem != null) {
			SearchView searchView = (SearchView) searchItem.getActionView();
			// Configure the search info
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		}
		return true;
	}

	/**
	 * Override the up navigation
	 *
	 * @return true
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Result of requesting permissions
	 *
	 * @param requestCode  the request code
	 * @param permissions  the permission
	 * @param grantResults the grant result
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		//handle result
		permissionManager.handlePermissionResult(requestCode, permissions, grantResults);
		Boolean result = PermissionManager.getGrantResult(PermissionManager.Permissions.CONTACTS, permissions, grantResults);
		if (result != null) {
			if (result) {
				//continue
				loadList(getIntent());
			} else {
				//increment the time the user denied the permissions.
				prefs.edit().putInt(Contactos.contactsPermissionKey, prefs.getInt(Contactos.contactsPermissionKey, 0) + 1).commit();
				//continue next activity
				startNextActivity(false);
			}
		}
	}

	/**
	 * Cargar la foto del contacto especificado
	 *
	 * @param contactId id del contacto
	 * @return imagen del contacto o null si no tiene
	 */
	private Bitmap loadPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = this.getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Contacts without a photo return no row or a null blob, which gives null and the
			// default image.
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Cargar los email del contacto especificado
	 *
	 * @param contactId id del contacto
	 * @return cadena con todos los mail encontrados
	 */
	private String getEmails(long contactId) {
		Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[]{Long.toString(contactId)}, null);
		String mails = "";
		// The cursor is used without a null check, so a null result from the provider throws here.
		// Values are joined with ", " and later split on ",".
		while (cur.moveToNext()) {
			if (mails.length() != 0) {
				mails += ", ";
			}
			mails += cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		if (cur != null) {
			cur.close();
		}
		return mails;
	}

	/**
	 * Cargar los numeros de telefono del contacto especificado
	 *
	 * @param contactId id del contacto
	 * @return cadena con todos los telefonos encontrados
	 */
	private String getPhones(long contactId) {
		Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{Long.toString(contactId)}, null);
		String phones = "";
		// Same joining as getEmails. A single number has no comma, so it is opened directly
		// without a popup.
		while (cur.moveToNext()) {
			if (phones.length() != 0) {
				phones += ", ";
			}
			phones += cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		}
		if (cur != null) {
			cur.close();
		}
		return phones;
	}

	/*
	 * Contact holder
	 */
	static final class ContactViewHolder {
		public CharSequence name;
		public CharSequence initial = "";
		public ImageView photoView;
		public TextView nameView;
		public TextView initialView;
		public long contactId;
		public ImageView starredView;
	}

	/*
	 * Adapter for the list of contacts
	 */
	private final class ContactsAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private String[][] rows;
		private Bitmap defaultPhoto;

		//Constructor
		public ContactsAdapter(Context context, String[][] rows) {
			inflater = LayoutInflater.from(context);
			this.rows = rows;
			defaultPhoto = Util.getDrawableBitmap(Contactos.this, R.drawable.ic_vector_no_contact);
		}

		/**
		 * The number of items in the list is determined by the number of data
		 * in our array.
		 *
		 * @return The number of rows in the list
		 */
		@Override
		public int getCount() {
			return rows.length;
		}

		/**
		 * The item is its own position
		 *
		 * @param i The index of the item at which to retrieve data.
		 * @return The position
		 */
		@Override
		public Object getItem(int i) {
			return i;
		}

		/**
		 * Obtener el id del item en la posicion especificada
		 *
		 * @param i row position
		 * @return position
		 */
		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Get the item view
		 *
		 * @param position    position in the list
		 * @param convertView convert view
		 * @param parent      parent view
		 * @return the created view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//The view
			ContactViewHolder holder;

			//Recycle
			if (convertView == null) {
				// Rows are recycled by ListView; the holder set as the tag is also read by
				// onItemClick.
				convertView = inflater.inflate(R.layout.contactos, null);
				// cache view fields into the holder
				holder = new ContactViewHolder();
				holder.nameView = convertView.findViewById(R.id.txt_nombre);
				holder.starredView = convertView.findViewById(R.id.starred);
				holder.initialView = convertView.findViewById(R.id.txt_initial);
				holder.photoView = convertView.findViewById(R.id.img_contacto);
				// associate the holder with the view for later lookup
				convertView.setTag(holder);
			} else {
				// view already defined, retrieve view holder
				holder = (ContactViewHolder) convertView.getTag();
			}

			String[] row = rows[position];

			//Bind the name
			holder.name = row[1];
			// Column 3 is the letter header, which is null for every row except the first of each
			// letter. Column 0 is "1" only for the first favourite.
			holder.initial = row[3];
			holder.nameView.setText(holder.name);
			if ("1".equals(row[0])) {
				holder.starredView.setImageDrawable(favouriteIcon);
				holder.initialView.setText("");
			} else {
				holder.starredView.setImageDrawable(null);
				if (holder.initial == null) {
					holder.initialView.setText("");
				} else {
					holder.initialView.setText(holder.initial);
				}
			}

			//Load the photo
			Bitmap bm = null;
			try {
				// If the id does not parse or the photo query fails, the default image is used. A
				// failed parse also leaves contactId from the recycled view.
				holder.contactId = Long.valueOf(row[2]);
				bm = loadPhoto(holder.contactId);
			} catch (Exception ignore) {
			}

			//Bind the photo
			if (bm == null) {
				bm = defaultPhoto;
			}
			holder.photoView.setImageBitmap(bm);

			//Return the view
			return convertView;
		}
	}

	/*
	 * Asynctask para cargar la lista de contactos
	 */
	private class LoadContactsTask extends AsyncTask<Integer, Integer, String[][]> {

		private int matchCount = 0;


		//Load contacts on task thread
		protected String[][] loadContacts(Integer... progress) {

			//The contact rows
			String[][] contacts;

			//The cursor to read contacts
			Cursor cursor = null;
			try {
				//Where filter
				//-------------
				String where;
				if (searchQuery.length() > 0) {
					//Only load contacts with phone matching the search
					where = ContactsContract.Data.DISPLAY_NAME_PRIMARY + " NOTNULL AND " +
							ContactsContract.Data.HAS_PHONE_NUMBER +
							"=1 AND " + ContactsContract.Data.DISPLAY_NAME_PRIMARY + " LIKE '%" + searchQuery.replace("'", "''") + "%'";
				} else {
					//Only load contacts with phone and a non blank name
					where = ContactsContract.Data.DISPLAY_NAME_PRIMARY + " NOTNULL AND " +
							ContactsContract.Data.HAS_PHONE_NUMBER +
							"=1" +
							" AND " + ContactsContract.Data.DISPLAY_NAME_PRIMARY + " != ''" +
							" AND " + ContactsContract.Data.DISPLAY_NAME_PRIMARY + " != ' '";
				}

				//Query the contacts
				cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
						projection,
						where,
						null,
						ContactsContract.Contacts.STARRED + " DESC, " +
								ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

				//Create the array
				if (cursor != null && !(searchQuery.length() > 0 && cursor.getCount() == 0)) {
					// Sized to the full cursor count before any filtering; in mode 3, rows for
					// contacts without email are never filled, so only the first matchCount rows
					// hold data and the rest stay null.
					contacts = new String[cursor.getCount()][4];

					boolean hasFavourite = false;
					List<String> initials = new ArrayList<>();
					int count = 0;
					while (cursor.moveToNext()) {
						long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
						if (mode == 3 && !hasEmail(contactId)) {
							continue;
						}
						if (mode == 3) {
							//count contacts with email
							matchCount++;
						}

						boolean isFavourite = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.STARRED)) != 0;
						// Only the first starred contact gets the favourite marker. The query
						// sorts starred contacts first, so this marks the top of the favourites
						// block.
						if (!hasFavourite && isFavourite) {
							hasFavourite = true;
							contacts[count][0] = "1";
						} else {
							contacts[count][0] = "0";
						}

						String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						// Starred contacts never get an initial, and a letter is only set on the
						// first non-starred name that starts with it. Names are sorted by
						// DISPLAY_NAME, so this shows one letter header per group.
						if (!(isFavourite) &&
								(contactName != null && (contactName.trim().length() > 0))) {
							// NFD splits accented letters into base letter plus combining mark, so
							// "Élodie" and "Eva" share the initial "E".
							String initial = Normalizer.normalize(contactName, Normalizer.Form.NFD);
							initial = initial.toUpperCase().substring(0, 1);
							if (!initials.contains(initial)) {
								contacts[count][3] = initial;
								initials.add(initial);
							}
						}
						contacts[count][1] = contactName;
						contacts[count][2] = String.valueOf(contactId);

						count++;
					}
					//return
					cursor.close();

				} else {
					//Clean and return
					if (cursor != null) {
						cursor.close();
					}
					contacts = null;
				}
			} catch (Throwable ignore) {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Throwable ignore2) {
					}
				}
				contacts = null;
			}
			return contacts;
		}

		//Load contacts on background
		@Override
		protected String[][] doInBackground(final Integer... progress) {
			return loadContacts(progress);
		}

		//Show the list of contacts on main thread
		@Override
		protected void onPostExecute(String[][] result) {
			try {
				//Quitar el dialogo de progreso
				try {
					progressDialog.dismiss();
				} catch (Exception ignored) {
				}

				//Sin busqueda y sin contactos
				if (searchQuery.length() == 0) {
					//Mensaje a mostrar
					int noContacos = R.string.no_contacts;
					boolean noResults = (result == null || result.length == 0);
					// In mode 3 the array length still counts contacts without email, so
					// matchCount decides whether there are results.
					if (mode == 3 && matchCount == 0) {
						noResults = true;
						noContacos = R.string.no_contacts_email;
					}
					if (noResults) {
						Util.showToast(Contactos.this, noContacos, Toast.LENGTH_LONG);
						Contactos.this.startNextActivity(false);
						return;
					}
				}

				//Show the list or dismiss the activity.
				if (result != null) {
					if (mode == 3) {
						// finish() does not stop this method, so the adapter below is still set on
						// a finishing activity.
						if (matchCount == 0 && searchQuery.length() > 0) {
							if ("0".equals(getString(R.string.POSFIJO))) {
								Util.showToast(Contactos.this, getString(R.string.buscar_contacto_no) + " '" + searchQuery + "'", Toast.LENGTH_LONG);
							} else {
								Util.showToast(Contactos.this, "'" + searchQuery + "' " + getString(R.string.buscar_contacto_no), Toast.LENGTH_LONG);
							}
							Contactos.this.finish();
						}
						//resize the array
						if (result.length != matchCount) {
							// Keeps only the first matchCount rows, the ones filled for contacts
							// with email; e.g. 40 rows queried and 12 with email gives a 12-row
							// array. Each row is replaced by the original 4-element array, so the
							// inner size 3 is never used.
							String[][] result2 = new String[matchCount][3];
							for (int i = 0; i < matchCount; i++) {
								result2[i] = result[i];
							}
							result = result2;
						}
					}
					ContactsAdapter adapter = new ContactsAdapter(Contactos.this, result);
					listView.setAdapter(adapter);
					listView.setFastScrollEnabled(true);
					listView.setOnItemClickListener(Contactos.this);
					return;
				}

				//User searching, no results.
				if ("0".equals(getString(R.string.POSFIJO))) {
					Util.showToast(Contactos.this, getString(R.string.buscar_contacto_no) + " '" + searchQuery + "'", Toast.LENGTH_LONG);
				} else {
					Util.showToast(Contactos.this, "'" + searchQuery + "' " + getString(R.string.buscar_contacto_no), Toast.LENGTH_LONG);
				}
			} catch (Exception ex) {
				Util.logException("Contactos", "LoadContacts: Post", ex);
				return;
			}
			try {
				Contactos.this.finish();
			} catch (Exception ignored) {
			}
		}

		/**
		 * Check if a contact has email
		 *
		 * @param contactId the contact id
		 * @return has it or not
		 */
		private boolean hasEmail(long contactId) {
			Cursor cur = Contactos.this.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[]{Long.toString(contactId)}, null);
			int count = cur.getCount();
			cur.close();
			return count > 0;
		}
	}

	/**
	 * Cuando se hace clic con el dedo en uno de los items de la lista
	 *
	 * @param adapter  Adapter view
	 * @param view     View through interaction occurs
	 * @param position Index in the adapter list
	 * @param id       Id
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		//Control
		if (view == null) {
			return;
		}
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		if (holder == null) {
			return;
		}

		if (mode == 0) {
			//Go to contact
			Intent intent = QrdLib.createIntentForClass(getApplicationContext(), DeContacto.class);
			intent.putExtra(DeContacto.contactIdExtra, holder.contactId);
			intent.putExtra(DeContacto.contactNameExtra, holder.name);

			//Ownership
			if (selectedIndex >= 0) {
				intent.putExtra(DeContacto.ownProfileNumberExtra, selectedIndex);
				intent.putExtra(DeContacto.ownProfileModeExtra, true);
				intent.putExtra(ShowQrBizCard.iceExtraKey, fromBizCard);
				intent.putExtra(DeContacto.ownProfileEditExtra, true);
				this.finish();
			}

			//Start activity
			startActivity(intent);
		} else {
			String values;
			if (3 == mode) {
				values = getEmails(holder.contactId);
				// A comma means more than one address, so the user picks one from a popup; with
				// none, an empty string is passed on.
				if (values.contains(",")) {
					showPopupMenu(view, values, R.drawable.ic_quick_correo);
				} else {
					openWithValue(values);
				}
			} else {
				//get telephones
				values = getPhones(holder.contactId);
				if (values.contains(",")) {
					showPopupMenu(view, values, R.drawable.ic_quick_telefono);
				} else {
					openWithValue(values);
				}
			}
		}
	}

	/**
	 * Show the list of values for a given contact
	 *
	 * @param anchor clicked view
	 * @param values values found
	 * @param icon   phone/mail icon
	 */
	private void showPopupMenu(final View anchor, String values, int icon) {
		getResources().getDrawable(icon);
		anchor.setBackgroundResource(R.drawable.ic_xml_fondo_row);
		PopupMenu popup = new PopupMenu(Contactos.this, anchor);
		int order = 0;
		// Splitting on "," keeps the leading space after each ", " separator in every value after
		// the first.
		String[] array = values.split(",");
		for (final String value : array) {
			// Group, id and order all use the index, so items show in the order they were stored.
			MenuItem item = popup.getMenu().add(order, order, order, value);
			// Setup the click listener for the menu item
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					Contactos.this.openWithValue(value);
					return true;
				}
			});
			order++;
		}
		popup.setGravity(Gravity.CENTER);
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				anchor.setBackgroundResource(R.drawable.transparent);
			}
		});
		popup.show();
	}

	/**
	 * With false this screen also finishes, so back does not return to an empty or skipped list.
	 */
	private void startNextActivity(boolean showIntershitial) {
		if (1 == mode) {
			//Launch layout
			Intent intent = QrdLib.createIntentForClass(getApplicationContext(), TextoLibre.class);
			intent.putExtra(TextoLibre.TIPO_DATO_KEY, "tel:");
			intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			startActivity(intent);

		} else if (2 == mode) {
			//Launch layout
			Intent intent = QrdLib.createIntentForClass(getApplication(), Sms.class);
			intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			startActivity(intent);

		} else if (3 == mode) {
			//Launch layout
			Intent intent = QrdLib.createIntentForClass(getApplication(), Correo.class);
			intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			startActivity(intent);

		} else {
			// Start contact screen
			Intent intent = QrdLib.createIntentForClass(getApplication(), DeContacto.class);
			if (selectedIndex >= 0) {
				intent.putExtra(DeContacto.ownProfileNumberExtra, selectedIndex);
				intent.putExtra(ShowQrBizCard.iceExtraKey, fromBizCard);
				intent.putExtra(DeContacto.ownProfileModeExtra, true);
				intent.putExtra(DeContacto.ownProfileEditExtra, true);
			}
			startActivity(intent);
		}

		//Finish
		if (!showIntershitial) {
			this.finish();
		}
	}

	private void openWithValue(String value) {

		if (1 == mode) {
			//Launch layout
			Intent intent = QrdLib.createIntentForClass(getApplicationContext(), TextoLibre.class);
			intent.putExtra(TextoLibre.DATO_CODIFICAR_KEY, value);
			intent.putExtra(TextoLibre.TIPO_DATO_KEY, "tel:");
			intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			startActivity(intent);
		} else if (2 == mode) {
			//Launch layout
			Intent intent = QrdLib.createIntentForClass(getApplication(), Sms.class);
			intent.putExtra(Sms.EXTRA_NUMBER, value);
			intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			startActivity(intent);
		} else if (3 == mode) {
			//Launch layout
			Intent intent = QrdLib.createIntentForClass(getApplication(), Correo.class);
			intent.putExtra(Correo.EXTRA_MAIL, value);
			intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
			startActivity(intent);
		}
	}

	/**
	 * Al destruirse el activity
	 */
	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			try {
				loadTask.cancel(true);
				loadTask = null;
			} catch (Exception ignore) {
			}
		}
		super.onDestroy();
	}


	//When screen orientation changed
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Al Iniciar la actividad
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Util.notifyContext(this);
	}

	/**
	 * Al detenerse la actividad
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Util.notifyContext(this);
	}


	/**
	 * Al volver atras
	 */
	@Override
	public void onBackPressed() {
		// Set only from a search result screen so that the next resumed instance knows a search
		// was just left.
		if (searchQuery.trim().length() > 0) {
			backFromSearch = true;
		}
		super.onBackPressed();
	}

	/**
	 * When the activity is on top. Update UI
	 */
	@Override
	protected void onResume() {
		super.onResume();

		//General analytics
		analytics.setCurrentScreen(this, "Create~ContactList", null);

		if (isFinishing()) {
			return;
		}

		//Refresh list on permission results, not pending requests or not loaded
		if (!permissionManager.requesting) {
			//Update UI if there is no permission
			if (!permissionManager.hasPermission(PermissionManager.Permissions.CONTACTS)) {
				this.startNextActivity(false);
				return;
			} else {
				//continue
				if (!listLoaded) {
					loadList(getIntent());
					return;
				}
			}
		}

		//Returning from a search
		if (Contactos.backFromSearch) {
			if (searchQuery.trim().length() > 0) {
				this.finish();
			} else {
				try {
					Contactos.backFromSearch = false;
					if (searchItem != null) {
						searchItem.collapseActionView();
					}
				} catch (Exception ignore) {
				}
			}
		}
	}
}
