/*
 * Lists the device's launchable apps sorted by label, and turns a chosen app into a Play Store
 * link that it hands to TextoLibre for encoding; the add button opens a dialog for typing a
 * package name instead. AppLoadTask loads the list in the background into the static apps array
 * with a timestamp, so later instances reuse it and reload only when it is over 90 seconds old and
 * no search is running. A search intent starts a new instance whose query narrows apps into
 * filteredApps, which AppAdapter and the click handler read whenever it is non-null. Each bound
 * row with app info starts its own IconLoadTask to fill in its icon.
 */
package la.droid.qr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import la.droid.qr.comun.Util;

public class Applications extends AppCompatActivity {

  private ProgressDialog progressDialog;
  private String query = "";
  private FloatingActionButton addButton;
  private ListView listView;
  private MenuItem searchItem;
  /**
   * defaultIcon fills a row while its real icon loads; editIcon marks rows that have no app info.
   */
  public Drawable defaultIcon, editIcon;
  /**
   * Shared by every instance: the sorted list from the last load, and the wall-clock time in
   * milliseconds at which it was stored.
   */
  public static AppEntry[] apps;
  public static long lastLoadTime;
  private FirebaseAnalytics analytics;
  /**
   * Set when a screen with a search query is left with Back; onResume of the screen underneath
   * reads it to close further search screens or collapse its search view.
   */
  private static boolean exitedWithQuery;
  /**
   * Null means the adapter and click handler index apps directly; otherwise they index this search
   * subset.
   */
  public Applications.AppEntry[] filteredApps = null;
  /**
   * Kept so cancelTasks can stop them on destroy; each bound row replaces iconTask, so only the
   * latest icon task stays referenced.
   */
  private AppLoadTask loadTask = null;
  private IconLoadTask iconTask = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Util.notifyActivity(this);
    QrdLib.applyLanguage(this, false);
    Util.trackScreen("Apps");
    analytics = FirebaseAnalytics.getInstance(this);

    setContentView(R.layout.lista_ads);

    QrdLib.onActivityReady(this);

    defaultIcon = getResources().getDrawable(R.drawable.ic_opc_qrdroid_no);
    editIcon = getResources().getDrawable(R.drawable.ic_opc_editar);

    addButton = (FloatingActionButton) findViewById(R.id.btn_new_contact);
    addButton.setImageResource(R.drawable.ic_vector_add);
    listView = (ListView) findViewById(android.R.id.list);

