/*
 * Shows the stored details of one scanned code and lets the user act on it. onCreate reads the
 * scan text, format, date, place, history id and title from the launching intent's extras,
 * rebuilds a zxing Result and wraps it in a typed ResultHandler from ResultHandlerFactory.
 * populateInfo then turns the parsed fields into labelled rows, while background tasks fill in a
 * city name for the coordinates, the item's tags and the QR preview image. The title field stays
 * read-only until tapped, and changes are written back to history through saveTitle, either from
 * the save action or from the prompt in onBackPressed. A popup menu offers the map, the handler's
 * own actions, copy to clipboard and saving the code as an image; saving first passes a storage
 * permission check that can resume through onRequestPermissionsResult.
 */
package la.droid.qr;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.PopupMenu;
import android.text.ClipboardManager;
import android.text.method.KeyListener;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.VINParsedResult;
import com.google.zxing.client.result.WifiParsedResult;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import la.droid.qr.comun.BundleUtil;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.Util;
import la.droid.qr.tags.TagDatabase;
import la.droid.qr.view.FolderPicker;
import la.droid.qr.view.TextViewLink;
import la.droid.qr.zxing.result.ResultHandler;
import la.droid.qr.zxing.result.ResultHandlerFactory;

/**
 * Builds on QrdLib for the shared prefs, onActivityReady, updateHistoryName and
 * createIntentForClass, and serves as the click listener for every popup menu item so that all of
 * them end up in onMenuItemClick.
 */
public class QrDetails extends QrdLib implements MenuItem.OnMenuItemClickListener {

    /**
     * Rebuilt from the stored text and format only, with no raw bytes or result points; its text
     * is what gets rendered, copied and passed on to other screens.
     */
    private Result qrResult;
    /**
     * Its type picks the populateInfo branch, and its button count and labels fill the popup menu.
     */
    private ResultHandler parsedResult;
    private LinearLayout infoContainer;
    /**
     * Date as already formatted text taken from the extras; it is displayed as is, never parsed.
     */
    private String dateText;
    /**
     * Expected as "latitude,longitude"; openMap and CityLookupTask split it on commas and read
     * parts 0 and 1.
     */
    private String placeCoords;
    /**
     * Kept read-only by removing its KeyListener rather than by disabling it, so it still receives
     * the clicks that switch it into editing.
     */
    private EditText titleEdit;
    /**
     * The field's original key listener, put back when the user taps the title to edit it.
     */
    private KeyListener titleKeyListener;
    /**
     * History key used both to rename the entry and to look up its tags.
     */
    private String qrId;
    /**
     * Baseline for change detection; saveTitle moves it to the new text after writing it to
     * history.
     */
    private String originalTitle;
    private TextView placeView;
    private Menu optionsMenu;
    private MenuItem saveMenuItem;
    private FirebaseAnalytics analytics;
    private final int locationMenuId = 1;
    /**
     * Handler actions get ids 10, 11, 12 and so on, so the fixed ids below stay clear of them
     * until the 92nd action (index 91 gives 10 + 91 = 101); the location id 1 sits below the whole
     * range.
     */
    private final int menuItemBase = 10;
    private final int copyMenuId = 101;
    private final int saveMenuId = 102;
    private final int openQrMenuId = 103;
    private PermissionManager permissionManager;
    /**
     * Folder used by showSaveDialog; it is loaded from prefs when the dialog opens and replaced,
     * and persisted, when a writable folder is picked.
     */
    private String savePath;
    private View menuButton;
    /**
     * Created only when onCreate accepts the coordinates; startCityLookup does nothing while it is
     * null.
     */
    private Geocoder geocoder;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = getIntent().getExtras();

