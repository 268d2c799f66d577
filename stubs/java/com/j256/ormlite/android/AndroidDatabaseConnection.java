// Stand-in for com.j256.ormlite.android.AndroidDatabaseConnection (ormlite-android, not on the class path):
// ORMLite core's DatabaseConnection over an android.database.sqlite.SQLiteDatabase. Savepoints are Android
// transactions; values are bound as parameters.
package com.j256.ormlite.android;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.GeneratedKeyHolder;

import java.sql.SQLException;
import java.sql.Savepoint;

public class AndroidDatabaseConnection implements DatabaseConnection {

    private final SQLiteDatabase mDb;

    public AndroidDatabaseConnection(SQLiteDatabase db) {
        mDb = db;
    }

    @Override
    public boolean isAutoCommitSupported() {
        return false;
    }

    @Override
    public boolean isAutoCommit() {
        return !mDb.inTransaction();
    }

    @Override
    public void setAutoCommit(boolean autoCommit) {
        if (autoCommit) {
            if (mDb.inTransaction()) {
                mDb.setTransactionSuccessful();
                mDb.endTransaction();
            }
        } else if (!mDb.inTransaction()) {
            mDb.beginTransaction();
        }
    }

    @Override
    public Savepoint setSavePoint(final String name) throws SQLException {
        try {
            mDb.beginTransaction();
        } catch (android.database.SQLException e) {
            throw new SQLException("problems beginning transaction " + name, e);
        }
        return new Savepoint() {
            @Override
            public int getSavepointId() {
                return 0;
            }

            @Override
            public String getSavepointName() {
                return name;
            }
        };
    }

    @Override
    public void commit(Savepoint savepoint) throws SQLException {
        try {
            mDb.setTransactionSuccessful();
            mDb.endTransaction();
        } catch (android.database.SQLException e) {
            throw new SQLException("problems committing transaction", e);
        }
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        try {
            mDb.endTransaction();
        } catch (android.database.SQLException e) {
            throw new SQLException("problems rolling back transaction", e);
        }
    }

    @Override
    public void releaseSavePoint(Savepoint savePoint) throws SQLException {
        // a nested savepoint is released (not committed) by TransactionManager: it ends its nested Android transaction
        commit(savePoint);
    }

    @Override
    public int executeStatement(String statementStr, int resultFlags) throws SQLException {
        try {
            mDb.execSQL(statementStr);
        } catch (android.database.SQLException e) {
            throw new SQLException("Problems executing statement: " + statementStr, e);
        }
        return 0;
    }

    @Override
    public CompiledStatement compileStatement(String statement, StatementType type, FieldType[] argFieldTypes,
                                              int resultFlags, boolean cacheStore) {
        return new AndroidCompiledStatement(statement, mDb, type);
    }

    @Override
    public int insert(String statement, Object[] args, FieldType[] argFieldTypes, GeneratedKeyHolder keyHolder)
            throws SQLException {
        SQLiteStatement stmt = null;
        try {
            stmt = mDb.compileStatement(statement);
            bindArgs(stmt, args, argFieldTypes);
            long rowId = stmt.executeInsert();
            if (keyHolder != null) {
                keyHolder.addKey(rowId);
            }
            return 1;
        } catch (android.database.SQLException e) {
            throw new SQLException("inserting to database failed: " + statement, e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public int update(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
        return updateOrDelete(statement, args, argFieldTypes);
    }

    @Override
    public int delete(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
        return updateOrDelete(statement, args, argFieldTypes);
    }

    private int updateOrDelete(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
        SQLiteStatement stmt = null;
        try {
            stmt = mDb.compileStatement(statement);
            bindArgs(stmt, args, argFieldTypes);
            return stmt.executeUpdateDelete();
        } catch (android.database.SQLException e) {
            throw new SQLException("updating database failed: " + statement, e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    @Override
    public <T> Object queryForOne(String statement, Object[] args, FieldType[] argFieldTypes,
                                  GenericRowMapper<T> rowMapper, ObjectCache objectCache) throws SQLException {
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(statement, toStringArgs(args));
            AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, objectCache);
            if (!results.first()) {
                return null;
            }
            T first = rowMapper.mapRow(results);
            if (results.next()) {
                return MORE_THAN_ONE;
            }
            return first;
        } catch (android.database.SQLException e) {
            throw new SQLException("queryForOne from database failed: " + statement, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public long queryForLong(String statement) throws SQLException {
        return queryForLong(statement, new Object[0], new FieldType[0]);
    }

    @Override
    public long queryForLong(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
        Cursor cursor = null;
        try {
            cursor = mDb.rawQuery(statement, toStringArgs(args));
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
            return 0L;
        } catch (android.database.SQLException e) {
            throw new SQLException("queryForLong from database failed: " + statement, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void closeQuietly() {
        close();
    }

    @Override
    public void close() {
        // the database belongs to the open helper, which closes it
    }

    @Override
    public boolean isClosed() {
        return !mDb.isOpen();
    }

    @Override
    public boolean isTableExists(String tableName) {
        Cursor cursor = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName});
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    static void bindArgs(SQLiteStatement stmt, Object[] args, FieldType[] argFieldTypes) {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            SqlType sqlType = argFieldTypes == null || argFieldTypes[i] == null ? null : argFieldTypes[i].getSqlType();
            bindArg(stmt, i + 1, args[i], sqlType);
        }
    }

    /**
     * Binds one value at the 1-based index, by its ORMLite SQL type (or its Java type when none is known).
     */
    static void bindArg(SQLiteStatement stmt, int index, Object arg, SqlType sqlType) {
        if (arg == null) {
            stmt.bindNull(index);
        } else if (arg instanceof byte[]) {
            stmt.bindBlob(index, (byte[]) arg);
        } else if (arg instanceof Boolean) {
            stmt.bindLong(index, (Boolean) arg ? 1 : 0);
        } else if (arg instanceof Float || arg instanceof Double) {
            stmt.bindDouble(index, ((Number) arg).doubleValue());
        } else if (arg instanceof Number && sqlType != SqlType.BIG_DECIMAL) {
            stmt.bindLong(index, ((Number) arg).longValue());
        } else {
            stmt.bindString(index, arg.toString());
        }
    }

    /**
     * Android's rawQuery takes its arguments as strings; SQLite's column affinity turns them back into numbers.
     */
    static String[] toStringArgs(Object[] args) {
        if (args == null) {
            return null;
        }
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                strings[i] = null;
            } else if (arg instanceof Boolean) {
                strings[i] = (Boolean) arg ? "1" : "0";
            } else {
                strings[i] = arg.toString();
            }
        }
        return strings;
    }
}
