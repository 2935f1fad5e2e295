/*
 * Builds a location QR code from a latitude, a longitude and, for plain locations, a search query.
 * Plain locations become a geo: URI shown by MostrarQr; in Waze mode a navigation URL goes to
 * TextoLibre instead. The fields can be filled from launch extras, from the Gps activity, or from
 * results of the map screen and the GradosMinSegundos converter, all of which return through
 * onActivityResult. Location permission goes through PermissionManager, and
 * onRequestPermissionsResult starts GPS once it is granted. Tags edited in EditTagCreate are saved
 * under sessionId just before the code screen opens, and the same id travels with the intent.
 */
package la.droid.qr;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.UUID;

import la.droid.qr.bigdata.BigDataSend;
import la.droid.qr.bigdata.remote.objects.Waze;
import la.droid.qr.bigdata.remote.objects.WazeHolder;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;
import la.droid.qr.etag.EditTagCreate;
import la.droid.qr.gps.Gps;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.zxing.EscapeUtil;

/**
 * Actividad para crear un código QR de geolocalización o un enlace de Waze.
 *
 *
 */
public class Geo extends QrdLib implements View.OnClickListener {

    /**
     * Edit text en el que se almacenará el valor de la latitud.
     */
    protected EditText txtLatitud;
    /**
     * Edit text en el que se almacenará el valor de la longitud.
     */
    protected EditText txtLongitud;
    /**
     * Edit text en el que se almacenará el texto de búsqueda.
     */
    private EditText txtQuery;
    /**
     * Task para extraer los datos de la url.
     */
    private ExtractUrlTask task;

    private View btnGenerar;
    private EditTagCreate editTask;
    private int titleResourceId;
    /**
     * Read from the EXTRA_WAZE launch extra. It sets the title and default tag, hides the query
     * field, and selects the URL branch in onClick.
     */
    private boolean waze = false;

    private FirebaseAnalytics mFirebaseAnalytics;
    private PermissionManager permissions;

    /**
     * Generated once per activity instance; the tags saved in saveTags and the EXTRA_SESSION_ID
     * sent with the code both use it.
     */
    private String sessionId = UUID.randomUUID().toString();

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        Util.trackScreen("Geo");

        setContentView(R.layout.geo);
        QrdLib.onActivityReady(this);

        // Initialize Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        permissions = new PermissionManager(this);

        // Obtenemos los componentes
        btnGenerar = findViewById(R.id.btn_generar);
        btnGenerar.setFocusable(true);
        txtLatitud = (EditText) findViewById(R.id.txt_latitud);
        // The label's colon is removed for the hint, so a label such as "Latitude:" shows as
        // "Latitude".
        txtLatitud.setHint(getString(R.string.geo_latitud).replace(":", "").trim());
        txtLongitud = (EditText) findViewById(R.id.txt_longitud);
        txtLongitud.setHint(getString(R.string.geo_longitud).replace(":", "").trim());
        txtQuery = (EditText) findViewById(R.id.txt_query);
        // Launch extras prefill the fields after trimming; missing or empty values leave a field
        // untouched.
        if (getIntent() != null && getIntent().getExtras() != null) {
            String temp = getIntent().getExtras().getString(EXTRA_LATITUDE);
            if (temp != null && temp.length() > 0)
                txtLatitud.setText(temp.trim());
            temp = getIntent().getExtras().getString(EXTRA_LONGITUDE);
            if (temp != null && temp.length() > 0)
                txtLongitud.setText(temp.trim());
            temp = getIntent().getExtras().getString(EXTRA_QUERY);
            if (temp != null && temp.length() > 0)
                txtQuery.setText(temp.trim());

            waze = getIntent().getExtras().getBoolean(EXTRA_WAZE, false);
        }
        // The same resource id picks the screen title and the default tag added at the end of
        // onCreate.
        titleResourceId = waze ? R.string.waze_title : R.string.menu_geo;
        setTitle(titleResourceId);
        if (waze) {
            txtQuery.setVisibility(View.GONE);
        } else {
            txtQuery.setHint(getString(R.string.geo_query).replace(":", "").trim());
        }
        btnGenerar.setOnClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(
                "1".equals(getString(R.string.is_rtl)) ?
                        R.drawable.ic_arrow_white_right :
                        R.drawable.ic_arrow_white_left);
        editTask = ((EditTagCreate) findViewById(R.id.edit_tag_view));

