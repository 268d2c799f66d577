/*
 * Changes the account password. The user enters the old password and the new one twice, and
 * checkInputMessage validates them locally. Only if every check passes does RestPasswordTask send
 * the old and new passwords to the SDK's modifyPassword while a progress dialog is shown. On
 * success the dialog shows a confirmation and the screen leaves through back() once the dialog is
 * dismissed. On failure the dialog is dismissed and a toast explains the error.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class AccountPasswordChangeActivity extends TitleActivity {
     private EditText mOldPasswordView;
     private EditText mNewPasswordView;
     private EditText mNewPasswordAgainView;
     
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.account_password_change_layout);
          setTitle(R.string.str_settings_safety_modify_password);
          setBackWhiteVisible();
          findView();
          setListener();
     }
     
     private void findView() {
          mOldPasswordView = (EditText) findViewById(R.id.old_password_view);
          mNewPasswordView = (EditText) findViewById(R.id.new_password_view);
          mNewPasswordAgainView = (EditText) findViewById(R.id.new_password_again_view);
     }
     
     private void setListener() {
          // The title bar's right-hand button submits the form.
          setRightButtonOnClickListener(R.string.str_common_next, getResources().getColor(R.color.green),
                   new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                         String oldPassword = mOldPasswordView.getText().toString();
                         String newPassword = mNewPasswordView.getText().toString();
                         String newPasswordAgain = mNewPasswordAgainView.getText().toString();
                         // Validation runs on the main thread before any network call. The task
                         // receives the old password at index 0 and the new one at index 1, which
                         // is the order doInBackground relies on.
                         if (!checkInputMessage(oldPassword, newPassword, newPasswordAgain)) {
                              return;
                         }
                         new RestPasswordTask().execute(oldPassword, newPassword);
                    }
                   });
     }
     
     /**
      * check input message
      * 
      * @param oldPassword
      * @param newPassword
      * @param newPasswordAgain
      * @return true or false
      */
     private boolean checkInputMessage(String oldPassword, String newPassword, String newPasswordAgain) {
          // Checks stop at the first failure, so only one toast appears. They run in this order:
          // old empty, new empty, new length, Chinese characters, repeat empty, mismatch. The old
          // password is only checked for being non-empty.
          if (TextUtils.isEmpty(oldPassword)) {
               BLCommonUtils.toastShow(this, R.string.str_input_old_password);
               return false;
          }
          if (TextUtils.isEmpty(newPassword)) {
               BLCommonUtils.toastShow(this, R.string.str_input_new_password);
               return false;
          }
          // Both bounds are inclusive, so 6 and 20 characters pass while 5 or 21 are rejected.
          if( newPassword.length() <6 || newPassword.length() > 20){
  			BLCommonUtils.toastShow(
  					this,
  					R.string.str_account_hint_password_length_from_six_to_twenty);
  			return false;
  		}
  	
  		if (BLCommonUtils.strContainCNChar(newPassword)) {
  			BLCommonUtils.toastShow(
  					this,
  					R.string.str_account_hint_no_chinese);
  			return false;
  		}

  		if (TextUtils.isEmpty(newPasswordAgain)) {
  			BLCommonUtils.toastShow(
  					this,
  					R.string.str_input_new_password_again);
  			return false;
  		}
          // The comparison is exact and case-sensitive, so "abc123" against "ABC123" is rejected.
          if (!newPassword.equals(newPasswordAgain)) {
               BLCommonUtils.toastShow(this, R.string.str_account_err_password_verify);
               return false;
          }
          return true;
     }
     
     private class RestPasswordTask extends AsyncTask<String, Void, BLBaseResult>{
          /**
           * Created in onPreExecute on the main thread before doInBackground runs, so it is
           * non-null by the time onPostExecute uses it.
           */
          private BLProgressDialog mBLProgressDialog;
          
          @Override
          protected void onPreExecute() {
               super.onPreExecute();
               // The dialog's text is str_account_signin.
               mBLProgressDialog = BLProgressDialog.createDialog(AccountPasswordChangeActivity.this,
                        R.string.str_account_signin);
               mBLProgressDialog.show();
          }

          @Override
          protected BLBaseResult doInBackground(String... params) {
               return BLLet.Account.modifyPassword(params[0], params[1]);
          }

          @Override
          protected void onPostExecute(BLBaseResult result) {
               super.onPostExecute(result);
               if (result != null && result.getError() == 0) {
                    // On success the same dialog stays up showing the success message and icon.
                    // The screen leaves only when that dialog is dismissed.
                    mBLProgressDialog.toastShow( getString(R.string.str_settings_safety_modify_password_success), R.drawable.icon_ok );
                    mBLProgressDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {

                         @Override
                         public void onDismiss(DialogInterface dialog) {
                              back();
                         }

                    });
               } else if (result != null ) { 
                    mBLProgressDialog.dismiss();
                    BLCommonUtils.toastShow( AccountPasswordChangeActivity.this, BLHttpErrCode.getErrorMsg( AccountPasswordChangeActivity.this, result.getError()));
               } else {
                    mBLProgressDialog.dismiss();
                    BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, R.string.str_err_network);
               }
          }
          
     }
}
