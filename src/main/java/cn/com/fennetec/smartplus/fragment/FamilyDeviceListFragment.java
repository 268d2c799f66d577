/*
 * Shows the devices of the current family in a pull-to-refresh list and lets the user open, add or
 * delete them. Every refresh runs QueryDeviceTask off the UI thread. It reads the family's devices
 * from the local database and finds local Wi-Fi devices and gateway sub-devices that are not in
 * the family. It asks the device manager which of those are already bound to a family, and lists
 * the rest ahead of the family devices. While the fragment is visible, a 3-second timer keeps
 * redrawing the adapter.
 */
package cn.com.fennetec.smartplus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureDeviceActivity;
import cn.com.fennetec.smartplus.adapter.FamilyDeviceAdpter;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.DeviceConfigTask;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyVersionQueryTask;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.mvp.model.BLModuleModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLModuleDevPresenter;
import cn.com.fennetec.smartplus.mvp.presenter.BLModulePresenter;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FamilyDeviceListFragment extends BaseFragment{

	/**
	 * The handler set in setListener launches QueryDeviceTask from onRefreshBegin, so code here
	 * calls setRefreshing whenever the list must be reloaded.
	 */
	public PtrClassicFrameLayout mBLPullToRefreshView;
	private ListView mDeviceListView;
	/**
	 * Holds unassociated BLDNADevice entries first, then family BLDeviceInfo entries. The adapter
	 * shares this list, so any change must be followed by notifyDataSetChanged, and the item
	 * listeners branch on each entry's type.
	 */
	private List<Object> mDeviceList = new ArrayList<Object>();
	private FamilyDeviceAdpter mDeviceAdpter;
	private BLFamilyInfo mBlFamilyInfo;
	private BLModulePresenter mModulePresenter;
	private BLModuleDevPresenter mBLModuleDevPresenter;
	private ImageView mAddDeviceButton;
	/**
	 * Family version from the last reload. It stays null until refreshDeviceList first runs, so
	 * the first visible pass always reloads.
	 */
	private String mFamilyVersion;
	/**
	 * Null whenever no timer is running; startRefreshTimer and stopRefreshTimer test it so at most
	 * one timer exists.
	 */
	private Timer mRefreshTimer;
	/**
	 * Kept from onAttach so the timer thread can post back to the UI thread; the listeners also
	 * cast it to HomePageActivity.
	 */
	private Activity mActivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.family_device_list_layout,
				container, false);
		// Both presenters and the first query read this family, so it must be copied from
		// HomePageActivity before init runs.
		mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
		mBLModuleDevPresenter = new BLModuleDevPresenter(getActivity(), getHelper());
		mModulePresenter = new BLModulePresenter(getActivity(), mBlFamilyInfo, getHelper());
		// Views must be bound before listeners are attached and before init fills the list and
		// starts refreshing.
		findView(view);
		setListener();
		init();
		return view;
	}
	
	@Override
	public void onResume() {
		refreshDeviceList();
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		// Cancelling here stops the timer from redrawing an adapter whose views are gone.
		stopRefreshTimer();
		super.onDestroyView();
	}
	
	private void findView(View view){
		mBLPullToRefreshView = (PtrClassicFrameLayout) view.findViewById(R.id.pull_refresh_view);
		mDeviceListView = (ListView) view.findViewById(R.id.dev_listview);
		mAddDeviceButton = (ImageView) view.findViewById(R.id.add_device_img);
	}

	private void setListener(){
		mBLPullToRefreshView.setLastUpdateTimeRelateObject(this);
		mBLPullToRefreshView.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Delegates the pull check to the default handler, with the device list as the
				// content view.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mDeviceListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Each pull starts a new task on the shared executor, and that task replaces the
				// list contents when it finishes.
				new QueryDeviceTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			}
		});
		
		mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {

			@Override
			public void doOnClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The position indexes mDeviceList directly, so the list and the adapter must stay
				// in the same order.
				Object object = mDeviceList.get(position);
				if (object instanceof BLDeviceInfo) {
					
					BLDeviceInfo deviceInfo = (BLDeviceInfo) object;
					
					final HashMap<String, String> data = new HashMap<String, String>();
					data.put("did", deviceInfo.getDid());
					BLAppStatsticUtils.setEventOnClick("click_dev", data);
					
					mBLModuleDevPresenter.clickDevice(deviceInfo);
					
				} else if (object instanceof BLDNADevice) {
					final BLDNADevice probeDevInfo = (BLDNADevice) object;
					
					// Registers the probed device with the SDK controller off the UI thread,
					// before the config task below starts.
					EControlApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
						
						@Override
						public void run() {
							BLLet.Controller.addDevice(probeDevInfo);
						}
					});
					
					final HashMap<String, String> data = new HashMap<String, String>();
					data.put("did", probeDevInfo.getDid());
					BLAppStatsticUtils.setEventOnClick("click_dev", data);
					
					new DeviceConfigTask((BaseActivity) getActivity(), null, null).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, probeDevInfo);
				}
			}
		});
		
		mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				HomePageActivity activity = (HomePageActivity)mActivity;
				// Only the family creator gets the delete prompt, and only for family devices.
				// Returning true consumes the long press for every user.
				if (activity.isCreater) {
					Object object = mDeviceList.get(position);
					if (object instanceof BLDeviceInfo) {
						BLDeviceInfo deviceInfo = (BLDeviceInfo) object;
						deleteDevAlert(deviceInfo);
					}
				}
				
				return true;
			}
		});
		
		mAddDeviceButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				// Hands the capture screen whichever room HomePageActivity is showing, so a new
				// device can go into that room.
				intent.putExtra("INTENT_ROOM", ((HomePageActivity)mActivity).getShowRoomInfo());
				intent.setClass(getActivity(), CaptureDeviceActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Checks the family version with a progress dialog shown. If nothing changed, it logs the
	 * click and opens the device. If the family no longer exists, it deletes it locally. If the
	 * user confirms the update prompt, it reloads the family data and opens the device once that
	 * succeeds.
	 */
	private void checkFamilyVersion(final BLFamilyInfo fiamily, final BLDeviceInfo deviceInfo){
		
		FamilyVersionQueryTask familyVersionQueryTask = new FamilyVersionQueryTask(getActivity(), mApplication.mBLFamilyManager);
		
		familyVersionQueryTask.setAsyncTaskListener(new FamilyVersionQueryTask.AsyncTaskListener() {
			
			BLProgressDialog progressDialog;
			
			@Override
			public void onPreExecute() {
				progressDialog = BLProgressDialog.createDialog(getActivity(), null);
				progressDialog.show();
			}
			
			@Override
			public void onPostExecute() {
				progressDialog.dismiss();
			}
			
			@Override
			public void noUpdate() {
				final HashMap<String, String> data = new HashMap<String, String>();
				data.put("did", deviceInfo.getDid());
				BLAppStatsticUtils.setEventOnClick("click_dev", data);
				
				mBLModuleDevPresenter.clickDevice(deviceInfo);
			}

			@Override
			public void familyNotExist() {
				mApplication.mBLFamilyManager.deleteFamily(getHelper(), fiamily.getFamilyId());
			}
		});
		
		familyVersionQueryTask.setBLDialogOnClickListener(new BLDialogOnClickListener() {
			
			@Override
			public void onPositiveClick() {
				super.onPositiveClick();

				FamilyDataUpdateSingleTask updateTask = new FamilyDataUpdateSingleTask(
						(BaseActivity) getActivity(), mApplication.mBLFamilyManager);
				updateTask.execute(HomePageActivity.mBlFamilyInfo.getFamilyId());
				updateTask.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {

					@Override
					public void success() {
						final HashMap<String, String> data = new HashMap<String, String>();
						data.put("did", deviceInfo.getDid());
						BLAppStatsticUtils.setEventOnClick("click_dev", data);
						
						mBLModuleDevPresenter.clickDevice(deviceInfo);
					}
					
				});

			}
		});
		
		familyVersionQueryTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, fiamily);
	}

	private void deleteDevAlert(BLDeviceInfo deviceInfo){
		// Final copy so the dialog callback can reach the device.
		final BLDeviceInfo temp = deviceInfo;
		BLAlert.showDilog(getActivity(), R.string.str_common_hint,
				R.string.str_devices_confirm_deleting, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
			
			@Override
			public void onPositiveClick() {
				super.onPositiveClick();
				deleteDevice(temp);
			}
		});
	}
	
	private void deleteDevice(final BLDeviceInfo deviceInfo){
		mModulePresenter.deleteModule(deviceInfo, new BLModuleModel.DeleteInterfacer() {
			
			@Override
			public void onFamilyDataUpdate() {
			}

			@Override
			public void onDeleteSuccess(BLModuleInfo moduleInfo,
					BLDeviceInfo deviceInfo) {
				// Removes the entry by equality, redraws at once, then triggers a full reload so
				// the list matches the stored data.
				mDeviceList.remove(deviceInfo);
				mDeviceAdpter.notifyDataSetChanged(true);
				mBLPullToRefreshView.setRefreshing();
			}
		});
	}
	
	private void init() {
		// Seeds the list from the database, so family devices show before the slower query in
		// QueryDeviceTask completes.
		mDeviceList.addAll(queryFamilyDevList());

		mDeviceAdpter = new FamilyDeviceAdpter(getActivity(), getHelper(), mDeviceList);
		mDeviceListView.setAdapter(mDeviceAdpter);
		mBLPullToRefreshView.setRefreshing();
		
		// Starts the periodic redraw; onHiddenChanged and onDestroyView are what stop it.
		startRefreshTimer();
	}
	
	/**
	 * Returns the family's main devices, each with extend set to its room id, sorted by that
	 * value. If an SQLException occurs partway, it returns whatever was gathered: an empty list,
	 * or devices left unsorted.
	 */
	private List<BLDeviceInfo> queryFamilyDevList(){
		List<BLDeviceInfo> deviceList = new ArrayList<BLDeviceInfo>();
		try {
			FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(getHelper());
			deviceList.addAll(relationDao.queryMianDeviceAllListByFamilyId(mBlFamilyInfo.getFamilyId()));
			for (BLDeviceInfo dev: deviceList) {
				BLRoomInfo roomInfo = relationDao.queryDeviceRoom(dev.getDid());
				if (roomInfo == null || roomInfo.getRoomId() == null) {
					// "0" marks a device with no room, so that extend is never null for the sort.
					dev.setExtend("0");
				} else {
					dev.setExtend(roomInfo.getRoomId());
				}
			}
			Collections.sort(deviceList, new ComparatorByDeviceType());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return deviceList;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Showing the fragment reloads or redraws the list and restarts the timer; hiding it stops
		// the timer so hidden lists are not redrawn.
		if (!hidden) {
			refreshDeviceList();
			startRefreshTimer();
		} else {
			stopRefreshTimer();
		}
	}
	
	private void refreshDeviceList(){
		// If the stored version matches the shared family's, only a redraw is needed. Otherwise it
		// adopts the shared family, records its version and triggers a reload; a null version, as
		// on first display, always takes the reload branch.
		if (mFamilyVersion != null && mFamilyVersion.equals(HomePageActivity.mBlFamilyInfo.getVersion())) {
			mDeviceAdpter.notifyDataSetChanged(true);
		} else {
			mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
			mFamilyVersion = mBlFamilyInfo.getFamilyVersion();
			mBLPullToRefreshView.setRefreshing();
		}
	}
	
	private class ComparatorByDeviceType implements Comparator<BLDeviceInfo> {
		
		@Override
		public int compare(BLDeviceInfo sDeviceInfo, BLDeviceInfo rDeviceInfo) {
			// Plain string comparison of extend values, so "10" sorts before "9". If either value
			// is null, the pair counts as equal.
			int i = 0;
			if (sDeviceInfo.getExtend() != null && rDeviceInfo.getExtend() != null) {
				i = sDeviceInfo.getExtend().compareTo(rDeviceInfo.getExtend());
			}
			return i;
		}
	}
	
	private void startRefreshTimer () {
		if (mRefreshTimer == null) {
			mRefreshTimer = new Timer();
			// Fires first after 3000 ms and then every 3000 ms on the timer's own thread, which is
			// why the redraw is posted with runOnUiThread.
			mRefreshTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mDeviceAdpter.notifyDataSetChanged(false);
							}
						});
					}
				}
			}, 3000, 3000);
		}
	}
	
	private void stopRefreshTimer () {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
	}
	
	/**
	 * The two lists are filled in doInBackground and read in onPostExecute. If no family is set,
	 * both stay empty and the list is cleared.
	 */
	private class QueryDeviceTask extends AsyncTask<Void, Void, Void>{

		private List<BLDeviceInfo> deviceList = new ArrayList<BLDeviceInfo>();
		private List<BLDNADevice> dissociateDeviceList = new ArrayList<BLDNADevice>();
		
		@Override
		protected Void doInBackground(Void... params) {
			
			if (mBlFamilyInfo != null) {
				deviceList = queryFamilyDevList();
				
				List<BLDNADevice> cacheDissociateDeviceList = new ArrayList<BLDNADevice>();
				List<String> dids = new ArrayList<String>();
				List<String> sdids = new ArrayList<String>();
				
				// Local Wi-Fi devices not already in the family become candidates, and their ids
				// go into dids for the server query.
				List<BLDNADevice> localDevList = mApplication.mBLDeviceManager.getLoaclWifiDeviceList();
				
				for (int i = 0; i < localDevList.size(); i++) {
					if(!existDevice(deviceList, localDevList.get(i).getDid())) {
						cacheDissociateDeviceList.add(localDevList.get(i));
						dids.add(localDevList.get(i).getDid());
					}
				}
				
				for (BLDeviceInfo deviceInfo : deviceList) {
					// Only gateways are asked for sub-devices; a failed or empty result just adds
					// no candidates.
					if (BLDevSrvConstans.isGetway(deviceInfo.getPid())) {
						BLSubDevListResult subDevListResult = mApplication.mBLDeviceManager.queryGetSubDevList(deviceInfo.getDid());
						if (subDevListResult != null && subDevListResult.succeed() && subDevListResult.getData() != null && subDevListResult.getData().getList() != null) {
							for (BLDNADevice device : subDevListResult.getData().getList()) {
								// Only sub-devices whose id is exactly 32 characters are kept as
								// candidates, in sdids.
								if (device.getDid().length() == 32) {
									cacheDissociateDeviceList.add(device);
									sdids.add(device.getDid());
								}
							}
						}
					}
				}
				
				
				// With no candidates the server query is skipped, and no unassociated devices are
				// listed.
				if (!dids.isEmpty() || !sdids.isEmpty()) {
					
					List<String> configDevList = mApplication.mBLDeviceManager.queryAddFamilyDevList(dids, sdids);
					
					// A null answer leaves dissociateDeviceList empty; any candidate whose id the
					// answer lacks is treated as unassociated. For example, if the answer is [A]
					// and the candidates are A and B, only B is listed.
					if (configDevList != null) {
						for (int i = 0; i < cacheDissociateDeviceList.size(); i++) {
							if(!deviceConfigFamily(configDevList, cacheDissociateDeviceList.get(i))) {
								dissociateDeviceList.add(cacheDissociateDeviceList.get(i));
							}
						}
					}
				}
			}
			
			return null;
		}

		/**
		 * Linear scan of the returned ids for the device's id.
		 */
		private boolean deviceConfigFamily(List<String> macList, BLDNADevice deviceInfo){
			
			boolean result = false;
			
			for (int i = 0; i < macList.size(); i++) {
				if (deviceInfo.getDid().equals(macList.get(i))) {
					result = true;
					break;
				}
			}
			
			return result;
		}
		
		/**
		 * Linear scan: true if any family device already has this id.
		 */
		private boolean existDevice(List<BLDeviceInfo> deviceList, String did){
			boolean result = false;
			for (int i = 0; i < deviceList.size(); i++) {
				if (deviceList.get(i).getDid().equals(did)) {
					result = true;
					break;
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The task can finish after the fragment has left its activity, so the list is only
			// replaced while an activity is present and not finishing.
			if (getActivity() != null && !getActivity().isFinishing()) {
				
				mDeviceList.clear();
				// Unassociated devices go first so they sit above the family's own devices.
				mDeviceList.addAll(dissociateDeviceList);
				mDeviceList.addAll(deviceList);
				
				mDeviceAdpter.notifyDataSetChanged(true);
				mBLPullToRefreshView.refreshComplete();
			}
		}
	}
}
