/*
 * Builds its warning text and confirm button in code. The button runs SendCodeTask, which first
 * asks the SDK for the account's phone and e-mail, then requests a deletion code for one of them.
 * The next screen opens and this one closes only when that send succeeds; every failure leaves the
 * user here with a toast.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserPhoneAndEmailResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * Deleting the account and its data: after the warning is confirmed, a verification code is sent
 * to the account's phone (or e-mail when it has no phone), and DestoryDataVFCodeActivity takes
 * the code ("phone_email" is where it was sent).
 */
public class DestoryDataActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp is converted to pixels for the screen density before use as padding.
        int padding = BLCommonUtils.dip2px(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        TextView warnView = new TextView(this);
        warnView.setText(R.string.privacy_destorydata_alarm2);
        layout.addView(warnView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button sureButton = new Button(this);
        sureButton.setText(R.string.privacy_destorydata_sure2);
        sureButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SendCodeTask().execute();
            }
        });
        layout.addView(sureButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        setTitle(R.string.privacy_destorydata_title);
        setBackWhiteVisible();
    }

    private class SendCodeTask extends AsyncTask<Void, Void, BLBaseResult> {
        private BLProgressDialog blProgressDialog;
        /**
         * Set in the background step and read in onPostExecute, which runs after it, so the next
         * screen gets the address the code actually went to.
         */
        private String phoneEmail;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(DestoryDataActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            BLGetUserPhoneAndEmailResult result = BLLet.Account.getUserPhoneAndEmail();
            if (result == null || result.getError() != 0) {
                return null;
            }
            // Phone wins over e-mail: an account with both gets the code by phone.
            phoneEmail = !TextUtils.isEmpty(result.getPhone()) ? result.getPhone() : result.getEmail();
            // With neither, null is returned and the generic network error is shown, the same as a
            // failed lookup.
            if (TextUtils.isEmpty(phoneEmail)) {
                return null;
            }
            return BLLet.Account.sendDestroyVCode(phoneEmail, null);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Only error 0 moves on; finishing here keeps the warning screen out of the back
            // stack.
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("phone_email", phoneEmail);
                intent.setClass(DestoryDataActivity.this, DestoryDataVFCodeActivity.class);
                startActivity(intent);
                finish();
            } else if (result != null) {
                String msg = BLHttpErrCode.getErrorMsg(DestoryDataActivity.this, result.getError());
                BLCommonUtils.toastShow(DestoryDataActivity.this, msg != null ? msg : result.getMsg());
            } else {
                BLCommonUtils.toastShow(DestoryDataActivity.this, R.string.str_err_network);
            }
        }
    }
}
