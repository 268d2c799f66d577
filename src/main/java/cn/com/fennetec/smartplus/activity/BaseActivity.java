/*
 * Common base that every screen extends. onCreate adds the screen to the application's shared
 * activity list and onDestroy removes it again. The database helper is taken on the first
 * getHelper call and released in onDestroy. dispatchTouchEvent checks each touch for a left-edge
 * swipe before handing it on, and the back key, the swipe and subclasses all leave through back().
 */
package cn.com.fennetec.smartplus.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewConfiguration;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.db.DatabaseHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of every screen: it registers the screen in the application's activity list, gives the
 * screen the shared database helper, a status bar tint and the back handling (back key, and a
 * swipe from the left edge to the right when swipe back is enabled).
 */
public class BaseActivity extends FragmentActivity {

    public EControlApplication mApplication;

    public SystemBarTintManager mSystemBarTintManager;

    private DatabaseHelper mDatabaseHelper;

    private boolean mSwipeBackEnable = true;

    // Start of a swipe that began at the left edge; -1 when no such swipe is under way.
    private float mSwipeStartX = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (EControlApplication) getApplication();
        // The list is shared by all screens; the matching remove in onDestroy keeps it limited to
        // screens not yet destroyed.
        mApplication.mActivityList.add(this);
        // From KitKat on the window draws under a translucent status bar; the tint manager colours
        // the strip behind it, and screens add the status bar height to their top margins.
        if (SystemBarTintManager.isTintSupported()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Created even where tinting is unsupported, so subclasses can use it without a null
        // check.
        mSystemBarTintManager = new SystemBarTintManager(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApplication.mActivityList.remove(this);
        // Releases only when a helper was taken, so each screen releases exactly once for its
        // single acquisition and the helper manager's count stays balanced.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * The helper is taken from OpenHelperManager on first use and released when the screen is
     * destroyed.
     */
    public DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    /**
     * Leaves the screen. Subclasses override it to set a result or to ask before leaving; the
     * back key, the title back button and the swipe all come here.
     */
    protected void back() {
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Drops the fragments that the fragment manager restored under the tags first to last (each
     * tag is a tab index as text), so that the screen can add new ones in their place.
     */
    protected void removeRestoredFragments(int first, int last) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Both ends are included: first 0 and last 2 remove the fragments tagged "0", "1" and "2",
        // and tags with no restored fragment are skipped.
        for (int i = first; i <= last; i++) {
            Fragment restored = fm.findFragmentByTag(String.valueOf(i));
            if (restored != null) {
                transaction.remove(restored);
            }
        }
        // commit schedules the removal; transactions run in commit order, so fragments the screen
        // adds in a later transaction are not removed by this one.
        transaction.commit();
    }

    /**
     * Tells whether the touch event falls inside the view's area on screen.
     */
    public boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Both sides are raw screen coordinates and the edges count as inside: for a view at x 100
        // that is 50 wide, x 150 is in and 151 is out.
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
        if (!enable) {
            // Drops a swipe already under way, so lifting the finger after re-enabling cannot
            // trigger back.
            mSwipeStartX = -1;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mSwipeBackEnable) {
            int edge = ViewConfiguration.get(this).getScaledEdgeSlop();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a touch that lands within the edge slop of the left side starts a
                    // swipe; any other down clears the mark.
                    mSwipeStartX = ev.getX() <= edge ? ev.getX() : -1;
                    break;
                case MotionEvent.ACTION_UP:
                    // A swipe from the left edge over a third of the screen width leaves the screen.
                    if (mSwipeStartX >= 0 && ev.getX() - mSwipeStartX > getWindow().getDecorView().getWidth() / 3) {
                        mSwipeStartX = -1;
                        back();
                        // Returning true keeps the lift from the views below, so no click fires
                        // where the finger ended.
                        return true;
                    }
                    mSwipeStartX = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mSwipeStartX = -1;
                    break;
                default:
                    break;
            }
        }
        // Every other event still goes on to the views, so swipe tracking does not block scrolling
        // or taps.
        return super.dispatchTouchEvent(ev);
    }
}
