/*
 * Lets the user choose which authorities, identified by bizcode, a device holds within a family,
 * and then posts that choice to the server. onCreate reads the family id, an optional preselected
 * list and the module from the intent, then starts QueryAuthorityListTask. That task loads every
 * authority as rows and, when no list was passed in, also loads the device's current grants. Row
 * taps and select-all edit mSelectAuthorityMap, which the adapter and updateView read. Save runs
 * UpdateDeviceAuthListTask only once mGrantsLoaded is true, and the page closes on success.
 */
package cn.com.fennetec.smartplus.activity.authorize;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.AuthQueryAuthorityListResult;
import cn.com.fennetec.smartplus.http.data.AuthQueryDevAuthListResult;
import cn.com.fennetec.smartplus.http.data.AuthUpdateDevAuthListParam;
import cn.com.fennetec.smartplus.http.data.AuthorityInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.MyListView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 设备权限编辑页面
 * 如果传入了已选中的权限则直接显示，否则从服务器查询该设备当前已有的权限
 */
public class EditDeviceAuthoritiesActivity extends TitleActivity {

    private MyListView mAuthListView;
    private ImageView mSelectAllImageView;
    private LinearLayout mSelectAllLayout;

    /**
     * 父界面传入过来的已经选中的权限, 然后显示出来
     */
    private List<AuthorityInfo> mSelectAuthorityList;

    /**
     * 当前选中的权限，以bizcode为键
     */
    private HashMap<String, AuthorityInfo> mSelectAuthorityMap = new HashMap<String, AuthorityInfo>();

    /**
     * 设备当前已有的权限是否已知（传入或查询成功）
     */
    private volatile boolean mGrantsLoaded;

    /**
     * The adapter wraps this same list instance, so it is refilled in place with clear and addAll
     * rather than reassigned.
     */
    private List<AuthorityInfo> mAllAuthorityList = new ArrayList<AuthorityInfo>();

    /**
     * Sent as familyid in the header of every request made here.
     */
    public String familyId;

    /**
     * Supplies the page title and the did that identifies the device in the grant query and the
     * update.
     */
    private BLModuleInfo mBLModuleInfo;

