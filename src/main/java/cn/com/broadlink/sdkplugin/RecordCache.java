/*
 * Singleton queue of records backed by SQLite. enqueue adds records to an in-memory pending list
 * and writes them to the table either at once or after 20 collect. loadRecords flushes first so
 * queued records are included, then reads rows with their did, which deleteRecords uses to remove
 * them. The pending lock guards the list, the instance lock serializes flush, read and delete, and
 * the database lock wraps each insert transaction.
 */
package cn.com.broadlink.sdkplugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

final class RecordCache {

    private static volatile RecordCache instance;
    /**
     * Guarded by locking on pending on both the batching and immediate paths.
     */
    private List<CacheRecord> pending = new ArrayList<CacheRecord>();

    private CacheDbHelper helper;
    SQLiteDatabase database;

    private RecordCache(Context context) {
        helper = new CacheDbHelper(context);
        database = helper.getReadableDatabase();
    }

    static RecordCache getInstance(Context context) {
        // Double-checked locking: the volatile field makes the fully built instance visible to
        // other threads, and the singleton keeps the application context rather than the caller's.
        if (instance == null) {
            synchronized (RecordCache.class) {
                if (instance == null)
                    instance = new RecordCache(context.getApplicationContext());
            }
        }
        return instance;
    }
    private boolean flushPending() {
        List<CacheRecord> batch;
        synchronized (pending) {
            if (pending.isEmpty())
                return true;
            // The snapshot lets other threads keep adding to pending while the inserts run without
            // holding its lock.
            batch = new ArrayList<CacheRecord>(pending);
        }
        synchronized (database) {
            // A closed database reports success and leaves the records pending.
            if (!database.isOpen())
                return true;
            boolean ok = true;
            database.beginTransaction();
            for (CacheRecord r : batch) {
                ContentValues values = new ContentValues();
                values.put(CacheDbHelper.COLUMN_TYPE, r.type);
                values.put(CacheDbHelper.COLUMN_PAYLOAD, r.payload);
                // A failed insert stops the batch. The transaction is then not marked successful,
                // so endTransaction rolls back the rows already inserted, and pending stays whole
                // for the next flush.
                if (database.insert(CacheDbHelper.TABLE_NAME, null, values) < 0) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                database.setTransactionSuccessful();
                synchronized (pending) {
                    // Removes only the first batch.size() entries, which are the snapshot, and
                    // keeps records added during the inserts. For example, a snapshot of 20 with 2
                    // added meanwhile leaves those 2.
                    pending.subList(0, batch.size()).clear();
                }
            }
            database.endTransaction();
            return ok;
        }
    }

    // Policy 0 batches records and flushes every 20; any other policy flushes at once.
    final void enqueue(CacheRecord record, int sendPolicy) {
        // Any non-zero policy writes each record straight away.
        if (sendPolicy != 0) {
            synchronized (pending) {
                pending.add(record);
            }
            synchronized (instance) {
               flushPending();
            }
        } else {
            boolean full;
            synchronized (pending) {
                pending.add(record);
                // For example, 19 pending plus this record makes 20 and triggers a flush. After a
                // failed flush the list keeps growing, and every later enqueue retries.
                full = pending.size() >= 20;
            }
            if (full) {
                synchronized (instance) {
                    flushPending();
                }
            }
        }
    }

    final List<CacheRecord> loadRecords(int count) {
        List<CacheRecord> records = new ArrayList<CacheRecord>();
        if (!database.isOpen())
            return records;
        synchronized (instance) {
            flushPending();
            Cursor cursor = database.query(CacheDbHelper.TABLE_NAME,
                    new String[]{CacheDbHelper.COLUMN_DID, CacheDbHelper.COLUMN_TYPE, CacheDbHelper.COLUMN_PAYLOAD},
                    null, null, null, null, null, count > 0 ? String.valueOf(count) : null);
            while (cursor.moveToNext()) {
                CacheRecord record = new CacheRecord();
                // Column 0 is the did that deleteByDid matches on.
                record.did = cursor.getInt(0);
                record.type = cursor.getInt(1);
                record.payload = cursor.getString(2);
                records.add(record);
            }
            cursor.close();
        }
        return records;
    }

    private void deleteByDid(int did) {
        if (!database.isOpen())
            return;
        synchronized (instance) {
            database.delete(CacheDbHelper.TABLE_NAME, "did = ?", new String[] { String.valueOf(did) });
        }
    }

    final void deleteRecords(List<CacheRecord> list) {
        // Deletes one row per record, each in its own locked delete.
        for (CacheRecord record: list) {
            deleteByDid(record.did);
        }
    }

    private void closeDatabase() {
        database.close();
    }
}
