/*
 * Lets the user pick an appliance for the device passed in the intent, then opens
 * AddModuleSpActivity with that choice, the device and the incoming room extra. onCreate binds
 * views, parses a table from an asset that maps action types to guids, starts a background query
 * for the appliances of the device pid and loads the device's interface list from its profile. A
 * successful query fills the wheel. Every wheel change then rebuilds the horizontal action list
 * from the selected appliance, keeping only actions whose guid is blank or among the device
 * interfaces.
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

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.module.AddModuleSpActivity;
import cn.com.fennetec.smartplus.adapter.SpApplianceActionAdapter;
import cn.com.fennetec.smartplus.adapter.SpApplianceAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.ApplianceActionInfo;
import cn.com.fennetec.smartplus.http.data.ApplianceInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.GetDeviceApplianceParam;
import cn.com.fennetec.smartplus.http.data.GetSPJoinAppliancesResult;
import cn.com.fennetec.smartplus.http.data.GuidActionInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.FloatGuideView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.wheel.OnWheelChangedListener;
import cn.com.fennetec.smartplus.view.wheel.WheelView;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SPJoinUpActivity extends TitleActivity {
    /**
     * 设备图标
     */
    private ImageView mDeviceIconView;

    /**
     * 选取的值
     */
    private WheelView mApplianceGallery;

    /**
     * Filled only by a successful query; the wheel adapter shows it and the Next handler indexes
     * it by the wheel's current item, so while it is empty Next does nothing.
     */
    private List<ApplianceInfo> mApplianceList = new ArrayList<ApplianceInfo>();
    /**
     * Set only in onPostExecute, before the wheel selection moves, because the wheel listener
     * calls it on every change.
     */
    private SpApplianceAdapter mApplianceAdapteer;

    /**
     * 图片加载类
     */
    private BLImageLoaderUtils mBlImageLoaderUtils;

    /**
     * 设备数据
     */
    private BLDNADevice mDeviceInfo;

    private ProductInfoResult.ProductDninfo mProductinfo;

    private RecyclerView mActionRecyclerView;

    private SpApplianceActionAdapter mActionAdapter;

    /**
     * Backing list of mActionAdapter, cleared and refilled in place on each wheel change so the
     * adapter keeps the same instance.
     */
    private List<ApplianceActionInfo> mActionList = new ArrayList<ApplianceActionInfo>();

    /**
     * Rows that pair an action type with a guid, from the sp_action_guid.json asset; if the asset
     * reads as empty this stays empty and every action is filtered out.
     */
    private List<GuidActionInfo> mGuidActionList = new ArrayList<GuidActionInfo>();
    /**
     * Interface ids of the device's first suid, from getGuidList; empty when no profile exists for
     * the pid, so then only actions with a blank guid are kept.
     */
    private List<String> mGuidList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_join_up_layout);
        setSwipeBackEnable(false);
        setBackWhiteVisible();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        findView();
        setListener();
        init();
        initView();
        if (mDeviceInfo != null) {
            // The appliance query and the guid list need the device pid, so they only run when a
            // device came in through the intent.
            new QueryModelDetailTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            // Runs synchronously on the main thread, so the guid list is filled before the task's
            // onPostExecute, which is queued to the same thread, can move the wheel and trigger
            // filtering.
            getGuidList();
        }
    }


    private void init() {
        String actionString = BLFileUtils.readAssetsFile(this, "sp_action_guid.json");
        if (!TextUtils.isEmpty(actionString)) {
            mGuidActionList = JSON.parseArray(actionString, GuidActionInfo.class);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mActionRecyclerView.setLayoutManager(layoutManager);
        mActionRecyclerView.setHasFixedSize(true);
        mActionAdapter = new SpApplianceActionAdapter(this, mActionList);
        mActionRecyclerView.setAdapter(mActionAdapter);
        mApplianceGallery.setVisibleItems(3);
        showGuideView("GUIDE_CONFIG_SP", mApplianceGallery, true, 0, getResources().getString(R.string.str_config_sp_guid), 1, new FloatGuideView.OnFloatViewClickListener() {
            @Override
            public void onFloatShadowClick() {
            }

            @Override
            public void onClick() {
            }
        });
    }


    private void findView() {
        mDeviceIconView = (ImageView) findViewById(R.id.device_icon_view);
        mApplianceGallery = (WheelView) findViewById(R.id.appliance_gallery);
        mActionRecyclerView = (RecyclerView) findViewById(R.id.action_listview);
    }

    private void setListener() {
        mApplianceGallery.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // 从"旧值"-"新值" 改变
                // 依据新值更新 mActionList
                mApplianceAdapteer.setOnSelection(newValue);
                mActionList.clear();
                // filtrateDeviceAction also writes a non-empty filtered list back into the
                // appliance, so the appliance later sent by Next carries only the kept actions.
                mActionList.addAll(filtrateDeviceAction(newValue));
                mActionAdapter.notifyDataSetChanged();
            }

        });

        setRightButtonOnClickListener(R.string.str_common_next, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!mApplianceList.isEmpty()) {
                    Intent intent = new Intent();
                    // The wheel adapter was built over mApplianceList, so its current item indexes
                    // that list directly; the appliance is cast to Serializable to travel in the
                    // intent.
                    intent.putExtra("INTENT_ACTION", (Serializable) mApplianceList.get(mApplianceGallery.getCurrentItem()));
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));

                    intent.setClass(SPJoinUpActivity.this, AddModuleSpActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Keeps an action only when its type has an entry in the guid table and that entry's guid is
     * blank or listed in mGuidList. For example, actions of types A, B and C, where A maps to a
     * blank guid, B to a guid the device lists and C has no entry, give [A, B]. Calling it again
     * on the same appliance filters the already filtered list and, while the tables are unchanged,
     * returns the same result.
     */
    private List<ApplianceActionInfo> filtrateDeviceAction(int position) {
        List<ApplianceActionInfo> oldActionList = mApplianceList.get(position).getActions();
        List<ApplianceActionInfo> newActionList = new ArrayList<ApplianceActionInfo>();

        for (ApplianceActionInfo actionInfo : oldActionList) {
            GuidActionInfo guidActionInfo = checkOutGuidInfo(actionInfo.getType());
            if (guidActionInfo != null) {
                if (TextUtils.isEmpty(guidActionInfo.getGuid())) {
                    newActionList.add(actionInfo);
                } else {
                    if (inGuidList(guidActionInfo.getGuid())) {
                        newActionList.add(actionInfo);
                    }
                }
            }
        }
        // An empty result leaves the appliance's original actions in place; only a non-empty
        // filtered list replaces them.
        if (!newActionList.isEmpty()) {
            mApplianceList.get(position).setActions(newActionList);
        }
        return newActionList;
    }

    private void getGuidList() {
        // A missing profile for the pid leaves mGuidList unchanged.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (profileInfo != null) {
            mGuidList.clear();
            mGuidList.addAll(((BLDevSuidInfo) profileInfo.getSuids().get(0)).getIntfsList());
        }
    }

    private boolean inGuidList(String guid) {
        return mGuidList.contains(guid);
    }


    /**
     * Linear scan of the guid table; when action types repeat the first matching entry wins, and
     * null means the type has no entry.
     */
    private GuidActionInfo checkOutGuidInfo(int actionType) {
        for (GuidActionInfo info : mGuidActionList) {
            if (info.getAction() == actionType) {
                return info;
            }
        }
        return null;
    }

    private void initView() {
        if (mDeviceInfo != null) {
            setTitle(mProductinfo.getName());
        }
    }

    @Override
    protected void back() {
        // Back is intercepted with a confirm dialog; the screen finishes only on the positive
        // button, and cancel keeps the user here.
        BLAlert.showDilog(this, getString(R.string.str_devices_confirm_giving_up_configuration), getString(R.string.str_devices_reconfiguration), getString(R.string.str_common_sure),
                getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        finish();
                    }
                });
    }

    private class QueryModelDetailTask extends AsyncTask<Void, Void, GetSPJoinAppliancesResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected GetSPJoinAppliancesResult doInBackground(Void... params) {
            GetDeviceApplianceParam param = new GetDeviceApplianceParam();
            param.setPid(mDeviceInfo.getPid());

            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            BLHttpGetAccessor getAccessor = new BLHttpGetAccessor(SPJoinUpActivity.this);
            return getAccessor.execute(BLApiUrls.AppManager.GET_SP_APPLIANCE_LIST(), baseHeadParam, param, GetSPJoinAppliancesResult.class);
        }

        @Override
        protected void onPostExecute(GetSPJoinAppliancesResult result) {
            super.onPostExecute(result);
            // Only a non-null result with error 0 updates the screen; any other outcome leaves the
            // wheel, lists and icon as they were.
            if (result != null && result.getError() == 0) {

                mApplianceList.clear();
                mApplianceList.addAll(result.getSmartplugapplianceinfo());
                // The adapter must exist before the wheel selection moves below, because onChanged
                // calls it.
                mApplianceAdapteer = new SpApplianceAdapter(SPJoinUpActivity.this, mApplianceGallery, mApplianceList);
                mApplianceGallery.setViewAdapter(mApplianceAdapteer);
                // 先切到第二项再切回首项，触发选中回调
                mApplianceGallery.setCurrentItem(1);
                // Returning to item 0 is what fills mActionList with the first appliance's
                // filtered actions through the wheel listener.
                mApplianceGallery.setCurrentItem(0);
                mBlImageLoaderUtils.displayImage(BLCommonUtils.dnaKitIconUrl(result.getSmartplugappshowinfo().getBigicon()), mDeviceIconView, null);
            }

        }
    }
}
