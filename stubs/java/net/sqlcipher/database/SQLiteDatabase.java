// Stand-in for net.sqlcipher.database.SQLiteDatabase (SQLCipher for Android). Its native library cannot be
// loaded here, so this hands on to Android's own android.database.sqlite.SQLiteDatabase (no encryption).
package net.sqlcipher.database;

import android.content.Context;

/**
 * Offers only execSQL; other SQLCipher database methods are absent.
 */
public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase mDatabase;

    public SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * SQLCipher loads its native libraries here; Android's SQLite needs nothing loaded.
     */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        mDatabase.execSQL(sql);
    }
}
