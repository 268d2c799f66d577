/*
 * Item clicks at 1000, 1300 and 1600 ms forward the first and the third. Ignored clicks leave
 * mLastClickTime unchanged, so the click at 1600 is measured from 1000.
 */
package cn.com.fennetec.smartplus.view;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * 防止重复点击的列表项点击事件：两次点击间隔小于 MIN_CLICK_DELAY_TIME 时忽略后一次
 */
public abstract class OnSingleItemClickListener implements AdapterView.OnItemClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 500;

    private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // elapsedRealtime is monotonic, so changing the wall clock cannot block or release clicks.
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            doOnClick(parent, view, position, id);
        }
    }

    public abstract void doOnClick(AdapterView<?> parent, View view, int position, long id);
}
