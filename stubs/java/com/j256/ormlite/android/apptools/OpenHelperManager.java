// Stand-in for com.j256.ormlite.android.apptools.OpenHelperManager (ormlite-android, not on the class path):
// one shared helper per process, counted by getHelper and closed by the last releaseHelper.
package com.j256.ormlite.android.apptools;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 * Unlike ORMLite, asking for a second helper class returns the first helper rather than throwing
 * IllegalStateException; the caller's cast then fails.
 */
public class OpenHelperManager {

    private static OrmLiteSqliteOpenHelper helper;
    private static int instanceCount;

    @SuppressWarnings("unchecked")
    public static synchronized <T extends OrmLiteSqliteOpenHelper> T getHelper(Context context,
                                                                             Class<T> openHelperClass) {
        if (helper == null) {
            try {
                Constructor<T> constructor = openHelperClass.getConstructor(Context.class);
                helper = constructor.newInstance(context.getApplicationContext());
            } catch (Exception e) {
                throw new IllegalStateException("Could not construct " + openHelperClass, e);
            }
            instanceCount = 0;
        }
        instanceCount++;
        return (T) helper;
    }

    public static synchronized void releaseHelper() {
        instanceCount--;
        if (instanceCount <= 0) {
            if (helper != null) {
                helper.close();
                helper = null;
            }
            instanceCount = 0;
        }
    }
}
