/*
 * Lets the signed-in user mark other family members and remove them from the family through a
 * server request. init reads the family, the member list and the users' profile data from the
 * launching intent, and the list adapter draws one row per member. Tapping a row toggles that
 * user's id in mDeleteList, and showEditLayout shows or hides the delete bar to match. The delete
 * bar starts DeleteUserTask, which fetches a timestamp and key, encrypts and signs the request,
 * and posts it. On success the deleted members are dropped from the result, and that result is
 * handed back to the caller.
 */
package cn.com.fennetec.smartplus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult.UserInfo;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.FamilyNumEditParam;
import cn.com.fennetec.smartplus.http.data.FamilyNumResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FamilyNumEditActivity extends TitleActivity {

    private FamilyNumAdapter mFamilyNumAdapter;
    private BLFamilyInfo mBlFamilyInfo;
    private FamilyNumResult mFamilyNumResult;
    private ListView mNumListView;
    /**
     * User ids picked for deletion, in tap order. It never holds the current user's id because
     * taps on that row are ignored. The task sends this list as the member list of the delete
     * request.
     */
    private List<String> mDeleteList = new ArrayList<String>();
    private LinearLayout mEditLayout;
    private LinearLayout mListLayout;
    /**
     * Profile data keyed by user id, filled once in init. getView reads each member's nickname and
     * icon from here, so every member in the list needs an entry.
     */
    private HashMap<String, UserInfo> mUserInfoMap = new HashMap<String, UserInfo>();
    private FrameLayout mManagerLayout, mDeleteLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_num_edit_layout);
        setBackVisible(R.string.str_common_cancel);
        init();
        findView();
        setListener();
        mFamilyNumAdapter = new FamilyNumAdapter(this, mFamilyNumResult.getFamilymember());
        mNumListView.setAdapter(mFamilyNumAdapter);
    }

    private void findView() {
        mNumListView = (ListView) findViewById(R.id.num_listview);
        mEditLayout = (LinearLayout) findViewById(R.id.edit_layout);
        mListLayout = (LinearLayout) findViewById(R.id.list_layout);
        mManagerLayout = (FrameLayout) findViewById(R.id.manager_layout);
        mDeleteLayout = (FrameLayout) findViewById(R.id.delete_layout);
    }

    private void setListener() {
        mNumListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The current user's own row does nothing, so a user can never mark themselves for
                // deletion.
                if (!mFamilyNumAdapter.getItem(position).getUserid().equals(AppContents.getUserInfo().getUserId())) {
                    // Each tap toggles the selection. For example, the first tap on user "a" gets
                    // -1 from isDelele and adds "a"; a second tap finds it at index 0 and removes
                    // it.
                    int index = isDelele(mFamilyNumAdapter.getItem(position).getUserid());
                    if (index >= 0) {
                        mDeleteList.remove(index);
                    } else {
                        mDeleteList.add(mFamilyNumAdapter.getItem(position).getUserid());
                    }
                    // The bar is updated first, then the list is redrawn so the chosen and
                    // unchosen icons match mDeleteList.
                    showEditLayout();
                    mFamilyNumAdapter.notifyDataSetChanged();
                }
            }
        });

        mManagerLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

            }
        });

        mDeleteLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Sends the whole current mDeleteList, even when it is empty.
                new DeleteUserTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    private void init() {
        // The member list arrives under "INTENT_ACTION", and the updated list is returned under
        // the same key in onPostExecute.
        mBlFamilyInfo = (BLFamilyInfo)getIntent().getSerializableExtra("INTENT_FAMILY");
        mFamilyNumResult = (FamilyNumResult)getIntent().getSerializableExtra("INTENT_ACTION");
        ArrayList<UserInfo> userInfoList = (ArrayList<UserInfo>)getIntent().getSerializableExtra("INTENT_ARRAY");
        // The "INTENT_ARRAY" extra must be present. If two entries share a user id, the later one
        // overwrites the earlier in the map.
        for(UserInfo userNickNameInfo : userInfoList){
            mUserInfoMap.put(userNickNameInfo.getUserid(), userNickNameInfo);
        }
    }

    /**
     * Linear search of the member list by user id; returns -1 if the id is absent.
     */
    private int checkIndex(String userId) {
        for (int i = 0; i < mFamilyNumResult.getFamilymember().size(); i++) {
            if (mFamilyNumResult.getFamilymember().get(i).getUserid().equals(userId))
                return i;
        }
        return -1;
    }

    // Position of the user in the pending delete list, or -1 if not selected
    private int isDelele(String userId) {
        for (int i = 0; i < mDeleteList.size(); i++) {
            if (userId.equals(mDeleteList.get(i)))
                return i;
        }
        return -1;
    }

    private void showEditLayout() {
        // The cast requires mListLayout to sit inside a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListLayout.getLayoutParams();
        // With nothing selected, the bar is hidden and the list has only its 20dp top margin.
        // Otherwise the bar is shown and the list also keeps a 45dp bottom margin.
        if (mDeleteList.isEmpty()) {
            mEditLayout.setVisibility(View.GONE);
            layoutParams.setMargins(0, BLCommonUtils.dip2px(this, 20), 0, 0);
            mListLayout.setLayoutParams(layoutParams);
        } else {
            mEditLayout.setVisibility(View.VISIBLE);
            layoutParams.setMargins(0, BLCommonUtils.dip2px(this, 20), 0, BLCommonUtils.dip2px(this, 45));
            mListLayout.setLayoutParams(layoutParams);
        }
    }

    class FamilyNumAdapter extends ArrayAdapter<FamilyNumResult.FamilyNumInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;

        public FamilyNumAdapter(Context context, List<FamilyNumResult.FamilyNumInfo> objects) {
            // Both resource ids are 0 because getView inflates and binds its own row layout.
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHodler viewHodler;
            // Only a new row is inflated and gets a ViewHodler. Recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                viewHodler = new ViewHodler();
                convertView = getLayoutInflater().inflate(R.layout.family_num_manager_item_layout, null);
                viewHodler.selectView = (ImageView) convertView.findViewById(R.id.edit_icon_view);
                viewHodler.userIconView = (ImageView) convertView.findViewById(R.id.usericon_view);
                viewHodler.userNameView = (TextView) convertView.findViewById(R.id.username_view);
                viewHodler.adminView = (TextView) convertView.findViewById(R.id.admin_view);
                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHodler) convertView.getTag();
            }

            // INVISIBLE, not GONE, keeps the icon's space on the user's own row, so its layout
            // lines up with the other rows.
            if (getItem(position).getUserid().equals(AppContents.getUserInfo().getUserId())) {
                viewHodler.selectView.setVisibility(View.INVISIBLE);
            } else {
                viewHodler.selectView.setVisibility(View.VISIBLE);
                if (isDelele(getItem(position).getUserid()) != -1) {
                    viewHodler.selectView.setImageResource(R.drawable.icon_chosen);
                } else {
                    viewHodler.selectView.setImageResource(R.drawable.icon_unchose);
                }
            }
            // A member whose type is 0 shows the admin label.
            if(getItem(position).getType() == 0){
                viewHodler.adminView.setVisibility(View.VISIBLE);
            }else{
                viewHodler.adminView.setVisibility(View.INVISIBLE);
            }
            // Looks up the nickname by the member's user id. A member with no entry in
            // mUserInfoMap has nothing to read here.
            viewHodler.userNameView.setText(mUserInfoMap.get(getItem(position).getUserid()).getNickname());
            // An empty or null icon URL shows the default picture. This also replaces any icon
            // left over in a recycled row.
            if (!TextUtils.isEmpty(mUserInfoMap.get(getItem(position).getUserid()).getIcon())) {
                mBlImageLoaderUtils.displayImage(mUserInfoMap.get(getItem(position).getUserid()).getIcon(),viewHodler.userIconView, new SimpleImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // The loaded bitmap is replaced with a circular copy; a null bitmap leaves
                        // the view as the loader set it.
                        if(loadedImage != null)
                            ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                    }
                });
            } else {
                viewHodler.userIconView.setImageResource(R.drawable.default_pc);
            }
            return convertView;
        }

        class ViewHodler {
            ImageView selectView;
            ImageView userIconView;
            TextView userNameView;
            TextView adminView;
        }
    }

    /**
     * Runs the delete request off the main thread. A progress dialog is shown from before the
     * request until the result comes back.
     */
    class DeleteUserTask extends AsyncTask<Void, Void, BaseResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilyNumEditActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(Void... params) {
            // If the timestamp call fails or reports a non-zero error, result stays null.
            // onPostExecute then only closes the dialog.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyNumEditActivity.this);
            BaseResult result = null;
            if (timestampResult != null && timestampResult.getError() == 0) {
                FamilyNumEditParam param = new FamilyNumEditParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setFamilyid(mBlFamilyInfo.getFamilyId());
                param.setFamilymember(mDeleteList);
                String json = JSON.toJSONString(param);
                // The JSON body is AES-encrypted with the key from the timestamp response. The
                // header carries the timestamp and an MD5 signature over the JSON, a constant, the
                // timestamp and the user id, plus the session, user id and family id.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                BLHttpPostAccessor httpAccessor = new BLHttpPostAccessor(FamilyNumEditActivity.this);
                // Posts the encrypted body and header to the family member delete URL and parses
                // the reply as a BaseResult.
                result = httpAccessor.execute(BLApiUrls.Family.FAMILY_NUM_DELETE(), baseHeadParam, loginBytes, BaseResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On a null result or a non-zero error nothing changes: the selection stays and the
            // screen stays open.
            if (result != null && result.getError() == 0) {
                // checkIndex searches again for each id, so earlier removals shifting positions do
                // no harm. For example, members [A,B,C] with delete list [A,C]: A is found at 0
                // and removed, leaving [B,C], then C is found at 1.
                for (int i = 0; i < mDeleteList.size(); i++) {
                    int index = checkIndex(mDeleteList.get(i));
                    if (index != -1) {
                        mFamilyNumResult.getFamilymember().remove(index);
                    }
                }
                // Returns the trimmed member list to the caller with RESULT_OK, then leaves the
                // screen.
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mFamilyNumResult);
                setResult(Activity.RESULT_OK, intent);
                back();
            }
        }
    }
}
