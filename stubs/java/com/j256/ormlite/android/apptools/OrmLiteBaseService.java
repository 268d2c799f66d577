// Stand-in for com.j256.ormlite.android.apptools.OrmLiteBaseService (ormlite-android, not on the class path):
// a Service holding the shared helper, of the class given as its type argument, from onCreate to onDestroy.
package com.j256.ormlite.android.apptools;

import android.app.Service;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Lacks ORMLite's overridable getHelperInternal; the helper class comes only from the direct
 * superclass's type argument.
 */
public abstract class OrmLiteBaseService<H extends OrmLiteSqliteOpenHelper> extends Service {

    private volatile H helper;

    public H getHelper() {
        if (helper == null) {
            throw new IllegalStateException("A call has not been made to onCreate() yet so the helper is null");
        }
        return helper;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate() {
        if (helper == null) {
            Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            helper = OpenHelperManager.getHelper(this, (Class<H>) type);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }
}
