/*
 * Fragment base that fixes the view-creation hook and the lifetime of the database helper.
 * onAttach stores the application, onCreateView hands off to setContentView, getHelper opens the
 * helper lazily, and onDestroy gives it back. onBackPressed and canScrollVertically return false
 * unless a subclass overrides them.
 */
package cn.com.fennetec.smartplus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.db.DatabaseHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the app's fragments: subclasses build their view in setContentView, and get the
 * application and the shared database helper.
 */
public abstract class BaseFragment extends Fragment {

    public EControlApplication mApplication;

    private DatabaseHelper mDatabaseHelper;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here so it is available before the view is built, and so getHelper can use it as a
        // fallback context.
        mApplication = (EControlApplication) context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setContentView(inflater, container, savedInstanceState);
    }

    /**
     * Builds and returns the fragment's view.
     */
    public abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * The helper is taken from OpenHelperManager on first use and released when the fragment is
     * destroyed.
     */
    public DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            // OpenHelperManager counts each getHelper call; this instance takes one count and
            // holds it until onDestroy, so repeated calls here add no more. It uses the activity
            // while attached, and the application otherwise.
            mDatabaseHelper = OpenHelperManager.getHelper(getActivity() != null ? getActivity() : mApplication, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    /**
     * Lets the fragment take the back key first; returns true when it handled it.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Whether the fragment's content can still scroll in the direction (negative: up), so a
     * surrounding scroll layout leaves the gesture to it.
     */
    public boolean canScrollVertically(int direction) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDatabaseHelper != null) {
            // Matches the single acquisition in getHelper; clearing the field keeps a later
            // onDestroy from releasing twice.
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }
}
