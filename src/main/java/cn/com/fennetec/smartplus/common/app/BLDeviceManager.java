/*
 * Keeps the current family's devices in one shared in-memory list, stores them through ORMLite
 * DAOs, and registers them with the BroadLink SDK controller. switchFamily empties that list and
 * the SDK registrations, then reloads both from the family-device relation table. The insert,
 * update and delete methods each change one device in the list, and, depending on the method, in
 * the DB and the SDK. LAN scan results arrive separately through scanNewDevice and count as
 * present for 15 seconds after the last sighting. The remaining helpers filter the list by profile
 * category, or query the server and a gateway.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.FamilyDeviceRelation;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.GetConfigDevParam;
import cn.com.fennetec.smartplus.http.data.GetConfigDevResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BLDeviceManager {

    /**
     * Singleton slot, filled lazily by getInstance and set back to null by destory.
     */
    private static BLDeviceManager mBLDeviceManager = null;

    /**
     * Scanned LAN devices keyed by did. Each scan overwrites the entry for its did, and only
     * destory clears the map.
     */
    public static volatile HashMap<String, BLDNADevice> mLocalDeviceList = new HashMap<String, BLDNADevice>();
    /**
     * Time in milliseconds that each did was last reported by scanNewDevice.
     * getLoaclWifiDeviceList uses it for its 15 second window.
     */
    private static volatile HashMap<String, Long> mDevScanLastTime = new HashMap<String, Long>();

    /**
     * The current family's devices. switchFamily and getDevList return this same list object, so
     * callers see later adds and removals.
     */
    private static volatile List<BLDeviceInfo> mFamilyDevList = new ArrayList<BLDeviceInfo>();

    /**
     * Acquired on first use by getHelper and released by destory through releaseHelper.
     */
    private DatabaseHelper mDatabaseHelper = null;

    private Context mContext;

    /**
     * Only the context passed on the first call is kept. Later contexts are ignored until destory
     * clears the instance.
     */
    public static BLDeviceManager getInstance(Context context) {
        if (mBLDeviceManager == null)
            mBLDeviceManager = new BLDeviceManager(context);
        return mBLDeviceManager;
    }

    private BLDeviceManager(Context context) {
        mContext = context;
    }


    /**
     * Clears the list before querying, so it holds only the new family's devices. If the relation
     * query throws after the clear, the returned list is empty and the SDK has no devices.
     */
    public List<BLDeviceInfo> switchFamily(String id) {
        try {
            FamilyDeviceRelationDao familyroomdao = new FamilyDeviceRelationDao(getHelper());
            clearUserDevDate();
            mFamilyDevList.addAll(familyroomdao.queryDeviceAllListByFamilyId(id));
            // Registers every loaded device with the SDK, subject to the pid check in
            // addToDevToNetWorkInit.
            addDevListToEContolNetWorkLib();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return mFamilyDevList;
    }

    private void addDevListToEContolNetWorkLib() {
        if (mFamilyDevList != null) {
            int length = mFamilyDevList.size();
            for (int i = 0; i < length; i++) {
                BLDeviceInfo deviceInfo = mFamilyDevList.get(i);
                // A clone is registered, so the SDK does not hold the cached entry itself.
                addToDevToNetWorkInit(deviceInfo.cloneBLDNADevice());
            }
        }
    }

    /**
     * Clears both the cache and every SDK registration. Scanned LAN devices in mLocalDeviceList
     * are kept.
     */
    public void clearUserDevDate() {
        mFamilyDevList.clear();
        BLLet.Controller.removeAllDevice();
    }

    public List<BLDeviceInfo> getDevList() {
        return mFamilyDevList;
    }

    /**
     * 根据did获取设备
     *
     * @param did
     * @return 设备信息
     */
    public synchronized BLDeviceInfo queryDeivceFromCache(String did) {
        // Does a linear scan of the cached list. A null or empty did returns null at once, and if
        // two entries share a did the first one wins.
        if (!TextUtils.isEmpty(did)) {
            for (int i = 0; i < mFamilyDevList.size(); i++) {
                BLDeviceInfo deviceInfo = mFamilyDevList.get(i);
                if (deviceInfo != null && deviceInfo.getDid() != null && deviceInfo.getDid().equals(did))
                    return deviceInfo;
            }

        }
        return null;
    }

    /**
     * Uses queryForId with the did, so the did is the row key. Returns null for an empty did, a
     * missing row, or an SQLException.
     */
    public BLDeviceInfo queryDeivceFromDB(String did) {
        if (!TextUtils.isEmpty(did)) {
            try {
                BLDeviceInfoDao blDeviceInfoDao = new BLDeviceInfoDao(getHelper());
                BLDeviceInfo deviceInfo = blDeviceInfoDao.queryForId(did);
                return deviceInfo;
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Stores the device and stamps the current time under the same did. A repeat scan replaces the
     * earlier object and renews its window.
     */
    public synchronized void scanNewDevice(BLDNADevice deviceInfo, boolean isNewDevice) {
        mDevScanLastTime.put(deviceInfo.getDid(), System.currentTimeMillis());
        mLocalDeviceList.put(deviceInfo.getDid(), deviceInfo);
    }

    /**
     * Merges the given fields into the cached entry for the same did, or into a new one, and
     * writes that entry to the DB. A new entry gets the given did, so later cache lookups by did
     * find it.
     */
    public void updateDevice(BLDeviceInfo deviceInfo) {
        try {
            BLDeviceInfoDao devDao = new BLDeviceInfoDao(getHelper());
            BLDeviceInfo cacheDevceInfo = queryDeivceFromCache(deviceInfo.getDid());

            // On the first update for a did, the new entry is added to the cache before its fields
            // are set.
            if (cacheDevceInfo == null) {
                cacheDevceInfo = new BLDeviceInfo();
                cacheDevceInfo.setDid(deviceInfo.getDid());
                mFamilyDevList.add(cacheDevceInfo);
            }

            cacheDevceInfo.setMac(deviceInfo.getMac());
            cacheDevceInfo.setDeviceType(deviceInfo.getDeviceType());
            cacheDevceInfo.setPid(deviceInfo.getPid());
            cacheDevceInfo.setKey(deviceInfo.getKey());
            cacheDevceInfo.setLock(deviceInfo.isLock());
            cacheDevceInfo.setName(deviceInfo.getName());
            cacheDevceInfo.setPassword(deviceInfo.getPassword());
            // Copies subDevice but not pdid. insterDevice copies pdid but not subDevice.
            cacheDevceInfo.setSubDevice(deviceInfo.getSubDevice());
            cacheDevceInfo.setTerminalId(deviceInfo.getTerminalId());
            cacheDevceInfo.setExtend(deviceInfo.getExtend());
            // Writes the cached entry, not the argument, so the DB row matches what later cache
            // lookups return. The SDK registration is not touched here.
            devDao.createOrUpdate(cacheDevceInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when familyId is the family on the home page. A new entry is appended to the cache
     * with the given fields copied, and its clone is what goes to the SDK. Nothing is
     * written to the DB.
     */
    public void insterDeviceList(BLDeviceInfo deviceInfo, String familyId) {
    	if(HomePageActivity.mBlFamilyInfo != null){
	    	if(HomePageActivity.mBlFamilyInfo.getFamilyId().equals(familyId)){
		    	BLDeviceInfo fDeviceInfo = queryDeivceFromCache(deviceInfo.getDid());
		    	// An existing entry for the did is reused, and its fields are overwritten below.
		    	if (fDeviceInfo == null) {
		    		fDeviceInfo = new BLDeviceInfo();
		    		mFamilyDevList.add(fDeviceInfo);
		    	}
		    		fDeviceInfo.setDid(deviceInfo.getDid());
		    		fDeviceInfo.setPdid(deviceInfo.getPdid());
		    		fDeviceInfo.setTerminalId(deviceInfo.getTerminalId());
		    		
		    		fDeviceInfo.setKey(deviceInfo.getKey());
		    		fDeviceInfo.setLock(deviceInfo.isLock());
		    		fDeviceInfo.setMac(deviceInfo.getMac());
		    		fDeviceInfo.setName(deviceInfo.getName());
		    		fDeviceInfo.setPassword(deviceInfo.getPassword());
		    		fDeviceInfo.setDeviceType(deviceInfo.getDeviceType());
		    		fDeviceInfo.setPid(deviceInfo.getPid());
		    		fDeviceInfo.setExtend(deviceInfo.getExtend());
		    	// Registers a clone of the merged entry, so devices with the excluded pid stay
		    	// cache-only.
		    	addToDevToNetWorkInit(fDeviceInfo.cloneBLDNADevice());
		    }
    	}
    	
    }

    /**
     * Builds the cached entry from the SDK object and saves it. It then inserts a new family/room
     * relation row on every call, and finally registers the original SDK object. The entry is
     * added to the cache whether or not familyId is the family currently shown.
     */
    public void insterDevice(BLDNADevice deviceInfo, String roomId, String familyId) {
        try {
            BLDeviceInfo blDeviceInfo = queryDeivceFromCache(deviceInfo.getDid());

            if (blDeviceInfo == null) {
                blDeviceInfo = new BLDeviceInfo();
                mFamilyDevList.add(blDeviceInfo);
            }

            BLDeviceInfoDao blDeviceInfoDao = new BLDeviceInfoDao(getHelper());

            blDeviceInfo.setDid(deviceInfo.getDid());
            blDeviceInfo.setMac(deviceInfo.getMac());
            // Field names differ between the two types: type becomes deviceType, and getId becomes
            // terminalId.
            blDeviceInfo.setDeviceType(deviceInfo.getType());
            blDeviceInfo.setPid(deviceInfo.getPid());
            blDeviceInfo.setKey(deviceInfo.getKey());
            blDeviceInfo.setLock(deviceInfo.isLock());
            blDeviceInfo.setName(deviceInfo.getName());
            blDeviceInfo.setPassword(deviceInfo.getPassword());
            blDeviceInfo.setTerminalId(deviceInfo.getId());
            blDeviceInfo.setPdid(deviceInfo.getpDid());
            blDeviceInfo.setExtend(deviceInfo.getExtend());
            blDeviceInfoDao.createOrUpdate(blDeviceInfo);

            FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(getHelper());
            FamilyDeviceRelation relation = new FamilyDeviceRelation();
            relation.setDeviceInfo(blDeviceInfo);
            relation.setRoomId(roomId);
            relation.setFamilyId(familyId);
            // create, not createOrUpdate, so each call inserts a fresh relation object.
            relationDao.create(relation);

            addToDevToNetWorkInit(deviceInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void addToDevToNetWorkInit(BLDNADevice deviceInfo) {
        // A device with a null pid, or exactly this pid, is not added to the SDK controller. It
        // still stays in the cache and DB.
        if (deviceInfo != null && deviceInfo.getPid() != null &&
                !deviceInfo.getPid().equals("0000000000000000000000008d270000"))
            BLLet.Controller.addDevice(deviceInfo);
    }

    /**
     * 设备绑定到用户
     *
     * @param devInfo
     */
    public void boundDevToUser(final BLDNADevice devInfo) {
        // Binding runs on a new thread and its result is discarded. The method returns before the
        // server call finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BLLet.Controller.bindWithServer(devInfo);
            }
        }).start();
    }

    /**
     * Example: a device last scanned at t=100000 ms is listed until t=114999 and dropped from the
     * result at t=115000. It stays in mLocalDeviceList. Entries with no timestamp are skipped.
     */
    public synchronized List<BLDNADevice> getLoaclWifiDeviceList() {
        List<BLDNADevice> tempList = new ArrayList<BLDNADevice>();
        HashMap<String, BLDNADevice> deviceList = mLocalDeviceList;
        Iterator<Map.Entry<String, BLDNADevice>> iter = deviceList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, BLDNADevice> entry = iter.next();
            BLDNADevice deviceInfo = entry.getValue();
            Long sceneTime = mDevScanLastTime.get(deviceInfo.getDid());
            if (null != sceneTime && System.currentTimeMillis() - sceneTime < 15000) {
                tempList.add(deviceInfo);
            }
        }
        return tempList;
    }

    /**
     * Deletes from the DB first. If that throws, the cache and SDK are left unchanged. The cache
     * removal looks the entry up by did, so it works even when the argument is a different object.
     */
    public synchronized void deleteDevice(BLDeviceInfo deviceInfo) {
        try {
            BLDeviceInfoDao blDeviceInfoDao = new BLDeviceInfoDao(getHelper());
            blDeviceInfoDao.deleteDevice(deviceInfo);
            mFamilyDevList.remove(queryDeivceFromCache(deviceInfo.getDid()));
            BLLet.Controller.removeDevice(deviceInfo.getDid());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the static lists and drops the singleton, so the next getInstance builds a fresh
     * manager with a new DB helper.
     */
    public void destory() {
        mFamilyDevList.clear();
        mLocalDeviceList.clear();
        mBLDeviceManager = null;
        releaseHelper();
    }

    private DatabaseHelper getHelper() {
        // OpenHelperManager counts acquisitions. Caching the helper means one acquire here matches
        // the single release in releaseHelper.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    private void releaseHelper() {
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * Only top-level devices (empty pdid) are checked, using the interface list of the profile's
     * first suid. Devices without a profile are left out.
     */
    public List<BLDeviceInfo> iftttDevList() {
        List<BLDeviceInfo> rmDevList = new ArrayList<BLDeviceInfo>();
        for (BLDeviceInfo dev : mFamilyDevList) {
            if (TextUtils.isEmpty(dev.getPdid())) {
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(dev.getPid());
                if (profileInfo != null && BLDevSrvConstans.isIFTTTCategory(((BLDevSuidInfo) profileInfo.getSuids().get(0)).getIntfsList())) {
                    rmDevList.add(dev);
                }
            }
        }
        return rmDevList;
    }

    /**
     * Same top-level filter, but it tests the profile's service list for the RM category.
     */
    public List<BLDeviceInfo> rmDevList() {
        List<BLDeviceInfo> rmDevList = new ArrayList<BLDeviceInfo>();
        for (BLDeviceInfo dev : mFamilyDevList) {
            if (TextUtils.isEmpty(dev.getPdid())) {
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(dev.getPid());
                if (profileInfo != null && BLDevSrvConstans.isRMCategory(profileInfo.getSrvs())) {
                    rmDevList.add(dev);
                }
            }
        }
        return rmDevList;
    }

    /**
     * Narrows the RM devices to those whose first suid lists the "rfsend" interface.
     */
    public List<BLDeviceInfo> rmRFDevList() {
        List<BLDeviceInfo> rmDevList = new ArrayList<BLDeviceInfo>();
        for (BLDeviceInfo dev : mFamilyDevList) {
            if (TextUtils.isEmpty(dev.getPdid())) {
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(dev.getPid());
                if (profileInfo != null && BLDevSrvConstans.isRMCategory(profileInfo.getSrvs())) {
                    if (((BLDevSuidInfo) profileInfo.getSuids().get(0)).getIntfsList().contains("rfsend")) {
                        rmDevList.add(dev);
                    }
                }
            }
        }
        return rmDevList;
    }

    /**
     * Gets a timestamp and key, serializes the did lists to JSON, and AES-encrypts the body with
     * that key. It signs the request with an MD5 of the JSON, a fixed string, the timestamp and
     * the user id, then posts on the calling thread with error toasts off. Returns null if the
     * timestamp request fails or the server reports an error.
     */
    public List<String> queryAddFamilyDevList(List<String> didList,List<String> sDidList) {
    	RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
    	if(timestampResult != null && timestampResult.getError() == 0){
    		GetConfigDevParam param = new GetConfigDevParam();
    		param.setDids(didList);
    		param.setSdids(sDidList);
    		String json = JSON.toJSONString(param);
    		byte[] loginBytes = BLEncryptUtils
    				.aesNoPadding(timestampResult.getKey(),
    						json);

    		UserHeadParam baseHeadParam = new UserHeadParam(
    				timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json
    				+ "YOUR_SIGN_SALT"
    				+ timestampResult.getTimestamp()
    				+ AppContents.getUserInfo().getUserId()));

    		baseHeadParam.setLoginsession(AppContents.getUserInfo()
    				.getSession());
    		baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
    		
    		
    		BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(mContext);
    		httpAccessor.setToastError(false);
    		GetConfigDevResult configDevResult = httpAccessor.execute(
    				BLApiUrls.Family.GET_CONFIG_DEVICE_LIST(),
    				baseHeadParam,loginBytes, GetConfigDevResult.class);

    		if(configDevResult != null && configDevResult.getError() == 0){
    			return configDevResult.getConfigdev();
    		}
    	}
    	return null;
    }

    /**
     * Asks for 5 sub-devices from index 0. If fewer than the total came back, it asks once more
     * from the count received. Example: total 12, the first call gives 5, the second call starts
     * at index 5 and adds up to 5 more, for 10 entries.
     */
    public BLSubDevListResult queryGetSubDevList(String getwayDid) {
        BLSubDevListResult subDevListResult = BLLet.Controller.devSubDevListQuery(getwayDid,0,5);
        if (subDevListResult != null && subDevListResult.succeed()) {
            if (subDevListResult.getData() != null && subDevListResult.getData().getList() != null) {
                int total = subDevListResult.getData().getTotal();
                int index = 0;
                if (subDevListResult.getData().getList().size() < total) {
                    index = subDevListResult.getData().getList().size();
                    BLSubDevListResult queryResult = null;
                    // Tries up to three times and stops at the first successful reply.
                    for(int i = 0; i < 3; i++){
                        queryResult = BLLet.Controller.devSubDevListQuery(getwayDid,index,5);
                        if(queryResult != null && queryResult.succeed())
                            break;
                    }
                    Log.e("shmshmshm" ,"queryResult = " + JSON.toJSONString(queryResult));
                    if(queryResult != null && queryResult.succeed()){
                        if (queryResult.getData() != null && queryResult.getData().getList() != null) {
                            subDevListResult.getData().getList().addAll(queryResult.getData().getList());
                            // The merged result takes the second page's index.
                            subDevListResult.getData().setIndex(queryResult.getData().getIndex());
                        }else{
                            // If the follow-up returns no list or fails, that follow-up result is
                            // returned in place of the first page.
                            return queryResult;
                        }
                    }else{
                        return queryResult;
                    }
                }
            }
        }
        return subDevListResult;
    }
}
