package stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;

/**
 * Stand-in base for the phone's own content providers under Robolectric, where the phone is not
 * there: each URI path names a table (or view) of a private in-memory SQLite database, and
 * projection, selection, its arguments and the sort order go to SQLite as given.
 */
abstract class SqliteProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    /** SQL that builds the tables and views. */
    abstract String[] schema();

    /** For a URI path: {table, column, value}; a column set means the URI holds only rows with that value. */
    abstract String[] target(String path);

    /** Order used when the query gives none. */
    String defaultSortOrder() {
        return null;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema())
                    db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private String[] target(Uri uri) {
        String[] t = target(TextUtils.join("/", uri.getPathSegments()));
        if (t == null)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return select(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    /** The Bundle form, as ContentResolver sends it from API 26: QUERY_ARG_LIMIT, when given, is the SQL LIMIT. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        Bundle a = queryArgs == null ? Bundle.EMPTY : queryArgs;
        return select(uri, projection, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                a.containsKey(ContentResolver.QUERY_ARG_LIMIT) ? String.valueOf(a.getInt(ContentResolver.QUERY_ARG_LIMIT)) : null);
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] args, String sortOrder, String limit) {
        String[] t = target(uri);
        if (t.length > 1) {
            boolean none = selection == null || selection.isEmpty();
            selection = t[1] + " = ?" + (none ? "" : " AND (" + selection + ")");
            String[] all = new String[1 + (args == null ? 0 : args.length)];
            all[0] = t[2];
            if (args != null)
                System.arraycopy(args, 0, all, 1, args.length);
            args = all;
        }
        return helper.getReadableDatabase().query(t[0], projection, selection, args, null, null,
                sortOrder == null ? defaultSortOrder() : sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues v = new ContentValues(values);
        if (t.length > 1)
            v.put(t[1], t[2]);
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(t[0], null, v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
