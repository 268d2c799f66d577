/*
 * First step of binding or changing the account phone number. The country is set either by typing
 * a dialling code, which searchCountry matches against the grouped country list, or by picking
 * from SelectCountryActivity. Both paths keep mCountryName and mCountryCode in step. The Next
 * button shows a confirmation dialog with the full number. GetVerifyCodeTask then asks the SDK to
 * send a verification code to that number with a "+" prefixed code. On success
 * AccountPhoneVerifyActivity opens with the country, the number and the forwarded password extra.
 * Leaving through back() asks for confirmation first.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import cn.com.fennetec.smartplus.view.CountryUtils;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountPhoneEditActivity extends TitleActivity {
    private TextView mCountryView;
    private EditText mCountryCodeView;
    private EditText mPhoneView;
    private RelativeLayout mSelectCountryView;
    private String mCountryName;
    /**
     * Starts at "86". It is written into the code field in onCreate, which triggers the text
     * watcher to resolve the country name.
     */
    private String mCountryCode = "86";
    /**
     * Each String[] holds the country name at index 0 and its dialling code at index 1, as
     * searchCountry and the watcher read them.
     */
    private HashMap<Character, ArrayList<String[]>> mCountryList;
    private TextView mPhoneHintView;

    /**
     * Number passed in by the caller. Null or empty selects the hint for binding a new number
     * rather than changing one.
     */
    private String mPhoneNum;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_phone_edit_layout);
        setTitle(R.string.str_settings_safety_phone_number);
        setBackWhiteVisible();
        
        mPhoneNum = getIntent().getStringExtra("INTENT_PHONE");

        initData();
        findView();
        setListener();
        // The code is set only after initData and setListener so the watcher fires and finds the
        // country. In the other order mCountryName would stay null, and Next would do nothing
        // until a country is picked.
        mCountryCodeView.setText(mCountryCode);
        initView();
    }

    private void initData() {
        mCountryList = CountryUtils.getGroupedCountryList(this);
    }

    private void findView() {
        mSelectCountryView = (RelativeLayout) findViewById(R.id.select_country);
        mPhoneHintView = (TextView) findViewById(R.id.phone_hint_view);
        mCountryView = (TextView) findViewById(R.id.country_view);
        mCountryCodeView = (EditText) findViewById(R.id.country_code_view);
        mPhoneView = (EditText) findViewById(R.id.phone_view);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_next, getResources().getColor(R.color.green),
                 new OnSingleClickListener() {

                 @Override
                 public void doOnClick( View v ) {
                          // The tap is ignored while no country is resolved, for example after an
                          // unmatched code nulls both fields.
                          if ( TextUtils.isEmpty(mCountryName)
                                   || TextUtils.isEmpty(mCountryCode)) {
                               return;
                          }
                          getVerifyCode();
                 }

        });
        mSelectCountryView.setOnClickListener( new OnSingleClickListener( ) {

                 @Override
                 public void doOnClick( View v ) {
                          Intent intent = new Intent();
                          intent.setClass(AccountPhoneEditActivity.this, SelectCountryActivity.class);
                          // Request code 1 is the one onActivityResult checks for.
                          startActivityForResult(intent, 1);
                 }

        });
        mCountryCodeView.addTextChangedListener(new TextWatcher() {

                 @Override
                 public void onTextChanged(CharSequence s, int start, int before, int count) {
                          // Runs on every edit. An empty field shows the prompt but keeps the last
                          // name and code, so the previous country stays in effect.
                          if (s.toString().length() == 0) {
                               mCountryView.setText(R.string.str_common_select_from_list);
                          } else {
                               // Matches the exact code string. Typing "8" with no exact match
                               // clears both fields and shows the invalid-code text. Continuing to
                               // "86" restores them.
                               String[] country = searchCountry(s.toString());
                               if (country == null) {
                                    mCountryName = null;
                                    mCountryCode = null;
                                    mCountryView.setText(R.string.str_account_err_invalid_country_code);
                                    return;
                               }
                               mCountryName = country[0];
                               mCountryCode = country[1];
                               mCountryView.setText(country[0]);
                          }
                 }

                 @Override
                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                 }

                 @Override
                 public void afterTextChanged(Editable s) {

                 }
        });
    }
    
    private void getVerifyCode() {
        // Declared final so the dialog callback passes this same number to the task. Only
        // emptiness is checked here.
        final String phoneNum = mPhoneView.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
             BLCommonUtils.toastShow(this, R.string.str_account_signup_phone_number);
        } else {
             // With code 86, for example, the message is formatted with "+86" and the typed
             // number.
             BLAlert.showDilog( AccountPhoneEditActivity.this, 
                                           getString(R.string.str_account_signup_confirm_phone_number),
                                           getString(R.string.str_account_signup_confirm_send_sms, ("+" + mCountryCode), phoneNum),
                                           getString(R.string.str_common_ok),
                                           getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                       @Override
                       public void onPositiveClick() {
                               super.onPositiveClick();
                               // The request starts only on OK; cancelling sends nothing.
                               new GetVerifyCodeTask().execute(phoneNum);
                       }
             });
        }
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if( RESULT_OK == resultCode ){
            if( 1 == requestCode ){
                 // The picker returns the name in INTENT_NAME and the code in INTENT_ID. Setting
                 // the code field also fires the watcher, which resolves the name again from the
                 // list.
                 mCountryName = intent.getStringExtra("INTENT_NAME");
                 mCountryCode = intent.getStringExtra("INTENT_ID");
                 mCountryView.setText(mCountryName);
                 mCountryCodeView.setText(mCountryCode);
            }
        }
    }

    /**
     * search country by code
     *
     * @param key
     */
    private String[] searchCountry(String key) {
        // Scans every group and returns the first entry whose code equals the key. It returns null
        // if the list is not loaded or nothing matches. The returned array is the list's own
        // element.
        if (mCountryList != null) {
            for (Map.Entry<Character, ArrayList<String[]>> ent : mCountryList
                     .entrySet()) {
                ArrayList<String[]> cl = ent.getValue();
                for (String[] ss : cl) {
                    if (ss[1].equals(key)) {
                        return ss;
                    }
                }
            }
        }
        return null;
        }
    
    private void initView() {
        if(TextUtils.isEmpty(mPhoneNum)){
             mPhoneHintView.setText(R.string.str_settings_safety_signin_use_phone_number_bounded_next);
        }else{
             mPhoneHintView.setText(getString(R.string.str_settings_safety_signin_number_modified, mPhoneNum));
        }
        
   }
    
    @Override
    protected void back(){
        showPasswordAlert();
    }
   
    private void showPasswordAlert(){
        BLAlert.showDilog(AccountPhoneEditActivity.this, null,
                                  getString(R.string.str_settings_safety_confirm_give_up_modify_phone_number),
                                  getString(R.string.str_common_sure),
                                  getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                          @Override
                          public void onPositiveClick() {
                               super.onPositiveClick();
                               finish();
                          }

        });
        
   }

    class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {
         BLProgressDialog blProgressDialog;

         @Override
         protected void onPreExecute() {
                super.onPreExecute();
                blProgressDialog = BLProgressDialog.createDialog(AccountPhoneEditActivity.this, null);
                blProgressDialog.show();
         }
         
        @Override
        protected BLBaseResult doInBackground(String... params) {
             // mCountryCode is read when the background work runs, not when the task was created.
             return BLLet.Account.sendModifyVCode(params[0], "+"+ mCountryCode);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
             super.onPostExecute(result);
             // Dismissed before branching, so every outcome closes the dialog.
             blProgressDialog.dismiss();
            if (result != null && result.getError() == 0 ) {
                    Intent intent = new Intent();
                       intent.setClass( AccountPhoneEditActivity.this, AccountPhoneVerifyActivity.class);
                       // The password extra is forwarded from the intent that started this screen.
                       // The phone is re-read from the field at completion time.
                       intent.putExtra("INTENT_PASSWORD",getIntent().getStringExtra("INTENT_PASSWORD"));
                       intent.putExtra("INTENT_NAME", mCountryName);
                       intent.putExtra("INTENT_CODE", mCountryCode);
                       intent.putExtra("INTENT_PHONE", mPhoneView.getText().toString());
                       startActivity(intent);
            }else if(result != null&&(result.getError()==-1000||result.getError()==-1012||result.getError()==-1009)){              
        			AppContents.getUserInfo().loginOut();
        			 HomePageActivity.mBlFamilyInfo = null;
        			Intent intent = new Intent(AccountPhoneEditActivity.this, AccountMainActivity.class);
     				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
     				startActivity(intent);
     				finish();
                    
            } else if ( result != null) {
                   BLCommonUtils.toastShow(AccountPhoneEditActivity.this, BLHttpErrCode.getErrorMsg(AccountPhoneEditActivity.this, result.getError()));
            } else {
                   BLCommonUtils.toastShow(AccountPhoneEditActivity.this, R.string.str_err_network);
            }
        }

    }

}
