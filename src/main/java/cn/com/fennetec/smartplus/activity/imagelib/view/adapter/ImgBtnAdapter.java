/*
 * Backs a list of tab labels for an AdapterView and paints the row at the selected position with a
 * highlight colour pair, while every other row gets a white background and black text. The
 * selection lives only in mSelectPosition. setSelectPosition changes it without refreshing, so
 * rows change on the next getView pass. Each row's views are found once and cached in a ViewHolder
 * kept as the row's tag.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;

import java.util.ArrayList;
import java.util.List;

public class ImgBtnAdapter extends BaseAdapter {

    private Context                mContext;
    private LayoutInflater         mLayoutInflater;
    private List<String>           mListSubTabs;
    /**
     * Index of the highlighted row; -1 matches no position, so nothing is highlighted until a
     * selection is set.
     */
    private int                    mSelectPosition;

    public ImgBtnAdapter(Context context, List<String> menuList) {
        mContext = context;
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        mListSubTabs = null == menuList ? new ArrayList<String>() : menuList;
        mLayoutInflater = LayoutInflater.from(mContext);
        mSelectPosition = -1;
    }

    @Override
    public int getCount() {
        return mListSubTabs.size();
    }

    @Override
    public Object getItem(int position) {
        // The modulo wraps indexes past the end: with three labels, position 4 returns the label
        // at index 1.
        return mListSubTabs.get(position % mListSubTabs.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.imagelib_item_tabs_device, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mContent = (LinearLayout) convertView.findViewById(R.id.imagelib_tabs);
            viewHolder.mTextView = (TextView) convertView.findViewById(R.id.imagelib_tabs_str);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Recycled rows keep their old colours, so both branches below set the background and text
        // colour every time.
        viewHolder.mTextView.setText(mListSubTabs.get(position));
        if (mSelectPosition == position) {
            viewHolder.mContent.setBackgroundColor(mContext.getResources().getColor(R.color.imagelib_content));
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.rmac_notify));
        } else {
            viewHolder.mContent.setBackgroundColor(mContext.getResources().getColor(R.color.white));
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.black));
        }
        return convertView;
    }

    /**
     * Returns this so the call can be chained, for example
     * setSelectPosition(2).notifyDataSetChanged().
     */
    public ImgBtnAdapter setSelectPosition(int currentPrsition) {
        mSelectPosition = currentPrsition;
        return this;
    }
    public int getmSelectPosition() {
        return mSelectPosition;
    }
    public class ViewHolder {
        private LinearLayout mContent;
        private TextView mTextView;
        public LinearLayout getmContent() {
            return mContent;
        }
        public void setmContent(LinearLayout mContent) {
            this.mContent = mContent;
        }
        public TextView getmTextView() {
            return mTextView;
        }
        public void setmTextView(TextView mTextView) {
            this.mTextView = mTextView;
        }
    }
}
