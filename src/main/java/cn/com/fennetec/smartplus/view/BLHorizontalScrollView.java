/*
 * onLayout compares the first child's width with the width seen on the previous pass. Only when it
 * has changed does it test whether the content is wider than the visible width, which is capped by
 * the width set through setParentWhidth when that is positive.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The horizontal scroller around the energy graphs. When its content (re)lays out wider than the
 * parent width, it shows the content's right end, where the newest values are.
 */
public class BLHorizontalScrollView extends HorizontalScrollView {

    private int mParentWidth;
    /**
     * Starts at 0, so the first layout with any content counts as a change.
     */
    private int mLastContentWidth;

    public BLHorizontalScrollView(Context context) {
        super(context);
    }

    public BLHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentWhidth(int width) {
        mParentWidth = width;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int contentWidth = getChildCount() > 0 ? getChildAt(0).getWidth() : 0;
        // An unchanged width causes no scroll, so where the user scrolled is kept across ordinary
        // relayouts.
        if (contentWidth != mLastContentWidth) {
            mLastContentWidth = contentWidth;
            int visible = mParentWidth > 0 ? Math.min(mParentWidth, getWidth()) : getWidth();
            if (contentWidth > visible) {
                // Example: content 1200 px wide in a 400 px view scrolls to x = 800, which shows
                // 800 to 1200.
                scrollTo(contentWidth - getWidth(), 0);
            }
        }
    }
}
