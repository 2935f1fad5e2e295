/*
 * Shows a Google map centered on an optional location, letting the user either search for and pick
 * a spot or, in read-only mode, just view one. onCreate parses latitude and longitude string
 * extras into a microdegree GeoPoint in the shared point field, then calls showLocation, which
 * redraws the marker overlay, centers the map and toasts a formatted address. In select mode,
 * SearchAddressTask runs the typed query and the select button returns point as double extras; in
 * read-only mode, ReverseGeocodeTask is started for the given point instead. The satellite toggle
 * is persisted in shared preferences and restored on each start.
 */
package la.droid.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;

import java.util.List;
import java.util.Locale;

import la.droid.lib.comun.AppUtil;
import la.droid.lib.view.MyMapView;

/**
 * Activity to display a standard Map view with overlays
 * Configurable with intent extras EXTRA_LATITUDE, EXTRA_LONGITUDE
 * and EXTRA_READ_ONLY
 *
 */
public class Mapa extends MapActivity implements OnClickListener {

	/**
	 * Keys are prefixed with the base package; incoming coordinates are read as Strings, but the
	 * result intent carries them back as doubles.
	 */
	public static final String EXTRA_LATITUDE = QrdLib.getBasePackage() + ".latitud";
	public static final String EXTRA_LONGITUDE = QrdLib.getBasePackage() + ".longitud";
	public static final String EXTRA_QUERY = QrdLib.getBasePackage() + ".query";
	public static final String EXTRA_READ_ONLY = QrdLib.getBasePackage() + ".solo_lectura";

	/**
	 * Stored in the preferences file named QrdLib.PREFS_NAME, the same file opened in onCreate.
	 */
	public static final String PREF_SATELLITE = QrdLib.PREFS_NAME + ".satelite";

	private MyMapView mapView;
	
	private MapController mapController;

	Geocoder geocoder;

	private ImageView searchButton;
	private ImageView satelliteButton;

	EditText queryField;

	private Button selectButton;

	/**
	 * In-memory copy of the stored PREF_SATELLITE value; onClick writes the preference and then
	 * flips this flag.
	 */
	private boolean satellite;
	private SharedPreferences prefs;

	SearchAddressTask searchTask;

	ProgressDialog progressDialog;

	/**
	 * Current location in microdegrees (degrees times 1E6); stays null when the extras are missing
	 * or unparsable, and is replaced on every showLocation call.
	 */
	GeoPoint point = null;

	Bitmap markerBitmap;

	/**
	 * When true, search is hidden, the select button re-centers instead of returning a result, and
	 * a reverse geocode is started.
	 */
	boolean readOnly = false;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		AppUtil.trackScreen("GeoMap");
		// Any failure during setup, including a missing layout view, ends here and shows an error
		// dialog instead of crashing the activity.
		try {
			setContentView(LayoutIds.map);
			AppUtil.initActivity(this);

			geocoder = new Geocoder(this, Locale.getDefault());

			searchButton = (ImageView) findViewById(ViewIds.btn_search);
			queryField = (EditText) findViewById(ViewIds.txt_query);
			selectButton = (Button) findViewById(ViewIds.btn_select);
			
			satelliteButton = (ImageView) findViewById(ViewIds.btn_satellite);
			
			mapView = (MyMapView) findViewById(ViewIds.map_view);
			mapView.setBuiltInZoomControls(true);
			
			//Initialize satellite preference and set the satellite icon
			prefs = this.getSharedPreferences(QrdLib.PREFS_NAME, MODE_PRIVATE);
			// Defaults to satellite view when the preference has never been written.
			satellite = prefs.getBoolean(PREF_SATELLITE, true);
			mapView.setSatellite(satellite);
			satelliteButton.setImageResource(satellite ? DrawableIds.satellite_on : DrawableIds.satellite_off);
						
			mapController = mapView.getController();
			markerBitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.map_marker);

