/*
 * Hosts the app's main screen: a drawer whose expandable navigation menu either swaps fragments
 * into content_frame or launches other activities, with a scanner fragment shown by default.
 * onCreate builds the toolbar, drawer and menu, then either routes a launch intent carrying an
 * image, stream or decode request to LeerQr (asking for storage permission first when needed) or
 * shows the scanner and may forward to a named screen. Menu clicks are mapped by position, so the
 * lists built in buildMenuItems and the two click listeners must change together; the optional ads
 * group moves About from index 6 to 7. Ad visibility changes arrive as local broadcasts between
 * onStart and onStop and rebuild the whole menu. Background tasks refresh a cached country list at
 * most once a day and register for push messaging.
 */
package la.droid.qr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import la.droid.qr.ads.AdsManager;
import la.droid.qr.comun.BundleUtil;
import la.droid.qr.comun.PermissionManager;
import la.droid.qr.comun.SyncUtil;
import la.droid.qr.comun.Util;
import la.droid.qr.gcm.GcmUtil;
import la.droid.qr.menu.Version;
import la.droid.qr.qrsync.QRsyncService;

/**
 * Main {@link Activity} containing the main menu.
 */
public class QrDroidActivity extends QrdLib {

    /**
     * Tag passed to every Util.log and Util.logException call in this class.
     */
    private static final String TAG = "QrDroidActivity";

    ExpandableListView navigationMenu;
    NavigationAdapter menuAdapter;
    List<Version> menuItems;
    /**
     * Children keyed by the group Version instance from menuItems; both maps are recreated on
     * every buildMenuItems call.
     */
    HashMap<Version, List<Version>> childItems;
    private DrawerLayout drawerLayout;
    /**
     * App-named preferences holding the onboarding flag, the country-list timestamp and the cached
     * country set.
     */
    private SharedPreferences prefs4;

    /**
     * User settings such as the scan engine choice and the sync switch.
     */
    private SharedPreferences defaultPrefs;
    private int selectedGroup = -1;
    private List<Fragment> fragments = new ArrayList<Fragment>();

    private PermissionManager permissions;
    private BroadcastReceiver adsReceiver;
    private FirebaseRemoteConfig remoteConfig;
    protected FirebaseAnalytics analytics;

    private boolean intentHandled = false;
    /**
     * Set by the drawer open and close callbacks and read while the drawer settles to tell which
     * state it is leaving.
     */
    private boolean drawerOpen = false;
    /**
     * Combined with AdsManager availability in isAdsEnabled; a change alters the menu layout and
     * therefore the click indices.
     */
    protected boolean adsVisible = false;

    /**
     * Last created instance, cleared in onDestroy; lets closeDrawerSafely reach the drawer without
     * a reference to the activity.
     */
    private static QrDroidActivity activeInstance;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.notifyActivity(this);

        // Assigned before the layout is inflated, so closeDrawerSafely can run against an instance
        // whose drawerLayout is still null; its catch covers that case.
        activeInstance = this;
        analytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // Obtains the shared ads manager up front and discards the reference; later code reaches
        // it again through getInstance.
        AdsManager.getInstance(this);

        adsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the add action forces ads on; the other registered action (remove) yields
                // false, so setAdsVisible hides them and strips them from LeerQr.
                boolean force = "la.droid.qr.ads.add_action".equals(intent.getAction());
                boolean animate = intent.getBooleanExtra("ad_animate", false);

