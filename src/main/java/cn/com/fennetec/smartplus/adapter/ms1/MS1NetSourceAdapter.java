/*
 * Binds a list of MS1NetRadioInfo entries to rows of a shared source-item layout for an
 * AdapterView. The list is held by reference, so changes the caller makes to it show up on the
 * next getView after the view is refreshed. Each row shows a channel name picked by the isZH flag.
 * Each bind also clears the bind drawable, hides the icon, and drops the divider on the last row.
 */
package cn.com.fennetec.smartplus.adapter.ms1;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.data.MS1NetRadioInfo;

import java.util.List;

public class MS1NetSourceAdapter extends BaseAdapter {

    private List<MS1NetRadioInfo> mNetSourceList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Read once in the constructor, so a later change in what BLCommonUtils.isZh returns is not
     * seen until a new adapter is built.
     */
    private boolean isZH = true;

    public MS1NetSourceAdapter(Context context, List<MS1NetRadioInfo> listName) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mNetSourceList = listName;
        isZH = BLCommonUtils.isZh(mContext);
    }

    @Override
    public int getCount() {
        return mNetSourceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mNetSourceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Rows are recycled, so the holder stored with setTag saves the four findViewById lookups
        // when a row is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.ms1_bind_soure_item_layout, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.source_name);
            viewHolder.bindName = (TextView) convertView.findViewById(R.id.bind_value);
            viewHolder.bindIcon = (TextView) convertView.findViewById(R.id.source_icon);
            viewHolder.lineView = convertView.findViewById(R.id.line_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The getChannelEnName value is used only when isZH is false and that value is non-empty.
        // An empty or null value falls back to getChannelName.
        if(!isZH && !TextUtils.isEmpty(mNetSourceList.get(position).getChannelEnName())){
            viewHolder.name.setText(mNetSourceList.get(position).getChannelEnName());
        } else {
            viewHolder.name.setText(mNetSourceList.get(position).getChannelName());
        }


        // Reset on every bind because a recycled row may still carry a drawable or a visible icon
        // from another use of this layout.
        viewHolder.bindName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        viewHolder.bindIcon.setVisibility(View.INVISIBLE);
        // With five items, only position 4 hides the divider. The else branch restores the divider
        // when that row is recycled for an earlier position.
        if (position == getCount() - 1) {
            viewHolder.lineView.setVisibility(View.GONE);
        } else {
            viewHolder.lineView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView bindName;
        TextView bindIcon;
        View lineView;
    }

}
