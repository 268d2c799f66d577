/*
 * Shows a module's quick-action ring in a small window sized to BLSettings.P_WIDTH by P_HEIGHT
 * with no dimming. The module icon animates from the position and size passed in the intent to its
 * laid-out place, then a circular menu of the module's stored actions fades in, and tapping the
 * background or pressing back plays the animation in reverse and finishes. Menu clicks are routed
 * by module type: type 0 runs scene actions on a background task that commands every device linked
 * to the module, while other types toggle power, open a shortcut alert screen, or open the
 * device's main screen. While resumed, a timer can poll the device's power state every three
 * seconds and refresh the icon. mInSwitchControl is shared by that timer and the switch and status
 * tasks, so polling pauses while a command is running.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.alert.AlertShortcutSetCycleActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertShortcutSetDelayActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertShortcutSetRandActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertShortcutSetRepeatActivity;
import cn.com.fennetec.smartplus.activity.alert.AlertShortcutSetTimerActivity;
import cn.com.fennetec.smartplus.activity.module.AddModuleSceneActivity;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLModuleStatusUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.db.dao.BLActionsInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLCloudAcInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLActionsInfo;
import cn.com.fennetec.smartplus.db.data.BLCloudAcInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.GetScenModuleInfoParam;
import cn.com.fennetec.smartplus.http.data.SceneActionItfInfo;
import cn.com.fennetec.smartplus.http.data.SceneDetailInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.CircleMenuLayout;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ModuleControlActivity extends BaseActivity {
    /**
     * Ring menu; initView fills it with one "add more" entry followed by one entry per stored
     * action.
     */
    private CircleMenuLayout mMenuLayout;
    /**
     * mBodyLayout is the full-window background whose click starts the collapse; mModuleImageView
     * is the icon that is moved and scaled by transformIn and transformOut.
     */
    private ImageView mBodyLayout, mModuleImageView;
    /**
     * Looked up from the device cache in queryModeDevice, so it stays null until the opening
     * animation ends, and also when the module has no did or the device is not cached. The tasks
     * and the polling timer all check it for null.
     */
    private BLDeviceInfo mDeviceInfo;
    /**
     * Set true in onPreExecute of SwtichControlTask and QuerySpStatusTask and cleared in their
     * onPostExecute unless the activity is finishing. It is read on the UI thread and on the timer
     * thread.
     */
    private boolean mInSwitchControl = false;
    /**
     * Non-null only between startQueryStateTimer and stopQueryStatusTimer.
     */
    private Timer mSwitchStateTimer;
    private BLModuleInfo mBlModuleInfo;
    private BLModuleStatusUtils mBlModuleStatusUtils;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    /**
     * Last known status. Its value decides which way SwtichControlTask switches power: a value of
     * 1 sends 0, and anything else sends 1.
     */
    private BLModuleStatusInfo mBLModuleStatusInfo;
    /**
     * mLocationX/Y and mWidth/mHeight give the icon's start rectangle from the intent.
     * mTarWidth/mTarHeight hold the icon's laid-out size, measured in onPreDraw. mStatusHeight is
     * the vertical offset applied in transformIn.
     */
    private int mLocationX, mLocationY, mWidth, mHeight, mTarWidth,
            mTarHeight, mStatusHeight;
    /**
     * Only passed on to AddModuleSceneActivity after a successful scene detail query.
     */
    private BLRoomInfo mBlRoomInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_control_layout);
        // Zero on API 19 and above, otherwise the stored status bar height. transformIn subtracts
        // it from the start y and adds it to the window height when it computes the vertical
        // centre.
        mStatusHeight = Build.VERSION.SDK_INT >= 19 ? 0
                : BLSettings.STATUS_HEIGHT;
        // The extra keys must match the ones the launching screen uses; a missing serializable
        // extra gives null.
        mBLModuleStatusInfo = (BLModuleStatusInfo) getIntent()
                .getSerializableExtra("INTENT_TASK");
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
                "INTENT_MODEL");
        mBlModuleStatusUtils = BLModuleStatusUtils.getInstance();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mBlRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra(
                "INTENT_ROOM");
        // Missing coordinates and sizes default to 0. The key for the height is "INTENT_HEIGH"
        // exactly as written, and the sender must use the same spelling.
        mLocationX = getIntent().getIntExtra("INTENT_CROP_X", 0);
        mLocationY = getIntent().getIntExtra("INTENT_CROP_Y", 0);
        mWidth = getIntent().getIntExtra("INTENT_WIDTH", 0);
        mHeight = getIntent().getIntExtra("INTENT_HEIGH", 0);
        findView();
        setListener();
        // The icon is set from bytes sent by the caller, so it shows at once without waiting for
        // an image loader. If no bytes are sent, the default module drawable is used.
        byte[] bitmapBytes = getIntent().getByteArrayExtra(
                "INTENT_ICON");
        if (bitmapBytes == null)
            mModuleImageView.setImageResource(R.drawable.default_module_icon);
        else
            mModuleImageView.setImageBitmap(BitmapFactory
                    .decodeByteArray(bitmapBytes, 0, bitmapBytes.length));
        // Sets the window to the fixed P_HEIGHT by P_WIDTH size with dimAmount 0, so the screen
        // behind is not darkened.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        lp.dimAmount = 0f;
        getWindow().setAttributes(lp);
    }

    private void findView() {
        mBodyLayout = (ImageView) findViewById(R.id.body_layout);
        mModuleImageView = (ImageView) findViewById(R.id.module_icon_view);
        mMenuLayout = (CircleMenuLayout) findViewById(R.id.menu_layout);
    }

    private void setListener() {
        // A tap anywhere on the background logs "module_collapse" and plays the collapse
        // animation; finish happens only when that animation ends.
        mBodyLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("module_collapse");
                transformOut();
            }
        });
        // The pre-draw callback runs after layout, when the icon's real size is known. It removes
        // itself first so the opening animation runs only once, and it returns true so the frame
        // is still drawn.
        mModuleImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // 在绘制动画之前初始化
                        mModuleImageView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        // Captures the size from the XML layout before transformIn replaces the
                        // layout params with the start size; the scale factors depend on this
                        // order.
                        mTarWidth = mModuleImageView.getWidth();
                        mTarHeight = mModuleImageView.getHeight();
                        transformIn();
                        return true;
                    }
                });
    }

    /**
     * Rebuilds the menu from the database. It is called when the opening animation ends, and again
     * from onActivityResult when the module's icon path has changed. It does nothing when no
     * module was passed.
     */
    private void initView() {
        if (mBlModuleInfo != null) {
            // Old items are cleared so that a rebuild does not add duplicates.
            mMenuLayout.removeAllViews();
            try {
                BLActionsInfoDao blActionsInfoDao = new BLActionsInfoDao(
                        getHelper());
                List<BLActionsInfo> actionList = blActionsInfoDao
                        .queryActionsShowByModule(mBlModuleInfo.getModuleId());
                // Runs actionList.size()+1 times. Index 0 is the "add more" item with a null tag,
                // and index i shows action i-1. For example, 3 stored actions give 4 items, and
                // item 2 shows the action at index 1.
                for (int i = 0; i < actionList.size() + 1; i++) {
                    View view = getLayoutInflater().inflate(
                            R.layout.module_menu_item_layout, null);
                    ImageView menuIcon = (ImageView) view
                            .findViewById(R.id.menu_icon_view);
                    TextView menuName = (TextView) view
                            .findViewById(R.id.menu_name_view);
                    if (i == 0) {
                        view.setTag(null);
                        menuName.setText(R.string.str_add_more);
                        menuIcon.setImageResource(R.drawable.icon_action_more);
                    } else {
                        view.setTag(actionList.get(i - 1));
                        menuName.setText(actionList.get(i - 1).getActionName());
                        mBlImageLoaderUtils.displayImage(actionList.get(i - 1)
                                .getIconPath(), menuIcon, null);
                    }
                    view.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            // The view's tag is the action; the "add more" item passes null, which
                            // every handler treats as the "more" choice.
                            switchActioon((BLActionsInfo) v.getTag());
                        }
                    });
                    mMenuLayout.addView(view);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    private void transformIn() {
        // The icon is first placed at the start rectangle, using margins taken from the source
        // position minus the status offset. It is then scaled by target size over start size and
        // moved so its centre meets the window centre. Example: P_WIDTH 1080, mLocationX 100,
        // mWidth 200 and mTarWidth 400 give scaleX 2.0 and translationX 540 - 200 = 340.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mModuleImageView.getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        layoutParams.topMargin = mLocationY - mStatusHeight;
        layoutParams.leftMargin = mLocationX;
        mModuleImageView.setLayoutParams(layoutParams);
        ViewPropertyAnimator
                .animate(mModuleImageView)
                .setDuration(150)
                .scaleX((float) mTarWidth / mWidth)
                .scaleY((float) mTarHeight/ mHeight)
                .translationX(BLSettings.P_WIDTH / 2 - (mLocationX + mWidth / 2))
                .translationY(
                        (BLSettings.P_HEIGHT + mStatusHeight) / 2
                                - (mLocationY + mHeight / 2))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        // The device lookup starts here, so mDeviceInfo is unset while the icon is
                        // still moving. The menu is then reset to invisible at zero scale, filled
                        // in, and grown to full size over 100 ms.
                        queryModeDevice();
                        // 此处使用nineoldandroids兼容低版本
                        ViewHelper.setAlpha(mMenuLayout, 0);
                        ViewHelper.setScaleX(mMenuLayout, 0);
                        ViewHelper.setScaleY(mMenuLayout, 0);
                        initView();
                        ViewPropertyAnimator.animate(mMenuLayout)
                                .setDuration(100).alpha(1).scaleX(1).scaleY(1)
                                .setListener(null);
                    }
                });
        // The background fades in over the same 150 ms as the icon movement.
        ViewHelper.setAlpha(mBodyLayout, 0);
        mBodyLayout.setBackgroundColor(getResources().getColor(
                R.color.module_layout_bg));
        ViewPropertyAnimator.animate(mBodyLayout).setDuration(150).alpha(1);
    }

    private void transformOut() {
        // Reverses transformIn in two stages: the menu shrinks and fades over 100 ms, then the
        // background is hidden at once and the icon returns to scale 1 and translation 0. That
        // puts it back at the start rectangle set by its margins.
        mMenuLayout.setClickable(false);
        ViewPropertyAnimator
                .animate(mMenuLayout)
                .setDuration(100)
                .alpha(0)
                .scaleX(0)
                .scaleY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        mBodyLayout.setAlpha(0);
                        ViewPropertyAnimator
                                .animate(mModuleImageView)
                                .setDuration(150)
                                .scaleX(1)
                                .scaleY(1)
                                .translationX(0)
                                .translationY(0)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(
                                            final Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // Finish is called only after the icon is back in place.
                                        // onPause then turns off the system exit transition
                                        // because the activity is finishing.
                                        finish();
                                    }
                                });
                    }
                });

    }

    private void switchActioon(BLActionsInfo actionsInfo) {
        // Type 0 goes to the scene handler. Every other type, including 1, goes to
        // controlModuleSP.
        switch (mBlModuleInfo.getType()) {
            case 0:
                controlModuleScene(actionsInfo);
                break;
            case 1:
                controlModuleSP(actionsInfo);
                break;
            default:
                controlModuleSP(actionsInfo);
                break;
        }
    }

    private void controlModuleScene(BLActionsInfo actionsInfo) {
        // A null action means the "add more" item was tapped. It logs "module_more" with the
        // module id and fetches the scene detail from the server before opening the scene editor.
        if (actionsInfo == null) {
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("moduleId", mBlModuleInfo.getModuleId());
            BLAppStatsticUtils.setEventOnClick("module_more", dataMap);
            // more
            new QuerySceneModuleInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else {
            // A real action logs "module_shortcut" with the module id and the action type, then
            // runs that action's scene commands in the background.
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("moduleId", mBlModuleInfo.getModuleId());
            dataMap.put("actionId", String.valueOf(actionsInfo.getActionType()));
            BLAppStatsticUtils.setEventOnClick("module_shortcut", dataMap);
            new ControlSceneTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                    actionsInfo);
        }
    }

    /**
     * Runs one scene action against every device linked to this module, showing a progress dialog
     * for the whole run.
     */
    private class ControlSceneTask extends
            AsyncTask<BLActionsInfo, Void, Void> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(
                    ModuleControlActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected Void doInBackground(BLActionsInfo... params) {
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(
                        getHelper());
                BLModuleDevTableDao blStatisticsDevTableDao = new BLModuleDevTableDao(
                        getHelper());
                // Each linked device row can point to its own module via devModuleId. When that id
                // is empty, no module is looked up and the device falls through to coontrolPwrDev.
                List<BLModuleDevInfo> devList = blStatisticsDevTableDao
                        .queryModuleDevList(mBlModuleInfo.getModuleId());
                for (BLModuleDevInfo devInfo : devList) {
                    BLModuleInfo moduleInfo = null;
                    if (!TextUtils.isEmpty(devInfo.getDevModuleId()))
                        moduleInfo = moduleInfoDao.queryForId(devInfo.getDevModuleId());
                    // The action's extend field is JSON holding a list of SceneActionItfInfo
                    // entries. It is parsed again for each device.
                    List<SceneActionItfInfo> actionList = JSON.parseArray(
                            params[0].getExtend(), SceneActionItfInfo.class);
                        // Dispatch per device: module type 10 goes to controlAc; types 15, 16, 17,
                        // 18, 19, 21 and 22 go to controlRM; all other cases, including no module,
                        // send a direct "set" to the device's did.
                        if (moduleInfo != null
                                && moduleInfo.getType() == 10)
                            controlAc(moduleInfo, actionList);
                        else if (moduleInfo != null && (moduleInfo.getType() == 18
                        		|| moduleInfo.getType() == 22
                        		|| moduleInfo.getType() == 19
                        		|| moduleInfo.getType() == 21
                        		|| moduleInfo.getType() == 15
                        		|| moduleInfo.getType() == 16
                        		|| moduleInfo.getType() == 17))
                                controlRM(moduleInfo, actionList);
                        else {
                            coontrolPwrDev(devInfo.getDid(), actionList);
                        }
                }
            } catch (Exception e) {
                // The try surrounds the whole loop, so one exception ends the run and the
                // remaining devices get no command.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed whatever happened; success or failure is not shown to the
            // user.
            blProgressDialog.dismiss();
        }

        private void controlRM(BLModuleInfo moduleInfo,
                List<SceneActionItfInfo> actList) throws Exception {
            // Power comes from the first action whose blif is "pwr". A status of 1 means on; any
            // other value, or no "pwr" entry, means off.
            boolean pwr = true;
            int status = 0;
            for (SceneActionItfInfo actionInfo : actList) {
                if (actionInfo.getBlif()
                        .equals("pwr")) {
                    status = actionInfo.getDefaultstatus();
                    break;
                }
            }
            pwr = status == 1 ? true : false;
            String funcation;
            // Picks the stored button name by type: 15 gives line_1_on/off; 18, 19, 21 and 22 give
            // on/off; the rest (16 and 17 from the caller) give all_on/all_off. For example, type
            // 19 with pwr status 1 looks up "on".
            if (moduleInfo.getType() == 15) {
                if (pwr)
                    funcation = "line_1_on";
                else
                    funcation = "line_1_off";
            } else if (moduleInfo.getType() == 18 || moduleInfo.getType() == 22
                    || moduleInfo.getType() == 19 || moduleInfo.getType() == 21) {
                if (pwr)
                    funcation = "on";
                else
                    funcation = "off";
            } else {
                if (pwr)
                    funcation = "all_on";
                else
                    funcation = "all_off";
            }
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonCodeInfo> codeList = btnDao
                    .queryBtnIrCodeListByFuncation(moduleInfo.getModuleId(),
                            funcation);
            // The stored IR codes are sent in order. Before each one the thread sleeps for that
            // code's delay, with negative delays clamped to 0, so the timing holds only because
            // this runs off the UI thread. Send results are not checked.
            for (BLRmButtonCodeInfo codeInfo : codeList) {
                Thread.sleep(Math.max(0, codeInfo.getDelay()));
                BLStdControlParam controlJson = BLDevCtrDataUtils
                        .rmIrControl(codeInfo.getCode());
                BLLet.Controller.dnaControl(moduleInfo.getDid(), null,
                        controlJson);
            }
        }

        private void controlAc(BLModuleInfo moduleInfo,
                List<SceneActionItfInfo> actList) throws SQLException {
            // Without a relation row for the module, no command is sent.
            ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(
                    getHelper());
            ModuleRelationInfo relationInfo = relationInfoDao
                    .queryForId(moduleInfo.getModuleId());
            if (relationInfo != null) {
                // The saved state is loaded if there is one; otherwise a new state is keyed by the
                // module id, so the later createOrUpdate inserts it.
                BLCloudAcInfoDao cloudAcInfoDao = new BLCloudAcInfoDao(
                        getHelper());
                BLCloudAcInfo cloudAcInfo = cloudAcInfoDao
                        .queryForId(moduleInfo.getModuleId());
                if (cloudAcInfo == null) {
                    cloudAcInfo = new BLCloudAcInfo();
                    cloudAcInfo.setModuleId(moduleInfo.getModuleId());
                }
                // The code file path is the storage folder plus a file name derived from the
                // relation's code URL. Nothing is sent unless that file is already on disk.
                String codePath = BLStorageUtils.CONCODE_PATH
                        + File.separator
                        + BLFileUtils.getFileNameByUrlNew(relationInfo
                                .getCodeUrl());
                File file = new File(codePath);
                if (file.exists()) {
                    BLIrdaConLib irdaConLib = new BLIrdaConLib();
                    BLIrdaConProduct irdaConProduct = irdaConLib
                            .irda_con_get_info(codePath);
                    // A stored temperature of 0 is replaced with 28 when the code file reports at
                    // least one status.
                    if (cloudAcInfo.getTem() == 0
                            && irdaConProduct.status_count >= 1)
                        cloudAcInfo.setTem(28);
                    // Same rule as controlRM: the first "pwr" entry decides. 0 or no entry gives
                    // status 0, and any other value gives 1.
                    int status = 0;
                    for (SceneActionItfInfo actionInfo : actList) {
                        if (actionInfo.getBlif().equals(
                                "pwr")) {
                            status = actionInfo.getDefaultstatus();
                            break;
                        }
                    }
                    if (status == 0)
                        cloudAcInfo.setStatus(0);
                    else
                        cloudAcInfo.setStatus(1);

                    // Builds the state from the saved mode and wind speed, the new power and
                    // temperature, and the current hour and minute. The IR library encodes it into
                    // bytes, which are sent as a hex string.
                    BLIrdaConState blIrdaConState = new BLIrdaConState();
                    blIrdaConState.status = cloudAcInfo.getStatus();
                    blIrdaConState.temperature = cloudAcInfo.getTem();
                    blIrdaConState.mode = cloudAcInfo.getMode();
                    blIrdaConState.wind_speed = cloudAcInfo.getWindSpeed();
                    blIrdaConState.hour = BLDateUtils.getCurrrentHour();
                    blIrdaConState.minute = BLDateUtils.getCurrrentMin();
                    byte[] data = irdaConLib.irda_low_data_output(codePath, 0,
                            38, blIrdaConState);
                    BLStdControlParam controlJson = BLDevCtrDataUtils
                            .rmIrControl(BLCommonUtils.bytesToHexString(data));
                    BLStdControlResult response = BLLet.Controller
                            .dnaControl(moduleInfo.getDid(), null, controlJson);
                    // The state is saved only when the device confirms success, so a failed send
                    // leaves the saved state unchanged.
                    if (response != null && response.succeed())
                        cloudAcInfoDao.createOrUpdate(cloudAcInfo);
                }
            }
        }

        private void coontrolPwrDev(String did, List<SceneActionItfInfo> actList) {
            // Builds one "set" command with parallel lists: each action adds its blif name to
            // params and a one-element value list holding its defaultstatus to vals. For example,
            // actions pwr=1 and a second entry give params [pwr, second] and vals [[1],[second
            // value]].
            BLStdControlParam devControlParam = new BLStdControlParam();
            devControlParam.setAct("set");
            for (SceneActionItfInfo actionInfo : actList) {
                devControlParam.getParams().add(actionInfo.getBlif());
                BLStdData.Value<Integer> valueInfo = new BLStdData.Value<Integer>();
                valueInfo.setVal(actionInfo.getDefaultstatus());
                ArrayList<BLStdData.Value> valueList = new ArrayList<BLStdData.Value>();
                valueList.add(valueInfo);
                devControlParam.getVals().add(valueList);
            }
            // The result is ignored. An empty action list still sends a "set" with no params.
            BLLet.Controller.dnaControl(did, null, devControlParam);
        }
    }

    private void controlModuleSP(BLActionsInfo actionsInfo) {
        // The shortcut alert screens get the device and module. mDeviceInfo may still be null here
        // if the cache lookup found nothing.
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_MODEL", mBlModuleInfo);
        // The "more" item first checks the device's power status on a background task, and opens
        // SpMainActivity only if that query succeeds.
        if (actionsInfo == null) {
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("moduleId", mBlModuleInfo.getModuleId());
            BLAppStatsticUtils.setEventOnClick("module_more", dataMap);
            new QuerySpStatusTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else {
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("moduleId", mBlModuleInfo.getModuleId());
            dataMap.put("actionId", String.valueOf(actionsInfo.getActionType()));
            BLAppStatsticUtils.setEventOnClick("module_shortcut", dataMap);
            // Action type 0 toggles power unless a switch or status task is already running, which
            // also stops double taps. Types 1 to 5 each open one shortcut alert activity, and any
            // other type does nothing.
            switch (actionsInfo.getActionType()) {
                case 0:
                    if (!mInSwitchControl)
                        new SwtichControlTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    break;
                case 1:
                    intent.setClass(this, AlertShortcutSetRandActivity.class);
                    startActivity(intent);
                    break;
                case 2:
                    intent.setClass(this, AlertShortcutSetTimerActivity.class);
                    startActivity(intent);
                    break;
                case 3:
                    intent.setClass(this, AlertShortcutSetDelayActivity.class);
                    startActivity(intent);
                    break;
                case 4:
                    intent.setClass(this, AlertShortcutSetRepeatActivity.class);
                    startActivity(intent);
                    break;
                case 5:
                    intent.setClass(this, AlertShortcutSetCycleActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back plays the collapse animation instead of finishing at once.
        transformOut();
    }

    private void queryModeDevice() {
        // An empty did leaves mDeviceInfo null, so the switch and status tasks later return null
        // and show the network error toast.
        if (!TextUtils.isEmpty(mBlModuleInfo.getDid())) {
            mDeviceInfo = mApplication.mBLDeviceManager
                    .queryDeivceFromCache(mBlModuleInfo.getDid());
            if (mDeviceInfo != null) {
                // A time difference of 0 is treated as not yet known and refreshed on AsyncTask's
                // default executor.
                if (mDeviceInfo.getTimeDiff() == 0) {
                    // 更新最新的时间差异
                    new BLQueryDeviceTimeDiffTask().execute(mDeviceInfo);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the system transition is turned off so the collapse animation is the
        // only exit effect. The polling timer stops on every pause.
        if (isFinishing())
            overridePendingTransition(0, 0);
        stopQueryStatusTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling runs only for modules marked as needing to show state. It restarts after each
        // pause because stopQueryStatusTimer nulls the timer.
        if (mBlModuleInfo.isNeedShowState())
            startQueryStateTimer();
    }

    private void startQueryStateTimer() {
        // The null check keeps a second timer from starting when one is already running.
        if (mSwitchStateTimer == null) {
            mSwitchStateTimer = new Timer();
            // The first run happens at once, then every 3000 ms on the timer's own thread. Each
            // run is skipped while a switch or status task is running.
            mSwitchStateTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (!mInSwitchControl)
                        queryDeviceSwitchState();
                }
            }, 0, 3000);
        }
    }

    private void stopQueryStatusTimer() {
        if (mSwitchStateTimer != null) {
            // Cancelled and nulled, so the next startQueryStateTimer creates a new Timer; a
            // cancelled Timer cannot be reused.
            mSwitchStateTimer.cancel();
            mSwitchStateTimer = null;
        }
    }

    /**
     * Runs on the timer thread. It does a blocking status query, maps the value to a status row
     * through the database, and posts the icon update to the UI thread. It does nothing until the
     * opening animation has set mDeviceInfo.
     */
    private void queryDeviceSwitchState() {
        if (mDeviceInfo != null && mBlModuleInfo != null) {
            Integer status = mBlModuleStatusUtils.queryModuleStatuValueSync(mBlModuleInfo);
            final BLModuleStatusInfo moduleStatusInfo = mBlModuleStatusUtils
                    .queryStatusInfo(getHelper(), mBlModuleInfo, status);
            if (moduleStatusInfo != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshModuleStateImage(moduleStatusInfo);
                    }
                });
            }
        }
    }

    private void refreshModuleStateImage(BLModuleStatusInfo moduleStatusInfo) {
        // The status is stored before any check, even when it is null or a command is running, so
        // the next toggle uses it. A null here makes the next toggle send 1.
        mBLModuleStatusInfo = moduleStatusInfo;
        if (moduleStatusInfo != null) {
            if (!mInSwitchControl) {
                // 如果是SP类型需要更新图片
                if (mBlModuleInfo.getType() == 1) {
                    String iconPath = moduleStatusInfo.getIconPath();
                    if (!TextUtils.isEmpty(iconPath))
                        mBlImageLoaderUtils.displayImage(iconPath, mModuleImageView, null);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent date) {
        super.onActivityResult(requestCode, resultCode, date);
        // Request code 5 is the one used when QuerySpStatusTask opens SpMainActivity. The menu is
        // rebuilt only when the returned module's icon path differs from the current one.
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {
                BLModuleInfo moduleInfo = (BLModuleInfo) date
                        .getSerializableExtra("INTENT_MODEL");
                if (!moduleInfo.getIconPath().equals(mBlModuleInfo.getIconPath())) {
                    mBlModuleInfo = moduleInfo;
                    initView();
                }
            }
        }
    }

    private class SwtichControlTask extends
            AsyncTask<Void, Void, BLStdControlResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is set before the dialog appears, so the polling timer stops querying
            // during the toggle.
            mInSwitchControl = true;
            blProgressDialog = BLProgressDialog.createDialog(
                    ModuleControlActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            // The target is 0 when the last status value is 1, and 1 otherwise, including when no
            // status is known yet. For example, a stored value of 1 sends pwrSet(0).
            BLStdControlParam dataStr = BLDevCtrDataUtils
                    .pwrSet(mBLModuleStatusInfo != null
                            && mBLModuleStatusInfo.getValue() == 1 ? 0 : 1);
            // With no device, the task returns null, which onPostExecute reports as a network
            // error.
            if (mDeviceInfo == null)
                return null;
            BLStdControlResult response = BLLet.Controller.dnaControl(
                    mDeviceInfo.getDid(), null, dataStr);
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // If the activity is finishing, the flag and the dialog are left alone.
            if (!isFinishing()) {
                mInSwitchControl = false;
                blProgressDialog.dismiss();
                if (result == null)
                    BLCommonUtils.toastShow(ModuleControlActivity.this,
                            R.string.str_err_network);
                else if (!result.succeed())
                    BLCommonUtils.toastShow(ModuleControlActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(
                                    ModuleControlActivity.this,
                                    result.getStatus()));
                else {
                    // On success, the pwr value is parsed from the response and mapped to a status
                    // row. The flag has already been cleared, so refreshModuleStateImage updates
                    // the icon.
                    BLModuleStatusInfo moduleStatusInfo = mBlModuleStatusUtils
                            .queryStatusInfo(getHelper(), mBlModuleInfo,
                                    BLDevCtrDataUtils.pwrParse(result
                                            .getData()));
                    refreshModuleStateImage(moduleStatusInfo);
                }
            }
        }
    }

    private class QuerySpStatusTask extends
            AsyncTask<Void, Void, BLStdControlResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shares the flag with the switch task, so a toggle cannot start and polling is
            // skipped while this query runs.
            mInSwitchControl = true;
            blProgressDialog = BLProgressDialog.createDialog(
                    ModuleControlActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            // Only reads "pwr"; the returned data is not used, and success just confirms the
            // device answered.
            BLStdControlParam dataStr = BLDevCtrDataUtils
                    .getDevStatus("pwr");
            if (mDeviceInfo == null)
                return null;
            BLStdControlResult response = BLLet.Controller.dnaControl(
                    mDeviceInfo.getDid(), null, dataStr);
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                mInSwitchControl = false;
                blProgressDialog.dismiss();
                if (result == null)
                    BLCommonUtils.toastShow(ModuleControlActivity.this,
                            R.string.str_err_network);
                else if (!result.succeed())
                    BLCommonUtils.toastShow(ModuleControlActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(
                                    ModuleControlActivity.this,
                                    result.getStatus()));
                else {
                    // On success, opens SpMainActivity with request code 5, which onActivityResult
                    // checks, and then calls back().
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_MODEL", mBlModuleInfo);
                    intent.setClass(ModuleControlActivity.this,
                            SpMainActivity.class);
                    startActivityForResult(intent, 5);
                    back();
                }
            }
        }
    }

    private class QuerySceneModuleInfoTask extends
            AsyncTask<Void, Void, SceneDetailInfoResult> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(ModuleControlActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected SceneDetailInfoResult doInBackground(Void... params) {
            // 登录参数
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            GetScenModuleInfoParam getParam = new GetScenModuleInfoParam();
            getParam.setScenetype(mBlModuleInfo.getSceneType());
            BLHttpGetAccessor httpGetAccessor = new BLHttpGetAccessor(
                    ModuleControlActivity.this);
            SceneDetailInfoResult detailInfoResult = httpGetAccessor.execute(
                    BLApiUrls.AppManager.GET_SCENE_DETAIL(), baseHeadParam, getParam,
                    SceneDetailInfoResult.class);
            return detailInfoResult;
        }

        @Override
        protected void onPostExecute(SceneDetailInfoResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only an error code of 0 opens AddModuleSceneActivity with the module, room and scene
            // detail. Any other result just closes the dialog without a message.
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mBlModuleInfo);
                intent.putExtra("INTENT_ROOM", mBlRoomInfo);
                intent.putExtra("INTENT_SCENE", result.getScenedetail());
                intent.setClass(ModuleControlActivity.this,
                        AddModuleSceneActivity.class);
                startActivity(intent);
                back();
            }
        }
    }
}
