/*
 * Renders each linkage rule as a list row showing its name and the scene names it runs. For rule
 * type 1 the row also shows its trigger events, property conditions and time window, parsed from a
 * JSON field. getView reuses rows through a tagged ViewHolder and clears the event, condition and
 * time views before showing a rule, because a recycled row may still hold another rule's text.
 * showTypeCharacteristicView parses the characteristic JSON and builds the event, condition and
 * time strings. getSceneName turns module ids into names and caches each name found in the
 * database in moduleNameMap for later rows.
 */
package cn.com.fennetec.smartplus.adapter.linkage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageTriggerAttributeInfo;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class LinkageAdapter extends ArrayAdapter<LinkageInfo> {
	
	private LayoutInflater mInflater;
	
	private DatabaseHelper mHelper;
	
	private Context mContext;
	
	/**
	 * Cache from module id to name, shared by all rows. Ids whose lookup finds no row are not
	 * stored, so they are queried again each time.
	 */
	private HashMap<String, String> moduleNameMap = new HashMap<String, String>();

	public LinkageAdapter(Context context, DatabaseHelper mHeleper, List<LinkageInfo> objects) {
		super(context, 0, 0, objects);
		this.mContext = context;
		this.mHelper = mHeleper;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder =  null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.linkage_item_layout, null, false);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_event = (TextView) convertView.findViewById(R.id.tv_event);
			viewHolder.tv_condition = (TextView) convertView.findViewById(R.id.tv_condition_attri);
			viewHolder.tv_action = (TextView) convertView.findViewById(R.id.tv_action);
			viewHolder.conditionTimeLayout = (LinearLayout) convertView.findViewById(R.id.condition_time_layout);
			viewHolder.conditionTimeView = (TextView) convertView.findViewById(R.id.time_view);
			viewHolder.conditionWeekView = (TextView) convertView.findViewById(R.id.week_view);
			
			// The holder is stored on the row view so that a recycled convertView gets its child
			// views back without calling findViewById.
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		LinkageInfo linkageInfo = getItem(position);
		viewHolder.tv_name.setText(linkageInfo.getRulename());
		viewHolder.tv_action.setText(getSceneName(linkageInfo.getModuleid()));
		
		//显示事件 + 状态
		viewHolder.tv_event.setText("");
		viewHolder.tv_condition.setText("");
		viewHolder.conditionTimeLayout.setVisibility(View.GONE);
		if( linkageInfo.getRuletype() == 0 ) {
			
		}else if( linkageInfo.getRuletype() == 1) {
			showTypeCharacteristicView(viewHolder, linkageInfo);
		}else if( linkageInfo.getRuletype() == 2) {
			
		}
		
		return convertView;
	}
	
	private void showTypeCharacteristicView(ViewHolder viewHolder, LinkageInfo linkageInfo) {
		
		// With no characteristic JSON, the cleared event and condition views stay empty.
		if(linkageInfo.getCharacteristicinfo() == null) return;
		
		LinkageTriggerAttributeInfo attributeInfo = null;
		
		try {
			// A parse failure is swallowed and leaves attributeInfo null, so the row keeps its
			// cleared views.
			attributeInfo = JSON.parseObject(linkageInfo.getCharacteristicinfo(), LinkageTriggerAttributeInfo.class);
		}catch (Exception e) { }
		
		if( attributeInfo !=null ) {
			StringBuffer triggerStr = new StringBuffer();
			for(LinkageDevPropertyInfo info: attributeInfo.getEvents()) {
				triggerStr.append( info.getString(mContext) );
				triggerStr.append(" ");
			}
			viewHolder.tv_event.setText(triggerStr.toString());
			
			//条件都为空的情况
			if(attributeInfo.getConditionsinfo().getProperty().isEmpty() &&
					attributeInfo.getConditionsinfo().getDatetime() == null) {
				viewHolder.conditionTimeLayout.setVisibility(View.GONE);
				
				viewHolder.tv_condition.setVisibility(View.VISIBLE);
				viewHolder.tv_condition.setText(mContext.getString(R.string.str_condition_null));
			}else {
				StringBuffer showConditionStr = new StringBuffer();
				if( !attributeInfo.getConditionsinfo().getProperty().isEmpty() ) {
					for( LinkageDevPropertyInfo info: attributeInfo.getConditionsinfo().getProperty()) {
						showConditionStr.append( info.getString(mContext) );
						showConditionStr.append(" ");
					}
					viewHolder.tv_condition.setVisibility(View.VISIBLE);
					viewHolder.tv_condition.setText( showConditionStr.toString() );
				}else {
					viewHolder.tv_condition.setVisibility(View.GONE);
				}
				
				// Only the first datetime entry is shown, even when there are more.
				if( attributeInfo.getConditionsinfo().getDatetime() != null &&
						attributeInfo.getConditionsinfo().getDatetime().size() >= 1 ) {
					StringBuffer timeBuffer = new StringBuffer();
					LinkageConditionTimeInfo conditionTimeInfo = attributeInfo.getConditionsinfo().getDatetime().get(0);
					for(int i=0; i < conditionTimeInfo.getValidperiod().size(); i++) {
						// Each period is split on '-' and both halves are cut to their first five
						// characters. For example, 08:00:00-18:30:00 becomes 08:00-18:30, and
						// periods are joined with commas.
						String [] time = conditionTimeInfo.getValidperiod().get(i).split("-");
						String startTime = time[0].substring(0, 5);
						String endTime = time[1].substring(0, 5);
						timeBuffer.append(startTime);
						timeBuffer.append("-");
						timeBuffer.append(endTime);
						
						if( i < conditionTimeInfo.getValidperiod().size() - 1  ) {
							timeBuffer.append(",");
						}
					}
					viewHolder.conditionTimeView.setText(timeBuffer.toString());
					viewHolder.conditionWeekView.setText(BLDateUtils.weeksDateString(mContext, conditionTimeInfo.getWeekdays())); 
					viewHolder.conditionTimeLayout.setVisibility(View.VISIBLE);
				}else {
					viewHolder.conditionTimeLayout.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private String getSceneName(List<String> moduleIdList) {
		String name = "";
		StringBuffer nameBuffer = new StringBuffer();
		// lastIndex stops the separator after the final name. For ids [a, b, c] the result is
		// nameA，nameB，nameC, with no trailing mark.
		int lastIndex = moduleIdList.size() - 1;
		for(int i=0; i < moduleIdList.size(); i++) {
			String moduleIdString = moduleIdList.get(i);			
			name = moduleNameMap.get(moduleIdString);
			if( TextUtils.isEmpty(name) ) {
				try {
					// On a cache miss the name is read from the module table by id and cached only
					// when a row exists. An SQLException is printed, and the loop goes on with the
					// next id.
					BLModuleInfoDao mModuleInfoDao = new BLModuleInfoDao(mHelper);
					BLModuleInfo moduleInfo = mModuleInfoDao.queryForId(moduleIdString);
					if( moduleInfo != null ) {
						name = moduleInfo.getName();
						moduleNameMap.put(moduleIdString, name);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
			nameBuffer.append(name);
			if(i < lastIndex) {
				// The separator here is a full-width comma, unlike the ASCII comma used between
				// time periods.
				nameBuffer.append("，");
			}
		}
		
		return nameBuffer.toString();
	}
	
	/**
	 * Being static, the holder keeps no reference to the adapter. Its fields are package-private
	 * and are filled once, when a row is inflated.
	 */
	public static class ViewHolder{
		TextView tv_name;
		TextView tv_event;
		TextView tv_condition;
		TextView tv_action;
		LinearLayout conditionTimeLayout;
		TextView conditionTimeView;
		TextView conditionWeekView;
	}

}
