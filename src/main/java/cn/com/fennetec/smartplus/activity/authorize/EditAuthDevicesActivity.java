/*
 * Lets the user pick which of their authorized devices belong to the authorization passed in by
 * intent, then saves that choice to the family server. On start, QueryDeviceTask fetches two id
 * lists from the server, keeps the devices known to the local database, and preselects those
 * already bound to this authorization. mDeviceList and mSelectDeviceList are shared by the click
 * listeners, the adapter and both tasks. The adapter's notifyDataSetChanged also refreshes the
 * select-all icon and the module lookup used by getView. The save button only appears after a
 * non-empty load, and it runs UpdateAuthDeviceListTask with the selected ids.
 */
package cn.com.fennetec.smartplus.activity.authorize;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.data.BLModuleType;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.AuthQueryAuthorizedDevListResult;
import cn.com.fennetec.smartplus.http.data.AuthQueryDevListByAuthResult;
import cn.com.fennetec.smartplus.http.data.AuthUpdateAuthDevListParam;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.MyListView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑授权设备
 */

public class EditAuthDevicesActivity extends TitleActivity {

    private LinearLayout mContentLayout; //主界面布局

    private LinearLayout mSelectAllLayout; //全选布局
    private TextView mAuthorityHintView; //授权提示
    private MyListView mDeviceListView;
    private ImageView mSelectAllImageView; //全选图标
    private TextView mNoAuthDevTv;

    private DeviceAdpater mDeviceAdpater;

    /**
     * Rows shown in the list; replaced as a whole in QueryDeviceTask.onPostExecute and handed to
     * the adapter as its backing list.
     */
    private List<BLDeviceInfo> mDeviceList = new ArrayList<>();
    /**
     * Checked rows; holds the same instances as mDeviceList, so contains and remove work by
     * reference to those objects.
     */
    private List<BLDeviceInfo> mSelectDeviceList = new ArrayList<>();

    /**
     * Sent as "bizcode" in both the query and the update request bodies.
     */
    private String mBizcode;
    private String mAuthName;
    public String familyId;

    /**
     * Reads the intent extras before the views are set up, because initView formats mAuthName into
     * the hint text; the adapter is bound before the query task starts so its result has a target.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_auth_device_list_layout);
        setBackWhiteVisible();

        Intent intent = getIntent();
        familyId = intent.getStringExtra("INTENT_FAMILY_ID");
        mBizcode = intent.getStringExtra("INTENT_ACTION");
        mAuthName = intent.getStringExtra("INTENT_NAME");

        setTitle(mAuthName);

        findViews();
        setListener();
        initView();

        mDeviceAdpater = new DeviceAdpater(this, mDeviceList);
        mDeviceListView.setAdapter(mDeviceAdpater);


        //查询授权详情信息
        QueryDeviceTask queryDeviceTask = new QueryDeviceTask();
        queryDeviceTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * 对控件进行赋值
     */
    private void findViews() {
        mAuthorityHintView = (TextView) findViewById(R.id.open_authority_hint_tv);

        mSelectAllLayout = (LinearLayout) findViewById(R.id.select_all_layout);
        mSelectAllImageView = (ImageView) findViewById(R.id.btn_all_select);

        mDeviceListView = (MyListView) findViewById(R.id.device_listview);

        mContentLayout = (LinearLayout) findViewById(R.id.main_content_layout);

        mNoAuthDevTv = (TextView) findViewById(R.id.no_auth_dev_tv);
    }

    /**
     * 对控件赋值
     */
    private void initView() {
        mAuthorityHintView.setText(String.format(getString(R.string.str_open_authority_hint), mAuthName));
    }

