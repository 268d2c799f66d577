/*
 * Lets a user confirm an email change by entering a code. onCreate reads the email, id and
 * password from the launching Intent, finds the views, wires the buttons and shows a hint naming
 * the email. The resend button runs GetVerifyCodeTask, which asks BLLet.Account.sendModifyVCode
 * for a code for that same email. The green title button checks the typed code and runs
 * VerfiyPhoneNumTask, which submits the email, code and password through
 * BLLet.Account.modifyEmail. The result decides whether the screen moves to
 * AccountEmailShowActivity, logs out to AccountMainActivity, or stays and shows an error toast.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class AccountEmailVerifyActivity extends TitleActivity {
    /**
     * 验证码输入框
     */
    private EditText mVerifyCodeView;
    /**
     * 验证码提示文字
     */
    private TextView mVerifyCodeHintView;
    /**
     * 重新发送验证码
     */
    private Button mSendCodeButton;
    /**
     * Email from the "INTENT_EMAIL" extra, used in the hint, for resending, in the modify call,
     * and passed on to the next screen.
     */
    private String mEamilString;
    /**
     * Password from the "INTENT_PASSWORD" extra, passed unchanged to modifyEmail.
     */
    private String mPassWord;
    private String mSmsId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, because findView looks views up in it, and setListener and
        // initView then use those fields, so their call order matters.
        setContentView(R.layout.account_email_verify_layout);
        setTitle(R.string.str_settings_safety_email);
        setBackWhiteVisible();
        mEamilString = getIntent().getStringExtra("INTENT_EMAIL");
        mSmsId = getIntent().getStringExtra("INTENT_ID");
        mPassWord = getIntent().getStringExtra("INTENT_PASSWORD");
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mVerifyCodeHintView = (TextView) findViewById(R.id.verify_code_hint);
        mVerifyCodeView = (EditText) findViewById(R.id.code_view);
        mSendCodeButton = (Button) findViewById(R.id.btn_send);
    }

    /**
     * 设置监听器
     */
    private void setListener() {
        // The typed code is only checked for being empty, so any non-empty text is sent to the
        // server.
        setRightButtonOnClickListener(R.string.str_common_next, getResources().getColor(R.color.green), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String verfiyCode = mVerifyCodeView.getText().toString();
                if (!checkVerfiyCode(verfiyCode)) {
                    return;
                }
                new VerfiyPhoneNumTask().execute(verfiyCode);
            }
        });

        mSendCodeButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // Resending always uses the email from the Intent, and each tap starts a new task.
                new GetVerifyCodeTask().execute(mEamilString);
            }
        });
    }

    /**
     * Returns false and shows a toast for null or empty text; TextUtils.isEmpty only checks
     * length, so spaces alone pass.
     */
    private boolean checkVerfiyCode(String code) {

        if (TextUtils.isEmpty(code)) {
            BLCommonUtils.toastShow(this, R.string.str_account_signup_verify_code);
            return false;
        }
        return true;
    }

    /**
     * 初始化View
     */
    private void initView() {

        // The email is formatted into the hint, then setTextColor colours the part that matches
        // str_verify_email green.
        String hintMessage  = getString(R.string.str_settings_safety_email_pin_code_sent, mEamilString);
        String verifyCode = getString(R.string.str_verify_email);
        mVerifyCodeHintView.setText(BLCommonUtils.setTextColor(hintMessage, verifyCode, getResources()
                .getColor(R.color.green)));
    }
    //=================================================================================
    // GetVerifyCodeTask AsyncTask(发送验证码和重新发送验证码)
    //=================================================================================
    class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {

        private String email;
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountEmailVerifyActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Runs off the UI thread, so the dialog is shown in onPreExecute and closed in
            // onPostExecute, both of which run on the UI thread.
            email = params[0];
            return BLLet.Account.sendModifyVCode(email);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // Dismissed before the result is checked, so it closes after success, after an error,
            // and after a null result.
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
            }
        }
    }

    /**
     * 提交验证码修改邮箱
     */
    private class VerfiyPhoneNumTask extends AsyncTask<String, Void, BLBaseResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountEmailVerifyActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Sends the email from the Intent, the typed code in params[0] and the password.
            return BLLet.Account.modifyEmail(mEamilString, params[0], mPassWord, "");
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // Four branches: success; error codes -1000, -1012 or -1009, which force a logout; any
            // other error code; and a null result, which is treated as a network failure.
            if ((result != null) && (result.getError() == 0)) {
                progressDialog.toastShow(getString(R.string.str_main_settings_satety_modify_email_success), R.drawable.icon_ok);
                // After success the dialog is left open, and the navigation below runs only once
                // it is dismissed, so the success toast shows first.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent();
                        intent.setClass(AccountEmailVerifyActivity.this, AccountEmailShowActivity.class);
                        intent.putExtra("INTENT_EMAIL", mEamilString);
                        // CLEAR_TOP removes the activities above an existing
                        // AccountEmailShowActivity, and back() then closes this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        back();
                    }
                });

            } else if ((result != null)
                    && ((result.getError() == -1000) || (result.getError() == -1012) || (result.getError() == -1009))) {
                BLCommonUtils.toastShow(AccountEmailVerifyActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailVerifyActivity.this, result.getError()));
                // 调用登出等方法
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent = new Intent(AccountEmailVerifyActivity.this, AccountMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK together with CLEAR_TASK starts the account screen on a cleared task
                // after logout.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // This screen is finished first, and its progress dialog is dismissed after that.
                finish();
                progressDialog.dismiss();
            } else if (result != null) {
                progressDialog.dismiss();
                BLCommonUtils.toastShow(AccountEmailVerifyActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailVerifyActivity.this, result.getError()));
            } else {
                progressDialog.dismiss();
                // A null result gets the generic network error message, not a code-specific one.
                BLCommonUtils.toastShow(AccountEmailVerifyActivity.this, R.string.str_err_network);
            }
        }
    }

}
