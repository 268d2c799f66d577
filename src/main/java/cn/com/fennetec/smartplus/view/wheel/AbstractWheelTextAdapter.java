/*
 * Supplies a wheel with item views built from subclass text and lets views observe when that text
 * changes. getItem reuses or creates a view and fills its TextView from getItemText. Observers
 * registered here are told through notifyDataChangedEvent, on which WheelView rebuilds its items.
 */
package cn.com.fennetec.smartplus.view.wheel;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 滚轮的文字项适配器：每项由itemResource布局生成（为0时直接使用TextView），
 * itemTextResource为其中显示文字的TextView（为0时整项即为TextView）
 */
public abstract class AbstractWheelTextAdapter {

    protected Context mContext;
    private LayoutInflater mInflater;
    private int mItemResourceId;
    private int mItemTextResourceId;
    private DataSetObservable mDataSetObservable = new DataSetObservable();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        mContext = context;
        mItemResourceId = itemResource;
        mItemTextResourceId = itemTextResource;
        mInflater = LayoutInflater.from(context);
    }

    public void setItemTextResource(int itemTextResourceId) {
        // Applies only to items made after the call.
        mItemTextResourceId = itemTextResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = cachedView;
        if (view == null) {
            // Inflated with the parent for layout parameters but not attached, since the caller
            // adds the view itself.
            view = mItemResourceId == 0 ? new TextView(mContext) : mInflater.inflate(mItemResourceId, parent, false);
        }
        TextView textView = (TextView) (mItemTextResourceId == 0 ? view : view.findViewById(mItemTextResourceId));
        // When the text view ID is not found, the view is returned without text.
        if (textView != null) {
            textView.setText(getItemText(index));
        }
        return view;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * 通知滚轮数据已改变，重新生成各项
     */
    protected void notifyDataChangedEvent() {
        mDataSetObservable.notifyChanged();
    }
}
