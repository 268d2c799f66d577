/*
 * Reads the status bar height once from the system dimension resource. On API 19 and up, the first
 * tint call adds a full-width view of that height to the top of the decor view, and its background
 * carries the tint. Callers such as TitleActivity pad their own layouts by getStatusBarHeight so
 * their content clears that view.
 */
package cn.com.fennetec.smartplus.activity;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints the status bar of a screen whose window draws under a translucent status bar (API 19 and
 * up, see BaseActivity): a view of the status bar's height is laid over the top of the decor view
 * and takes the tint colour. Below API 19 the system bar keeps its own colour.
 */
public class SystemBarTintManager {

    private final Activity mActivity;
    private final int mStatusBarHeight;
    private View mStatusBarTintView;
    /**
     * Stored even below API 19, where no view is ever made.
     */
    private int mStatusBarTintColor;

    public SystemBarTintManager(Activity activity) {
        mActivity = activity;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the system resource is missing, the height is 0, so the tint view collapses and
        // callers add no padding.
        mStatusBarHeight = resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isTintSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public int getStatusBarHeight() {
        return isTintSupported() ? mStatusBarHeight : 0;
    }

    public void setStatusBarTintColor(int color) {
        mStatusBarTintColor = color;
        if (!isTintSupported()) {
            return;
        }
        // The view is added only on the first call and later calls only recolour it, so repeated
        // calls never stack views.
        if (mStatusBarTintView == null) {
            ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
            mStatusBarTintView = new View(mActivity);
            decorView.addView(mStatusBarTintView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mStatusBarHeight, Gravity.TOP));
        }
        mStatusBarTintView.setBackgroundColor(color);
    }
}
