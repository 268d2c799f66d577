/*
 * Shows a vertical window of adapter items around the current index and moves that index by drags
 * and taps. Every change of adapter, data, window size or index runs buildItems, which drops all
 * children and creates fresh views for the window. onTouchEvent divides the height into equal
 * slots and calls setCurrentItem, which clamps the index, rebuilds and then notifies listeners.
 */
package cn.com.fennetec.smartplus.view.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：显示以当前项为中心的visibleItems项，上下拖动一项的高度切换一项，点击某项将其设为当前项
 */
public class WheelView extends LinearLayout {

    private AbstractWheelTextAdapter mViewAdapter;
    private int mVisibleItems = 5;
    private int mCurrentItem = 0;
    private List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

    private float mDownY;
    private float mLastY;
    private boolean mDragged;

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The adapter's notifications rebuild the window from the current data.
            buildItems();
        }

        @Override
        public void onInvalidated() {
            buildItems();
        }
    };

    public WheelView(Context context) {
        super(context);
        init();
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        buildItems();
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        // Unregistering stops the old adapter from rebuilding this wheel.
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        buildItems();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * 设置当前项（超出范围时取边界项），改变时通知OnWheelChangedListener
     */
    public void setCurrentItem(int index) {
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return;
        }
        index = Math.max(0, Math.min(mViewAdapter.getItemsCount() - 1, index));
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            buildItems();
            // Listeners run on a copy of the list, so a callback may add listeners. They run after
            // the rebuild and see the new window.
            for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
                listener.onChanged(this, old, mCurrentItem);
            }
        }
    }

    /**
     * 重新生成可见的各项；首尾之外的空位用不可见的第一项占位，保持各项高度一致
     */
    private void buildItems() {
        removeAllViews();
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return;
        }
        // If the data shrank, the index is pulled back to the last item without notifying
        // listeners.
        if (mCurrentItem >= mViewAdapter.getItemsCount()) {
            mCurrentItem = mViewAdapter.getItemsCount() - 1;
        }
        int half = mVisibleItems / 2;
        // The window starts at current - half and covers visibleItems slots. Example: 5 visible
        // items with current 0 cover -2 to 2, and -2 and -1 become invisible copies of item 0 that
        // keep their space.
        for (int i = mCurrentItem - half; i < mCurrentItem - half + mVisibleItems; i++) {
            View itemView;
            if (i >= 0 && i < mViewAdapter.getItemsCount()) {
                itemView = mViewAdapter.getItem(i, null, this);
            } else {
                itemView = mViewAdapter.getItem(0, null, this);
                itemView.setVisibility(INVISIBLE);
            }
            // Zero height with weight 1 gives every slot the same height, height / visibleItems,
            // which the touch code relies on.
            addView(itemView, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taking every touch keeps the item views from consuming gestures.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mViewAdapter == null || mVisibleItems <= 0 || getHeight() == 0) {
            return super.onTouchEvent(event);
        }
        float itemHeight = (float) getHeight() / mVisibleItems;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mLastY = mDownY;
                mDragged = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Counts whole item heights only, truncated toward zero. mLastY moves by the steps
                // used, so the remainder carries over. Example: with items 40 px high, a drag 95
                // px down moves back two items and keeps 15 px.
                int steps = (int) ((event.getY() - mLastY) / itemHeight);
                if (steps != 0) {
                    // 向下拖动显示前面的项
                    setCurrentItem(mCurrentItem - steps);
                    mLastY += steps * itemHeight;
                    mDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragged && Math.abs(event.getY() - mDownY) < itemHeight / 2) {
                    // A short tap picks its slot relative to the centre slot. With 5 slots in 200
                    // px, a tap at y 130 is slot 3, one item after the current one.
                    int slot = (int) (event.getY() / itemHeight);
                    setCurrentItem(mCurrentItem + slot - mVisibleItems / 2);
                }
                break;
            default:
                break;
        }
        return true;
    }
}
