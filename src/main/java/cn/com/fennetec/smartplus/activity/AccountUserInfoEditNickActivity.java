/*
 * Edits the account nickname. The field is prefilled from the cached user info with the cursor at
 * the end. The Save button rejects empty input, and otherwise SaveNickNameTask sends the nickname
 * to the account service. On success the cached nickname is updated, the icon path is kept, and
 * the activity goes back so the profile screen refreshes on resume.
 */
package cn.com.fennetec.smartplus.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpErrCode;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class AccountUserInfoEditNickActivity extends TitleActivity{

	private InputTextView mNickNameTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_userinfo_edit_nick_layout);
		setTitle(R.string.str_account_nickname);
		setBackWhiteVisible();
		
		findView();
		setListener();	
		mNickNameTextView.setText(AppContents.getUserInfo().getUserNickName());
		mNickNameTextView.getEditText().setSelection(mNickNameTextView.getEditText().length());
		// Caps input at 50 characters. It is applied after prefilling, so a longer cached nickname
		// is not cut by this call.
		mNickNameTextView.setMaxLength(50);
	}

	private void findView(){		
		mNickNameTextView = (InputTextView) findViewById(R.id.nick_name_text);
	}	
	
	private void setListener() {
		setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.white), new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				String nickName = mNickNameTextView.getTextString();
				// TextUtils.isEmpty covers both null and "", so nothing is sent in either case.
				if (TextUtils.isEmpty(nickName)) {
					BLCommonUtils.toastShow(AccountUserInfoEditNickActivity.this, R.string.str_account_hint_nickname);
				} else {
					// execute() runs on AsyncTask's default serial executor, unlike the profile
					// screen's tasks, which use FULL_TASK_EXECUTOR.
					new SaveNickNameTask().execute(nickName);
				}
			}
		});
	}
	
	private class SaveNickNameTask extends AsyncTask<String, Void, BLBaseResult> {

		BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(AccountUserInfoEditNickActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLBaseResult doInBackground(String... params) {
			return BLLet.Account.modifyUserNickname(params[0]);
		}

		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null && result.getError() == 0) {
				// The nickname is read from the field again here rather than taken from the task
				// parameter.
				AppContents.getUserInfo().updateUserInfo(mNickNameTextView.getTextString(), AppContents.getUserInfo().getUserIconPath());
				back();
			} else if(result != null){
				// A non-zero error code is turned into a local message. A null result is reported
				// as a network error.
				BLCommonUtils.toastShow(AccountUserInfoEditNickActivity.this, BLHttpErrCode.getErrorMsg(AccountUserInfoEditNickActivity.this, result.getError()));
			} else{
				BLCommonUtils.toastShow(AccountUserInfoEditNickActivity.this, R.string.str_err_network);
			}
		}
	}
	
}
