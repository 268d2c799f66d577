/*
 * Shows the signed-in account's phone, email and password status, and routes taps to the screen
 * for editing each one. Every time the screen resumes, GetUserNameTask fetches the phone and email
 * through the SDK. The result is kept in mGetUserNameResult, and both the labels and the click
 * handlers read it. The click handlers also read the stored user's password flag from AppContents.
 * If the fetch returns one of three specific error codes, the user is logged out and sent to
 * AccountMainActivity in a fresh task.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserPhoneAndEmailResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class AccountInfoActivity extends TitleActivity {
     private RelativeLayout mPhoneLayout;
     private RelativeLayout mEmailLayout;
     private RelativeLayout mPWLayout;
     private TextView mPhoneNumView;
     private TextView mEmailView;
     private TextView mPWView;
     /**
      * Latest fetch result; it stays null until the first GetUserNameTask delivers. While it is
      * null, every click handler does nothing.
      */
     private BLGetUserPhoneAndEmailResult mGetUserNameResult;
     /**
      * Stops onResume from starting a second fetch while one is still running. It is set in
      * onResume and cleared in onPostExecute.
      */
     private boolean mGetingUserName = false;

     
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.account_info_layout);
          setTitle(R.string.str_settings_account_safety);
          
          setBackWhiteVisible();
          
          findView();
          setListener();
     }
     
     private void findView() {
          mPhoneLayout = (RelativeLayout) findViewById(R.id.phone_num_layout);
          mEmailLayout = (RelativeLayout) findViewById(R.id.email_address_layout);
          mPWLayout = (RelativeLayout) findViewById(R.id.pw_layout);
          mPhoneNumView = (TextView) findViewById(R.id.phone_num_tv);
          mEmailView = (TextView) findViewById(R.id.email_address_tv);
          mPWView = (TextView) findViewById(R.id.pw_flag);
     }
     
     private void setListener() {
          mPhoneLayout.setOnClickListener(new OnSingleClickListener() {

               @Override
               public void doOnClick(View v) {
                    // The phone screen opens only after a successful fetch (error 0). Before that,
                    // or after a failed fetch, the tap is ignored.
                    if (mGetUserNameResult != null && mGetUserNameResult.getError() == 0 ) {
                                   Intent intent = new Intent();
                                   intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                                   intent.setClass(AccountInfoActivity.this, AccountPhoneShowActivity.class);
                                   startActivity(intent);
                    }
               }
               
          });
          mEmailLayout.setOnClickListener(new OnSingleClickListener() {

               @Override
               public void doOnClick(View v) {
                    // A password flag of 1 blocks the email screen with a toast. This check comes
                    // before any look at the fetch result.
                    if (AppContents.getUserInfo().getPWDFlag() == 1) {
                         BLCommonUtils.toastShow(
                                 AccountInfoActivity.this, R.string.str_settings_safety_unpwd);
                    } else {
                         if (mGetUserNameResult != null && mGetUserNameResult.getError() == 0 ) {
                              Intent intent = new Intent();
                              intent.putExtra("INTENT_EMAIL", mGetUserNameResult.getEmail());
                              intent.setClass(AccountInfoActivity.this, AccountEmailShowActivity.class);
                              startActivity(intent);
                         }
                    }
               }
               
          });
          mPWLayout.setOnClickListener(new OnSingleClickListener() {

               @Override
               public void doOnClick(View v) {
                    // Unlike the other handlers, this needs only a non-null result, whatever its
                    // error code, plus a flag other than -1. With no phone it always opens the
                    // change screen. With a phone, a flag of 1 opens the reset screen carrying
                    // that phone, and any other flag opens the change screen.
                    if (mGetUserNameResult != null && AppContents.getUserInfo().getPWDFlag() != -1) {
                         if (mGetUserNameResult.getPhone() == null || mGetUserNameResult.getPhone().equals("")) {
                              Intent intent = new Intent();
                              intent.setClass(AccountInfoActivity.this,
                                         AccountPasswordChangeActivity.class);
                                   startActivity(intent);
                         } else {
                              if (AppContents.getUserInfo().getPWDFlag() == 1) {
                                    Intent intent = new Intent();
                                    intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                                    intent.setClass(AccountInfoActivity.this,
                                               AccountForgotPasswordResetActivity.class);
                                                            startActivity(intent);
                              } else {
                                   Intent intent = new Intent();
                                   intent.setClass(AccountInfoActivity.this,
                                              AccountPasswordChangeActivity.class);
                                   startActivity(intent);
                              }
                         }
                    }
               }
               
          });
     }
     
     @Override
     protected void onResume() {
          super.onResume();
          // onResume also runs when the user returns from a child screen, so the labels refresh
          // after an edit. A fetch already in flight is not duplicated.
          if (!mGetingUserName) {
               mGetingUserName = true;
               new GetUserNameTask().execute();
          }
     }
     
     private void initView() {
          // Fields are filled only on success. An empty phone or email leaves the text the layout
          // already holds.
          if (mGetUserNameResult != null && mGetUserNameResult.getError() == 0 ) {
               if ( !TextUtils.isEmpty( mGetUserNameResult.getPhone() )) {
                    mPhoneNumView.setText(mGetUserNameResult.getPhone());
               }
               if (!TextUtils.isEmpty( mGetUserNameResult.getEmail() )) {
                    mEmailView.setText( mGetUserNameResult.getEmail());
               }
               // A flag of -1 leaves the password label untouched. A flag of 1 shows
               // str_settings_safety_unsetting, and any other value clears the label.
               if (AppContents.getUserInfo().getPWDFlag() != -1) {
                    if (AppContents.getUserInfo().getPWDFlag() == 1) {
                         mPWView.setText(getString(R.string.str_settings_safety_unsetting));
                    } else {
                         mPWView.setText("");
                    }
               }
          }
     }
     
     private class GetUserNameTask extends AsyncTask<Void, Void, BLGetUserPhoneAndEmailResult> {

          @Override
          protected BLGetUserPhoneAndEmailResult doInBackground(Void... params) {
               // Runs off the main thread; the SDK call's return value goes straight to
               // onPostExecute.
               return BLLet.Account.getUserPhoneAndEmail();
          }

          @Override
          protected void onPostExecute(BLGetUserPhoneAndEmailResult result) {
               super.onPostExecute(result);
               // The activity may have been closed while the request ran, so UI work is skipped in
               // that case.
               if (isFinishing()) {
                    return;
               }
               // One of three error codes forces a logout. The steps are: toast the mapped
               // message, log out, clear HomePageActivity's family info, and start
               // AccountMainActivity. Code after this block still runs, so the result is stored
               // and initView is called even after finish().
               if(result != null&&(result.getError()==-1000||result.getError()==-1012||result.getError()==-1009)){
            	   BLCommonUtils.toastShow(AccountInfoActivity.this,BLHttpErrCode.getErrorMsg(AccountInfoActivity.this, result.getError()));
           		AppContents.getUserInfo().loginOut();
        		HomePageActivity.mBlFamilyInfo=null;
        		Intent intent=new Intent(AccountInfoActivity.this,AccountMainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// NEW_TASK together with CLEAR_TASK empties the existing task, so back cannot
				// return to this screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
            }
               // Cleared before the result is stored, so the next onResume may fetch again.
               mGetingUserName = false;
               mGetUserNameResult = result;
               initView();
          }
          
     }
     
}
