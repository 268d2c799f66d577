/*
 * Hosts the sign-in fragment in a frame placed below the status bar, and runs the Facebook
 * sign-in. ThridAccoutOauthTools obtains the third-party id and token, and needs each activity
 * result forwarded to it. ThirdLoginTask then signs in to the account service in the background,
 * loads the family data and opens the next screen. The flag read from the intent at creation is
 * the only state carried through to that last step.
 */
package cn.com.fennetec.smartplus.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.WelcomeHomePageActivity;
import cn.com.fennetec.smartplus.activity.account.fragment.LoginFragement;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.http.data.MyFamilyVersionInfo;
import cn.com.fennetec.smartplus.mvp.itfs.ThridAccountPauthListener;
import cn.com.fennetec.smartplus.mvp.presenter.ThridAccoutOauthTools;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import java.util.List;

/**
 * Account page: holds the sign-in fragment and the Facebook sign-in.
 * "INTENT_ACTION" true (from the gesture lock's "forgot") clears the gesture password after the
 * next sign-in.
 */
public class AccountMainActivity extends BaseActivity {

    /**
     * Set once from the intent in onCreate; read only after a successful sign-in.
     */
    public boolean mClearGesturePassword;

    private ThridAccoutOauthTools mThridAccoutOauthTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentLayout = new FrameLayout(this);
        contentLayout.setId(R.id.content_layout);
        contentLayout.setPadding(0, mSystemBarTintManager.getStatusBarHeight(), 0, 0); // below the status bar, as TitleActivity's body
        setContentView(contentLayout);

        mClearGesturePassword = getIntent().getBooleanExtra("INTENT_ACTION", false);
        mThridAccoutOauthTools = new ThridAccoutOauthTools(this);

        // After a recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second sign-in form.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_layout, new LoginFragement())
                    .commit();
        }
    }

    public void faceBookLogin() {
        mThridAccoutOauthTools.faceBookLogin(new ThridAccountPauthListener() {
            @Override
            public void onSuccess(String openID, String token, String name, String iconUrl) {
                // Order matters: doInBackground reads id, token and name from positions 0, 1 and
                // 2. The icon URL is not passed on.
                new ThirdLoginTask().execute(openID, token, name);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the OAuth helper receives the results of the activities it started.
        mThridAccoutOauthTools.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mThridAccoutOauthTools.onDestroy();
    }

    /**
     * Signs in to the account service with the Facebook id and token, then opens the home page
     * when the user has family data, or the welcome page when not.
     */
    private class ThirdLoginTask extends AsyncTask<String, Void, Boolean> {
        private BLProgressDialog mBLProgressDialog;
        private BLLoginResult loginResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(AccountMainActivity.this, R.string.str_account_signin);
            mBLProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String thirdId = params[0];
            String token = params[1];
            String name = params[2];
            // Runs on the AsyncTask's worker thread, so these blocking calls stay off the main
            // thread.
            loginResult = BLLet.Account.thirdAuth(ThridAccoutOauthTools.TYPE_FACKBOOK, thirdId, token);
            // An error code of 0 is success; any other result, or null, skips the family sync and
            // returns false.
            if (loginResult != null && loginResult.getError() == 0) {
                AppContents.getUserInfo().login(
                        loginResult.getUserid(),
                        name, null,
                        loginResult.getNickname(),
                        loginResult.getIconpath(),
                        loginResult.getSex(),
                        loginResult.getBirthday(),
                        loginResult.getLoginsession(),
                        loginResult.getPwdflag(),
                        loginResult.getCountrycode(),
                        loginResult.getPhone(),
                        loginResult.getEmail());
                // The family manager is bound to the newly signed-in user before the cloud list is
                // fetched.
                mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                List<MyFamilyVersionInfo> cloudList = mApplication.mBLFamilyManager.getCloudUserFamilyVersionSync();
                // A null list also ends in false, so the signed-in user lands on the welcome page.
                if (cloudList != null) {
                    if (cloudList.isEmpty()) {
                        // An empty cloud list wipes the local family relations and returns false,
                        // leading to the welcome page.
                        mApplication.mBLFamilyManager.deleteAllFamilyUserFamilyRelation(getHelper());
                        return false;
                    } else {
                        return mApplication.mBLFamilyManager.checkoutCloudData(getHelper(), cloudList);
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean hasData) {
            super.onPostExecute(hasData);
            // A finishing screen is left alone: no dialog change and no navigation.
            if (isFinishing()) {
                return;
            }
            mBLProgressDialog.dismiss();
            // Success is judged from the stored result, not from hasData, which only picks the
            // next page: true opens HomePageActivity, false WelcomeHomePageActivity.
            if (loginResult != null && loginResult.getError() == 0) {
                if (mClearGesturePassword) {
                    AppContents.getSettingInfo().setGesturePassword(null);
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_PAGE_ID", 1);
                intent.setClass(AccountMainActivity.this, hasData ? HomePageActivity.class : WelcomeHomePageActivity.class);
                startActivity(intent);
                // Finished so that back does not return to the sign-in page.
                finish();
            } else if (loginResult != null) {
                // A server error code is shown as its message; a null result is reported as a
                // network error.
                BLCommonUtils.toastShow(AccountMainActivity.this, BLHttpErrCode.getErrorMsg(AccountMainActivity.this, loginResult.getError()));
            } else {
                BLCommonUtils.toastShow(AccountMainActivity.this, R.string.str_err_network);
            }
        }
    }
}
