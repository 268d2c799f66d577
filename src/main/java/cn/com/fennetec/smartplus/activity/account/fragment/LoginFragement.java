/*
 * Shows the sign-in form, keeps the login button enabled only while the account and password pass
 * format checks, and runs the sign-in on a background task. LoginTask calls BLLet.Account.login,
 * saves the returned profile and the typed credentials into AppContents, then initializes the
 * family manager for that user and syncs family data from the cloud. The task's boolean result
 * picks the next screen: HomePageActivity when cloud family data was checked out,
 * WelcomeHomePageActivity otherwise. The host activity is then finished. mActivity is the host
 * AccountMainActivity, used for Facebook login and the gesture-password flag.
 */
package cn.com.fennetec.smartplus.activity.account.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.AccountForgotPasswordActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.WelcomeHomePageActivity;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.http.data.MyFamilyVersionInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.List;

public class LoginFragement extends AccountBaseFragemt {
    private InputTextView mAccoutView;
    private EditText mPasswordView;
    private Button mLoginBtn;
    private Button mForgotBtn;
    private Button mFaceBookLoginBtn;
    private ImageButton mPasswordeEyeBtn;
    private FrameLayout mThirdPlatformLayout;
    /**
     * Set in onCreate by a cast, so the host must be an AccountMainActivity.
     */
    private AccountMainActivity mActivity;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (AccountMainActivity)getActivity();
    }
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.login_fragment_layout, container, false);

        findView(view);

        setListener();
        
        // initView runs after the watchers are attached, so its setText calls run them and the
        // button state matches the prefilled account and password.
        initView();
        
        return view;
    }
    

    private void findView(View view) {

        mAccoutView = (InputTextView)view.findViewById(R.id.account_view);
        mPasswordView = (EditText)view.findViewById(R.id.password_view);

        mLoginBtn = (Button)view.findViewById(R.id.btn_login);
        mForgotBtn = (Button)view.findViewById(R.id.btn_forget);
        mFaceBookLoginBtn = (Button)view.findViewById(R.id.btn_login_facebook);
        mPasswordeEyeBtn = (ImageButton)view.findViewById(R.id.password_eye_view);
        mThirdPlatformLayout = (FrameLayout)view.findViewById(R.id.third_platform_layout);
    }
    
    private void setListener() {

        mFaceBookLoginBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                mActivity.faceBookLogin();
            }
        });
        
        mPasswordeEyeBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // String.valueOf turns an unset tag into "null", so the first tap counts as not
                // "1" and masks the password. After that the tag alternates between 1 (masked) and
                // 0 (visible).
                String isShow =String.valueOf(mPasswordeEyeBtn.getTag());
                if (isShow != null && !isShow.equals("1")) {
                    mPasswordeEyeBtn.setImageResource(R.drawable.login_eye);
                    mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mPasswordeEyeBtn.setTag(1);
                } else {
                    mPasswordeEyeBtn.setImageResource(R.drawable.login_eye_close);
                    mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mPasswordeEyeBtn.setTag(0);
                }
                
                // Puts the cursor back at the end of the text after the display mode is switched.
                mPasswordView.setSelection(mPasswordView.length());
            }
        });
        
        mAccoutView.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // This watcher requires an email or phone format and a non-empty password. The
                // password watcher below requires at least six characters, strContainCNChar
                // returning false, and a non-empty account. Because the two rules differ,
                // whichever field changed last decides the button state.
                String account = mAccoutView.getTextString();
                if (s.length() > 0 && 
                        (BLCommonUtils.isEmail(account) || BLCommonUtils.isPhone(account)) &&
                        !TextUtils.isEmpty(mPasswordView.getText().toString())) {
                    mLoginBtn.setEnabled(true);
                } else {
                    mLoginBtn.setEnabled(false);
                }
            }
        });
        
        mPasswordView.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String password = mPasswordView.getText().toString();
                if (s.length() >= 6 && !BLCommonUtils.strContainCNChar(password) && !TextUtils.isEmpty(mAccoutView.getTextString())) {
                    mLoginBtn.setEnabled(true);
                } else {
                    mLoginBtn.setEnabled(false);
                }
                
                // The eye toggle is shown only while the password field holds some text.
                mPasswordeEyeBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        
        mLoginBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Values are read at tap time and reach the task as params[0] and params[1].
                String email = mAccoutView.getTextString();
                String password = mPasswordView.getText().toString();
                new LoginTask().execute(email, password);
            }
        });
  
        mForgotBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                toActivity(AccountForgotPasswordActivity.class);
            }
        });

    }
    
    private void initView() {
        mAccoutView.setTextHint(R.string.str_account_hint_account);
        mAccoutView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mAccoutView.setText(AppContents.getUserInfo().getUserName());
        mPasswordView.setText(AppContents.getUserInfo().getUserPassword());
        // The third-party login area is hidden when isZh reports true.
        mThirdPlatformLayout.setVisibility(BLCommonUtils.isZh(getActivity()) ? View.GONE : View.VISIBLE);
    }
    
    private void loginErrAlert(BLLoginResult loginResult) {
        // Errors -1006 and -1008 get a dialog whose positive button opens the forgot-password
        // page. Every other code is shown as a toast with the text from BLHttpErrCode.
        if (loginResult.getError() == -1006 || loginResult.getError() == -1008) {
            BLAlert.showDilog(getActivity(),
                    getString(R.string.str_trouble_logging_in), 
                    getString(R.string.str_trouble_logging_in_hint), 
                    getString(R.string.str_get_started),getString(R.string.str_try_again), 
                    new BLDialogOnClickListener() {
                @Override
                public void onPositiveClick() {
                    super.onPositiveClick();
                    toActivity(AccountForgotPasswordActivity.class);
                }
            });
        } else {
            BLCommonUtils.toastShow(getActivity(), BLHttpErrCode.getErrorMsg(getActivity(), loginResult.getError()));
        }
    }
    
    /**
     * Every screen opened through this helper receives INTENT_PAGE_ID 1.
     */
    private <T> void toActivity(Class<T> clazz) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_PAGE_ID", 1);
        intent.setClass(getActivity(), clazz);
        startActivity(intent);
    }
    
    /**
     * Only the login and the family sync run off the UI thread; the dialog and the navigation stay
     * in onPreExecute and onPostExecute. The Boolean result means cloud family data was checked
     * out, not merely that login succeeded.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean>{
        private BLProgressDialog mBLProgressDialog;
        private BLLoginResult loginResult;
        private String userName, userPassword;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created before the network call and dismissed in
            // onPostExecute.
            mBLProgressDialog = BLProgressDialog.createDialog(getActivity(), R.string.str_account_signin);
            mBLProgressDialog.show();
        }
        @Override
        protected Boolean doInBackground(String... params) {
            loginResult = null;
            userName = params[0];
            userPassword = params[1];
            loginResult = BLLet.Account.login(userName, userPassword);
            // Only error code 0 counts as success. Any other result skips all local storage and
            // returns false.
            if (loginResult != null && loginResult.getError() == 0) {
                // The credentials the user typed are stored alongside the server profile, and
                // initView prefills the form from this store.
                AppContents.getUserInfo().login(
                        loginResult.getUserid(),
                        userName, userPassword,
                        loginResult.getNickname(), 
                        loginResult.getIconpath(),
                        loginResult.getSex(),
                        loginResult.getBirthday(),
                        loginResult.getLoginsession(),
                        loginResult.getPwdflag(),
                        loginResult.getCountrycode(),
                        loginResult.getPhone(),
                        loginResult.getEmail());
                // The family manager is initialized with the new user id before the cloud list is
                // fetched.
                mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
                // A null list falls through to false without touching local family data. An empty
                // list clears the local family relations first and returns false. A non-empty list
                // returns whatever checkoutCloudData reports.
                List<MyFamilyVersionInfo> cloudList = mApplication.mBLFamilyManager.getCloudUserFamilyVersionSync();
                if (cloudList != null) {
                    if (cloudList.isEmpty()) {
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
            // Nothing happens if the fragment was detached while the task ran, because
            // getActivity() then returns null.
            if (mBLProgressDialog != null && getActivity() != null) {
                mBLProgressDialog.dismiss();
                // Login success alone decides that navigation happens; hasData only picks the
                // target, so a null or empty cloud list still leads to the welcome page.
                if (loginResult != null && loginResult.getError() == 0 && hasData != null) {
                    if (mActivity.mClearGesturePassword) {//clear gesture password
                        AppContents.getSettingInfo().setGesturePassword(null);
                    }
                    if (hasData) {
                        toActivity(HomePageActivity.class);
                    } else {
                        toActivity(WelcomeHomePageActivity.class);
                    }
                    // Finishing the host activity closes the login screen once the next screen has
                    // been started.
                    getActivity().finish();
                } else {
                    // A nonzero error goes to loginErrAlert, while a null login result is shown as
                    // a network error.
                    if (loginResult != null && loginResult.getError() != 0) {
                        loginErrAlert(loginResult);
                    } else {
                        BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
                    }
                }
            }
            
        }
    }
}
