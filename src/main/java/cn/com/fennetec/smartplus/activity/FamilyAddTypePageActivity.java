/*
 * Chooser screen offering four ways into a family: create one, browse nearby ones, scan a QR code,
 * or type an invitation code. The INTENT_ACTION extra, stored in mFromAddFamily, decides the
 * screen's role. When it is set, the screen is an ordinary child with a back button. Otherwise it
 * is a root screen: its left button signs the user out and the back key needs a double press to
 * quit. A scan returns through onActivityResult with request code 5 and is looked up by
 * QueryFamilyQrTask, whose success opens FamilyShowQrInfoActivity. A successful create returns
 * with request code 10 and closes this screen.
 */
package cn.com.fennetec.smartplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureCommActivity;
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
import cn.com.fennetec.smartplus.view.FloatGuideView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.Timer;
import java.util.TimerTask;

public class FamilyAddTypePageActivity extends TitleActivity {

    private LinearLayout mInPutQrLayout;
    private LinearLayout mFamilyCreateLayout;
    private LinearLayout mFamilyNearLayout;
    private LinearLayout mFamilyScanLayout;
    private TextView mTextView;

    /**
     * Together with mCanExit this implements double-back-to-exit. The first press sets the flag
     * and the timer clears it again after 1000 ms.
     */
    private Timer mExitTimer;
    private boolean mCanExit;
    /**
     * False when the extra is absent, which puts the screen in root mode.
     */
    private boolean mFromAddFamily=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_add_type_layout);
        setTitle(R.string.str_settings_manage_place);
        mFromAddFamily=getIntent().getBooleanExtra("INTENT_ACTION",false);
        findView();
        initView();
        setListener();
    }

    private void findView(){
        mInPutQrLayout= (LinearLayout) findViewById(R.id.layout_input_qr);
        mFamilyCreateLayout= (LinearLayout) findViewById(R.id.layout_family_create);
        mFamilyNearLayout= (LinearLayout) findViewById(R.id.layout_family_near);
        mFamilyScanLayout= (LinearLayout) findViewById(R.id.layout_family_scan);
        mTextView= (TextView) findViewById(R.id.layout_family_create_str);
    }

    private void initView(){
        // Clicking the guide overlay starts the same create flow with the same request code 10 as
        // tapping the layout, so both paths end in the same onActivityResult branch.
        showGuideView("GUIDE_FAMILY_CREATE",mFamilyCreateLayout,true,0,getResources().getString(R.string.str_settings_create_new_place_introduce),0, new FloatGuideView.OnFloatViewClickListener() {
            @Override
            public void onClick() {
                Intent intent=new Intent();
                intent.setClass(FamilyAddTypePageActivity.this,FamilyCreateNameActivity.class);
                startActivityForResult(intent,10);
            }

            @Override
            public void onFloatShadowClick() {

            }
        });
    }

    private void setListener(){
        // In root mode swipe-back is turned off and the left button becomes a sign-out action
        // instead of a back button.
        if (!mFromAddFamily) {
            setSwipeBackEnable(false);
            setLeftButtonOnClickListener(R.string.str_account_signin, -1, R.drawable.btn_back_white, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // Every other tracked activity is finished and this one is kept alive. That
                    // way it can still start AccountMainActivity and then close itself with
                    // back().
                    for (Activity activity:mApplication.mActivityList){
                        if (!(activity instanceof FamilyAddTypePageActivity)){
                            activity.finish();
                        }

                    }
                    // Device data is cleared and the user logged out before the account screen
                    // starts, so the new screen never sees the old session.
                    mApplication.mBLDeviceManager.clearUserDevDate();
                    AppContents.getUserInfo().loginOut();
                    Intent intentMian = new Intent();
                    intentMian.setClass(FamilyAddTypePageActivity.this,AccountMainActivity.class);
                    startActivity(intentMian);
                    back();

                }
            });
        }else {
            setBackWhiteVisible();
        }
        mFamilyCreateLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent=new Intent();
                intent.setClass(FamilyAddTypePageActivity.this,FamilyCreateNameActivity.class);
                // Request code 10 pairs with the RESULT_OK branch in onActivityResult that closes
                // this screen.
                startActivityForResult(intent,10);
            }
        });

        mFamilyNearLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent=new Intent();
                intent.setClass(FamilyAddTypePageActivity.this,LocalFamilyListActivity.class);
                startActivity(intent);
            }
        });

        mFamilyScanLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent=new Intent();
                intent.setClass(FamilyAddTypePageActivity.this,CaptureCommActivity.class);
                // The isFamilyScan flag goes to the capture screen, and request code 5 routes its
                // result to the QR lookup.
                intent.putExtra("isFamilyScan",true);
                startActivityForResult(intent, 5);
            }
        });

        mInPutQrLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent=new Intent();
                intent.setClass(FamilyAddTypePageActivity.this, FamilyAddByQrActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on, so a cancelled scan or create does nothing. The lookup uses
        // execute(), which runs on AsyncTask's default serial executor rather than the application
        // executor used in FamilyAddByQrActivity.
        if (resultCode==RESULT_OK&&requestCode==5){
            String qrCode=data.getStringExtra("INTENT_CODE");
            new QueryFamilyQrTask().execute(qrCode);
        }else if (resultCode==RESULT_OK&&requestCode==10){
            // A family was created, so the chooser is no longer needed.
            back();
        }
    }

    @Override
    public void onBackPressed() {
        // Example in root mode: a press at 0 s shows the toast, a press at 0.6 s calls
        // mApplication.finish(), and a press at 1.2 s only shows the toast again because the timer
        // has already reset the flag.
        if (!mFromAddFamily) {
            if (mCanExit) {
                mApplication.finish();
            } else {
                mCanExit = true;
                // The toast is skipped while the activity is finishing.
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.double_click_exit, Toast.LENGTH_SHORT).show();
                }
                mExitTimer = new Timer();
                mExitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mCanExit = false;
                    }
                }, 1000);
            }
        }else {
            // When opened from the add-family flow, back behaves normally.
            super.onBackPressed();
        }
    }

    private class QueryFamilyQrTask extends AsyncTask<String,Void,QueryQrFamilyResult>{

        private BLProgressDialog blProgressDialog;
        private String mQrInfo;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog=BLProgressDialog.createDialog(FamilyAddTypePageActivity.this,null);
            blProgressDialog.show();
        }

        @Override
        protected QueryQrFamilyResult doInBackground(String... params) {

            // Same normalisation as in FamilyAddByQrActivity: the lower-cased code is both sent
            // and forwarded.
            mQrInfo=params[0].toLowerCase();
            QueryQrFamilyResult queryQrFamilyResult=null;
            RequestTimestampResult timestampResult=BLFamilyTimestampPresenter.getTimestamp(FamilyAddTypePageActivity.this);
            // A missing timestamp or one with an error returns null, and onPostExecute then does
            // nothing beyond dismissing the dialog.
            if (timestampResult!=null&&timestampResult.getError()==0){
                FamilyQrInfoParam addFamilyParam=new FamilyQrInfoParam();
                addFamilyParam.setUserid(AppContents.getUserInfo().getUserId());
                addFamilyParam.setQrcode(mQrInfo);

                String dataString= JSON.toJSONString(addFamilyParam);
                // The signature covers the exact JSON string that is encrypted below, followed by
                // the fixed string, the timestamp and the user id.
                UserHeadParam baseHeadParam=new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(dataString+"YOUR_API_SIGN_KEY"+timestampResult.getTimestamp()+AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                byte[] dataBytes=BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()),dataString);

                BLHttpPostAccessor httpPostAccessor=new BLHttpPostAccessor(FamilyAddTypePageActivity.this);
                queryQrFamilyResult=httpPostAccessor.execute(BLApiUrls.Family.REQUEST_QRCODE_FAMILY_INFO(),baseHeadParam,dataBytes, QueryQrFamilyResult.class);
            }
            return queryQrFamilyResult;
        }

        @Override
        protected void onPostExecute(QueryQrFamilyResult queryQrFamilyResult) {
            super.onPostExecute(queryQrFamilyResult);
            // The dialog closes whatever the outcome; on failure no message is shown.
            blProgressDialog.dismiss();
            if (queryQrFamilyResult!=null&&queryQrFamilyResult.getError()==0){
                Intent intent=new Intent();
                intent.setClass(FamilyAddTypePageActivity.this,FamilyShowQrInfoActivity.class);
                // The code travels under INTENT_ACTION here, whereas FamilyAddByQrActivity uses
                // INTENT_ID, so each receiving screen reads its own key.
                intent.putExtra("INTENT_ACTION",mQrInfo);
                intent.putExtra("INTENT_FAMILY",queryQrFamilyResult);
                startActivity(intent);
            }
        }
    }
}