                setAdsVisible(force, animate);
            }
        };

        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefs4 = getSharedPreferences(prefsName, 0);
        this.permissions = new PermissionManager(this);
        prefs4.getBoolean("la.droid.qr.ads_premium", false);
        this.adsVisible = false;

        // Everything below looks up views from this layout, so a failed inflation shows an error
        // toast, finishes the activity and returns before any of that runs.
        try {
            setContentView(R.layout.activity_qrdroid);
        } catch (Throwable t) {
            try {
                Util.showToast(this, R.string.remover_error_commit, Toast.LENGTH_LONG);
                finish();
            } catch (Throwable it) {
                // Nothing to do here
            }
            return;
        }


        Toolbar toolbar = findViewById(R.id.toolbar);

        try {
            // A failure here is only logged; the drawer toggle is still built with the same
            // toolbar.
            setSupportActionBar(toolbar);
        } catch (Throwable t) {
            Util.logException(TAG, "setSupportActionBar", t);
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        // The two string resources are the toggle's accessibility descriptions for the open and
        // close actions.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.button_open_browser, R.string.cerrar) {

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                analytics.logEvent("qr_nav_bar", BundleUtil.bundleWith("qr_action", "open"));

                drawerOpen = true;
                // Re-applies the highlight to the selected menu row each time the drawer becomes
                // visible.
                if (menuAdapter.selectedView != null)
                    menuAdapter.selectedView.setSelected(true);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                analytics.logEvent("qr_nav_bar", BundleUtil.bundleWith("qr_action", "close"));

                drawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // While settling, drawerOpen still holds the state from before the motion: false
                // leads to setHelpEnabled(false) on the scanner, true to setHelpEnabled(true).
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (!drawerOpen) {
                        updateFragmentState(false);
                    } else {
                        updateFragmentState(true);
                    }

                    // onCreateOptionsMenu adds no items, so this rebuild only refreshes an empty
                    // options menu.
                    invalidateOptionsMenu();
                }
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);

        // Matches the toolbar indicator to the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        this.navigationMenu = findViewById(R.id.navigationmenu);

        NavigationView nv = findViewById(R.id.nav_view);
        // The layout may lack nav_view; without it no listener, width or header font is applied. A
        // font that fails to load leaves the default typeface.
        if (nv != null) {
            setupNavigationListener(nv);
            resizeNavigationView(nv);

            TextView title = nv.getHeaderView(0).findViewById(R.id.app_title);
            try {
                title.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Cabin.ttf"));
            } catch (Exception ignore) {

            }
        }

        // Needs navigationMenu, assigned just above, because the adapter and click listeners are
        // attached to it.
        setupDrawerMenu();

        // True means LeerQr was opened or storage permission was requested; onCreate then returns,
        // skipping the delay task, onboarding, country refresh, sync and push registration.
        if (handleLaunchIntent()) {
            return;
        } else {
            Util.reportShortcut(this, Util.SHORTCUTS.SCAN);
            // Not animated, so replaceFragment commits the scanner after 1 ms instead of 230 ms.
            showScanFragment(false);

            // Widgets and shortcuts name a screen to go on to
            String forwardTo = getIntent() == null ? null : getIntent().getStringExtra("la.droid.qr.fwd_to");
            // A missing or unrecognised value leaves the scanner as the visible screen.
            if ("HISTORY".equals(forwardTo)) {
                openActivity(Historial.class);
            } else if ("CREATE".equals(forwardTo)) {
                openActivity(MenuCreate.class);
            } else if ("SETTINGS".equals(forwardTo)) {
                openActivity(Preferencias.class);
            }
        }

        // Waits 1.5 s off the main thread, then re-marks the selected menu row.
        Util.executeTask(new DelayTask(), new Void[0]);

        boolean onboardShown = prefs4.getBoolean("la.droid.qr.onboard_shown", false);
        if (!onboardShown) {
            // The flag is committed synchronously before OnBoarding starts, so onboarding is shown
            // once even if the user leaves it early.
            prefs4.edit().putBoolean("la.droid.qr.onboard_shown", true).commit();

            startActivity(new Intent(this, OnBoarding.class));
        }

        try {
            Util.log(TAG, "GetZapperBeaconCountries");

            Util.executeTask(new BeaconCountriesTask(), new Void[0]);
        } catch (Exception ignore) {
            Util.logException(TAG, "GetZapperBeaconCountries", ignore);
        }

        try {
            // Pending files are queued for sync only when the user has enabled sync in settings;
            // any exception is ignored.
            if (defaultPrefs.getBoolean("pref_qrd_sync_enable", false)) {
                QRsyncService.syncFiles(getApplicationContext(), SyncUtil.Files.PENDING, true);
            }
        } catch (Exception ignore) {
        }

        try {
            // Push registration runs on a background thread; a failure to start the task is
            // ignored.
            Util.executeTask(new GcmRegisterTask(), new Void[0]);
        } catch (Exception ignore) {

        }
    }
	
    /*
     *
     * MENU CODE
     *
     */

    /***
     * Opens the given Activity class by launching it's intent.
     *
     * @param class1 A subclass of activity.
     */
    private void openActivity(Class<? extends Activity> class1) {
        // Builds the intent with the application context and defers the start through
        // startActivityDelayed.
        Intent intent = createIntentForClass(getApplicationContext(), class1);

        startActivityDelayed(intent);
    }

    /**
     * Covers the scanner view and closes the drawer, then starts the activity 230 ms later on the
     * main thread, the same delay replaceFragment uses for animated swaps.
     */
    private void startActivityDelayed(final Intent intent) {
        releaseFragment();
        closeDrawer();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                startActivity(intent);
            }
        }, 230L);
    }

    /**
     * Sleeps 1.5 s in the background; onPostExecute runs on the main thread and skips the
     * highlight when the activity is finishing.
     */
    private class DelayTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(1500L);
            } catch (Exception ignore) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (menuAdapter.selectedView != null && !isFinishing())
                menuAdapter.selectedView.setSelected(true);
        }

    }

    /**
     * Only the two scanner fragments react: ScanFragment shows a white view and ZXingScan a fade
     * view; any other fragment, or none, is left as is.
     */
    private void releaseFragment() {
        Fragment f = currentFragment();

        if (f == null)
            return;

        if (f instanceof ScanFragment)
            ((ScanFragment) f).showWhiteView();
        else if (f instanceof ZXingScan)
            ((ZXingScan) f).showFadeView();
    }


    /**
     * Rebuilds items, adapter and listeners on every call, which is how setAdsVisible refreshes
     * the menu after the ads flag changes.
     */
    private void setupDrawerMenu() {
        buildMenuItems();

        menuAdapter = new NavigationAdapter(this, menuItems, childItems, navigationMenu);

        navigationMenu.setAdapter(menuAdapter);

        navigationMenu.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent,
                                        View v, int groupPosition, long id) {
                Util.log(TAG, "onGroupClick " + groupPosition);

                // Child -1 marks a group-level selection for the adapter's highlight, set before
                // the action runs.
                menuAdapter.setSelectedPosition(groupPosition, -1);

                // Groups 0 (scan), 1 (history), 4 (settings) and About act directly; every other
                // group returns false so the list performs its default expand or collapse, which
                // is how groups 2, 5 and the ads group open.
                if (groupPosition == 0) {

                    showScanner();
                    // Only the scan row is marked selected here because it stays inside this
                    // activity.
                    v.setSelected(true);
                    return true;
                } else if (groupPosition == 1) {

                    openActivity(Historial.class);
                    return true;
                } else if (groupPosition == 4) {

                    openActivity(Preferencias.class);
                    return true;
                } else if ((isAdsEnabled() && (groupPosition == 7)) ||
                        (!isAdsEnabled() && (groupPosition == 6))) {

                    openFragment(new AboutFragment(), null, AboutFragment.class.getName());
                    return true;
                }

                return false;
            }

        });

        navigationMenu.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Util.log(TAG, "onChildClick " + groupPosition + "/ " + childPosition);

                // Child indices follow the order of the online list in buildMenuItems: 0 decode
                // image as a LeerQr fragment, 1 manual entry, 2 decode by URL, 3 stats, 4 xqr, 5
                // inbox, 6 partners, 7 rate.
                if (groupPosition == 2) {
                    if (childPosition == 0) {

                        LeerQr f = new LeerQr();
                        Bundle bundle = new Bundle();
                        // Unlike the launch-intent path, which hands LeerQr the whole intent
                        // extras, this bundle carries only this flag.
                        bundle.putBoolean(ZXingScan.EXTRA_INTERNAL_USE, true);

                        openFragment(f, bundle, LeerQr.class.getName());
                        return true;
                    } else if (childPosition == 1) {
                        openActivity(ManualKeyIn.class);
                        return true;
                    } else if (childPosition == 2) {

                        openActivity(LeerImagenUrl.class);
                        return true;
                    } else if (childPosition == 3) {

                        openActivity(EstadisticasShort.class);
                        return true;
                    } else if (childPosition == 4) {

                        openActivity(XqrCodesActivity.class);
                        return true;
                    } else if (childPosition == 5) {

                        openActivity(InboxAuthors.class);
                        return true;
                    } else if (childPosition == 6) {

                        openActivity(PreferredPartners.class);
                        return true;
                    } else if (childPosition == 7) {

                        Util.rateApp(getApplicationContext());
                        return true;
                    }
                } else if (groupPosition == 5) {
                    Util.log(TAG, "onChildClick INBOX");

                    // Group 5 follows the about list: child 0 opens tips, child 1 opens Inbox for
                    // customer support.
                    if (childPosition == 0) {

                        openActivity(TipsTricks.class);
                        return true;
                    } else if (childPosition == 1) {

                        Intent p = createIntentForClass(QrDroidActivity.this, Inbox.class);
                        p.putExtra("la.droid.qr.Inbox.author", -2);

                        startActivityDelayed(p);
                        return true;
                    }

                }
                // Checked after the other groups since index 6 is the ads group only when ads are
                // enabled; otherwise 6 is About and has no children.
                if (isAdsEnabled() && groupPosition == 6) {
                    if (childPosition == 0) {

                        AdsManager.getInstance(QrDroidActivity.this).showAdsOptions();
                        return true;
                    } else if (childPosition == 1) {
                        AdsManager.getInstance(QrDroidActivity.this).showRemoveAds();
                        return true;
                    }
                }

                // Any unmatched group or child index is left to the list's default handling.
                return false;
            }

        });
    }

    /**
     * Ignored while finishing. Passing true may still leave the ads group out, since isAdsEnabled
     * also requires AdsManager to report ads available.
     */
    private void setAdsVisible(boolean show, boolean animate) {
        if (isFinishing())
            return;

        Util.log(TAG, "showAds: " + show + " animate: " + animate);

        this.adsVisible = show;

        // Only hiding touches the current fragment, and only when it is LeerQr.
        if (show == false) {
            Fragment f = currentFragment();

            if (f instanceof LeerQr)
                ((LeerQr) f).removeAds(animate);
        }

        // The ads group changes the menu's indices, so the whole menu is rebuilt rather than
        // patched.
        setupDrawerMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no option items.
        return true;
    }

    public void returnScanResult(Intent data) {
        Util.log(TAG, "sendScanToExternalApp");

        // The given data becomes the result of this activity for its caller, with RESULT_OK; an
        // exception from finish is ignored.
        setResult(RESULT_OK, data);

        try {
            finish();
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns true when the intent was routed to LeerQr or a storage permission request was made;
     * an intent with no extras always returns false, even with ACTION_VIEW.
     */
    private boolean handleLaunchIntent() {
        boolean launch = false;
        boolean needsPermissions = false;

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();

            // An explicit leer_qr flag opens LeerQr with no permission check; every other trigger
            // below needs storage permission.
            if (extras.getBoolean("la.droid.qr.send.leer_qr", false)) {
                // Explicitly set to true, no permission needed
                launch = true;
                needsPermissions = false;
            } else {
                // File was sent?
                Object s = extras.get(Intent.EXTRA_STREAM);
                if (s != null)
                    launch = true;
                else {
                    // File was sent explicitly to qrdroid?
                    s = extras.get(LeerQr.KEY_IMAGE);
                    if (s != null)
                        launch = true;
                    else {
                        // With no stream or image extra, the decode action, a KEY_DATA_READ string
                        // or ACTION_VIEW still triggers LeerQr.
                        if ("la.droid.qr.decode".equals(getIntent().getAction()))
                            launch = true;
                        else if (extras.getString(LeerQr.KEY_DATA_READ) != null)
                            launch = true;
                        else if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
                            launch = true;
                    }
                }

                needsPermissions = true;
            }

            if (launch == false)
                return false;

            // Example: an ACTION_VIEW intent with extras and no storage permission requests it and
            // returns true; onRequestPermissionsResult later opens LeerQr or falls back to
            // history.
            if (needsPermissions && !permissions.hasPermission(PermissionManager.Permissions.STORAGE)) {
                // Storage permission not granted yet, request it
                permissions.requestPermission(PermissionManager.Permissions.STORAGE, false);

                return true;
            }

            // The full intent extras become LeerQr's arguments.
            openFragment(new LeerQr(), getIntent().getExtras(), LeerQr.class.getName());

            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        FragmentManager manager = getSupportFragmentManager();
        Fragment f = currentFragment();

        // Request codes 10 to 19 belong to LeerQr
        if ((requestCode >= 10)
                && (requestCode < 20)
                && (f != null && f instanceof LeerQr))
            ((LeerQr) f).onActivityResult(requestCode, resultCode, resultData);
    }


    /**
     * Precedence: a force_camera extra of Q or Z wins; then a remote force_scanner overrides the
     * user's pref_scan_engine, whose default is the remote default_scanner (blank becomes Q). Any
     * final value other than Q yields ZXingScan.
     */
    private Fragment createScanFragment() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            String c = getIntent().getStringExtra("la.droid.qr.force_camera");

            if ("Q".equals(c))
                return new ScanFragment();
            else if ("Z".equals(c))
                return new ZXingScan();
        }

        // Default scanner
        String c = remoteConfig.getString("default_scanner");

        if (c.trim().length() == 0)
            c = "Q";

        // Scanner to force ir preference
        String force = remoteConfig.getString("force_scanner");

        if (force.trim().length() == 0)
            force = null;

        // On devices Preferencias does not support, the preference and remote values are ignored
        // and ZXing is always used.
        boolean canUsePref = Preferencias.isDeviceSupported();

        if (canUsePref) {
            if (force == null)
                c = defaultPrefs.getString("pref_scan_engine", c);
            else
                c = force;

            // One-time migration: the first time the choice resolves to Q with no forced marker,
            // it becomes Z and Z plus the marker M are saved. Example: fresh install with blank
            // remote values gives Q, is switched to Z, and later launches read Z from the
            // preference; once the marker exists, a user's Q is kept.
            if ("Q".equals(c) && defaultPrefs.getString("pref_scan_engine_forced", null) == null) {
                Util.log(TAG, "Massive force to ZXing");

                c = "Z";

                defaultPrefs.edit()
                        .putString("pref_scan_engine", "Z")
                        .putString("pref_scan_engine_forced", "M").commit();
            }
        } else {
            c = "Z"; // Use zxing always on this version
        }


        if ("Q".equals(c)) {
            return new ScanFragment();
        }

        return new ZXingScan();
    }

    /**
     * Acts only on a scanner fragment that has a tag, passing the flag straight to its
     * setHelpEnabled.
     */
    private void updateFragmentState(boolean opening) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment f = manager.findFragmentById(R.id.content_frame);

        if (f != null && f.getTag() != null) {
            String tag = f.getTag().toString();

            if (f instanceof ScanFragment) {
                ((ScanFragment) f).setHelpEnabled(opening);
            } else if (f instanceof ZXingScan) {
                ((ZXingScan) f).setHelpEnabled(opening);
            }
        }
    }

    /**
     * Returns the manager created in onCreate; it is null if called before onCreate has run.
     */
    public PermissionManager getPermissionManager() {
        return permissions;
    }

    /**
     * drawerLayout is assigned only after the layout inflates successfully.
     */
    public void closeDrawer() {
        this.drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Static entry point that does nothing without a live instance and logs rather than throws any
     * exception.
     */
    public static void closeDrawerSafely() {
        if (activeInstance == null)
            return;

        try {
            activeInstance.closeDrawer();
        } catch (Exception e) {
            Util.logException(TAG, "tryCloseDrawer", e);
        }
    }


    /**
     * Both buildMenuItems and the click listeners call this, so their index mapping agrees only
     * while its answer is unchanged.
     */
    private boolean isAdsEnabled() {
        return (this.adsVisible && AdsManager.getInstance(this).isAdsAvailable());
    }

    /**
     * Group indices: 0 scan, 1 my codes, 2 more (eight children), 3 an entry built from -2, 4
     * settings, 5 help (two children), then the ads group at 6 when enabled, then About, then an
     * entry built from -3.
     */
    private void buildMenuItems() {
        menuItems = new ArrayList<>();
        childItems = new HashMap<>();

        menuItems.add(new Version(R.string.tab_menu_scan, R.drawable.ic_vector_nav_scan));
        menuItems.add(new Version(R.string.my_qr_codes, R.drawable.ic_vector_nav_qrcode, R.string.my_codes_subtitle));
        menuItems.add(new Version(R.string.tab_menu_more, R.drawable.ic_vector_nav_more));
        menuItems.add(new Version(-2, -2));
        menuItems.add(new Version(R.string.pref_titulo, R.drawable.ic_vector_nav_settings));
        menuItems.add(new Version(R.string.ayuda_menu, R.drawable.ic_vector_nav_help));

        if (isAdsEnabled())
            menuItems.add(new Version(R.string.opciones_donar, R.drawable.ic_vector_nav_ads));

        menuItems.add(new Version(R.string.acerca, R.drawable.ic_vector_nav_about));
        menuItems.add(new Version(-3, -3));

        List<Version> online = new ArrayList<>();

        online.add(new Version(R.string.menu_simple_decode_image, R.drawable.ic_vector_nav_decode));
        online.add(new Version(R.string.manual_menu, R.drawable.ic_vector_nav_manual));
        online.add(new Version(R.string.menu_simple_decode_url, R.drawable.ic_vector_nav_url));
        online.add(new Version(R.string.menu_stats, R.drawable.ic_vector_nav_short));
        online.add(new Version(R.string.xqr_title, R.drawable.ic_vector_nav_xqr));
        online.add(new Version(R.string.inbox, R.drawable.ic_vector_nav_inbox));
        online.add(new Version(R.string.preferred_partners, R.drawable.ic_vector_nav_partners));
        online.add(new Version(R.string.opciones_calificar, R.drawable.ic_vector_nav_rate));

        // Keyed by the Version object itself, so the adapter must look up children with the same
        // instances held in menuItems.
        childItems.put(menuItems.get(2), online);

        List<Version> about = new ArrayList<>();

        about.add(new Version(R.string.tips_tricks, R.drawable.ic_vector_nav_tips));
        about.add(new Version(R.string.cust_support, R.drawable.ic_vector_nav_support));

        childItems.put(menuItems.get(5), about);

        if (isAdsEnabled()) {
            List<Version> opcDonar = new ArrayList<>();

            opcDonar.add(new Version(R.string.opciones_donar, R.drawable.ic_vector_nav_ads));
            opcDonar.add(new Version(R.string.donate_remove, R.drawable.ic_vector_nav_donate));

            // Index 6 is the ads group only because it was inserted before About.
            childItems.put(menuItems.get(6), opcDonar);
        }
    }

    /**
     * Animated variant used by the scan menu entry and by back navigation.
     */
    public void showScanner() {
        showScanFragment(true);
    }

    /**
     * Both scanner classes are stored under the ScanFragment tag, so replaceFragment treats either
     * one as already shown.
     */
    public void showScanFragment(boolean animate) {
        Fragment f = createScanFragment();

        replaceFragment(f, null, ScanFragment.class.getName(), animate);

        setTitle(R.string.app_name);
    }

    /**
     * Opens About the same way as its menu group, with no arguments.
     */
    public void showAbout() {
        AboutFragment f = new AboutFragment();
        Bundle bundle = null;

        openFragment(f, bundle, AboutFragment.class.getName());
    }

    /**
     * Always animated, so the swap is committed 230 ms after the call.
     */
    public void openFragment(Fragment f, Bundle args, String tag) {
        replaceFragment(f, args, tag, true);
    }

    /**
     * Shown fragments are matched by tag: if the fragment in content_frame already has this tag,
     * nothing is replaced and the args are not applied. Both scanners share the ScanFragment tag, so
     * tapping Scan while either scanner is shown does nothing.
     */
    public void replaceFragment(final Fragment f, final Bundle args, final String tag, boolean animate) {
        // The drawer is closed even when the tag check below ends up replacing nothing.
        drawerLayout.closeDrawer(GravityCompat.START);

        final FragmentManager manager = getSupportFragmentManager();
        Fragment ff = manager.findFragmentById(R.id.content_frame);

        if (ff != null && ff.getTag() != null) {
            String oldTag = ff.getTag().toString();

            if (tag.equals(oldTag))
                return; // Fragment already shown
        }

        // Arguments are set only after the tag check, so a fragment that is never shown never
        // receives them.
        f.setArguments(args);

        // Opening LeerQr leaves the current scanner view untouched; any other target first covers
        // it through releaseFragment.
        if (!LeerQr.class.getName().equals(tag)) {
            releaseFragment();
        }

        // The commit is posted 230 ms later when animated, otherwise 1 ms; an exception from the
        // transaction, such as committing after state was saved, is swallowed and the swap is
        // dropped.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    manager.beginTransaction()
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                            .replace(R.id.content_frame, f, tag).commit();
                } catch (Exception ignore) {
                }
            }
        }, (animate ? 230L : 1L));
    }

    /**
     * Whatever fragment occupies content_frame, or null when none has been added.
     */
    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }


    /**
     * Back closes an open drawer first; LeerQr and About return to the scanner instead of
     * finishing; any other screen gets the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else {
            Fragment f = currentFragment();

            if (f instanceof LeerQr || f instanceof AboutFragment)
                showScanner();
            else
                super.onBackPressed();
        }
    }

    /**
     * Only checks the tapped item and closes the drawer; navigation itself is driven by the
     * expandable list's listeners.
     */
    private void setupNavigationListener(NavigationView nav) {
        nav.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);
                        drawerLayout.closeDrawers();

                        return true;
                    }
                });
    }

    /**
     * Back is left to the default path so onBackPressed handles it; other keys go to the active
     * scanner, whose return value decides whether the key was consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return super.onKeyDown(keyCode, event);

        Fragment f = currentFragment();

        if (f != null) {
            if (f instanceof ZXingScan)
                return ((ZXingScan) f).handleKeyDown(keyCode, event);
            else if (f instanceof ScanFragment)
                return ((ScanFragment) f).handleKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The drawer is sized to 84.7% of the screen width; for example 1080 px gives (int) 914.76, so
     * 914 px.
     */
    private void resizeNavigationView(NavigationView nv) {
        DisplayMetrics dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) nv
                .getLayoutParams();

        params.width = (int) (0.847 * dm.widthPixels);

        nv.setLayoutParams(params);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Util.log(TAG, "onRequestPermissionsResult: " + requestCode);

        // PermissionManager sees every result before the routing below.
        if (this.permissions != null)
            this.permissions.handlePermissionResult(requestCode, permissions, grantResults);


        // Request code 0 is handled the same way as the storage code.
        if (requestCode == PermissionManager.Permissions.STORAGE.requestCode || requestCode == 0) {
            Util.log(TAG, "onRequestPermissionsResult: STORAGE");

            Fragment f = currentFragment();

            if (f != null && f instanceof LeerQr) {
                Util.log(TAG, "onRequestPermissionsResult: LeerQr.onRequestPermissionsResult");

                ((LeerQr) f).onRequestPermissionsResult(requestCode, permissions, grantResults);
            } else {
                Util.log(TAG, "onRequestPermissionsResult: LeerQr is null");

                Boolean granted = PermissionManager.getGrantResult(PermissionManager.Permissions.STORAGE, permissions, grantResults);
                // Without LeerQr on screen, a denied or missing storage result opens history and
                // finishes; a grant opens LeerQr with the original intent extras.
                if (granted == null || !granted) {

                    Intent intent = createIntentForClass(this, Historial.class);
                    startActivity(intent);

                    finish();

                    return;
                } else {
                    openFragment(new LeerQr(), getIntent().getExtras(), LeerQr.class.getName());
                }
            }
        } else {
            // Any other code is read as a camera result; denial opens history and finishes, and a
            // result that does not mention the camera changes nothing.
            Boolean granted = PermissionManager.getGrantResult(PermissionManager.Permissions.CAMERA, permissions, grantResults);
            if (granted != null) {
                Util.log(TAG, "onRequestPermissionsResult: " + granted);

                if (!granted) {

                    Intent intent = createIntentForClass(this, Historial.class);
                    startActivity(intent);

                    finish();

                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When ads were visible, the flag is cleared and setAdsVisible(false, true) hides them in
        // LeerQr and rebuilds the menu.
        boolean hadAds = this.adsVisible;
        prefs4.getBoolean("la.droid.qr.ads_premium", true);

        if (hadAds) {
            prefs4.getBoolean("la.droid.qr.ads_premium", true);
            this.adsVisible = false;

            setAdsVisible(this.adsVisible, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Register for broadcasts when ads are removed or added
        IntentFilter filter = new IntentFilter();

        filter.addAction("la.droid.qr.ads.remove_action");
        filter.addAction("la.droid.qr.ads.add_action");

        LocalBroadcastManager.getInstance(this).registerReceiver(adsReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(adsReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the static reference so closeDrawerSafely becomes a no-op.
        activeInstance = null;
    }


    /**
     * Refreshes the cached country set at most once per 24 hours (86,400,000 ms) and reports
     * through countriesUpdated whether new data arrived.
     */
    private class BeaconCountriesTask extends AsyncTask<Void, Void, Void> {
        boolean countriesUpdated = false;


        @Override
        protected Void doInBackground(Void... params) {
            try {
                Util.log(TAG, "GetZapperBeaconCountries: doInBackground");

                long last = prefs4.getLong("la.droid.qr.zbeacon.countries_lastupdate", 0L);

                if (System.currentTimeMillis() > (last + (24L /*Hours*/ * 3600 /*Seconds*/ * 1000))) {
                    // The timestamp is saved before fetching, so a failed fetch is not retried
                    // until the next day.
                    prefs4.edit().putLong("la.droid.qr.zbeacon.countries_lastupdate", System.currentTimeMillis()).commit();

                    String data = Util.fetchRemoteText("https://ssl.scanner-app.example/zcountries.txt");

                    if (data != null) {
                        this.countriesUpdated = true;

                        // Is single country or does list contain ','
                        String countries[] = null;
                        // The response is trimmed and lower-cased, then split on commas; for
                        // example FR,DE gives the set {fr, de} and a single FR gives {fr}.
                        data = data.trim().toLowerCase();

                        if (data.contains(","))
                            countries = data.split(",");
                        else
                            countries = new String[]{data};

                        prefs4.edit()
                                .putStringSet("la.droid.qr.zbeacon.countries", new HashSet<>(Arrays.asList(countries)))
                                .commit();

                        Util.log(TAG, "GetZapperBeaconCountries: " + countries.length + " countries");
                    } else {
                        Util.log(TAG, "GetZapperBeaconCountries: Can't query");
                    }
                }
            } catch (Exception e) {
                Util.logException(TAG, "GetZapperBeaconCountries: doInBackground", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Refreshes only when new data was stored and the activity is not finishing.
            if (this.countriesUpdated && !QrDroidActivity.this.isFinishing()) {
                refreshBeaconCountries();
            }
        }
    }

    /**
     * Asks the application to re-initialise beacons only when it is a QrDroidApplication; any
     * exception is ignored.
     */
    public void refreshBeaconCountries() {
        try {
            if (getApplication() instanceof QrDroidApplication) {
                ((QrDroidApplication) getApplication()).initBeacons();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs the push registration on a background thread, using the application context.
     */
    private class GcmRegisterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            GcmUtil gcm = new GcmUtil(QrDroidActivity.this.getApplicationContext());

            gcm.registerWithFirebase();

            return null;
        }

    }
}
