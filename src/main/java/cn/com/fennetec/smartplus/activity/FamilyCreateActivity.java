/*
 * Screen that creates a new family on the server from a name passed in the launching intent and an
 * address picked on a separate editor screen. The address result and the background task share
 * mBlFamilyInfo: the editor fills in the address and postcode, and the task adds the
 * server-assigned id, icon path and version. The save button runs CreatFamilyTask. It fetches a
 * timestamp and key, serializes the request to JSON, AES-encrypts it, signs it with an MD5 digest
 * and posts it with an optional icon file. On success the family is stored through the family
 * manager and the home page opens. createSceneList uses the same encrypt-and-sign scheme to post
 * four default scenes and save them locally.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostFileAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleListInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleListParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleListResult;
import cn.com.fennetec.smartplus.http.data.CreateModuleListResultInfo;
import cn.com.fennetec.smartplus.http.data.FamilyCreateParam;
import cn.com.fennetec.smartplus.http.data.FamilyCreateResult;
import cn.com.fennetec.smartplus.http.data.FilePostParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilyCreateActivity extends TitleActivity {

	/**
	 * Request code for the address editor opened from the address row; its result carries a
	 * postcode and an address, not a name.
	 */
	private static final int EDIT_FAMILY_NAME = 4;

	/**
	 * Request code whose result supplies mIconPath in onActivityResult.
	 */
	private static final int EDIT_FAMILY_ICON = 5;

	private TextView mFamilyAddressView;

	private LinearLayout mAddressLayout;

	/**
	 * Family record built up over the screen's life; it is also passed to the address editor so
	 * the editor can show the current value.
	 */
	private BLFamilyInfo mBlFamilyInfo;

	/**
	 * Becomes true once a returned address differs from the stored one, including the first
	 * address set.
	 */
	private boolean mAddressEdit = false;

	/**
	 * Icon file path; when non-null the file is attached to the create request as picture data.
	 */
	private String mIconPath;

	/**
	 * Name sent as the new family's name; null if the launching intent has no "INTENT_NAME" extra.
	 */
	private String mFamilyName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_map_layout);
		setTitle(R.string.str_settings_create_new_place);
		setBackWhiteVisible();
		mFamilyName = getIntent().getStringExtra("INTENT_NAME");
		findView();
		setListener();
		initLocation();
		mBlFamilyInfo = new BLFamilyInfo();
	}

	private void initLocation() {
	}

	private void findView() {
		mFamilyAddressView = (TextView) findViewById(R.id.family_address_view);
		mAddressLayout = (LinearLayout) findViewById(R.id.address_layout);
	}

	private void setListener() {
		setRightButtonOnClickListener(R.string.str_common_save, -1,
				new OnSingleClickListener() {
					@Override
					public void doOnClick(View v) {
						// Runs on the application's shared executor rather than AsyncTask's
						// default; the name becomes param[0] in doInBackground.
						new CreatFamilyTask().executeOnExecutor(
								EControlApplication.FULL_TASK_EXECUTOR,
								new String[] { mFamilyName });
					}
				});
		mAddressLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FamilyCreateActivity.this,
						FamilyAddressEditActivity.class);
				intent.putExtra("INTENT_FAMILY", mBlFamilyInfo);
				startActivityForResult(intent, EDIT_FAMILY_NAME);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == EDIT_FAMILY_NAME && resultCode == RESULT_OK) {
			String postCode = intent.getStringExtra("INTENT_ID");
			String address = intent.getStringExtra("INTENT_ADDRESS");
			// Example: stored address null and returned "X" marks it edited; stored "X" and
			// returned "X" leaves the flag as it was.
			if (mBlFamilyInfo.getAddress() == null
					|| !address.equals(mBlFamilyInfo.getAddress())) {
				mAddressEdit = true;
			}
			mBlFamilyInfo.setPostcode(postCode);
			mBlFamilyInfo.setAddress(address);
			// An empty address shows the "specify location" prompt instead of blank text.
			if (TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
				mFamilyAddressView
						.setText(R.string.str_settings_place_specify_location);
			} else {
				mFamilyAddressView.setText(mBlFamilyInfo.getAddress());
			}
		}
		if (requestCode == EDIT_FAMILY_ICON && resultCode == RESULT_OK) {
			mIconPath = intent.getStringExtra("INTENT_PHONE");
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds four scene modules with the family's id, the same fixed type and flag, and localized
	 * names. It posts them to the module-list endpoint with the family id in the header. Only on
	 * success does it save them locally, copy the reply's version into familyInfo and store the
	 * family again.
	 */
	private void createSceneList(BLFamilyInfo familyInfo,
			RequestTimestampResult timestampResult) {
		CreateModuleListParam createModuleListParam = new CreateModuleListParam();
		List<CreateModuleInfo> modulelist = new ArrayList<CreateModuleInfo>();
		// 回家
		CreateModuleInfo goHomeModuleInfoParam = new CreateModuleInfo();
		ModuleInfo goHomeModuleInfo = new ModuleInfo();
		goHomeModuleInfo.setFamilyid(familyInfo.getFamilyId());
		goHomeModuleInfo.setModuletype(5);
		goHomeModuleInfo
				.setName(getString(R.string.str_add_scene_go_home));
		goHomeModuleInfo.setFlag(2);
		goHomeModuleInfoParam.setModuleinfo(goHomeModuleInfo);
		modulelist.add(goHomeModuleInfoParam);
		// 离家
		CreateModuleInfo outHomeModuleInfoParam = new CreateModuleInfo();
		ModuleInfo outHomeModuleInfo = new ModuleInfo();
		outHomeModuleInfo.setFamilyid(familyInfo.getFamilyId());
		outHomeModuleInfo.setModuletype(5);
		outHomeModuleInfo.setName(getString(R.string.str_add_scene_away_home));
		outHomeModuleInfo.setFlag(2);
		outHomeModuleInfoParam.setModuleinfo(outHomeModuleInfo);
		modulelist.add(outHomeModuleInfoParam);
		// 起床
		CreateModuleInfo getUpModuleInfoParam = new CreateModuleInfo();
		ModuleInfo getUpModuleInfo = new ModuleInfo();
		getUpModuleInfo.setFamilyid(familyInfo.getFamilyId());
		getUpModuleInfo.setModuletype(5);
		getUpModuleInfo.setName(getString(R.string.str_add_scene_get_up));
		getUpModuleInfo.setFlag(2);
		getUpModuleInfoParam.setModuleinfo(getUpModuleInfo);
		modulelist.add(getUpModuleInfoParam);
		// 睡眠
		CreateModuleInfo sleepModuleInfoParam = new CreateModuleInfo();
		ModuleInfo sleepModuleInfo = new ModuleInfo();
		sleepModuleInfo.setFamilyid(familyInfo.getFamilyId());
		sleepModuleInfo.setModuletype(5);
		sleepModuleInfo.setName(getString(R.string.str_add_scene_sleep));
		sleepModuleInfo.setFlag(2);
		sleepModuleInfoParam.setModuleinfo(sleepModuleInfo);
		modulelist.add(sleepModuleInfoParam);
		createModuleListParam.setModulelist(modulelist);
		// The JSON string is produced once and used for both encryption and the signature, so the
		// signed text matches the sent payload.
		String createModuleListParamString = JSON.toJSONString(createModuleListParam);
		byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), createModuleListParamString);
		// Signature is the MD5 of JSON, salt, timestamp and user id concatenated in that order;
		// changing the order or any part changes the digest.
		UserHeadParam baseHeadParam = new UserHeadParam(
				timestampResult.getTimestamp(), BLEncryptUtils.MD5String(
						createModuleListParamString + "<SERVER_SALT>"
								+ timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
		baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
		baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
		baseHeadParam.setFamilyid(familyInfo.getFamilyId());
		FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(
				FamilyCreateActivity.this);
		CreateModuleListResult result = httpAccessor.execute(
				BLApiUrls.Family.ADD_MODULE_LIST(), familyInfo.getFamilyId(),
				baseHeadParam, loginBytes, CreateModuleListResult.class);
		// Success needs error 0 and non-null data; any other reply leaves the database and the
		// family version untouched.
		if (result != null && result.getError() == 0
				&& result.getData() != null) {
			saveCustomSceneToDB(createModuleListParam, result.getData());
			familyInfo.setVersion(result.getData().getVersion());
			mApplication.mBLFamilyManager.creatFamilyInfo(getHelper(),
					familyInfo);
		}

	}

	/**
	 * For each requested module, looks up the server module with the same name to get its id, then
	 * writes a local row built from the request's fields. If no name matches, the module id stays
	 * unset. A SQLException stops the loop and only prints the trace, so rows already written
	 * remain.
	 */
	private void saveCustomSceneToDB(CreateModuleListParam param,
			CreateModuleListResultInfo result) {
		if (result != null) {
			try {
				BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
				List<CreateModuleInfo> modulelist = param.getModulelist();
				for (CreateModuleInfo createInfo : modulelist) {
					ModuleInfo createModuleInfo = createInfo.getModuleinfo();
					BLModuleInfo moduleInfo = new BLModuleInfo();
					for (CreateModuleListInfo createModuleListInfo : result
							.getModulelist()) {
						if (createModuleListInfo.getName().equals(
								createModuleInfo.getName())) {
							moduleInfo.setModuleId(createModuleListInfo
									.getModuleid());
							// The first server entry with an equal name wins, so names within one
							// request must differ for ids to map correctly.
							break;
						}
					}
					moduleInfo.setFamilyId(createModuleInfo.getFamilyid());
					moduleInfo.setName(createModuleInfo.getName());
					moduleInfo.setType(createModuleInfo.getModuletype());
					moduleInfo.setIconPath(createModuleInfo.getIcon());
					// createOrUpdate inserts or overwrites the row rather than failing on an
					// existing one.
					moduleInfoDao.createOrUpdate(moduleInfo);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows a progress dialog, creates the family off the main thread and opens the home page when
	 * the server reports error 0.
	 */
	private class CreatFamilyTask extends
			AsyncTask<String, Void, FamilyCreateResult> {

		private BLProgressDialog blProgressDialog;

		private String familName;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(
					FamilyCreateActivity.this, null);
			blProgressDialog.show();
		}

		@Override
		protected FamilyCreateResult doInBackground(String... param) {
			// The timestamp reply provides the key and timestamp for encryption and signing; if it
			// is null or has a non-zero error, nothing is sent and null is returned.
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
					.getTimestamp(FamilyCreateActivity.this);
			FamilyCreateResult result = null;
			if (timestampResult != null && timestampResult.getError() == 0) {
				familName = param[0];
				FamilyCreateParam familyCreateParam = new FamilyCreateParam();
				// Address and postcode come from the editor result and are null if the user never
				// picked an address.
				familyCreateParam.setMailaddress(mBlFamilyInfo.getAddress());
				familyCreateParam.setName(familName);
				familyCreateParam.setPostcode(mBlFamilyInfo.getPostcode());
				familyCreateParam.setUserid(AppContents.getUserInfo()
						.getUserId());
				familyCreateParam
						.setFamilylimit(2);
				String familyCreateParamString = JSON.toJSONString(
						familyCreateParam);
				byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), familyCreateParamString);
				UserHeadParam baseHeadParam = new UserHeadParam(
						timestampResult.getTimestamp(), BLEncryptUtils
								.MD5String(familyCreateParamString
										+ "<SERVER_SALT>"
										+ timestampResult.getTimestamp()
										+ AppContents.getUserInfo()
												.getUserId()));
				baseHeadParam.setLoginsession(AppContents.getUserInfo()
						.getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());

				// The encrypted JSON travels as the text part, and the icon file is added only
				// when a path was set.
				FilePostParam postParam = new FilePostParam();
				postParam.setText(loginBytes);
				if (mIconPath != null) {
					postParam.setPicdata(new File(mIconPath));
				}
				BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(
						FamilyCreateActivity.this);
				result = httpAccessor.execute(
						BLApiUrls.Family.CREATE_FAMILY(), baseHeadParam,
						postParam, FamilyCreateResult.class);
				if (result != null && result.getError() == 0) {
					// Server-assigned values are written into the shared mBlFamilyInfo here,
					// before onPostExecute reads its id for navigation.
					mBlFamilyInfo.setFamilyId(result.getFamilyid());
					mBlFamilyInfo.setIconPath(result.getIconpath());
					mBlFamilyInfo.setVersion(result.getVersion());
					// The current user becomes admin; FamilyCreateNameActivity.existName relies on
					// admin id when checking duplicate names.
					mBlFamilyInfo.setAdminId(AppContents.getUserInfo()
							.getUserId());
					mBlFamilyInfo
							.setPermissions(2);
					mBlFamilyInfo.setName(familName);
					// Storing through the family manager before returning lets toHomePageActivity
					// find a non-empty family list.
					mApplication.mBLFamilyManager.creatFamilyInfo(getHelper(),
							mBlFamilyInfo);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(FamilyCreateResult result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the finishing check, so it is closed even when the
			// activity is going away.
			blProgressDialog.dismiss();
			if (isFinishing()) {
				return;
			}
			// A failed result shows no message; the user stays on this screen.
			if (result != null && result.getError() == 0) {
				toHomePageActivity();
			}
		}
	}

	private void toHomePageActivity() {
		// Navigation happens only when the manager holds at least one family; otherwise nothing
		// happens.
		if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
			Intent intent = new Intent();
			// The new family's id lets the home page open on it.
			intent.putExtra("INTENT_FAMILY_ID",
					mBlFamilyInfo.getFamilyId());
			intent.setClass(FamilyCreateActivity.this, HomePageActivity.class);
			startActivity(intent);
			// Called after startActivity, so the home page is launched before this screen's back
			// handling runs.
			back();
		}
	}
}
