/*
 * Shows the account's bound email, or an unbound notice, and requires the current password before
 * it can be changed. The button opens a password prompt, and CheckPasswordTask verifies the entry
 * with the SDK. On success it opens AccountEmailEditActivity with the password and the current
 * address. A wrong password or other error shows an alert that reopens the prompt, while certain
 * codes log the user out instead.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class AccountEmailShowActivity extends TitleActivity {

    private Button mBindButton;
    private TextView mEmailView;
    private String mEamilString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_email_show_layout);
        setTitle(R.string.str_settings_safety_email);
        setBackWhiteVisible();
        findView();
        setListener();
        initView(getIntent());
    }

    /**
     * Re-reads INTENT_EMAIL when a new intent is delivered to this activity, so the address and
     * button label show the latest value without recreating the screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initView(intent);
    }

    private void findView() {
        mEmailView = (TextView) findViewById(R.id.email_tv);
        mBindButton = (Button) findViewById(R.id.btn_bind);
    }

    private void setListener() {
        mBindButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showInputPasswordAlert();
            }
        });
    }

    private void showInputPasswordAlert() {
        BLAlert.showEditDilog(this, getString(R.string.str_settings_safety_verify_original_phone_password), getString(R.string.str_settings_safety_enter_original_email_password), null, getString(R.string.str_settings_safety_original_phone_password), getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLAlert.BLEditDialogOnClickListener() {

            @Override
            public void onClinkCacel(String value) {

            }

            @Override
            public void onClink(String value) {

                if (!TextUtils.isEmpty(value)) {
                    new CheckPasswordTask().execute(value);
                }
            }
        });
    }

    /**
     * Error -1006 gets the fixed wrong-original-password message. Other codes go through
     * BLHttpErrCode, falling back to the server's message when no mapping exists. Pressing OK
     * reopens the password prompt, so the user can retry until they cancel or succeed.
     */
    private void showPasswordAlert(BLBaseResult result) {
        String msg = getString(R.string.str_settings_safety_error_original_phone_password);
        if (result.getError() != -1006) {
            msg = BLHttpErrCode.getErrorMsg(AccountEmailShowActivity.this, result.getError());
            if (msg == null) {
                msg = result.getMsg();
            }
        }
        BLAlert.showDilog(AccountEmailShowActivity.this, null, msg, getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                showInputPasswordAlert();
            }
        });
    }

    /**
     * Sets both the label and the button text. With no email it shows the unbound text and a bind
     * label; otherwise it shows the email label, a colon and the address, with a modify label.
     */
    private void initView(Intent intent) {
        mEamilString = intent.getStringExtra("INTENT_EMAIL");
        if (TextUtils.isEmpty(mEamilString)) {
            mEmailView.setText(R.string.str_settings_safety_unbound_email);
            mBindButton.setText(R.string.str_settings_safety_bound_email);
        } else {
            mEmailView.setText(getString(R.string.str_settings_safety_email) + ":" + mEamilString);
            mBindButton.setText(R.string.str_settings_satety_modify_email);
        }
    }

    /**
     * Verifies the typed password off the UI thread. The password is kept in a field so it can be
     * forwarded to the edit screen.
     */
    class CheckPasswordTask extends AsyncTask<String, Void, BLBaseResult> {

        private String userPassword;
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountEmailShowActivity.this, null);
            blProgressDialog.show();

        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            userPassword = params[0];
            return BLLet.Account.checkUserPassword(userPassword);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // 0 opens the edit screen; -1000, -1012 and -1009 log out; any other code goes to
            // showPasswordAlert; null means no response and gets the network toast.
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_PASSWORD", userPassword);
                intent.putExtra("INTENT_EMAIL", mEamilString);
                intent.setClass(AccountEmailShowActivity.this, AccountEmailEditActivity.class);
                startActivity(intent);
            } else if (result != null && (result.getError() == -1000 || result.getError() == -1012 || result.getError() == -1009)) {
                BLCommonUtils.toastShow(AccountEmailShowActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailShowActivity.this, result.getError()));
                // Ends the session, clears the home page's cached family and opens
                // AccountMainActivity. This activity itself is not finished here.
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent = new Intent(AccountEmailShowActivity.this, AccountMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (result != null) {
                showPasswordAlert(result);
            } else {
                BLCommonUtils.toastShow(AccountEmailShowActivity.this, R.string.str_err_network);
            }
        }
    }

}
