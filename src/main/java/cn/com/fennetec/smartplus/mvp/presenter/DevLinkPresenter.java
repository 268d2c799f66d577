/*
 * Collects a family's devices that can be linked, and opens the right parameter screen for a
 * chosen device. queryFamilyLinkDevList runs a background task that walks every room of the family
 * in the database. The task records each module's room in mRoomMap, drops some type-3 modules
 * after checking their device and profile, and hands the remaining modules to the listener on the
 * main thread. toLinkDevParamSelectActivity looks the device up in the application's device cache
 * and picks a screen, first from the module type and then from the device profile and pid. It
 * starts that screen with the module, device, caller class name and selection type as extras.
 * queryDevRoom only answers for modules that a query task has already visited.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.activity.DNAH5Activity;
import cn.com.fennetec.smartplus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.fennetec.smartplus.activity.linkage.RMAcParamSelectActivity;
import cn.com.fennetec.smartplus.activity.rm.RMCustomAcActivity;
import cn.com.fennetec.smartplus.activity.rm.RMLampAndCurtainActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbChannelActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTcSwitchActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTvActivity;
import cn.com.fennetec.smartplus.activity.rm.RMFennetecControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RmCustomActivity;
import cn.com.fennetec.smartplus.activity.scene.SceneRmAcSetActivity;
import cn.com.fennetec.smartplus.activity.sp.SpParamSelectActivity;
import cn.com.fennetec.smartplus.activity.vartual.TTSDevActivity;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.data.BLPidConstants;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.mvp.model.DevLinkModel;
import cn.com.fennetec.smartplus.mvp.view.DevLinkQueryListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择设备执行命令
 * 选择触发设备
 * 选择触发设备条件
 * 获取可联动设备
 */

public class DevLinkPresenter implements DevLinkModel {


    /**
     * Selection modes sent as INTENT_TYPE. Only TYPE_SELECT_SCENE_EXECUTE_DEV lets a device with a
     * local H5 parameter page open DNAH5Activity.
     */
    public static final int TYPE_SELECT_SCENE_EXECUTE_DEV = 0;
    public static final int TYPE_LINKAGE_TRIGGER_DEV = 1;
    public static final int TYPE_LINKAGE_CONDITION_DEV = 2;

    /**
     * Maps module id to room. It is filled by the background task and never cleared, so entries
     * from earlier queries remain.
     */
    private Map<String, BLRoomInfo> mRoomMap = new HashMap<>();

    /**
     * The map is keyed by module id, so the argument must be a module id whatever the parameter is
     * called.
     */
    @Override
    public BLRoomInfo queryDevRoom(String devPid) {
        return mRoomMap.get(devPid);
    }

    /**
     * Each call starts a new task with its own result list. All tasks share mRoomMap.
     */
    @Override
    public void queryFamilyLinkDevList(DevLinkQueryListener devLinkListener, DatabaseHelper helper, String familyId) {
        QuryFamilyLinkDevListTask task = new QuryFamilyLinkDevListTask(helper, devLinkListener);
        task.execute(familyId);
    }

    /**
     * Defaults the mode to scene execution, which allows the H5 page choice.
     */
    @Override
    public void toLinkDevParamSelectActivity(Context context, BLModuleInfo moduleInfo, String className) {
        toLinkDevParamSelectActivity(context, moduleInfo, className, TYPE_SELECT_SCENE_EXECUTE_DEV);
    }