        // Without the scanned text there is nothing to show, so the activity closes and none of
        // the fields or views below are set up.
        if (bundle == null || bundle.getString(LeerQr.KEY_DATA_READ) == null) {
            this.finish();
        } else {
            onActivityReady(this);

            dateText = bundle.getString(LeerQr.KEY_DATE);
            // A missing place extra gives null, which keeps the place row and map button hidden.
            placeCoords = bundle.getString(LeerQr.KEY_GEO, null);
            qrId = bundle.getString(LeerQr.KEY_SYNC_ID);
            // The format name is turned back into a BarcodeFormat, with QR_CODE used when the
            // extra is missing.
            qrResult = new Result(bundle.getString(LeerQr.KEY_DATA_READ), null, null,
                    Util.parseBarcodeFormat(bundle.getString(LeerQr.KEY_CODE_TYPE, BarcodeFormat.QR_CODE
                            .name())));

            // The handler must exist before populateInfo, setupMenu and the preview dialog, all of
            // which read its type, buttons or result.
            parsedResult = ResultHandlerFactory.makeResultHandler(QrDetails.this, qrResult);

            setContentView(R.layout.qr_details);

            infoContainer = findViewById(R.id.lin_holder);
            menuButton = findViewById(R.id.menu_more);

            permissionManager = new PermissionManager(this);

            // The title row is wired up only when history supplied a title; otherwise titleEdit
            // stays null and both hasTitleChanged and saveTitle return false.
            String title = bundle.getString(LeerQr.KEY_TITLE, null);
            if (title != null) {
                originalTitle = title;
                titleEdit = findViewById(R.id.txt_title_edit);
                titleEdit.setText(title);
                titleKeyListener = titleEdit.getKeyListener();
                titleEdit.setKeyListener(null);

                //Adds a little animation to instruct the user that the title can be edited
                int titleDetailsViewed = prefs.getInt("details_title_help_shown", 0);
                // The slide-in hint and toast appear on the first three openings; the counter goes
                // up by one each time and jumps straight to 3 once the user taps the title.
                if (titleDetailsViewed < 3) {
                    titleEdit.setVisibility(View.GONE);
                    Animation animationIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
                    animationIn.setDuration(3000);
                    titleEdit.startAnimation(animationIn);
                    titleEdit.setVisibility(View.VISIBLE);
                    Util.showToast(this, R.string.touch_title_edit, Toast.LENGTH_SHORT);
                    prefs.edit().putInt("details_title_help_shown", titleDetailsViewed + 1).commit();
                }

                titleEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Acts only while the field is locked; once editing is on, further taps
                        // fall through to normal cursor handling.
                        if (titleEdit.getKeyListener() == null) {
                            //Don't show more
                            prefs.edit().putInt("details_title_help_shown", 3).commit();
                            titleEdit.setKeyListener(titleKeyListener);
                            titleEdit.requestFocus();
                            // Moves the cursor to the end of the text, e.g. after the 4th
                            // character of "Menu", before the keyboard opens.
                            titleEdit.setSelection(titleEdit.getText().length());
                            Util.showKeyboard(titleEdit);
                            // The tap can come before onCreateOptionsMenu has run, so the save
                            // action is shown only once the menu exists.
                            if (optionsMenu != null && saveMenuItem != null) {
                                saveMenuItem.setVisible(true);
                            }
                        }
                    }
                });
            }

            // The date row keeps its layout default when the stored date is blank.
            if (dateText.trim().length() > 0) {
                ((TextView) findViewById(R.id.txt_date)).setText(dateText);
            }

            // Needs more than two non-blank characters and a comma: "4.6,-74.1" passes, while ",,"
            // (length 2) or "4.6" (no comma) keep the place row hidden.
            if (placeCoords != null && 2 < placeCoords.trim().length() && placeCoords.contains(",")) {
                placeView = findViewById(R.id.txt_place);
                placeView.setVisibility(View.VISIBLE);
                View mapButton = findViewById(R.id.img_location);
                mapButton.setVisibility(View.VISIBLE);
                // Raw coordinates are shown first and stay there unless the city lookup finds a
                // name.
                placeView.setText(placeCoords);
                geocoder = new Geocoder(this, Locale.getDefault());
                // Runs after geocoder and placeView are assigned, because startCityLookup returns
                // early while either is null.
                startCityLookup();
                View.OnClickListener lst = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMap();
                    }
                };
                placeView.setOnClickListener(lst);
                mapButton.setOnClickListener(lst);
            }

            populateInfo();
            setupMenu();

            findViewById(R.id.btn_see_qr).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a preview dialog showing the code type, its size in bytes and a
                    // rendered image that arrives asynchronously.
                    AlertDialog.Builder alert = Util.createAlertBuilder(QrDetails.this);

                    LayoutInflater inflater = getLayoutInflater();
                    View alertLayout = inflater.inflate(R.layout.qr_detail_alert, null);

                    TextView tipo = alertLayout.findViewById(R.id.txt_type);
                    tipo.setText(parsedResult.getTypeResId());

                    int qrLength;
                    // Size is counted in UTF-8 bytes, so "é" counts as 2; if encoding fails the
                    // character count is used instead.
                    try {
                        qrLength = qrResult.getText().getBytes("UTF-8").length;
                    } catch (Exception ex) {
                        qrLength = qrResult.getText().length();
                    }
                    TextView longitud = alertLayout.findViewById(R.id.txt_length);
                    longitud.setText(qrLength + " " + getString(R.string.info_qr_bytes));

                    // The positive button opens the full-size view in MostrarQr, just as tapping
                    // the preview image does.
                    alert.setPositiveButton(R.string.opc_abrir_url, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int i) {
                            showQrCode();
                        }
                    });

                    alert.setNegativeButton(R.string.cerrar, null);
                    // The image is generated off the main thread; the task fills this ImageView
                    // after the dialog is already showing.
                    Util.executeTask(new QrImageTask((ImageView) alertLayout.findViewById(R.id.img_qr)), new Void[0]);
                    alert.setView(alertLayout);
                    // The shown dialog is kept so the custom close icon inside the layout can
                    // dismiss it.
                    final AlertDialog dialog = alert.show();
                    View closeButton = alertLayout.findViewById(R.id.img_close);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });

            findViewById(R.id.btn_float_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the raw scanned text to Historial.openScanResult.
                    Historial.openScanResult(QrDetails.this, qrResult.getText());
                }
            });

            //Support for compat toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            //noinspection ConstantConditions
            getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl)) ?
                    R.drawable.ic_arrow_white_right : R.drawable.ic_arrow_white_left);

            // Tags are read in the background; TagLoadTask adds a chip to lin_tags for each one it
            // finds.
            Util.executeTask(new TagLoadTask(), new Void[0]);
        }

    }

    /**
     * Returns false when there is no title row, it is hidden, or its trimmed text is blank;
     * otherwise it compares the trimmed text with originalTitle, so " Menu " against "Menu" counts
     * as unchanged.
     */
    private boolean hasTitleChanged() {
        if (titleEdit == null || titleEdit.getVisibility() == View.GONE) {
            return false;
        } else {
            String newTitle = titleEdit.getText().toString().trim();
            if (newTitle.length() == 0) {
                return false;
            } else {
                return !newTitle.equals(originalTitle);
            }
        }
    }

    /**
     * Saves the title if it changed and makes the field read-only again
     *
     * @return true if the title field is shown and not empty
     */
    private boolean saveTitle() {
        // A blank title is not saved and leaves the field editable with the keyboard up, because
        // the method returns before locking it.
        if (titleEdit == null || titleEdit.getVisibility() == View.GONE) {
            return false;
        } else {
            String newTitle = titleEdit.getText().toString().trim();
            if (newTitle.length() == 0) {
                return false;
            } else {
                // History is written and the analytics event logged only for a real change; an
                // unchanged title just gets locked again below.
                if (!newTitle.equals(originalTitle)) {
                    originalTitle = newTitle;
                    QrdLib.updateHistoryName(this, qrId, newTitle);
                    analytics.logEvent("qr_edit_title", BundleUtil.newBundle());
                }
                // Locks the field again whether or not anything was written.
                Util.hideKeyboard(titleEdit);
                titleEdit.setKeyListener(null);
                return true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An unsaved title change triggers a prompt: yes saves and leaves, while no or dismissing
        // the dialog restores the old title and leaves.
        if (hasTitleChanged()) {
            AlertDialog.Builder alert = Util.createAlertBuilder(this);
            alert.setTitle(titleEdit.getText().toString().trim());
            alert.setMessage(R.string.save_discard_changes).
                    setPositiveButton(R.string.si, new OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            saveTitle();
                            // Calls the activity's own back handling from inside the listener;
                            // calling this.onBackPressed would prompt again.
                            QrDetails.super.onBackPressed();
                        }
                    }).setNegativeButton(R.string.no, new OnClickListener() {

                public void onClick(DialogInterface dialog,
                                    int which) {
                    revertTitle();
                }
            }).
                    setOnCancelListener(new OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            revertTitle();
                        }
                    }).
                    show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restoring originalTitle first means saveTitle finds no change, so it only hides the keyboard
     * and locks the field before the activity goes back.
     */
    private void revertTitle() {
        titleEdit.setText(originalTitle);
        saveTitle();
        QrDetails.super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics screen name is reported on every resume, not only on creation.
        analytics.setCurrentScreen(this, "MyQrCodes~Detail", null);
    }

    private void openMap() {
        // Latitude and longitude are passed on as the text of the first two comma parts, unparsed;
        // for "4.6,-74.1" these are "4.6" and "-74.1".
        String[] coordString = placeCoords.split(",");
        Intent selector = QrdLib.createIntentForClass(QrDetails.this,
                Mapa.class);
        selector.putExtra(Mapa.extraLatitude, String
                .valueOf(coordString[0]));
        selector.putExtra(Mapa.extraLongitude, String
                .valueOf(coordString[1]));
        // Opens the map screen in read-only mode, just to display the stored point.
        selector.putExtra(Mapa.extraReadOnly, true);
        startActivity(selector);
    }

    private void showQrCode() {
        Intent i = QrdLib.createIntentForClass(QrDetails.this, MostrarQr.class);
        // Passes the text, the default file name and flags marking that the request comes from
        // this details screen and that the view's buttons should be shown.
        i.putExtra(MostrarQr.EXTRA_CONTENT, qrResult.getText());
        i.putExtra(MostrarQr.EXTRA_FROM_DETAILS, true);
        i.putExtra(MostrarQr.EXTRA_FILE_NAME, defaultFileName());
        i.putExtra(MostrarQr.EXTRA_SHOW_BUTTONS, true);
        i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);

        startActivity(i);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed, so an unsaved title triggers the same
        // save-or-discard prompt.
        this.onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.save, menu);
        this.saveMenuItem = menu.findItem(R.id.action_save);
        // The save action starts hidden and is shown only after a tap switches the title into
        // editing.
        this.saveMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // The action is hidden whatever saveTitle returns; any other item returns false and is
            // left to default handling.
            this.saveTitle();
            if (this.saveMenuItem != null) {
                this.saveMenuItem.setVisible(false);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Setup the menu for selecting what type of action will be performed
     */
    private void setupMenu() {
        // The popup is built once, anchored to the more button, and the same instance is shown on
        // every click.
        final PopupMenu popup = new PopupMenu(this, menuButton);

        // This item only needs a comma, not the length check onCreate uses for the place row.
        if (placeCoords != null && placeCoords.contains(",")) {
            popup.getMenu().add(0, locationMenuId, 1, R.string.permission_title_location)
                    .setOnMenuItemClickListener(this);
        }

        // Each handler action uses 10 + i as both id and sort order, so the third action (i = 2)
        // gets id 12, which onMenuItemClick maps back to index 2.
        for (int i = 0; i < parsedResult.getButtonCount(); i++) {
            popup.getMenu().add(0, menuItemBase + i, menuItemBase + i, parsedResult.getButtonText(i))
                    .setOnMenuItemClickListener(this);
        }
        // Because the ids double as sort orders, copy (101) and save (102) always sort after every
        // handler action.
        popup.getMenu().add(0, copyMenuId, copyMenuId, R.string.leer_copiar_papelera)
                .setOnMenuItemClickListener(this);
        popup.getMenu().add(0, saveMenuId, saveMenuId, R.string.save_qr_device)
                .setOnMenuItemClickListener(this);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });
    }

    /**
     * Get location text
     */
    private class CityLookupTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays null unless the geocoder returns an address with a non-blank field, in which case
         * onPostExecute leaves the raw coordinates in place.
         */
        private String city;

        @Override
        protected Void doInBackground(Void... params) {
            String[] coordString = placeCoords.split(",");
            // For "4.6,-74.1" this yields 4.6 and -74.1.
            double latitude = Double.parseDouble(coordString[0]);
            double longitude = Double.parseDouble(coordString[1]);
            try {
                // Asks for at most one address; an IOException from the geocoder is only logged,
                // so the coordinates stay on screen.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

                if (addresses != null && !addresses.isEmpty()) {
                    Address result = addresses.get(0);
                    if (result != null) {
                        city = pickLocality(result);
                    }
                }
            } catch (IOException ex) {
                Util.logException("QrDetail", "getCity", ex);
            }
            return null;
        }

        /**
         * Tries locality, then sub-admin area, admin area and country, taking the first that is
         * not blank after trimming, and returns null if all four are blank.
         */
        private String pickLocality(Address addresses) {
            if (addresses.getLocality() != null && addresses.getLocality().trim().length() > 0) {
                return addresses.getLocality();
            } else if (addresses.getSubAdminArea() != null && addresses.getSubAdminArea().trim().length() > 0) {
                return addresses.getSubAdminArea();
            } else if (addresses.getAdminArea() != null && addresses.getAdminArea().trim().length() > 0) {
                return addresses.getAdminArea();
            } else if (addresses.getCountryName() != null && addresses.getCountryName().trim().length() > 0) {
                return addresses.getCountryName();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips touching the views once the activity is finishing.
            if (QrDetails.this.isFinishing()) {
                return;
            }
            if (city != null) {
                placeView.setText(city);
            }

        }

    }

    /**
     * Looks up the city name for the stored coordinates in the background.
     */
    private void startCityLookup() {
        // Runs the lookup only when coordinates with a comma exist and both the geocoder and the
        // place view were set up in onCreate.
        if (placeCoords == null || placeCoords.length() == 0 || !placeCoords.contains(",")) {
            return;
        }
        if (geocoder == null || placeView == null) {
            return;
        }

        Util.executeTask(new CityLookupTask(), new Void[0]);
    }

    private void populateInfo() {
        // Exactly one branch runs per parsed type, and each sets linkifyEnabled before adding rows
        // because addInfoRow reads it to choose the content view and whether to add links.
        if (parsedResult.getType().equals(ParsedResultType.ADDRESSBOOK)) {
            linkifyEnabled = true;
            AddressBookParsedResult data = (AddressBookParsedResult) parsedResult.getResult();
            // Only the first name is shown, even when the contact holds several.
            if (data.getNames() != null && data.getNames().length > 0) {
                addInfoRow(R.string.contacto_nombre, data.getNames()[0]);
            }

            if (data.getOrg() != null && data.getOrg().trim().length() > 0) {
                addInfoRow(R.string.contacto_compania, data.getOrg());
            }

            // Repeated fields such as phones, e-mails, URLs and addresses get one row each, with
            // the same label repeated.
            if (data.getPhoneNumbers() != null) {
                for (int i = 0; i < data.getPhoneNumbers().length; i++) {
                    addInfoRow(R.string.contacto_telefono, data.getPhoneNumbers()[i]);
                }
            }

            if (data.getEmails() != null) {
                for (int i = 0; i < data.getEmails().length; i++) {
                    addInfoRow(R.string.contacto_correo, data.getEmails()[i]);
                }
            }

            if (data.getURLs() != null) {
                for (int i = 0; i < data.getURLs().length; i++) {
                    addInfoRow(R.string.contacto_web, data.getURLs()[i]);
                }
            }

            if (data.getAddresses() != null) {
                for (int i = 0; i < data.getAddresses().length; i++) {
                    addInfoRow(R.string.contacto_direccion, data.getAddresses()[i]);
                }
            }

            if (data.getGeo() != null) {
                for (int i = 0; i < data.getGeo().length; i++) {
                    addInfoRow(R.string.cal_ubicacion, data.getGeo()[i]);
                }
            }

            if (data.getNote() != null && data.getNote().trim().length() > 0) {
                addInfoRow(R.string.contacto_nota, data.getNote());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.CALENDAR)) {
            linkifyEnabled = true;
            CalendarParsedResult data = (CalendarParsedResult) parsedResult.getResult();
            if (data.getSummary() != null && data.getSummary().trim().length() > 0) {
                addInfoRow(R.string.cal_titulo, data.getSummary());
            }

            // The start row is always added; formatDate returns null when there is no start date.
            addInfoRow(R.string.cal_inicio, formatDate(data.isStartAllDay(), data.getStart()));

            // An end date is shown only when it exists and differs from the start.
            if (data.getEnd() != null && !data.getEnd().equals(data.getStart())) {
                addInfoRow(R.string.cal_fin, formatDate(data.isEndAllDay(), data.getEnd()));
            }

            if (data.getLocation() != null && data.getLocation().trim().length() > 0) {
                addInfoRow(R.string.cal_ubicacion, data.getLocation());
            }

            if (data.getDescription() != null && data.getDescription().trim().length() > 0) {
                addInfoRow(R.string.cal_descripcion, data.getDescription());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.WIFI)) {
            // Wi-Fi values such as the password are shown without links.
            linkifyEnabled = false;
            WifiParsedResult data = (WifiParsedResult) parsedResult.getResult();

            if (data.getSsid() != null && data.getSsid().trim().length() > 0) {
                addInfoRow(R.string.wifi_ssid_label, data.getSsid());
            }

            if (data.getNetworkEncryption() != null && data.getNetworkEncryption().trim().length() > 0) {
                addInfoRow(R.string.wifi_type_label, data.getNetworkEncryption());
            }

            if (data.getPassword() != null && data.getPassword().trim().length() > 0) {
                addInfoRow(R.string.password, data.getPassword());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.EMAIL_ADDRESS)) {
            linkifyEnabled = true;
            EmailAddressParsedResult data = (EmailAddressParsedResult) parsedResult.getResult();

            if (data.getSubject() != null && data.getSubject().trim().length() > 0) {
                addInfoRow(R.string.subject, data.getSubject());
            }

            if (data.getTos() != null) {
                for (int i = 0; i < data.getTos().length; i++) {
                    addInfoRow(R.string.correo_destino, data.getTos()[i]);
                }
            }

            if (data.getCCs() != null) {
                for (int i = 0; i < data.getCCs().length; i++) {
                    addInfoRow(R.string.email_cc, data.getCCs()[i]);
                }
            }

            if (data.getBCCs() != null) {
                for (int i = 0; i < data.getBCCs().length; i++) {
                    addInfoRow(R.string.email_bcc, data.getBCCs()[i]);
                }
            }

            if (data.getBody() != null && data.getBody().trim().length() > 0) {
                addInfoRow(R.string.email_body, data.getBody());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.SMS)) {
            linkifyEnabled = true;
            SMSParsedResult data = (SMSParsedResult) parsedResult.getResult();

            if (data.getNumbers() != null) {
                for (int i = 0; i < data.getNumbers().length; i++) {
                    addInfoRow(R.string.sms_numero, data.getNumbers()[i]);
                }
            }

            if (data.getSubject() != null && data.getSubject().trim().length() > 0) {
                addInfoRow(R.string.subject, data.getSubject());
            }

            if (data.getBody() != null && data.getBody().trim().length() > 0) {
                addInfoRow(R.string.email_body, data.getBody());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.GEO)) {
            linkifyEnabled = false;
            GeoParsedResult data = (GeoParsedResult) parsedResult.getResult();

            // The coordinate rows are skipped only when both values are zero; a point at 0,5 still
            // shows both rows.
            if (0 != data.getLatitude() || 0 != data.getLongitude()) {
                addInfoRow(R.string.geo_latitud, "" + data.getLatitude());
                addInfoRow(R.string.geo_longitud, "" + data.getLongitude());
            }

            // An altitude of exactly 0 is treated as absent.
            if (0 != data.getAltitude()) {
                addInfoRow(R.string.altitude, "" + data.getAltitude());
            }

            if (data.getQuery() != null && data.getQuery().trim().length() > 0) {
                // Every "q=" in the query is removed, not only a leading one.
                addInfoRow(R.string.query, data.getQuery().replace("q=", ""));
            }

        } else if (parsedResult.getType().equals(ParsedResultType.ISBN)) {
            linkifyEnabled = false;
            ISBNParsedResult data = (ISBNParsedResult) parsedResult.getResult();
            if (data.getISBN() != null && data.getISBN().trim().length() > 0) {
                addInfoRow(R.string.result_isbn, data.getISBN());
            } else if (data.getDisplayResult() != null && data.getDisplayResult().trim().length() > 0) {
                // When no ISBN is present, the display text goes into an unlabelled single row
                // (label id 0).
                addInfoRow(0, data.getDisplayResult());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.PRODUCT)) {
            linkifyEnabled = false;
            ProductParsedResult data = (ProductParsedResult) parsedResult.getResult();
            // Prefers the normalized product id, then the raw id, then the display text in an
            // unlabelled row.
            if (data.getNormalizedProductID() != null && data.getNormalizedProductID().trim().length() > 0) {
                addInfoRow(R.string.result_product, data.getNormalizedProductID());
            } else if (data.getProductID() != null && data.getProductID().trim().length() > 0) {
                addInfoRow(R.string.result_product, data.getProductID());
            } else if (data.getDisplayResult() != null && data.getDisplayResult().trim().length() > 0) {
                addInfoRow(0, data.getDisplayResult());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.TEL)) {
            linkifyEnabled = true;
            TelParsedResult data = (TelParsedResult) parsedResult.getResult();
            if (data.getTitle() != null && data.getTitle().trim().length() > 0) {
                addInfoRow(R.string.title, data.getTitle());
            }
            if (data.getNumber() != null && data.getNumber().trim().length() > 0) {
                addInfoRow(R.string.sms_numero, data.getNumber());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.URI)) {
            linkifyEnabled = true;
            URIParsedResult data = (URIParsedResult) parsedResult.getResult();
            if (data.getTitle() != null && data.getTitle().trim().length() > 0) {
                addInfoRow(R.string.title, data.getTitle());
            }
            if (data.getURI() != null && data.getURI().trim().length() > 0) {
                addInfoRow(R.string.result_uri, data.getURI());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.VIN)) {
            linkifyEnabled = false;
            VINParsedResult data = (VINParsedResult) parsedResult.getResult();

            if (data.getVIN() != null && data.getVIN().trim().length() > 0) {
                addInfoRow(R.string.vin, data.getVIN());
            }

            if (data.getCountryCode() != null && data.getCountryCode().trim().length() > 0) {
                addInfoRow(R.string.country, data.getCountryCode());
            }

            if (data.getWorldManufacturerID() != null && data.getWorldManufacturerID().trim().length() > 0) {
                addInfoRow(R.string.manufacturer, data.getWorldManufacturerID());
            }

            // A plant code of char 0 means none is set.
            if (data.getPlantCode() != (char) 0) {
                addInfoRow(R.string.plant, "" + data.getPlantCode());
            }

            // A model year is shown only when it is positive.
            if (data.getModelYear() > 0) {
                addInfoRow(R.string.year1999, "" + data.getModelYear());
            }

            if (data.getSequentialNumber() != null && data.getSequentialNumber().trim().length() > 0) {
                addInfoRow(R.string.seq_number, data.getSequentialNumber());
            }

            if (data.getVehicleIdentifierSection() != null && data.getVehicleIdentifierSection().trim().length() > 0) {
                addInfoRow(R.string.identifier, data.getVehicleIdentifierSection());
            }

            if (data.getVehicleAttributes() != null && data.getVehicleAttributes().trim().length() > 0) {
                addInfoRow(R.string.attributes, data.getVehicleAttributes());
            }

            if (data.getVehicleDescriptorSection() != null && data.getVehicleDescriptorSection().trim().length() > 0) {
                addInfoRow(R.string.descriptor, data.getVehicleDescriptorSection());
            }
        } else if (parsedResult.getType().equals(ParsedResultType.TEXT)
                && parsedResult.getResult() instanceof TextParsedResult) {
            // Reached only when the result really is a TextParsedResult; any other TEXT result
            // falls to the last branch and is shown raw.
            linkifyEnabled = true;
            TextParsedResult data = (TextParsedResult) parsedResult.getResult();
            if (data.getText() != null && data.getText().trim().length() > 0) {
                addInfoRow(R.string.text, data.getText());
            }

            if (data.getLanguage() != null && data.getLanguage().trim().length() > 0) {
                addInfoRow(R.string.opciones_idioma, data.getLanguage());
            }
        } else {
            linkifyEnabled = false;
            // Any type not handled above is shown as the whole Result's string form in one
            // unlabelled row, without links.
            addInfoRow(0, qrResult.toString());
        }
    }

    /**
     * All-day events get a date-only medium format, others a medium date and time, both in the
     * default locale; a null date gives null.
     */
    private static String formatDate(boolean isAllDay, Date start) {

        if (start == null) {
            return null;
        }

        DateFormat format = isAllDay ?
                DateFormat.getDateInstance(DateFormat.MEDIUM) :
                DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.MEDIUM);
        return format.format(start);
    }


    /**
     * Shared between populateInfo, which sets it for each result type, and addInfoRow, which reads
     * it for every row.
     */
    private boolean linkifyEnabled = false;

    /**
     * Label id 0 selects the single-line layout with no label; any other id selects the labelled
     * layout with colons removed from the label, so "Name:" becomes "Name". If inflating either
     * layout throws, its variant without links is used instead. The content is unescaped by
     * LeerQr.unescapeText, and any failure is logged and leaves that row out.
     */
    private void addInfoRow(int labelId, String content) {
        try {
            Util.log("addInfoRow", "" + content);
            String label = null;
            View vLayout;
            if (labelId != 0) {
                label = getString(labelId).replace(":", "").trim();
                try {
                    vLayout = getLayoutInflater().inflate(R.layout.qr_details_item, infoContainer, false);
                } catch (Exception ex1) {
                    vLayout = getLayoutInflater().inflate(R.layout.qr_details_item_nolinks, infoContainer, false);
                }
                TextView labelView = vLayout.findViewById(R.id.txt_label);
                labelView.setText(label);
            } else {
                try {
                    vLayout = getLayoutInflater().inflate(R.layout.qr_details_item_single, infoContainer, false);
                } catch (Exception ex2) {
                    vLayout = getLayoutInflater().inflate(R.layout.qr_details_item_single_nolinks, infoContainer, false);
                }
            }
            // Only one of the two content views in the row is picked and made visible, chosen by
            // linkifyEnabled.
            TextView content_view = vLayout.findViewById(linkifyEnabled ? R.id.txt_content_on : R.id.txt_content_off);
            content_view.setVisibility(View.VISIBLE);

            // Links are added only when the chosen view is a TextViewLink; a plain TextView from a
            // fallback layout shows unlinked text.
            if (linkifyEnabled && content_view instanceof TextViewLink) {
                linkify((TextViewLink) content_view);
            }
            try {
                content_view.setText(LeerQr.unescapeText(content));
                infoContainer.addView(vLayout);
            } catch (Exception ex) {
                Util.logException("QrDetails", "addInfoRow e1 " + content, ex);
            }
        } catch (Exception ex) {
            Util.logException("QrDetails", "addInfoRow e2 " + content, ex);
        }
    }

    private void linkify(TextViewLink view) {
        try {
            Linkify.addLinks(view, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            Linkify.MatchFilter acceptEmails = new Linkify.MatchFilter() {
                @Override
                public final boolean acceptMatch(CharSequence s, int start, int end) {
                    //Skip matches that follow an '@' or '_', like the host part of an e-mail address
                    if (start == 0) {
                        return true;
                    } else {
                        return s.charAt(start - 1) != '@' && s.charAt(start - 1) != '_';
                    }
                }
            };
            Linkify.addLinks(view, Patterns.WEB_URL, "http://", acceptEmails, null);
            Pattern schemePattern = Pattern.compile("((http|https|Http|Https|rtsp|Rtsp|ftp|Ftp):\\/\\/[^ ,''>\\]\\)]*[^\\. ,''>\\]\\)])");
            Linkify.addLinks(view, schemePattern, "");
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.findLinks();
        } catch (Exception ex) {
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.MenuItem.OnMenuItemClickListener#onMenuItemClick(android.
     * view.MenuItem)
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIdx = item.getItemId();

        switch (item.getItemId()) {
            case saveMenuId:
                // Without the permission a request is made and the click still counts as handled;
                // if it is granted, onRequestPermissionsResult opens the save dialog.
                if (hasStoragePermission()) {
                    showSaveDialog();
                }
                return true;


            case openQrMenuId: {
                Intent intent = QrdLib.createIntentForClass(this, QrDroidActivity.class);
                // Passes the raw text and the parsed type name, plus flags for internal use, no
                // history entry and the scan button, to QrDroidActivity, clearing any activities
                // above it.
                intent.putExtra(LeerQr.KEY_DATA_READ, parsedResult.rawResult.getText());
                intent.putExtra(LeerQr.KEY_CODE_TYPE, parsedResult.getType().name());
                intent.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
                intent.putExtra(LeerQr.KEY_BUTTON_SCAN, 4);
                intent.putExtra(LeerQr.KEY_NO_HISTORY, true);
                intent.putExtra("la.droid.qr.send.leer_qr", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            return true;

            case locationMenuId:
                openMap();
                return true;

            case copyMenuId:
                try {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the handler's display text after unescaping, not the raw scan text,
                    // using the text-only ClipboardManager.
                    String text = parsedResult.getResult().getDisplayResult();
                    text = LeerQr.unescapeText(text);
                    clipboard.setText(text);
                    Util.showToast(QrDetails.this, R.string.leer_copiado, Toast.LENGTH_SHORT);
                } catch (Exception ex) {
                }
                return true;
            default:
                // Ids of 10 or more that no fixed case matched are handler actions: id 12 gives
                // index 2, which is checked against the action count before handleButtonPress runs
                // with the more button as anchor. Anything else goes to onContextItemSelected.
                if (item.getItemId() >= menuItemBase) {
                    int actionIdx = item.getItemId() - menuItemBase;
                    Util.log("QrDetails", "onMenuItemClick action" + actionIdx);
                    if (actionIdx < parsedResult.getButtonCount()) {
                        Util.log("QrDetails", "onMenuItemClick " + getString(parsedResult.getButtonText(actionIdx)));
                        parsedResult.handleButtonPress(actionIdx, menuButton);
                        return true;
                    }
                }
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the default file name for the image of this Qr code.
     */
    private String defaultFileName() {
        // Combines the file name extra, if not blank, with the app name using underscores:
        // "Invoice" and "Scan App" give "Invoice_Scan_App", and a blank extra gives just
        // "Scan_App".
        String fileName = getIntent().getExtras().getString(MostrarQr.EXTRA_FILE_NAME);
        if (fileName == null || fileName.trim().length() == 0) {
            fileName = "";
        } else {
            fileName += "_";
        }
        fileName += getString(R.string.app_name).replace(" ", "_");
        return fileName;
    }

    /**
     * Show options to save this Qr code as an image on the device file system.
     */
    private void showSaveDialog() {
        // Uses the saved folder, or else the configured default directory under external storage.
        savePath = prefs.getString(MostrarQr.PREF_SAVE_PATH,
                new File(Environment.getExternalStorageDirectory(), getString(R.string.config_directorio_omision)).toString());
        final String defaultFileName = defaultFileName();
        AlertDialog.Builder alert = Util.createAlertBuilder(this);
        alert.setTitle(R.string.msj_guardar_como);

        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.alert_guardar, null);

        final View pathButton = layout.findViewById(R.id.btn_browse);
        final TextView pathView = (TextView) layout.findViewById(R.id.txt_path);
        pathButton.setVisibility(View.VISIBLE);
        pathView.setVisibility(View.VISIBLE);
        pathView.setText(savePath);

        pathButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final FolderPicker picker = new FolderPicker(QrDetails.this, null, 0);
                    picker.setOnFolderPickedListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A picked folder that cannot be written to only shows a message and
                            // leaves savePath and the preference unchanged.
                            if (!new File(picker.getPath()).canWrite()) {
                                Util.showMessage(QrDetails.this, getString(R.string.qr_code_dir_not_write));
                            } else {
                                savePath = picker.getPath();
                                // Persisted so the next save dialog starts in the same folder.
                                QrdLib.prefs.edit().putString(MostrarQr.PREF_SAVE_PATH, savePath).commit();
                                pathView.setText(savePath);
                            }
                        }
                    });
                    picker.setPath(savePath);
                    picker.show();
                } catch (Throwable t) {
                    Util.showToast(QrDetails.this, R.string.remover_error_commit, Toast.LENGTH_LONG);
                    Util.logException("saveAction", "browseBtn", t);
                }
            }
        });

        final EditText nombreArchivo = (EditText) layout.findViewById(R.id.nombre_archivo);

        nombreArchivo.setText(defaultFileName);

        final ImageView clear = (ImageView) layout.findViewById(R.id.img_borrar);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nombreArchivo.setText("");
                clear.setVisibility(View.GONE);
            }
        });

        final Spinner tipo = (Spinner) layout.findViewById(R.id.tipo_archivo);
        // Spinner index 1 is treated as JPG; the default "PNG" preference leaves index 0 selected.
        String i_type = prefs.getString(MostrarQr.PREF_IMAGE_TYPE, "PNG");
        if ("JPG".equals(i_type)) {
            tipo.setSelection(1);
        }
        tipo.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> a, View v, int i, long id) {
                String selectedType = tipo.getSelectedItem().toString();
                SharedPreferences.Editor ed = QrdLib.prefs.edit();
                ed.putString(MostrarQr.PREF_IMAGE_TYPE, selectedType);
                ed.commit();
                // Persists the choice and updates the shared extension used when naming the file,
                // e.g. "JPG" becomes ".jpg".
                MostrarQr.fileExtension = "." + selectedType.toLowerCase();
            }

            @Override
            public void onNothingSelected(AdapterView<?> v) {
            }
        });

        alert.setView(layout);
        alert.setPositiveButton(getString(R.string.msj_ok_guardar), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String file = nombreArchivo.getText().toString();
                // A blank name shows a toast and reopens this dialog instead of saving.
                if (file != null && file.trim().length() != 0) {
                    //Used this line to later show a popup of the saved image.
                    Bitmap qr_bitmap = Util.generateQr(qrResult.getText(), null, 480, 0, Color.BLACK, Color.BLACK, false);
                    String fileName = file;
                    // The extension is added unless the name already ends with it, ignoring case:
                    // "code" becomes "code.png" while "CODE.PNG" stays as typed.
                    if (!fileName.toLowerCase().endsWith(MostrarQr.fileExtension)) {
                        fileName += MostrarQr.fileExtension;
                    }
                    // The JPG flag follows the spinner position; a null path means the save
                    // failed.
                    String saved_path = Util.saveBitmapToFolder(qr_bitmap, savePath, true, fileName, tipo.getSelectedItemPosition() == 1, QrDetails.this);
                    if (saved_path == null) {
                        Util.showToast(QrDetails.this, getString(R.string.msj_no_guardar_desconocido), Toast.LENGTH_LONG);
                    } else {
                        Util.showToast(QrDetails.this, getString(R.string.msj_imagen_guardada) + " " + fileName, Toast.LENGTH_LONG);
                        MostrarQr.showSaved(QrDetails.this, saved_path, qr_bitmap);
                    }
                } else {
                    Util.showToast(QrDetails.this, getString(R.string.msj_ingresar_archivo_valido), Toast.LENGTH_SHORT);
                    showSaveDialog();
                }
            }
        });

        alert.setNegativeButton(getString(R.string.msj_cancelar_guardar),
                new OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alert.show();
    }

    /**
     * Checks the storage permission and asks for it when it is missing
     */
    private boolean hasStoragePermission() {
        // Returns false after requesting the permission, so the caller stops; the request's
        // outcome arrives in onRequestPermissionsResult.
        if (!permissionManager.hasPermission(PermissionManager.Permissions.STORAGE)) {
            permissionManager.requestPermission(PermissionManager.Permissions.STORAGE, false);
            return false;
        }
        return true;
    }

    /**
     * Handle the result of a permission request
     */
    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int rc, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(rc, permissions, results);

        permissionManager.handlePermissionResult(rc, permissions, results);

        // Null means this response did not include storage; a refusal brings up the explanation
        // dialog, and a grant resumes the save by opening the dialog.
        Boolean result = PermissionManager.getGrantResult(PermissionManager.Permissions.STORAGE, permissions, results);
        if (result != null) {
            if (!result) {
                //Explain why the storage permission is needed
                permissionManager.showPermissionDialog(PermissionManager.Permissions.STORAGE, false);
            } else {
                showSaveDialog();
            }
        }
    }

    /**
     * Loads the tags of this history item and adds each as a chip; tapping a chip opens the
     * history list filtered by that tag's id and name and closes this screen.
     */
    private class TagLoadTask extends AsyncTask<Void, Void, Void> {
        List<TagDatabase.Tag> tags;

        @Override
        protected Void doInBackground(Void... params) {
            tags = TagDatabase.getTagsForHistoryItem(QrDetails.this, qrId);
            Util.log("QrDetails", "Found Tags: " + tags.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (QrDetails.this.isFinishing()) {
                return;
            }
            // With no tags the container is left untouched.
            if (tags != null && tags.size() > 0) {
                LinearLayout tagContainer = findViewById(R.id.lin_tags);
                for (final TagDatabase.Tag tag : tags) {
                    TextView tagName = (TextView) getLayoutInflater().inflate(R.layout.txt_tag_qrdetails, tagContainer, false);
                    tagName.setText(TagDatabase.getLocalizedTagName(QrDetails.this, tag.name));
                    tagName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = QrdLib.createIntentForClass(QrDetails.this, Historial.class);
                            i.putExtra(Historial.PARAM_TAG_FILTER, tag.id);
                            i.putExtra(Historial.PARAM_TAG_FILTER_NAME, tag.name);
                            startActivity(i);
                            QrDetails.this.finish();
                        }
                    });
                    tagContainer.addView(tagName);
                }
            }
        }
    }

    /**
     * Renders the preview image for the dialog's ImageView and, once it exists, makes tapping it
     * open the full view through showQrCode.
     */
    private class QrImageTask extends AsyncTask<Void, Void, Void> {
        private Bitmap bm;
        private ImageView imageView;

        public QrImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The size is half the smaller screen side, capped at 800: a 1080x1920 screen gives
            // 540, a 2160x3840 screen gives 1080 and then 800.
            int width = (int) Math.min(metrics.heightPixels, metrics.widthPixels);
            // The compound assignment converts back to int, so an odd side truncates: 1081 becomes
            // 540.
            width *= 0.50;
            width = Math.min(width, 800);
            Util.log("QrDetails", "btn_see_qr. Width: " + width);
            Util.log("QrDetails", "btn_see_qr. Content: " + qrResult.getText());
            bm = Util.generateQr(qrResult.getText(), null, width, 0, Color.BLACK, Color.BLACK, false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (QrDetails.this.isFinishing()) {
                return;
            }
            // If generation produced no bitmap, the view keeps its layout default and gets no
            // click action.
            if (bm != null) {
                imageView.setImageBitmap(bm);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showQrCode();
                    }
                });
            }
        }
    }
}
