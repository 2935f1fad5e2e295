/*
 * Gives read-only access to the "historia" table through the shared QrdLib.HistoryDbHelper
 * instance. query checks caller authorization once, then queryWithRetry builds a
 * SQLiteQueryBuilder restricted to the mapped columns and orders results by "fecha" descending. On
 * any exception it logs, waits 500 ms and tries exactly once more before giving up with null. Both
 * methods are synchronized on the provider instance, so queries run one at a time; insert, update
 * and delete do nothing.
 */
package la.droid.qr.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

import la.droid.qr.QrdLib;
import la.droid.qr.comun.Util;

public class HistoryProvider extends ContentProvider {

    public static final String AUTHORITY = QrdLib.getPackagePrefix() + ".History";

    // URI
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/history");

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * With a projection map set, the builder rejects requested columns that are not listed here by
     * throwing. That exception lands in the retry path and finally yields null.
     */
    private static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        // Code 1 is the whole history and code 2 is a single entry addressed by a numeric path
        // segment.
        URI_MATCHER.addURI(AUTHORITY, "history", 1);
        URI_MATCHER.addURI(AUTHORITY, "history/#", 2);

        PROJECTION_MAP.put("fecha", "fecha");
        PROJECTION_MAP.put("tipo", "tipo");
        PROJECTION_MAP.put("bloqueado", "bloqueado");
        PROJECTION_MAP.put("contenido", "contenido");
        PROJECTION_MAP.put("visible", "visible");
        PROJECTION_MAP.put("barcode", "barcode");
    }

    /**
     * Reassigned from the singleton on every query attempt rather than in onCreate.
     */
    private QrdLib.HistoryDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(final Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir" + "/vnd.la.droid.qr.history";
            case 2:
                return "vnd.android.cursor.item" + "/vnd.la.droid.qr.history";
        }
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection, final String selection,
                                     final String[] selectionArgs, final String sortOrder) {

        // Authorization is checked only here, so the retry inside queryWithRetry does not repeat
        // it.
        if (!Util.isCallerAuthorized(getContext())) {
            return null;
        }

        return queryWithRetry(uri, projection, selection, selectionArgs, sortOrder, false);
    }

    private synchronized Cursor queryWithRetry(final Uri uri, final String[] projection,
                                               final String selection, final String[] selectionArgs,
                                               final String sortOrder, boolean tried) {
        try {
            // Fetching the helper inside the try means a failure to get or open the database also
            // triggers the single retry.
            dbHelper = QrdLib.HistoryDbHelper.getInstance(getContext());

            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

            switch (URI_MATCHER.match(uri)) {
                case 1:
                    queryBuilder.setTables("historia");
                    queryBuilder.setProjectionMap(PROJECTION_MAP);
                    break;
                case 2:
                    queryBuilder.setTables("historia");
                    queryBuilder.setProjectionMap(PROJECTION_MAP);
                    // The item id is the "fecha" value. For example, "history/1234" adds the
                    // condition fecha = 1234, and the "#" matcher guarantees the segment is
                    // digits.
                    queryBuilder.appendWhere("fecha" + " = " +
                            uri.getPathSegments().get(1));
                    break;
                default:
                    return null;
            }

            // The caller's selection is combined with any item condition, and the ordering is
            // fixed to newest "fecha" first.
            Cursor cursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection,
                    selectionArgs, null, null, "fecha" + " desc");

            // Lets observers registered on this URI be told to reload when a change is signalled
            // for it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);

            return cursor;
        } catch (Exception ex) {
            Util.logException(HistoryProvider.class.getSimpleName(), "query", ex);

            // The tried flag limits the recursion to two attempts in total.
            if (tried) {
                return null;
            }

            try {
                // The sleep happens while the provider's monitor is held, so other queries wait
                // behind it; an interrupt only shortens the pause.
                Thread.sleep(500);
            } catch (Exception ignored) {
                // No errors
            }

            return queryWithRetry(uri, projection, selection, selectionArgs, sortOrder, true);
        }
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        // Updating is not supported; zero rows are always reported.
        return 0;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        // Deleting is not supported; zero rows are always reported.
        return 0;
    }
}
