// Stand-in for com.j256.ormlite.android.AndroidConnectionSource (ormlite-android, not on the class path):
// ORMLite core's ConnectionSource over one android.database.sqlite database taken from a SQLiteOpenHelper.
package com.j256.ormlite.android;

import android.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.BaseConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

public class AndroidConnectionSource extends BaseConnectionSource {

    private static final Logger logger = LoggerFactory.getLogger(AndroidConnectionSource.class);

    private final SQLiteOpenHelper mHelper;
    private final DatabaseType mDatabaseType = new SqliteAndroidDatabaseType();
    private DatabaseConnection mConnection;
    private volatile boolean mIsOpen = true;

    public AndroidConnectionSource(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    @Override
    public DatabaseConnection getReadOnlyConnection(String tableName) throws SQLException {
        return getReadWriteConnection(tableName);
    }

    @Override
    public synchronized DatabaseConnection getReadWriteConnection(String tableName) throws SQLException {
        DatabaseConnection conn = getSavedConnection();
        if (conn != null) {
            return conn;
        }
        if (mConnection == null) {
            try {
                mConnection = new AndroidDatabaseConnection(mHelper.getWritableDatabase());
            } catch (android.database.SQLException e) {
                throw new SQLException("Getting a writable database from the helper failed", e);
            }
        }
        return mConnection;
    }

    @Override
    public void releaseConnection(DatabaseConnection connection) {
        // the one connection stays open until close()
    }

    @Override
    public boolean saveSpecialConnection(DatabaseConnection connection) throws SQLException {
        return saveSpecial(connection);
    }

    @Override
    public void clearSpecialConnection(DatabaseConnection connection) {
        clearSpecial(connection, logger);
    }

    @Override
    public void closeQuietly() {
        close();
    }

    @Override
    public synchronized void close() {
        mConnection = null;
        mIsOpen = false;
    }

    @Override
    public DatabaseType getDatabaseType() {
        return mDatabaseType;
    }

    @Override
    public boolean isOpen(String tableName) {
        return mIsOpen;
    }

    @Override
    public boolean isSingleConnection(String tableName) {
        return true;
    }
}
