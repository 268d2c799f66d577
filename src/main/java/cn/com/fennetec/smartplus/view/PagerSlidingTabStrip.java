/*
 * Keeps three pieces of state in step with the ViewPager. mCurrentPosition and
 * mCurrentPositionOffset place the underline while pages slide, and mSelectedPosition picks the
 * tab drawn in the select colour. setViewPager installs PageListener, which updates that state,
 * scrolls the strip and then forwards every event to the delegate. notifyDataSetChanged builds one
 * TextView per page title, so it must run again whenever the adapter's pages change.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs for a ViewPager, one per page title, with an underline that follows the
 * pager. Tapping a tab shows its page; the selected tab is drawn in the select colour and kept in
 * view.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout mTabsContainer;
    private ViewPager mPager;
    /**
     * setViewPager replaces the pager's own listener, so other code gets page events only through
     * this delegate.
     */
    private ViewPager.OnPageChangeListener mDelegatePageListener;

    private int mCurrentPosition;
    private float mCurrentPositionOffset;
    private int mSelectedPosition;

    private int mTextColor = 0xFF666666;
    private int mTextSelectColor = 0xFF000000;
    private int mTextSize = 14;
    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mIndicatorHeight;
    private final int mTabPadding;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport stretches the tab row to the strip width when there are few tabs.
        // setWillNotDraw(false) is needed because a scroll view skips onDraw by default, and the
        // underline is drawn there.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (2 * density);
        mTabPadding = (int) (16 * density);
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // The adapter must be set first; without one, notifyDataSetChanged leaves the strip empty.
        pager.setOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    /** Receives the pager's page events after the strip has handled them. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    /** Rebuilds the tabs from the pager adapter's page titles. */
    public void notifyDataSetChanged() {
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied to a final local so that each click handler keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(position);
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Tabs are rebuilt with the underline resting under the pager's current page.
        mCurrentPosition = mPager.getCurrentItem();
        mSelectedPosition = mCurrentPosition;
        mCurrentPositionOffset = 0;
        updateTabStyles();
    }

    /** Shows the page at position and selects its tab. */
    public void setCurrentItem(int position) {
        // State is set directly, so the tab shows as selected even without a pager or before any
        // page callback arrives.
        if (mPager != null) {
            mPager.setCurrentItem(position);
        }
        mSelectedPosition = position;
        mCurrentPosition = position;
        mCurrentPositionOffset = 0;
        updateTabStyles();
        scrollToChild(position, 0);
    }

    public void setTextColor(int color) {
        mTextColor = color;
        updateTabStyles();
    }

    public void setTextSelectColor(int color) {
        mTextSelectColor = color;
        updateTabStyles();
    }

    /** Tab text size in sp. */
    public void setTextSize(int size) {
        mTextSize = size;
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            tab.setTextColor(i == mSelectedPosition ? mTextSelectColor : mTextColor);
        }
        invalidate();
    }

    private void scrollToChild(int position, int offset) {
        // scrollTo subtracts half the spare width: a 400 px strip and a tab at left 500, width
        // 100, scroll to 350, leaving the tab at 150-250. HorizontalScrollView clamps the value,
        // so the first and last tabs stay at the ends.
        View tab = mTabsContainer.getChildAt(position);
        if (tab != null) {
            // Keeps the selected tab roughly centred.
            scrollTo(tab.getLeft() + offset - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is already shifted by the scroll, so tab coordinates can be used directly and
        // the underline moves with the tabs.
        View tab = mTabsContainer.getChildAt(mCurrentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = mTabsContainer.getChildAt(mCurrentPosition + 1);
        // Between pages the underline blends from the current tab to the next: a tab at 200-300,
        // the next at 300-420 and an offset of 0.5 give 250-360.
        if (next != null && mCurrentPositionOffset > 0f) {
            left += (next.getLeft() - left) * mCurrentPositionOffset;
            right += (next.getRight() - right) * mCurrentPositionOffset;
        }
        mIndicatorPaint.setColor(mTextSelectColor);
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left page of the pair being shown, and positionOffset runs from 0 to
            // 1 toward the next page; the strip scrolls by the same fraction of the tab's width.
            mCurrentPosition = position;
            mCurrentPositionOffset = positionOffset;
            View tab = mTabsContainer.getChildAt(position);
            scrollToChild(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
            invalidate();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only the colours change here; the underline follows the scroll callbacks.
            mSelectedPosition = position;
            updateTabStyles();
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling settles, the offset is snapped to 0 so the underline rests exactly
            // under the current tab.
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                mCurrentPosition = mPager.getCurrentItem();
                mCurrentPositionOffset = 0;
                scrollToChild(mCurrentPosition, 0);
                invalidate();
            }
            if (mDelegatePageListener != null) {
                mDelegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
