/*
 * Collects the SMS verification code that finishes a phone-number change and handles resending it.
 * onCreate reads the number, country code and password from the extras, then starts a one-second
 * countdown. While the countdown runs the resend label does nothing; when it ends, the label
 * offers a resend that, once confirmed, runs GetVerifyCodeTask and restarts the countdown.
 * Submitting a non-empty code runs VerfiyPhoneNumTask, which on success returns to
 * AccountPhoneShowActivity with the new number. mDelayTime and the Timer field are state shared by
 * the countdown, the resend handler and onDestroy.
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
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class AccountPhoneVerifyActivity extends TitleActivity {

    private TextView mVerifyHintView;
    private TextView mTimeHintView;
    private EditText mVerifyCodeView;
    private Button mSubmitButton;
    /**
     * Non-null only while a countdown runs; startDelayTimer relies on this to avoid starting a
     * second timer.
     */
    private Timer mVerfiyCodeDelayTimer;
    // Seconds left before the verification code can be resent
    private int mDelayTime = 60;
    /**
     * Start and reset value for mDelayTime; the resend tap handler compares against it to tell
     * whether a countdown is in progress.
     */
    private static final int MAX_TIME = 60;
    private String mPhoneNum;
    private String mCountryName;
    private String mCountryCode;
    private String mSmsId;
    /**
     * Account password carried from the previous screen and sent together with the new number and
     * the code in modifyPhone.
     */
    private String mPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_code_verify_layout);
        setTitle(R.string.str_settings_safety_phone_number);
        setBackWhiteVisible();

        // Extras are read only here. The country code is later prefixed with "+" both in the hint
        // text and in the modifyPhone request.
        mCountryName = getIntent().getStringExtra("INTENT_NAME");
        mPhoneNum = getIntent().getStringExtra("INTENT_PHONE");
        mCountryCode = getIntent().getStringExtra("INTENT_CODE");
        mSmsId = getIntent().getStringExtra("INTENT_ID");
        mPassword = getIntent().getStringExtra("INTENT_PASSWORD");
        findView();
        initView();
        setListener();
        // The countdown starts as soon as the screen is created, so resending is blocked for about
        // MAX_TIME seconds from entry.
        startDelayTimer();

    }

    private void findView() {
        mVerifyHintView = (TextView) findViewById(R.id.verify_code_hint);
        mTimeHintView = (TextView) findViewById(R.id.time_hint_view);
        mVerifyCodeView = (EditText) findViewById(R.id.input_verifycode_view);
        mSubmitButton = (Button) findViewById(R.id.btn_submit);
    }

    private void setListener() {
        mSubmitButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String verfiyCode = mVerifyCodeView.getText().toString();
                // Only emptiness is checked locally; whether the code is valid is left for the
                // server to decide.
                if (checkVerfiyCode(verfiyCode)) {
                    new VerfiyPhoneNumTask().execute(verfiyCode);
                }
            }
        });

        mTimeHintView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // A running countdown has already moved mDelayTime below MAX_TIME, so taps during
                // it are ignored. Only after stopDeleyTimer resets the value does a tap show the
                // confirmation dialog and allow a resend.
                if (mDelayTime == MAX_TIME) {
                    BLAlert.showDilog(AccountPhoneVerifyActivity.this, getString(R.string.str_account_signup_confirm_phone_number),
                            getString(R.string.str_account_confirm_resend_sms, "+" + mCountryCode, mPhoneNum), getString(R.string.str_common_ok),
                            getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    // The number is passed as the task parameter, while the
                                    // country code is read from the field inside the task.
                                    new GetVerifyCodeTask().execute(mPhoneNum);
                                }
                            });
                }
            }
        });
    }

    /**
     * Toasts a prompt and returns false for a null or empty code; any other text returns true.
     */
    private boolean checkVerfiyCode(String verfiyCode) {
        boolean canResult = true;
        if (TextUtils.isEmpty(verfiyCode)) {
            BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, R.string.str_account_signup_verify_code);
            canResult = false;
        }
        return canResult;
    }

    private void initView() {
        String verfifyCodeString = getString(R.string.str_account_signup_verify_code_description, "+" + mCountryCode,
                mPhoneNum);
        String verfifySms = getString(R.string.str_verify_code);
        // Passes the description and the verify-code string to BLCommonUtils.setTextColor with the
        // green color resource.
        mVerifyHintView.setText(BLCommonUtils.setTextColor(verfifyCodeString, verfifySms, getResources().getColor(R.color.green)));
    }

    /**
     * 更新验证码发送信息
     * 开启定时器发送
     */
    private void startDelayTimer() {
        // The null check keeps a single timer: calling this while a countdown runs does nothing,
        // so two timers never decrement the counter at double speed.
        if (mVerfiyCodeDelayTimer == null) {
            mVerfiyCodeDelayTimer = new Timer();
            mTimeHintView.setTextColor(getResources().getColor(R.color.gray));
            // Fires at once and then every 1000 ms. On the first tick 60 becomes 59, and the 60th
            // tick, about 59 seconds later, reaches 0 and stops the timer.
            mVerfiyCodeDelayTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Timer callbacks run on the Timer's own thread. Posting to the UI thread
                    // keeps the view update, and every change to mDelayTime, on the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mDelayTime--;
                            mTimeHintView.setText(getString(R.string.str_account_signup_waiting_for_verify_code, mDelayTime));
                            if (mDelayTime == 0) {
                                stopDeleyTimer();
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Cancels and drops the timer so that startDelayTimer can create a fresh one, since a
     * cancelled Timer cannot be scheduled again. It then restores MAX_TIME and the resend label
     * that the tap handler depends on.
     */
    private void stopDeleyTimer() {
        if (mVerfiyCodeDelayTimer != null) {
            mVerfiyCodeDelayTimer.cancel();
            mVerfiyCodeDelayTimer = null;
        }
        mDelayTime = MAX_TIME;
        mTimeHintView.setText(R.string.str_account_resend_sms);
    }

    /**
     * Asks the SDK to send a new modify-phone code for the number and the stored country code.
     * Error 0 restarts the countdown, the three session codes log out, and any other result is
     * toasted.
     */
    class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountPhoneVerifyActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            return BLLet.Account.sendModifyVCode(params[0], mCountryCode);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                blProgressDialog.dismiss();
                if (result != null && result.getError() == 0) {
                    startDelayTimer();
                }
            } else if (result != null
                    && (result.getError() == -1000 || result.getError() == -1012 || result.getError() == -1009)) {
                // Session-ending codes are handled the same way as in the verify task: log out,
                // clear the cached family info, and relaunch login in a cleared task before
                // finishing.
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent loginInent = new Intent(AccountPhoneVerifyActivity.this, AccountMainActivity.class);
                loginInent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginInent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginInent);
                finish();
            } else if (result != null) {
                BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, BLHttpErrCode.getErrorMsg(AccountPhoneVerifyActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, R.string.str_err_network);
            }
        }
    }

    /**
     * Submits the new number and the entered code to the SDK, and on success returns to the phone
     * display screen.
     */
    private class VerfiyPhoneNumTask extends AsyncTask<String, Void, BLBaseResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountPhoneVerifyActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Sends the new number, the "+"-prefixed country code, the entered code and the
            // carried password, with an empty string as the last argument.
            return BLLet.Account.modifyPhone(mPhoneNum, "+" + mCountryCode, params[0], mPassword, "");
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // On success the progress dialog stays open so it can show the success toast; it is
            // dismissed at once only on failure or a null result.
            if (result == null || result.getError() != 0) progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                progressDialog.toastShow(getString(R.string.str_main_settings_satety_modify_number_success), R.drawable.icon_ok);
                // Navigation waits until that dialog is dismissed. AccountPhoneShowActivity is
                // then started with the new number under CLEAR_TOP, and this screen goes back.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent phoneIntent = new Intent();
                        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        phoneIntent.putExtra("INTENT_PHONE", mPhoneNum);
                        phoneIntent.setClass(AccountPhoneVerifyActivity.this, AccountPhoneShowActivity.class);
                        startActivity(phoneIntent);
                        back();
                    }
                });
            } else if (result != null
                    && (result.getError() == -1000 || result.getError() == -1012 || result.getError() == -1009)) {
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent loginInent = new Intent(AccountPhoneVerifyActivity.this, AccountMainActivity.class);
                loginInent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                loginInent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loginInent);
                finish();
            } else if (result != null) {
                // Unlike the resend task, failures here toast the server's own message rather than
                // a BLHttpErrCode lookup; a null result is reported as a network error.
                BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, result.getMsg());
            } else {
                BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, R.string.str_err_network);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so that no queued tick updates views after the activity is destroyed.
        stopDeleyTimer();
    }
}