    /**
     * 对控件设置监听
     */
    private void setListener() {
        // Toggles between all and none: any size mismatch selects every row, and only a full
        // selection clears. With 3 rows and 2 checked, one click checks all 3 and a second click
        // clears them.
        mSelectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectDeviceList.size() != mDeviceList.size()) {//如果选中的不等于可选中列表数量
                    mSelectDeviceList.clear();
                    mSelectDeviceList.addAll(mDeviceList);
                } else {//已选中
                    mSelectDeviceList.clear();
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        });

        // Flips the checked state of the tapped row; the adapter then redraws the row icons and
        // the select-all icon.
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSelectDeviceList.contains(mDeviceList.get(position))) {//已选择
                    mSelectDeviceList.remove(mDeviceList.get(position));
                } else {
                    mSelectDeviceList.add(mDeviceList.get(position));
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        });
    }

    /**
     * 显示右键保存
     */
    private void showRightButton() {
        // The save button's listener only checks that rows were loaded, so an empty selection can
        // still be sent, which saves an empty device list.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!mDeviceList.isEmpty()) {
                    UpdateAuthDeviceListTask updateAuthDeviceListTask = new UpdateAuthDeviceListTask();
                    updateAuthDeviceListTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    Toast.makeText(EditAuthDevicesActivity.this, R.string.str_no_auth_dev, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Adapter over mDeviceList that looks up each device's module record in the local database to
     * get the shown name and icon.
     */
    private class DeviceAdpater extends ArrayAdapter<BLDeviceInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;

        private BLModuleInfoDao mModuleInfoDao;
        /**
         * Device id to module record, rebuilt on every notifyDataSetChanged; getView reads only
         * from this map.
         */
        private Map<String, BLModuleInfo> mModuleMap = new HashMap<>();

        /**
         * If the DAO cannot be created, the SQLException is only printed and mModuleInfoDao stays
         * null.
         */
        public DeviceAdpater(Context context, List<BLDeviceInfo> objects) {
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
            try {
                mModuleInfoDao = new BLModuleInfoDao(getHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Extended so that every list change also updates the select-all icon and reloads module
         * data before the rows are redrawn.
         */
        @Override
        public void notifyDataSetChanged() {
            // Shows the chosen icon only when at least one row exists and every row is selected;
            // with 0 rows it stays unchosen.
            if (mSelectDeviceList.size() == 0 || mSelectDeviceList.size() != mDeviceList.size()) {
                mSelectAllImageView.setBackgroundResource(R.drawable.icon_unchose);
            } else {
                mSelectAllImageView.setBackgroundResource(R.drawable.icon_chosen);
            }

            queryModuleList();

            super.notifyDataSetChanged();
        }

        /**
         * Looks up one module record per device id, so a device id that appears twice is only
         * queried once when a record is found.
         */
        private void queryModuleList() {
            mModuleMap.clear();
            BLModuleInfo moduleInfo;

            try {
                for (int i = 0; i < getCount(); i++) {
                    moduleInfo = mModuleMap.get(getItem(i).getDid());
                    if (moduleInfo == null) {
                        moduleInfo = mModuleInfoDao.queryModuleInfoByDeviceId(getItem(i).getDid(), null);
                        mModuleMap.put(getItem(i).getDid(), moduleInfo);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reuses recycled row views through the ViewHolder tag and sets the name, icon and check
         * mark for the row at position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_select_item_layout, null);
                viewHolder.deivceIconView = (ImageView) convertView.findViewById(R.id.device_icon_view);
                viewHolder.selectView = (ImageView) convertView.findViewById(R.id.icon_select_view);
                viewHolder.deivceNameView = (TextView) convertView.findViewById(R.id.device_name_tv);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //初始化名称和图标
            BLDeviceInfo blDeviceInfo = getItem(position);

            if (blDeviceInfo != null) {
                BLModuleInfo moduleInfo = mModuleMap.get(blDeviceInfo.getDid());
                if (moduleInfo != null) {
                    // For module types that BLModuleType.isRmModule accepts, the device's own name
                    // is shown; for all others, the module's name.
                    if (BLModuleType.isRmModule(moduleInfo.getType())) {
                        viewHolder.deivceNameView.setText(blDeviceInfo.getName());
                    } else {
                        viewHolder.deivceNameView.setText(moduleInfo.getName());
                    }

                    mBlImageLoaderUtils.displayImage(moduleInfo.getIconPath(), viewHolder.deivceIconView, null);
                }
            }

            // The check icon follows membership in mSelectDeviceList, so selection survives
            // scrolling and view recycling.
            if (mSelectDeviceList.contains(getItem(position))) {
                viewHolder.selectView.setBackgroundResource(R.drawable.icon_chosen);
            } else {
                viewHolder.selectView.setBackgroundResource(R.drawable.icon_unchose);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView deivceIconView;
            TextView deivceNameView;
            ImageView selectView;
        }
    }

    /**
     * 更新授权设备列表异步
     */
    private class UpdateAuthDeviceListTask extends AsyncTask<Void, Void, BLBaseResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditAuthDevicesActivity.this, null);
            progressDialog.show();
        }

        /**
         * Runs off the UI thread: it gets a server timestamp and key, then posts the selected
         * device ids for this authorization; it returns null if the timestamp step fails.
         */
        @Override
        protected BLBaseResult doInBackground(Void... params) {
            RequestTimestampResult timestampResult;  //时间戳返回
            BLBaseResult baseResult = null;

            timestampResult = BLFamilyTimestampPresenter.getTimestamp(EditAuthDevicesActivity.this);  //获取时间戳
            if (timestampResult != null && timestampResult.getError() == 0) {
                AuthUpdateAuthDevListParam authUpdateAuthDevListParam = new AuthUpdateAuthDevListParam();
                authUpdateAuthDevListParam.setBizcode(mBizcode);
                // The id list is taken from the current selection when the task runs, in list
                // order.
                for (BLDeviceInfo blDeviceInfo : mSelectDeviceList) {
                    authUpdateAuthDevListParam.getDidlist().add(blDeviceInfo.getDid());
                }

                // The JSON body is AES-encrypted with the key from the timestamp reply, and the
                // same JSON string is signed next.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), JSON.toJSONString(authUpdateAuthDevListParam));
                // The signature is an MD5 of the plain JSON body, a constant string, the timestamp
                // and the user id, concatenated in that order, so the body must be serialized
                // identically for both uses.
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(JSON.toJSONString(authUpdateAuthDevListParam) +
                                "YOUR_SIGN_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(familyId);

                BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(EditAuthDevicesActivity.this);
                baseResult = httpAccessor.execute(BLApiUrls.Family.UPDATE_DEV_LIST_BY_AUTH(), baseHeadParam, loginBytes, BLBaseResult.class);
            }

            return baseResult;
        }

        @Override
        protected void onPostExecute(BLBaseResult baseResult) {
            super.onPostExecute(baseResult);

            // On failure the dialog closes and the screen stays open without a message, so the
            // user can save again.
            progressDialog.dismiss();

            // Only a successful reply shows the toast and closes the screen.
            if (baseResult != null && baseResult.succeed()) {
                Toast.makeText(EditAuthDevicesActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * 查询设备列表异步
     */
    private class QueryDeviceTask extends AsyncTask<Void, Void, List<BLDeviceInfo>> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditAuthDevicesActivity.this, null);
            progressDialog.show();
        }

        /**
         * Makes two requests with the same timestamp and key: first the device ids bound to this
         * authorization, then all authorized device ids. Any failed step leaves the returned list
         * empty.
         */
        @Override
        protected List<BLDeviceInfo> doInBackground(Void... params) {
            List<BLDeviceInfo> deviceList = new ArrayList<>();
            RequestTimestampResult timestampResult;  //时间戳返回
            timestampResult = BLFamilyTimestampPresenter.getTimestamp(EditAuthDevicesActivity.this);  //获取时间戳
            if (timestampResult != null && timestampResult.getError() == 0) {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bizcode", mBizcode);

                // The first request body is only the bizcode; the signature again hashes the exact
                // plain string that was encrypted.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonObject.toString());
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(jsonObject.toString() +
                                "YOUR_SIGN_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(familyId);

                BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(EditAuthDevicesActivity.this);
                AuthQueryDevListByAuthResult authDevList = httpAccessor.execute(BLApiUrls.Family.GET_DEV_LIST_BY_AUTH(), baseHeadParam, loginBytes, AuthQueryDevListByAuthResult.class);
                if (authDevList != null && authDevList.succeed()) {
                    // The second request has an empty JSON object as its body, so both the
                    // encrypted bytes and the signature are rebuilt from "{}" while the timestamp
                    // is kept.
                    loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), "{}");

                    baseHeadParam = new UserHeadParam(
                            timestampResult.getTimestamp(),
                            BLEncryptUtils.MD5String("{}" +
                                    "YOUR_SIGN_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                    baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                    baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    baseHeadParam.setFamilyid(familyId);

                    AuthQueryAuthorizedDevListResult authorizedDevListResult = httpAccessor.execute(BLApiUrls.Family.GET_AUTHORIZED_DEV_LIST(), baseHeadParam, loginBytes, AuthQueryAuthorizedDevListResult.class);
                    if (authorizedDevListResult != null && authorizedDevListResult.succeed()) {

                        if (authorizedDevListResult.getResult() != null) {

                            // Preselected ids are those in both lists. With an authorized list [A,
                            // B, C] and a bound list [B, D], only B is preselected.
                            List<String> selectDidList = new ArrayList<>();
                            for (String did : authorizedDevListResult.getResult()) {
                                for (String did1 : authDevList.getResult()) {
                                    if (did.equals(did1)) {
                                        selectDidList.add(did);
                                    }
                                }
                            }

                            BLDeviceInfoDao blDeviceInfoDao; //设备
                            try {
                                // Cleared here so that preselections from an earlier load do not
                                // remain; this list is filled on the background thread before
                                // onPostExecute runs.
                                mSelectDeviceList.clear();
                                blDeviceInfoDao = new BLDeviceInfoDao(getHelper());
                                BLDeviceInfo deviceInfo;
                                // Rows follow the authorized list's order; ids missing from the
                                // local device table are dropped, so with C unknown locally the
                                // rows are A and B and only B is checked.
                                for (String did : authorizedDevListResult.getResult()) {
                                    deviceInfo = blDeviceInfoDao.queryForId(did);
                                    if (deviceInfo != null) {
                                        deviceList.add(deviceInfo);

                                        if (selectDidList.contains(did)) {
                                            mSelectDeviceList.add(deviceInfo);
                                        }
                                    }
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }


            }


            // An empty list here can mean a request failed, the server returned no ids, or none of
            // them are in the local database; onPostExecute handles all of these the same way.
            return deviceList;
        }

        @Override
        protected void onPostExecute(List<BLDeviceInfo> result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // The list is updated in place because the adapter holds a reference to mDeviceList.
            mDeviceList.clear();
            mDeviceList.addAll(result);
            mDeviceAdpater.notifyDataSetChanged();

            // With no rows, the content area is replaced by the no-devices text and the save
            // button is never added.
            if (mDeviceList.isEmpty()) {
                mContentLayout.setVisibility(View.GONE);
                mNoAuthDevTv.setVisibility(View.VISIBLE);
            } else {
                mContentLayout.setVisibility(View.VISIBLE);
                mNoAuthDevTv.setVisibility(View.GONE);
                showRightButton();
            }
        }
    }
}
