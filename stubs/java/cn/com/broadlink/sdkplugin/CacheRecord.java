// Stand-in for the SDK plugin's cached record, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdkplugin;

/** One queued record: its row id in the cache table, a type code and a text payload. */
final class CacheRecord {
    int did;
    int type;
    String payload;
}
