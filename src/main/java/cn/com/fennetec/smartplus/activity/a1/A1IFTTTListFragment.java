/*
 * Lists the trigger rules stored on the A1 device and lets the user delete them. On creation it
 * puts the pull-to-refresh view into its refreshing state, and a refresh begin starts
 * GetIFTTTListTask. That task sends the getIFTTT command by passthrough and, on success, refills
 * the host activity's shared mIftttList. IFTTTAdapter reads that same list to build each row: a
 * sentence from sensor type, trigger direction, threshold and item name; the target device's
 * module icon from the local database; and an optional time window converted from device time to
 * phone time. A long press asks for confirmation and then runs DeleteIFTTTTask, which deletes the
 * rule on the device by its index and then removes it from the shared list.
 */
package cn.com.fennetec.smartplus.activity.a1;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTTResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.data.BLModuleType;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.List;

/**
 * <p>A1</p>  
 * <p>Title: A1 IFTT list Fragment</p>  
 * <p>Description: </p>  
 */
public class A1IFTTTListFragment extends BaseFragment {
	private BLNetWorkDataParser mNetWorkDataParser;
	private A1HomeActivity mA1HomeActivty;
	
	private PtrClassicFrameLayout mBLPullToRefreshView;
	private ListView mIftttListView;
	private IFTTTAdapter mIFTTTAdapter;
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.a1_ifttt_list_layout, container, false);
		//obtain a1 activity
		mA1HomeActivty = (A1HomeActivity)getActivity();
		mNetWorkDataParser = BLNetWorkDataParser.getInstace();
		
		findView(view);
		setListener();
		
		// The adapter is assigned two lines later. This is fine because the task's onPostExecute,
		// which uses mIFTTTAdapter, runs on the main thread only after this method returns.
		mBLPullToRefreshView.setRefreshing();
		
		mIFTTTAdapter = new IFTTTAdapter(getActivity());
		mIftttListView.setAdapter(mIFTTTAdapter);
		
		return view;
	}
	
	private void findView(View view) {
		mBLPullToRefreshView = (PtrClassicFrameLayout)view.findViewById(R.id.pull_refresh_view);
		mIftttListView = (ListView)view.findViewById(R.id.ifttt_listview);
	}
	
	private void setListener() {
		//setting load time
		mBLPullToRefreshView.setLastUpdateTimeRelateObject(this);
		//refresh
		mBLPullToRefreshView.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Each pull starts a new task on the application's shared executor.
				new GetIFTTTListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Whether a pull may start is left to PtrDefaultHandler, with the list view passed
				// as the content.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mIftttListView, header);
			}
		});
		//Set long click listener
		mIftttListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				deleteIftttInfoAlert(position);
				// Returning true consumes the long press, so no click event follows it.
				return true;
			}
		});
		//single click listener
		mIftttListView.setOnItemClickListener(new OnSingleItemClickListener() {
			@Override
			public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	/**
	 * Delete IFTTT confirm dialog
	 * 
	 */
	private void deleteIftttInfoAlert(final int position) {
		BLAlert.showDilog(getActivity(), R.string.str_common_hint, 
				R.string.str_settings_place_confirm_delete_member,
				R.string.str_common_sure, R.string.str_common_cancel,
				new BLDialogOnClickListener() {
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						
						// The rule is looked up by the long-pressed position only when the user
						// confirms.
						new DeleteIFTTTTask().execute(mA1HomeActivty.mIftttList.get(position));
					}
				});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws from the shared list, which may have changed while the fragment was paused.
		mIFTTTAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reads the host's mIftttList directly instead of keeping its own copy, so every change to
	 * that list must be followed by notifyDataSetChanged.
	 */
	class IFTTTAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private String[] lights;
		private String[] airs;
		private String[] voise;
		private String[] mWeeksDay;
		private String[] mEairSensorNamList;
		private BLImageLoaderUtils mImageLoaderUtils;

		private BLModuleInfoDao moduleInfoDao;
		private BLDeviceInfoDao deviceInfoDao;

		public IFTTTAdapter(Context context) {
			mInflater =  LayoutInflater.from(context);
			
			// These arrays turn threshold codes into labels: lights for sensor type 2, airs for
			// type 3 and voise for type 4.
			lights = getResources().getStringArray(R.array.light_array);
			airs = getResources().getStringArray(R.array.air_array);
			voise = getResources().getStringArray(R.array.voice_array);

			mWeeksDay = getResources().getStringArray(R.array.week_array);
			mEairSensorNamList = getResources().getStringArray(R.array.eair_sensor_array);
			
			mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
			// If creating a DAO throws, its field stays null; the icon lookup in getView then
			// throws inside its own try, and the row gets no device icon.
			try {
				moduleInfoDao = new BLModuleInfoDao(getHelper());
				deviceInfoDao = new BLDeviceInfoDao(getHelper());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public int getCount() {
			return mA1HomeActivty.mIftttList.size();
		}

		@Override
		public A1IFTTT getItem(int position) {
			return mA1HomeActivty.mIftttList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New views are inflated only when there is nothing to recycle; a recycled view reuses
			// the holder stored in its tag.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ifttt_list_item_layout, null);

				viewHolder.value= (TextView) convertView.findViewById(R.id.iftt_all);
				viewHolder.deviceIcon= (ImageView) convertView.findViewById(R.id.device_icon);
				viewHolder.sensorIcon = (ImageView)convertView.findViewById(R.id.eair_sensor);
				
				viewHolder.exectueTime = (TextView) convertView.findViewById(R.id.exectue_time);
				viewHolder.exectueWeek= (TextView)  convertView.findViewById(R.id.exectue_week);

				convertView.setTag(viewHolder);
			}else
				viewHolder = (ViewHolder) convertView.getTag();

			StringBuffer stringBuffer = new StringBuffer();
			//When
			stringBuffer.append(getString(R.string.str_main_choose_when,mEairSensorNamList[getItem(position).eairSensorType]));

			// Trigger 0 appends "up" and 1 appends "down", swapped for air (type 3), e.g. type 3
			// with trigger 0 appends str_main_down; any other trigger value appends nothing.
			switch(getItem(position).eairTrigger) {
			case 0:
				//Up
				if(getItem(position).eairSensorType ==3){
					stringBuffer.append(getString(R.string.str_main_down));
				}else{
					stringBuffer.append(getString(R.string.str_main_up));
				}

				break;
			case 1:
				//Down
				if(getItem(position).eairSensorType ==3){
					stringBuffer.append(getString(R.string.str_main_up));
				}else{
					stringBuffer.append(getString(R.string.str_main_down));
				}

				break;
			default:
				break;
			}

			//Sensor
			switch (getItem(position).eairSensorType) {
			case 0:
				//Temperature
				stringBuffer.append(getString(R.string.str_main_to,getItem(position).eairSensorValueInteger+getString(R.string.str_devices_celsius)));
				break;

			case 1:
				//humidity
				stringBuffer.append(getString(R.string.str_main_to, getItem(position).eairSensorValueInteger+"%"));
				break;

			case 2:
				//light
				stringBuffer.append(getString(R.string.str_main_to, lights[getItem(position).eairSensorValueInteger]));
				break;

			case 3:
				//air
				stringBuffer.append(getString(R.string.str_main_to, airs[getItem(position).eairSensorValueInteger]));
				break; 

			case 4:
				//voice
				stringBuffer.append(getString(R.string.str_main_to, voise[getItem(position).eairSensorValueInteger]));
				break;

			default:	
				break;
			}

			// itemName bytes are decoded with the platform default charset.
			stringBuffer.append(new String(getItem(position).itemName));

			viewHolder.value.setText(stringBuffer.toString());
			
			try {
				// The device is found by formatted MAC, and its first module's icon is shown; for
				// an RM module, the loaded image is replaced with the fixed remote icon once
				// loading completes.
				BLDeviceInfo deviceInfo = deviceInfoDao.queryDevInfoByMac(BLCommonUtils.formatMac(getItem(position).mac));
				if (deviceInfo != null) {
					List<BLModuleInfo> moduleList = moduleInfoDao.queryModuleInfoByDeviceId(deviceInfo.getDid());
					if (!moduleList.isEmpty()) {
						final BLModuleInfo moduleInfo = moduleList.get(0);
						mImageLoaderUtils.displayImage(moduleInfo.getIconPath(), viewHolder.deviceIcon,
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view, loadedImage);
										if (BLModuleType.isRmModule(moduleInfo.getType())) {
											((ImageView) view).setImageResource(R.drawable.icon_dev_remote);
										}
									}
								});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//Execution time range and weeks
			if(getItem(position).timeEnable==1){
				viewHolder.exectueTime.setVisibility(View.VISIBLE);
				viewHolder.exectueWeek.setVisibility(View.VISIBLE);

				// Start and end come as device-time hour and minute, and getTimeDiff() is
				// subtracted to get phone time; indices 3 and 4 of the resulting array are read as
				// hour and minute.
				long startTime = BLDateUtils.dateToMillis(getItem(position).mStartEairTimeInfo.hour,getItem(position).mStartEairTimeInfo.minute,0)  
						- mA1HomeActivty.mDeviecInfo.getTimeDiff();

				long endTime = BLDateUtils.dateToMillis(getItem(position).mEndEairTimeInfo.hour,getItem(position).mEndEairTimeInfo.minute,0)  
						- mA1HomeActivty.mDeviecInfo.getTimeDiff();

				int startTime2PhoneTimeArray[]=BLDateUtils.millsToDateArray(startTime); 
				int endTime2PhoneTimeArray[]=BLDateUtils.millsToDateArray(endTime); 

				viewHolder.exectueTime.setText(formatTime(startTime2PhoneTimeArray[3], startTime2PhoneTimeArray[4], endTime2PhoneTimeArray[3], endTime2PhoneTimeArray[4]));

				// The day offset between the unshifted and shifted start lets
				// getNewWeeksFromDeviceToPhone move the week flags when the conversion crosses a
				// day boundary.
				long startTime2DeviceTime = BLDateUtils.dateToMillis(getItem(position).mStartEairTimeInfo.hour,getItem(position).mStartEairTimeInfo.minute,0);
				viewHolder.exectueWeek.setText(getweeks(BLDateUtils.getNewWeeksFromDeviceToPhone(getItem(position).mStartEairTimeInfo.weeks, BLDateUtils.getDiffDay(startTime2DeviceTime, startTime))));
			} else {
				viewHolder.exectueTime.setVisibility(View.GONE);
				viewHolder.exectueWeek.setVisibility(View.GONE);
			}
			
			//Set sensor icon
			switch (getItem(position).eairSensorType) {
			case 0:
				//Temperature
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.temperature);
				break;

			case 1:
				//humidity
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.water);
				break;

			case 2:
				//light
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.sun);
				break;

			case 3:
				//air
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.air);
				break; 

			case 4:
				//voice
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.sound);
				break;

			default:	
				break;
			}

			return convertView;
		}

		/**
		 * For example, flags {1,0,1,0,0,0,0} give the first and third week_array names joined by a
		 * comma. All zeros, or an empty array, return "execute only once", because the empty check
		 * comes first; all ones return "everyday".
		 */
		private String getweeks(int[] weeks) {
			StringBuffer weekDay = new StringBuffer();
			boolean all = true;
			for (int i = 0; i < weeks.length; i++) {

				if(weeks[i] == 1){
					weekDay.append(mWeeksDay[i]).append(",");
				}else{
					all= false;
				}
			}
			if(TextUtils.isEmpty(weekDay)){
				return getString(R.string.str_common_execute_only_once);
			}else if(all){
				return getString(R.string.str_statistics_everyday);
			}else{
				// Removes the trailing comma left by the loop.
				return weekDay.toString().substring(0, weekDay.toString().lastIndexOf(","));
			}
		}

		private String formatTime(int startHour, int startMin, int endHour, int endMin) {
			// Values are zero-padded, e.g. 7, 5, 22, 0 becomes "07:05 - 22:00".
			return String.format("%02d:%02d - %02d:%02d", startHour, startMin, endHour, endMin);
		}
		
		class ViewHolder {
			TextView value;
			ImageView deviceIcon;
			ImageView sensorIcon;
			//When
			TextView exectueTime;
			//A range of weeks
			TextView exectueWeek;
		}
	}
	
	/**
	 * Get IFTT list task
	 *
	 */
	private class GetIFTTTListTask extends AsyncTask<Void, Void, BLPassthroughResult> {
		@Override
		protected BLPassthroughResult doInBackground(Void... params) {
			byte[] refreshData = mNetWorkDataParser.getIFTTT();
			
			BLPassthroughResult resultObj = BLLet.Controller.dnaPassthrough(
					mA1HomeActivty.mDeviecInfo.getDid(), null, refreshData);
			
			return resultObj;
		}
		
		@Override
		protected void onPostExecute(BLPassthroughResult resultData) {
			// Refreshing is stopped before the result is checked, so the indicator clears on
			// failure too.
			mBLPullToRefreshView.refreshComplete();
			
			if(resultData != null && resultData.succeed()){
				A1IFTTTResult iftttResult = mNetWorkDataParser.parseIFTTTList(resultData.getData());
				if(iftttResult != null){
					// The list is refilled in place, so the adapter keeps reading the same list
					// object; a null parse leaves the old entries unchanged.
					mA1HomeActivty.mIftttList.clear();
					mA1HomeActivty.mIftttList.addAll(iftttResult.iftttList);
				}
				mIFTTTAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Delete IFTTT list task
	 *
	 */
	private class DeleteIFTTTTask extends AsyncTask<A1IFTTT, Void, BLBaseResult> {
		/**
		 * Holds the task's argument so that onPostExecute can remove the same entry.
		 */
		private A1IFTTT a1IFTTT;
		private BLProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(getActivity(), null);
			progressDialog.show();
		}
		
		@Override
		protected BLBaseResult doInBackground(A1IFTTT... params) {
			a1IFTTT = params[0];
			// The device deletes a rule by its own index field, not by its position in the list.
			byte[] daleteBytes = mNetWorkDataParser.deleteIFTTT(a1IFTTT.index);
			BLPassthroughResult resultObj = BLLet.Controller.dnaPassthrough(
					mA1HomeActivty.mDeviecInfo.getDid(), null, daleteBytes);
			
			return resultObj;
		}
		
		@Override
		protected void onPostExecute(BLBaseResult resultData) {
			super.onPostExecute(resultData);
			// The dialog is dismissed whatever the result; the list changes only after the device
			// reports success.
			progressDialog.dismiss();
			
			if(resultData != null && resultData.succeed()){
				mA1HomeActivty.mIftttList.remove(a1IFTTT);
				mIFTTTAdapter.notifyDataSetChanged();
			}
		}
	}
}
