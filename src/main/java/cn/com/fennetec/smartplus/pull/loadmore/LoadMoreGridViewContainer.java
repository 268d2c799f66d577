/*
 * Watches the first AbsListView child through its own scroll listener. When the last row comes
 * into view, it asks the LoadMoreHandler for the next page, guarded by flags for loading, more
 * data, an empty list and an error. The footer below the list shows the state through a
 * LoadMoreUIHandler. A click on the footer retries after an error or loads the next page in manual
 * mode.
 */
package cn.com.fennetec.smartplus.pull.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 加载更多容器：包含一个列表（布局中的AbsListView子View），其下方为加载更多的底部View。
 * 列表滚动到底部且还有更多数据时调用LoadMoreHandler.onLoadMore，调用方加载完后调用loadMoreFinish。
 * 首页数据由下拉刷新加载，第一次loadMoreFinish之前不会加载更多。
 */
public class LoadMoreGridViewContainer extends LinearLayout implements LoadMoreContainer {

    private AbsListView mAbsListView;
    private AbsListView.OnScrollListener mOnScrollListener;
    private View mFooterView;
    private LoadMoreUIHandler mLoadMoreUIHandler;
    private LoadMoreHandler mLoadMoreHandler;

    private boolean mIsLoading = false;
    private boolean mHasMore = false;
    private boolean mListEmpty = true;
    private boolean mLoadError = false;
    private boolean mAutoLoadMore = true;
    private boolean mShowLoadingForFirstPage = false;

    public LoadMoreGridViewContainer(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public LoadMoreGridViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof AbsListView && mAbsListView == null) {
            mAbsListView = (AbsListView) child;
            // 列表占满底部View以外的空间
            child.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            // The container takes the list's scroll listener slot. Callers should register their
            // own with setOnScrollListener on the container, because setting one on the list would
            // replace this one and stop load-more.
            mAbsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScrollStateChanged(view, scrollState);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                    }
                    // This fires on every scroll callback while the last row is visible, for
                    // example first 10, 6 visible, 16 total. An empty list never counts. The
                    // guards in tryToPerformLoadMore absorb the repeats.
                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        onReachBottom();
                    }
                }
            });
        }
    }

    /**
     * 使用默认的文字底部
     */
    public void useDefaultFooter() {
        DefaultFooterView footerView = new DefaultFooterView(getContext());
        // The same view serves as the footer and the UI handler, so its text follows the load
        // state.
        setLoadMoreView(footerView);
        setLoadMoreUIHandler(footerView);
    }

    private void onReachBottom() {
        // After an error, reaching the bottom does nothing; only a footer click clears the error
        // and retries.
        if (mLoadError) {
            return;
        }
        if (mAutoLoadMore) {
            tryToPerformLoadMore();
        } else if (mHasMore && mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onWaitToLoadMore(this);
        }
    }

    private void tryToPerformLoadMore() {
        // Skips while a load is running, when no more data was reported, or when the last report
        // was an empty result, unless setShowLoadingForFirstPage(true) was called. For example,
        // loadMoreFinish(true, true) then blocks loading by default.
        if (mIsLoading || !mHasMore || (mListEmpty && !mShowLoadingForFirstPage)) {
            return;
        }
        mIsLoading = true;
        // mIsLoading is set before the handler is called, so scroll callbacks during its work
        // cannot start a second load.
        mLoadError = false;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoading(this);
        }
        if (mLoadMoreHandler != null) {
            mLoadMoreHandler.onLoadMore(this);
        }
    }

    @Override
    public void loadMoreFinish(boolean emptyResult, boolean hasMore) {
        mLoadError = false;
        // Clearing mIsLoading here is what allows the next load, so every onLoadMore must end in
        // loadMoreFinish or loadMoreError.
        mListEmpty = emptyResult;
        mIsLoading = false;
        mHasMore = hasMore;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadFinish(this, emptyResult, hasMore);
        }
    }

    @Override
    public void loadMoreError(int errorCode, String errorMessage) {
        mIsLoading = false;
        // mHasMore and mListEmpty keep their previous values, so a retry passes the same guards as
        // the failed attempt.
        mLoadError = true;
        if (mLoadMoreUIHandler != null) {
            mLoadMoreUIHandler.onLoadError(this, errorCode, errorMessage);
        }
    }

    @Override
    public void setLoadMoreView(View loadMoreView) {
        if (mFooterView != null) {
            // The old footer is removed first, and the new one is appended as the last child, so
            // it sits below the list.
            removeView(mFooterView);
        }
        mFooterView = loadMoreView;
        // 点击底部：加载出错后重试，或在非自动加载时加载下一页
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the error first lets the click retry after a failure. This listener
                // replaces any click listener already on the footer view.
                mLoadError = false;
                tryToPerformLoadMore();
            }
        });
        addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setLoadMoreUIHandler(LoadMoreUIHandler loadMoreUIHandler) {
        mLoadMoreUIHandler = loadMoreUIHandler;
    }

    @Override
    public void setLoadMoreHandler(LoadMoreHandler loadMoreHandler) {
        mLoadMoreHandler = loadMoreHandler;
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public void setAutoLoadMore(boolean enable) {
        mAutoLoadMore = enable;
    }

    @Override
    public void setShowLoadingForFirstPage(boolean enable) {
        mShowLoadingForFirstPage = enable;
    }

    private static class DefaultFooterView extends TextView implements LoadMoreUIHandler {

        DefaultFooterView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
            // The footer stays hidden until the first state change, so none shows before any load.
            setVisibility(GONE);
        }

        @Override
        public void onLoading(LoadMoreContainer container) {
            setVisibility(VISIBLE);
            setText("Loading...");
        }

        @Override
        public void onLoadFinish(LoadMoreContainer container, boolean emptyResult, boolean hasMore) {
            // When more data remains the footer hides; in manual mode, the next time the bottom is
            // reached it shows the click prompt again.
            if (hasMore) {
                setVisibility(GONE);
            } else {
                setVisibility(VISIBLE);
                setText(emptyResult ? "No data" : "No more data");
            }
        }

        @Override
        public void onWaitToLoadMore(LoadMoreContainer container) {
            setVisibility(VISIBLE);
            setText("Click to load more");
        }

        @Override
        public void onLoadError(LoadMoreContainer container, int errorCode, String errorMessage) {
            setVisibility(VISIBLE);
            setText(errorMessage == null ? "Load failed, click to retry" : errorMessage);
        }
    }
}
