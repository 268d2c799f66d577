/*
 * Shows the authorization entries of the family chosen in AuthCenterActivity as a pull-to-refresh
 * list, and opens EditAuthDevicesActivity for a tapped entry. Creating the view starts a refresh
 * at once, and the refresh handler runs QueryAuthorityListTask on the app's executor. That task
 * fetches a timestamp and key, builds a signed and encrypted request and posts it. On success the
 * response replaces the contents of mAuthorityList, the same list the adapter wraps, so
 * notifyDataSetChanged is enough to redraw.
 */
package cn.com.fennetec.smartplus.activity.authorize;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.AuthQueryAuthorityListResult;
import cn.com.fennetec.smartplus.http.data.AuthorityInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限管理列表
 *
 */
public class AuthorityListFragment extends BaseFragment {

    private ListView mAuthorityListView;
    private AuthorityAdapter mAuthorityAdapter;
    /**
     * The adapter holds this same list object, so it must be changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    private List<AuthorityInfo> mAuthorityList = new ArrayList<>();

    private PtrClassicFrameLayout mPullRefeshLayout;//刷新列表

    /**
     * Set when the view is created; the cast assumes the host is AuthCenterActivity, whose
     * familyId is read from it.
     */
    private AuthCenterActivity mActivity;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.authority_list_layout, container, false);

        mActivity = (AuthCenterActivity) getActivity();

        findViews(view);
        setListener();

        mAuthorityAdapter = new AuthorityAdapter(getActivity(), mAuthorityList);
        mAuthorityListView.setAdapter(mAuthorityAdapter);

        // Starts the refresh from code, which calls onRefreshBegin and so loads the list on first
        // display.
        mPullRefeshLayout.setRefreshing();
        return view;
    }

    private void findViews(View v) {
        mAuthorityListView = (ListView) v.findViewById(R.id.authority_listview);

        mPullRefeshLayout = (PtrClassicFrameLayout) v.findViewById(R.id.pull_refresh_view);
    }

    private void setListener() {
        mPullRefeshLayout.setLastUpdateTimeRelateObject(this);
        mPullRefeshLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
                                             View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        mAuthorityListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                new QueryAuthorityListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });

        mAuthorityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mAuthorityList.get(position).getBizcode());
                intent.putExtra("INTENT_NAME", mAuthorityList.get(position).getAuthname());
                intent.putExtra("INTENT_FAMILY_ID", mActivity.familyId);
                intent.setClass(getActivity(), EditAuthDevicesActivity.class);
                startActivity(intent);
            }
        });

    }

    // 权限列表 adapter
    private class AuthorityAdapter extends ArrayAdapter<AuthorityInfo> {

        private LayoutInflater mInflater;

        public AuthorityAdapter(Context context, List<AuthorityInfo> objects) {
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Inflated with a null parent, so layout params on the item layout's root are not
                // applied.
                convertView = mInflater.inflate(R.layout.authority_list_item_layout,
                        null);
                viewHolder.authNameView = (TextView) convertView.findViewById(R.id.authority_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Only a non-empty name is written; for an empty one the TextView keeps whatever text
            // it held before.
            if (!TextUtils.isEmpty(getItem(position).getAuthname())) {
                viewHolder.authNameView.setText(getItem(position).getAuthname());
            }

            return convertView;
        }

        private class ViewHolder {
            TextView authNameView;
        }
    }

    /**
     * Runs the request off the main thread and applies the response on the main thread in
     * onPostExecute.
     */
    private class QueryAuthorityListTask extends AsyncTask<Void, Void, AuthQueryAuthorityListResult> {

        @Override
        protected AuthQueryAuthorityListResult doInBackground(Void... params) {
            AuthQueryAuthorityListResult result = null;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(getActivity());
            if (timestampResult != null && timestampResult.getError() == 0) {
                // The body is the empty JSON object, AES-encrypted with the key that came back
                // with the timestamp.
                byte[] postByte = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), "{}");
                // The signature is the MD5 of the body text, a fixed salt, the timestamp and the
                // user id joined in that order; changing any part or the order changes the
                // signature.
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String("{}" + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));

                // Session, user id and family id identify the caller and limit the query to the
                // chosen family.
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mActivity.familyId);
                BLHttpPostAccessor web = new BLHttpPostAccessor(getActivity());
                result = web.execute(BLApiUrls.Family.AUTH_LIST(), baseHeadParam, postByte, AuthQueryAuthorityListResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(AuthQueryAuthorityListResult result) {
            super.onPostExecute(result);
            // The refresh indicator is stopped on every outcome, success or failure.
            mPullRefeshLayout.refreshComplete();
            // A null, failed or null-result response leaves the previous list as it was.
            if (result != null && result.succeed() && result.getResult() != null) {
                mAuthorityList.clear();
                mAuthorityList.addAll(result.getResult());
                mAuthorityAdapter.notifyDataSetChanged();
            }
        }
    }
}
