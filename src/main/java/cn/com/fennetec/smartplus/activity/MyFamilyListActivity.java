/*
 * Shows the user's families in a list and lets them open, create, join, delete or quit a family. A
 * tap first runs FamilyVersionQueryTask on the family: unchanged data opens FamilySetActivity, a
 * family gone from the server is removed locally, and a user-confirmed update runs
 * FamilyDataUpdateSingleTask. A long press offers delete (when the user is the admin) or quit, and
 * after a second confirmation DeleteFamilyTask builds a request signed with a server timestamp and
 * encrypted with a server key. Each onResume fetches the admins' user info into mUserInfoList,
 * which the adapter reads to show each family's creator nickname.
 */
package cn.com.fennetec.smartplus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.family.FamilyAddScanQrActivity;
import cn.com.fennetec.smartplus.activity.set.FamilySetActivity;
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyVersionQueryTask;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.DeleteFamilyParam;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.display.FadeInBitmapDisplayer;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MyFamilyListActivity extends TitleActivity {

    private ListView mFamilyListView;

    private FamilyAdapter mFamilyAdapter;

    /**
     * Admin user id to user info, filled only by GetUserInfoListTask and read by
     * FamilyAdapter.getView; before the first successful fetch it is empty, so no creator line is
     * set.
     */
    private HashMap<String, BLGetUserInfoResult.UserInfo> mUserInfoList = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_settings_my_place);
        setBackWhiteVisible();
        // findView must run before setListener and init because both use mFamilyListView; init
        // also creates mFamilyAdapter, which the click listeners and onResume read.
        findView();
        setListener();
        init();
    }

    private void findView() {
        mFamilyListView = (ListView) findViewById(R.id.listview);
    }

    private void setListener() {

        // The single-click listener base class handles repeated clicks; the row's family goes
        // through the version check before anything opens.
        mFamilyListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                checkFamilyVersion((BLFamilyInfo) mFamilyAdapter.getItem(position));
            }
        });

        // Returning true consumes the long press, so the normal item click does not also fire for
        // the same row.
        mFamilyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                BLFamilyInfo familyInfo = (BLFamilyInfo) mFamilyAdapter.getItem(position);
                deleteFamily(familyInfo);
                return true;
            }
        });

        // The title bar button opens the popup whose two rows come from MoreAdapter and whose
        // clicks arrive in onMoreItemClick.
        setRightButtonOnClickListener(R.drawable.btn_add_cycle_white, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showMoreSelectWindow();
            }
        });
    }

    @Override
    public void onMoreItemClick(final int position, Object object) {
        super.onMoreItemClick(position, object);
        Intent intent = new Intent();
        // Row indices match MoreAdapter.getView: 0 is "create family", so it opens
        // FamilyCreateNameActivity; any other index, in practice 1, opens the QR scan screen to
        // join a family.
        if (position == 0) {
            intent.setClass(this, FamilyCreateNameActivity.class);
        } else {
            intent.setClass(this, FamilyAddScanQrActivity.class);
        }
        startActivity(intent);
    }

    /**
     * The query task reports through two listeners: AsyncTaskListener for progress and outcome,
     * and the dialog listener when a newer version exists and the user must agree to update.
     */
    private void checkFamilyVersion(final BLFamilyInfo fiamily) {

        FamilyVersionQueryTask familyVersionQueryTask = new FamilyVersionQueryTask(this,
                mApplication.mBLFamilyManager);
        familyVersionQueryTask.setAsyncTaskListener(new FamilyVersionQueryTask.AsyncTaskListener() {

            // Held by the anonymous listener so onPostExecute can dismiss the same dialog that
            // onPreExecute showed.
            BLProgressDialog progressDialog;

            @Override
            public void onPreExecute() {
                progressDialog = BLProgressDialog.createDialog(MyFamilyListActivity.this, null);
                progressDialog.show();
            }

            @Override
            public void onPostExecute() {
                progressDialog.dismiss();
            }

            @Override
            public void noUpdate() {
                Intent intent = new Intent();
                intent.setClass(MyFamilyListActivity.this, FamilySetActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", fiamily.getFamilyId());
                startActivity(intent);
            }

            // The server no longer has this family, so it is removed from the local store through
            // the ORM helper and the list is redrawn.
            @Override
            public void familyNotExist() {
                mApplication.mBLFamilyManager.deleteFamily(getHelper(), fiamily.getFamilyId());
                mFamilyAdapter.notifyDataSetChanged();
            }
        });
        // A positive click starts a one-family data refresh; when it reports success the list is
        // redrawn so the new name or icon shows.
        familyVersionQueryTask.setBLDialogOnClickListener(new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                FamilyDataUpdateSingleTask updateTask = new FamilyDataUpdateSingleTask(
                        MyFamilyListActivity.this, mApplication.mBLFamilyManager);
                updateTask.execute(fiamily.getFamilyId());
                updateTask.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {

                    @Override
                    public void success() {
                        mFamilyAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

        // Runs on the shared application executor rather than the default serial one, so it does
        // not queue behind other AsyncTasks.
        familyVersionQueryTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, fiamily);
    }

    private void init() {
        mFamilyListView.setDividerHeight(0);
        mFamilyListView.setDivider(null);
        // The adapter is built over the family manager's current list, and later changes are shown
        // by notifyDataSetChanged calls.
        mFamilyAdapter = new FamilyAdapter(mApplication.mBLFamilyManager.getFamilyList());
        mFamilyListView.setAdapter(mFamilyAdapter);
        setMoreAdapter(new MoreAdapter(this));
    }

    private class MoreAdapter extends TitleMoreAdapter {

        public MoreAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemCount() {
            // Fixed at two rows, create and join, matching the index checks in getView and
            // onMoreItemClick.
            return 2;
        }

        @Override
        public void getView(int position, TitleViewHolder viewHolder) {
            if (position == 0) {
                viewHolder.moreTextView.setText(R.string.str_create_family);
            } else {
                viewHolder.moreTextView.setText(R.string.str_join_family);
            }
        }
    }

    private void deleteFamily(final BLFamilyInfo familyInfo) {

        String[] deleteHints = new String[1];
        // The single menu entry depends on ownership: a non-admin can only quit the family, the
        // admin deletes it; the same comparison later picks the dialog text and the endpoint.
        if (!familyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId())) {
            deleteHints[0] = getString(R.string.str_common_quit);
        } else {
            deleteHints[0] = getString(R.string.str_common_delete);
        }

        BLListAlert.showAlert(this, null, deleteHints, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int whichButton) {
                // The confirmation message repeats the admin check, so a quit shows the "confirm
                // quit home" text and a delete shows the "confirm delete" text, both with the
                // family name.
                BLAlert.showDilog(MyFamilyListActivity.this, getString(R.string.str_common_hint), !familyInfo
                        .getAdminId().equals(AppContents.getUserInfo().getUserId()) ? getString(
                        R.string.str_common_confirm_quit_home, familyInfo.getName()) : getString(
                        R.string.str_appliances_confirm_delete, familyInfo.getName()),
                        getString(R.string.str_common_sure), getString(R.string.str_common_cancel),
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                new DeleteFamilyTask().executeOnExecutor(
                                        EControlApplication.FULL_TASK_EXECUTOR, familyInfo);
                            }
                        });
            }
        });

    }

    /**
     * Deletes or leaves a family on the server, then updates local state on the UI thread; the
     * result is null when the timestamp request or the post fails.
     */
    private class DeleteFamilyTask extends AsyncTask<BLFamilyInfo, Void, BaseResult> {

        /**
         * Stored in doInBackground so onPostExecute knows which family to remove after the
         * request.
         */
        BLFamilyInfo familyInfo;
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(MyFamilyListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(BLFamilyInfo... params) {
            BaseResult result = null;

            familyInfo = params[0];

            // Each request first fetches a server timestamp and a key; both the signature and the
            // body encryption depend on it, so nothing is sent unless it succeeds with error 0.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(MyFamilyListActivity.this);

            if (timestampResult != null && timestampResult.getError() == 0) {
                DeleteFamilyParam deleteFamilyParam = new DeleteFamilyParam();
                deleteFamilyParam.setFamilyid(familyInfo.getFamilyId());
                deleteFamilyParam.setUserid(AppContents.getUserInfo().getUserId());
                // The family's local version is sent with the request so the server can compare it
                // with its own.
                deleteFamilyParam.setVersion(familyInfo.getVersion());

                String json = JSON.toJSONString(deleteFamilyParam);

                // The header signature is an MD5 of the concatenation JSON body, fixed string,
                // timestamp and user id, in that order, so the server can rebuild it from the same
                // parts.
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "YOUR_MD5_SIGN_KEY" + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(familyInfo.getFamilyId());
                // The body is the JSON encrypted with AES without padding, using the hex-style key
                // from the timestamp response turned into bytes.
                byte[] bodyBytes = BLEncryptUtils.aesNoPadding(
                        BLCommonUtils.parseStringToByte(timestampResult.getKey()), json);
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(MyFamilyListActivity.this);
                // The admin posts to the delete endpoint and anyone else to the quit endpoint,
                // with the same header and body either way.
                result = postAccessor.execute(
                        familyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId()) ? BLApiUrls.Family
                                .DELETE_FAMILY() : BLApiUrls.Family.QUIT_FAMILY(), baseHeadParam, bodyBytes,
                        BaseResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only a result with error 0 changes local data; on failure the dialog closes and the
            // list stays as it was.
            if (result != null && result.getError() == 0) {

                mApplication.mBLFamilyManager.deleteFamily(getHelper(), familyInfo.getFamilyId());

                // When the last family is gone, every other tracked activity is finished, the
                // welcome page starts and this screen goes back, leaving the user on the welcome
                // page. Otherwise, if the removed family is the one HomePageActivity has selected,
                // that static selection is cleared.
                if (mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
                    for (Activity activity : mApplication.mActivityList) {
                        if (!(activity instanceof MyFamilyListActivity)) {
                            activity.finish();
                        }
                    }
                    Intent intent = new Intent();
                    intent.setClass(MyFamilyListActivity.this, WelcomeHomePageActivity.class);
                    startActivity(intent);
                    back();
                } else if (HomePageActivity.mBlFamilyInfo != null
                        && familyInfo.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                    HomePageActivity.mBlFamilyInfo = null;
                }

                mFamilyAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Renders each family with name, icon and creator nickname, reusing row views through a
     * ViewHolder kept in the view tag.
     */
    private class FamilyAdapter extends ArrayAdapter<BLFamilyInfo> {

        /**
         * One listener shared by all rows, so the set of already-faded images lasts for the
         * adapter's lifetime.
         */
        private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

        private BLImageLoaderUtils imageLoaderUtils;

        public FamilyAdapter(List<BLFamilyInfo> objects) {
            // The resource ids are 0 because getView inflates its own layout and never uses
            // ArrayAdapter's default views.
            super(MyFamilyListActivity.this, 0, 0, objects);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(MyFamilyListActivity.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_family_list_item_layout, null);
                viewHolder.familyIconView = (ImageView) convertView.findViewById(R.id.fiamily_icon_view);
                viewHolder.familyNameView = (TextView) convertView.findViewById(R.id.fiamily_name_view);
                viewHolder.familyAdminView = (TextView) convertView.findViewById(R.id.fiamily_admin_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.familyNameView.setText(getItem(position).getName());
            imageLoaderUtils.displayImage(getItem(position).getIconPath(), viewHolder.familyIconView,
                    animateFirstListener);

            // Looks up the nickname by the family's admin id; a missing entry, for example before
            // the fetch finishes, leaves the creator text as it is.
            BLGetUserInfoResult.UserInfo userNickNameInfo = mUserInfoList.get(getItem(position).getAdminId());
            if (userNickNameInfo != null) {
                viewHolder.familyAdminView.setText(getString(R.string.str_settings_place_creator,
                        userNickNameInfo.getNickname()));
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView familyIconView;
            TextView familyNameView;
            TextView familyAdminView;
        }

        private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

            /**
             * A synchronized list because the image loader may call back from other threads; it
             * grows by one entry per distinct image URI.
             */
            final List<String> displayedImages = Collections
                    .synchronizedList(new LinkedList<String>());

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ImageView imageView = (ImageView) view;
                if (loadedImage != null) {
                    // A 500 ms fade runs only the first time a URI is shown; when a recycled row
                    // shows the same image again it appears at once.
                    boolean firstDisplay = !displayedImages.contains(imageUri);
                    if (firstDisplay) {
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                    }
                } else {
                    // A completed load without a bitmap falls back to the default family picture,
                    // the same as a failed load below.
                    imageView.setImageResource(R.drawable.default_family_bg);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ImageView imageView = (ImageView) view;
                imageView.setImageResource(R.drawable.default_family_bg);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws first so changes made on other screens, such as a newly created or joined
        // family, show before the nickname fetch returns.
        mFamilyAdapter.notifyDataSetChanged();
        if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {

            // Collects every family's admin id, so one request covers all creators; an admin of
            // several families appears more than once.
            List<String> requserid = new ArrayList<String>();
            for (BLFamilyInfo familyInfo : mApplication.mBLFamilyManager.getFamilyList()) {
                requserid.add(familyInfo.getAdminId());
            }

            new GetUserInfoListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, requserid);
        }
    }

    /**
     * Fetches user info for the given ids through the SDK on a worker thread and replaces
     * mUserInfoList with the results.
     */
    class GetUserInfoListTask extends AsyncTask<List<String>, Void, BLGetUserInfoResult> {

        @Override
        protected BLGetUserInfoResult doInBackground(List<String>... params) {
            return BLLet.Account.getUserInfo(params[0]);
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);

            // Skips UI updates when the activity is closing, since the request may finish after
            // the user has left.
            if (isFinishing()) {
                return;
            }

            if (result != null && result.getError() == 0 && result.getInfo() != null) {
                // The map is cleared only after a good result, so a failed fetch keeps the
                // nicknames from the previous one.
                mUserInfoList.clear();

                for (BLGetUserInfoResult.UserInfo userNickNameInfo : result.getInfo()) {
                    // Keyed by user id so getView can find an entry from a family's admin id
                    // directly.
                    mUserInfoList.put(userNickNameInfo.getUserid(), userNickNameInfo);
                }
                mFamilyAdapter.notifyDataSetChanged();
            }
        }

    }
}