			searchButton.setOnClickListener(this);
			selectButton.setOnClickListener(this);
			satelliteButton.setOnClickListener(this);
			
			if (getIntent().getExtras() != null) {
				// Read only details mode
				readOnly = getIntent().getExtras().getBoolean(EXTRA_READ_ONLY, false);

				try {
					// A missing extra makes Double.valueOf throw, which the catch turns into a
					// null point. Example: "40.5" becomes 40500000; the int cast truncates toward
					// zero.
					double latitude = Double.valueOf(getIntent().getExtras().getString(EXTRA_LATITUDE)).doubleValue();
					double longitude = Double.valueOf(getIntent().getExtras().getString(EXTRA_LONGITUDE)).doubleValue();
					point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
				} catch (Exception e) {
					point = null;
				}
			} else {
				point = null;
			}

			if (readOnly) {
				selectButton.setVisibility(View.VISIBLE);
				selectButton.setText(StringIds.btn_show_location);
				searchButton.setVisibility(View.GONE);
				queryField.setVisibility(View.GONE);

				// Zoom is raised to at least level 4 so the shown point isn't viewed from a
				// whole-world zoom.
				if (mapView.getZoomLevel()<4) {
					mapController.setZoom(4);
				}
				
				try {
					// Failures while starting the reverse geocode are ignored, so the map still
					// shows even if the lookup can't run.
					AppUtil.executeTask(new ReverseGeocodeTask(this), new GeoPoint[] { point });
				} catch (Exception e) {
					
				}
			}
			// A fresh Address has no place fields, so formatAddress returns "" and no toast
			// appears, but the non-null address still lets the map center on point.
			showLocation(point, new Address(Locale.getDefault()));
		} catch (Exception e) {
			AlertDialog.Builder builder =  AppUtil.createDialogBuilder(this);
	    	builder.setTitle(StringIds.app_name);
			builder.setMessage(StringIds.error_map);
			builder.setPositiveButton(StringIds.btn_ok, null);
			builder.show();			
		}

	}

	/**
	 * Only updates the map and the icon; the caller is responsible for persisting the preference.
	 */
	private void setSatellite(boolean flag) {
		mapView.setSatellite(flag);  
		satelliteButton.setImageResource(flag ? DrawableIds.satellite_on : DrawableIds.satellite_off);
		mapView.invalidate();	
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	@Override
	protected void onResume() {
		super.onResume();
		QrdLib.applyScreenSettings(this,false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		QrdLib.applyScreenSettings(this,false);
	}

	// /////////// View events //////////////////////////

	public void onClick(View view) {
		int id = view.getId();

		if (id == ViewIds.btn_search) {
			// User clicked Search button
			String query = queryField.getText().toString().trim();
			if (query.length() != 0) {
				try {
					// The dialog can be cancelled by the user, and CancelListener receives this
					// activity so it can react to the cancel.
					progressDialog = ProgressDialog.show(this, "", getString(StringIds.searching), true);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new CancelListener(this));
					progressDialog.show();

					searchTask = new SearchAddressTask(this);
					// The query is trimmed and non-empty here; an empty query only shows a toast.
					AppUtil.executeTask(searchTask, new String[] { query });
				} catch (Exception e) {
				}
			} else {
				AppUtil.showToast(this, StringIds.empty_query, 0);
			}

		} else if (id == ViewIds.btn_select) {
			if (readOnly) {
				// Show location in details mode
				showLocation(point, new Address(Locale.getDefault()));
			} else {
				// Location selected
				Intent resultIntent = new Intent();
				// Converts back from microdegrees, so 40500000 gives 40.5. The point field must be
				// set when the button is pressed outside read-only mode.
				double lat = (double) point.getLatitudeE6() / (double) 1E6;
				double lon = (double) point.getLongitudeE6() / (double) 1E6;
				resultIntent.putExtra(EXTRA_LATITUDE, lat);
				resultIntent.putExtra(EXTRA_LONGITUDE, lon);
				setResult(RESULT_OK, resultIntent);
				finish();
			}

		} else if (id == ViewIds.btn_satellite) {
			// User pressed the satellite button 
			SharedPreferences.Editor editor = prefs.edit();
			// commit() writes the preference synchronously before the in-memory flag and map view
			// are flipped.
			editor.putBoolean(PREF_SATELLITE, !satellite);
			editor.commit();			
			satellite = !satellite;
			setSatellite(satellite);
		}
	}

	// ///////////////// UI Updates /////////////////////////////

	private void showAddress(Address address) {
		// Scales the address's degrees to microdegrees the same way onCreate does, for example
		// -0.25 becomes -250000.
		GeoPoint point = new GeoPoint((int) (address.getLatitude() * 1E6), (int) (address.getLongitude() * 1E6));

		showLocation(point, address);
	}

	/**
	 * Updates the shared point first, then replaces every overlay with a single LocationOverlay,
	 * so only one marker is ever on the map.
	 */
	private void showLocation(GeoPoint point, Address address) {
		this.point = point;

		// Remove markers
		List<Overlay> overlays = mapView.getOverlays();
		overlays.clear();

		overlays.add(new LocationOverlay(this));
		mapView.invalidate();

		// Move map
		if (address != null) {
			// A null address skips centering and the toast entirely, and a null point skips only
			// the centering.
			if (this.point != null) {
				mapController.setCenter(this.point);
			}
			
			String addressText = formatAddress(address, true);
			if (addressText.length() > 0) {
				AppUtil.showToastText(this, addressText, Toast.LENGTH_SHORT);
			}
		}

		// Show selection button if selectable and location available
		if (this.point != null && !readOnly) {
			selectButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Joins non-empty address fields with ", " in a fixed order. Multiline only changes which
	 * fields are used (sub-locality and country name instead of country code); it never inserts
	 * line breaks. Because the check is count <= limit, one more fragment is added when count
	 * equals limit. Example, short form: locality Quito, admin area Pichincha, country code EC
	 * gives "Quito, Pichincha, EC".
	 */
	public static String formatAddress(Address address, boolean multiline) {
		String addressText = "";
		int count = 0;
		int limit = multiline ? 10 : 2; // max fragments, higher if multiline
		if (address != null) {
			// Neighborhood or square, etc.
			if (multiline && address.getSubLocality() != null && address.getSubLocality().length() > 0) {
				addressText += address.getSubLocality();
				count++;
			}
			// City
			if (count <= limit && address.getLocality() != null && address.getLocality().length() > 0) {
				addressText = appendSeparator(addressText);
				addressText += address.getLocality();
				count++;
			}
			// Province or Canton, etc.
			if (count <= limit && address.getSubAdminArea() != null && address.getSubAdminArea().length() > 0) {
				addressText = appendSeparator(addressText);
				addressText += address.getSubAdminArea();
				count++;
			}
			// AdminArea, usually a State
			if (count <= limit && address.getAdminArea() != null && address.getAdminArea().length() > 0) {
				addressText = appendSeparator(addressText);
				addressText += address.getAdminArea();
				count++;
			}
			// Country code only if not multiline
			if (count <= limit && !multiline && address.getCountryCode() != null && address.getCountryCode().length() > 0) {
				addressText = appendSeparator(addressText);
				addressText += address.getCountryCode();
				count++;
			}
			// Country name only if multiline
			if (count <= limit && multiline && address.getCountryName() != null && address.getCountryName().length() > 0) {
				addressText = appendSeparator(addressText);
				addressText += address.getCountryName();
				count++;
			}
		}
		return addressText;
	}

	/**
	 * Adds a separator only after existing text, so the result never starts with a comma.
	 */
	private static String appendSeparator(String text) {
		// For concatenating country, province and city
		if (text.length() > 0) {
			return text + ", ";
		} else {
			return text;
		}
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
	
}
