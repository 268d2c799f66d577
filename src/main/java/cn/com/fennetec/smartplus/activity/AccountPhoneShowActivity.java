/*
 * Shows the account's bound phone number, or an unbound state, and puts a password check in front
 * of changing it. initView reads the INTENT_PHONE extra at creation and again on each new intent,
 * then sets the label, the hint visibility and the button text. Tapping the button opens a
 * password dialog, and a non-empty entry runs CheckPasswordTask off the main thread. On success it
 * opens AccountPhoneEditActivity with the password and current number; a session error logs out to
 * the login screen, and any other failure is toasted.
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

public class AccountPhoneShowActivity extends TitleActivity {

    private TextView mPhoneView;
    private TextView mBindHintView;
    private Button mBindButton;
    /**
     * Phone number from the INTENT_PHONE extra. Null or empty means no number is bound; otherwise
     * it is passed unchanged to the edit screen after the password check.
     */
    private String mPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_phone_show_layout);
        setTitle(R.string.str_settings_safety_phone_number);
        setBackWhiteVisible();
        findView();
        setListener();
        initView(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the extra again so that a reused instance shows the number from the newest intent,
        // not the one it was created with.
        initView(intent);
    }

    private void findView() {
        mPhoneView = (TextView) findViewById(R.id.phone_tv);
        mBindHintView = (TextView) findViewById(R.id.bind_phone_hint);
        mBindButton = (Button) findViewById(R.id.btn_bind_phone);
    }

    private void setListener() {
        mBindButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showInputPasswordAlert();
            }
        });
    }

    /**
     * The same password dialog serves both binding and modifying, because initView changes only
     * the button's label between the two cases.
     */
    private void showInputPasswordAlert() {
        BLAlert.showEditDilog(this, getString(R.string.str_settings_safety_verify_original_phone_password),
                getString(R.string.str_settings_safety_enter_original_phone_password), null, getString(R.string.str_settings_safety_original_phone_password),
                getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLAlert.BLEditDialogOnClickListener() {

                    @Override
                    public void onClinkCacel(String value) {
                    }

                    @Override
                    public void onClink(String value) {
                        // Empty input starts no task, so a blank password never reaches the
                        // server.
                        if (!TextUtils.isEmpty(value)) {
                            new CheckPasswordTask().execute(value);
                        }
                    }
                });
    }

    private void showPasswordAlert(BLBaseResult result) {
        String msg = null;
        if (result.getError() == -1006) {
            msg = getString(R.string.str_settings_safety_error_original_phone_password);
        } else {
            msg = BLHttpErrCode.getErrorMsg(this, result.getError());
            if (msg == null) {
                msg = result.getMsg();
            }
        }

        BLAlert.showDilog(this, null, msg, getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                showInputPasswordAlert();
            }
        });
    }

    private void initView(Intent intent) {
        // getStringExtra returns null when the extra is absent, and TextUtils.isEmpty treats null
        // and "" alike, so both go to the unbound branch.
        mPhoneNum = intent.getStringExtra("INTENT_PHONE");
        if (!TextUtils.isEmpty(mPhoneNum)) {
            mPhoneView.setText(getString(R.string.str_settings_safety_phone_number) + " : " + mPhoneNum);
            mBindHintView.setVisibility(View.VISIBLE);
            mBindButton.setText(R.string.str_settings_satety_modify_phone_number);
        } else {
            mPhoneView.setText(R.string.str_settings_safety_unbound_phone_number);
            mBindHintView.setVisibility(View.GONE);
            mBindButton.setText(R.string.str_settings_safety_bound_phone_number);
        }
    }

    /**
     * Checks the entered password with the SDK on a background thread and chooses the next screen
     * from the result code.
     */
    class CheckPasswordTask extends AsyncTask<String, Void, BLBaseResult> {

        private BLProgressDialog blProgressDialog;
        private String userPassword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountPhoneShowActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Kept in a field because onPostExecute needs it for the next screen; AsyncTask makes
            // writes made in doInBackground visible in onPostExecute.
            userPassword = params[0];
            return BLLet.Account.checkUserPassword(userPassword);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The progress dialog is dismissed before any branch runs, so every outcome leaves it
            // closed.
            blProgressDialog.dismiss();
            // Error 0 is success: the checked password and the current number (possibly null) both
            // go to AccountPhoneEditActivity as extras.
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_PASSWORD", userPassword);
                intent.putExtra("INTENT_PHONE", mPhoneNum);
                intent.setClass(AccountPhoneShowActivity.this, AccountPhoneEditActivity.class);
                startActivity(intent);

            } else if (result != null && (result.getError() == -1000 || result.getError() == -1012 || result.getError() == -1009)) {
                // These three codes end the session. The user is logged out, the cached family
                // info is cleared, and login opens with NEW_TASK plus CLEAR_TASK so back cannot
                // return here; finish then closes this screen too.
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent loginInent = new Intent(AccountPhoneShowActivity.this, AccountMainActivity.class);
                loginInent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginInent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginInent);
                finish();
            } else if (result != null) {
                // Other error codes are toasted through BLHttpErrCode's message lookup, and a null
                // result is treated as a network failure.
                BLCommonUtils.toastShow(AccountPhoneShowActivity.this, BLHttpErrCode.getErrorMsg(AccountPhoneShowActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountPhoneShowActivity.this, R.string.str_err_network);
            }
        }
    }
}
