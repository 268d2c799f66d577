/*
 * Routes BaseAdapter.getView to the abstract getCoverFlowItem, so a subclass supplies every item
 * view through that one method and receives the view to recycle.
 */
package cn.com.fennetec.smartplus.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter for FancyCoverFlow: subclasses build each item in getCoverFlowItem, which receives the
 * view to reuse (or null).
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCoverFlowItem(position, convertView, parent);
    }

    public abstract View getCoverFlowItem(int position, View reuseableView, ViewGroup parent);
}
