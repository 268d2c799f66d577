/*
 * Reads the account from the Intent, builds its form in code, and runs two background calls to the
 * account service through AsyncTask. SendCodeTask asks for a verification code, and
 * ResetPasswordTask sets the new password with that code. Both read mAccount and mCountryCode,
 * which onCreate sets before any button exists, and both show a progress dialog while they run.
 * submit checks the form locally first, and showResult turns a failed or null answer into a toast.
 */
package cn.com.fennetec.smartplus.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * Sets a new password with a verification code sent to the account: "INTENT_PHONE" (with the
 * country code "INTENT_CODE" when known) or "INTENT_EMAIL".
 */
public class AccountForgotPasswordResetActivity extends TitleActivity {

    private String mAccount;
    private String mCountryCode;

    private EditText mVerifyCodeView;
    private EditText mPasswordView;
    private EditText mPasswordAgainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone = getIntent().getStringExtra("INTENT_PHONE");
        // A phone number wins over an e-mail when both extras are present; with neither, mAccount
        // stays null and the send button does nothing.
        if (!TextUtils.isEmpty(phone)) {
            mAccount = phone;
            String code = getIntent().getStringExtra("INTENT_CODE");
            // The country code gets a plus sign, so "86" becomes "+86"; an e-mail account, or a
            // phone without a code, leaves it null.
            mCountryCode = TextUtils.isEmpty(code) ? null : "+" + code;
        } else {
            mAccount = getIntent().getStringExtra("INTENT_EMAIL");
        }

        // Must come after mAccount is set, since the form shows the account as text.
        setContentView(createContentView());
        setTitle(R.string.str_forgot_password_title);
        setBackWhiteVisible();
        setRightButtonOnClickListener(R.string.str_common_submit, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                submit();
            }
        });
    }

    private View createContentView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = BLCommonUtils.dip2px(this, 16);
        layout.setPadding(padding, padding, padding, padding);

        TextView accountView = new TextView(this);
        accountView.setText(mAccount);
        layout.addView(accountView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout codeLayout = new LinearLayout(this);
        mVerifyCodeView = new EditText(this);
        mVerifyCodeView.setSingleLine(true);
        mVerifyCodeView.setHint(R.string.str_account_hint_verify_code);
        // Width 0 with weight 1 lets the code field take all the width the send button leaves.
        codeLayout.addView(mVerifyCodeView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(this);
        sendButton.setText(R.string.str_send_verify_code);
        sendButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (!TextUtils.isEmpty(mAccount)) {
                    new SendCodeTask().execute();
                }
            }
        });
        codeLayout.addView(sendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(codeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mPasswordView = passwordView(R.string.str_input_new_password);
        layout.addView(mPasswordView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPasswordAgainView = passwordView(R.string.str_input_new_password_again);
        layout.addView(mPasswordAgainView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private EditText passwordView(int hintId) {
        EditText editText = new EditText(this);
        editText.setSingleLine(true);
        editText.setHint(hintId);
        // The password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return editText;
    }

    private void submit() {
        // Only the code is trimmed; spaces in a password count towards its length and must match
        // in both fields.
        String code = mVerifyCodeView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        String passwordAgain = mPasswordAgainView.getText().toString();
        // Checks run in order and only the first failure is shown: code, then length, then the
        // strContainCNChar test, then the match.
        if (TextUtils.isEmpty(code)) {
            BLCommonUtils.toastShow(this, R.string.str_account_hint_verify_code);
        } else if (password.length() < 6 || password.length() > 20) {
            BLCommonUtils.toastShow(this, R.string.str_account_hint_password_length_from_six_to_twenty);
        } else if (BLCommonUtils.strContainCNChar(password)) {
            BLCommonUtils.toastShow(this, R.string.str_account_hint_no_chinese);
        } else if (!password.equals(passwordAgain)) {
            BLCommonUtils.toastShow(this, R.string.str_account_err_password_verify);
        } else {
            // The code goes first and the password second, the order in which doInBackground reads
            // them.
            new ResetPasswordTask().execute(code, password);
        }
    }

    private void showResult(BLBaseResult result) {
        if (result == null) {
            // A null result is reported as a network error.
            BLCommonUtils.toastShow(this, R.string.str_err_network);
        } else {
            // A known error code shows its own text; when getErrorMsg returns null, the message
            // carried in the result is shown instead.
            String msg = BLHttpErrCode.getErrorMsg(this, result.getError());
            BLCommonUtils.toastShow(this, msg != null ? msg : result.getMsg());
        }
    }

    private class SendCodeTask extends AsyncTask<Void, Void, BLBaseResult> {
        /**
         * Created and shown on the UI thread before the call and dismissed after it, so each task
         * owns its own dialog.
         */
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountForgotPasswordResetActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            // Runs off the UI thread; for an e-mail account the country code passed is null.
            return BLLet.Account.sendRetrieveVCode(mAccount, mCountryCode);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Success shows nothing; only an error or a null result reaches showResult.
            if (result == null || result.getError() != 0) {
                showResult(result);
            }
        }
    }

    private class ResetPasswordTask extends AsyncTask<String, Void, BLBaseResult> {
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountForgotPasswordResetActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // params[0] is the verification code and params[1] the new password, as submit passes
            // them.
            return BLLet.Account.retrievePassword(mAccount, mCountryCode, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Only an answer with error 0 counts as success; the screen then shows a toast and
            // leaves through back().
            if (result != null && result.getError() == 0) {
                BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, R.string.str_settings_safety_modify_password_success);
                back();
            } else {
                showResult(result);
            }
        }
    }
}
