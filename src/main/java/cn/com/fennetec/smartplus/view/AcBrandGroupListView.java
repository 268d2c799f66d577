/*
 * Adds a three-argument click listener on top of GroupListView: the overridden onGroupItemClick
 * first runs the base handling, then passes the same view, group and position to the listener when
 * one is set.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Grouped list of air conditioner, TV and set-top box brands or channels; clicks report the group and the position in it (-1 for a group title).
 */
public class AcBrandGroupListView extends GroupListView {

    public interface OnItemClickListener {
        void onItemClick(View view, int group, int position);
    }

    /**
     * Holds one listener at a time; setting a new one replaces it, and null stops the reports.
     */
    private OnItemClickListener mOnBrandClickListener;

    public AcBrandGroupListView(Context context) {
        super(context);
    }

    public AcBrandGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnBrandClickListener = listener;
    }

    @Override
    protected void onGroupItemClick(View view, int group, int position) {
        // The base handling runs first, so whatever GroupListView does on a click is already done
        // when the listener is called.
        super.onGroupItemClick(view, group, position);
        if (mOnBrandClickListener != null) {
            mOnBrandClickListener.onItemClick(view, group, position);
        }
    }
}
