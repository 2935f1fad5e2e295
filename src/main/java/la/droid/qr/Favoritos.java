/*
 * Lists the device browser's bookmarks from the bookmarks content provider and sends the chosen
 * bookmark's URL and title to TextoLibre to build a QR code. A search query can filter the list.
 * onCreate shows a progress dialog and starts LoadBookmarksTask; its background query produces a
 * cursor, which showResults either hands to BookmarkAdapter or replaces with a fallback to the
 * free-text URL screen. A failure counter in shared preferences, kept per app version, makes later
 * launches skip the list after repeated adapter failures. A static flag coordinates back
 * navigation across stacked search-result instances.
 */
package la.droid.qr;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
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

import la.droid.qr.comun.Util;

public class Favoritos extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Preference key for the adapter-failure counter; it embeds the version name, so a new version
     * reads a fresh key that defaults to 0.
     */
    private String errorVersionKey;

    private SharedPreferences prefs;

    /**
     * Static, so every instance shares it: onBackPressed sets it when leaving a search-result
     * screen, and onResume of the instance revealed underneath reads it.
     */
    private static boolean continuandoBusqueda = false;

    /**
     * Cursor con los marcadores cargados.
     */
    private Cursor cursor;

    /**
     * Lista donde se presentan los marcadores.
     */
    private ListView mainList;
    /**
     * ProgressDialog para indicar que se esta cargando la lista de marcadores.
     */
    private ProgressDialog progress;
    /**
     * Kept so the progress dialog's cancel listener can cancel the load that is still running.
     */
    private LoadBookmarksTask task;

    private static final Uri BOOKMARKS_URI = Uri
            .parse("content://browser/bookmarks");

    /**
     * Imagen predeterminada si no se encuentra la que pertenece al marcador.
     */
    public Bitmap defaultIcon;

    /**
     * getView reads these columns by index, so reordering them changes what each row shows.
     */
    static final String[] BOOKMARK_PROJECTION = new String[] { "title", "url",
            "favicon" };

    private ImageView btnNuevo;

    private FirebaseAnalytics mFirebaseAnalytics;

    private MenuItem searchMenuItem;

    /**
     * Stays empty unless the activity was launched with ACTION_SEARCH; a non-empty value switches
     * the loader to a filtered query and changes no-result and back handling.
     */
    private String query = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.notifyActivity(this);

        Util.trackScreen("BookmarksList");

        QrdLib.applyLanguage(this, false);

        // Initialize Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.lista_ads);

        ((TextView)findViewById(R.id.txt_label)).setText(R.string.choose_bookmark);

        // The add button opens the free-text URL screen directly; passing true keeps this list on
        // the back stack.
        btnNuevo = (ImageView)findViewById(R.id.btn_new_contact);
        btnNuevo.setImageResource(R.drawable.ic_vector_add);
        btnNuevo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
                {
                     openFreeText(true);
                }
        });

        QrdLib.onActivityReady(this);
        // --------------------------------------------------------------------------
        // Cargamos la lista
        mainList = (ListView)findViewById(android.R.id.list);
        // The footer gets no ViewHolder tag, so onItemClick ignores taps on it.
        View footerView = getLayoutInflater().inflate(R.layout.list_view_foot, null);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
                {

                }
        });
        mainList.addFooterView(footerView);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(
                "1".equals(getString(R.string.is_rtl)) ?
                        R.drawable.ic_arrow_white_right :
                        R.drawable.ic_arrow_white_left);

        errorVersionKey = QrdLib.getPackagePrefix() + ".bookmark.error.version." + QrDroidApplication.getVersionName(this);

        prefs = getSharedPreferences(QrdLib.prefsName, Context.MODE_PRIVATE);

        // Five or more recorded adapter failures for this version mean the list is never built:
        // the free-text screen opens and this activity finishes before any query runs.
        if (prefs.getInt(errorVersionKey, 0) >= 5)
            {
            Util.log("Favoritos", "PREF_LAST_ERROR_VERSION >= MAX_ERRORS");
            openFreeText(false);
            return;
            }

        // --------------------------------------------------------------------------
        // Cargamos el icono para mostrar si no hay favicon
        defaultIcon = Util.getDrawableBitmap(this, R.drawable.ic_vector_web);

        // --------------------------------------------------------------------------
        // Titulo segun la busqueda
        final boolean posfijo = "0".equals(getString(R.string.POSFIJO));
        final Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Percent signs are stripped before the query is used in the title and in the LIKE
            // filter.
            query = intent.getStringExtra(SearchManager.QUERY).replace("%", "");
            // POSFIJO "0" puts the label first, as label 'news'; any other value gives 'news'
            // label. The no-results toast in showResults uses the same ordering.
            if (posfijo)
                setTitle(getString(R.string.buscar_favorito_titulo) + " '"
                        + query + "'");
            else
                setTitle("'" + query + "' "
                        + getString(R.string.buscar_favorito_titulo));
        } else {
            setTitle(R.string.menu_url);
        }

        // Cancelling the dialog cancels the load and finishes the activity, so no half-loaded list
        // remains.
        progress = ProgressDialog.show(this, "",
                getString(R.string.cargando_favoritos), true);
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface arg0) {
                try {
                    task.cancel(true);
                } catch (final Exception e) {
                    // Do nothing
                } finally {
                    finish();
                }

            }
        });
        progress.show();
        try {
            task = new LoadBookmarksTask();
            Util.executeTask(task, new Integer[0]);
        } catch (final Exception e) {
            Util.logException("Favoritos", "executeAsyncTask", e);
            try {
                progress.dismiss();
            } catch (final Exception e2) {
                // Do nothing
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // contacts_menu supplies the search action; binding the SearchView to this component's
        // searchable info sends submitted queries here as ACTION_SEARCH intents.
        getMenuInflater().inflate(R.menu.contacts_menu, menu);

        // Retrieve the SearchView and plug it into SearchManager
        searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            final SearchView searchView = (SearchView) searchMenuItem.getActionView();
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

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    public void onItemClick(final AdapterView<?> arg0, final View arg1,
                            final int arg2, final long arg3) {
        // The row's URL and title come from the ViewHolder filled in getView, not from the
        // adapter, because getItem returns null; untagged views such as the footer are skipped.
        if (arg1 == null)
            return;
        ViewHolder holder = (ViewHolder) arg1.getTag();
        if (holder == null)
            return;

        // Opens TextoLibre as a URL entry prefilled with the bookmark's address and title, flagged
        // to generate the code.
        Intent intent = QrdLib.createIntentForClass(this, TextoLibre.class);
        intent.putExtra(TextoLibre.TIPO_DATO_KEY, "http://");
        intent.putExtra(TextoLibre.DATO_CODIFICAR_KEY, holder.url);
        intent.putExtra(TextoLibre.TITULO_URL_KEY, holder.title);
        intent.putExtra(TextoLibre.EXTRA_PREFILLED, true);
        intent.putExtra(ZXingScan.EXTRA_GENERATE, true);
        startActivity(intent);
    }

    /**
     * Starts TextoLibre with only the URL type set. When fromClic is false the call is a fallback
     * (too many failures, no bookmarks, load error), and this activity finishes so back does not
     * return to an empty list. Any failure to start the activity is swallowed.
     */
    private void openFreeText(boolean fromClic)
        {
            Intent intent = QrdLib.createIntentForClass(getApplication(), TextoLibre.class);
            intent.putExtra(TextoLibre.TIPO_DATO_KEY, "http://");
        try {
            intent.putExtra(TextoLibre.TIPO_DATO_KEY, "http://");
            intent.putExtra(ZXingScan.EXTRA_GENERATE, true);
            startActivity(intent);
            if (!fromClic)
                finish();
        } catch (final Exception e) {
            // Do nothing
        }
        }

    @Override
    protected void onDestroy() {
        // Closes the cursor that showResults stored in the activity field.
        if (cursor != null)
            cursor.close();
        // -------------------------------------------------------------
        // Llamada al padre
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, "Create~Bookmarks", null);

        // Acts only after a search-result instance above this one was left with back. If this
        // instance is also a search result it finishes too, unwinding the chain. The first
        // instance with an empty query collapses the search view and clears the flag.
        if (continuandoBusqueda)
            if (query.trim().length() > 0)
                try {
                    finish();
                } catch (Throwable e) {
                    // Do nothing
                }
            else {
                if (searchMenuItem != null)
                    MenuItemCompat.collapseActionView(searchMenuItem);
                continuandoBusqueda = false;
            }

    }

    @Override
    public void onBackPressed() {
        // Signals the instance revealed underneath, through the static flag, that a search result
        // is being left.
        if (query.trim().length() > 0)
            continuandoBusqueda = true;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Tarea que cargará la lista de marcadores.
     *
     */
    private class LoadBookmarksTask extends AsyncTask<Integer, Integer, Cursor> {

        /**
         * Determina si hubo un error al cargar los marcadores
         */
        private boolean tareaInterrumpida = false;

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Cursor doInBackground(final Integer... params) {
            Util.log("Favoritos", "LoadFavourites doInBackground");
            try {

                // --------------------------------------------------------------
                // Cargamos el cursor
                String where;
                // With a query, the title and the URL are both matched by substring, and single
                // quotes are doubled so input like O'Neil stays inside the SQL literal. Only rows
                // flagged as bookmarks that have a URL and a non-blank title are kept, sorted by
                // title.
                if (query.length() > 0)
                    where = "bookmark = 1 AND url IS NOT NULL AND LENGTH(TRIM(title)) > 0 AND " + "(title LIKE '%"
                            + query.replace("'", "''").replace("%", "\\%") + "%'" + " OR url LIKE '%"
                            + query.replace("'", "''") + "%')";
                else
                    where = "bookmark = 1 AND url IS NOT NULL AND LENGTH(TRIM(title)) > 0";

                // The local cursor shadows the activity field; the activity stores it only later,
                // in showResults, on the main thread.
                Cursor cursor = getContentResolver().query(BOOKMARKS_URI, BOOKMARK_PROJECTION, where, null, "title");
                Util.log("Favoritos", "LoadFavourites - cursor: " + cursor.getCount());

                // No bookmarks and no query returns null, so showResults falls back to free text.
                // With a query, the empty cursor is returned so a not-found toast can be shown
                // instead.
                if (cursor.getCount() == 0 && query.trim().length() == 0)
                {
                    return null;
                }
                else
                {
                    return cursor;
                }

            } catch (final Exception e) {
                Util.logException("Favoritos", "LoadFavourites", e);
                // Records the failure so showResults opens the free-text screen even when a query
                // was given.
                tareaInterrumpida = true;
            }
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
        @Override
        protected void onPostExecute(final Cursor cursor) {
            showResults(cursor);
        }

        protected void showResults(final Cursor cursor) {
            // The dialog may have been cancelled and the activity finished while the query ran;
            // nothing is shown then.
            if (isFinishing()) {
                return;
            }

            // --------------------------------------------------------------
            // Almacenamos el cursor
            Favoritos.this.cursor = cursor;

            try {
                progress.dismiss();
            } catch (Exception e) {
                // Do nothing
            }
            // There are three outcomes: a null cursor (error, or no bookmarks without a query), an
            // empty search result, or rows to display.
            if (cursor == null || (query.length() > 0 && cursor.getCount() == 0)) {
                Util.log("Favoritos", "onPostExecute 1");
                // An error or an unfiltered load falls back to free text; otherwise the search
                // simply matched nothing.
                if (tareaInterrumpida || query.length() == 0)

                {
                    Util.log("Favoritos", "onPostExecute 2");
                    // Si hay algún error
                    openFreeText(false);
                } else {
                    Util.log("Favoritos", "onPostExecute 3");
                    final boolean posfijo = "0".equals(getString(R.string.POSFIJO));
                    if (posfijo)
                        Util.showToast(Favoritos.this,
                                getString(R.string.buscar_favorito_no)
                                        + " '" + query + "'"
                                , Toast.LENGTH_LONG);
                    else
                        Util.showToast(Favoritos.this,
                                "'" + query
                                        + "' "
                                        + getString(R.string.buscar_favorito_no)
                                , Toast.LENGTH_LONG);
                    if (cursor != null)
                        cursor.close();
                    try {
                        finish();
                    } catch (Exception e) {
                        // Do nothing
                    }
                }
            } else {
                Util.log("Favoritos", "onPostExecute 4");
                // --------------------------------------------------------------
                // Creamos el adaptador

                try {
                    // If building the adapter throws, the per-version counter goes up by one and
                    // the free-text screen opens; onCreate skips the list once the counter reaches
                    // 5.
                    final BookmarkAdapter adapter = new BookmarkAdapter(
                            Favoritos.this, cursor);
                    mainList.setAdapter(adapter);
                } catch (final Exception e) {
                    Util.logException("Favoritos", "startManagingCursor", e);
                    prefs.edit().putInt(errorVersionKey, prefs.getInt(errorVersionKey, 0) + 1).commit();
                    openFreeText(false);
                    return;
                }
                // --------------------------------------------------------------
                // Reactivamos el buscador
                mainList.setFastScrollEnabled(true);
                // --------------------------------------------------------------
                // Habilitamos el clic
                mainList.setOnItemClickListener(Favoritos.this);

                // A successful display pushes the counter far below the threshold of 5, so
                // occasional later failures in the same version cannot disable the list.
                prefs.edit().putInt(errorVersionKey, -999999).commit();
            }
        }

    }

    /**
     * Clase ViewHolder.
     *
     */
    static final class ViewHolder {
        /**
         * Refilled on every bind, so onItemClick reads the row's current data from the view's tag.
         */
        public CharSequence url;
        public CharSequence title;
        public TextView nameView;
        public ImageView iconView;
    }

    private final class BookmarkAdapter extends BaseAdapter {

        /**
         * Rows are read straight from this cursor, which is the same one the activity closes in
         * onDestroy.
         */
        private final Cursor cursor;
        private final Context context;
        private final LayoutInflater inflater;

        /**
         * Constructor de la clase.
         *
         * @param ctxt
         *            de la clase.
         * @param cursor
         *            que contiene los resultados.
         */
        public BookmarkAdapter(Context ctxt, Cursor cursor) {
            context = ctxt;
            this.cursor = cursor;
            inflater = LayoutInflater.from(context);
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            // The footer view is managed by the ListView and is not counted here.
            return cursor.getCount();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int position) {
            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {
            // Rows are addressed by cursor position, so the position also serves as the id.
            return position;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.Adapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Recycled views already carry the ViewHolder attached in newView.
            if (convertView == null) {
                view = newView(context, cursor, parent);
            } else {
                view = convertView;
            }

            // A closed cursor cannot be read, so the view is returned with whatever it last
            // displayed.
            if (cursor.isClosed()) {
                return view;
            }
            // The one cursor is shared by all rows, so it must be moved to this row before any
            // column read.
            cursor.moveToPosition(position);

            ViewHolder holder = (ViewHolder) view.getTag();

            holder.title = cursor.getString(0); // 0, 1, 2 same as BOOKMARK_PROJECTION
            holder.url = cursor.getString(1);
            // Titles longer than 62 characters keep 59 and gain "...", so a 70-character title
            // becomes 62 characters.
            if (holder.title.length() > 62)
                holder.title = holder.title.subSequence(0, 59) + "...";
            // The default icon covers a missing favicon blob, a blob BitmapFactory cannot decode
            // (it returns null), and a read exception.
            Bitmap bm = defaultIcon;
            try {
                byte[] data = cursor.getBlob(2);
                if (data != null)
                    bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
                bm = null;
            }
            if (bm == null)
                bm = defaultIcon;

            holder.iconView.setImageBitmap(bm);
            holder.nameView.setText(holder.title);

            return view;
        }

        /**
         * Preparamos la vista
         *
         * @param context
         *            para el inflater
         * @param cursor
         *            con los datos
         * @param parent
         *            el padre.
         * @return la vista.
         */
        private View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            view = inflater.inflate(R.layout.contactos, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.nameView = ((TextView) view.findViewById(R.id.txt_nombre));
            holder.iconView = ((ImageView) view.findViewById(R.id.img_contacto));
            // The row layout is shared with another list; its star indicator is hidden for
            // bookmarks.
            view.findViewById(R.id.starred).setVisibility(View.GONE);
            view.setTag(holder);
            return view;
        }
    }

    @Override
    protected void onStart()
        {
            super.onStart();
            Util.notifyContext(this);
        }

    @Override
    protected void onStop() {
        super.onStop();
        Util.notifyContext(this);
    }
}