        // Every stored tag name becomes a suggestion in the tag editor before this screen's own
        // tag is added.
        List<TagDatabase.Tag> tags = TagDatabase.getAllTags(this);
        if (tags != null && tags.size() > 0) {
            String[] tagStr = new String[tags.size()];
            int i = 0;
            for (TagDatabase.Tag tag : tags) {
                tagStr[i++] = tag.name;
            }
            editTask.setAllTags(tagStr);
        }

        editTask.addTag(TagDatabase.getTagKey(this, titleResourceId), true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, (waze ? "Create~Waze" : "Create~Geolocation"), null /* class override */);
    }
    /**
     * These keys name both the launch extras and the doubles read back from map and converter
     * results in onActivityResult.
     */
    public static final String EXTRA_LATITUDE = QrdLib.getPackagePrefix() + ".latitud";
    public static final String EXTRA_LONGITUDE = QrdLib.getPackagePrefix() + ".longitud";
    public static final String EXTRA_QUERY = QrdLib.getPackagePrefix() + ".query";

    public static final String EXTRA_WAZE = QrdLib.getPackagePrefix() + ".waze";
    public static final String EXTRA_GPS = MostrarQr.KEY_PREFIX + ".gps";

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu arg0) {
        super.onCreateOptionsMenu(arg0);
        getMenuInflater().inflate(R.menu.menu_geo_waze, arg0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_convert:
                openDmsConverter();
                return true;
            case R.id.action_map:
                openMap();
                return true;
            case R.id.action_gps:
                requestLocation();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The current coordinates are passed only when both fields are filled. Request code 1 falls
     * into the generic coordinate branch of onActivityResult.
     */
    private void openDmsConverter() {
        final Intent intent = QrdLib.createIntentForClass(this, GradosMinSegundos.class);
        if (txtLatitud.getText().length() > 0 && txtLongitud.getText().length() > 0) {
            intent.putExtra(EXTRA_LATITUDE, txtLatitud.getText().toString());
            intent.putExtra(EXTRA_LONGITUDE, txtLongitud.getText().toString());
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Any request code other than GEO_FIND_GPS, including 0 and the converter's 1, is handled as a
     * returned coordinate pair.
     */
    private final static int GEO_MAP_QR = 0;
    private final static int GEO_FIND_GPS = 2;

    private void openMap() {
        try {
            final Intent intent = QrdLib.createIntentForClass(this, Mapa.class);
            if (txtLatitud.getText().length() > 0 && txtLongitud.getText().length() > 0) {
                intent.putExtra(EXTRA_LATITUDE, txtLatitud.getText().toString());
                intent.putExtra(EXTRA_LONGITUDE, txtLongitud.getText().toString());
            }
            startActivityForResult(intent, GEO_MAP_QR);
        } catch (final Exception e) {
            // If the map screen cannot be started, an alert is shown instead.
            final AlertDialog.Builder builder = Util.createAlertBuilder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.msg_intent_failed);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }
    }


    private void requestLocation() {

        // Without the permission, a request is made and onRequestPermissionsResult calls startGps
        // once it is granted.
        if (permissions.hasPermission(PermissionManager.Permissions.LOCATION)) {
            startGps();
        } else {
            permissions.requestPermission(PermissionManager.Permissions.LOCATION, false);
        }
    }

    private void startGps() {
        try {
            final Intent intent = new Intent(this, Gps.class);
            // The extras configure the Gps activity; its result comes back under GEO_FIND_GPS.
            intent.putExtra("la.droid.gps.UI", true);
            intent.putExtra("la.droid.gps.MAX_TIME", 20);
            startActivityForResult(intent, GEO_FIND_GPS);
        } catch (final ActivityNotFoundException anf) {
            Util.logException("Geo", "actionGps anf", anf);
        } catch (final Exception e) {
            Util.logException("Geo", "actionGps", e);
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_generar: {
                String longitud = txtLongitud.getText().toString().trim();
                String latitud = txtLatitud.getText().toString().trim();
                String query = txtQuery.getText().toString().trim();
                // A query alone is enough for a plain location, and the coordinates default to
                // 0.0,0.0. Waze mode, and any entry with only one coordinate, needs both fields.
                if (!waze && query.length() > 0 && longitud.length() == 0 && latitud.length() == 0) {
                    longitud = "0.0";
                    latitud = "0.0";
                } else if (longitud.length() == 0 || latitud.length() == 0) {
                    Util.showToast(this, R.string.geo_error_datos_insuficientes, Toast.LENGTH_LONG);
                    return;
                }
                // Separador decimal en la aplicacion:
                longitud = longitud.replace(",", ".").replace(";", ".");
                // Commas and semicolons become dots, so an entry of "40,5" is used as "40.5".
                latitud = latitud.replace(",", ".").replace(";", ".");

                // Tags are saved before either branch starts its activity, under the same
                // sessionId sent with the intent.
                saveTags();

                if (waze) {
                    String wazeUrl = buildWazeUrl(latitud, longitud);

                    // The Waze record carries the coordinates and URL only when contact data
                    // collection is enabled; otherwise an empty record is still wrapped in the
                    // holder and sent.
                    Waze waze = new Waze();
                    if (BigDataSend.isContactDataEnabled()) {
                        waze.setLatitude(latitud);
                        waze.setLongitude(longitud);
                        waze.setUrl(wazeUrl);
                    }
                    final WazeHolder holder = new WazeHolder();
                    holder.setWaze(waze);

                    // TextoLibre receives the URL prefilled with its title, plus the holder, the
                    // session id and the generate flag for the QR screen.
                    final Intent intent = QrdLib.createIntentForClass(this, TextoLibre.class);
                    intent.putExtra(TextoLibre.TIPO_DATO_KEY, "http://");
                    intent.putExtra(TextoLibre.DATO_CODIFICAR_KEY, wazeUrl);
                    intent.putExtra(TextoLibre.TITULO_URL_KEY, getString(R.string.waze_title));
                    intent.putExtra(TextoLibre.EXTRA_PREFILLED, true);
                    intent.putExtra(MostrarQr.EXTRA_HOLDER, holder);
                    intent.putExtra(MostrarQr.DATA_EXTRA_KEY, wazeUrl);
                    intent.putExtra(MostrarQr.EXTRA_TITLE, getString(R.string.waze_title));
                    intent.putExtra(ZXingScan.EXTRA_GENERATE, true);
                    intent.putExtra(MostrarQr.EXTRA_SESSION_ID, sessionId);
                    startActivity(intent);
                } else {
                    final StringBuilder exec = new StringBuilder();
                    // For example, latitude 40.5, longitude -3.7 and query cafe give
                    // geo:40.5,-3.7?q=cafe, with EscapeUtil applied to each part.
                    exec.append("geo:").append(EscapeUtil.escape(latitud)).append(",").append(EscapeUtil.escape(longitud));
                    if (query.length() > 0)
                        exec.append("?q=").append(EscapeUtil.escape(query));

                    final Intent intent = QrdLib.createIntentForClass(this, MostrarQr.class);
                    intent.putExtra(MostrarQr.EXTRA_CONTENT, exec.toString());
                    intent.putExtra(ZXingScan.EXTRA_GENERATE, true);
                    intent.putExtra(MostrarQr.EXTRA_SESSION_ID, sessionId);
                    startActivity(intent);
                }

                // Limpiamos el boton presionado
                findViewById(R.id.btn_generar).setOnClickListener(this);
                findViewById(R.id.btn_generar).setFocusable(true);
                break;
            }
        }
    }

    private void saveTags() {
        if (editTask != null) {
            editTask.finishEditing(false);
            // Guardamos
            TagDatabase.assignTags(this, editTask.getTagList(), sessionId);
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The result goes first to super, then to PermissionManager. getGrantResult returns null
        // when location was not part of this request, and such results are ignored here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Pasamos el resultado al gestor de permisos
        this.permissions.handlePermissionResult(requestCode, permissions, grantResults);

        Boolean result = PermissionManager.getGrantResult(PermissionManager.Permissions.LOCATION, permissions, grantResults);

        if (result != null) {
            // A denial shows the permission explanation dialog instead of starting GPS.
            if (!result) {
                this.permissions.showPermissionDialog(PermissionManager.Permissions.LOCATION, false);
                return;
            } else {
                startGps();
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, the returned doubles fill both fields, with 0.0 for a missing extra, and a
        // toast names the provider.
        if (GEO_FIND_GPS == requestCode) {
            boolean toast = true;
            if (resultCode == RESULT_OK) {
                // RESULT_OK without extras returns quietly, without showing the enable-GPS
                // message.
                if (data == null || data.getExtras() == null) {
                    return;
                }
                final double latitud = data.getDoubleExtra("la.droid.gps.lat", 0.0);
                final double longitud = data.getDoubleExtra("la.droid.gps.long", 0.0);
                // A provider of GPS or NETWORK becomes a localized prefix. Any other value gives
                // an empty prefix, which skips the toast and shows the enable-GPS message even
                // though the fields were filled.
                String cad = data.getStringExtra("la.droid.gps.provider").toUpperCase();
                if ("GPS".equals(cad))
                    cad = getString(R.string.gps) + ":\n";
                else if ("NETWORK".equals(cad))
                    cad = getString(R.string.network) + ":\n";
                else
                    cad = "";
                txtLongitud.setText("" + longitud);
                txtLatitud.setText("" + latitud);
                if (cad.trim().length() > 0 && !"auth".equalsIgnoreCase(cad)) {
                   Util.showToast(this, cad
                                    + getString(R.string.geo_latitud) + " " + txtLatitud.getText() + "\n" + getString(R.string.geo_longitud)
                                    + " "
                                    + txtLongitud.getText()
                            , Toast.LENGTH_LONG);
                    toast = false;
                }
            }
            // Reached on any result other than OK, or when no known provider was reported.
            if (toast)
                Util.showMessage(this, getString(R.string.enable_gps));
        } else {
            // Map and converter results are applied only on RESULT_OK; the values are doubles, so
            // the fields show their String.valueOf form, such as "40.5".
            if (resultCode == RESULT_OK) {
                txtLatitud.setText(String.valueOf(data.getExtras().getDouble(EXTRA_LATITUDE)));
                txtLongitud.setText(String.valueOf(data.getExtras().getDouble(EXTRA_LONGITUDE)));

                // Avisamos
                Util.showToast(this,
                        getString(R.string.geo_latitud) + " " + txtLatitud.getText() + "\n" + getString(R.string.geo_longitud) + " "
                                + txtLongitud.getText()
                        , Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Tarea que extraerá la información del texto dado.
     *
     *
     */
    private class ExtractUrlTask extends AsyncTask<String, Void, CharSequence> {

        /**
         * Actividad cuyos campos se rellenarán.
         */
        Geo owner;

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected CharSequence doInBackground(final String... params) {
            return extractUrlText(params);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(final CharSequence result) {
            fillFields(result);
        }

        /**
         * Extraer los datos de la url
         *
         * @param params
         * @return los datos extraidos
         */
        protected String extractUrlText(final String... params) {
            try {
                // A failure during extraction becomes null, which fillFields reports with a toast.
                return TextoLibre.extractMapCoordinates(params[0]);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Rellena los componentes con la información obtenida de la url.
         *
         * @param result
         *            la información a dar.
         */
        protected void fillFields(final CharSequence result) {
            if (owner.isFinishing()) {
                return;
            }
            try {
                if (result == null)
                {


                    Util.showToast(owner, R.string.geo_error_extraer, Toast.LENGTH_LONG);
                }
                else {
                    // The split is at the first comma only: "12.3,45.6?q=cafe" puts "12.3" in
                    // longitude, "45.6" in latitude and "cafe" in the query. A result with no
                    // comma changes nothing.
                    final String[] coords = result.toString().split(",", 2);
                    if (coords == null || coords.length <= 1) ;
                    else {
                        // format: [longitud],[latitud]?q=[query]
                        owner.txtLongitud.setText(coords[0]);
                        String longLat = coords[1];
                        int queryPosition = longLat.indexOf("?q=");
                        if (queryPosition > -1) {

                            owner.txtLatitud.setText(longLat.substring(0, queryPosition).trim());
                            queryPosition += 3;
                            owner.txtQuery.setText(longLat.substring(queryPosition));
                        } else
                            owner.txtLatitud.setText(longLat);
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    public static String buildWazeUrl(String latitud, String longitud)
        {
            // The coordinates are inserted as given, so ("40.5", "-3.7") produces ll=40.5,-3.7
            // followed by navigate=yes.
            return "http://waze.to/?ll=" + latitud + "," + longitud + "&navigate=yes";
        }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.ComponentCallbacks#onConfigurationChanged(android.content
     * .res.Configuration)
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cancelará la tarea en curso (si la hay).
     */
    private void cancelTask() {
        // Cancels and drops the running extraction. It is called from onPause, onStop and
        // onDestroy, so later calls find task null and do nothing.
        try {
            if (task != null) {
                task.cancel(true);
                task = null;
            }
        } catch (final Exception e) {
            // Do nothing
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        cancelTask();
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Tag editing is closed whenever the screen is left.
        editTask.finishEditing(false);
        cancelTask();
        super.onPause();
    }

    public static String reverseEncode(String waze2) {
        // Every "@" becomes "/", the string is reversed and "=" is appended, so "ab@c" becomes
        // "c/ba=".
        waze2 = waze2.replace("@", "/");
        final StringBuilder builder = new StringBuilder(waze2);
        return builder.reverse().toString() + "=";
    }

    @Override
    protected void onStart()
        {
            super.onStart();
            Util.notifyContext(this);
        }

    @Override
    protected void onStop() {
        cancelTask();
        super.onStop();
        Util.notifyContext(this);
    }
}
