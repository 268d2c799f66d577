/*
 * Lets the user enter a new email address and request a change-of-email verification code for it.
 * The current address arrives as INTENT_EMAIL and is shown when present; the already-checked
 * password arrives as INTENT_PASSWORD. The Next button validates the input and runs
 * GetVerifyCodeTask, which on success forwards the password and the new address to
 * AccountEmailVerifyActivity. Certain error codes end the session and return to
 * AccountMainActivity.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class AccountEmailEditActivity extends TitleActivity {

    private TextView mCurrentEmailView;
    private EditText mEmailView;
    private String mEamilString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_eamil_edit_layout);
        setTitle(R.string.str_settings_safety_email);
        setBackWhiteVisible();
        // The caller's current bound address. If it is empty or missing, initView hides the
        // current-email line.
        mEamilString = getIntent().getStringExtra("INTENT_EMAIL");
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mEmailView = (EditText) findViewById(R.id.email_address_view);
        mCurrentEmailView = (TextView) findViewById(R.id.current_email_view);
    }

    private void setListener() {
        // Empty input and malformed addresses are rejected with a toast. Only input that passes
        // BLCommonUtils.isEmail reaches the network task.
        setRightButtonOnClickListener(R.string.str_common_next, getResources().getColor(R.color.green), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String email = mEmailView.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    BLCommonUtils.toastShow(AccountEmailEditActivity.this, R.string.str_input_new_email);
                } else if (BLCommonUtils.isEmail(email)) {
                    new GetVerifyCodeTask().execute(email);
                } else {
                    BLCommonUtils.toastShow(AccountEmailEditActivity.this, R.string.str_account_err_incalid_email);
                }
            }
        });
    }

    private void initView() {
        if (TextUtils.isEmpty(mEamilString)) {
            mCurrentEmailView.setVisibility(View.GONE);
        } else {
            mCurrentEmailView.setVisibility(View.VISIBLE);
            mCurrentEmailView.setText(getString(R.string.str_format_current_email, mEamilString));
        }

    }

    /**
     * Requests the verification code for one address on a background thread, then routes the
     * result on the UI thread.
     */
    class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {

        private String email;
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountEmailEditActivity.this, null);
            blProgressDialog.show();

        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Kept in a field so onPostExecute can forward the exact address the code was sent to.
            email = params[0];
            return BLLet.Account.sendModifyVCode(params[0]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);

            blProgressDialog.dismiss();
            // Branch order: null means no response; a non-zero code other than -1000, -1012 and
            // -1009 shows its mapped message in an alert; 0 moves on to verification; those three
            // codes end the session. For example, -1012 fails the second test and lands in the
            // last branch.
            if (result == null) {
                BLCommonUtils.toastShow(AccountEmailEditActivity.this, R.string.str_err_network);
            } else if (result.getError() != 0 && result.getError() != -1000 && result.getError() != -1012 && result.getError() != -1009) {
                BLAlert.showDilog(AccountEmailEditActivity.this, getString(R.string.str_common_hint), BLHttpErrCode.getErrorMsg(AccountEmailEditActivity.this, result.getError()), getString(R.string.str_common_sure), null, null);
            } else if (result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_PASSWORD", getIntent().getStringExtra("INTENT_PASSWORD"));
                intent.putExtra("INTENT_EMAIL", email);
                intent.setClass(AccountEmailEditActivity.this, AccountEmailVerifyActivity.class);
                startActivity(intent);
            } else if (result.getError() == -1000 || result.getError() == -1012 || result.getError() == -1009) {
                BLCommonUtils.toastShow(AccountEmailEditActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailEditActivity.this, result.getError()));
                // Logs out, clears the home page's cached family and restarts at
                // AccountMainActivity with the task cleared, then closes this screen.
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent = new Intent(AccountEmailEditActivity.this, AccountMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
    }

}
