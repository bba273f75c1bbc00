/*
 * Opens sqlite.db at schema version 1 and, the first time the file is created, builds three
 * tables: key/value preferences, server profiles and server providers. All three use an
 * autoincrementing _id key.
 */
package cn.melvono.shadowsocks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context c) {
        super(c, "sqlite.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL(
                "CREATE TABLE preferences (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT);");
        // Flags such as enable_udp and enable_tfo are INTEGER columns, and provider and node_id
        // are plain integers with no foreign-key constraint.
        database.execSQL("CREATE TABLE server_profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, host TEXT, remote_port INTEGER, " +
                "local_port INTEGER, password TEXT, encrypt TEXT, mtu INTEGER, timeout INTEGER, enable_udp INTEGER, " +
                "enable_tfo INTEGER, provider INTEGER, node_id INTEGER);");
        database.execSQL("CREATE TABLE server_provider (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT, " +
                "domain TEXT, username TEXT, password TEXT, modified INTEGER, status INTEGER);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
