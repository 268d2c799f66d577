// Stand-in for com.j256.ormlite.android.db.SqliteAndroidDatabaseType (ormlite-android, not on the class path):
// ORMLite core's SQLite dialect, used through android.database.sqlite rather than a JDBC driver.
package com.j256.ormlite.android;

import com.j256.ormlite.db.BaseSqliteDatabaseType;

public class SqliteAndroidDatabaseType extends BaseSqliteDatabaseType {

    @Override
    protected String getDriverClassName() {
        // no JDBC driver is involved
        return null;
    }

    @Override
    public boolean isDatabaseUrlThisType(String url, String dbTypePart) {
        return true;
    }

    @Override
    public String getDatabaseName() {
        return "Android SQLite";
    }
}
