/*
 * Shows, by name, the devices that the account service returns for the family held by
 * AuthCenterActivity. A background task fetches a timestamp and key and sends an encrypted empty
 * JSON body under a signed header. It then maps each returned device id to its first locally
 * stored module. mModuleList and mNameList stay index-aligned, so a tap opens
 * EditDeviceAuthoritiesActivity with the family id and the matching module.
 */
package cn.com.fennetec.smartplus.activity.authorize;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.AuthQueryAuthorizedDevListResult;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Devices of the family that can be authorized, shown by their first module; a tap opens the
 * authorities of that device.
 */
public class AuthorizedDeviceListFragment extends BaseFragment {

    private AuthCenterActivity mActivity;
    private final List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();
    private final List<String> mNameList = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_layout, container, false);
        // The host must be an AuthCenterActivity; both the taps and the task read its familyId.
        mActivity = (AuthCenterActivity) getActivity();

        ListView listView = (ListView) view.findViewById(R.id.listview);
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mNameList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID", mActivity.familyId);
                intent.putExtra("INTENT_MODULE", mModuleList.get(position));
                intent.setClass(getActivity(), EditDeviceAuthoritiesActivity.class);
                startActivity(intent);
            }
        });

        // Runs on EControlApplication.FULL_TASK_EXECUTOR instead of AsyncTask's default executor,
        // and is started each time the view is created.
        new QueryAuthorizedDevListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        return view;
    }

    private class QueryAuthorizedDevListTask extends AsyncTask<Void, Void, List<BLModuleInfo>> {

        @Override
        protected List<BLModuleInfo> doInBackground(Void... params) {
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(getActivity());
            // Without a valid timestamp the task returns null and the list is left as it was.
            if (timestampResult == null || timestampResult.getError() != 0) {
                return null;
            }
            // The body is the empty JSON object, encrypted with the key from the timestamp reply.
            byte[] postByte = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), "{}");
            // The sign is the MD5 of the plain body, a fixed string, the timestamp and the user
            // id, joined in that order.
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String("{}" + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(mActivity.familyId);
            AuthQueryAuthorizedDevListResult result = new BLHttpPostAccessor(getActivity()).execute(
                    BLApiUrls.Family.GET_AUTHORIZED_DEV_LIST(), baseHeadParam, postByte, AuthQueryAuthorizedDevListResult.class);
            // Any failure or missing result gives null, which onPostExecute ignores.
            if (result == null || !result.succeed() || result.getResult() == null) {
                return null;
            }
            List<BLModuleInfo> moduleList = new ArrayList<BLModuleInfo>();
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                // Only the first module per device id is kept. Ids with no local module are
                // skipped, so the list can be shorter than the reply.
                for (String did : result.getResult()) {
                    List<BLModuleInfo> list = moduleInfoDao.queryModuleInfoByDeviceId(did);
                    if (!list.isEmpty()) {
                        moduleList.add(list.get(0));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return moduleList;
        }

        @Override
        protected void onPostExecute(List<BLModuleInfo> result) {
            super.onPostExecute(result);
            // Also skips the update once the fragment is no longer attached to an activity.
            if (result == null || getActivity() == null) {
                return;
            }
            mModuleList.clear();
            mModuleList.addAll(result);
            mNameList.clear();
            for (BLModuleInfo moduleInfo : result) {
                mNameList.add(moduleInfo.getName());
            }
            mAdapter.notifyDataSetChanged();
        }
    }
}
