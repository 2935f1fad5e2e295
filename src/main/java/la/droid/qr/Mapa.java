/*
 * Shows a map on which the user picks a point, by tapping or by searching for an address, and
 * returns its coordinates to the caller. In read-only mode it instead shows a given point and
 * offers to center on it. onCreate reads the starting point and mode from the intent and requests
 * the map asynchronously; onMapReady stores the map and installs the tap handler. Searches run on
 * AddressSearchTask, whose results flow through showResults to showAddress and showMarker.
 * selectedLatLng is the shared state: it is set by the intent, by taps and by search results, and
 * read when the accept button is pressed.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import la.droid.qr.comun.Util;

/**
 * Permite la edición de un mapa de Google Maps
 */
public class Mapa extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback
{
    /**
     * The latitude and longitude extras are read as strings on entry but written back as doubles
     * in the result.
     */
    public static final String extraLatitude = QrdLib.getPackagePrefix() + ".latitud";
    public static final String extraLongitude = QrdLib.getPackagePrefix() + ".longitud";
    public static final String extraReadOnly = QrdLib.getPackagePrefix() + ".solo_lectura";
    /**
     * Also used as the preferences key for the satellite setting, which onCreate reads with a
     * default of true.
     */
    public static final String extraSatellite = QrdLib.prefsName + ".satelite";
    public static final String extraQuery = QrdLib.getPackagePrefix() + ".query";

    private GoogleMap map;
    private TextView acceptButton;
    private EditText searchInput;
    private Bitmap pin;

    /**
     * The point the accept button returns or centers on. It stays null when the intent gives no
     * coordinates or unparseable ones.
     */
    private LatLng selectedLatLng;
    private ProgressDialog progressDialog;
    private Geocoder geocoder;
    private SharedPreferences prefs;
    private boolean satellite;
    /**
     * Kept so that cancelling the progress dialog can cancel the running search.
     */
    private AddressSearchTask searchTask;
    private boolean readOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Util.trackEvent("GeoMap");

        QrdLib.applyLanguage(this, false);

