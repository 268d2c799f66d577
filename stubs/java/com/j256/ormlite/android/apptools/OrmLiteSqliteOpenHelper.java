// Stand-in for com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper of the SQLCipher flavour of ORMLite
// (constructor with a passphrase, callbacks with net.sqlcipher.database.SQLiteDatabase). It hands on to
// android.database.sqlite.SQLiteOpenHelper and ormlite-android's AndroidConnectionSource; the passphrase is kept as
// given and not used by Android's SQLite.
package com.j256.ormlite.android.apptools;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import net.sqlcipher.database.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Unlike ORMLite's helper, this does not extend an SQLiteOpenHelper and has no getDao or
 * getRuntimeExceptionDao, so DAOs must be built from getConnectionSource.
 */
public abstract class OrmLiteSqliteOpenHelper {

    protected AndroidConnectionSource connectionSource;
    private final SQLiteOpenHelper mOpenHelper;
    private final String mPassword;
    private volatile boolean mIsOpen = true;

    public OrmLiteSqliteOpenHelper(Context context, String databaseName,
                                   android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                                   int databaseVersion, String password) {
        mPassword = password;
        mOpenHelper = new SQLiteOpenHelper(context, databaseName, factory, databaseVersion) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                runWithDatabase(db, -1, -1);
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                runWithDatabase(db, oldVersion, newVersion);
            }
        };
        connectionSource = new AndroidConnectionSource(mOpenHelper);
    }

    public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

    public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                                   int newVersion);

    /**
     * The database is still being opened during the callbacks, so the DAOs must work on this one instead of
     * asking the helper again: it is saved as the connection source's special connection meanwhile.
     */
    private void runWithDatabase(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseConnection conn = connectionSource.getSpecialConnection(null);
        boolean clearSpecial = false;
        if (conn == null) {
            conn = new AndroidDatabaseConnection(db, true);
            try {
                connectionSource.saveSpecialConnection(conn);
                clearSpecial = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            if (oldVersion < 0) {
                onCreate(new SQLiteDatabase(db), connectionSource);
            } else {
                onUpgrade(new SQLiteDatabase(db), connectionSource, oldVersion, newVersion);
            }
        } finally {
            if (clearSpecial) {
                connectionSource.clearSpecialConnection(conn);
            }
        }
    }

    public ConnectionSource getConnectionSource() {
        // This throws after close, where ORMLite only logs a warning and still returns the
        // connection source.
        if (!mIsOpen) {
            throw new IllegalStateException("The helper has been closed");
        }
        return connectionSource;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void close() {
        connectionSource.close();
        mOpenHelper.close();
        mIsOpen = false;
    }
}
