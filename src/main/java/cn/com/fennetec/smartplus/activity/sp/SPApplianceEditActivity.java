/*
 * Lets the user choose which appliance type a smart-plug module stands for, rename it, and save
 * the change to the server and then to the local database. onCreate reads the module and device
 * from the Intent. It loads an action-to-guid table from assets and the device's interface list
 * from its profile, then QueryModelDetailTask fills the wheel with the appliance choices for the
 * device's pid. Turning the wheel keeps only the chosen appliance's actions that the device
 * supports and shows them in a horizontal list. Save runs EditApplianceTask, which sends an
 * encrypted edit request; only when the server returns error code 0 does createMode rewrite the
 * module, its actions and its two status icons locally, after which the new family version is
 * stored and the module is handed back to the caller.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.adapter.SpApplianceActionAdapter;
import cn.com.fennetec.smartplus.adapter.SpApplianceAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLModuleStatusUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.db.dao.BLActionsInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleStatusInfoDao;
import cn.com.fennetec.smartplus.db.data.BLActionsInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.ApplianceActionInfo;
import cn.com.fennetec.smartplus.http.data.ApplianceInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.DeviceInfoParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.GetDeviceApplianceParam;
import cn.com.fennetec.smartplus.http.data.GetSPJoinAppliancesResult;
import cn.com.fennetec.smartplus.http.data.GuidActionInfo;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.wheel.OnWheelChangedListener;
import cn.com.fennetec.smartplus.view.wheel.WheelView;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SP 家电属性编辑页面
 */
public class SPApplianceEditActivity extends TitleActivity {

    private InputTextView mModuleNameView;
    private ImageView mDeviceIconView;
    private WheelView mApplianceGallery;
    /**
     * Shared by the wheel adapter, the wheel listener and the save button; it is filled only in
     * QueryModelDetailTask.onPostExecute, so it stays empty until that request succeeds.
     */
    private List<ApplianceInfo> mApplianceList = new ArrayList<>();
    /**
     * Created only when the appliance list arrives; the wheel listener calls it on every change.
     */
    private SpApplianceAdapter mApplianceAdapteer;
    private RecyclerView mActionRecyclerView;
    private SpApplianceActionAdapter mActionAdapter;
    /**
     * The same list instance is handed to mActionAdapter in init, so it is cleared and refilled in
     * place and never replaced.
     */
    private List<ApplianceActionInfo> mActionList = new ArrayList<>();
    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mModuleInfo;
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * Set from the wheel position when Save is pressed; both the edit request and createMode read
     * its icons and actions.
     */
    private ApplianceInfo mSelectApplianceInfo;
    private BLImageLoaderUtils mBlImageLoaderUtils;

