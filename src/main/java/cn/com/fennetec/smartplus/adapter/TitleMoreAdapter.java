/*
 * Base adapter for the title bar menu that owns inflation and view reuse. Subclasses give the row
 * count through getItemCount and fill each row through getView(position, holder). The holder is
 * made with a new row and kept in its tag, so recycled rows skip the findViewById lookups.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;

/**
 * 标题栏“更多”菜单的列表适配器：每行为图标加文字（title_more_item_layout），
 * 行数和每行内容由子类通过TitleMoreAdapterInterfacer提供
 */
public abstract class TitleMoreAdapter extends BaseAdapter implements TitleMoreAdapterInterfacer {

    /**
     * Protected so that subclasses can reach it when filling rows.
     */
    protected Context mContext;
    private LayoutInflater mInflater;

    public TitleMoreAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object getItem(int position) {
        // Rows have no item object, so callers must work from the position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TitleViewHolder viewHolder;
        // A new row is inflated when there is none to recycle; a recycled row brings its holder
        // back from its tag.
        if (convertView == null) {
            viewHolder = new TitleViewHolder();
            convertView = mInflater.inflate(R.layout.title_more_item_layout, parent, false);
            viewHolder.moreIconView = (ImageView) convertView.findViewById(R.id.more_icon_view);
            viewHolder.moreTextView = (TextView) convertView.findViewById(R.id.more_textview);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TitleViewHolder) convertView.getTag();
        }
        // Called on both paths, so a subclass must set every field of the holder each time, or a
        // recycled row keeps its old icon or text.
        getView(position, viewHolder);
        return convertView;
    }

    public static class TitleViewHolder {
        public ImageView moreIconView;
        public TextView moreTextView;
    }
}
