/*
 * Extends PtrFrameLayout with a built-in header that also listens to the frame's UI callbacks. The
 * header shows a spinner and status text and switches between the pull prompt and the release
 * prompt while the finger drags. When a refresh completes it stores the time in SharedPreferences
 * under a per-class key, so the next pull can show when the content was last refreshed.
 */
package cn.com.fennetec.smartplus.pull;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

/**
 * 带经典头部（状态文字、上次刷新时间、刷新时的进度圈）的下拉刷新布局
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {

    private ClassicHeader mPtrClassicHeader;

    public PtrClassicFrameLayout(Context context) {
        super(context);
        initViews();
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Every constructor installs the header before any layout children are inflated, so
        // PtrFrameLayout.onViewAdded sees it as the header and takes the later child as the
        // content.
        mPtrClassicHeader = new ClassicHeader(getContext());
        setHeaderView(mPtrClassicHeader);
        // Registering the same view as a UI handler is what drives its text and spinner from the
        // frame's state changes.
        addPtrUIHandler(mPtrClassicHeader);
    }

    /**
     * 上次刷新时间按该对象的类名分别记录
     */
    public void setLastUpdateTimeRelateObject(Object object) {
        // The time is keyed by class name, so all instances of one class, for example two screens
        // of the same Activity class, share one stored time. The object must be non-null.
        mPtrClassicHeader.setLastUpdateTimeKey(object.getClass().getName());
    }

    private static class ClassicHeader extends LinearLayout implements PtrUIHandler {
        private static final String SHARED_PREFERENCE_NAME = "ptr_classic_last_update";

        private TextView mTitleView;
        private TextView mLastUpdateView;
        private ProgressBar mProgressBar;
        private String mLastUpdateTimeKey;

        ClassicHeader(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            // Converts 12dp to pixels for the current screen density.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            setPadding(padding, padding, padding, padding);

            mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgressBar.setVisibility(GONE);
            addView(mProgressBar);

            LinearLayout textLayout = new LinearLayout(context);
            textLayout.setOrientation(VERTICAL);
            textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            textLayout.setPadding(padding, 0, 0, 0);
            mTitleView = new TextView(context);
            mLastUpdateView = new TextView(context);
            mLastUpdateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mLastUpdateView.setVisibility(GONE);
            textLayout.addView(mTitleView);
            textLayout.addView(mLastUpdateView);
            addView(textLayout);
        }

        void setLastUpdateTimeKey(String key) {
            mLastUpdateTimeKey = key;
        }

        private void showLastUpdateTime() {
            // Nothing is read when no key is set. -1 marks that no time is stored, and only a
            // positive time is shown.
            long time = mLastUpdateTimeKey == null ? -1 : getContext()
                    .getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).getLong(mLastUpdateTimeKey, -1);
            if (time > 0) {
                // The MM-dd HH:mm pattern leaves out the year and the seconds.
                mLastUpdateView.setText("Last update: " + DateFormat.format("MM-dd HH:mm", new Date(time)));
                mLastUpdateView.setVisibility(VISIBLE);
            } else {
                mLastUpdateView.setVisibility(GONE);
            }
        }

        @Override
        public void onUIReset(PtrFrameLayout frame) {
            mProgressBar.setVisibility(GONE);
            mTitleView.setText("Pull down to refresh");
        }

        @Override
        public void onUIRefreshPrepare(PtrFrameLayout frame) {
            mProgressBar.setVisibility(GONE);
            mTitleView.setText("Pull down to refresh");
            // The last-update line is refreshed only when a new pull starts, so it shows the time
            // stored by the previous completion.
            showLastUpdateTime();
        }

        @Override
        public void onUIRefreshBegin(PtrFrameLayout frame) {
            mProgressBar.setVisibility(VISIBLE);
            mTitleView.setText("Refreshing...");
        }

        @Override
        public void onUIRefreshComplete(PtrFrameLayout frame) {
            mProgressBar.setVisibility(GONE);
            mTitleView.setText("Refresh complete");
            // The time is written only when a key was set, and apply() saves it asynchronously
            // without blocking the UI thread.
            if (mLastUpdateTimeKey != null) {
                SharedPreferences.Editor editor = getContext()
                        .getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
                editor.putLong(mLastUpdateTimeKey, System.currentTimeMillis());
                editor.apply();
            }
        }

        @Override
        public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
            // The title changes only while the finger is still down in the PREPARE state; during
            // loading or a snap-back it keeps the text the other callbacks set.
            if (status == PTR_STATUS_PREPARE && isUnderTouch) {
                mTitleView.setText(ptrIndicator.isOverOffsetToRefresh() ? "Release to refresh" : "Pull down to refresh");
            }
        }
    }
}
