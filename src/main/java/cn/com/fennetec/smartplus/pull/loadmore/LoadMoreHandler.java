/*
 * Single callback whose only argument is the LoadMoreContainer.
 */
package cn.com.fennetec.smartplus.pull.loadmore;

public interface LoadMoreHandler {

	public void onLoadMore(LoadMoreContainer loadMoreContainer);
}
