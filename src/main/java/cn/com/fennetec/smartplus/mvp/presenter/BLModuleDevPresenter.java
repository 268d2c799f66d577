/*
 * Routes taps on home-screen modules and devices to the matching control screen, first querying
 * the device in the background when the target screen needs live data. clickModule checks whether
 * the device is reachable, records a statistics event, then splits by module type into the
 * infrared path (clickRmModule), the channel and custom path (clickRmStbChannelModule) and
 * everything else (clickOtherModule). Modules that stand for a device end in toDeviceMainActivity,
 * which chooses a screen by product id and then by device profile. The inner AsyncTask classes
 * show a progress dialog, make one SDK control or passthrough call off the main thread, and on
 * success start a screen with the device and the parsed result as intent extras. All screens and
 * dialogs use the activity given to the constructor, so it must be a BaseActivity whose
 * application is an EControlApplication.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.ControlCentreActivity;
import cn.com.fennetec.smartplus.activity.DNAH5Activity;
import cn.com.fennetec.smartplus.activity.GetwaySubDevListAcivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.ModuleControlActivity;
import cn.com.fennetec.smartplus.activity.StatisticsActivity;
import cn.com.fennetec.smartplus.activity.a1.A1HomeActivity;
import cn.com.fennetec.smartplus.activity.rm.RMCloudAcControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RMCustomAcActivity;
import cn.com.fennetec.smartplus.activity.rm.RMLampAndCurtainActivity;
import cn.com.fennetec.smartplus.activity.rm.RMModuleControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbActivity;
import cn.com.fennetec.smartplus.activity.rm.RMStbChannelActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTcShortcutControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTcSwitchActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTemplateListActivity;
import cn.com.fennetec.smartplus.activity.rm.RMTvActivity;
import cn.com.fennetec.smartplus.activity.rm.RMFennetecControlActivity;
import cn.com.fennetec.smartplus.activity.rm.RmCustomActivity;
import cn.com.fennetec.smartplus.activity.rm.RmModuleListActivity;
import cn.com.fennetec.smartplus.activity.s1.S1HomeActivity;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.activity.vartual.HumanActivity;
import cn.com.fennetec.smartplus.activity.vartual.TTSDevActivity;
import cn.com.fennetec.smartplus.activity.vartual.WeatherActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLCameraInfo;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.mvp.model.BLModuleDevModel;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BLModuleDevPresenter implements BLModuleDevModel {
    /**
     * Host activity for starting screens, showing toasts and creating dialogs; the inner tasks
     * also read it when they finish.
     */
    private BaseActivity mContext;
    /**
     * Database helper for the DAOs built here; the gateway branch of toDeviceMainActivity uses the
     * activity's own helper instead.
     */
    private DatabaseHelper mHelper;
    /**
     * Supplies the cached device manager and the SDK utilities used for profile script downloads.
     */
    private EControlApplication mApplication;

    /**
     * Both casts throw ClassCastException if the activity is not a BaseActivity or its application
     * is not an EControlApplication.
     */
    public BLModuleDevPresenter(Activity context, DatabaseHelper helper) {
        mHelper = helper;
        mContext = (BaseActivity) context;
        mApplication = (EControlApplication) mContext.getApplication();
    }

    @Override
    public void clickModule(View view, BLModuleInfo blModuleInfo, BLRoomInfo roomInfo, BLModuleStatusInfo statusInfo) {
        // A queryDeviceState result of 3 shows the offline toast and stops before the statistics
        // event is recorded. Modules with an empty did skip this check and always go on to
        // routing.
        if (!TextUtils.isEmpty(blModuleInfo.getDid()) && BLLet.Controller.queryDeviceState(blModuleInfo.getDid()) == 3) {
            BLCommonUtils.toastShow(mContext, R.string.str_devices_off_line);
            return;
        }
        // The event carries the module id and did and is recorded for every module that gets past
        // the offline check, whatever its type.
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("moduleId", blModuleInfo.getModuleId());
        dataMap.put("did", blModuleInfo.getDid());
        BLAppStatsticUtils.setEventOnClick("module", dataMap);
        // These six types go straight to the infrared screens; for example type 16 reaches
        // clickRmModule and opens RMTcShortcutControlActivity.
        if (blModuleInfo.getType() == 10
                || blModuleInfo.getType() == 12
                || blModuleInfo.getType() == 11
                || blModuleInfo.getType() == 15
                || blModuleInfo.getType() == 16
                || blModuleInfo.getType() == 17) {//红外模块
            clickRmModule(view, blModuleInfo, roomInfo);
        } else if (blModuleInfo.getType() == 14
                || blModuleInfo.getType() == 18
                || blModuleInfo.getType() == 19
                || blModuleInfo.getType() == 22
                || blModuleInfo.getType() == 21
                || blModuleInfo.getType() == 23
                || blModuleInfo.getType() == 20) {
            // These seven types first look at the stored button list before choosing a screen.
            clickRmStbChannelModule(view, blModuleInfo, roomInfo);
        } else {
            // Types 0 to 4 and 24 are handled there; any other type falls through every branch and
            // opens nothing.
            clickOtherModule(view, blModuleInfo, roomInfo, statusInfo);
        }
    }

    @Override
    public void clickDevice(BLDeviceInfo deviceInfo) {
        toDeviceMainActivity(deviceInfo);
    }

    /**
     * Resolves the device with the sub-device id when it is non-empty, otherwise the did, then
     * runs a temperature query and opens the remote screen. If the device is not in the cache, no
     * task starts and the listener is never called.
     */
    @Override
    public void toRmModuleActivity(BLModuleInfo moduleInfo, final OnQueryDeviceStateListener listener) {
        String did;
        if (TextUtils.isEmpty(moduleInfo.getSubDevId())) {
            did = moduleInfo.getDid();
        } else {
            did = moduleInfo.getSubDevId();
        }
        BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
        if (deviceInfo != null) {
            // execute() runs on AsyncTask's default executor, while the device-status tasks below
            // use EControlApplication.FULL_TASK_EXECUTOR.
            new QueryRmTempTask(deviceInfo, listener).execute(moduleInfo);
        }
    }

    /**
     * Returns true only when the button table holds no rows for the module id; a SQLException is
     * printed and the method returns false.
     */
    private boolean checkRmModuleHasBtn(String moduleId) {
        boolean isRmModule = false;
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(mHelper);
            isRmModule = blRmButtonInfoDao.queryBtnlist(moduleId).isEmpty();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return isRmModule;
    }

    /**
     * When no buttons are stored, opens a type-specific screen directly: for example type 21 opens
     * RMLampAndCurtainActivity and type 14, which matches no other branch, opens
     * RMStbChannelActivity. When buttons exist, it falls back to clickRmModule, which opens
     * RMModuleControlActivity for all of these types because none of them is 15, 16 or 17.
     */
    private void clickRmStbChannelModule(View view, BLModuleInfo blModuleInfo, BLRoomInfo roomInfo) {
        if (checkRmModuleHasBtn(blModuleInfo.getModuleId())) {
            Intent intent;
            if (blModuleInfo.getType() == 19 || blModuleInfo.getType() == 21) {
                intent = new Intent(mContext, RMLampAndCurtainActivity.class);
            } else if (blModuleInfo.getType() == 18 || blModuleInfo.getType() == 22) {
                intent = new Intent(mContext, RMFennetecControlActivity.class);
            } else if (blModuleInfo.getType() == 20) {
                intent = new Intent(mContext, RmCustomActivity.class);
            } else if (blModuleInfo.getType() == 23) {
                intent = new Intent(mContext, RMCustomAcActivity.class);
            } else {
                intent = new Intent(mContext, RMStbChannelActivity.class);
            }
            intent.putExtra("INTENT_MODEL", blModuleInfo);
            intent.putExtra("INTENT_ROOM", roomInfo);
            mContext.startActivity(intent);
        } else {
            clickRmModule(view, blModuleInfo, roomInfo);
        }
    }

    private void clickRmModule(View view, BLModuleInfo blModuleInfo, BLRoomInfo roomInfo) {
        // The tapped view must contain an ImageView with id module_icon; its position, size and
        // bitmap travel with the intent.
        ImageView imageView = (ImageView) view.findViewById(R.id.module_icon);
        Intent intent;
        if (blModuleInfo.getType() == 15 || blModuleInfo.getType() == 16 || blModuleInfo.getType() == 17) {
            intent = new Intent(mContext, RMTcShortcutControlActivity.class);
        } else {
            intent = new Intent(mContext, RMModuleControlActivity.class);
        }
        // getLocationOnScreen fills index 0 with the screen x and index 1 with the screen y, in
        // pixels.
        int[] location = new int[2];
        imageView.setDrawingCacheEnabled(true);
        imageView.getLocationOnScreen(location);
        // The tag is cast to Bitmap and PNG-encoded into a byte array; PNG ignores the quality
        // value of 100. A null tag leaves the INTENT_ICON extra out, while the position and size
        // extras are always added.
        Object bitmap = imageView.getTag();
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ((Bitmap) bitmap).compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmapByte = baos.toByteArray();
            intent.putExtra("INTENT_ICON", bitmapByte);
        }
        intent.putExtra("INTENT_CROP_X", location[0]);
        intent.putExtra("INTENT_CROP_Y", location[1]);
        intent.putExtra("INTENT_WIDTH", imageView.getWidth());
        intent.putExtra("INTENT_HEIGH", imageView.getHeight());
        intent.putExtra("INTENT_MODEL", blModuleInfo);
        intent.putExtra("INTENT_ROOM", roomInfo);
        mContext.startActivity(intent);
        // Passing 0 for both animations right after startActivity turns off the default window
        // transition for this launch.
        mContext.overridePendingTransition(0, 0);
    }

    /**
     * Types 0 and 1 open ModuleControlActivity with the same icon extras as clickRmModule plus the
     * status info. Type 2 opens statistics, type 4 opens the control centre with only the module,
     * and types 3 and 24 open the screen of the backing device.
     */
    private void clickOtherModule(View view, BLModuleInfo moduleInfo, BLRoomInfo roomInfo, BLModuleStatusInfo statusInfo) {
        if (moduleInfo.getType() == 1
                || moduleInfo.getType() == 0) {
            ImageView imageView = (ImageView) view.findViewById(R.id.module_icon);
            Intent intent = new Intent(mContext, ModuleControlActivity.class);
            int[] location = new int[2];
            imageView.setDrawingCacheEnabled(true);
            imageView.getLocationOnScreen(location);
            Object bitmap = imageView.getTag();
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ((Bitmap) bitmap).compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bitmapByte = baos.toByteArray();
                intent.putExtra("INTENT_ICON", bitmapByte);
            }
            intent.putExtra("INTENT_CROP_X", location[0]);
            intent.putExtra("INTENT_CROP_Y", location[1]);
            intent.putExtra("INTENT_WIDTH", imageView.getWidth());
            intent.putExtra("INTENT_HEIGH", imageView.getHeight());
            // The status info is passed on exactly as the caller gave it, including null.
            intent.putExtra("INTENT_TASK", statusInfo);
            intent.putExtra("INTENT_MODEL", moduleInfo);
            intent.putExtra("INTENT_ROOM", roomInfo);
            mContext.startActivity(intent);
            mContext.overridePendingTransition(0, 0);
        } else if (moduleInfo.getType() == 2) {
            Intent intent = new Intent(mContext, StatisticsActivity.class);
            intent.putExtra("INTENT_MODEL", moduleInfo);
            intent.putExtra("INTENT_ROOM", roomInfo);
            mContext.startActivity(intent);
        } else if (moduleInfo.getType() == 4) {
            // Only the module is sent here; this screen receives no room extra.
            Intent intent = new Intent(mContext, ControlCentreActivity.class);
            intent.putExtra("INTENT_MODEL", moduleInfo);
            mContext.startActivity(intent);
        } else if (moduleInfo.getType() == 3 || moduleInfo
                .getType() == 24) {
            // Uses the same rule as the public toRmModuleActivity: a non-empty sub-device id wins
            // over the did.
            String s;
            if (TextUtils.isEmpty(moduleInfo.getSubDevId())) {
                s = moduleInfo.getDid();
            } else {
                s = moduleInfo.getSubDevId();
            }
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(s);
            Log.e("shmshmshm", "deviceInfo = " + JSON.toJSONString(deviceInfo));
            // A device missing from the cache ends the tap silently, with no toast.
            if (deviceInfo != null) {
                toDeviceMainActivity(deviceInfo);
            }
        }
    }

    /**
     * Picks the device screen by exact product id first, so the pid must be non-null. Two pids
     * start the A1 refresh query, one starts the S1 sensor query, and two go to the camera flow.
     * Any other pid needs a local profile; without one, only a script download and a toast happen.
     */
    private void toDeviceMainActivity(BLDeviceInfo deviceInfo) {
        //S1，A1等派生设备
        if (deviceInfo.getPid().equals("00000000000000000000000014270000") || deviceInfo.getPid().equals
                ("000000000000000000000000a3270000")) {
            // The status tasks run on the application's executor; the screen opens later from
            // onPostExecute, and only if the query succeeds.
            new QueryDevStatusTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, deviceInfo);
        } else if (deviceInfo.getPid().equals("00000000000000000000000022270000")) {
            new QueryS1StatusTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, deviceInfo);
        } else if (deviceInfo.getPid().equals("00000000000000000000000021270000") || deviceInfo.getPid().equals
                ("0000000000000000000000008d270000")) {
            // The camera flow reads no arguments, so the device and the target type are put in
            // BLCameraInfo's static fields before login() is called.
            BLCameraInfo.deviceInfo = deviceInfo;
            BLCameraInfo.toType = BLCameraInfo.Type.TO_CAMERA_DETAIL;
            BLCameraInfo.login();
        } else {
            //有些设备不存在profile
            BLDevProfileInfo ptofile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
            // The profile is looked up by pid; SP-category services take the power query path, and
            // everything else goes to the gateway and pid checks below.
            if (ptofile != null) {
                if (BLDevSrvConstans.isSPCategory(ptofile.getSrvs())) {
                    new QuerySpStatusTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, deviceInfo);
                } else {
                    // An RM-category gateway lists its modules from the current family, so
                    // HomePageActivity.mBlFamilyInfo must already be set.
                    if (BLDevSrvConstans.isGetway(ptofile) && BLDevSrvConstans.isRMCategory(ptofile.getSrvs())) {
                        List<BLModuleInfo> moduleList;
                        ArrayList<BLModuleInfo> blModuleList = new ArrayList<>();
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DEVICE", deviceInfo);
                        try {
                            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(mContext.getHelper());
                            // Passes the family id and the device did, with null as the third
                            // argument, to fetch this device's modules.
                            moduleList = moduleInfoDao.queryModuleListByDeviceId(HomePageActivity.mBlFamilyInfo
                                    .getFamilyId(), deviceInfo.getDid(), null);
                            for (BLModuleInfo moduleInfo : moduleList) {
                                // Type 3 modules are skipped; a gateway whose only module is type
                                // 3 ends with an empty list.
                                if (moduleInfo.getType() != 3) {
                                    blModuleList.add(moduleInfo);
                                }
                            }
                            // An empty list opens the template list so remotes can be added;
                            // otherwise the module list opens.
                            if (blModuleList.isEmpty()) {
                                intent.setClass(mContext, RMTemplateListActivity.class);
                            } else {
                                intent.setClass(mContext, RmModuleListActivity.class);
                            }
                            mContext.startActivity(intent);
                        } catch (SQLException e) {
                            // On a query error the stack trace is printed and no screen opens.
                            e.printStackTrace();
                        }
                    } else {
                        Intent intent = new Intent();
                        // These three fixed pids are checked before the gateway test, so they win
                        // even when their profile marks them as a gateway.
                        if (deviceInfo.getPid().equals("000000000000000000000000469c0000")) {
                            intent.setClass(mContext, WeatherActivity.class);
                        } else if (deviceInfo.getPid().equals("000000000000000000000000489c0000")) {
                            intent.setClass(mContext, TTSDevActivity.class);
                        } else if (deviceInfo.getPid().equals("000000000000000000000000479c0000")) {
                            intent.setClass(mContext, HumanActivity.class);
                        } else if (BLDevSrvConstans.isGetway(ptofile)) {
                            intent.setClass(mContext, GetwaySubDevListAcivity.class);
                        } else {
                            // Every other device with a profile opens the H5 control page.
                            intent.setClass(mContext, DNAH5Activity.class);
                        }
                        intent.putExtra("INTENT_DEVICE", deviceInfo);
                        mContext.startActivity(intent);
                    }
                }
            } else {
                //无效的profile
                mApplication.mBLSDKUtils.downLoadDevUiScriptAsync(deviceInfo.getPid());
                // The script download is started asynchronously, and this call opens no screen,
                // whether or not the download succeeds.
                BLCommonUtils.toastShow(mContext, R.string.str_error_no_profile);
            }
        }
    }

    /**
     * Maps the module type to a remote screen and passes the device, room, module and temperature.
     * For example type 10 opens RMCloudAcControlActivity, and type 13, which matches no branch,
     * returns without starting anything.
     */
    private void toRmModuleActivity(BLModuleInfo moduleInfo, BLDeviceInfo deviceInfo, BLRoomInfo mRoomIno, Float
            temp) {
        Intent intent;
        if (moduleInfo.getType() == 10) {
            intent = new Intent(mContext, RMCloudAcControlActivity.class);
        } else if (moduleInfo.getType() == 11) {
            intent = new Intent(mContext, RMTvActivity.class);
        } else if (moduleInfo.getType() == 12) {
            intent = new Intent(mContext, RMStbActivity.class);
        } else if (moduleInfo.getType() == 14) {
            intent = new Intent(mContext, RMStbChannelActivity.class);
        } else if (moduleInfo.getType() == 15 ||
                moduleInfo.getType() == 16 ||
                moduleInfo.getType() == 17) {
            intent = new Intent(mContext, RMTcSwitchActivity.class);
        } else if (moduleInfo.getType() == 19 ||
                moduleInfo.getType() == 21) {
            intent = new Intent(mContext, RMLampAndCurtainActivity.class);
        } else if (moduleInfo.getType() == 18 ||
                moduleInfo.getType() == 22) {
            intent = new Intent(mContext, RMFennetecControlActivity.class);
        } else if (moduleInfo.getType() == 20) {
            intent = new Intent(mContext, RmCustomActivity.class);
        } else if (moduleInfo.getType() == 23) {
            intent = new Intent(mContext, RMCustomAcActivity.class);
        } else {
            return;
        }
        intent.putExtra("INTENT_DEVICE", deviceInfo);
        intent.putExtra("INTENT_ROOM", mRoomIno);
        intent.putExtra("INTENT_MODEL", moduleInfo);
        // The temperature is sent as a Float extra and the room may be null if the room lookup
        // failed.
        intent.putExtra("INTENT_VALUE", temp);
        mContext.startActivity(intent);
    }

    /**
     * Fields are filled in stages: the device and listener at construction, and the module and
     * room in doInBackground. onPostExecute reads them on the main thread once the background work
     * is done.
     */
    private class QueryRmTempTask extends AsyncTask<BLModuleInfo, Void, BLStdControlResult> {
        private BLDeviceInfo deviceInfo;
        private BLProgressDialog progressDialog;
        private BLModuleInfo mBlModuleInfo;
        private BLRoomInfo mRoomIno;
        private OnQueryDeviceStateListener listener;

        public QueryRmTempTask(BLDeviceInfo deviceInfo, OnQueryDeviceStateListener listener) {
            this.deviceInfo = deviceInfo;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created and shown on the main thread before the query and is dismissed
            // first thing in onPostExecute.
            progressDialog = BLProgressDialog.createDialog(mContext, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(BLModuleInfo... params) {
            mBlModuleInfo = params[0];
            try {
                // The room is found by the module's did; on a SQLException it stays null and the
                // screen still opens.
                FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(mHelper);
                mRoomIno = relationDao.queryDeviceRoom(mBlModuleInfo.getDid());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // The envtemp status read is addressed to the module's did, and its reply also carries
            // the temperature shown on the next screen.
            BLStdControlResult result = BLLet.Controller.dnaControl(mBlModuleInfo.getDid(), null, BLDevCtrDataUtils
                    .getDevStatus("envtemp"));
            // The code download runs only after a successful status query, so the remote screen
            // does not open without the code on a reachable device; a module without a relation
            // record skips the download.
            if (result != null && result.getStatus() == 0) {
                // Only type 10 modules need the cloud code file, and the download can run
                // synchronously because this is the background thread.
                if (mBlModuleInfo.getType() == 10) {
                    try {
                        ModuleRelationInfoDao dao = new ModuleRelationInfoDao(mHelper);
                        ModuleRelationInfo relationInfo = dao.queryForId(mBlModuleInfo.getModuleId());
                        // A missing relation record for the module id skips the code check.
                        if (relationInfo != null) {
                            // The presenter is built from the relation's code URL; the file is
                            // downloaded only when it is not already there.
                            BLCloudAcPrensenter prensenter = BLCloudAcPrensenter.init(mContext, relationInfo.getCodeUrl());
                            if (!prensenter.cloudAcCodeExit()) {
                                prensenter.downLoadIrCodeSyn();
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any result check, so it closes on success and on
            // failure.
            progressDialog.dismiss();
            // A null result shows a network error; a failed status shows the message mapped from
            // its code; only a success opens the screen.
            if (result == null) {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
            } else {
                // The temperature is parsed from the reply data and wrapped as a Float for the
                // INTENT_VALUE extra.
                if (result != null && result.getStatus() == 0) {
                    toRmModuleActivity(mBlModuleInfo, deviceInfo, mRoomIno, Float.valueOf(BLDevCtrDataUtils
                            .rmTempParse(result.getData())));
                }
            }
            // The listener is called on every path once the task has run, after any toast or
            // screen launch.
            if (listener != null) {
                listener.onPostExecute(result);
            }
        }
    }

    /**
     * Reads the device's pwr state as a reachability check; the reply itself is not forwarded,
     * only the device goes to SpMainActivity.
     */
    private class QuerySpStatusTask extends AsyncTask<BLDeviceInfo, Void, BLStdControlResult> {

        BLProgressDialog blProgressDialog;
        BLDeviceInfo deviceInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(mContext, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(BLDeviceInfo... params) {
            deviceInfo = params[0];
            // The control parameter is built for the single pwr key and sent to the device's did.
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("pwr");
            BLStdControlResult result = BLLet.Controller.dnaControl(deviceInfo.getDid(), null, dataStr);
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // If the host activity is finishing, all UI work is skipped, including dismissing the
            // dialog.
            if (mContext == null || mContext.isFinishing()) {
                return;
            }
            blProgressDialog.dismiss();
            // Same error handling as the temperature task: a null result gives a network toast, a
            // failure gives the coded message.
            if (result == null) {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
            } else {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", deviceInfo);
                intent.setClass(mContext, SpMainActivity.class);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Sends the S1 sensor-list request by passthrough and opens S1HomeActivity with the parsed
     * list. The parser is fetched once in onPreExecute and reused in both the background and
     * main-thread phases.
     */
    private class QueryS1StatusTask extends AsyncTask<BLDeviceInfo, Void, BLPassthroughResult> {

        BLProgressDialog progressDialog;
        BLNetWorkDataParser blNetWorkDataParser;
        BLDeviceInfo deviceInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The parser is a shared instance obtained on the main thread before doInBackground
            // needs its request bytes.
            blNetWorkDataParser = BLNetWorkDataParser.getInstace();
            progressDialog = BLProgressDialog.createDialog(mContext, null);
            progressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(BLDeviceInfo... params) {
            deviceInfo = params[0];
            // The request bytes come from the parser, and the raw reply is handed back unparsed to
            // onPostExecute.
            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(deviceInfo.getDid(), null,
                    blNetWorkDataParser.s1GetSensorList());
            return result;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (mContext == null) {
                return;
            } else if (result == null) {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
            } else {
                if (result != null && result.succeed()) {
                    ArrayList<S1SensorInfo> list = null;
                    // If parsing returns null, nothing opens and no toast is shown, even though
                    // the query succeeded.
                    if ((list = blNetWorkDataParser.s1ParseSensorList(result.getData())) != null) {
                        Intent intent = new Intent(mContext, S1HomeActivity.class);
                        intent.putExtra("INTENT_DEVICE", deviceInfo);
                        intent.putExtra("INTENT_OBJECT", list);
                        mContext.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Sends the A1 refresh bytes by passthrough and opens A1HomeActivity with the parsed reading,
     * following the same dialog and error steps as the S1 task.
     */
    private class QueryDevStatusTask extends AsyncTask<BLDeviceInfo, Void, BLPassthroughResult> {
        BLProgressDialog progressDialog;
        BLNetWorkDataParser blNetWorkDataParser;
        BLDeviceInfo deviceInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blNetWorkDataParser = BLNetWorkDataParser.getInstace();
            progressDialog = BLProgressDialog.createDialog(mContext, null);
            progressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(BLDeviceInfo... params) {
            deviceInfo = params[0];
            // The refresh request is built by the parser and sent unchanged to the device's did.
            byte[] refreshData = blNetWorkDataParser.a1RefreshBytes();
            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(deviceInfo.getDid(), null, refreshData);
            return result;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (mContext == null) {
                return;
            } else if (result == null) {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
            } else {
                // A successful reply with null data opens nothing and shows no toast.
                if (result.getData() != null) {
                    // The parsed reading goes to the home screen as INTENT_OBJECT, with the device
                    // as INTENT_DEVICE.
                    A1Info a1Info = blNetWorkDataParser.a1RefreshBytesParse(result.getData());
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_OBJECT", a1Info);
                    intent.putExtra("INTENT_DEVICE", deviceInfo);
                    intent.setClass(mContext, A1HomeActivity.class);
                    mContext.startActivity(intent);
                }
            }
        }
    }
}