    View footer = getLayoutInflater().inflate(R.layout.list_view_foot, null);
    footer.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // no hace nada
      }
    });
    listView.addFooterView(footer);

    findViewById(R.id.txt_label).setVisibility(View.GONE);

    Intent intent = getIntent();

    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

      // The query loses every '%', is trimmed and lowercased, so matching against lowercased
      // labels ignores case; for example " Ma%ps " becomes "maps".
      query = intent.getStringExtra(SearchManager.QUERY);
      query = query.replace("%", "").trim();
      query = query.toLowerCase();

      // POSFIJO sets word order per language: "0" puts the title text before the quoted query, and
      // any other value puts it after.
      if ("0".equals(getString(R.string.POSFIJO))) {
        setTitle(getString(R.string.buscar_aplicacion_titulo) + " '" + query + "'");
      } else {
        setTitle("'" + query + "' " + getString(R.string.buscar_aplicacion_titulo));
      }

    } else {

      setTitle(R.string.menu_aplicacion);
    }

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    // The back arrow points right when is_rtl is "1", to suit right-to-left layouts.
    getSupportActionBar().setHomeAsUpIndicator("1".equals(getString(R.string.is_rtl)) ? R.drawable.ic_arrow_white_right : R.drawable.ic_arrow_white_left);
    
    addButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        showManualPackageDialog();
      }
    });

    // Reload when nothing is cached, or when this is the plain list and the cache is older than 30
    // * 1000 * 3 = 90000 ms; a search screen reuses whatever is cached, however old.
    if (null == apps || (query.length() == 0 && lastLoadTime < System.currentTimeMillis() - (30 * 1000 * 3))) {

      // Clear the filter so the adapter reads the full list once loading finishes; a search
      // opens again then and filters the loaded list.
      filteredApps = null;

      progressDialog = ProgressDialog.show(Applications.this, "", getString(R.string.nueva_aplicacion_cargando), true);
      progressDialog.setCancelable(true);
      progressDialog.setCanceledOnTouchOutside(false);
      // Cancelling the spinner stops the load and closes the screen, since there is no list to
      // show; finish runs even if loadTask is null or cancel throws.
      progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {

          try {
            loadTask.cancel(true);
          } catch (Exception ex) {
            // ignore
          } finally {
            Applications.this.finish();
          }
        }
      });
      progressDialog.show();

      try {
        loadTask = new AppLoadTask();
        // If starting the task throws, the spinner is dismissed and no list is set up.
        Util.executeTask(loadTask, new Integer[]{0});
      } catch (Exception ex) {

        try {
          progressDialog.dismiss();
        } catch (Exception dex) {
          // ignore
        }
      }
    } else {

      if (query.length() > 0) {

        // Two passes over apps: the first counts matches to size filteredApps exactly, and the
        // second fills it in the same order, so both conditions must stay identical.
        int counter = 0;
        String NUEVA = getString(R.string.nueva_aplicacion), BUSCAR = getString(R.string.buscar_aplicacion);
        for (AppEntry entry : apps) {

          // An entry matches when its label is not the search label and is either the new-entry
          // label or contains the query; with query "map", "Google Maps" matches because "google
          // maps" contains it.
          if (!BUSCAR.equals(entry.label) && (NUEVA.equals(entry.label) || -1 != entry.label.toString().toLowerCase().indexOf(query))) {
            counter++;
          }
        }

        // With no match, a toast shows the query, ordered by POSFIJO as in the title, and the
        // screen closes before any list is built.
        if (counter == 0) {

          if ("0".equals(getString(R.string.POSFIJO))) {
            Util.showToast(Applications.this, getString(R.string.buscar_aplicacion_no) + " '" + query + "'", Toast.LENGTH_LONG);
          } else {
            Util.showToast(Applications.this, "'" + query + "' " + getString(R.string.buscar_aplicacion_no), Toast.LENGTH_LONG);
          }
          finish();
          return;
        } else {

          filteredApps = new Applications.AppEntry[counter];
          int i = 0;
          for (AppEntry entry : apps) {

            if (!BUSCAR.equals(entry.label) && (NUEVA.equals(entry.label) || -1 != entry.label.toString().toLowerCase().indexOf(query))) {

              filteredApps[i] = entry;
              i++;
            }
          }
        }
      }

      setupList();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.contacts_menu, menu);

    searchItem = menu.findItem(R.id.action_search);

    if (searchItem != null) {

      SearchView searchView = (SearchView) searchItem.getActionView();
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    }

    return true;
  }

  @Override
  public boolean onSupportNavigateUp() {

    onBackPressed();
    return true;
  }

  private void setupList() {

    AppAdapter appAdapter = new AppAdapter(Applications.this);
    listView.setAdapter(appAdapter);
    listView.setFastScrollEnabled(true);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        AppEntry item = null;

        try {
          // A position past the end of the current array throws here, and the tap is ignored.
          item = filteredApps == null ? apps[position] : filteredApps[position];
        } catch (Exception ex) {
          return;
        }

        // Entries are routed by package name: the search marker opens the search UI, the new
        // marker opens the manual-entry dialog, and any other entry is treated as a real package.
        if ("la.droid.paquete.buscar".equals(item.packageName)) {

          // Ejecuta la búsqueda...
          onSearchRequested();
        } else if ("la.droid.paquete.nueva".equals(item.packageName.toString())) {
          // Es un nombre introducido manualmente
          showManualPackageDialog();
        } else {

          openQrForApp(item.packageName.toString(), item.label);
        }
      }
    });
  }

  /**
   * Appends packageName to the Play Store details URL as its id parameter and passes title as both
   * the URL title and the image title.
   */
  private void openQrForApp(String packageName, CharSequence title) {
    // Usar dato directamente como seleccionado
    Intent i = QrdLib.createIntentForClass(this.getApplication(), TextoLibre.class);
    i.putExtra(ZXingScan.EXTRA_INTERNAL_USE, true);
    i.putExtra(TextoLibre.TIPO_DATO_KEY, "http://");
    i.putExtra(TextoLibre.DEFAULT_TAG_KEY, R.string.menu_aplicacion);
    i.putExtra(TextoLibre.DATO_CODIFICAR_KEY, "https://play.google.com/store/apps/details?id=" + packageName);
    i.putExtra(TextoLibre.MOSTRAR_COMPARTIR_KEY, true);
    i.putExtra(TextoLibre.TITULO_URL_KEY, title);
    i.putExtra(TextoLibre.DATO_TITULO_IMG_KEY, title);
    startActivity(i);
  }

  private void showManualPackageDialog() {

    AlertDialog.Builder alertDialog = Util.createAlertBuilder(this);

    alertDialog.setTitle(R.string.menu_aplicacion);

    LinearLayout linearLayout = (LinearLayout) this.getLayoutInflater().inflate(R.layout.alert_guardar, null);
    ((TextView) linearLayout.findViewById(R.id.txt_msj_nombre_archivo)).setText(R.string.mensaje_libre_aplicacion);
    final EditText input = (EditText) linearLayout.findViewById(R.id.nombre_archivo);
    input.setHint("com.example.app");
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
    linearLayout.findViewById(R.id.img_borrar).setVisibility(View.GONE);
    linearLayout.findViewById(R.id.tipo_archivo).setVisibility(View.GONE);
    alertDialog.setView(linearLayout);

    alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {

        String value = input.getText().toString();
        // Blank or whitespace-only input shows the prompt as a toast and opens the dialog again;
        // otherwise the text is used untrimmed as both package name and title.
        if (value.trim().length() > 0) {

          openQrForApp(value, value);
        } else {

          Util.showToast(Applications.this, R.string.mensaje_libre_aplicacion, Toast.LENGTH_LONG);
          showManualPackageDialog();
        }
      }
    });

    alertDialog.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // ignore
      }
    });
    alertDialog.show();
  }

  @Override
  public void onConfigurationChanged(Configuration config) {

    super.onConfigurationChanged(config);
  }

  /**
   * Each cancel has its own try, so a failure on one task still lets the other be cancelled; a
   * field is cleared only after its cancel returns normally.
   */
  private void cancelTasks() {

    if (null != loadTask) {
      try {
        loadTask.cancel(true);
        loadTask = null;
      } catch (Exception ex) {
        // ignore
      }
    }
    if (null != iconTask) {

      try {
        iconTask.cancel(true);
        iconTask = null;
      } catch (Exception ex) {
        // ignore
      }
    }
  }

  @Override
  protected void onDestroy() {

    cancelTasks();

    super.onDestroy();
  }

  @Override
  protected void onStart() {

    super.onStart();
    Util.notifyContext(this);
  }

  @Override
  protected void onStop() {

    super.onStop();
    Util.notifyContext(this);
  }

  @Override
  public void onBackPressed() {

    // Marks that a search screen is being left, so the screen underneath can react in onResume.
    if (query.trim().length() > 0) {
      exitedWithQuery = true;
    }

    super.onBackPressed();
  }

  @Override
  protected void onResume() {

    super.onResume();

    analytics.setCurrentScreen(this, "Create~ApplicationList", null);

    // A resumed screen that is itself a search closes too, so one Back unwinds a stack of
    // searches; the plain list instead collapses its search view and clears the flag.
    if (exitedWithQuery) {

      if (query.trim().length() > 0) {

        try {
          finish();
        } catch (Throwable t) {
          // ignore
        }

      } else {

        // searchItem is set only once the menu has been created; before that there is nothing
        // to collapse.
        if (searchItem != null) {
          MenuItemCompat.collapseActionView(searchItem);
        }
        exitedWithQuery = false;
      }
    }
  }

  /**
   * Row view cache stored as the row's tag; it also carries the app info, loaded icon and package
   * name that IconLoadTask fills and reads.
   */
  public static class ViewHolder {

    TextView nameView;
    ImageView iconView;
    ApplicationInfo appInfo;
    Drawable icon;
    CharSequence packageName;
  }

  /**
   * Ordering by lowercased label also serves as equality in the TreeSet of loadApps, so apps whose
   * labels match ignoring case collapse into the first one added.
   */
  public static class AppEntry implements Comparable {

    CharSequence label = "", packageName;
    ApplicationInfo appInfo;

    public int compareTo(Object another) {
      return compareLabels((AppEntry) another);
    }

    public int compareLabels(AppEntry another) {
      return label.toString().toLowerCase().compareTo(another.label.toString().toLowerCase());
    }
  }

  private class AppLoadTask extends AsyncTask<Integer, Integer, AppEntry[]> {

    @Override
    protected AppEntry[] doInBackground(Integer... params) {

      return loadApps(params);
    }

    @Override
    protected void onPostExecute(AppEntry[] result) {

      onAppsLoaded(result);
    }

    /**
     * Queries every activity shown in the launcher, skips packages starting with com.android.,
     * android. or com.sec.android., and lets the TreeSet sort by label; an app with several
     * launcher activities shares one label and so yields one entry.
     */
    protected AppEntry[] loadApps(Integer... params) {

      PackageManager packageManager = getPackageManager();
      Intent intent = new Intent(Intent.ACTION_MAIN, null);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);

      List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

      Set<AppEntry> list = new TreeSet<AppEntry>();

      for (ResolveInfo resolveInfo : resolveInfoList) {

        AppEntry entry = new AppEntry();
        String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

        if (packageName.startsWith("com.android.") || packageName.startsWith("android.") || packageName.startsWith("com.sec.android.")) {
          continue;
        }
        entry.packageName = packageName;
        entry.label = resolveInfo.activityInfo.applicationInfo.loadLabel(packageManager).toString();
        entry.appInfo = resolveInfo.activityInfo.applicationInfo;
        list.add(entry);
      }

      // Copies the set into an array in iteration order, which is ascending label order.
      AppEntry[] pairs = new AppEntry[list.size()];
      int i = 0;
      for (AppEntry entry : list) {

        pairs[i] = entry;
        i++;
      }

      return pairs;
    }

    protected void onAppsLoaded(AppEntry[] result) {

      // Runs on the main thread; a screen already closing, for example after the spinner was
      // cancelled, ignores the result and leaves the cache untouched.
      if (isFinishing()) {
        return;
      }
      try {
        progressDialog.dismiss();
      } catch (Exception ex) {
        // ignore
      }

      try {

        apps = result;
        lastLoadTime = System.currentTimeMillis();
        // A search screen that had to load first restarts itself, so onCreate runs again with apps
        // cached and applies the filter.
        if (query.length() > 0) {
          recreate();
          return;
        }
        setupList();

      } catch (Exception ex) {
        // ignore
      }
    }
  }

  private class IconLoadTask extends AsyncTask {

    @Override
    protected Object doInBackground(Object[] params) {

      return loadIcon((ViewHolder[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {

      showIcon((ViewHolder) result);
    }

    /**
     * Runs off the main thread; a holder without app info passes through unchanged, and a failed
     * icon load returns null, which showIcon skips.
     */
    protected ViewHolder loadIcon(ViewHolder... params) {
      ViewHolder holder = params[0];
      if (holder.appInfo == null) {
        return holder;
      } else {

        try {
          holder.icon = holder.appInfo.loadIcon(getPackageManager());
          return holder;
        } catch (Exception ex) {
          return null;
        }
      }
    }

    protected void showIcon(ViewHolder holder) {
      if (holder == null) {
        return;
      }
      if (isFinishing()) {
        return;
      }
      // Rows without app info get the edit icon unless their package is the search marker, which
      // keeps whatever image the view already shows.
      if (holder.appInfo != null) {
        holder.iconView.setImageDrawable(holder.icon);
      } else {

        // La por defecto es el icono de edición...
        if (!"la.droid.paquete.buscar".equals(holder.packageName)) {
          holder.iconView.setImageDrawable(editIcon);
        }
      }
    }
  }

  public class AppAdapter extends BaseAdapter {

    LayoutInflater inflater;

    public AppAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {

      // Null filteredApps means the full list; setupList runs only once apps is set, so apps is
      // not null here.
      return filteredApps == null ? apps.length : filteredApps.length;
    }

    @Override
    public Object getItem(int position) {
      // Returns the position itself rather than an entry; click handling indexes the arrays by
      // position instead.
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      ViewHolder holder;
      AppEntry entry = filteredApps == null ? apps[position] : filteredApps[position];
      // Child views are looked up once per new row; recycled rows get their holder back from the
      // tag.
      if (convertView == null) {

        convertView = inflater.inflate(R.layout.apps, null);

        holder = new ViewHolder();
        holder.nameView = (TextView) convertView.findViewById(R.id.txt_nombre);
        holder.iconView = (ImageView) convertView.findViewById(R.id.img_contacto);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.nameView.setText(entry.label);
      holder.packageName = entry.packageName;
      // Entries without app info start no icon task: the new marker shows the edit icon, and
      // others keep the row's current image.
      if (null == entry.appInfo) {

        if ("la.droid.paquete.nueva".equals(entry.packageName)) {
          holder.iconView.setImageDrawable(editIcon);
        }
        holder.appInfo = null;
      } else {

        // The placeholder shows first, then a background load replaces it through showIcon.
        holder.iconView.setImageDrawable(defaultIcon);
        holder.appInfo = entry.appInfo;
        try {
          iconTask = new IconLoadTask();
          Util.executeTask(iconTask, new ViewHolder[]{holder});
        } catch (Exception ex) {
          // ignore
        }
      }
      return convertView;
    }
  }
}
