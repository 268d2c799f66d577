/*
 * Shows the live state of five kinds of S1 sub-sensors (module types 100 to 104) in one room, and
 * lets the user open the hub's own page. On resume, initData reads the room's modules from the
 * local database, hides the rows with no modules, and collects the distinct hub device ids. While
 * the fragment is visible, a Timer polls every 3000 ms. For each module it sends a sensor-list
 * request to the hub and finds the sensor whose index matches the module's sub-device id. It
 * fetches cloud metadata once per sensor into a cache map, then posts the display text to the
 * matching row on the UI thread. The more button opens the hub page either directly or through a
 * chooser.
 */
package cn.com.fennetec.smartplus.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.s1.S1HomeActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.s1.S1SensorUnit;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSensorInfo;
import cn.com.fennetec.smartplus.view.BLListChooseAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SecurityFragment extends BaseFragment {

	/**
	 * Read from the "INTENT_ID" argument; it stays null when the fragment has no arguments, and is
	 * passed as-is to the module queries.
	 */
	private String mRoomId ;
	private LinearLayout mSecurityLayout ;
	private LinearLayout mGasLayout ;
	private LinearLayout mSmokeDetectorLayout ;
	private LinearLayout mIrLayout ;
	private LinearLayout mDoorSensorLayout ;
	
	private TextView mSecurityView ;
	private TextView mGasView ;
	private TextView mSmokeDetectorView ;
	private TextView mIrView ;
	private TextView mDoorSensorView ;
	
	private ImageButton mMoreBtn ;
	
	/**
	 * Distinct, non-empty hub dids rebuilt by initData, in the order of mModuleList, so chooser
	 * position i maps to the did at index i.
	 */
	private List<String> mDevDidiList = new ArrayList<String>() ;
	
	/**
	 * Modules of all five types, refilled by initData on the main thread and iterated by the
	 * polling timer thread.
	 */
	private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>() ;
	
	private BLNetWorkDataParser mBLNetWorkDataParser ;
	
	private Timer mRefreshTimer ;
	
	/**
	 * A lookup only hits when a freshly parsed S1SensorInfo equals the stored key under its equals
	 * and hashCode; filled from the cloud callback and read on the timer thread.
	 */
	private HashMap<S1SensorInfo, S1CloudSensorInfo> mSensorCloudInfoMap = new HashMap<S1SensorInfo, S1CloudSensorInfo>() ;
	
	private S1SensorUnit mS1DowLoadSensorUnit ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arg = getArguments() ;
		if (arg != null) {
			mRoomId = arg.getString("INTENT_ID") ;
		}
	}
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.security_home_show_layout, container, false) ;
		mBLNetWorkDataParser = BLNetWorkDataParser.getInstace() ;
		
		mS1DowLoadSensorUnit = new S1SensorUnit(getActivity()) ;
		
		findView(view) ;
		setListener() ;
		return view ;
	}
	
	private void findView(View view) {
		mGasLayout = (LinearLayout) view.findViewById(R.id.gas_layout) ;
		mSmokeDetectorLayout = (LinearLayout) view.findViewById(R.id.smoke_detector_layout) ;
		mSecurityLayout = (LinearLayout) view.findViewById(R.id.security_layout) ;
		mIrLayout = (LinearLayout) view.findViewById(R.id.ir_layout) ;
		mDoorSensorLayout = (LinearLayout) view.findViewById(R.id.doorsensor_layout) ;
		
		mGasView = (TextView) view.findViewById(R.id.gas_view) ;
		mSmokeDetectorView = (TextView) view.findViewById(R.id.smoke_detector_view) ;
		mSecurityView = (TextView) view.findViewById(R.id.security_view) ;
		mIrView = (TextView) view.findViewById(R.id.ir_view) ;
		mDoorSensorView = (TextView) view.findViewById(R.id.doorsensor_view) ;
		
		mMoreBtn = (ImageButton) view.findViewById(R.id.btn_more) ;
	}
	
	private void setListener() {
		// With zero hubs a click does nothing, with one hub it opens that hub directly, and with
		// several it shows a chooser first.
		mMoreBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mDevDidiList.size() > 1) {
					devSelectAlert() ;
				} else if(mDevDidiList.size() == 1) {
					toDevInfoActivty(mDevDidiList.get(0)) ;
				}
			}
		});
	}
	
	private void devSelectAlert(){
		// The array has the same length as mDevDidiList, so item i names hub i; an entry stays
		// null when no device row is found or the query throws.
		String[] items = new String[mDevDidiList.size()]; 
		try {
			BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper()) ;
			for (int i = 0; i < mDevDidiList.size(); i++) {
				BLDeviceInfo deviceInfo = dao.queryForId(mDevDidiList.get(i)) ;
				if (deviceInfo != null) {
					items[i] = deviceInfo.getName() ;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
			
		BLListChooseAlert.showAlert(getActivity(), items, -1, new BLListChooseAlert.OnItemClickLister() {
			
			@Override
			public void onSelect(Dialog dlg, int whichButton) {
				
			}
			
			@Override
			public void onClick(Dialog dlg, int whichButton) {
				// whichButton indexes mDevDidiList directly, which relies on the items array
				// having been built in the same order.
				toDevInfoActivty(mDevDidiList.get(whichButton)) ;
			}
		}) ;
	}
	
	/**
	 * A missing device row or an SQL error ends silently; otherwise the background task fetches
	 * the sensor list and opens the hub page.
	 */
	private void toDevInfoActivty(String did) {
		if (did != null) {
			try {
				BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper()) ;
				BLDeviceInfo deviceInfo = dao.queryForId(did) ;
				if (deviceInfo != null) {
					new QueryS1StatusTask().execute(deviceInfo) ;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Queries run in the order gas 100, smoke 101, security 102, ir 103, door 104; empty types
	 * become INVISIBLE, so their rows keep their space in the layout.
	 */
	private void initData() {
		try {
			BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper()) ;
			
			List<BLModuleInfo> moduleList = new ArrayList<BLModuleInfo>() ;
			
			// HomePageActivity.mBlFamilyInfo is a static field and must be set before this
			// fragment resumes.
			List<BLModuleInfo> gasList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, 100) ;
			moduleList.addAll(gasList) ;
			if (gasList.isEmpty()) {
				mGasLayout.setVisibility(View.INVISIBLE);
			} else {
				mGasLayout.setVisibility(View.VISIBLE);
			}
			
			List<BLModuleInfo> smokeDetectorList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, 101) ;
			moduleList.addAll(smokeDetectorList) ;
			if (smokeDetectorList.isEmpty()) {
				mSmokeDetectorLayout.setVisibility(View.INVISIBLE);
			} else {
				mSmokeDetectorLayout.setVisibility(View.VISIBLE);
			}
			
			List<BLModuleInfo> securityList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, 102) ;
			moduleList.addAll(securityList) ;
			if (securityList.isEmpty()) {
				mSecurityLayout.setVisibility(View.INVISIBLE);
			} else {
				mSecurityLayout.setVisibility(View.VISIBLE);
			}
			
			List<BLModuleInfo> irListList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, 103) ;
			moduleList.addAll(irListList) ;
			if (irListList.isEmpty()) {
				mIrLayout.setVisibility(View.INVISIBLE);
			} else {
				mIrLayout.setVisibility(View.VISIBLE);
			}
			
			List<BLModuleInfo> doorListList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, 104) ;
			moduleList.addAll(doorListList) ;
			if (doorListList.isEmpty()) {
				mDoorSensorLayout.setVisibility(View.INVISIBLE);
			} else {
				mDoorSensorLayout.setVisibility(View.VISIBLE);
			}
			
			// The shared lists are replaced only after all five queries succeed; if any query
			// throws, the previous modules and dids stay in place.
			mModuleList.clear() ;
			mModuleList.addAll(moduleList) ;
			
			mDevDidiList.clear() ;
			for (BLModuleInfo moduleInfo : mModuleList) {
				// For example, three modules on hub A and one on hub B give [A, B]; modules with
				// an empty did are skipped.
				if (!TextUtils.isEmpty(moduleInfo.getDid()) && !mDevDidiList.contains(moduleInfo.getDid())) {
					mDevDidiList.add(moduleInfo.getDid()) ;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// onResume also starts the timer, but startRefreshTimer's null check keeps a repeated
		// start from creating a second timer.
		if (!hidden) {
			startRefreshTimer() ;
		} else {
			stopRefreshTimer() ;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so the rows reflect database changes made elsewhere.
		initData() ;
		
		startRefreshTimer() ; 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopRefreshTimer() ;
		
	}
	
	private void startRefreshTimer() {
		if (mRefreshTimer == null) {
			mRefreshTimer = new Timer() ;
			// The request bytes are built once per timer start and reused on every tick.
			final byte[] refresSensorInfoBytes = mBLNetWorkDataParser.s1GetSensorList() ;
			// The first run is immediate (delay 0), then every 3000 ms on the Timer's background
			// thread, so the blocking passthrough calls never run on the UI thread.
			mRefreshTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					refreshSensorStatus(refresSensorInfoBytes) ;
				}
			}, 0, 3000);
		}
	}
	
	private void stopRefreshTimer() {
		if (mRefreshTimer != null) {
			// Cancel stops future runs; a run already in progress still finishes. Clearing the
			// field lets the next start create a fresh timer.
			mRefreshTimer.cancel() ;
			mRefreshTimer = null ;
		}
	}
	/**
	 * 刷新传感器的状态
	 * @param refresSensorInfoBytes
	 */
	private void refreshSensorStatus(byte[] refresSensorInfoBytes) {
		// Runs on the timer thread; each module may cost up to three sequential passthrough round
		// trips per tick.
		for (int i = 0; i < mModuleList.size(); i++) {
			final BLModuleInfo moduleInfo =  mModuleList.get(i) ;
			final S1SensorInfo sensorInfo = queryS1SensorInfo(moduleInfo, refresSensorInfoBytes) ;
			if (sensorInfo != null) {
				// On a cache hit the row is drawn now; on a miss the cloud is queried, and its
				// callback fills the cache and draws the row.
				final S1CloudSensorInfo cloudSensorInfo = mSensorCloudInfoMap.get(sensorInfo) ;
				if (cloudSensorInfo != null) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								refreshSensorInfoUI(moduleInfo, sensorInfo, cloudSensorInfo) ;
							}
						});
					}
				} else {
					queryCloudeSensorInfo(moduleInfo, sensorInfo) ;
				}
			}
		}
	}
	
	/**
	 * 根据S1的子设备的设备信息来查询云端传感器的信息
	 * @param moduleInfo
	 * @param sensorInfo
	 */
	private void queryCloudeSensorInfo(final BLModuleInfo moduleInfo, final S1SensorInfo sensorInfo) {
		// Vendor, product and device ids select the sensor's cloud description; the callback hands
		// view work to runOnUiThread instead of touching views itself.
		mS1DowLoadSensorUnit.getS1CloudSensorInfo(sensorInfo.getVendor_id(), sensorInfo.getProduct_id(), sensorInfo.getDevice_id(), new S1SensorUnit.OnLoadSensorInfoListener() {
			
			@Override
			public void onLoad(final S1CloudSensorInfo cloudSensorInfo) {
				// A null result leaves the cache empty, so the next tick asks the cloud again.
				if (cloudSensorInfo != null) {
					mSensorCloudInfoMap.put(sensorInfo, cloudSensorInfo) ;
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								refreshSensorInfoUI(moduleInfo, sensorInfo, cloudSensorInfo) ;
							}
						});
					}
				}
			}
		}) ;
	}
	
	private void refreshSensorInfoUI(BLModuleInfo moduleInfo, S1SensorInfo sensorInfo, S1CloudSensorInfo s1CloudSensorInfo) {
		// The value comes from the sub-entry marked master; if there is none, vaule stays null and
		// setText(null) leaves the row empty.
		S1SubSensorInfo s1SubSensorInfo = queryS1SubMasterSensorInfo(sensorInfo.getSub()) ;
		String vaule = null ;
		if (s1SubSensorInfo != null) {
			vaule = mS1DowLoadSensorUnit.getMasterSensorState(s1CloudSensorInfo.getSensor(), s1SubSensorInfo.getValue()) ;
		}
		// The module type picks the row; any type outside 100 to 104 is ignored.
		switch (moduleInfo.getType()) {
		case 100:
			mGasView.setText(vaule) ;
			break ;
		case 101:
			mSmokeDetectorView.setText(vaule) ;
			break ;
		case 102:
			mSecurityView.setText(vaule) ;
			break;
		case 103:
			mIrView.setText(vaule) ;
			break ;
		case 104:
			mDoorSensorView.setText(vaule) ;
			break ;
		}
	}
	
	private S1SensorInfo queryS1SensorInfo(BLModuleInfo moduleInfo, byte[] refresSensorInfoBytes) {
		S1SensorInfo sensorInfoResult = null ;
		// Both the did and the sub-device id are required; otherwise null is returned without any
		// network call.
		if (!TextUtils.isEmpty(moduleInfo.getDid()) && !TextUtils.isEmpty(moduleInfo.getSubDevId())) {
			// Up to three attempts; the loop moves on when the request fails, the parsed list is
			// empty, or no index matches.
			for (int i = 0; i < 3; i++) {
				BLPassthroughResult ret = BLLet.Controller.dnaPassthrough(moduleInfo.getDid(), null, refresSensorInfoBytes) ;
				if (ret != null && ret.succeed()) {
					ArrayList<S1SensorInfo> sensorInfoList = mBLNetWorkDataParser.s1ParseSensorList(ret.getData()) ;
					if (sensorInfoList != null && !sensorInfoList.isEmpty()) {
						for (int j = 0; j < sensorInfoList.size(); j++) {
							sensorInfoResult = sensorInfoList.get(j) ;
							// The sub-device id must be a decimal number, since parseLong throws
							// otherwise; for example "3" matches the sensor with index 3.
							Long subDid = Long.parseLong(moduleInfo.getSubDevId()) ;
							if (sensorInfoResult.getIndex()==subDid) {
								return sensorInfoResult ;
							}
						}
					}
				}
			}
			// Reset because sensorInfoResult still holds the last non-matching sensor from the
			// loop.
			sensorInfoResult = null ;
		}
		return sensorInfoResult ;
	}
	
	private S1SubSensorInfo queryS1SubMasterSensorInfo(List<S1SubSensorInfo> list) {
		S1SubSensorInfo result = null ;
		// Returns the first entry with master equal to 1, or null; the list itself must not be
		// null.
		for(S1SubSensorInfo s1SubSensorInfo : list) {
			if (s1SubSensorInfo.getMaster() == 1) {
				result = s1SubSensorInfo ;
				break ;
			}
		}
		return result ;
	}
	
	/**
	 * One-off sensor-list fetch shown behind a progress dialog, which opens S1HomeActivity with
	 * the device and the parsed list.
	 */
	private class QueryS1StatusTask extends AsyncTask<BLDeviceInfo, Void, BLPassthroughResult> {
		
		BLProgressDialog progressDialog ;
		BLNetWorkDataParser blNetWorkDataParser ;
		BLDeviceInfo deviceInfo ;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blNetWorkDataParser = BLNetWorkDataParser.getInstace() ;
			progressDialog = BLProgressDialog.createDialog(getActivity(), null) ;
			progressDialog.show() ;
		}
		
		@Override
		protected BLPassthroughResult doInBackground(BLDeviceInfo... params) {
			deviceInfo = params[0] ;
			BLPassthroughResult ret = null ;
			// A single attempt, unlike the three tries used by polling.
			ret = BLLet.Controller.dnaPassthrough(deviceInfo.getDid(), null, blNetWorkDataParser.s1GetSensorList()) ;
			return ret ;
		}
		
		@Override
		protected void onPostExecute(BLPassthroughResult result) {
			super.onPostExecute(result);
			// Dismissed before the activity check so the dialog never stays on screen when the
			// fragment has detached.
			progressDialog.dismiss() ;
			if (getActivity() == null) {
				return ;
			}
			if(result == null){
				BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);//网络错误
				return;
			}
			if(!result.succeed()){
				// The SDK status code is turned into a readable message for the toast.
				BLCommonUtils.toastShow(getActivity(), BLNetworkErrorMsgUtils.codeMessage(getActivity(), result.getStatus()));
				return;
			} else {
				ArrayList<S1SensorInfo> list = blNetWorkDataParser.s1ParseSensorList(result.getData()) ;
				// A null parse result opens nothing and shows no message; an empty list still
				// opens the hub page.
				if (list != null) {
					Intent intent = new Intent(getActivity(), S1HomeActivity.class) ;
					intent.putExtra("INTENT_DEVICE", deviceInfo) ;
					intent.putExtra("INTENT_OBJECT", list) ;
					startActivity(intent) ;
				}
			}
		}
	}

}