        try
        {
            setContentView(R.layout.mapa);
            geocoder = new Geocoder(this, Locale.getDefault());
            searchInput = (EditText) findViewById(R.id.txt_buscar);
            // Only the keyboard's Done action starts a search. Other actions return false so their
            // default handling still runs.
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        performSearch();
                        return true;
                    }
                    return false;
                }
            });

            // The map arrives later through onMapReady. Until then map is null and showMarker does
            // nothing.
            acceptButton = (TextView) findViewById(R.id.btn_aceptar);
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

            prefs = getSharedPreferences(QrdLib.prefsName, MODE_PRIVATE);
            satellite = prefs.getBoolean(extraSatellite, true);
            pin = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_pin);

            acceptButton.setOnClickListener(this);
            if (getIntent().getExtras() != null)
            {
                readOnly = getIntent().getExtras().getBoolean(extraReadOnly, false);
                try
                {
                    // A failure to parse either coordinate, including a missing extra, leaves no
                    // selected point.
                    selectedLatLng =
                            new LatLng(Double.valueOf(getIntent().getExtras().getString(extraLatitude)),
                                    Double.valueOf(getIntent().getExtras().getString(extraLongitude)));
                } catch (Exception e)
                {
                    selectedLatLng = null;
                }
            } else
            {
                selectedLatLng = null;
            }

            // al centrar, ocultar búsqueda
            if (readOnly)
            {
                // In read-only mode the accept button becomes a centering button that is visible
                // from the start, and the search field is hidden.
                acceptButton.setVisibility(View.VISIBLE);
                acceptButton.setText(R.string.geo_centrar);
                searchInput.setVisibility(View.GONE);
            }

        } catch (Exception ex)
        {
            // Any failure while building the screen shows a message dialog; the activity stays
            // open.
            AlertDialog.Builder dialog = Util.createAlertBuilder(this);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage(R.string.msg_intent_failed);
            dialog.setPositiveButton(R.string.ok, null);
            dialog.show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        map = googleMap;
        // A tap sets the selection and moves the single marker there without moving the camera.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng point)
            {
                selectedLatLng = point;
                showMarker(point, "", false);
            }
        });
    }

    /**
     * An empty query shows a toast. Otherwise a cancelable progress dialog opens and geocoding is
     * handed to a new AddressSearchTask. Cancelling the dialog cancels the task, and exceptions
     * from either step are ignored.
     */
    private void performSearch()
    {
        String query = searchInput.getText().toString().trim();
        if (query.length() == 0)
        {
            Util.showToast(Mapa.this, R.string.geo_error_termino_buscar, Toast.LENGTH_SHORT);
        } else
        {
            try
            {
                progressDialog = ProgressDialog.show(Mapa.this, "", getString(R.string.geo_buscando), true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        try
                        {
                            searchTask.cancel(true);
                        } catch (Exception ex)
                        {
                        }
                    }
                });
                progressDialog.show();
                searchTask = new AddressSearchTask();
                Util.executeTask(searchTask, new String[]{query});
            } catch (Exception ex)
            { // error al buscar
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        QrdLib.applyLanguage(this, false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        QrdLib.applyLanguage(this, false);
    }

    @Override
    public void onClick(View v)
    {
        // In read-only mode the button only recenters on the given point, and does nothing if none
        // was parsed. Otherwise the selection is returned with RESULT_OK and the activity
        // finishes.
        if (v.getId() == R.id.btn_aceptar) {
            if (readOnly) {
                if (selectedLatLng != null) {
                    showMarker(selectedLatLng, "", true);
                }
            }
            else {
                Intent i = new Intent();
                i.putExtra(extraLatitude, selectedLatLng.latitude);
                i.putExtra(extraLongitude, selectedLatLng.longitude);
                setResult(RESULT_OK, i);

                finish();
            }
        }
    }

    /**
     * A search result replaces the selection and, unlike a tap, also moves the camera. The marker
     * title is the short address form.
     */
    private void showAddress(Address result)
    {
        selectedLatLng = new LatLng(result.getLatitude(), result.getLongitude());
        showMarker(selectedLatLng, formatAddress(result, false), true);
    }

    private void showMarker(LatLng point, String title, boolean center)
    {
        // el mapa aún no está disponible
        if (map == null)
        {
            return;
        }

        // Clearing first keeps at most one marker on the map.
        map.clear();
        map.addMarker(new MarkerOptions()
        .position(point)
        .title(title));

        if (center) {
            map.moveCamera(CameraUpdateFactory.newLatLng(point));
        }
        // The accept button is shown once any marker exists, so a selection can then be returned.
        acceptButton.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the non-empty address parts with ", ". withCodes adds the sub-locality first and ends
     * with the country name; without it the country code ends the text instead. A piece is still
     * added while the count equals max, so the short form takes up to three pieces. For example,
     * locality, sub-admin area and admin area all present give a count of 3, which then blocks the
     * country code. A null address yields an empty string.
     */
    public static String formatAddress(Address address, boolean withCodes) {
        String formatted = "";
        int max = withCodes ? 10 : 2;
        if (address != null) {
            int countPieces = 0;
            if (withCodes && address.getSubLocality() != null && address.getSubLocality().length() > 0) {
                formatted += address.getSubLocality();
                ++countPieces;
            }
            if (countPieces <= max && address.getLocality() != null && address.getLocality().length() > 0) {
                formatted = appendSeparator(formatted) + address.getLocality();
                ++countPieces;
            }
            if (countPieces <= max && address.getSubAdminArea() != null && address.getSubAdminArea().length() > 0) {
                formatted = appendSeparator(formatted) + address.getSubAdminArea();
                ++countPieces;
            }
            if (countPieces <= max && address.getAdminArea() != null && address.getAdminArea().length() > 0) {
                formatted = appendSeparator(formatted) + address.getAdminArea();
                ++countPieces;
            }
            if (countPieces <= max && !withCodes && address.getCountryCode() != null && address.getCountryCode().length() > 0) {
                formatted = appendSeparator(formatted)
                        + address.getCountryCode();
                ++countPieces;
            }
            if (countPieces <= max && withCodes && address.getCountryName() != null && address.getCountryName().length() > 0) {
                formatted = appendSeparator(formatted) + address.getCountryName();
                ++countPieces;
            }
        }
        return formatted;
    }

    /**
     * Adds a separator only between pieces, never before the first.
     */
    private static String appendSeparator(String data) {
        if (data.length() > 0)
            data += ", ";
        return data;
    }

    /**
     * Runs the geocoder lookup off the main thread and builds the result UI back on it.
     */
    private class AddressSearchTask extends AsyncTask<String, String, List<Address>>
    {
        /**
         * Separates a failed lookup, which shows a no-search toast, from a lookup that simply
         * found nothing.
         */
        private boolean hasError = false;

        @Override
        protected List<Address> doInBackground(String... params)
        {
            return geocode(params);
        }

        @Override
        protected void onPostExecute(List<Address> result)
        {
            showResults(result);
        }

        protected List<Address> geocode(String... params)
        {
            try
            {
                // At most three matches are requested. Any exception, such as an IOException from
                // the geocoding service, is caught and flagged, and the method returns null.
                return geocoder.getFromLocationName(params[0], 3);
            } catch (Exception ex)
            {
                hasError = true;
            }
            return null;
        }

        protected void showResults(List<Address> result)
        {
            super.onPostExecute(result);

            // Results that arrive after the activity has started finishing are dropped without
            // touching its views.
            if (isFinishing())
            {
                return;
            }

            try
            {
                // Errors while dismissing are ignored so the results are still handled.
                progressDialog.dismiss();
            } catch (Exception ex)
            {
            }

            if (hasError)
            {
                Util.showToast(Mapa.this, R.string.geo_no_busqueda, Toast.LENGTH_SHORT);
            } else if (result == null || result.size() == 0)
            {
                Util.showToast(Mapa.this, R.string.geo_no_resultados, Toast.LENGTH_SHORT);
            } else if (result.size() == 1)
            {
                // A single match is shown directly. Several matches open a popup under the search
                // field with one item per match, using the list index as group, id and order.
                showAddress(result.get(0));
            } else
            {
                PopupMenu popup = new PopupMenu(Mapa.this, searchInput);
                int menuItemId = 0;
                for (final Address address : result)
                {
                    MenuItem menuItem = popup.getMenu().add(menuItemId, menuItemId, menuItemId, formatAddress(address, false));
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(MenuItem clickedMenuItem)
                        {
                            // Picking an item shows that address and hides the keyboard.
                            showAddress(address);
                            Util.hideKeyboard(searchInput);
                            return true;
                        }
                    });
                    menuItemId++;
                }
                popup.setGravity(Gravity.CENTER);
                popup.show();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Util.notifyContext(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Util.notifyContext(this);
    }
}
