/*
 * Saves a product the user is adding as a module in the home screen's current family, by one of
 * two paths. saveCommonModule creates a single module for one device, or for a virtual device
 * built from the product when no device was given. saveGetwayModule registers the gateway with the
 * SDK, queries its sub-devices and builds one module per sub-device plus one for the gateway
 * itself. Both paths give BLModulePresenter callback objects, through which it reloads the
 * family's rooms into the caller's list, gets devices and module contents, and on success opens
 * HomePageActivity on the chosen room and closes this screen. Errors appear as toasts posted to
 * the UI thread.
 */
package cn.com.fennetec.smartplus.activity.product.service;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.CtrlCentreModuleUpdateTask;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleInfo;
import cn.com.fennetec.smartplus.http.data.DeviceInfoParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.model.BLModuleModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLModulePresenter;
import cn.com.fennetec.smartplus.mvp.presenter.BLVirtualDevPresenter;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AddModuleHelper {

    private TitleActivity mActivity;

    /**
     * Read from the static HomePageActivity.mBlFamilyInfo once, in the constructor, so a later
     * change of that static field does not reach an existing helper.
     */
    private BLFamilyInfo mBlFamilyInfo;

    private BLModulePresenter mBLModulePresenter;

    private ProductInfoResult.ProductDninfo mProductinfo;

    private BLDNADevice mDeviceInfo;

    /**
     * The caller's own list, shown through mRoomAdapter; refreshFamilyInfo clears and refills this
     * same object instead of replacing it, so the caller and adapter see the new rooms.
     */
    private List<BLRoomInfo> mRoomList;

    private BaseAdapter mRoomAdapter;

    /**
     * Builds a new helper on every call; there is no shared instance, so each save works with the
     * arguments given here.
     */
    public static AddModuleHelper getInstance(TitleActivity avtivity,
                                              ProductInfoResult.ProductDninfo productinfo,
                                              BLDNADevice deviceInfo,
                                              List<BLRoomInfo> roomList,
                                              BaseAdapter roomAdapter) {
        return new AddModuleHelper(avtivity,productinfo,deviceInfo,roomList,roomAdapter);
    }

    private AddModuleHelper(TitleActivity avtivity,
                            ProductInfoResult.ProductDninfo productinfo,
                            BLDNADevice deviceInfo,
                            List<BLRoomInfo> roomList,
                            BaseAdapter roomAdapter) {

        mActivity = avtivity;

        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;

        // The presenter is bound to the family read just above, so modules are created in that
        // family.
        mBLModulePresenter = new BLModulePresenter(mActivity, mBlFamilyInfo, mActivity.getHelper());

        mProductinfo = productinfo;

        mDeviceInfo = deviceInfo;

        mRoomList = roomList;

        mRoomAdapter = roomAdapter;

    }

    /**
     * Single-device path; name is the module name and roomID picks the room, matched against
     * mRoomList by room id.
     */
    public void saveCommonModule(String name,String roomID){

        if ( dataIsOK() ){
            new AddModuleHelper.SaveCommon().saveModule(name,roomID);
        }

    }

    /**
     * Gateway path; name and roomID apply to the gateway's own module, while each sub-device gets
     * its own name and, where possible, a room of its own room type.
     */
    public void saveGetwayModule(String name,String roomID){

        if ( dataIsOK() ){
            new AddModuleHelper.SaveGetway().saveModule(name,roomID);
        }

    }

    /**
     * Both save paths need every one of these fields, so a missing one makes the call do nothing,
     * without any message. The room adapter is not required here, nor the device: with none,
     * SaveCommon creates a virtual device.
     */
    private boolean dataIsOK(){
        return (
                mActivity != null &&
                mBlFamilyInfo != null &&
                mBLModulePresenter != null &&
                mProductinfo != null &&
                mRoomList != null
        );
    }

    /**
     * Any of the three fields being null skips the reload. Because clear runs before the query, a
     * SQLException leaves the room list empty; it is only printed.
     */
    private void refreshFamilyInfo() {
        if ( mBlFamilyInfo != null && mRoomList != null && mRoomAdapter != null ){

            try {
                FamilyRoomRelationDao familyRoomRelationDao =
                        new FamilyRoomRelationDao(mActivity.getHelper());

                mRoomList.clear();
                mRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                mRoomAdapter.notifyDataSetChanged();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posting to the UI thread lets this be called from presenter callbacks and SDK queries, which
     * may run off the main thread.
     */
    private void showErrorMsg(final String msg){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BLCommonUtils.toastShow(mActivity,msg);
            }
        });
    }

    /**
     * Linear search by room id; returns null when no room in mRoomList has that id.
     */
    private BLRoomInfo getRoomInfo(String id) {
        for ( BLRoomInfo info : mRoomList ){
            if ( info.getRoomId().equals(id) ){
                return info;
            }
        }

        return null;
    }

    /**
     * Returns the first room whose type equals roomType, else the room with roomID. Example: a
     * sub-device reporting type 2 goes to the first type-2 room even if the user picked another
     * room; with no type-2 room it goes to the picked room.
     */
    private BLRoomInfo getRoomInfo(int roomType,String roomID) {

        for ( BLRoomInfo info : mRoomList ){
            if ( info.getType() == roomType ){
                return info;
            }
        }

        return getRoomInfo(roomID);
    }

    /**
     * Holds name and room id in fields because the anonymous callback reads them later, when the
     * presenter calls it.
     */
    private class SaveGetway{

        private String mName;
        private String mRoomID;

        public void saveModule(String name,String roomID){
            mName = name;
            mRoomID = roomID;

            mBLModulePresenter.createModuleList(new BLModuleModel.CreateModuleListInterfacer() {

                // Set by deviceList and read by getCreateModuleList, so deviceList must run first;
                // otherwise subDevList is still null and getModuleList shows the sub-device query
                // error and returns null.
                List<BLDNADevice> subDevList;

                List<BLDNADevice> allDevList = new ArrayList<BLDNADevice>();
                @Override
                public void updateFamilyInfo() {
                    refreshFamilyInfo();
                }

                @Override
                public List<BLDNADevice> deviceList() {
                    // When the query fails, subDevList is null and the returned list stays empty,
                    // without even the gateway.
                    subDevList = querySubDevList();

                    if (subDevList != null ){
                        // The gateway is put first, ahead of its sub-devices.
                        allDevList.add(mDeviceInfo);
                        allDevList.addAll(subDevList);
                    }

                    return allDevList;
                }

                @Override
                public List<CreateModuleInfo> getCreateModuleList() {
                    return getModuleList(subDevList);
                }

                // Sends HomePageActivity the room the user picked for the gateway, then finishes
                // this screen with a fade-out and no enter animation.
                @Override
                public void createSuccess(BLModuleInfo moduleInfo) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ROOM",getRoomInfo(mRoomID));
                    intent.setClass(mActivity, HomePageActivity.class);
                    mActivity.startActivity(intent);

                    mActivity.finish();
                    mActivity.overridePendingTransition(0, R.anim.act_fade_out_anim);
                }
            });
        }

        /**
         * The gateway is added to the SDK controller first so its sub-devices can be queried. The
         * result is null on failure (and the device is removed again), an empty list when the data
         * has no list, and otherwise the list only if its size matches the reported total.
         * Example: total 3 with 2 devices listed gives an empty list, so only the gateway module
         * is built.
         */
        private List<BLDNADevice> querySubDevList(){

            BLLet.Controller.addDevice(mDeviceInfo);

            BLSubDevListResult result = mActivity.mApplication.mBLDeviceManager.queryGetSubDevList(mDeviceInfo.getDid());

            Log.e("shmshmshm","result = "+ JSON.toJSONString(result));
            List<BLDNADevice> ret = null;

            if (result == null || !result.succeed()||result.getData()==null){
                //DID获取出错
                BLLet.Controller.removeDevice(mDeviceInfo.getDid());
                return null;
            } else {

                ret = new ArrayList<BLDNADevice>();

                if (result.getData().getList()==null){
                    return ret;
                }

                if (result.getData().getTotal() == result.getData().getList().size() ){
                    ret = result.getData().getList();
                }

            }

            return ret;
        }

        /**
         * Looks up product info for each sub-device's pid. If any lookup fails, it shows an error
         * and returns null, so no module is built for any device. An empty sub-device list skips
         * the lookups and still yields the gateway's module.
         */
        private List<CreateModuleInfo> getModuleList(List<BLDNADevice> subDevList){

            List<CreateModuleInfo> ret = null;

            HashMap<String,ProductInfoResult.ProductDninfo> productMap = new HashMap<String,ProductInfoResult.ProductDninfo>();

            if ( subDevList == null ){
                showErrorMsg(mActivity.getString(R.string.str_query_getway_subdev_list_err));
            } else {

                if (!subDevList.isEmpty()) {

                    ProductAddPresenter addPresenter = ProductAddPresenter.getInstance(mActivity.mApplication);

                    for (BLDNADevice deviceInfo : subDevList) {

                        ProductInfoResult productInfoResult = addPresenter.queryProducInfo(deviceInfo.getPid());
                        if (productInfoResult != null && productInfoResult.isSuccess() && productInfoResult.getProductinfo() != null) {

                            // Keyed by pid, so sub-devices of the same product share one entry and
                            // its short-cut icon.
                            productMap.put(deviceInfo.getPid(), productInfoResult.getProductinfo());

                        } else {
                            showErrorMsg(mActivity.getString(R.string.str_error_get_product_info));

                            return ret;
                        }

                    }
                }

                ret = createModuleList( productMap, subDevList );

            }

            return ret;
        }

        /**
         * Builds one entry per sub-device, using the device's own name, its product's icon and a
         * room chosen by room type, then adds the gateway last with the user's name, the product's
         * icon and the picked room.
         */
        private List<CreateModuleInfo> createModuleList(HashMap<String,ProductInfoResult.ProductDninfo> productMap,
                                                        List<BLDNADevice> subDevList){

            List<CreateModuleInfo> modulelist = new ArrayList<CreateModuleInfo>();

            BLRoomInfo roomInfo = null;

            ProductInfoResult.ProductDninfo product = null;

            CreateModuleInfo createModuleInfo  = null;

            for ( BLDNADevice deviceInfo : subDevList ){

                roomInfo = getRoomInfo(deviceInfo.getRoomtype(),mRoomID);
                product = productMap.get(deviceInfo.getPid());

                createModuleInfo = createModule(deviceInfo,
                            deviceInfo.getName(),
                        BLCommonUtils.dnaKitIconUrl(product.getShortcuticon()),
                        roomInfo.getRoomId());

                modulelist.add(createModuleInfo);
            }

            createModuleInfo = createModule(mDeviceInfo,
                    mName,
                    BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()),
                    getRoomInfo(mRoomID).getRoomId());
            modulelist.add(createModuleInfo);

            return modulelist;
        }

        /**
         * Works out the ids from pDid. Example: a sub-device with pDid "P" and did "S" gives did
         * "P" and sdid "S", and its parameters go into subdevinfo. A device with empty pDid and
         * did "G" gives did "G", no sdid, and parameters in devinfo.
         */
        private CreateModuleInfo createModule(BLDNADevice deviceInfo,String name,String icon,String roomId  ){

            String pdid;
            if ( TextUtils.isEmpty(deviceInfo.getpDid())) {
                pdid = deviceInfo.getDid();
            } else {
                pdid = deviceInfo.getpDid();
            }

            String sdid;
            if ( TextUtils.isEmpty(deviceInfo.getpDid())) {
                sdid = null;
            } else {
                sdid = deviceInfo.getDid();
            }

            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
            // Same module type and followdev values that SaveCommon passes to createModule (3 and
            // 1).
            moduleInfo.setModuletype(3);
            moduleInfo.setFollowdev(1);
            moduleInfo.setIcon(icon);
            moduleInfo.setName(name);
            moduleInfo.setRoomid(roomId);

            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(pdid);
            moduleContent.setSdid(sdid);

            // Each module carries exactly one content entry, for this device.
            moduleInfo.getModuledev().add(moduleContent);

            DeviceInfoParam deviceInfoParam = new DeviceInfoParam();
            deviceInfoParam.setFamilyid(mBlFamilyInfo.getFamilyId());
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
            // The device's id is sent as the terminal id.
            deviceInfoParam.setTerminalid(deviceInfo.getId());
            deviceInfoParam.setExtend(deviceInfo.getExtend());

            CreateModuleInfo createModuleInfo = new CreateModuleInfo();
            createModuleInfo.setModuleinfo(moduleInfo);
            if ( TextUtils.isEmpty(sdid)) {
                createModuleInfo.setDevinfo(deviceInfoParam);
            } else {
                createModuleInfo.setSubdevinfo(deviceInfoParam);
            }

            return createModuleInfo;
        }
    }

    private class SaveCommon{

        private String mName;
        private String mRoomID;

        /**
         * Passes the name, the product's icon and fixed values 3, 1 and null to the presenter;
         * room, device and content come later from the callbacks below.
         */
        public void saveModule(String name,String roomID){

            mName = name;
            mRoomID = roomID;

            mBLModulePresenter.createModule(
                    name,
                    BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()),
                    3,1,null,new BLModuleModel.CreateModuleInterfacer() {
                        @Override
                        public void updateFamilyInfo() {
                            refreshFamilyInfo();
                        }

                        @Override
                        public BLRoomInfo selectRoom() {

                            // Uses the room id given to saveModule; returns null if that id is not
                            // in mRoomList.
                            return getRoomInfo(mRoomID);
                        }

                        @Override
                        public BLDNADevice deviceInfo() {
                            return getDeviceInfo();
                        }

                        // Uses the outer mDeviceInfo, which deviceInfo() may have just filled with
                        // a virtual device, so it needs deviceInfo() to have run before it. The
                        // pDid rule is the same one createModule uses.
                        @Override
                        public void moduleContet(List<ModuleInfo.ModuleContent> list) {

                            String pdid;
                            if ( TextUtils.isEmpty(mDeviceInfo.getpDid())) {
                                pdid = mDeviceInfo.getDid();
                            } else {
                                pdid = mDeviceInfo.getpDid();
                            }

                            String sdid;
                            if ( TextUtils.isEmpty(mDeviceInfo.getpDid())) {
                                sdid = null;
                            } else {
                                sdid = mDeviceInfo.getDid();
                            }

                            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                            moduleContent.setDid(pdid);
                            moduleContent.setSdid(sdid);
                            list.add(moduleContent);
                        }

                        @Override
                        public void createSuccess(BLModuleInfo moduleInfo) {

                            // Only this path starts the control-centre module update, on the
                            // application's shared executor, before opening the home screen.
                            CtrlCentreModuleUpdateTask ctrlCentreModuleUpdateTask =
                                    new CtrlCentreModuleUpdateTask(mActivity, mActivity.getHelper());

                            ctrlCentreModuleUpdateTask.
                                    executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

                            Intent intent = new Intent();
                            intent.putExtra("INTENT_ROOM",getRoomInfo(mRoomID));
                            intent.setClass(mActivity, HomePageActivity.class);
                            mActivity.startActivity(intent);

                            mActivity.finish();
                            mActivity.overridePendingTransition(0, R.anim.act_fade_out_anim);
                        }
                    });

        }

        /**
         * Creates the virtual device at most once and stores it in the outer field, so later calls
         * and moduleContet use the same device. If creation returns null, the field stays null and
         * null is returned, and the next call tries again.
         */
        private BLDNADevice getDeviceInfo(){

            if ( mDeviceInfo == null ){

                BLVirtualDevPresenter virtualDevPresenter = new BLVirtualDevPresenter(mActivity);

                // The virtual device takes the product's name and pid, and the room chosen by the
                // user.
                BLDNADevice deviceInfo = virtualDevPresenter.create(
                        mProductinfo.getName(),
                        mRoomID,
                        mProductinfo.getPid());

                if (deviceInfo != null) {
                    mDeviceInfo = deviceInfo;
                }

            }

            return mDeviceInfo;
        }

    }
}