    /**
     * A non-empty sub-device id takes precedence over the device id for the cache lookup. Nothing
     * starts when the device is not in the cache. Nothing starts either when the device reaches
     * the profile branch and no profile exists for its pid.
     */
    @Override
    public void toLinkDevParamSelectActivity(Context context, BLModuleInfo moduleInfo, String className, int type) {
        String did;
        if (TextUtils.isEmpty(moduleInfo.getSubDevId())) {
            did = moduleInfo.getDid();
        } else {
            did = moduleInfo.getSubDevId();
        }
        BLDeviceInfo deviceInfo = ((EControlApplication) context.getApplicationContext()).mBLDeviceManager.queryDeivceFromCache(did);
        if (deviceInfo != null) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ACTION", className);
            intent.putExtra("INTENT_DEVICE", deviceInfo);
            intent.putExtra("INTENT_MODEL", moduleInfo);
            intent.putExtra("INTENT_TYPE", type);
            // Module types are checked in this order. A type not listed here falls through to the
            // choice based on the device profile.
            if (moduleInfo.getType() == 11) {//电视
                intent.setClass(context, RMTvActivity.class);
            } else if (moduleInfo.getType() == 10) {  //空调
                intent.setClass(context, SceneRmAcSetActivity.class);
            } else if (moduleInfo.getType() == 12) {  //机顶盒
                intent.setClass(context, RMStbActivity.class);
            } else if (moduleInfo.getType() == 14) {  //机顶盒频道
                intent.setClass(context, RMStbChannelActivity.class);
            } else if (moduleInfo.getType() == 19 || moduleInfo.getType() == 21) {
                intent.setClass(context, RMLampAndCurtainActivity.class);
            } else if (moduleInfo.getType() == 18 || moduleInfo.getType() == 22) {
                intent.setClass(context, RMFennetecControlActivity.class);
            } else if (moduleInfo.getType() == 15
                    || moduleInfo.getType() == 16
                    || moduleInfo.getType() == 17) {//开关
                intent.setClass(context, RMTcSwitchActivity.class);
            } else if (moduleInfo.getType() == 20) {
                intent.setClass(context, RmCustomActivity.class);
            } else if (moduleInfo.getType() == 23) {
                intent.setClass(context, RMCustomAcActivity.class);
            } else {
                // The fallback order is: SP category first, then the two fixed pids, then the H5
                // page if one applies, and otherwise the generic parameter screen.
                BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (profile == null) {
                    return;
                }
                if (BLDevSrvConstans.isSPCategory(profile.getSrvs())) {
                    intent.setClass(context, SpParamSelectActivity.class);
                } else if ("000000000000000000000000489c0000".equals(deviceInfo.getPid())) {//虚拟设备（TTS）
                    intent.setClass(context, TTSDevActivity.class);
                } else if ("0000000000000000000000008c270000".equals(deviceInfo.getPid())) {
                    intent.setClass(context, RMAcParamSelectActivity.class);
                } else {// 选择网页
                    if (selectSelectCmdAndExitSceneHtml(type, deviceInfo.getPid())) {
                        // The H5 page gets "?type=scene" as its parameter, and only in
                        // scene-execute mode.
                        intent.putExtra("INTENT_PARAM", "?type=scene");
                        intent.setClass(context, DNAH5Activity.class);
                    } else {
                        intent.setClass(context, LinkDevParamSelectActivity.class);
                    }

                }

            }
            context.startActivity(intent);
        }
    }

    /**
     * True only in scene-execute mode, and only when the H5 parameter path for this pid is
     * non-null and exists on disk.
     */
    private boolean selectSelectCmdAndExitSceneHtml(int type, String pid) {
        if (type == TYPE_SELECT_SCENE_EXECUTE_DEV) {
            String h5Path = BLStorageUtils.getH5DeviceParamPath(pid);
            return h5Path != null && new File(h5Path).exists();
        }
        return false;
    }


    /**
     * 查询家庭中所有可联动设备任务
     */
    private class QuryFamilyLinkDevListTask extends AsyncTask<String, Void, Void> {
        /**
         * Filled in the background and read in onPostExecute. Each task instance is executed once,
         * so the list belongs to a single query.
         */
        private List<BLModuleInfo> moduleList = new ArrayList<>();

        private DatabaseHelper helper;
        private DevLinkQueryListener devLinkQueryListener;

        public QuryFamilyLinkDevListTask(DatabaseHelper helper, DevLinkQueryListener devLinkQueryListener) {
            this.helper = helper;
            this.devLinkQueryListener = devLinkQueryListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (devLinkQueryListener != null) {
                devLinkQueryListener.onPreExecute();
            }
        }

        /**
         * Modules of any type other than 3 are kept without device checks. A type-3 module is kept
         * only when its device row exists, a profile exists for its pid, and it is not in the RM
         * category, a sensor or a camera. The room is recorded before this filter, so dropped
         * modules still get a room entry. Any exception stops the walk, and the modules gathered
         * so far are still delivered.
         */
        @Override
        protected Void doInBackground(String... params) {
            String familyId = params[0];
            try {
                FamilyRoomRelationDao dao = new FamilyRoomRelationDao(helper);
                BLDeviceInfoDao deviceInfoDao = new BLDeviceInfoDao(helper);
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(helper);
                List<BLRoomInfo> roomList = dao.queryFamilyAllRoomList(familyId);
                for (int i = 0; i < roomList.size(); i++) {
                    List<BLModuleInfo> moduleLiust = moduleInfoDao.queryDevModuleListByFamilyId(familyId, roomList.get(i).getRoomId());
                    if (moduleLiust.isEmpty()) {
                        continue;
                    }
                    for (BLModuleInfo moduleInfo : moduleLiust) {
                        mRoomMap.put(moduleInfo.getModuleId(), roomList.get(i));
                        if (moduleInfo.getType() == 3) {
                            // Uses the same sub-device-first choice of id as the activity
                            // launcher.
                            BLDeviceInfo deviceInfo = deviceInfoDao.queryForId(TextUtils.isEmpty(moduleInfo.getSubDevId()) ?
                                    moduleInfo.getDid() : moduleInfo.getSubDevId());
                            if (deviceInfo == null) {
                                continue;
                            }
                            BLDevProfileInfo response = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                            if (response == null) {
                                continue;
                            }
                            if (BLDevSrvConstans.isRMCategory(response.getSrvs()) || BLPidConstants.isSensorDev(deviceInfo.getPid())
                                    || BLPidConstants.isCamera(deviceInfo.getPid())) {
                                continue;
                            }
                        }
                        moduleList.add(moduleInfo);
                    }
                }
                return null;
            } catch (Exception e) {

            }
            return null;
        }

        /**
         * Runs on the main thread after every run, including a failed one. The list may therefore
         * be partial or empty.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (devLinkQueryListener != null) {
                devLinkQueryListener.onPostExecute(moduleList);
            }
        }
    }

}
