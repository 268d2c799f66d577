/*
 * Keeps a process-wide cached list of the current user's families, mirrors it into a local
 * database, and rebuilds that database from family data fetched from a cloud service. init must
 * run first: it records the user id that the create methods check and fills the cache from the
 * user–family relation table. Each cloud call fetches a timestamp result, signs a JSON body with
 * an MD5 over body, key text, timestamp and user id, encrypts the body with the returned key, and
 * posts it. checkoutCloudData ties these together: it fetches details for the listed families,
 * wipes the database and cache, then createOrUpdateFamilyDate turns rooms, devices and modules
 * into rows and finally refills the cache.
 */
package cn.com.fennetec.smartplus.common.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLActionsInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLFamilyInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleStatusInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.dao.UserFamilyRelationDao;
import cn.com.fennetec.smartplus.db.data.BLActionsInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.FamilyDeviceRelation;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.db.data.UserFamilyRelation;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.ApplianceActionInfo;
import cn.com.fennetec.smartplus.http.data.ApplianceInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BLModuleSceneContent;
import cn.com.fennetec.smartplus.http.data.CreateDefaultFamilyResult;
import cn.com.fennetec.smartplus.http.data.DeviceInfoParam;
import cn.com.fennetec.smartplus.http.data.EditFamilyIconParam;
import cn.com.fennetec.smartplus.http.data.FamilyCreateParam;
import cn.com.fennetec.smartplus.http.data.FamilyDataInfo;
import cn.com.fennetec.smartplus.http.data.FamilyInfo;
import cn.com.fennetec.smartplus.http.data.FamilyVersionResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.MyFamilyVersionInfo;
import cn.com.fennetec.smartplus.http.data.QueryFamilyInfoParam;
import cn.com.fennetec.smartplus.http.data.QueryMyFamilyVersionResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.RoomInfo;
import cn.com.fennetec.smartplus.http.data.SceneActionInfo;
import cn.com.fennetec.smartplus.http.data.UserDataResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.http.data.UserIdParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reached through getInstance; the family cache is a static field, so its contents are shared
 * process-wide rather than held per instance.
 */
public class BLFamilyManager {
    /**
     * Used for timestamp requests, the HTTP accessor, string resources, and for reaching the
     * application object that receives each converted device.
     */
    private Context mContext;
    private static BLFamilyManager mBLFamilyManager;

    /**
     * Creates the instance lazily on first call; the context given then is the one kept, and the
     * context passed on any later call is ignored.
     */
    public static BLFamilyManager getInstance(Context context) {
        if (mBLFamilyManager == null) {
            mBLFamilyManager = new BLFamilyManager(context);
        }
        return mBLFamilyManager;
    }

    private BLFamilyManager(Context context) {
        this.mContext = context;
    }

    /**
     * getFamilyList and init hand out this same list object, so callers see later additions,
     * merges and removals instead of a snapshot.
     */
    private static ArrayList<BLFamilyInfo> mFamilyList = new ArrayList<>();
    /**
     * Assigned only by init with a non-null id; while it is null, both creatFamilyInfo overloads
     * return before touching the database or the cache.
     */
    private String mUserId;