    private List<GuidActionInfo> mGuidActionList = new ArrayList<>();     // action 与 guid 的对应列表
    private List<String> mGuidList = new ArrayList<>();                   // 设备 guid 列表 为全集


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_appliance_edit_layout);
        setTitle(R.string.str_devices_appliance_properties);
        setBackWhiteVisible();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // Both objects arrive as serializable extras under these keys. mModuleInfo is used
        // straight away for its family id, so the caller must supply it.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(mModuleInfo.getFamilyId());
        findView();
        setListener();
        // init creates mActionAdapter and loads mGuidActionList, both of which the wheel listener
        // and the filter depend on.
        init();
        // Without a device neither the guid list nor the appliance list is loaded, so the wheel
        // stays empty and Save stops at its size check.
        if (mDeviceInfo != null) {
            getItfList();
            // Runs on the application's shared executor instead of AsyncTask's default serial one.
            new QueryModelDetailTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    /**
     * 查找 view
     */
    private void findView() {
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mDeviceIconView = (ImageView) findViewById(R.id.device_icon_view);
        mApplianceGallery = (WheelView) findViewById(R.id.appliance_gallery);
        mActionRecyclerView = (RecyclerView) findViewById(R.id.action_listview);
    }

    private void setListener() {
        mApplianceGallery.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mApplianceAdapteer.setOnSelection(newValue);
                mActionList.clear();
                // filtrateDeviceAction also writes the filtered list back into the appliance, so
                // later saves use the reduced action set.
                mActionList.addAll(filtrateDeviceAction(newValue));
                mActionAdapter.notifyDataSetChanged();
                // Each wheel change replaces whatever name was typed with the selected appliance's
                // name.
                mModuleNameView.setText(mApplianceList.get(mApplianceGallery.getCurrentItem()).getName());
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String name = mModuleNameView.getTextString();
                if (check(name)) {
                    // Nothing is sent if the appliance list is empty or the wheel index lies
                    // beyond it.
                    if (mApplianceList.isEmpty() || mApplianceList.size() <= mApplianceGallery.getCurrentItem()) {
                        return;
                    }
                    // Captured on the UI thread before the task starts, so the request and
                    // createMode both use this appliance even if the wheel moves while the request
                    // runs.
                    mSelectApplianceInfo = mApplianceList.get(mApplianceGallery.getCurrentItem());
                    // The name travels to doInBackground as params[0].
                    new EditApplianceTask().execute(name);
                }
            }
        });
    }

    /**
     * 检测输入框是否有内容
     */
    private boolean check(String mModuleName) {
        boolean checkResult = true;
        if (TextUtils.isEmpty(mModuleName)) {
            checkResult = false;
            BLCommonUtils.toastShow(SPApplianceEditActivity.this, R.string.str_settings_enter_place_name);
        }
        return checkResult;
    }

    /**
     * 初始化
     */
    private void init() {
        mModuleNameView.setText(mModuleInfo.getName());
        // Module names are limited to 50 characters.
        mModuleNameView.setMaxLength(50);
        // 获取 Guid 数据
        String actionString = BLFileUtils.readAssetsFile(this, "sp_action_guid.json");
        if (!TextUtils.isEmpty(actionString)) {
            // If the asset file reads as empty, mGuidActionList stays empty and
            // filtrateDeviceAction keeps no actions at all.
            mGuidActionList = JSON.parseArray(actionString, GuidActionInfo.class);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mActionRecyclerView.setLayoutManager(layoutManager);
        mActionRecyclerView.setHasFixedSize(true);
        mActionAdapter = new SpApplianceActionAdapter(this, mActionList);
        mActionRecyclerView.setAdapter(mActionAdapter);
        // The wheel shows three appliances at a time.
        mApplianceGallery.setVisibleItems(3);
    }

    /**
     * 过滤当前选中的 applianceInfo 的 action 数据
     */
    private List<ApplianceActionInfo> filtrateDeviceAction(int position) {
        List<ApplianceActionInfo> oldActionList = mApplianceList.get(position).getActions();
        List<ApplianceActionInfo> newActionList = new ArrayList<>();
        // An action is kept only if the guid table lists its type, and that entry either has no
        // guid or has one found in mGuidList. Example: types 1, 2 and 3, where the table maps 1 to
        // an empty guid, maps 2 to a guid the device lacks, and omits 3, leaves only type 1.
        for (ApplianceActionInfo actionInfo : oldActionList) {
            GuidActionInfo guidActionInfo = checkOutGuidInfo(actionInfo.getType());
            if (guidActionInfo != null) {                           // 需要查询 guid
                if (TextUtils.isEmpty(guidActionInfo.getGuid())) {  // 不需要 guid
                    newActionList.add(actionInfo);
                } else {
                    if (inGuidList(guidActionInfo.getGuid())) {     // 判断是否在 设备 guid 列表内
                        newActionList.add(actionInfo);
                    }
                }
            }
        }
        // The appliance's stored actions are replaced only when something survives, so an
        // appliance whose actions all fail keeps its full list, and that full list is what
        // createMode saves for it.
        if (!newActionList.isEmpty()) {
            mApplianceList.get(position).setActions(newActionList);
        }
        return newActionList;
    }

    /**
     * 获取设备的 guid 集合
     */
    private void getItfList() {
        // If no profile matches the pid, mGuidList stays empty and only actions whose guid entry
        // is empty pass the filter.
        BLDevProfileInfo blDevProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (blDevProfileInfo != null) {
            mGuidList.clear();
            // Only the first suid's interface list is taken as the device's guid set.
            mGuidList.addAll(blDevProfileInfo.getSuids().get(0).getIntfsList());
        }
    }

    /**
     * 检查当前 action 在 GUID 列表中的对象
     */
    private GuidActionInfo checkOutGuidInfo(int actionType) {
        // Linear scan in which the first entry with a matching action type wins; later duplicates
        // are ignored. Returns null when no entry matches, which the filter treats as unsupported.
        for (GuidActionInfo guidInfo : mGuidActionList) {
            if (guidInfo.getAction() == actionType) {
                return guidInfo;
            }
        }
        return null;
    }

    /**
     * 判断 guid 是否在 guidList 内
     */
    private boolean inGuidList(String guid) {
        return mGuidList.contains(guid);
    }

    /**
     * 将模块及其动作、状态保存到本地数据库
     */
    private void createMode(FamilyEditResult results) {
        // An SQLException at any step skips the remaining writes but keeps the earlier ones; the
        // error is only printed.
        try {
            // 创建 MODULE
            mModuleInfo.setIconPath(mSelectApplianceInfo.getIcon());
            mModuleInfo.setName(mModuleNameView.getTextString());
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(mModuleInfo);

            // 创建 MODULE_ACTION_INFO
            BLActionsInfoDao blActionsInfoDao = new BLActionsInfoDao(getHelper());
            // Old actions are deleted before the new ones are inserted, so actions from a
            // previously chosen appliance do not remain attached to the module.
            blActionsInfoDao.deleteModuleActionsInfo(mModuleInfo.getModuleId());
            for (ApplianceActionInfo actionInfo : mSelectApplianceInfo.getActions()) {
                BLActionsInfo blActionsInfo = new BLActionsInfo();
                blActionsInfo.setActionName(actionInfo.getName());
                blActionsInfo.setActionType(actionInfo.getType());
                blActionsInfo.setIconPath(actionInfo.getHighlighticon());   // 使用选中的 icon 代替
                blActionsInfo.setModuleId(mModuleInfo.getModuleId());
                blActionsInfo.setOrderIndex(actionInfo.getOrder());
                blActionsInfoDao.createIfNotExists(blActionsInfo);
            }

            // 创建 STATUS
            BLModuleStatusInfo openInfo = new BLModuleStatusInfo();         // 打开状态
            openInfo.setModuleId(mModuleInfo.getModuleId());
            openInfo.setIconPath(mSelectApplianceInfo.getOpenicon());
            // 1 marks the open state and 0 the closed state; each gets its own icon from the
            // chosen appliance.
            openInfo.setValue(1);

            BLModuleStatusInfo closeInfo = new BLModuleStatusInfo();        // 关闭状态
            closeInfo.setModuleId(mModuleInfo.getModuleId());
            closeInfo.setIconPath(mSelectApplianceInfo.getCloseicon());
            closeInfo.setValue(0);
            BLModuleStatusInfoDao blModuleStatusInfoDao = new BLModuleStatusInfoDao(getHelper());
            // Deleting first ensures that exactly these two status rows exist for the module
            // afterwards.
            blModuleStatusInfoDao.deleteMoudleStatusByMoudelId(mModuleInfo.getModuleId());
            blModuleStatusInfoDao.createOrUpdate(openInfo);
            blModuleStatusInfoDao.createOrUpdate(closeInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 编辑家电
     */
    private class EditApplianceTask extends AsyncTask<String, Void, FamilyEditResult> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute whatever the result.
         */
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(SPApplianceEditActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            FamilyEditResult results = null;
            // A timestamp and key are fetched first. If that call fails or returns a non-zero
            // error, results stays null and no edit request is sent.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(SPApplianceEditActivity.this);
            if (null != timestampResult && 0 == timestampResult.getError()) {
                String mModuleName = params[0];
                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the locally known family version; the version returned by the server
                // replaces it after success.
                param.setVersion(mBlFamilyInfo.getVersion());

                // DeviceInfo
                DeviceInfoParam deviceInfoParam = new DeviceInfoParam();
                deviceInfoParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                deviceInfoParam.setRoomid(mModuleInfo.getRoomId());
                deviceInfoParam.setAeskey(mDeviceInfo.getKey());
                deviceInfoParam.setPid(mDeviceInfo.getPid());
                deviceInfoParam.setDevtype(mDeviceInfo.getDeviceType());
                deviceInfoParam.setLock(mDeviceInfo.isLock());
                deviceInfoParam.setDid(mDeviceInfo.getDid());
                deviceInfoParam.setMac(mDeviceInfo.getMac());
                deviceInfoParam.setName(mDeviceInfo.getName());
                deviceInfoParam.setPassword(mDeviceInfo.getPassword());
                deviceInfoParam.setSubdevicenum(mDeviceInfo.getSubDevice());
                deviceInfoParam.setTerminalid(mDeviceInfo.getTerminalId());
                deviceInfoParam.setExtend(mDeviceInfo.getExtend());
                param.setDevinfo(deviceInfoParam);

                //  moduleInfo
                ModuleInfo moduleInfo = new ModuleInfo();
                // followdev and moduletype are sent as the fixed value 1 here.
                moduleInfo.setFollowdev(1);
                moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setIcon(mSelectApplianceInfo.getIcon());             // 使用选中的 icon
                moduleInfo.setModuletype(1);
                moduleInfo.setName(mModuleName);                                // 使用选中的 Name
                moduleInfo.setRoomid(mModuleInfo.getRoomId());
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                // The whole selected appliance, including its already filtered actions, is
                // serialized as JSON into the module content.
                String content = JSON.toJSONString(mSelectApplianceInfo);
                moduleContent.setContent(content);
                moduleContent.setDid(mDeviceInfo.getDid());
                moduleInfo.getModuledev().add(moduleContent);
                param.setModuleinfo(moduleInfo);

                // 获取请求参数发送给后台
                String json = JSON.toJSONString(param);
                // The request body is the JSON encrypted with the key from the timestamp response.
                // The header signature is an MD5 over the same JSON, a constant string, the
                // timestamp and the user id, so the signature is tied to this exact body.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(
                                json + "YOUR_REQUEST_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(SPApplianceEditActivity.this);
                // Posted to the edit-module endpoint, scoped by family id and decoded into
                // FamilyEditResult.
                results = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), mBlFamilyInfo.getFamilyId(),
                        baseHeadParam, loginBytes, FamilyEditResult.class);
            }
            return results;
        }

        @Override
        protected void onPostExecute(FamilyEditResult familyEditResult) {
            super.onPostExecute(familyEditResult);
            progressDialog.dismiss();
            // On a null result or an error code the dialog closes and the page stays open without
            // a message.
            if (familyEditResult != null && familyEditResult.getError() == 0) {
                // The local database is changed only after the server has accepted the edit, which
                // keeps the two from diverging when the request fails.
                createMode(familyEditResult);
                mBlFamilyInfo.setVersion(familyEditResult.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                // Drops the cached status for this module so it is read again with the new icons.
                BLModuleStatusUtils.getInstance().deleteCaCheModuleStatus(mModuleInfo.getModuleId());
                Intent intent = new Intent();
                // The updated module is returned to the caller with RESULT_OK before the page
                // closes.
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                setResult(RESULT_OK, intent);
                back();
            }
        }
    }

    /**
     * 获取选中项 信息
     */
    private class QueryModelDetailTask extends AsyncTask<Void, Void, GetSPJoinAppliancesResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected GetSPJoinAppliancesResult doInBackground(Void... params) {
            // A GET request keyed by the device pid, carrying the session, user id and UI language
            // in the header.
            GetDeviceApplianceParam applianceParam = new GetDeviceApplianceParam();
            applianceParam.setPid(mDeviceInfo.getPid());
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            BLHttpGetAccessor getAccessor = new BLHttpGetAccessor(SPApplianceEditActivity.this);
            GetSPJoinAppliancesResult results = getAccessor.execute(BLApiUrls.AppManager.GET_SP_APPLIANCE_LIST(),
                    baseHeadParam, applianceParam, GetSPJoinAppliancesResult.class);
            return results;
        }

        @Override
        protected void onPostExecute(GetSPJoinAppliancesResult getSPJoinAppliancesResult) {
            super.onPostExecute(getSPJoinAppliancesResult);
            // On failure the wheel is never given an adapter and the appliance list stays empty.
            if (getSPJoinAppliancesResult != null && getSPJoinAppliancesResult.getError() == 0) {
                mApplianceList.clear();
                mApplianceList.addAll(getSPJoinAppliancesResult.getSmartplugapplianceinfo());
                mApplianceAdapteer = new SpApplianceAdapter(SPApplianceEditActivity.this, mApplianceGallery, mApplianceList);
                mApplianceGallery.setViewAdapter(mApplianceAdapteer);
                mBlImageLoaderUtils.displayImage(BLCommonUtils.dnaKitIconUrl(getSPJoinAppliancesResult.getSmartplugappshowinfo().getBigicon()),
                        mDeviceIconView, null);
                // Turns to the second item and back to the first, as SPJoinUpActivity does, so the
                // change listener also filters and shows the first item's actions; the module
                // keeps its saved name.
                mApplianceGallery.setCurrentItem(1);
                mApplianceGallery.setCurrentItem(0);
                // Puts back the module's saved name after the listener replaced it with the
                // appliance name.
                mModuleNameView.setText(mModuleInfo.getName());
                // Selects the first appliance whose icon string equals the module's saved icon
                // path and restores the saved name afterwards; if none matches, the wheel stays on
                // the first item.
                for (int i = 0; i < mApplianceList.size(); i++) {
                    if (mApplianceList.get(i).getIcon().equals(mModuleInfo.getIconPath())) {
                        mApplianceGallery.setCurrentItem(i);
                        mModuleNameView.setText(mModuleInfo.getName());
                        break;
                    }
                }
            }
        }
    }

}
