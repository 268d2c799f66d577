/*
 * Builds a two-field form in code, with no layout resource. The country code is prefilled with 86,
 * and the account with the user name from AppContents.getUserInfo(). The title bar's Next button
 * runs next, which sorts the account into e-mail or phone, passes it on in the Intent extras the
 * reset screen reads, and closes this screen.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * First step of "forgot password": the account (e-mail, or phone number with its country code)
 * whose password is reset in AccountForgotPasswordResetActivity.
 */
public class AccountForgotPasswordActivity extends TitleActivity {

    private EditText mAccountView;
    private EditText mCountryCodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = BLCommonUtils.dip2px(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        mCountryCodeView = new EditText(this);
        mCountryCodeView.setSingleLine(true);
        mCountryCodeView.setInputType(InputType.TYPE_CLASS_PHONE);
        // Only read for phone numbers; it is passed without a plus sign, which the reset screen
        // adds.
        mCountryCodeView.setText("86");
        layout.addView(mCountryCodeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAccountView = new EditText(this);
        mAccountView.setSingleLine(true);
        mAccountView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mAccountView.setHint(R.string.str_account_hint_account);
        mAccountView.setText(AppContents.getUserInfo().getUserName());
        layout.addView(mAccountView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        setTitle(R.string.str_forgot_password_title);
        setBackWhiteVisible();
        setRightButtonOnClickListener(R.string.str_common_next, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                next();
            }
        });
    }

    private void next() {
        String account = mAccountView.getText().toString().trim();
        Intent intent = new Intent();
        // The e-mail test runs first, so input that passes both tests is sent as an e-mail.
        if (BLCommonUtils.isEmail(account)) {
            intent.putExtra("INTENT_EMAIL", account);
        } else if (BLCommonUtils.isPhone(account)) {
            String countryCode = mCountryCodeView.getText().toString().trim();
            // An empty country code stops here with a toast, so a phone account never leaves this
            // screen without one.
            if (TextUtils.isEmpty(countryCode)) {
                BLCommonUtils.toastShow(this, R.string.str_account_err_invalid_country_code);
                return;
            }
            intent.putExtra("INTENT_PHONE", account);
            intent.putExtra("INTENT_CODE", countryCode);
        } else {
            // Input that passes neither test shows the account hint and stays on this screen.
            BLCommonUtils.toastShow(this, R.string.str_account_hint_account);
            return;
        }
        intent.setClass(this, AccountForgotPasswordResetActivity.class);
        startActivity(intent);
        // Finishing here means that going back from the reset screen skips this form.
        finish();
    }
}
