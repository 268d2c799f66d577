/*
 * Subclasses put their action in doOnClick; onClick forwards only those clicks that come at least
 * MIN_CLICK_DELAY_TIME ms after the last forwarded one.
 */
package cn.com.fennetec.smartplus.view;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止重复点击的点击事件：两次点击间隔小于 MIN_CLICK_DELAY_TIME 时忽略后一次
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 500;

    /**
     * Starts below zero so the very first click always passes.
     */
    private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            doOnClick(v);
        }
    }

    public abstract void doOnClick(View v);
}