    /**
     * A null userId changes nothing and returns whatever the cache already holds. Otherwise
     * mUserId is updated first, and the cache is cleared before the query, so an SQLException from
     * the query leaves an empty cache for the new user.
     */
    public ArrayList<BLFamilyInfo> init(DatabaseHelper helper, String userId) {
        if (userId != null) {
            mUserId = userId;
            try {
                UserFamilyRelationDao userFamilyRelationDao = new UserFamilyRelationDao(helper);
                // Clearing and refilling in place, instead of assigning a new list, keeps lists
                // already returned to callers pointing at the current data.
                mFamilyList.clear();
                mFamilyList.addAll(userFamilyRelationDao.queryFamilyList(mUserId));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mFamilyList;
    }

    /**
     * get all family list
     *
     * @return Load Family List
     */
    public ArrayList<BLFamilyInfo> getFamilyList() {
        // Returns the live cache; changing the returned list changes what every other method of
        // this class sees.
        return mFamilyList;
    }


    /**
     * Create Family Instance
     */
    public void creatFamilyInfo(DatabaseHelper helper, BLFamilyInfo blFamilyInfo) {
        // Without a user from init nothing is written or cached.
        if (mUserId == null) {
            return;
        }
        try {
            UserFamilyRelationDao userFamilyRelationDao = new UserFamilyRelationDao(helper);
            BLFamilyInfoDao familyInfoDao = new BLFamilyInfoDao(helper);

            UserFamilyRelation userFamilyRelation = new UserFamilyRelation();
            userFamilyRelation.setFamilyInfo(blFamilyInfo);
            userFamilyRelation.setUserId(mUserId);
            // The relation row is written before the family row; if either write throws, the cache
            // is left unchanged, though a relation row already written stays in the database.
            userFamilyRelationDao.createOrUpdate(userFamilyRelation);
            // The append below runs only after both writes succeed, and no lookup by family id is
            // made first, so calling this twice with the same family caches it twice.
            familyInfoDao.createOrUpdate(blFamilyInfo);
            //添加元素
            mFamilyList.add(blFamilyInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the whole list through the DAO for the current user, then merges it into the cache. A
     * family already cached is updated in place so existing references stay valid, and a new one
     * is appended. Returns false when the write fails.
     */
    public boolean creatFamilyInfo(DatabaseHelper helper, List<BLFamilyInfo> blFamilyInfos) {
        // With no user set this returns true without writing, so createOrUpdateFamilyDate carries
        // on as if the families had been saved.
        if (mUserId == null) {
            return true;
        }
        try {
            BLFamilyInfoDao familyInfoDao = new BLFamilyInfoDao(helper);
            // The DAO receives the whole list with the user id in one call; an SQLException here
            // skips the cache merge entirely and returns false.
            familyInfoDao.createFamilyList(blFamilyInfos,mUserId);
            for (int i = 0; i < blFamilyInfos.size(); i++) {
                // Example: the cache holds families A and B and the input holds A and C; the
                // cached A object receives C-independent fields from the new A via pasteFamily, C
                // is appended, and B stays untouched.
                BLFamilyInfo localFamily = queryFamilyInfo(blFamilyInfos.get(i).getFamilyId());
                if (localFamily == null) {
                    mFamilyList.add(blFamilyInfos.get(i));
                }else {
                    localFamily.pasteFamily(blFamilyInfos.get(i));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * No user check is made here, unlike the create methods.
     */
    public void updateFamilyInfo(DatabaseHelper helper,BLFamilyInfo familyInfo) {
        try {
            // The cache is changed before the database write, so if createOrUpdate throws, the
            // cache already shows the new values while the stored row keeps the old ones.
            BLFamilyInfo instance = queryFamilyInfo(familyInfo.getFamilyId());
            if (instance != null) {
                instance.pasteFamily(familyInfo);
            }else {
                mFamilyList.add(familyInfo);
            }
            BLFamilyInfoDao familyInfoDao = new BLFamilyInfoDao(helper);
            familyInfoDao.createOrUpdate(familyInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Query Family Instance by Familyid
     *
     * @return BLFamilyInfo
     */
    public BLFamilyInfo queryFamilyInfo(String familyId) {
        // A null or empty id returns null without scanning; otherwise the first cached family
        // whose id equals the argument is returned.
        if (!TextUtils.isEmpty(familyId)) {
            for (int i = 0; i < mFamilyList.size(); i++) {
                if (mFamilyList.get(i).getFamilyId().equals(familyId)) {
                    return mFamilyList.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Clears the local database and the cached family list
     */
    public void deleteAllFamilyUserFamilyRelation(DatabaseHelper helper) {
        // Wipes the whole local database through the helper, not only family rows, and then
        // empties the cache; checkoutCloudData relies on this before saving fresh cloud data.
        helper.cleanDB();
        mFamilyList.clear();
    }

    /**
     * Delete Family
     */
    public boolean deleteFamily(DatabaseHelper helper, String familyId) {
        try {
            UserFamilyRelationDao userFamilyRelationDao = new UserFamilyRelationDao(helper);
            // Only the user–family relation DAO is called here. The result is true only when the
            // family was also found in the cache and removed; a family absent from the cache
            // yields false even though the relation delete already ran.
            userFamilyRelationDao.deleteFamilyRelationData(familyId);
            BLFamilyInfo familyInfo = queryFamilyInfo(familyId);
            if (familyInfo != null) {
                return mFamilyList.remove(familyInfo);
            } else {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only when the relation delete throws; the cache is not touched in that case.
        return false;
    }

    /**
     * Whether any family is cached locally
     */
    public boolean hasLocalFamilyData() {
        // Equivalent to the negation of isEmpty on the cached list.
        if (getFamilyList().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * get cloud data
     *
     * @return null,error;
     */
    public List<MyFamilyVersionInfo> getCloudUserFamilyVersionSync() {
        // getTimestamp supplies the timestamp, an error code and the key text; a null result or a
        // non-zero error skips the request and the method returns null.
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        QueryMyFamilyVersionResult result = null;
        if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
            UserIdParam userIdParam = new UserIdParam();
            userIdParam.setUserid(AppContents.getUserInfo().getUserId());
            String strParam = JSON.toJSONString(userIdParam);
            // The signature is the MD5 of the JSON body followed by the key constant, the
            // timestamp and the user id, in that order; the encrypted body below must be built
            // from the same strParam for it to match.
            UserHeadParam baseHeadParam = new UserHeadParam(
                    requestTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(strParam
                            + "YOUR_APP_KEY"
                            + requestTimestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            // The key text from the timestamp result is turned into bytes and used to encrypt the
            // exact JSON string that was signed.
            byte[] bodyParam = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()), strParam);
            BLHttpPostAccessor bLHttpPostAccessor = new BLHttpPostAccessor(mContext);
            result = bLHttpPostAccessor.execute(BLApiUrls.Family.GET_FAMILY_VERSION_LIST(), baseHeadParam, bodyParam, QueryMyFamilyVersionResult.class);
            // Null comes back on every failure: no timestamp, no response, a non-zero error, or a
            // missing family list. An empty list from the server is passed through as it is.
            if (result != null && result.getError() == 0 && result.getFamilyinfo() != null) {
                return result.getFamilyinfo();
            }
        }
        return null;
    }

    /**
     * Follows the same signing scheme, adding the family id to the body and to the header. Unlike
     * the list call, the parsed result is returned even when its error code is non-zero, so
     * callers must check getError; null means the timestamp step failed or execute returned null.
     */
    public FamilyVersionResult getCloudFamilyVersionSync(String familyId){
        FamilyVersionResult result = null;
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
            EditFamilyIconParam userIdParam = new EditFamilyIconParam();
            userIdParam.setUserid(AppContents.getUserInfo().getUserId());
            userIdParam.setFamilyid(familyId);
            String strParam = JSON.toJSONString(userIdParam);
            UserHeadParam baseHeadParam = new UserHeadParam(
                    requestTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(strParam
                            + "YOUR_APP_KEY"
                            + requestTimestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(familyId);
            byte[] bodyParam = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()), strParam);
            BLHttpPostAccessor bLHttpPostAccessor = new BLHttpPostAccessor(mContext);
            result = bLHttpPostAccessor.execute(BLApiUrls.Family.GET_FAMILY_VERSION(), baseHeadParam, bodyParam, FamilyVersionResult.class);
        }
        return result;
    }
    /**
     * Load the cloud data of the given families and replace the local data with it
     *
     * @return true on success, false if saving failed or the cloud returned no family, null if nothing was loaded
     */
    public Boolean checkoutCloudData(DatabaseHelper helper, List<MyFamilyVersionInfo> familyVersionlist) {
        // Outcomes: null when the input is null or empty or the detail request fails; false when
        // the request succeeds with an empty family list; otherwise the save result. Example: two
        // version entries, server answers with zero families, result is false and local data stays
        // as it was.
        if (familyVersionlist != null && !familyVersionlist.isEmpty()) {
            QueryFamilyInfoParam queryFamilyInfoParam = new QueryFamilyInfoParam();
            queryFamilyInfoParam.setUserid(AppContents.getUserInfo().getUserId());
            for (MyFamilyVersionInfo familyVersionInfo : familyVersionlist) {
                // Every family id from the version list is added to the one request, so all
                // families are fetched in a single call.
                queryFamilyInfoParam.getFamilyid().add(familyVersionInfo.getId());
            }
            List<FamilyDataInfo> dataList = loadCloudFamilyData(queryFamilyInfoParam);
            Log.d("versionCode", "云端家庭数据：" + (dataList == null ? null : dataList.size()));
            if (dataList != null && !dataList.isEmpty()) {
                // The wipe happens only when at least one family came back, but it happens before
                // the save, so a save failure leaves the database and the cache empty or partly
                // filled.
                deleteAllFamilyUserFamilyRelation(helper);
                return createOrUpdateFamilyDate(helper, dataList);
            }else if(dataList != null){
                return false;
            }
        }
        return null;
    }

    /**
     * Passing null makes createDefaultFamily use the default family name from the string
     * resources.
     */
    public String createDefaultFamilyInfo(DatabaseHelper helper){
        return createDefaultFamilyInfo(helper,null);
    }

    /**
     * Returns the id of the family the cloud created, or null when the cloud call fails; the id is
     * read from the single entry that createDefaultFamily builds.
     */
    public String createDefaultFamilyInfo(DatabaseHelper helper,String name){
        List<FamilyDataInfo> familyDataInfo = createDefaultFamily(name);
        String familyId = null;
        if (familyDataInfo != null) {
            createOrUpdateFamilyDate(helper, familyDataInfo);
            familyId = familyDataInfo.get(0).getFamilyinfo().getFamilyid();
        }
        return familyId;
    }

    /**
     * Create a default family
     */
    private List<FamilyDataInfo> createDefaultFamily(String name) {
        // Unlike the other cloud calls, the signature and header use mUserId from init rather than
        // the user id from AppContents.
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
            FamilyCreateParam deviceInfoParam = new FamilyCreateParam();
            // Latitude and longitude are taken from static fields on the application class at the
            // moment of the call.
            deviceInfoParam.setLatitude(EControlApplication.mLatitude);
            deviceInfoParam.setLongitude(EControlApplication.mLongitude);
            deviceInfoParam.setName(name==null?mContext.getString(R.string.str_defalut_family_name):name);
            deviceInfoParam.setUserid(mUserId);
            // The request object is reused below as the family info, so this value is what
            // createOrUpdateFamilyDate later stores as the family's permissions.
            deviceInfoParam.setFamilylimit(2);
            String strParam = JSON.toJSONString(deviceInfoParam);
            UserHeadParam baseHeadParam = new UserHeadParam(
                    requestTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(strParam
                            + "YOUR_APP_KEY"
                            + requestTimestampResult.getTimestamp()
                            + mUserId));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(mUserId);
            byte[] bodyParam = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()), strParam);
            BLHttpPostAccessor bLHttpPostAccessor = new BLHttpPostAccessor(mContext);
            CreateDefaultFamilyResult result = bLHttpPostAccessor.execute(BLApiUrls.Family.CREATE_DEFAULT_FAMILY(), baseHeadParam, bodyParam, CreateDefaultFamilyResult.class);
            if (result != null && result.getError() == 0) {
                // The request object becomes the saved family info once the server's id and
                // version are copied in; name, location and limit are stored as sent.
                deviceInfoParam.setFamilyid(result.getFamilyid());
                deviceInfoParam.setVersion(result.getVersion());
                FamilyDataInfo dataInfo = new FamilyDataInfo();
                dataInfo.setCreateuser(mUserId);
                dataInfo.setFamilyinfo(deviceInfoParam);
                // Only rooms come from the server here; devices, sub-devices and modules stay
                // null, which the converters in createOrUpdateFamilyDate treat as nothing to add.
                dataInfo.setRoominfo(result.getRoominfo());
                // Wrapped in a one-element list because createOrUpdateFamilyDate and
                // createDefaultFamilyInfo both work on lists.
                List<FamilyDataInfo> list = new ArrayList<>();
                list.add(dataInfo);
                return list;
            }
        }
        return null;
    }

    /**
     * Load Family Information
     */
    public List<FamilyDataInfo> loadCloudFamilyData(QueryFamilyInfoParam queryFamilyInfoParam) {
        // Uses the same timestamp, MD5 signature and encrypted-body steps as the other cloud
        // calls, with the whole query parameter as the signed JSON.
        RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
            String strParam = JSON.toJSONString(queryFamilyInfoParam);
            UserHeadParam baseHeadParam = new UserHeadParam(
                    requestTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(strParam
                            + "YOUR_APP_KEY"
                            + requestTimestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            byte[] bodyParam = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()), strParam);
            BLHttpPostAccessor bLHttpPostAccessor = new BLHttpPostAccessor(mContext);
            UserDataResult result = bLHttpPostAccessor.execute(BLApiUrls.Family.GET_FAMILY_LIST_DETAL_INFO(), baseHeadParam, bodyParam, UserDataResult.class);
            if (result != null && result.getFamilyallinfo() != null) {
                for (int i = 0; i < result.getFamilyallinfo().size(); i++) {
                    if (result.getFamilyallinfo().get(i).getFamilyinfo().getFamilyid().equals("00739f9356d9176dd792b6391232ab34")){
                        for (int j = 0; j < result.getFamilyallinfo().get(i).getSubdevinfo().size(); j++) {
                            Log.e("shmshmshm","acme getSubdevinfo = "+result.getFamilyallinfo().get(i).getSubdevinfo().get(j).getDid());
                        }
                    }
                }
            }
            // Only a zero error code returns the list, which may itself be null or empty;
            // checkoutCloudData treats null as a failed load and empty as no families.
            if (result != null && result.getError() == 0) {
                return result.getFamilyallinfo();
            }
        }
        return null;
    }

    /**
     * Save the cloud family data to the local database
     */
    public boolean createOrUpdateFamilyDate(DatabaseHelper helper,List<FamilyDataInfo> dataList) {
        // Start time for the elapsed-time log lines written at each stage below.
        long before = System.currentTimeMillis();
        // A null list returns false before any database write.
        if (dataList == null) {
            return false;
        }
        try {
            // Rows for all families are first collected in memory and then written table by table
            // after the loop; roomMap is keyed by family id and rmBtnMap by module id.
            HashMap<String, List<BLRoomInfo>> roomMap = new HashMap<>();
            HashMap<String, List<BLRmButtonInfo>> rmBtnMap = new HashMap<>();
            List<BLFamilyInfo> familyList = new ArrayList<>();
            List<BLDeviceInfo> dbDevList = new ArrayList<>();
            List<FamilyDeviceRelation> deviceInfoRelationParseList = new ArrayList<>();
            List<BLModuleDevInfo> dbModuleRelationParseList = new ArrayList<>();
            List<BLModuleInfo> dbModuleList = new ArrayList<>();
            // Each cloud entry becomes one BLFamilyInfo; its family info object is expected to be
            // present, as its id is read at once.
            for (int i = 0; i < dataList.size(); i++) {
                FamilyInfo family = dataList.get(i).getFamilyinfo();
                String familyId = family.getFamilyid();
                BLFamilyInfo blFamilyInfo = new BLFamilyInfo();
                blFamilyInfo.setAddress(family.getMailaddress());
                // The admin id comes from the entry's creating user, not from the family info
                // itself.
                blFamilyInfo.setAdminId(dataList.get(i).getCreateuser());
                blFamilyInfo.setDescription(family.getDescription());
                blFamilyInfo.setFamilyId(family.getFamilyid());
                blFamilyInfo.setIconPath(family.getIcon());
                blFamilyInfo.setLatitude(family.getLatitude());
                blFamilyInfo.setLongitude(family.getLongitude());
                blFamilyInfo.setName(family.getName());
                blFamilyInfo.setOrderIndex(family.getOrder());
                blFamilyInfo.setPermissions(family.getFamilylimit());
                blFamilyInfo.setPostcode(family.getPostcode());
                blFamilyInfo.setVersion(family.getVersion());
                blFamilyInfo.setCountry(family.getCountry());
                blFamilyInfo.setProvince(family.getProvince());
                blFamilyInfo.setCity(family.getCity());
                blFamilyInfo.setArea(family.getArea());
                // The location object is stored as JSON text and left unset when the cloud sends
                // none.
                if (family.getLocation()!=null){
                    blFamilyInfo.setLocation(JSON.toJSONString(family.getLocation()));
                }
                familyList.add(blFamilyInfo);
                List<BLRoomInfo> blRoomInfoList = new ArrayList<>();
                List<RoomInfo> roomList = dataList.get(i).getRoominfo();
                // A null room list still puts an empty list under the family id, so every family
                // gets a roomMap entry.
                if (roomList != null) {
                    for (int j = 0; j < roomList.size(); j++) {
                        RoomInfo clroom = roomList.get(j);
                        BLRoomInfo blRoomInfo = new BLRoomInfo();
                        blRoomInfo.setName(clroom.getName());
                        blRoomInfo.setOrderIndex(clroom.getOrder());
                        blRoomInfo.setRoomId(clroom.getRoomid());
                        blRoomInfo.setType(clroom.getType());
                        blRoomInfoList.add(blRoomInfo);
                    }
                }
                Log.i("FamilyDataUpdateTime",
                        "InitData:"
                                + (System.currentTimeMillis() - before)
                                + "ms");
                roomMap.put(familyId, blRoomInfoList);
                Log.i("FamilyDataUpdateTime",
                        "RoomList:"
                                + (System.currentTimeMillis() - before)
                                + "ms");
                // Top-level devices and then sub-devices go through the same converter into the
                // shared device and relation lists.
                createOrUpdateDeviceInfo(dbDevList, deviceInfoRelationParseList, dataList.get(i).getDevinfo(), familyId);
                Log.i("FamilyDataUpdateTime",
                        "Device:"
                                + (System.currentTimeMillis() - before)
                                + "ms");
                createOrUpdateDeviceInfo(dbDevList, deviceInfoRelationParseList, dataList.get(i).getSubdevinfo(), familyId);
                Log.i("FamilyDataUpdateTime",
                        "SubDevice:"
                                + (System.currentTimeMillis() - before)
                                + "ms");
                // Module conversion writes some rows immediately through DAOs (actions, status
                // icons, module relations) while module rows, module–device rows and button lists
                // are only collected for the writes below.
                createOrUpdateModuleInfo(helper, dbModuleRelationParseList, dbModuleList,rmBtnMap, dataList.get(i).getModuleinfo());
                Log.i("FamilyDataUpdateTime",
                        "Module::"
                                + (System.currentTimeMillis() - before)
                                + "ms");
            }

            // Writes run in this order: rooms, devices, family–device relations, modules,
            // module–device rows, remote buttons, and families last. An SQLException at any stage
            // returns false with earlier tables already written.
            BLRoomInfoDao BLRoomInfoDao = new BLRoomInfoDao(helper);
            BLRoomInfoDao.createRoomList(roomMap);

            BLDeviceInfoDao deviceInfoDao = new BLDeviceInfoDao(helper);
            deviceInfoDao.insertData(dbDevList);

            FamilyDeviceRelationDao softwareVersionDao = new FamilyDeviceRelationDao(helper);
            softwareVersionDao.insertData(deviceInfoRelationParseList);

            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(helper);
            moduleInfoDao.createOrUpdate(dbModuleList);

            BLModuleDevTableDao moduleDeviceDao = new BLModuleDevTableDao(helper);
            moduleDeviceDao.insertData(dbModuleRelationParseList);

            new BLRmButtonInfoDao(helper).create(rmBtnMap);

            // Families are written and merged into the cache last, so the cache changes only after
            // every earlier table write succeeded.
            if (!creatFamilyInfo(helper, familyList)) {
                return false;
            }
            Log.i("FamilyDataUpdateTime",
                    "Family:"
                            + (System.currentTimeMillis() - before)
                            + "ms");
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A non-empty sdid marks a sub-device: the stored did becomes the sdid and pdid the cloud did.
     * Example: did X with sdid Y is stored as did Y, pdid X; with an empty sdid it stays did X,
     * pdid null.
     */
    private void createOrUpdateDeviceInfo(List<BLDeviceInfo> dbDevList,List<FamilyDeviceRelation> deviceInfoRelationParseList,List<DeviceInfoParam> devList,String familyId) {
        if (devList != null) {
            for (int j = 0; j < devList.size(); j++) {
                DeviceInfoParam deviceInfoParam = devList.get(j);
                Log.e("shmshmshm","deviceInfoParam = "+deviceInfoParam.getDid());
                String did;
                if (TextUtils.isEmpty(deviceInfoParam.getSdid())){
                    did = deviceInfoParam.getDid();
                }else {
                    did = deviceInfoParam.getSdid();
                }
                String pdid;
                if (TextUtils.isEmpty(deviceInfoParam.getSdid())){
                    pdid = null;
                }else {
                    pdid = deviceInfoParam.getDid();
                }
                BLDeviceInfo deviceInfo = new BLDeviceInfo();
                deviceInfo.setDid(did);
                deviceInfo.setPdid(pdid);
                deviceInfo.setTerminalId(deviceInfoParam.getTerminalid());
                deviceInfo.setKey(deviceInfoParam.getAeskey());
                deviceInfo.setLock(deviceInfoParam.isLock());
                deviceInfo.setMac(deviceInfoParam.getMac());
                deviceInfo.setName(deviceInfoParam.getName());
                deviceInfo.setPassword(deviceInfoParam.getPassword());
                deviceInfo.setDeviceType(deviceInfoParam.getDevtype());
                deviceInfo.setPid(deviceInfoParam.getPid());
                deviceInfo.setExtend(deviceInfoParam.getExtend());
                // The same BLDeviceInfo object goes into the device list, the relation below, and
                // the application's device manager.
                dbDevList.add(deviceInfo);

                FamilyDeviceRelation familyDeviceRelation = new FamilyDeviceRelation();
                familyDeviceRelation.setDeviceInfo(deviceInfo);
                // The room comes from the cloud device record, not from the room list built for
                // the family.
                familyDeviceRelation.setRoomId(deviceInfoParam.getRoomid());
                familyDeviceRelation.setFamilyId(familyId);
                // Besides filling both lists, each device is also handed to the application's
                // device manager together with its family id.
                deviceInfoRelationParseList.add(familyDeviceRelation);

                ((EControlApplication)mContext.getApplicationContext())
                        .mBLDeviceManager
                        .insterDeviceList(deviceInfo, familyId);
            }
        }
    }

    /**
     * Types 0, 2, 4 and 5 give one module–device row per listed device; type 1 takes the first
     * device and stores its content as actions and status icons; 10–12 and 14–23 take the first
     * did and parse buttons; 3, 24 and 100–104 keep only the first did and sdid. Other types keep
     * common fields only.
     */
    private void createOrUpdateModuleInfo(DatabaseHelper helper,List<BLModuleDevInfo> dbModuleRelationParseList,List<BLModuleInfo> dbModuleList,HashMap<String, List<BLRmButtonInfo>> rmBtnMap,List<ModuleInfo> moduleInfoList) {
        if (moduleInfoList != null) {
            for (int j = 0; j < moduleInfoList.size(); j++) {
                ModuleInfo clModuleInfo = moduleInfoList.get(j);
                BLModuleInfo blModuleInfo = new BLModuleInfo();
                blModuleInfo.setFamilyId(clModuleInfo.getFamilyid());
                blModuleInfo.setFlag(clModuleInfo.getFlag());
                blModuleInfo.setIconPath(clModuleInfo.getIcon());
                blModuleInfo.setModuleId(clModuleInfo.getModuleid());
                blModuleInfo.setName(clModuleInfo.getName());
                blModuleInfo.setOrderIndex(clModuleInfo.getOrder());
                // A null or empty cloud room id is stored as null.
                blModuleInfo.setRoomId((clModuleInfo.getRoomid() == null || clModuleInfo.getRoomid().equals("")) ? null : clModuleInfo.getRoomid());
                blModuleInfo.setType(clModuleInfo.getModuletype());
                blModuleInfo.setFollowDev(clModuleInfo.getFollowdev());
                blModuleInfo.setSceneType(clModuleInfo.getScenetype());
                switch (blModuleInfo.getType()) {
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                        if (clModuleInfo.getModuledev() != null && !clModuleInfo.getModuledev().isEmpty()) {
                            // Every device entry of these types becomes a module–device row
                            // returned by createOrUpdateModule and collected for a later write.
                            dbModuleRelationParseList.addAll(createOrUpdateModule(helper, blModuleInfo, clModuleInfo.getModuledev(), clModuleInfo));
                        }
                        break;
                    case 1:
                        if (clModuleInfo.getModuledev() != null && !clModuleInfo.getModuledev().isEmpty()) {
                            // Only the first device entry is used for this type; any further
                            // entries are ignored.
                            blModuleInfo.setDid(clModuleInfo.getModuledev().get(0).getDid());
                            blModuleInfo.setSubDevId(clModuleInfo.getModuledev().get(0).getSdid());
                            createOrUpdateModuleSpContent(helper, blModuleInfo, clModuleInfo.getModuledev().get(0).getContent());
                        }
                        break;
                    case 3:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 104:
                        if (clModuleInfo.getModuledev() != null && !clModuleInfo.getModuledev().isEmpty()) {
                            blModuleInfo.setDid(clModuleInfo.getModuledev().get(0).getDid());
                            blModuleInfo.setSubDevId(clModuleInfo.getModuledev().get(0).getSdid());
                        }
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        if (clModuleInfo.getModuledev() != null && !clModuleInfo.getModuledev().isEmpty()) {
                            blModuleInfo.setDid(clModuleInfo.getModuledev().get(0).getDid());
                            // Only the first device's did is kept for these types; its content is
                            // the button list parsed by createOrUpdateRmBtn.
                            createOrUpdateRmBtn(helper, rmBtnMap, clModuleInfo);
                        }
                        break;
                    case 24:
                        if (clModuleInfo.getModuledev() != null && !clModuleInfo.getModuledev().isEmpty()) {
                            blModuleInfo.setDid(clModuleInfo.getModuledev().get(0).getDid());
                            blModuleInfo.setSubDevId(clModuleInfo.getModuledev().get(0).getSdid());
                        }
                        break;
                    default:
                        break;
                }
                // Every module is added once, whatever its type, after the type-specific fields
                // have been set.
                dbModuleList.add(blModuleInfo);
            }
        }
    }

    /**
     * The module's extend JSON is parsed into a ModuleRelationInfo tagged with the module id and
     * written at once; the first device's content is parsed as a button array and stored under the
     * module id for a later write. Any exception ends this method quietly, and since the relation
     * step runs first, a failure there also leaves the buttons uncollected.
     */
    private void createOrUpdateRmBtn(DatabaseHelper helper,HashMap<String, List<BLRmButtonInfo>> rmBtnMap,ModuleInfo clModuleInfo) {
        String content = clModuleInfo.getModuledev().get(0).getContent();
        String msg = clModuleInfo.getExtend();
        try {
            if (!TextUtils.isEmpty(msg)) {
                ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(helper);
                ModuleRelationInfo moduleRelationInfo = JSON.parseObject(msg, ModuleRelationInfo.class);
                moduleRelationInfo.setModuleId(clModuleInfo.getModuleid());
                relationInfoDao.createOrUpdate(moduleRelationInfo);
            }
            if (!TextUtils.isEmpty(content)) {
                List<BLRmButtonInfo> blRmButtonInfos = JSON.parseArray(content, BLRmButtonInfo.class);
                rmBtnMap.put(clModuleInfo.getModuleid(), blRmButtonInfos);
            }
        }catch (Exception e){

        }
    }

    /**
     * Each device entry becomes a row: for type 5 the raw content is kept as extend, otherwise
     * non-empty content is parsed as scene content and its module id kept. An exception stops the
     * loop, and the rows built so far are still returned, so the list may be partial.
     */
    private List<BLModuleDevInfo> createOrUpdateModule(DatabaseHelper helper,BLModuleInfo blModuleInfo,List<ModuleInfo.ModuleContent> listcontent,ModuleInfo clModuleInfo) {
        List<BLModuleDevInfo> moduleDevList = new ArrayList<>();
        try {
            for (ModuleInfo.ModuleContent devcontent : listcontent) {
                BLModuleDevInfo devInfo = new BLModuleDevInfo();
                devInfo.setModuleId(blModuleInfo.getModuleId());
                devInfo.setSdid(devcontent.getSdid());
                devInfo.setDid(devcontent.getDid());
                devInfo.setOrderIndex(devcontent.getOrder());
                if (clModuleInfo.getModuletype() == 5) {
                    devInfo.setExtend(devcontent.getContent());
                } else if ((!TextUtils.isEmpty(devcontent.getContent()))) {
                    BLModuleSceneContent info = JSON.parseObject(devcontent.getContent(),
                            BLModuleSceneContent.class);
                    devInfo.setDevModuleId(info.getModuleId());
                }
                moduleDevList.add(devInfo);
            }
            // Only type 0 modules with extend text get scene actions; each parsed action is stored
            // once with createIfNotExists.
            if (!TextUtils.isEmpty(clModuleInfo.getExtend()) && clModuleInfo.getModuletype() == 0) {
                List<SceneActionInfo> cActionInfos = JSON.parseArray(clModuleInfo.getExtend(), SceneActionInfo.class);
                BLActionsInfoDao blActionsInfoDao = new BLActionsInfoDao(helper);
                BLActionsInfo blActionsInfo;
                for (SceneActionInfo cActionInfo : cActionInfos) {
                    blActionsInfo = new BLActionsInfo();
                    blActionsInfo.setActionName(cActionInfo.getActionname());
                    blActionsInfo.setIconPath(cActionInfo.getActionicon());
                    blActionsInfo.setModuleId(blModuleInfo.getModuleId());
                    // The related data is serialized back to JSON text for the extend column.
                    blActionsInfo.setExtend(JSON.toJSONString(cActionInfo.getBlifrelated()));
                    blActionsInfoDao.createIfNotExists(blActionsInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moduleDevList;
    }

    /**
     * Content is parsed as appliance info; each action is upserted with its name, type, icon and
     * order, and the module gets two status rows. Empty content writes nothing, and any exception
     * ends the method without reporting it.
     */
    private void createOrUpdateModuleSpContent(DatabaseHelper helper,BLModuleInfo blModuleInfo,String content) {
        try {
            if(!TextUtils.isEmpty(content)){
                ApplianceInfo mApplianceInfo = JSON.parseObject(content, ApplianceInfo.class);
                BLActionsInfoDao blActionsInfoDao = new BLActionsInfoDao(helper);
                for (ApplianceActionInfo aai : mApplianceInfo.getActions()) {
                    BLActionsInfo blActionsInfo = new BLActionsInfo();
                    blActionsInfo.setActionName(aai.getName());
                    blActionsInfo.setActionType(aai.getType());
                    blActionsInfo.setIconPath(aai.getHighlighticon());
                    blActionsInfo.setModuleId(blModuleInfo.getModuleId());
                    blActionsInfo.setOrderIndex(aai.getOrder());
                    blActionsInfoDao.createOrUpdate(blActionsInfo);
                }
                BLModuleStatusInfo blModuleStatusInfo = new BLModuleStatusInfo();
                blModuleStatusInfo.setModuleId(blModuleInfo.getModuleId());
                blModuleStatusInfo.setIconPath(mApplianceInfo.getOpenicon());
                // The open icon is paired with value 1 and the close icon with value 0; both rows
                // are written with createOrUpdate.
                blModuleStatusInfo.setValue(1);
                BLModuleStatusInfo stateModel = new BLModuleStatusInfo();
                stateModel.setModuleId(blModuleInfo.getModuleId());
                stateModel.setIconPath(mApplianceInfo.getCloseicon());
                stateModel.setValue(0);
                BLModuleStatusInfoDao blModuleStatusInfoDao = new BLModuleStatusInfoDao(helper);
                blModuleStatusInfoDao.createOrUpdate(blModuleStatusInfo);
                blModuleStatusInfoDao.createOrUpdate(stateModel);
            }
        } catch (Exception e) {

        }
    }
}
