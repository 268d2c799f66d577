/*
 * Contract for an object that takes a load-more view, a UI handler, a load handler and a scroll
 * listener. It switches automatic loading and first-page loading on or off, and is told when a
 * load finished or failed.
 */
package cn.com.fennetec.smartplus.pull.loadmore;

import android.view.View;
import android.widget.AbsListView;

public interface LoadMoreContainer {

	public void loadMoreFinish(boolean emptyResult, boolean hasMore);

	public void loadMoreError(int errorCode, String errorMessage);

	public void setLoadMoreView(View loadMoreView);

	public void setLoadMoreUIHandler(LoadMoreUIHandler loadMoreUIHandler);

	public void setLoadMoreHandler(LoadMoreHandler loadMoreHandler);

	public void setOnScrollListener(AbsListView.OnScrollListener listener);

	public void setAutoLoadMore(boolean enable);

    public void setShowLoadingForFirstPage(boolean enable);
}
