/*
 * Four callbacks, each given the container; the finish callback also gets the empty and has-more
 * flags, and the error callback a code and message.
 */
package cn.com.fennetec.smartplus.pull.loadmore;

public interface LoadMoreUIHandler {

	public void onLoading(LoadMoreContainer container);

	public void onLoadFinish(LoadMoreContainer container, boolean emptyResult, boolean hasMore);

	public void onWaitToLoadMore(LoadMoreContainer container);

	public void onLoadError(LoadMoreContainer container, int errorCode, String errorMessage);
}
