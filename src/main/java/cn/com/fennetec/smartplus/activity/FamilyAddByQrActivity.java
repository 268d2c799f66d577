/*
 * Lets the signed-in user type an invitation code and looks up the family it belongs to. Pressing
 * Enter in the field and tapping the save button both call seachefamily, which starts
 * QueryFamilyQrTask on the application's executor when the field is not empty. The task fetches a
 * timestamp and key, then signs, encrypts and posts a JSON body holding the user id and the
 * lower-cased code. On success it opens FamilyInfoJoinActivity with that code and the returned
 * result.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.family.FamilyInfoJoinActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyQrInfoParam;
import cn.com.fennetec.smartplus.http.data.QueryQrFamilyResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyAddByQrActivity extends TitleActivity{
    private Button mSaveBtn;
    private InputTextView mInputTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_add_by_qr_layout);
        setTitle(R.string.str_account_enter_code);
        setBackWhiteVisible();
        findView();
        setListener();
        mInputTextView.setTextHint(R.string.str_settings_enter_invitation_code);
        mInputTextView.getEditText().setInputType(208);
    }

    private void findView(){
        mSaveBtn = (Button) findViewById(R.id.btn_save);
        mInputTextView = (InputTextView) findViewById(R.id.code_input_text);
    }

    private void setListener(){
        // The key listener below does the actual triggering. It reacts only to ACTION_DOWN, so one
        // Enter press starts one query instead of two (one for down, one for up).
        mInputTextView.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mInputTextView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isHandled=false;
                if (keyCode==KeyEvent.KEYCODE_ENTER&&event.getAction()== KeyEvent.ACTION_DOWN){
                    seachefamily();
                    isHandled=true;
                }
                // Enter-down is consumed so the view skips its default handling; every other key
                // and action passes through untouched.
                return isHandled;
            }
        });
        mSaveBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                seachefamily();
            }
        });
    }

    private void seachefamily(){
        // Empty text starts no task and shows no feedback. Whitespace-only text still passes,
        // since isEmpty checks only for length zero.
        if (!TextUtils.isEmpty(mInputTextView.getTextString())) {
            new QueryFamilyQrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,mInputTextView.getTextString());

        }
    }

    private class QueryFamilyQrTask extends AsyncTask<String,Void,QueryQrFamilyResult>{

        private BLProgressDialog blProgressDialog;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the UI thread.
         */
        private String mQrInfo;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog=BLProgressDialog.createDialog(FamilyAddByQrActivity.this,null);
            blProgressDialog.show();
        }

        @Override
        protected QueryQrFamilyResult doInBackground(String... params) {

            // The code is lower-cased once and that value is used for both the request and the
            // next screen, e.g. "AbC12" is sent and forwarded as "abc12".
            mQrInfo=params[0].toLowerCase();
            QueryQrFamilyResult queryQrFamilyResult=null;
            // This runs on a worker thread. A null timestamp result, or one with a non-zero error,
            // skips the request and returns null.
            RequestTimestampResult timestampResult=BLFamilyTimestampPresenter.getTimestamp(FamilyAddByQrActivity.this);
            if (timestampResult!=null&&timestampResult.getError()==0){
                FamilyQrInfoParam addFamilyParam=new FamilyQrInfoParam();
                addFamilyParam.setUserid(AppContents.getUserInfo().getUserId());
                addFamilyParam.setQrcode(mQrInfo);

                String dataString= JSON.toJSONString(addFamilyParam);
                // The signature is the MD5 of the JSON body, a fixed string, the timestamp and the
                // user id, concatenated in that order. It must be built from the same dataString
                // that is encrypted below.
                UserHeadParam baseHeadParam=new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(dataString+"YOUR_API_SIGN_KEY"+timestampResult.getTimestamp()+AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                // The body is AES-encrypted with the key that came with the timestamp, after
                // converting it from its string form to bytes.
                byte[] dataBytes=BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()),dataString);

                BLHttpPostAccessor httpPostAccessor=new BLHttpPostAccessor(FamilyAddByQrActivity.this);
                queryQrFamilyResult=httpPostAccessor.execute(BLApiUrls.Family.REQUEST_QRCODE_FAMILY_INFO(),baseHeadParam,dataBytes, QueryQrFamilyResult.class);
            }
            return queryQrFamilyResult;
        }

        @Override
        protected void onPostExecute(QueryQrFamilyResult queryQrFamilyResult) {
            super.onPostExecute(queryQrFamilyResult);
            // The dialog is dismissed before the result is checked, so it closes on success, on
            // failure and on null alike.
            blProgressDialog.dismiss();
            // On a failed lookup the user stays on this screen with no message.
            if (queryQrFamilyResult!=null&&queryQrFamilyResult.getError()==0){
                Intent intent=new Intent();
                intent.setClass(FamilyAddByQrActivity.this,FamilyInfoJoinActivity.class);
                intent.putExtra("INTENT_ID",mQrInfo);
                // putExtra only accepts this because QueryQrFamilyResult is Serializable or
                // Parcelable.
                intent.putExtra("INTENT_FAMILY",queryQrFamilyResult);
                startActivity(intent);
            }
        }
    }
}
