/*
 * Shows a family found by scanning a QR code and lets the user join it. onCreate takes the raw QR
 * string and the family result that was already queried from the intent extras. initView fills in
 * the family name and icon, and onResume fetches the creator's nickname in the background. Tapping
 * the family row runs JoinFamilyInfoTask: it fetches a server timestamp and key, posts a signed
 * and AES-encrypted join request, then downloads the joined family's data and stores it locally.
 * On success a toast dialog is shown, and dismissing it opens the home page for the new family.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FamilyDataInfo;
import cn.com.fennetec.smartplus.http.data.FamilyQrInfoParam;
import cn.com.fennetec.smartplus.http.data.FamilyQrJoinResult;
import cn.com.fennetec.smartplus.http.data.QueryFamilyInfoParam;
import cn.com.fennetec.smartplus.http.data.QueryQrFamilyResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class FamilyShowQrInfoActivity extends TitleActivity {
	private LinearLayout mFamilyLayout;

	private ImageView mFamilyIconView;
	private TextView mFamilyNameView;
	private TextView mFamilyAdimNickView;

	private String mQrInfoString;
	private QueryQrFamilyResult mQrFamilyResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_show_qr_info_layout);
		setTitle(R.string.str_settings_place_data);
		setBackWhiteVisible();
		// Raw QR code content, sent unchanged as the qrcode field of the join request.
		mQrInfoString = getIntent().getStringExtra("INTENT_ACTION");
		// May be null, in which case initView leaves the name and icon as the layout defines them.
		mQrFamilyResult = (QueryQrFamilyResult) getIntent().getSerializableExtra("INTENT_FAMILY");
		findView();
		setListener();
		initView();
	}

	private void findView() {
		mFamilyLayout = (LinearLayout) findViewById(R.id.family_layout);
		mFamilyIconView = (ImageView) findViewById(R.id.fiamily_icon_view);
		mFamilyNameView = (TextView) findViewById(R.id.fiamily_name_view);
		mFamilyAdimNickView = (TextView) findViewById(R.id.fiamily_admin_view);
	}

	private void setListener() {
		mFamilyLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// The raw QR string becomes params[0]. The join runs on the application's shared
				// executor so the network and database work stays off the main thread.
				new JoinFamilyInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mQrInfoString);
			}
		});
	}

	private void initView() {
		if (mQrFamilyResult != null) {
			mFamilyNameView.setText(mQrFamilyResult.getFamilyname());
			BLImageLoaderUtils.getInstence(this).displayImage(mQrFamilyResult.getIcon(), mFamilyIconView, null);
		}
	}

	private void toHomePageActivity(String familyId) {
		// Navigation only happens when at least one family is stored locally. With an empty list
		// nothing happens and this screen stays open.
		if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_FAMILY_ID", familyId);
			intent.setClass(this, HomePageActivity.class);
			startActivity(intent);
			back();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The creator lookup only runs when the local family list isn't empty; otherwise the admin
		// line keeps its layout text.
		if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
			ArrayList<String> requserid = new ArrayList<String>();
			// getUserInfo takes a list of user ids. Here the list holds only the family creator,
			// so only element 0 of the reply is read.
			requserid.add(mQrFamilyResult.getCreateuser());
			new GetUserInfoListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, requserid);
		}
	}

	class GetUserInfoListTask extends AsyncTask<ArrayList<String>, Void, BLGetUserInfoResult> {

		@Override
		protected BLGetUserInfoResult doInBackground(ArrayList<String>... params) {
			return BLLet.Account.getUserInfo(params[0]);
		}

		@Override
		protected void onPostExecute(BLGetUserInfoResult result) {
			super.onPostExecute(result);
			// The label is left untouched if the activity is finishing, the call failed with a
			// non-zero error, or no users came back.
			if (!isFinishing() && result != null && result.getError() == 0 && result.getInfo() != null
					&& !result.getInfo().isEmpty()) {
				mFamilyAdimNickView.setText(
						getString(R.string.str_settings_place_creator, result.getInfo().get(0).getNickname()));
			}
		}
	}

	/**
	 * Returns the join result only when both the join call and the follow-up family download
	 * succeed. Any failure yields null or a non-zero error, and onPostExecute then just closes the
	 * progress dialog.
	 */
	class JoinFamilyInfoTask extends AsyncTask<String, Void, FamilyQrJoinResult> {
		private BLProgressDialog blProgressDialog;
		/**
		 * Written in doInBackground and read later by the dismiss listener in onPostExecute.
		 */
		private String mFamilyId;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(FamilyShowQrInfoActivity.this, null);
			blProgressDialog.show();
		}

		@Override
		protected FamilyQrJoinResult doInBackground(String... params) {
			// The timestamp and its key are needed for both the signature and the body encryption.
			// Without a successful reply nothing is sent and the task returns null.
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilyShowQrInfoActivity.this);

			if (timestampResult != null && timestampResult.getError() == 0) {

				FamilyQrInfoParam addFamilyParam = new FamilyQrInfoParam();
				addFamilyParam.setUserid(AppContents.getUserInfo().getUserId());
				addFamilyParam.setQrcode(params[0]);
				String json = JSON.toJSONString(addFamilyParam);
				// The header signature is the MD5 of four parts joined in this order: the JSON
				// body, a fixed string, the timestamp and the user id. Changing the order or the
				// JSON serialization changes the signature.
				UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(json + "MD5_SALT_PLACEHOLDER" + timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				// The body is the same JSON string, AES-encrypted with the key bytes parsed from
				// the timestamp reply. It must be exactly the string signed above.
				byte[] bodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()), json);

				BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(FamilyShowQrInfoActivity.this);

				FamilyQrJoinResult result = postAccessor.execute(BLApiUrls.Family.FAMILY_JOIN_BY_QR(), baseHeadParam, bodyBytes,
						FamilyQrJoinResult.class);

				if (result != null && result.getError() == 0) {
					mFamilyId = result.getFamilyid();
					QueryFamilyInfoParam familyInfoParam = new QueryFamilyInfoParam();
					familyInfoParam.setUserid(AppContents.getUserInfo().getUserId());
					// The query asks for just the newly joined family.
					familyInfoParam.getFamilyid().add(result.getFamilyid());
					List<FamilyDataInfo> dateList = mApplication.mBLFamilyManager.loadCloudFamilyData(familyInfoParam);
					if (dateList != null) {
						mApplication.mBLFamilyManager.createOrUpdateFamilyDate(getHelper(), dateList);
					} else {
						// If the family data can't be downloaded, result is nulled so the UI
						// reports failure even though the join call itself succeeded.
						result = null;
					}
				}
				return result;
			}
			return null;
		}

		@Override
		protected void onPostExecute(FamilyQrJoinResult result) {
			super.onPostExecute(result);

			if (result != null && result.getError() == 0) {
				// On success the progress dialog turns into a success toast. Navigation to the
				// home page waits until that dialog is dismissed.
				blProgressDialog.toastShow(getString(R.string.str_settings_enter_place_successfully), R.drawable.icon_ok);

				blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						toHomePageActivity(mFamilyId);
					}
				});
			} else {

				// On failure the dialog is simply closed with no message, and the user can tap the
				// row again.
				blProgressDialog.dismiss();
			}

		}

	}

}
