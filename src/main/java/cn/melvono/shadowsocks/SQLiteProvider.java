/*
 * Serves three SQLite tables, server_profile, server_provider and preferences, through the
 * platform ContentProvider interface, backed by a DatabaseHelper made in onCreate. A UriMatcher
 * turns each path into a code: odd codes name a whole table, and even codes name one row by a
 * trailing numeric id. Every operation first maps the code to a table, limits item URIs to that
 * _id, and then runs the call. Writes that change rows notify observers of the URI. Query cursors
 * watch that same URI, so the loaders and observers in the activities reload on change.
 */
package cn.melvono.shadowsocks;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class SQLiteProvider extends ContentProvider {

    /**
     * Codes 1, 3 and 5 are table paths; 2, 4 and 6 are the same paths with an id. A URI that
     * matches none of them makes every method throw IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("cn.melvono.shadowsocks", "server_profile", 1);
        // The # wildcard only matches a numeric segment, so a non-numeric last segment gives
        // NO_MATCH.
        uriMatcher.addURI("cn.melvono.shadowsocks", "server_profile/#", 2);
        uriMatcher.addURI("cn.melvono.shadowsocks", "server_provider", 3);
        uriMatcher.addURI("cn.melvono.shadowsocks", "server_provider/#", 4);
        uriMatcher.addURI("cn.melvono.shadowsocks", "preferences", 5);
        uriMatcher.addURI("cn.melvono.shadowsocks", "preferences/#", 6);
    }

    /**
     * Set in onCreate, so it exists before any query, insert, update or delete runs.
     */
    private DatabaseHelper dbHelper;

    public SQLiteProvider() {
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        String table;
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "server_profile";
                break;
            case 2:
                table = "server_profile";
                // For an item URI the id is ANDed onto any caller selection. For example,
                // .../server_profile/5 with "name=?" becomes "(name=?) AND _id=5", and the
                // parentheses stop an OR in the caller's text from widening the match past row 5.
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + ContentUris.parseId(uri);
                } else {
                    selection = "(" + selection + ") AND _id=" + ContentUris.parseId(uri);
                }
                break;
            case 3:
                table = "server_provider";
                break;
            case 4:
                table = "server_provider";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + ContentUris.parseId(uri);
                } else {
                    selection = "(" + selection + ") AND _id=" + ContentUris.parseId(uri);
                }
                break;
            case 5:
                table = "preferences";
                break;
            case 6:
                table = "preferences";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + ContentUris.parseId(uri);
                } else {
                    selection = "(" + selection + ") AND _id=" + ContentUris.parseId(uri);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.delete(table, selection, selectionArgs);
        // Observers are notified only when at least one row was removed, so a delete that matches
        // nothing triggers no reload.
        if (ret > 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // dir types go with table URIs and item types with single-row URIs, following the
        // platform's cursor MIME convention.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/shadowsocks-profile";
            case 2:
                return "vnd.android.cursor.item/shadowsocks-profile";
            case 3:
                return "vnd.android.cursor.dir/shadowsocks-provider";
            case 4:
                return "vnd.android.cursor.item/shadowsocks-provider";
            case 5:
                return "vnd.android.cursor.dir/shadowsocks-preferences";
            case 6:
                return "vnd.android.cursor.item/shadowsocks-preferences";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        String table;
        // Insert only accepts table URIs. Item URIs such as .../server_profile/3 fall to the
        // default branch and throw.
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "server_profile";
                break;
            case 3:
                table = "server_provider";
                break;
            case 5:
                table = "preferences";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long row = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure. On success the new row id is appended to
        // the URI: row 12 in server_profile gives .../server_profile/12. Anything else throws
        // SQLiteException.
        if (row > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            uri = ContentUris.withAppendedId(uri, row);
            return uri;
        }
        throw new SQLiteException("Failed to insert: " + uri);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("server_profile");
                break;
            case 2:
                qb.setTables("server_profile");
                // appendWhere puts the id filter in the WHERE clause. The caller's selection is
                // then ANDed with it by the query builder.
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case 3:
                qb.setTables("server_provider");
                break;
            case 4:
                qb.setTables("server_provider");
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case 5:
                qb.setTables("preferences");
                break;
            case 6:
                qb.setTables("preferences");
                qb.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // No group-by or having clause is used. projection, selection, arguments and sort order
        // pass through unchanged.
        Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Setting the notification URI makes this cursor report changes when insert, update or
        // delete notify the same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        String table;
        switch (uriMatcher.match(uri)) {
            case 1:
                table = "server_profile";
                break;
            case 2:
                table = "server_profile";
                // Scopes item URIs to their _id in the same way delete does.
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + ContentUris.parseId(uri);
                } else {
                    selection = "(" + selection + ") AND _id=" + ContentUris.parseId(uri);
                }
                break;
            case 3:
                table = "server_provider";
                break;
            case 4:
                table = "server_provider";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + ContentUris.parseId(uri);
                } else {
                    selection = "(" + selection + ") AND _id=" + ContentUris.parseId(uri);
                }
                break;
            case 5:
                table = "preferences";
                break;
            case 6:
                table = "preferences";
                if (TextUtils.isEmpty(selection)) {
                    selection = "_id=" + ContentUris.parseId(uri);
                } else {
                    selection = "(" + selection + ") AND _id=" + ContentUris.parseId(uri);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.update(table, values, selection, selectionArgs);
        // As with delete, observers are notified only when the update changed at least one row.
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }
}
