// Stand-in for com.j256.ormlite.android.AndroidDatabaseResults (ormlite-android, not on the class path):
// ORMLite core's DatabaseResults over an android.database.Cursor.
package com.j256.ormlite.android;

import android.database.Cursor;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.DatabaseResults;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

public class AndroidDatabaseResults implements DatabaseResults {

    private final Cursor mCursor;
    private final ObjectCache mObjectCache;

    public AndroidDatabaseResults(Cursor cursor, ObjectCache objectCache) {
        mCursor = cursor;
        mObjectCache = objectCache;
    }

    @Override
    public int getColumnCount() {
        return mCursor.getColumnCount();
    }

    @Override
    public String[] getColumnNames() {
        return mCursor.getColumnNames();
    }

    @Override
    public boolean first() {
        return mCursor.moveToFirst();
    }

    @Override
    public boolean previous() {
        return mCursor.moveToPrevious();
    }

    @Override
    public boolean next() {
        return mCursor.moveToNext();
    }

    @Override
    public boolean last() {
        return mCursor.moveToLast();
    }

    @Override
    public boolean moveRelative(int offset) {
        return mCursor.move(offset);
    }

    @Override
    public boolean moveAbsolute(int position) {
        return mCursor.moveToPosition(position);
    }

    @Override
    public int findColumn(String columnName) throws SQLException {
        int index = mCursor.getColumnIndex(columnName);
        if (index < 0) {
            // the column may come back with the quotes it was asked for with
            index = mCursor.getColumnIndex("`" + columnName + "`");
        }
        if (index < 0) {
            throw new SQLException("Unknown field '" + columnName + "' from the Android sqlite cursor");
        }
        return index;
    }

    @Override
    public String getString(int columnIndex) {
        return mCursor.getString(columnIndex);
    }

    @Override
    public boolean getBoolean(int columnIndex) {
        return !mCursor.isNull(columnIndex) && mCursor.getShort(columnIndex) != 0;
    }

    @Override
    public char getChar(int columnIndex) throws SQLException {
        String string = mCursor.getString(columnIndex);
        if (string == null || string.length() == 0) {
            return 0;
        } else if (string.length() == 1) {
            return string.charAt(0);
        }
        throw new SQLException("More than 1 character stored in database column: " + columnIndex);
    }

    @Override
    public byte getByte(int columnIndex) {
        return (byte) mCursor.getShort(columnIndex);
    }

    @Override
    public byte[] getBytes(int columnIndex) {
        return mCursor.getBlob(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) {
        return mCursor.getShort(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return mCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mCursor.getLong(columnIndex);
    }

    @Override
    public float getFloat(int columnIndex) {
        return mCursor.getFloat(columnIndex);
    }

    @Override
    public double getDouble(int columnIndex) {
        return mCursor.getDouble(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        throw new SQLException("Android does not support timestamp.  Use JAVA_DATE_LONG or JAVA_DATE_STRING types");
    }

    @Override
    public InputStream getBlobStream(int columnIndex) {
        return new ByteArrayInputStream(mCursor.getBlob(columnIndex));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        throw new SQLException("Android does not support BigDecimal type.  Use BIG_DECIMAL or BIG_DECIMAL_STRING types");
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        throw new SQLException("Android does not support Object type.");
    }

    @Override
    public boolean wasNull(int columnIndex) {
        return mCursor.isNull(columnIndex);
    }

    @Override
    public ObjectCache getObjectCacheForRetrieve() {
        return mObjectCache;
    }

    @Override
    public ObjectCache getObjectCacheForStore() {
        return mObjectCache;
    }

    @Override
    public void close() {
        mCursor.close();
    }

    @Override
    public void closeQuietly() {
        close();
    }
}
