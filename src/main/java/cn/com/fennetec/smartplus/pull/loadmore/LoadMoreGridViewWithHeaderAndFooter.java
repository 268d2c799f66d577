/*
 * A GridView subclass that adds no behaviour of its own: each of its three constructors passes its
 * arguments straight to the matching GridView constructor, so it measures, lays out, scrolls and
 * recycles exactly as GridView does.
 */
package cn.com.fennetec.smartplus.pull.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在LoadMoreGridViewContainer中的GridView，加载更多的底部由容器显示在其下方
 */
public class LoadMoreGridViewWithHeaderAndFooter extends GridView {

    public LoadMoreGridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public LoadMoreGridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreGridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
