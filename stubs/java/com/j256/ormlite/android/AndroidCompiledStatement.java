// Stand-in for com.j256.ormlite.android.AndroidCompiledStatement (ormlite-android, not on the class path):
// ORMLite core's CompiledStatement run on an android.database.sqlite.SQLiteDatabase, arguments bound as parameters.
package com.j256.ormlite.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AndroidCompiledStatement implements CompiledStatement {

    private final String mSql;
    private final SQLiteDatabase mDb;
    private final StatementType mType;
    private final List<Object> mArgs = new ArrayList<>();
    private final List<SqlType> mArgTypes = new ArrayList<>();
    private Cursor mCursor;

    public AndroidCompiledStatement(String sql, SQLiteDatabase db, StatementType type) {
        mSql = sql;
        mDb = db;
        mType = type;
    }

    @Override
    public int getColumnCount() throws SQLException {
        return getCursor().getColumnCount();
    }

    @Override
    public String getColumnName(int column) throws SQLException {
        return getCursor().getColumnName(column);
    }

    @Override
    public int runUpdate() throws SQLException {
        SQLiteStatement stmt = null;
        try {
            stmt = mDb.compileStatement(mSql);
            for (int i = 0; i < mArgs.size(); i++) {
                AndroidDatabaseConnection.bindArg(stmt, i + 1, mArgs.get(i), mArgTypes.get(i));
            }
            return stmt.executeUpdateDelete();
        } catch (android.database.SQLException e) {
            throw new SQLException("Problems executing " + mType + " Android statement: " + mSql, e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public DatabaseResults runQuery(ObjectCache objectCache) throws SQLException {
        return new AndroidDatabaseResults(getCursor(), objectCache);
    }

    @Override
    public int runExecute() throws SQLException {
        try {
            mDb.execSQL(mSql, mArgs.toArray());
        } catch (android.database.SQLException e) {
            throw new SQLException("Problems executing Android statement: " + mSql, e);
        }
        return 0;
    }

    private Cursor getCursor() throws SQLException {
        if (mCursor == null) {
            try {
                mCursor = mDb.rawQuery(mSql, AndroidDatabaseConnection.toStringArgs(mArgs.toArray()));
            } catch (android.database.SQLException e) {
                throw new SQLException("Problems executing Android query: " + mSql, e);
            }
        }
        return mCursor;
    }

    @Override
    public void close() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    public void closeQuietly() {
        close();
    }

    @Override
    public void cancel() {
        // Android statements cannot be cancelled
    }

    @Override
    public void setObject(int parameterIndex, Object obj, SqlType sqlType) throws SQLException {
        if (mCursor != null) {
            throw new SQLException("Query already run. Cannot add argument values.");
        }
        while (mArgs.size() <= parameterIndex) {
            mArgs.add(null);
            mArgTypes.add(null);
        }
        mArgs.set(parameterIndex, obj);
        mArgTypes.set(parameterIndex, sqlType);
    }

    @Override
    public void setMaxRows(int max) {
        // SQLite takes LIMIT in the SQL itself, which ORMLite's query builder writes
    }

    @Override
    public void setQueryTimeout(long millis) {
        // not supported by Android's SQLite
    }
}
