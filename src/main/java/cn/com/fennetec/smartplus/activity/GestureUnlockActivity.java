/*
 * Lock screen that checks a drawn gesture before entering the app. Each drawing is hashed with
 * SHA1 and compared with the stored gesture hash. On a match, the family manager is initialised
 * for the current user. If local family data exists the home page opens directly; otherwise
 * CheckCloudDataTask reconciles with the cloud and then picks the home page or the welcome page.
 * The forgot-password button opens the account screen instead.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.data.MyFamilyVersionInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.NinePointLineView;
import cn.com.fennetec.smartplus.view.NinePointView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.List;

public class GestureUnlockActivity extends BaseActivity {

	private NinePointView mShowNineView;

	private NinePointLineView mGerstureView;

	private Button mForgetPasswordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_unlock_layout);
		findView();
		setListener();
		setSwipeBackEnable(false);
	}

	private void findView() {

		mShowNineView = (NinePointView) findViewById(R.id.small_nine_view);
		mGerstureView = (NinePointLineView) findViewById(R.id.password_lock);
		mForgetPasswordButton = (Button) findViewById(R.id.btn_forget_password);
	}

	private void setListener() {
		mGerstureView.setOnEndDrawListener(new NinePointLineView.OnEndDrawListener() {

			@Override
			public void drawEnd(String passWord) {
				// The drawing is mirrored on the small grid before it is checked.
				mShowNineView.setNineValue(passWord);
				checkPassword(passWord);
			}
		});

		mForgetPasswordButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_ACTION", true);
				intent.setClass(GestureUnlockActivity.this, AccountMainActivity.class);
				startActivity(intent);
				back();
			}
		});
	}

	private void checkPassword(String passWord) {
		if (BLEncryptUtils.SHA1(passWord).equals(AppContents.getSettingInfo().getGesturePassword())) {
			Intent intent = new Intent();
			// init must run before hasLocalFamilyData so the manager looks at data for the
			// logged-in user.
			mApplication.mBLFamilyManager.init(getHelper(), AppContents.getUserInfo().getUserId());
			if (mApplication.mBLFamilyManager.hasLocalFamilyData()) {
				intent.putExtra("INTENT_ACTION", true);
				intent.setClass(this, HomePageActivity.class);
				startActivity(intent);
				back();
			} else {

				new CheckCloudDataTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			}

		} else {
			BLAlert.showDilog(this, null, getString(R.string.str_settings_enter_err_original_gesture_password),
					getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {
						@Override
						public void onNegativeClick() {
							super.onNegativeClick();
							mShowNineView.clearView();
						}
					});
		}
	}

	class CheckCloudDataTask extends AsyncTask<Void, Void, Boolean> {
		BLProgressDialog blProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(GestureUnlockActivity.this, null);
			blProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Three outcomes: null means the cloud list couldn't be fetched, false means there are
			// no families (welcome page), and true means checkoutCloudData reported usable data
			// (home page).
			Boolean checkResult = null;
			List<MyFamilyVersionInfo> cloudList = mApplication.mBLFamilyManager.getCloudUserFamilyVersionSync();
			if (cloudList != null) {
				if (cloudList.isEmpty()) {
					// 以云端为准，云上没有数据，删除本地全部家庭关系
					mApplication.mBLFamilyManager.deleteAllFamilyUserFamilyRelation(getHelper());
					checkResult = false;
				} else {
					// The flag returned here alone decides between the home page and the welcome
					// page.
					checkResult = mApplication.mBLFamilyManager.checkoutCloudData(getHelper(), cloudList);
				}
			}

			return checkResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			blProgressDialog.dismiss();

			// A failed cloud query keeps the user on the lock screen and shows a network toast.
			if (result == null) {

				BLCommonUtils.toastShow(GestureUnlockActivity.this, R.string.str_err_network);
			} else {
				Intent intent = new Intent();
				if (result) {
					intent.setClass(GestureUnlockActivity.this, HomePageActivity.class);
				} else {
					intent.setClass(GestureUnlockActivity.this, WelcomeHomePageActivity.class);
				}

				startActivity(intent);
				// The lock screen is finished after the next screen starts, so pressing back there
				// doesn't return here.
				finish();
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Pressing back on the lock screen also calls mApplication.finish(), rather than only
		// closing this activity.
		super.onBackPressed();
		mApplication.finish();
	}

}
