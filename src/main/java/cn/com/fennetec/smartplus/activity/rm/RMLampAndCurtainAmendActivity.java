/*
 * An activity for re-learning the infrared codes of a remote module's "on", "off" and, for some
 * module types, "stop" buttons, and then saving them to the family server and the local database.
 * On create it loads the module's stored buttons, with their codes, into mBtnList. Each learn
 * button captures a code through RmStudyUtils and opens a test dialog, where SendStudyCodeTask
 * fires the code at the device. If the user confirms that the device reacted, the code is put into
 * mCodeMap under its function and the rows are repainted. Saving runs EditStbChannelTask, which
 * merges mCodeMap into mBtnList, uploads the list as the module's content and, on success,
 * rewrites the local button rows and closes the screen.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.common.rm.RmStudyUtils;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RMLampAndCurtainAmendActivity extends TitleActivity{

	/**
	 * Its version is sent with the edit and replaced by the server's version after a successful
	 * save; it is read from a static field of HomePageActivity, so that field must be set before
	 * this screen opens.
	 */
	private BLFamilyInfo mFamilyInfo;
	// 模块信息
	private BLModuleInfo mModuleInfo;
	// 设备信息
	private BLDeviceInfo mDeviceInfo;
	// 遥控学习代码
	private RmStudyUtils mRmStudyUtils;
	/**
	 * Codes learned and confirmed in this session only, keyed by "on", "off" or "stop"; confirming
	 * the same function again overwrites the earlier code, and an empty map makes save simply go
	 * back.
	 */
	private Map<String, String> mCodeMap = new HashMap<String, String>();
	
	/**
	 * The module's full button set, loaded once; updateBtnList edits and appends to it, and
	 * updateDBBtnList writes the whole list back.
	 */
	private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();
	
	private Button mOnStudyView;
	private Button mOffStudyView;
	private Button mStopView;
	
	private LinearLayout mOnLayout;
	private LinearLayout mOffLayout;
	private LinearLayout mStopLayout;
	
	private RelativeLayout mCurtainLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_lamp_and_curtain_edit_layout);
		setBackWhiteVisible();
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		// The module must arrive in the intent under "INTENT_MODEL", or getDid throws; the cached
		// device found by its did is the target for learning.
		mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
		mFamilyInfo = HomePageActivity.mBlFamilyInfo;
		mRmStudyUtils = RmStudyUtils.getInstance(this);
		setTitle(mModuleInfo.getName());
		findView();
		setListener();
		// Fills mBtnList before any save can merge new codes into it.
		queryBtnList();
		// Only module types 18 and 22 show the stop row, so other modules can learn only on and
		// off.
		if(mModuleInfo.getType() == 18 || mModuleInfo.getType() == 22){
			// 窗帘二次矫正显示停止按钮
			mCurtainLayout.setVisibility(View.VISIBLE);
		}else{
			mCurtainLayout.setVisibility(View.GONE);
		}
		// Needs the views from findView; mCodeMap is still empty here, so every row starts gray
		// with text chosen from the database.
		initView();
	}
	
	private void findView(){
		mOnStudyView = (Button) findViewById(R.id.btn_on_study);
		mOffStudyView = (Button) findViewById(R.id.btn_off_study);
		mStopView = (Button) findViewById(R.id.btn_stop_study);
		
		mOnLayout = (LinearLayout) findViewById(R.id.on_layout);
		mOffLayout = (LinearLayout) findViewById(R.id.off_layout);
		mStopLayout = (LinearLayout) findViewById(R.id.stop_layout);
		mCurtainLayout = (RelativeLayout) findViewById(R.id.curtain_layout);
	}
	
	private void setListener(){
		mOnStudyView.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				intoStudyRmBtn("on");
			}
		});
		
		mOffStudyView.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				intoStudyRmBtn("off");
			}
		});
		
		mStopView.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				intoStudyRmBtn("stop");
			}
		});
		
		// With no newly confirmed code there is nothing to upload, so save just closes the screen.
		setRightButtonOnClickListener(R.string.str_common_save,
				getResources().getColor(R.color.bl_green_nor_color),
				new OnSingleClickListener() {
					
					@Override
					public void doOnClick(View v) {
						if(!mCodeMap.isEmpty()){
							new EditStbChannelTask().execute();
						}else{
							back();
						}
					}
				});
	}
	
	/**
	 * Each click starts a fresh learning pass on the device, and the captured code is passed on
	 * together with the function it belongs to.
	 */
	private void intoStudyRmBtn(final String studyBtn) {
		mRmStudyUtils.studyIRCode(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
			@Override
			public void end(String irda) {
				testStduyCode(studyBtn, irda);
			}
		});
	}
	
	/**
	 * 测试学习代码
	 */
	private void testStduyCode(final String studyBtn, final String irDa) {
		// The learned code is not kept yet; it only reaches mCodeMap after the test in
		// SendStudyCodeTask and the user's confirmation.
		View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
		final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);
		final Button testBtn = (Button) view.findViewById(R.id.btn_test);
		testBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View arg0) {
				// The code travels as the task's single parameter on the application's shared
				// executor.
				new SendStudyCodeTask(alertDialog, testBtn,studyBtn)
				.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
			}
		});
	}
	
	/**
	 * A row turns green with a hook icon when mCodeMap holds a code for its function; otherwise it
	 * is gray with a refresh icon and reads "learn again" if the database already has a code, else
	 * the correction text. Example: with nothing learned yet and one stored "on" code, the on row
	 * is gray and reads "learn again".
	 */
	private void initView(){
		if(mCodeMap.containsKey("on")){
			mOnLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
			mOnStudyView.setText(R.string.str_devices_learn_successfully);
			mOnStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
		}else{
			mOnLayout.setBackgroundColor(getResources().getColor(R.color.gray));
			mOnStudyView.setText(queryBtnHasCodes("on")
					? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
			mOnStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
		}
		
		if(mCodeMap.containsKey("off")){
			mOffLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
			mOffStudyView.setText(R.string.str_devices_learn_successfully);
			mOffStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
		}else{
			mOffLayout.setBackgroundColor(getResources().getColor(R.color.gray));
			mOffStudyView.setText(queryBtnHasCodes("off")
					? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
			mOffStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
		}
		
		if(mCodeMap.containsKey("stop")){
			mStopLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
			mStopView.setText(R.string.str_devices_learn_successfully);
			mStopView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
		}else{
			mStopLayout.setBackgroundColor(getResources().getColor(R.color.gray));
			mStopView.setText(queryBtnHasCodes("stop")
					? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
			mStopView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
		}
	}
	
	/**
	 * Reads the database rather than mBtnList, so it reflects saved state; returns false for an
	 * empty function, no matching button, an empty code list or an SQL error, which is only
	 * logged.
	 */
	private boolean queryBtnHasCodes(String function){
		BLRmButtonInfoDao btnDao;
		BLRmButtonCodeInfoDao dao;
		BLRmButtonInfo btnInfo = null;
		boolean hasCode = false;
		try {
			btnDao = new BLRmButtonInfoDao(getHelper());
			dao = new BLRmButtonCodeInfoDao(getHelper());
			if(!TextUtils.isEmpty(function)){
				btnInfo = btnDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), function);
			}
			if(btnInfo != null){
				List<BLRmButtonCodeInfo> list = dao.queryCodeListbyBtnId(btnInfo.getButtonId());
				if(!list.isEmpty()){
					hasCode = true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return hasCode;
	}
	
	/**
	 * Deletes every button row of the module and recreates them from mBtnList, so the stored set
	 * matches the list exactly.
	 */
	private void updateDBBtnList(){
		BLRmButtonInfoDao btnDao;
		try {
			btnDao = new BLRmButtonInfoDao(getHelper());
			btnDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
			btnDao.create(mBtnList,mModuleInfo.getModuleId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For each function with a new code, finds its button in mBtnList or creates and appends one
	 * with a localized name, then replaces its code list with that single code, dropping older
	 * codes. Example: mCodeMap {"off": X} and a list holding only "on" gains an "off" button with
	 * code X, while "on" is untouched. Returns the whole list as JSON.
	 */
	private String updateBtnList(){
		BLRmButtonInfo	blRmButtonInfo;
		BLRmButtonCodeInfo btnCodeInfo;
		if(mCodeMap.containsKey("on")){
			blRmButtonInfo = queryBtnInfo("on");
			if(blRmButtonInfo == null){
				blRmButtonInfo = new BLRmButtonInfo();
				blRmButtonInfo.setName(getString(R.string.str_scene_batch_switch_open));
				blRmButtonInfo.setFunction("on");
				blRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
				mBtnList.add(blRmButtonInfo);
			}
			btnCodeInfo = new BLRmButtonCodeInfo();
			btnCodeInfo.setCode(mCodeMap.get("on"));
			blRmButtonInfo.getCodeList().clear();
			blRmButtonInfo.getCodeList().add(btnCodeInfo);
		}
		
		if(mCodeMap.containsKey("off")){
			blRmButtonInfo = queryBtnInfo("off");
			if(blRmButtonInfo == null){
				blRmButtonInfo = new BLRmButtonInfo();
				blRmButtonInfo.setName(getString(R.string.str_scene_batch_switch_close));
				blRmButtonInfo.setFunction("off");
				blRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
				mBtnList.add(blRmButtonInfo);
			}
			btnCodeInfo = new BLRmButtonCodeInfo();
			btnCodeInfo.setCode(mCodeMap.get("off"));
			blRmButtonInfo.getCodeList().clear();
			blRmButtonInfo.getCodeList().add(btnCodeInfo);
		}
		
		if(mCodeMap.containsKey("stop")){
			blRmButtonInfo = queryBtnInfo("stop");
			if(blRmButtonInfo == null){
				blRmButtonInfo = new BLRmButtonInfo();
				blRmButtonInfo.setName(getString(R.string.str_common_pause));
				blRmButtonInfo.setFunction("stop");
				blRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
				mBtnList.add(blRmButtonInfo);
			}
			btnCodeInfo = new BLRmButtonCodeInfo();
			btnCodeInfo.setCode(mCodeMap.get("stop"));
			blRmButtonInfo.getCodeList().clear();
			blRmButtonInfo.getCodeList().add(btnCodeInfo);
		}
		
		return JSON.toJSONString(mBtnList);
	}
	
	/**
	 * Linear search returning the first button whose function equals the argument, or null; info
	 * is reset on each miss so a non-matching last element is not returned.
	 */
	private BLRmButtonInfo queryBtnInfo(String funcation){
		BLRmButtonInfo info = null;
		for (Iterator iterator = mBtnList.iterator(); iterator.hasNext();) {
			info = (BLRmButtonInfo) iterator.next();
			if(info.getFunction().equals(funcation)){
				break;
			}
			info = null;
		}
		return info;
	}
	
	/**
	 * Appends to mBtnList rather than replacing it; it is called once, from onCreate.
	 */
	private void queryBtnList(){
		BLRmButtonInfoDao btnDao;
		try {
			btnDao = new BLRmButtonInfoDao(getHelper());
			mBtnList.addAll(btnDao.queryBtnlistWithCode(mModuleInfo.getModuleId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private class EditStbChannelTask extends AsyncTask<Void, Void, FamilyEditResult> {

		private BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			progressDialog = BLProgressDialog.createDialog(RMLampAndCurtainAmendActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected FamilyEditResult doInBackground(Void... params) {
			// The timestamp result supplies the key and timestamp used to encrypt and sign the
			// request; if it is null or reports an error, nothing is sent and the task returns
			// null.
			RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter
					.getTimestamp(RMLampAndCurtainAmendActivity.this);
			FamilyEditResult familyEditResult = null;
			if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
				CreateModuleParam param = new CreateModuleParam();
				param.setUserid(AppContents.getUserInfo().getUserId());
				// The family's current local version is sent with the edit.
				param.setVersion(mFamilyInfo.getVersion());
				ModuleInfo moduleParam = new ModuleInfo();
				moduleParam.setModuleid(mModuleInfo.getModuleId());
				moduleParam.setFamilyid(mFamilyInfo.getFamilyId());
				moduleParam.setModuletype(mModuleInfo.getType());
				moduleParam.setFollowdev(mModuleInfo.getFollowDev());
				moduleParam.setName(mModuleInfo.getName());
				moduleParam.setIcon(mModuleInfo.getIconPath());
				moduleParam.setRoomid(mModuleInfo.getRoomId());
				ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
				content.setDid(mModuleInfo.getDid());
				// Calling updateBtnList here changes mBtnList in the background, so the later
				// database write stores the merged list.
				content.setContent(updateBtnList());
				moduleParam.getModuledev().add(content);
				param.setModuleinfo(moduleParam);
				String data = JSON.toJSONString(param);
				// 对序列化后的请求参数字符串进行AES加密
				byte[] paramData = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), data);
				// 构造请求头
				UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(data + "YOUR_SIGN_SALT"
								+ requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
				headParam.setLoginsession(AppContents.getUserInfo().getSession());
				headParam.setUserid(AppContents.getUserInfo().getUserId());
				headParam.setFamilyid(mFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser httpPostAccesser = new FamilyHttpPostAccesser(RMLampAndCurtainAmendActivity.this);
				// Posts the encrypted body to the edit-module endpoint and parses the reply into
				// FamilyEditResult.
				familyEditResult = httpPostAccesser.execute(BLApiUrls.Family.EDIT_MODULE(),
						mFamilyInfo.getFamilyId(), headParam, paramData, FamilyEditResult.class);
			}
			return familyEditResult;
		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {

			super.onPostExecute(result);

			// No UI work is done once the activity is finishing.
			if (!isFinishing()) {
				progressDialog.dismiss();

				// Only on success are the server's version stored, the button rows rewritten and
				// the screen closed; otherwise the user stays, mCodeMap is kept and save can be
				// pressed again.
				if (result != null && result.getError() == 0) {
					mFamilyInfo.setVersion(result.getVersion());
					mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
					updateDBBtnList();
					back();
				}
			}
		}
	}
	
	/**
	 * 发送红外学习代码
	 */
	private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult>{
		
		private AlertDialog alertDialog;
		private Button testBtn;
		private String studyBtn;
		
		public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn,String btn){
			this.alertDialog = alertDialog;
			this.testBtn = testBtn;
			this.studyBtn = btn;
		}
		
		/**
		 * Holds the code sent in doInBackground so onPostExecute can store it under studyBtn.
		 */
		private String mIrDa;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			testBtn.setText(R.string.str_devices_testing);
		}

		@Override
		protected BLStdControlResult doInBackground(String... params) {
			mIrDa = params[0];
			BLStdControlResult result = null;
			BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(mIrDa);
			// Up to three send attempts, stopping at the first success; result is null only when
			// all three fail.
			for(int i=0; i<3; i++){
				// Targets the module's did rather than mDeviceInfo.
				result = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, controlParam);
				if(null != result && result.succeed()){
					break;
				}else{
					result = null;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final BLStdControlResult result) {
			super.onPostExecute(result);
			// The test dialog closes whatever the outcome; a null result means every attempt
			// failed and shows a network error toast.
			alertDialog.dismiss();
			if(null == result){
				BLCommonUtils.toastShow(RMLampAndCurtainAmendActivity.this,R.string.str_err_network);
			}else {
				if (result.succeed()) {
					BLAlert.showDilog(RMLampAndCurtainAmendActivity.this, null, getString(R.string.str_devices_button_any_reaction),
							getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {

								@Override
								public void onPositiveClick() {
									super.onPositiveClick();
									// "Yes" accepts the code for this function and repaints the
									// rows, while "No" restarts learning for the same function
									// with a fresh capture and test.
									mCodeMap.put(studyBtn, mIrDa);
									initView();
								}

								@Override
								public void onNegativeClick() {
									super.onNegativeClick();
									intoStudyRmBtn(studyBtn);
								}
							});
				}
			}
		}
		
	}

}
