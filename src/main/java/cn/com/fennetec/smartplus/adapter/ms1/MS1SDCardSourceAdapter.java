/*
 * Shows each MS1SDInfo entry of a list as a row of the same source-item layout, labelled by the
 * last segment of its path. Rows are recycled through a view holder. Each bind clears the bind
 * drawable, hides the icon, and hides the divider only under the last row.
 */
package cn.com.fennetec.smartplus.adapter.ms1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.http.data.MS1SDInfo;

import java.util.List;

public class MS1SDCardSourceAdapter extends BaseAdapter{

	private List<MS1SDInfo> mSDCardPathList;
	private LayoutInflater mInflater;
	private Context mContext;
	
	public MS1SDCardSourceAdapter(Context context, List<MS1SDInfo> listName) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mSDCardPathList = listName;
	}
	
	@Override
	public int getCount() {
		return mSDCardPathList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSDCardPathList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if(convertView == null) {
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
		// The label is the text after the last '/'. "/storage/sd1" gives "sd1". A path with no '/'
		// gives lastIndexOf -1, so the index is 0 and the whole path is shown. A path ending in
		// '/' gives an empty label.
		viewHolder.name.setText(mSDCardPathList.get(position).getPath().substring
				(mSDCardPathList.get(position).getPath().lastIndexOf("/")+1));
		viewHolder.bindName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		viewHolder.bindIcon.setVisibility(View.INVISIBLE);
		// The else branch puts the divider back on a recycled row that last showed the final item,
		// since visibility persists across reuse.
		if(position == getCount() - 1) {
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
