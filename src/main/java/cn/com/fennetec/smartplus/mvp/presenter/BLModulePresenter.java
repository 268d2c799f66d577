/*
 * Creates, reorders and deletes family modules on the family server, and copies each accepted
 * change into the local database and into the application's device and family managers. Every
 * server call follows the same steps: fetch a timestamp and key, serialize the request to JSON,
 * AES-encrypt it with that key, and sign the plain JSON with MD5. It then posts the encrypted body
 * with the session, user id and family id in the header. The AsyncTask classes send the request in
 * doInBackground and act on the reply in onPostExecute, only when the reply's error is 0; a
 * progress dialog covers the whole run. The family version is sent with each request and replaced
 * by the version the server returns.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask.OnLoadListener;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleListParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleListResult;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.DeleteDevParam;
import cn.com.fennetec.smartplus.http.data.DeviceInfoParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleDeleteParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.model.BLModuleModel;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLModulePresenter implements BLModuleModel {
	/**
	 * Used to build progress dialogs and HTTP accessers, and cast to EControlApplication to reach
	 * the device and family managers.
	 */
	private Context mContext;
	private EControlApplication mApplication;
	/**
	 * The family that every request except DeleteDevOutFamilyTask's targets; its version is
	 * overwritten after each accepted change, so later requests carry the newest version.
	 */
	private BLFamilyInfo mFamilyInfo;
	private DatabaseHelper mDBHelper;

	/**
	 * The context's application context must be an EControlApplication, or the cast below throws
	 * ClassCastException.
	 */
	public BLModulePresenter(Context context, BLFamilyInfo familyInfo, DatabaseHelper dbHelper) {
		mContext = context;
		mDBHelper = dbHelper;
		mFamilyInfo = familyInfo;
		mApplication = (EControlApplication) mContext.getApplicationContext();
	}

	@Override
	public void createModule(String name, String path, int type, int flowDev, String extend, CreateModuleInterfacer listener) {
		// Runs on EControlApplication.FULL_TASK_EXECUTOR instead of AsyncTask's default executor;
		// the dialog, request and callbacks all happen inside CreateModuleTask.
		new CreateModuleTask(name, path, type, flowDev, extend, listener).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}
	
	public void createRmSubModule(String name, String path, int type, String extend, CreateModuleInterfacer listener){
		// The task constructor takes type before path, so the arguments are reordered here on
		// purpose.
		new CreateRmModuleSaveTask(name, type, path, extend, listener).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void createModuleList(CreateModuleListInterfacer listener) {
		new CreateModuleListTask(listener).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}
	
	@Override
	public FamilyEditResult updateModuleList(List<BLModuleInfo> moduleList) {
		return updateModuleList(moduleList, null);
	}

	/**
	 * Unlike the other operations, this one is not wrapped in a task: the timestamp fetch and the
	 * post run on the calling thread, and the parsed reply is returned directly. It returns null
	 * when the timestamp reply is missing or has a non-zero error, and the database is not touched
	 * either way.
	 */
	public FamilyEditResult updateModuleList(List<BLModuleInfo> moduleList, OnLoadListener onLoadListener) {
		FamilyEditResult result = null;
		RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
		if (timestampResult != null && timestampResult.getError() == 0) {
			JSONObject dataObj = new JSONObject();
			JSONArray moduleOrder = new JSONArray();
			JSONObject moduleObj = null;
			// Each module becomes one {"moduleid", "order"} object; with two modules at orders 0
			// and 1 the array is [{moduleid:a, order:0}, {moduleid:b, order:1}]. A JSONException
			// drops only that entry, and an empty list sends an empty array.
			for (BLModuleInfo moduleInfo : moduleList) {
				moduleObj = new JSONObject();
				try {
					moduleObj.put("moduleid", moduleInfo.getModuleId());
					moduleObj.put("order", moduleInfo.getOrderIndex());
					moduleOrder.put(moduleObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			try {
				// The current family version goes along with the new order.
				dataObj.put("version", mFamilyInfo.getVersion());
				dataObj.put("moduleorder", moduleOrder);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String dataStr = dataObj.toString();
			// The body is encrypted with the key from this timestamp reply, but the signature
			// below is computed over the unencrypted JSON.
			byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), dataStr);
			// The signature is the MD5 of the JSON text, a fixed salt string, the timestamp and
			// the user id joined in that order; the same recipe is repeated for every request in
			// this class.
			UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
					BLEncryptUtils.MD5String(dataStr + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
							+ AppContents.getUserInfo().getUserId()));
			head.setLoginsession(AppContents.getUserInfo().getSession());
			head.setUserid(AppContents.getUserInfo().getUserId());
			head.setFamilyid(mFamilyInfo.getFamilyId());
			FamilyHttpPostAccesser http = new FamilyHttpPostAccesser(mContext);
			// May be null when reached through the one-argument overload.
			http.setOnLoadListener(onLoadListener);
			result = http.execute(BLApiUrls.Family.MODIFY_MODULE_ORDER(), mFamilyInfo.getFamilyId(), head, data, FamilyEditResult.class);
		}
		return result;
	}

	/**
	 * Clears the local links of a device before it is re-added. The room relation is keyed by the
	 * sub-device id when one exists, else by the device id; then the modules and relation modules
	 * for that did/sdid pair are removed. A SQLException is only logged, and the steps after the
	 * failing one are skipped.
	 */
	private void deleteDeviceRelation(String did, String sdid) {
		try {
			FamilyDeviceRelationDao familyRelDao = new FamilyDeviceRelationDao(mDBHelper);
			familyRelDao.deleteRoomDeviceRelationByDeviceId(TextUtils.isEmpty(sdid) ? did : sdid);
			BLModuleInfoDao infoDao = new BLModuleInfoDao(mDBHelper);
			infoDao.deleteModuleByDeviceId(did, sdid);
			infoDao.deleteDevRelationModule(did, sdid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the local module record from the request-side ModuleInfo and the module id the server
	 * assigned. For a sub-device with pDid "P" and did "S", the record gets did "P" and sub id
	 * "S"; for a device with empty pDid and did "D", it gets did "D" and sub id null. When
	 * deviceInfo is null, both stay unset.
	 */
	private BLModuleInfo createMode(String moduleid, ModuleInfo moduleInfo, BLDNADevice deviceInfo) {
		BLModuleInfo newModuleInfo = new BLModuleInfo();
		newModuleInfo.setFamilyId(mFamilyInfo.getFamilyId());
		newModuleInfo.setIconPath(moduleInfo.getIcon());
		if (deviceInfo != null) {
			String pdid = !TextUtils.isEmpty(deviceInfo.getpDid()) ? deviceInfo.getpDid() : deviceInfo.getDid();
			String sdid = !TextUtils.isEmpty(deviceInfo.getpDid()) ? deviceInfo.getDid() : null;
			newModuleInfo.setDid(pdid);
			newModuleInfo.setSubDevId(sdid);
		}
		newModuleInfo.setModuleId(moduleid);
		newModuleInfo.setName(moduleInfo.getName());
		newModuleInfo.setRoomId(moduleInfo.getRoomid());
		newModuleInfo.setType(moduleInfo.getModuletype());
		newModuleInfo.setFollowDev(moduleInfo.getFollowdev());
		return newModuleInfo;
	}

	/**
	 * createOrUpdate, so a record with an existing module id replaces the stored one.
	 */
	private void insertModuleToDB(BLModuleInfo moduleInfo) {
		try {
			BLModuleInfoDao infoDao = new BLModuleInfoDao(mDBHelper);
			infoDao.createOrUpdate(moduleInfo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Batch form of insertModuleToDB; a SQLException leaves the batch unsaved and is only logged.
	 */
	private void insertModuleListToDB(List<BLModuleInfo> moduleList) {
		try {
			BLModuleInfoDao infoDao = new BLModuleInfoDao(mDBHelper);
			infoDao.createOrUpdate(moduleList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates one module, optionally bound to a device. The device, room id and request module
	 * info are written in doInBackground and read again in onPostExecute to build the local
	 * record.
	 */
	private class CreateModuleTask extends AsyncTask<Void, Void, CreateModuleResult> {

		private String name;
		private String path;
		private int type;
		private int flowDev;
		private String extend;
		private CreateModuleInterfacer listener;
		private BLProgressDialog progressDialog;
		private BLDNADevice deviceInfo;
		private String roomId;
		private ModuleInfo createModuleInfo;

		public CreateModuleTask(String name, String path, int type, int flowDev, String extend, CreateModuleInterfacer listener) {
			this.name = name;
			this.path = path;
			this.type = type;
			this.flowDev = flowDev;
			this.extend = extend;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created on the UI thread before the background work starts, and
			// onPostExecute dismisses it on every outcome.
			progressDialog = BLProgressDialog.createDialog(mContext, null);
			progressDialog.show();
		}

		@Override
		protected CreateModuleResult doInBackground(Void... params) {
			CreateModuleResult result = null;
			// Both listener queries run on the background thread.
			deviceInfo = listener.deviceInfo();
			BLRoomInfo roomInfo = listener.selectRoom();
			roomId = roomInfo == null ? null : roomInfo.getRoomId();
			// A module that follows a device (flowDev 1) cannot be created without one; the task
			// returns null, so no request is sent, no callback fires and the dialog simply closes.
			if (flowDev == 1 && deviceInfo == null) {
				return result;
			}
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
			if (timestampResult != null && timestampResult.getError() == 0) {
				CreateModuleParam param = new CreateModuleParam();
				param.setUserid(AppContents.getUserInfo().getUserId());
				param.setVersion(mFamilyInfo.getVersion());
				createModuleInfo = new ModuleInfo();
				createModuleInfo.setFamilyid(mFamilyInfo.getFamilyId());
				createModuleInfo.setIcon(path);
				createModuleInfo.setModuletype(type);
				createModuleInfo.setFollowdev(flowDev);
				createModuleInfo.setName(name);
				createModuleInfo.setRoomid(roomId);
				createModuleInfo.setExtend(extend);
				// New modules are sent with order 0 and flag 0.
				createModuleInfo.setOrder(0);
				createModuleInfo.setFlag(0);
				// The listener is given the module's moduledev collection before the module info
				// is attached to param and serialized.
				listener.moduleContet(createModuleInfo.getModuledev());
				param.setModuleinfo(createModuleInfo);
				if (deviceInfo != null) {
					// Same did/sdid split as createMode: an empty pDid means a top-level device
					// (did, null), otherwise the parent id and the device's own id.
					String pdid = TextUtils.isEmpty(deviceInfo.getpDid()) ? deviceInfo.getDid() : deviceInfo.getpDid();
					String sdid = TextUtils.isEmpty(deviceInfo.getpDid()) ? null : deviceInfo.getDid();
					DeviceInfoParam deviceInfoParam = new DeviceInfoParam();
					deviceInfoParam.setFamilyid(mFamilyInfo.getFamilyId());
					deviceInfoParam.setRoomid(roomId);
					deviceInfoParam.setDid(pdid);
					deviceInfoParam.setSdid(sdid);
					deviceInfoParam.setMac(deviceInfo.getMac());
					deviceInfoParam.setAeskey(deviceInfo.getKey());
					deviceInfoParam.setDevtype(deviceInfo.getType());
					deviceInfoParam.setPid(deviceInfo.getPid());
					deviceInfoParam.setLock(deviceInfo.isLock());
					deviceInfoParam.setName(deviceInfo.getName());
					deviceInfoParam.setPassword(deviceInfo.getPassword());
					deviceInfoParam.setTerminalid(deviceInfo.getId());
					deviceInfoParam.setExtend(deviceInfo.getExtend());
					// A top-level device is sent as devinfo and a sub-device as subdevinfo; only
					// one of the two is ever set.
					if (TextUtils.isEmpty(sdid)) {
						param.setDevinfo(deviceInfoParam);
					} else {
						param.setSubdevinfo(deviceInfoParam);
					}
				}
				String jsonStr = JSON.toJSONString(param);
				byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonStr);
				UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(jsonStr + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				head.setLoginsession(AppContents.getUserInfo().getSession());
				head.setUserid(AppContents.getUserInfo().getUserId());
				head.setFamilyid(mFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser http = new FamilyHttpPostAccesser(mContext);
				// When this fires is decided by FamilyHttpPostAccesser; the listener refreshes its
				// family data from it.
				http.setOnLoadListener(new OnLoadListener() {

					@Override
					public void success() {
						listener.updateFamilyInfo();
					}
				});
				Log.e("shmshmshm", "BLApiUrls.Family.ADD_MODULE() = "+BLApiUrls.Family.ADD_MODULE());
				// result stays null if the timestamp reply failed, which onPostExecute treats as
				// failure.
				result = http.execute(BLApiUrls.Family.ADD_MODULE(), mFamilyInfo.getFamilyId(), head, data, CreateModuleResult.class);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CreateModuleResult result) {
			super.onPostExecute(result);
			Log.e("shmshmshm", "result = "+JSON.toJSONString(result));
			// Order on success: reset the device's local links, re-add it under the chosen room,
			// store the server's version, save the family, then save the module and notify the
			// listener.
			if (result != null && result.getError() == 0) {
				if (deviceInfo != null) {
					String pdid = TextUtils.isEmpty(deviceInfo.getpDid()) ? deviceInfo.getDid() : deviceInfo.getpDid();
					String sdid = TextUtils.isEmpty(deviceInfo.getpDid()) ? null : deviceInfo.getDid();
					// Old room and module links are removed first, so the device ends up linked
					// only to the room chosen for this module.
					deleteDeviceRelation(pdid, sdid);
					EControlApplication application = (EControlApplication) mContext.getApplicationContext();
					application.mBLDeviceManager.insterDevice(deviceInfo, roomId, mFamilyInfo.getFamilyId());
				}
				// The version in the create reply becomes the family's version for the next
				// request.
				mFamilyInfo.setVersion(result.getVersion());
				EControlApplication application = (EControlApplication) mContext.getApplicationContext();
				application.mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
				BLModuleInfo moduleInfo = createMode(result.getModuleid(), createModuleInfo, deviceInfo);
				insertModuleToDB(moduleInfo);
				listener.createSuccess(moduleInfo);
			}
			// Runs for null and failed replies too; only the success path calls the listener.
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Creates a module that always follows a device (followdev 1) and lists only the device's did
	 * in moduledev. Unlike CreateModuleTask, it sends no devinfo or subdevinfo and leaves the
	 * device's local room links unchanged.
	 */
	private class CreateRmModuleSaveTask extends AsyncTask<Void, Void, CreateModuleResult> {

		private String mName;
		private String mIconPath;
		private CreateModuleInterfacer listener;
		private BLProgressDialog progressDialog;
		private BLDNADevice mDeviceInfo;
		private ModuleInfo mModuleInfo;
		private String extend;
		private int mRmType;

		public CreateRmModuleSaveTask(String name, int rmType, String iconPath, String extend, CreateModuleInterfacer listener) {
			this.mName = name;
			mRmType = rmType;
			mIconPath = iconPath;
			this.listener = listener;
			this.extend = extend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(mContext, null);
			progressDialog.show();
		}

		@Override
		protected CreateModuleResult doInBackground(Void... params) {
			CreateModuleResult result = null;
			// listener.deviceInfo() must return a device: its did is read below to fill the module
			// content.
			mDeviceInfo = listener.deviceInfo();
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
			if (timestampResult != null && timestampResult.getError() == 0) {
				CreateModuleParam param = new CreateModuleParam();
				param.setUserid(AppContents.getUserInfo().getUserId());
				param.setVersion(mFamilyInfo.getVersion());
				mModuleInfo = new ModuleInfo();
				mModuleInfo.setFollowdev(1);
				mModuleInfo.setFamilyid(mFamilyInfo.getFamilyId());
				mModuleInfo.setModuletype(mRmType);
				mModuleInfo.setName(mName);
				mModuleInfo.setExtend(extend);
				if (listener != null) {
					BLRoomInfo roomInfo = listener.selectRoom();
					// With no selected room, the module is sent with a null room id.
					mModuleInfo.setRoomid(roomInfo == null ? null : roomInfo.getRoomId());
				}
				mModuleInfo.setIcon(mIconPath);
				ModuleInfo.ModuleContent moduleContent =  new ModuleInfo.ModuleContent();
				moduleContent.setDid(mDeviceInfo.getDid());
				mModuleInfo.getModuledev().add(moduleContent);
				param.setModuleinfo(mModuleInfo);
				String jsonStr = JSON.toJSONString(param);
				Log.e("shmshmshm", "json = "+jsonStr);
				byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonStr);
				UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(jsonStr + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				head.setLoginsession(AppContents.getUserInfo().getSession());
				head.setUserid(AppContents.getUserInfo().getUserId());
				head.setFamilyid(mFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser http = new FamilyHttpPostAccesser(mContext);
				http.setOnLoadListener(new OnLoadListener() {

					@Override
					public void success() {
						listener.updateFamilyInfo();
					}
				});
				result = http.execute(BLApiUrls.Family.ADD_MODULE(), mFamilyInfo.getFamilyId(), head, data, CreateModuleResult.class);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CreateModuleResult result) {
			super.onPostExecute(result);
			// On success only the family version, the family record and the new module are saved;
			// createMode still splits did/sdid from mDeviceInfo for the record.
			if (result != null && result.getError() == 0) {
				mFamilyInfo.setVersion(result.getVersion());
				EControlApplication application = (EControlApplication) mContext.getApplicationContext();
				application.mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
				BLModuleInfo moduleInfo = createMode(result.getModuleid(), mModuleInfo, mDeviceInfo);
				insertModuleToDB(moduleInfo);
				listener.createSuccess(moduleInfo);
			}
			progressDialog.dismiss();
		}
	}

	/**
	 * Creates many modules in one ADD_MODULE_LIST request and binds each to its device locally.
	 * The request list and device list are captured in doInBackground and read again in
	 * onPostExecute.
	 */
	private class CreateModuleListTask extends AsyncTask<Void, Void, CreateModuleListResult> {

		private CreateModuleListInterfacer listener;
		private List<CreateModuleInfo> modulelist;
		private BLProgressDialog progressDialog;
		private List<BLDNADevice> deviceList;

		public CreateModuleListTask(CreateModuleListInterfacer listener) {
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(mContext, null);
			progressDialog.show();
		}

		@Override
		protected CreateModuleListResult doInBackground(Void... params) {
			CreateModuleListResult result = null;
			deviceList = listener.deviceList();
			// Both lists come from the listener on the background thread; deviceList must be
			// non-null whenever some entry carries device info, because queryDeviceInfo walks it.
			modulelist = listener.getCreateModuleList();
			// A null module list sends nothing; the task returns null and only the dialog is
			// closed.
			if (modulelist == null) {
				return result;
			}
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
			if (timestampResult != null && timestampResult.getError() == 0) {
				CreateModuleListParam param = new CreateModuleListParam();
				// This request sends getFamilyVersion(), while the other requests send
				// getVersion().
				param.setVersion(mFamilyInfo.getFamilyVersion());
				param.setModulelist(modulelist);
				String jsonStr = JSON.toJSONString(param);
				byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonStr);
				UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(jsonStr + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				head.setLoginsession(AppContents.getUserInfo().getSession());
				head.setUserid(AppContents.getUserInfo().getUserId());
				head.setFamilyid(mFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser http = new FamilyHttpPostAccesser(mContext);
				http.setOnLoadListener(new OnLoadListener() {

					@Override
					public void success() {
						listener.updateFamilyInfo();
					}
				});
				result = http.execute(BLApiUrls.Family.ADD_MODULE_LIST(), mFamilyInfo.getFamilyId(), head, data,
						CreateModuleListResult.class);
			}
			return result;
		}

		/**
		 * Linear search by did over the listener's device list; it returns the first match, or
		 * null when none matches.
		 */
		private BLDNADevice queryDeviceInfo(String did) {
			for (BLDNADevice deviceInfo : deviceList) {
				if (deviceInfo.getDid().equals(did)) {
					return deviceInfo;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(CreateModuleListResult result) {
			super.onPostExecute(result);
			if (result != null && result.getError() == 0 && result.getData() != null) {
				List<BLModuleInfo> moduleList = new ArrayList<BLModuleInfo>();
				// The i-th module id in the reply belongs to the i-th request entry, so the reply
				// list must be at least as long as modulelist. Entries without device info are
				// skipped but still advance i; with entries [noDevice, devA], devA takes the
				// reply's module id at index 1.
				for (int i = 0; i < modulelist.size(); i++) {
					CreateModuleInfo createModuleInfo = modulelist.get(i);
					// devinfo is checked first and subdevinfo is the fallback, matching how
					// CreateModuleTask fills only one of the two.
					DeviceInfoParam deviceInfoParam = createModuleInfo.getDevinfo();
					if (deviceInfoParam == null) {
						deviceInfoParam = createModuleInfo.getSubdevinfo();
					}
					if (deviceInfoParam != null) {
						// Sub-devices are looked up by their own sdid and top-level devices by
						// did, since deviceList holds each device under its own did.
						BLDNADevice deviceInfo = queryDeviceInfo(TextUtils.isEmpty(deviceInfoParam.getSdid()) ? deviceInfoParam.getDid() : deviceInfoParam.getSdid());
						String moduleid = result.getData().getModulelist().get(i).getModuleid();
						deleteDeviceRelation(deviceInfoParam.getDid(), deviceInfoParam.getSdid());
						EControlApplication application = (EControlApplication) mContext.getApplicationContext();
						application.mBLDeviceManager.insterDevice(deviceInfo, deviceInfoParam.getRoomid(), mFamilyInfo.getFamilyId());
						BLModuleInfo blModuleInfo = createMode(moduleid, createModuleInfo.getModuleinfo(), deviceInfo);
						moduleList.add(blModuleInfo);
					}
				}
				// The version inside the reply data, not a top-level field, becomes the family
				// version.
				mFamilyInfo.setVersion(result.getData().getVersion());
				EControlApplication application = (EControlApplication) mContext.getApplicationContext();
				application.mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
				insertModuleListToDB(moduleList);
				// Only the first created module is reported, or null when no entry had device
				// info; all of them have already been saved.
				listener.createSuccess(moduleList.size() > 0 ? moduleList.get(0) : null);
			}
			progressDialog.dismiss();
		}
	}

	@Override
	public void deleteModule(Object tag, final DeleteInterfacer deleteInterface) {
		if (tag instanceof BLModuleInfo) {
			final BLModuleInfo moduleInfo = (BLModuleInfo) tag;
			if (!TextUtils.isEmpty(moduleInfo.getDid()) && TextUtils.isEmpty(moduleInfo.getSubDevId()) && moduleInfo.getType() == 3) {
				BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(moduleInfo.getDid());
				if (deviceInfo != null) {
					new DeleteDevOutFamilyTask(deleteInterface).execute(deviceInfo);
				}
			}else {
				new DeleteModuleTask(deleteInterface).execute(moduleInfo);
			}
		} else if (tag instanceof BLDeviceInfo) {
			new DeleteDevOutFamilyTask(deleteInterface).execute((BLDeviceInfo) tag);
		}
	}

	/**
	 * Deletes one module on the server and then locally. For type 12 it first deletes the linked
	 * channel module, and for a sub-device module it also removes the sub-device through the SDK.
	 */
	private class DeleteModuleTask extends AsyncTask<BLModuleInfo, Void, FamilyEditResult> {

		private BLModuleInfo mModuleInfo;
		private BLProgressDialog progressDialog;
		private DeleteInterfacer mDeleteInterfacer;

		public DeleteModuleTask(DeleteInterfacer deleteInterfacer) {
			mDeleteInterfacer = deleteInterfacer;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(mContext, null);
			progressDialog.show();
		}

		@Override
		protected FamilyEditResult doInBackground(BLModuleInfo... params) {
			FamilyEditResult result = null;
			mModuleInfo = params[0];
			// The main module is deleted only if the channel step allows it; on false the task
			// returns null and the UI sees no success.
			if (deleteStbChanalModule(mModuleInfo, mDeleteInterfacer)) {
				RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
				if (timestampResult != null && timestampResult.getError() == 0) {
					ModuleDeleteParam param = new ModuleDeleteParam();
					param.setUserid(AppContents.getUserInfo().getUserId());
					param.setFamilyid(mFamilyInfo.getFamilyId());
					param.setModuleid(mModuleInfo.getModuleId());
					param.setVersion(mFamilyInfo.getVersion());
					String jsonStr = JSON.toJSONString(param);
					byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonStr);
					UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
							BLEncryptUtils.MD5String(jsonStr + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
									+ AppContents.getUserInfo().getUserId()));
					head.setLoginsession(AppContents.getUserInfo().getSession());
					head.setUserid(AppContents.getUserInfo().getUserId());
					head.setFamilyid(mFamilyInfo.getFamilyId());
					FamilyHttpPostAccesser http = new FamilyHttpPostAccesser(mContext);
					http.setOnLoadListener(new OnLoadListener() {

						@Override
						public void success() {
							if (mDeleteInterfacer != null) {
								mDeleteInterfacer.onFamilyDataUpdate();
							}
						}
					});
					result = http.execute(BLApiUrls.Family.DELETE_MODULE(), mFamilyInfo.getFamilyId(), head, data, FamilyEditResult.class);
					if (result != null && result.getError() == 0) {
						if (!TextUtils.isEmpty(mModuleInfo.getSubDevId())) {
							// After the server accepts the delete, the sub-device is removed from
							// its gateway through BLLet with up to three attempts, stopping at the
							// first success. A failure here does not change the returned result.
							for (int i = 0; i < 3; i++) {
								BLBaseResult delResult = BLLet.Controller.subDevDel(mModuleInfo.getDid(), mModuleInfo.getSubDevId());
								if (delResult != null && delResult.succeed()) {
									break;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			if (result != null && result.getError() == 0) {
				// Records a module_del statistics event with the module id and did before the
				// local delete.
				HashMap<String, String> statstic = new HashMap<>();
				statstic.put("moduleId", mModuleInfo.getModuleId());
				statstic.put("did", mModuleInfo.getDid());
				BLAppStatsticUtils.setEventOnClick("module_del", statstic);
				try {
					BLModuleInfoDao infoDao = new BLModuleInfoDao(mDBHelper);
					infoDao.deleteModule(mModuleInfo);
					mFamilyInfo.setVersion(result.getVersion());
					EControlApplication application = (EControlApplication) mContext.getApplicationContext();
					application.mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
					// When the module was linked to a device and no module with its did is left
					// locally, the device is dropped from the device manager. For a sub-device
					// module (did "P", sub id "S"), the remaining modules are counted by "P" while
					// the cached device is looked up by "S".
					if (!TextUtils.isEmpty(mModuleInfo.getDid()) || !TextUtils.isEmpty(mModuleInfo.getSubDevId())) {
						String did = TextUtils.isEmpty(mModuleInfo.getSubDevId()) ? mModuleInfo.getDid() : mModuleInfo.getSubDevId();
						List<BLModuleInfo> moduleInfos = infoDao.queryModuleInfoByDeviceId(mModuleInfo.getDid());
						if (moduleInfos.isEmpty()) {
							BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
							application.mBLDeviceManager.deleteDevice(deviceInfo);
						}
					}
					// The deleted module is reported with a null device; a SQLException above
					// skips this callback.
					if (mDeleteInterfacer != null) {
						mDeleteInterfacer.onDeleteSuccess(mModuleInfo, null);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			progressDialog.dismiss();
		}
		
		/**
		 * Returns whether the main module delete should go on. Modules not of type 12, a missing
		 * relation or channel module, a failed timestamp reply and any exception all return true.
		 * The method returns false only when the channel delete request comes back null or with an
		 * error.
		 */
		private boolean deleteStbChanalModule(BLModuleInfo mainModuleInfo, DeleteInterfacer mDeleteInterfacer){
			try {
				if(mainModuleInfo.getType() != 12){
					return true;
				}
				
				ModuleRelationInfoDao monitorDao = new ModuleRelationInfoDao(mDBHelper);
				// The relation row links the main module to its channel module; only its module id
				// is used, to load the channel module.
				ModuleRelationInfo moduleRelationInfo = monitorDao.queryStbChannelModule(mainModuleInfo.getModuleId());
				
				
				BLModuleInfo channelModule = null;
				if(moduleRelationInfo != null){
					BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mDBHelper);
					channelModule = moduleInfoDao.queryForId(moduleRelationInfo.getModuleId());
				}
				
				if(channelModule == null){
					return true;
				}
				
				RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
				if(timestampResult == null || timestampResult.getError() != 0){
					return true;
				}
				
				ModuleDeleteParam param = new ModuleDeleteParam();
				param.setUserid(AppContents.getUserInfo().getUserId());
				param.setFamilyid(mFamilyInfo.getFamilyId());
				param.setModuleid(channelModule.getModuleId());
				param.setVersion(mFamilyInfo.getVersion());
				String jsonStr = JSON.toJSONString(param);
				byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonStr);
				UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(jsonStr + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				head.setLoginsession(AppContents.getUserInfo().getSession());
				head.setUserid(AppContents.getUserInfo().getUserId());
				head.setFamilyid(mFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser http = new FamilyHttpPostAccesser(mContext);
				http.setOnLoadListener(new OnLoadListener() {

					@Override
					public void success() {
						if (mDeleteInterfacer != null) {
							mDeleteInterfacer.onFamilyDataUpdate();
						}
					}
				});
				// This post runs before the main module's post, so the family version it stores is
				// the one the main delete then sends.
				FamilyEditResult result = http.execute(BLApiUrls.Family.DELETE_MODULE(), mFamilyInfo.getFamilyId(), head, data, FamilyEditResult.class);
				if (result != null && result.getError() == 0) {
					HashMap<String, String> statstic = new HashMap<>();
					statstic.put("moduleId", mModuleInfo.getModuleId());
					statstic.put("did", mModuleInfo.getDid());
					BLAppStatsticUtils.setEventOnClick("module_del", statstic);
					try {
						BLModuleInfoDao infoDao = new BLModuleInfoDao(mDBHelper);
						infoDao.deleteModule(channelModule);
						mFamilyInfo.setVersion(result.getVersion());
						EControlApplication application = (EControlApplication) mContext.getApplicationContext();
						application.mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// The listener hears about the channel module first, and later, in
					// onPostExecute, about the main module.
					if (mDeleteInterfacer != null) {
						mDeleteInterfacer.onDeleteSuccess(channelModule, null);
					}
					return true;
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Removes a device from the family on the server, then deletes it from the device manager
	 * along with all its local modules. It reads the family from HomePageActivity.mBlFamilyInfo
	 * rather than mFamilyInfo, so that static must be set before this task runs.
	 */
	private class DeleteDevOutFamilyTask extends AsyncTask<BLDeviceInfo, Void, FamilyEditResult> {

		private BLDeviceInfo mDevInfo;
		private BLProgressDialog progressDialog;
		private DeleteInterfacer mDeleteInterfacer;

		public DeleteDevOutFamilyTask(DeleteInterfacer deleteInterfacer) {
			mDeleteInterfacer = deleteInterfacer;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(mContext, null);
			progressDialog.show();
		}

		@Override
		protected FamilyEditResult doInBackground(BLDeviceInfo... params) {
			mDevInfo = params[0];
			FamilyEditResult result = null;
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
			if (timestampResult != null && timestampResult.getError() == 0) {
				DeleteDevParam param = new DeleteDevParam();
				// Only the device's did is sent; no sub-device id is included.
				param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
				param.setUserid(AppContents.getUserInfo().getUserId());
				param.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());
				param.setDid(mDevInfo.getDid());
				String jsonStr = JSON.toJSONString(param);
				byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonStr);
				UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(jsonStr + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				head.setLoginsession(AppContents.getUserInfo().getSession());
				head.setUserid(AppContents.getUserInfo().getUserId());
				head.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser http = new FamilyHttpPostAccesser(mContext);
				result = http.execute(BLApiUrls.Family.DELETE_DEV(), HomePageActivity.mBlFamilyInfo.getFamilyId(), head, data, FamilyEditResult.class);
				if (result != null && result.getError() == 0) {
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			if (result != null && result.getError() == 0) {
				// The returned version is stored on the HomePageActivity family, which is also the
				// family saved through the family manager.
				HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(mDBHelper, HomePageActivity.mBlFamilyInfo);
				Log.e("shmshmshm", "11111111111111111111111");
				deleteDevice(mDevInfo);
				// mDeleteInterfacer is called without a null check here, so callers of this path
				// must pass a listener.
				mDeleteInterfacer.onDeleteSuccess(null, mDevInfo);
				// Set only after a successful device delete.
				BLSettings.MEED_REFRESH_ROOM = true;
			}
			progressDialog.dismiss();
			Log.e("shmshmshm", "222222222222222222222");
		}

		/**
		 * The manager call uses mDevInfo and the module query uses the parameter; the only caller
		 * passes mDevInfo, so both refer to the same device. Every local module with that did is
		 * removed, and a SQLException leaves those modules in place.
		 */
		private void deleteDevice(BLDeviceInfo deviceInfo) {
			Log.e("shmshmshm", "3333333333333333333");
			mApplication.mBLDeviceManager.deleteDevice(mDevInfo);
			try {
				BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mDBHelper);
				List<BLModuleInfo> moduleInfoList = moduleInfoDao.queryModuleInfoByDeviceId(deviceInfo.getDid());
				moduleInfoDao.deleteModuleList(moduleInfoList);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			Log.e("shmshmshm", "34444444444444444444");
		}
	}
}
