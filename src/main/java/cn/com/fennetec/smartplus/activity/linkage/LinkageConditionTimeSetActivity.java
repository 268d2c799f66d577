/*
 * Lets the user edit the time condition of a linkage: a list of time strings and a set of
 * weekdays, taken from the first LinkageConditionTimeInfo passed in under INTENT_VALUE. Tapping
 * the weekday row opens SelectWeeksActivity (request 2). Tapping a list row or the add button
 * opens LinkageConditionTimeSelectActivity (request 8). onActivityResult folds both kinds of reply
 * into mWeeksList and mTimesList. save writes those lists back into the entry, appending a new
 * entry when none was passed, and returns the whole list as the result. onCreate calls findView
 * before initData and refefreshView because both of those touch the views.
 */
package cn.com.fennetec.smartplus.activity.linkage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.SelectWeeksActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class LinkageConditionTimeSetActivity extends TitleActivity{

	private LinearLayout mTimeLayout;
	private ListView mTimeListView;
	private TextView mWeekTime;
	
	/**
	 * Weekday numbers 1 to 7 as chosen; initData fills it in ascending order, while a reply from
	 * SelectWeeksActivity replaces it in the order received.
	 */
	private ArrayList<Integer> mWeeksList = new ArrayList<>();
	private ArrayList<String> mTimesList = new ArrayList<>();
	/**
	 * Entry list received from the caller and handed back from save; mTimeInfo is its first
	 * element, edited in place, or null when the list arrived empty.
	 */
	private ArrayList<LinkageConditionTimeInfo> mTimeInfoList;
	private LinkageConditionTimeInfo mTimeInfo;
	private TimeAdapter mTimeAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linkage_condition_time_set_layout);
		
		setTitle(R.string.str_time);
		setBackWhiteVisible();
		mTimeInfoList = getIntent().getParcelableArrayListExtra("INTENT_VALUE");
		if (mTimeInfoList == null) {
			mTimeInfoList = new ArrayList<LinkageConditionTimeInfo>();
		}
		if (mTimeInfoList.size() >= 1) {
			mTimeInfo = mTimeInfoList.get(0);
		}
		findView();
		setListener();
		initData();
		refefreshView();
	}
	
	private void findView(){
		mTimeLayout = (LinearLayout) findViewById(R.id.set_weeks_layout);
		mTimeListView = (ListView) findViewById(R.id.time_listview);
		mWeekTime = (TextView) findViewById(R.id.weeks);
	}
	
	private void setListener() {
		mTimeLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_ARRAY", mWeeksList);
				intent.setClass(LinkageConditionTimeSetActivity.this,
						SelectWeeksActivity.class);
				startActivityForResult(intent, 2);
			}
		});
		mTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				setTimeActivity(position);
			}
		});
		
		setRightButtonOnClickListener(R.drawable.btn_add_white, new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				setTimeActivity(-1);
			}
		});
	}
	
	/**
	 * A negative position means a new time is being added, so no current value is sent; otherwise
	 * the row's current string is sent for editing. The position travels along so the reply can
	 * say which row to replace.
	 */
	private void setTimeActivity(int positon){
		Intent intent = new Intent();
		intent.setClass(this, LinkageConditionTimeSelectActivity.class);
		intent.putExtra("INTENT_VALUE", positon < 0 ? null : mTimesList.get(positon));
		intent.putExtra("INTENT_POSITION", positon);
		startActivityForResult(intent, 8);
	}
	
	public void save(View view) {
		// Without at least one time and one weekday the screen stays open and no result is set.
		if (mTimesList.isEmpty() || mWeeksList.isEmpty()) {
			return;
		}
		// Appending a fresh entry means the returned list grows by one when the caller passed
		// none.
		if (mTimeInfo == null) {
			mTimeInfo = new LinkageConditionTimeInfo();
			mTimeInfoList.add(mTimeInfo);
		}
		
		// The selected times and weekdays overwrite whatever the entry held, and the time zone is
		// always written as 8 whatever it was before.
		mTimeInfo.setValidperiod(mTimesList);
		mTimeInfo.setWeekdays(weekListToStr());
		mTimeInfo.setTimezone(8);
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("INTENT_VALUE", mTimeInfoList);
		setResult(RESULT_OK, intent);
		back();
	}
	
	/**
	 * Concatenates the day numbers in list order with no separator, so the string depends on each
	 * day being a single digit.
	 */
	private String weekListToStr() {
		StringBuffer stringBuffer = new StringBuffer();
		for (Integer i : mWeeksList) {
			stringBuffer.append(i);
		}
		//{1,3,5,2,7}--->31527
		return stringBuffer.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if (requestCode == 2) {
				//1,2,3,4,5,6,7
				ArrayList<Integer> list = data.getIntegerArrayListExtra("INTENT_ARRAY");
				mWeeksList.clear();
				mWeeksList.addAll(list);
				refefreshView();
			}
			// This runs for either request code; a weekday reply carries no INTENT_VALUE, so
			// timeStr is null and the time list is left alone.
			String timeStr = data.getStringExtra("INTENT_VALUE");
			int position = data.getIntExtra("INTENT_POSITION", -1);
			if(timeStr != null){
				// Position -1, also the default when absent, appends; any other value replaces
				// that row, e.g. position 0 overwrites the first time.
				if (position < 0) {
					mTimesList.add(timeStr);
				}else{
					mTimesList.set(position, timeStr);
				}
				mTimeAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void initData(){
		// With no existing entry every weekday is preselected.
		String weekStr = "1234567";
		if(mTimeInfo != null){
			weekStr = mTimeInfo.getWeekdays();
			mTimesList.clear();
			mTimesList.addAll(mTimeInfo.getValidperiod());
		}
		//1,2,3,4
		weeksDateStrToList(weekStr);
		mTimeAdapter = new TimeAdapter(this, mTimesList);
		mTimeListView.setAdapter(mTimeAdapter);
	}
	
	private void refefreshView() {
		mWeekTime.setText(BLDateUtils.weeksDateString(this, mWeeksList));
	}
	
	/**
	 * Adds each digit found in the string in ascending order, so the order and repeats in the
	 * input do not matter: "5315" gives [1, 3, 5]. It only appends, so it relies on mWeeksList
	 * being empty, which holds on its single call from initData.
	 */
	private void weeksDateStrToList(String weekDayStr){
		if(weekDayStr.contains(String.valueOf(1))){
			mWeeksList.add(1);
		}
		
		if(weekDayStr.contains(String.valueOf(2))){
			mWeeksList.add(2);
		}
		
		if(weekDayStr.contains(String.valueOf(3))){
			mWeeksList.add(3);
		}
		
		if(weekDayStr.contains(String.valueOf(4))){
			mWeeksList.add(4);
		}
		
		if(weekDayStr.contains(String.valueOf(5))){
			mWeeksList.add(5);
		}
		
		if(weekDayStr.contains(String.valueOf(6))){
			mWeeksList.add(6);
		}
		
		if(weekDayStr.contains(String.valueOf(7))){
			mWeeksList.add(7);
		}
	}
	
	private class TimeAdapter extends ArrayAdapter<String>{

		public TimeAdapter(Context context, List<String> objects) {
			super(context, 0, 0, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.linkage_condition_time_item_layout, null);
				viewHolder.timeIndexView = (TextView) convertView.findViewById(R.id.time_index_view);
				viewHolder.mTimeView = (TextView) convertView.findViewById(R.id.time_view);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rows are labelled with the time title plus a 1-based index, so position 0 shows
			// suffix 1.
			viewHolder.timeIndexView.setText(getString(R.string.str_time)+(position+1));
			viewHolder.mTimeView.setText(getItem(position));
			return convertView;
		}
		
		private class ViewHolder{
			TextView timeIndexView;
			TextView mTimeView;
		}
}
	
}
