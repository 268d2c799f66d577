// Stand-in for the SDK plugin's cache database, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdkplugin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** One table of queued records; RecordCache inserts, queries and deletes rows by did. */
final class CacheDbHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "blsdkplugin_cache.db";
    static final String TABLE_NAME = "record_cache";
    static final String COLUMN_DID = "did";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_PAYLOAD = "payload";

    CacheDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_DID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_TYPE + " INTEGER, " + COLUMN_PAYLOAD + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
