/*
 * Shows a family found by QR scan and lets the user join it. onCreate reads the family details and
 * the QR code from the intent extras set by the scan screen, then fills in the name, creator and
 * background image. It also starts GetUserInfoListTask to replace the creator text with that
 * user's nickname and avatar. The join button starts JoinFamilyInfoTask, which posts a signed,
 * encrypted join request, then loads the joined family's data and stores it through the shared
 * family manager. On success a toast is shown, and once it is dismissed, toHomePageActivity opens
 * the home page on that family and closes this screen.
 */
package cn.com.fennetec.smartplus.activity.family;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyDataInfo;
import cn.com.fennetec.smartplus.http.data.FamilyQrInfoParam;
import cn.com.fennetec.smartplus.http.data.FamilyQrJoinResult;
import cn.com.fennetec.smartplus.http.data.QueryFamilyInfoParam;
import cn.com.fennetec.smartplus.http.data.QueryQrFamilyResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FamilyInfoJoinActivity extends TitleActivity {

    private ImageView mFamilyBgView;
    private ImageView mUserIconView;
    private ImageView mBgView;
    private TextView mUserNameView;
    private TextView mFamilyNameView;
    private Button mJoinBtn;
    /**
     * Family details from the INTENT_FAMILY extra. initView reads this field without a null check,
     * so the extra must be present.
     */
    private QueryQrFamilyResult mQueryQrFamilyResult;
    private BLImageLoaderUtils mImageLoaderUtils;
    /**
     * The scanned code from INTENT_ID, already lower-cased by the scan screen, and resent
     * unchanged in the join request.
     */
    private String mQrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_info_join_layout);

        mQueryQrFamilyResult = (QueryQrFamilyResult) getIntent().getSerializableExtra("INTENT_FAMILY");
        mQrCode = getIntent().getStringExtra("INTENT_ID");
        mImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        setBackWhiteVisible();
        setBodyNoPadding();
        setTitleBackgroundColor(Color.TRANSPARENT);
        // findView must run before initView and setListener, because both use the views it looks
        // up.
        findView();
        initView();
        setListener();

    }

    private void findView() {
        mFamilyBgView = (ImageView) findViewById(R.id.family_bg_view);
        mUserIconView = (ImageView) findViewById(R.id.user_icon_view);
        mBgView = (ImageView) findViewById(R.id.bg_view);
        mUserNameView = (TextView) findViewById(R.id.user_name_view);
        mFamilyNameView = (TextView) findViewById(R.id.family_name_view);
        mJoinBtn = (Button) findViewById(R.id.btn_join);

    }

    private void setListener() {

        mJoinBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Each click builds a new task, since an AsyncTask runs only once. It runs on the
                // application's shared executor instead of the default serial one used by
                // execute().
                JoinFamilyInfoTask buyPackageTask = new JoinFamilyInfoTask();
                buyPackageTask
                        .executeOnExecutor(
                                EControlApplication.FULL_TASK_EXECUTOR,
                                mQrCode
                        );

            }
        });

    }

    private void initView(){
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBgView.getLayoutParams();
        // The background view is set to half of BLSettings.P_HEIGHT; for example, 1920 gives a
        // height of 960.
        layoutParams.height = BLSettings.P_HEIGHT / 2;
        mBgView.setLayoutParams(layoutParams);
        // The creator value from the scan result is shown first. GetUserInfoListTask later
        // replaces it with the nickname if the lookup succeeds.
        mUserNameView.setText(mQueryQrFamilyResult.getCreateuser());
        mFamilyNameView.setText(mQueryQrFamilyResult.getFamilyname());
        // Falls back to default_family_bg both when loading fails and when loading completes
        // without a bitmap.
        mImageLoaderUtils.displayImage(mQueryQrFamilyResult.getIcon(), mFamilyBgView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (loadedImage != null) {
                    ((ImageView) view).setImageBitmap(loadedImage);
                } else {
                    ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ((ImageView) view).setImageResource(R.drawable.default_family_bg);
            }
        });

        // The account lookup takes a list of user ids. Here it holds only the creator value from
        // the scan result, so the reply's first entry is that user.
        ArrayList<String> requserid = new ArrayList<>();
        requserid.add(mQueryQrFamilyResult.getCreateuser());
        GetUserInfoListTask getUserInfoListTask = new GetUserInfoListTask();
        getUserInfoListTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, requserid);
    }

    private void toHomePageActivity(String familyId) {
        // Navigation happens only when the family manager holds at least one family; otherwise
        // this screen stays open.
        if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_FAMILY_ID",familyId);
            intent.putExtra("INTENT_PAGE_ID",1);
            intent.setClass(FamilyInfoJoinActivity.this, HomePageActivity.class);
            startActivity(intent);
            // back() closes this screen after the home page is started, so pressing back does not
            // return to the join page.
            back();
        }
    }


    /**
     * Joins the family for the scanned code and then syncs that family's data locally. The
     * progress dialog is owned by this task and is closed or turned into a toast in onPostExecute.
     */
    class JoinFamilyInfoTask extends AsyncTask<String,Void,FamilyQrJoinResult> {

        private BLProgressDialog blProgressDialog;
        /**
         * The family id from a successful join, set in doInBackground and read later by the
         * dismiss listener in onPostExecute.
         */
        private String mFamilyId;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog
                    .createDialog(FamilyInfoJoinActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyQrJoinResult doInBackground(String... params) {

            // Uses the same timestamp, signature and encryption steps as the scan screen's lookup.
            // Only the endpoint and the result type differ.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyInfoJoinActivity.this);
            FamilyQrJoinResult joinResult;
            if (timestampResult != null && timestampResult.getError() == 0) {
                FamilyQrInfoParam addFamilyParam = new FamilyQrInfoParam();
                addFamilyParam.setUserid(AppContents.getUserInfo().getUserId());
                addFamilyParam.setQrcode(params[0]);

                String json = JSON.toJSONString(addFamilyParam);

                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String( json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());

                byte[] bodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()),json);
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(FamilyInfoJoinActivity.this);
                joinResult = postAccessor.execute(
                        BLApiUrls.Family.FAMILY_JOIN_BY_QR(),
                        baseHeadParam,
                        bodyBytes,
                        FamilyQrJoinResult.class);
                // After a successful join, the data for just that family id is fetched and saved
                // with the database helper. If the fetch returns null, joinResult is set to null,
                // so the join is reported as failed even though the server returned error 0.
                if (joinResult != null && joinResult.getError() == 0) {
                    mFamilyId = joinResult.getFamilyid();
                    QueryFamilyInfoParam infoParam = new QueryFamilyInfoParam();
                    infoParam.setUserid(AppContents.getUserInfo().getUserId());
                    infoParam.getFamilyid().add(joinResult.getFamilyid());
                    List<FamilyDataInfo> dateList = mApplication.mBLFamilyManager.loadCloudFamilyData(infoParam);
                    if (dateList != null) {
                        mApplication.mBLFamilyManager.createOrUpdateFamilyDate(getHelper(), dateList);
                    } else {
                        joinResult = null;
                    }
                }
                // Returns null when no timestamp is available, the post returns null, or the data
                // load fails. A result with a non-zero error is returned as it is.
                return joinResult;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final FamilyQrJoinResult result) {
            super.onPostExecute(result);
            // On success the dialog becomes a toast instead of being dismissed here. Navigation is
            // tied to the dialog's dismissal, so the home page opens only after the toast closes.
            if (result != null && result.getError() == 0) {
                blProgressDialog.toastShow(getString(R.string.str_settings_enter_place_successfully), R.drawable.icon_ok);
                blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        toHomePageActivity(mFamilyId);
                    }
                });
            } else {
                // On any failure the dialog is simply closed, and the user stays on this screen
                // and can press join again.
                blProgressDialog.dismiss();
            }
        }
    }

    /**
     * Fetches account info for the given ids through the SDK's account API, used only to show the
     * creator's nickname and avatar.
     */
    class GetUserInfoListTask extends AsyncTask<ArrayList<String>, Void, BLGetUserInfoResult> {

        @Override
        protected BLGetUserInfoResult doInBackground(ArrayList<String>... params) {
            BLGetUserInfoResult infoResult;
            // Makes up to three attempts with no wait between them. The first reply with error 0
            // and a non-empty info list is returned.
            for (int i = 0; i < 3; i++) {
                infoResult = BLLet.Account.getUserInfo(params[0]);
                if (infoResult != null && infoResult.getError() == 0 && infoResult.getInfo() != null && !infoResult.getInfo().isEmpty()) {
                    return infoResult;
                }
            }
            // After three misses the task yields null, which leaves the name and icon views as
            // initView set them.
            infoResult = null;
            return infoResult;
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult infoResult) {
            super.onPostExecute(infoResult);
            // isFinishing stops views from being updated after the screen is closing. Only the
            // first info entry is used, matching the single id that was requested.
            if (!FamilyInfoJoinActivity.this.isFinishing() && infoResult != null && infoResult.getError() == 0 && infoResult.getInfo() != null && !infoResult.getInfo().isEmpty()) {
                mUserNameView.setText(infoResult.getInfo().get(0).getNickname());
                mImageLoaderUtils.displayImage(infoResult.getInfo().get(0).getIcon(), mUserIconView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // The loaded avatar is cropped to a circle by BLBitmapUtils.toImageCircle.
                        // A missing bitmap or a load failure shows default_pc instead.
                        if (loadedImage != null) {
                            ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                        } else {
                            ((ImageView) view).setImageResource(R.drawable.default_pc);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        ((ImageView) view).setImageResource(R.drawable.default_pc);
                    }
                });

            }
        }

    }
}
