/*
 * Lists the devices handed over in the intent and, when one is tapped, registers it as a module of
 * the current family on the server, first moving it into a room if it has none. onCreate loads the
 * family's rooms, and the adapter's constructor records each device's room in mDevRoomMap, which
 * the click handler uses to choose between starting UpdateTask directly and asking for a room
 * through DevRoomMoveTask. UpdateTask gets product info (from a cached file or over HTTP), builds
 * a signed and encrypted add-module request, and on success saves the module locally, advances the
 * family version and drops the device from mDevList. The screen finishes once no devices remain,
 * either after a removal or when checkDataUpdate finds every top-level device already has a master
 * module.
 */
package cn.com.fennetec.smartplus.activity.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.common.app.DevRoomMoveTask;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.GetDNAKitProductParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateDeviceListActivity extends TitleActivity {

	private ListView mDevListView;
	/**
	 * Family the modules are created in; it starts as the home page's shared family and is
	 * replaced by a fresh query after the server reports a successful load.
	 */
	private BLFamilyInfo mFamilyInfo;

	/**
	 * The adapter is built on this same list instance, so clearing, refilling or removing from it
	 * and then calling notifyDataSetChanged updates the view.
	 */
	private ArrayList<BLDeviceInfo> mDevList = new ArrayList<BLDeviceInfo>();
	/**
	 * Index i of this list and of mRoomNames refer to the same room, which lets the picker's
	 * selected index pick the room directly.
	 */
	private List<BLRoomInfo> mRoomList;
	private String[] mRoomNames;

	/**
	 * Device did to its room, filled once by the adapter's constructor; a null value means the
	 * device has no room and must be placed before upgrading.
	 */
	private Map<String, BLRoomInfo> mDevRoomMap = new HashMap<String, BLRoomInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_device_list_layout);
		// The swipe gesture is switched off here, and back() below is emptied, so the screen is
		// only left through finish() once the list is done.
		setSwipeBackEnable(false);
		setTitle(R.string.str_device_upgrade_please);

		mFamilyInfo = HomePageActivity.mBlFamilyInfo;
		// The caller must put an ArrayList of BLDeviceInfo under this key; the cast relies on it.
		mDevList = (ArrayList<BLDeviceInfo>) getIntent()
				.getSerializableExtra("INTENT_ARRAY");
		findView();
		setListener();

		// Rooms must be loaded before any click can open the room picker, and the adapter must
		// exist before checkDataUpdate or UpdateTask call notifyDataSetChanged on it.
		initData();
		mFamilyDeviceAdpter = new DeviceAdpter(UpdateDeviceListActivity.this,
				getHelper(), mDevList);
		mDevListView.setAdapter(mFamilyDeviceAdpter);
	}

	private void findView() {
		mDevListView = (ListView) findViewById(R.id.device_listview);
	}

	private void setListener() {
		mDevListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A known room lets the upgrade start at once with that room.
				BLRoomInfo info = mDevRoomMap.get(mDevList.get(position)
						.getDid());
				if (info != null) {
					UpdateTask updateTask = new UpdateTask(info);
					updateTask.execute(mDevList.get(position));
				} else {
					// Without a room the device is first moved into one the user picks, and the
					// upgrade starts only after that move succeeds.
					showSelectRoom(mDevList.get(position));
				}
			}
		});
	}

	/**
	 * Overridden with an empty body, so calls to back() on this screen do nothing.
	 */
	@Override
	protected void back() {

	}

	private void showSelectRoom(final BLDeviceInfo deviceInfo) {
		BLListAlert.showAlert(UpdateDeviceListActivity.this,
				getString(R.string.str_appliances_choose_room_please),
				mRoomNames, new BLListAlert.OnItemClickLister() {
					@Override
					public void onClick(final int whichButton) {
						// whichButton indexes mRoomNames, which lines up with mRoomList, so
						// mRoomList.get(whichButton) is the room the user picked.
						DevRoomMoveTask moveTask = new DevRoomMoveTask(UpdateDeviceListActivity.this,
								mFamilyInfo, deviceInfo);
						moveTask.setOnMoveDevRoomListener(new DevRoomMoveTask.OnMoveDevRoomListener() {
							@Override
							public void success() {
								UpdateTask updateTask = new UpdateTask(
										mRoomList.get(whichButton));
								updateTask.execute(deviceInfo);
							}
						});
						// The move is sent with the room id; UpdateTask runs only from the success
						// callback above, never when the move fails.
						moveTask.execute(mRoomList.get(whichButton).getRoomId());
					}
				});
	}

	private class DeviceAdpter extends ArrayAdapter<BLDeviceInfo> {
		private LayoutInflater mInflater;
		private FamilyDeviceRelationDao mDao;

		public DeviceAdpter(Context context, DatabaseHelper helper,
				List<BLDeviceInfo> objects) {
			// Zero resource ids are passed because getView inflates its own row layout rather than
			// using ArrayAdapter's default text view.
			super(context, 0, 0, objects);
			mInflater = LayoutInflater.from(context);
			try {
				mDao = new FamilyDeviceRelationDao(helper);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Runs inside the constructor so mDevRoomMap is filled before the first row is drawn
			// and before any click.
			queryModuleList();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		};

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// A recycled row reuses the holder stored in its tag, so findViewById only runs for
			// newly inflated rows.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.user_device_list_layout, null);
				holder.lineView = convertView.findViewById(R.id.line_view);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.device_icon);
				holder.roomName = (TextView) convertView
						.findViewById(R.id.device_room);

				holder.hintView = (TextView) convertView
						.findViewById(R.id.dissociate_hint_view);
				holder.groupName = (TextView) convertView
						.findViewById(R.id.device_group_name);

				holder.deivceName = (TextView) convertView
						.findViewById(R.id.device_name);
				holder.deviceState = (TextView) convertView
						.findViewById(R.id.device_state);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.deivceName.setText(getItem(position).getName());
			// State and group labels are always hidden in this list; the icon, line and hint views
			// are looked up but never set here.
			holder.deviceState.setVisibility(View.GONE);
			holder.groupName.setVisibility(View.GONE);

			// The room label appears only when a room was recorded for this device.
			BLRoomInfo info = mDevRoomMap.get(getItem(position).getDid());
			if (info != null) {
				holder.roomName.setVisibility(View.VISIBLE);
				holder.roomName.setText(info.getName());
			} else {
				holder.roomName.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView deivceName;
			ImageView deviceIcon;
			TextView deviceState;
			TextView groupName;
			View lineView;
			TextView hintView;
			TextView roomName;
		}

		/**
		 * Stores the room of every device currently in the adapter, including null for devices the
		 * DAO finds no room for; a SQLException stops the loop and leaves later devices unmapped.
		 */
		private void queryModuleList() {
			try {
				for (int i = 0; i < getCount(); i++) {
					BLDeviceInfo deviceInfo = getItem(i);
					BLRoomInfo roomInfo = mDao.queryDeviceRoom(deviceInfo
							.getDid());
					mDevRoomMap.put(deviceInfo.getDid(), roomInfo);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		};
	}

	private void initData() {
		try {
			FamilyRoomRelationDao dao = new FamilyRoomRelationDao(getHelper());
			mRoomList = dao.queryFamilyAllRoomList(HomePageActivity.mBlFamilyInfo
					.getFamilyId());
			// Builds the picker labels in the same order as mRoomList.
			mRoomNames = new String[mRoomList.size()];
			for (int i = 0; i < mRoomList.size(); i++) {
				mRoomNames[i] = mRoomList.get(i).getName();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups the family's module names by base name and collects their numeric suffixes. The text
	 * after the last space becomes the number if it parses; otherwise the whole name is the key
	 * with 0. Example: "Lamp", "Lamp 2" and "Lamp x" give {"Lamp": [0, 2], "Lamp x": [0]}.
	 */
	private HashMap<String, List<Integer>> initName() {
		HashMap<String, List<Integer>> mNameMap = new HashMap<String, List<Integer>>();
		try {
			BLModuleInfoDao mModuleInfoDao = new BLModuleInfoDao(getHelper());
			List<BLModuleInfo> moduleLsit = mModuleInfoDao
					.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo
							.getFamilyId());

			for (int i = 0; i < moduleLsit.size(); i++) {
				String name = moduleLsit.get(i).getName();
				String key = name;
				int b = 0;
				int index = name.lastIndexOf(" ");
				if (index != -1) {
					key = name.substring(0, index);
					String value = name.substring(index + 1, name.length());
					try {
						b = Integer.parseInt(value);
					} catch (Exception e) {
						key = name;
						b = 0;
					}
				}
				// Appends to the list already gathered for this base name, or starts a new one.
				List<Integer> lastHightValue = mNameMap.get(key);
				if (lastHightValue == null) {
					lastHightValue = new ArrayList<Integer>();
				}
				lastHightValue.add(b);
				mNameMap.put(key, lastHightValue);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return mNameMap;
	}

	private DeviceAdpter mFamilyDeviceAdpter;

	/**
	 * Rebuilds the pending list from the device manager's devices: a device is kept only when it
	 * has no parent did and the database holds no master module for it. An empty result marks
	 * rooms for refresh and closes the screen.
	 */
	private void checkDataUpdate() {
		try {
			BLModuleInfoDao mModuleInfoDao = new BLModuleInfoDao(getHelper());
			List<BLDeviceInfo> familyDevList = mApplication.mBLDeviceManager
					.getDevList();
			ArrayList<BLDeviceInfo> updateDevList = new ArrayList<BLDeviceInfo>();

			for (BLDeviceInfo info : familyDevList) {
				if (TextUtils.isEmpty(info.getPdid())) { // 仅检查无父设备的设备
					BLModuleInfo moduleInfo = mModuleInfoDao
							.queryMasterModuleInfo(info.getDid());
					if (moduleInfo == null) {
						updateDevList.add(info);
					}
				}
			}

			if (!updateDevList.isEmpty()) {
				mDevList.clear();
				mDevList.addAll(updateDevList);
				mFamilyDeviceAdpter.notifyDataSetChanged();
			} else {
				BLSettings.MEED_REFRESH_ROOM = true;
				finish();

			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the module just created on the server into the local database under the server's
	 * module id. Index 0 of moduledev is the upgraded device, since UpdateTask adds exactly one
	 * entry.
	 */
	private void saveModuleToDB(CreateModuleResult result,
			ModuleInfo createModuleInfo) {
		try {
			BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
			BLModuleInfo moduleInfo = new BLModuleInfo();
			moduleInfo.setModuleId(result.getModuleid());
			moduleInfo.setDid(createModuleInfo.getModuledev().get(0).getDid());
			moduleInfo.setFollowDev(createModuleInfo.getFollowdev());
			moduleInfo.setFamilyId(createModuleInfo.getFamilyid());
			moduleInfo.setName(createModuleInfo.getName());
			moduleInfo.setType(createModuleInfo.getModuletype());
			moduleInfo.setRoomId(createModuleInfo.getRoomid());
			moduleInfo.setIconPath(createModuleInfo.getIcon());
			moduleInfoDao.createOrUpdate(moduleInfo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upgrades one device per execution into the room given at construction; the ModuleInfo built
	 * in the background is kept so onPostExecute can save it.
	 */
	private class UpdateTask extends
			AsyncTask<BLDeviceInfo, Void, CreateModuleResult> {
		private BLProgressDialog progressDialog;
		private ModuleInfo moduleInfo;
		private BLDeviceInfo updateDev;
		private BLRoomInfo roomInfo;

		public UpdateTask(BLRoomInfo roomInfo) {
			this.roomInfo = roomInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(
					UpdateDeviceListActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected CreateModuleResult doInBackground(BLDeviceInfo... dev) {
			// Only the first device passed to execute is used.
			updateDev = dev[0];
			CreateModuleResult result = null;
			ProductInfoResult productInfoResult = queryDevProductInfo(updateDev
					.getPid());
			// Both a successful result and non-null product info are needed; otherwise null is
			// returned and onPostExecute only dismisses the dialog.
			if (productInfoResult != null && productInfoResult.isSuccess()) {
				if (productInfoResult.getProductinfo() != null) {
					CreateModuleParam createModuleInfo = new CreateModuleParam();
					moduleInfo = new ModuleInfo();
					moduleInfo.setRoomid(roomInfo.getRoomId());
					moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
					// The fixed type value 3 is sent to the server and later stored locally by
					// saveModuleToDB.
					moduleInfo.setModuletype(3);
					moduleInfo.setName(productInfoResult.getProductinfo()
							.getName());
					moduleInfo.setIcon(BLCommonUtils
							.dnaKitIconUrl(productInfoResult.getProductinfo()
									.getShortcuticon()));
					moduleInfo.setFollowdev(1);// 跟随模块

					ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
					content.setDid(updateDev.getDid());
					moduleInfo.getModuledev().add(content);

					createModuleInfo.setModuleinfo(moduleInfo);
					createModuleInfo.setUserid(AppContents.getUserInfo()
							.getUserId());
					// Sends the family version held locally, which onPostExecute advances after
					// each success.
					createModuleInfo.setVersion(mFamilyInfo.getVersion());

					// A fresh timestamp is fetched for each request; its key encrypts the body and
					// its timestamp goes into both the signature and the header.
					RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
							.getTimestamp(UpdateDeviceListActivity.this);
					if (timestampResult != null
							&& timestampResult.getError() == 0) {
						// The body is serialized once, and that same string is encrypted and
						// signed, so the signature matches the bytes sent.
						String json = JSON.toJSONString(createModuleInfo);
						byte[] lenjson = BLEncryptUtils.aesNoPadding(
								timestampResult.getKey(), json);
						// The signature is the MD5 of the JSON, a fixed salt string, the timestamp
						// and the user id, in that order.
						String sign = BLEncryptUtils.MD5String(json
								+ "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId());
						UserHeadParam BaseHeadParam = new UserHeadParam(
								timestampResult.getTimestamp(), sign);
						BaseHeadParam.setLoginsession(AppContents
								.getUserInfo().getSession());
						BaseHeadParam.setUserid(AppContents.getUserInfo()
								.getUserId());
						BaseHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
						FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(
								UpdateDeviceListActivity.this);
						// On a successful load the family is re-queried and the pending list
						// recomputed, which may finish the screen.
						httpAccessor
								.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
									@Override
									public void success() {
										mFamilyInfo = mApplication.mBLFamilyManager
												.queryFamilyInfo(mFamilyInfo
														.getFamilyId());
										checkDataUpdate();
									}
								});
						// result stays null when the timestamp request fails or returns a non-zero
						// error.
						result = httpAccessor.execute(
								BLApiUrls.Family.ADD_MODULE(),
								mFamilyInfo.getFamilyId(), BaseHeadParam,
								lenjson, CreateModuleResult.class);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(CreateModuleResult result) {
			super.onPostExecute(result);
			// The dialog is dismissed for every outcome; failures show no message and leave the
			// device in the list so it can be tapped again.
			progressDialog.dismiss();

			if (result != null && result.getError() == 0) {
				BLCommonUtils.toastShow(UpdateDeviceListActivity.this,
						R.string.str_device_upgrade_finish);
				saveModuleToDB(result, moduleInfo);

				// Stores the server's new family version so the next UpdateTask sends it.
				mFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),
						mFamilyInfo);

				// The device is removed by equality with the one this task upgraded.
				mDevList.remove(updateDev);
				if (mDevList.isEmpty()) {
					BLSettings.MEED_REFRESH_ROOM = true;
					finish();

				} else {
					mFamilyDeviceAdpter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reads cached product info from a file named by the pid under the product info folder, and
	 * only when that file gives no text does it ask the server over HTTP. Runs on UpdateTask's
	 * background thread.
	 */
	private ProductInfoResult queryDevProductInfo(String pid) {
		String filePath = BLStorageUtils.PRODUCT_INFO_PATH + File.separator
				+ pid;
		ProductInfoResult infoResult = null;
		String dataString = BLFileUtils.getStringByFile(filePath);
		// Cached text is parsed without checking its status; doInBackground checks isSuccess on
		// whatever comes back.
		if (!TextUtils.isEmpty(dataString)) {
			infoResult = JSON
					.parseObject(dataString, ProductInfoResult.class);
		} else {
			BLHttpPostAccessor getAccessor = new BLHttpPostAccessor(
					UpdateDeviceListActivity.this);
			UserHeadParam baseHeadParam = new UserHeadParam();
			baseHeadParam
					.setLoginsession(AppContents.getUserInfo().getSession());
			baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
			baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
			baseHeadParam.setLicenseid(BLLet.getLicenseId());
			GetDNAKitProductParam getDNAKitProductParam = new GetDNAKitProductParam();
			getDNAKitProductParam.setPid(pid);
			infoResult = getAccessor.execute(
					BLApiUrls.AppManager.ADD_PRODUCT_DETAIL(), baseHeadParam,
					JSON.toJSONString(getDNAKitProductParam),
					ProductInfoResult.class);
			// Only a zero status is cached; any other reply is turned into null so the caller
			// skips the upgrade.
			if (infoResult != null && infoResult.getStatus() == 0) {
				// 保存产品信息
				BLFileUtils
						.saveStringToFile(JSON.toJSONString(infoResult),
								BLStorageUtils.PRODUCT_INFO_PATH
										+ File.separator + pid);
			} else {
				// 获取产品信息失败
				infoResult = null;
			}
		}
		return infoResult;
	}
}