    private AuthorityAdapter mAuthorityAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_device_auth_list_layout);
        setBackWhiteVisible();
        familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        // Null when the caller passed no selection; that case makes the query task fetch the
        // device's grants from the server.
        mSelectAuthorityList = (List<AuthorityInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mBLModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        if (mSelectAuthorityList != null) {
            // A passed-in list counts as known grants even when it is empty, so save can send at
            // once.
            mGrantsLoaded = true;
            for (AuthorityInfo authorityInfo : mSelectAuthorityList) {
                // Keyed by bizcode, so duplicate bizcodes collapse into one entry and the later
                // item wins.
                mSelectAuthorityMap.put(authorityInfo.getBizcode(), authorityInfo);
            }
        }

        // The module extra must be present, since its name is read here with no null check.
        setTitle(mBLModuleInfo.getName());
        findViews();
        setListener();
        mAuthorityAdapter = new AuthorityAdapter(this, mAllAuthorityList);
        mAuthListView.setAdapter(mAuthorityAdapter);
        // Runs even when a selection was passed in, because the full set of rows only comes from
        // this server query.
        new QueryAuthorityListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

    }

    private void findViews() {
        mSelectAllLayout = (LinearLayout) findViewById(R.id.select_all_layout);
        mSelectAllImageView = (ImageView) findViewById(R.id.btn_all_select);
        mAuthListView = (MyListView) findViewById(R.id.auth_listview);
    }

    private void setListener() {
        mSelectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares counts only: with 5 rows and 3 selected the map is refilled with all 5,
                // and with 5 of 5 selected it is cleared.
                if (mSelectAuthorityMap.size() != mAllAuthorityList.size()) {
                    mSelectAuthorityMap.clear();
                    for (AuthorityInfo authorityInfo : mAllAuthorityList) {
                        mSelectAuthorityMap.put(authorityInfo.getBizcode(), authorityInfo);
                    }
                } else {
                    mSelectAuthorityMap.clear();
                }
                updateView();
                mAuthorityAdapter.notifyDataSetChanged();
            }
        });
        mAuthListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap toggles that row's bizcode in the map; the adapter redraws every row's
                // icon from the map afterwards.
                if (mSelectAuthorityMap.get(mAllAuthorityList.get(position).getBizcode()) != null) {
                    mSelectAuthorityMap.remove(mAllAuthorityList.get(position).getBizcode());
                } else {
                    mSelectAuthorityMap.put(mAllAuthorityList.get(position).getBizcode(), mAllAuthorityList.get(position));
                }
                updateView();
                mAuthorityAdapter.notifyDataSetChanged();
            }
        });
        // Save sends the current selection for this device once its current grants are known;
        // until then it queries them again. The single-click listener keeps quick repeat taps
        // from starting a second task.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!mGrantsLoaded) {
                    new QueryAuthorityListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    return;
                }
                new UpdateDeviceAuthListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    public void updateView() {
        // The zero check covers an empty list: with no rows and no selection both sizes are 0, and
        // the icon still shows as unchosen.
        if (mSelectAuthorityMap.size() == 0 ||
                mSelectAuthorityMap.size() != mAllAuthorityList.size()) {
            mSelectAllImageView.setBackgroundResource(R.drawable.icon_unchose);
        } else {
            mSelectAllImageView.setBackgroundResource(R.drawable.icon_chosen);
        }
    }

    /**
     * Loads the rows and, when needed, the device's current grants, showing a progress dialog for
     * the whole run.
     */
    private class QueryAuthorityListTask extends AsyncTask<Void, Void, AuthQueryAuthorityListResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditDeviceAuthoritiesActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected AuthQueryAuthorityListResult doInBackground(Void... params) {
            // Each request starts with a timestamp fetch whose key encrypts the body and whose
            // timestamp goes in the header; on null or a nonzero error the task returns null and
            // no rows appear.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(EditDeviceAuthoritiesActivity.this);
            if (requestTimestampResult == null || requestTimestampResult.getError() != 0) {
                return null;
            }
            byte[] body = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), "{}");
            // The signature is the MD5 of the plain body text, the sign salt string, the timestamp
            // and the user id, in that order; here the body is an empty JSON object.
            UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String("{}" + "YOUR_SIGN_SALT" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(familyId);
            BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(EditDeviceAuthoritiesActivity.this);
            //去得到所有的权限
            AuthQueryAuthorityListResult result = httpAccessor.execute(BLApiUrls.Family.AUTH_LIST(), userHeadParam, body, AuthQueryAuthorityListResult.class);
            // The grant query runs only after the authority list call succeeds, and reuses the
            // same timestamp and key.
            if (result != null && result.succeed()) {
                if (mSelectAuthorityList == null) {
                    //未传入已选权限时，查询该设备当前已有的权限
                    JSONObject jsonObject = new JSONObject();
                    // The grant query body carries only the device did.
                    jsonObject.put("did", mBLModuleInfo.getDid());
                    body = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), jsonObject.toString());
                    userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
                            BLEncryptUtils.MD5String(jsonObject.toString() + "YOUR_SIGN_SALT" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                    userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                    userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    userHeadParam.setFamilyid(familyId);
                    AuthQueryDevAuthListResult authQueryDevAuthListResult = httpAccessor.execute(BLApiUrls.Family.GET_DEV_AUTH_LIST(), userHeadParam, body, AuthQueryDevAuthListResult.class);
                    if (authQueryDevAuthListResult != null && authQueryDevAuthListResult.succeed()) {
                        // Set only on a successful reply, including one with a null result, which
                        // leaves the selection empty but still lets save send.
                        mGrantsLoaded = true;
                        if (authQueryDevAuthListResult.getResult() != null) {
                            for (AuthorityInfo authorityInfo : authQueryDevAuthListResult.getResult()) {
                                // These entries are written before onPostExecute refreshes the
                                // rows, so the rows appear with the device's grants already
                                // marked.
                                mSelectAuthorityMap.put(authorityInfo.getBizcode(), authorityInfo);
                            }
                        }
                    }
                }
            }
            // The list result is returned even if the grant query failed, so rows still show and
            // save queries again instead of sending.
            return result;
        }

        @Override
        protected void onPostExecute(AuthQueryAuthorityListResult result) {
            super.onPostExecute(result);
            // Dismissed before the result check, so the dialog closes on failure too.
            progressDialog.dismiss();
            // On a failed or empty result the list stays as it was, so the page shows no rows;
            // unless the device's grants are known, save queries again instead of sending.
            if (result != null && result.succeed()) {
                if (result.getResult() != null) {
                    // Replaces the rows wholesale, so a repeated query from save does not
                    // duplicate them.
                    mAllAuthorityList.clear();
                    mAllAuthorityList.addAll(result.getResult());
                    mAuthorityAdapter.notifyDataSetChanged();
                    updateView();
                }
            }
        }
    }

    /**
     * Sends the current selection for the device and closes the page once the server accepts it.
     */
    private class UpdateDeviceAuthListTask extends AsyncTask<Void, Void, BLBaseResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(EditDeviceAuthoritiesActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(EditDeviceAuthoritiesActivity.this);
            if (requestTimestampResult == null || requestTimestampResult.getError() != 0) {
                return null;
            }
            BLBaseResult result = null;
            AuthUpdateDevAuthListParam authParam = new AuthUpdateDevAuthListParam();
            authParam.setDid(mBLModuleInfo.getDid());
            // Bizcodes are added in the map's iteration order, so their order in the request is
            // not fixed; an empty selection is sent as an empty list.
            Iterator<String> authorityInfoIterator = mSelectAuthorityMap.keySet().iterator();
            while (authorityInfoIterator.hasNext()) {
                String bizcode = authorityInfoIterator.next();
                authParam.getBizcodelist().add(bizcode);
            }
            // The body and the signature are both built from a JSON serialization of the same
            // param object, so the signed text matches the encrypted payload.
            byte[] body = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), JSON.toJSONString(authParam));
            UserHeadParam userHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(), BLEncryptUtils.MD5String(JSON.toJSONString(authParam) + "YOUR_SIGN_SALT" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(familyId);
            BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(EditDeviceAuthoritiesActivity.this);
            result = httpAccessor.execute(BLApiUrls.Family.UPDATE_DEV_AUTH_LIST(), userHeadParam, body, BLBaseResult.class);
            return result;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On a null or failed result the page stays open with the selection unchanged and no
            // message is shown.
            if (result != null && result.succeed()) {
                /* 修改成功*/
                Toast.makeText(EditDeviceAuthoritiesActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }

    /**
     * Builds one row per authority; each row's chosen state is read from mSelectAuthorityMap at
     * bind time, which is why every toggle is followed by notifyDataSetChanged.
     */
    private class AuthorityAdapter extends ArrayAdapter<AuthorityInfo> {

        private LayoutInflater mInflater;

        public AuthorityAdapter(Context context, List<AuthorityInfo> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // New row views are inflated only when there is no recycled view, and their child
            // views are cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.auth_select_item_layout, null);
                viewHolder.authNameView = (TextView) convertView.findViewById(R.id.authority_name_tv);
                viewHolder.selectView = (ImageView) convertView.findViewById(R.id.icon_select_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The name text is set only when the authority has a non-empty name.
            if (!TextUtils.isEmpty(this.getItem(position).getAuthname())) {
                viewHolder.authNameView.setText(this.getItem(position).getAuthname());
            }
            // A row shows as chosen when its bizcode is a key in the map, whichever AuthorityInfo
            // object is stored under it.
            if (mSelectAuthorityMap.get(this.getItem(position).getBizcode()) != null) {
                viewHolder.selectView.setBackgroundResource(R.drawable.icon_chosen);
            } else {
                viewHolder.selectView.setBackgroundResource(R.drawable.icon_unchose);
            }
            return convertView;
        }

        /**
         * Holds the row's name and icon views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView authNameView;
            ImageView selectView;
        }
    }
}
