/*
 * Pairs an RF switch through a remote-control device and then registers it as a family module on
 * the server and in the local database. The label of one button serves as the screen's state:
 * tapping "start pairing" runs TcConfigTask, which builds a learning frame for the intent's type
 * and sends it through the device, after which a dialog asks the user to confirm the result.
 * Confirming runs SaveTcModuleTask, which turns the frame objects kept by pairing into on/off
 * button codes, posts them encrypted and signed, then saves buttons and module locally and returns
 * to the home page. Because those frame objects are set only by pairing, saving can only follow a
 * pairing run.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.broadlink.broadlinkrfswitch.BLRFSwitch;
import cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitch1Code;
import cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitch3Code;
import cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitchLearningCode;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.WebActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.CtrlCentreModuleUpdateTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RMTcConfigActivity extends TitleActivity{
	/**
	 * Set by TcConfigTask for types 15, 16 and 17 respectively and read later by contentStr; the
	 * one matching mType must be filled before contentStr runs, or reading its fields fails.
	 */
	private BLRFTCSwitch1Code mBLRFTCSwitch1Code;
	private BLRFTCSwitchLearningCode mBLRFTCSwitch2Code;
	private BLRFTCSwitch3Code mBLRFTCSwitch3Code;
	/**
	 * Repeat count passed both when building the learning frame and when building every control
	 * code, so pairing and later control frames share it.
	 */
	private int mTCRepeatCount = 20;

	private Button mConfigBtn;

	private ImageView mTcPicView;
	private int mType;
	private ProductInfoResult.ProductDninfo mProductinfo;
	private BLRoomInfo mRoomInfo;
	private String mModueleName;
	private String[] mLineNames;
	private BLDeviceInfo mRmDevice;
	private BLFamilyInfo mBlFamilyInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rm_tc_config_layout);
		setBackWhiteVisible();
		// Taken from a static field of HomePageActivity, so this is shared state; SaveTcModuleTask
		// later writes the server's new version into this same object.
		mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
		
		// Type defaults to 0 when missing; only 15, 16 and 17 produce a pairing frame or any
		// buttons.
		mType = this.getIntent().getIntExtra("INTENT_TYPE", 0);
		mProductinfo = (ProductInfoResult.ProductDninfo) this.getIntent().getSerializableExtra("INTENT_OBJECT");
		mRoomInfo = (BLRoomInfo) this.getIntent().getSerializableExtra("INTENT_ROOM");
		mModueleName = this.getIntent().getStringExtra("INTENT_NAME");
		// Names for each switch line; type 15 reads index 0, type 16 indexes 0 and 1, type 17
		// indexes 0 to 2.
		mLineNames = this.getIntent().getStringArrayExtra("INTENT_ARRAY");
		mRmDevice = (BLDeviceInfo) this.getIntent().getSerializableExtra("INTENT_DEVICE");
		findView();

		setListener();

		initView();
	}

	private void findView()
	{
		mTcPicView = (ImageView) findViewById(R.id.dev_icon_view);
		mConfigBtn = (Button) findViewById(R.id.btn_submit);
	}

	private void setListener()
	{
		// The click handler branches on the button's current label, so every setText on mConfigBtn
		// elsewhere in the class moves this screen from one step to the next.
		mConfigBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v)
			{
				// Start label: begin sending the pairing frame in the background.
				if(mConfigBtn.getText().equals(getString(R.string.str_start_devices_pairing)))
				{
					new TcConfigTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				}
				else if(mConfigBtn.getText().equals(getString(R.string.str_home_configuration_failed)))
				{

					// Failed label: open the product's help page and wait for a result, which
					// onActivityResult uses to reset the flow.
					Intent intent = new Intent();
					intent.putExtra("INTENT_URL", mProductinfo.getCfgfailedurl());
					intent.putExtra("INTENT_TITLE", mProductinfo.getName());
					intent.setClass(RMTcConfigActivity.this, WebActivity.class);
					startActivityForResult(intent, 5);
				}
				else if(mConfigBtn.getText().equals(getString(R.string.str_devices_configure_successfully)))
				{
					// Success label: ask the confirmation question again instead of re-pairing.
					showTcComfigAlert();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK return, whatever the request code, puts the button back to the start label
		// so pairing can be retried.
		if(resultCode == RESULT_OK)
		{
			mConfigBtn.setText(R.string.str_start_devices_pairing);
		}
	}

	private void initView()
	{
		setTitle(getString(R.string.str_devices_configure_device, mProductinfo.getName()));

		// The config picture path from the product info is turned into a full icon URL before
		// loading it into the view.
		BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getConfigpic()), mTcPicView, null);
	}

	private class TcConfigTask extends AsyncTask<Void, Void, BLStdControlResult>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mConfigBtn.setText(R.string.str_devices_configuring);
			// Swiping back is turned off while the frame is being sent and turned back on in
			// onPostExecute.
			setSwipeBackEnable(false);
		}
		@Override
		protected BLStdControlResult doInBackground(Void... params)
		{

			int frequency;
			
			// The one listed pid selects 315; every other pid gets 433. contentStr repeats the
			// same choice, so both places must stay in step.
			if(mProductinfo.getPid().equals("0000000000000000000000005fea0000"))
			{
				frequency = 315;
			}
			else
			{
				frequency = 433;
			}
			
			BLRFSwitch rfBlrfSwitch = new BLRFSwitch();
			byte[] configCode = null;
			// Each type uses its own frame object from the library, and the object is kept in a
			// field because its code parts are needed again when the module is saved.
			if(mType == 15)
			{
				mBLRFTCSwitch1Code = rfBlrfSwitch.getBlrftcSwitch1Code(frequency, mTCRepeatCount);
				configCode = mBLRFTCSwitch1Code.RFFrame;
			}
			else if(mType == 16)
			{
				mBLRFTCSwitch2Code = rfBlrfSwitch.getBLRFTCSwtichLearningCode(frequency, mTCRepeatCount);
				configCode = mBLRFTCSwitch2Code.RFFrame;
			}
			else if(mType == 17)
			{
				mBLRFTCSwitch3Code = rfBlrfSwitch.getBlrftcSwitch3Code(frequency, mTCRepeatCount);
				configCode = mBLRFTCSwitch3Code.RFFrame;
			}
			
			if(null != configCode)
			{	     
				// The raw frame bytes go to the device as a hex string wrapped in a control
				// parameter.
				BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(BLCommonUtils.bytesToHexString(configCode));
				// send the pairing frame, up to three attempts
				for (int i=0; i<3; i++)
				{	 
					// Returns as soon as one attempt succeeds; after three failed attempts, or
					// when mType matched no type so configCode stayed null, the method returns
					// null.
					BLStdControlResult result = BLLet.Controller.dnaControl(mRmDevice.getDid(), null, controlJson);
					if(result != null && result.succeed())
					{
						return result;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(BLStdControlResult result)
		{
			super.onPostExecute(result);
			// Swipe back is restored before the finishing check, so it is turned on again even
			// when the screen is closing.
			setSwipeBackEnable(true);
			if(isFinishing())
			{
				return;
			}
			// The result is not checked here: the label moves to success and the user is asked to
			// confirm, and that answer decides whether the module is saved.
			mConfigBtn.setText(R.string.str_devices_configure_successfully);
			showTcComfigAlert();
		}

	}
	
	private void showTcComfigAlert()
	{
		// Yes starts saving the module; No puts the button back to the start label so pairing can
		// be run again.
		BLAlert.showDilog(this, R.string.str_common_hint, R.string.str_devices_tc_lights_shinning, R.string.str_common_yes, R.string.str_common_no, new BLAlert.DialogOnClickListener()
		{

			@Override
			public void onPositiveClick()
			{
				new SaveTcModuleTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			}
			@Override
			public void onNegativeClick()
			{
				mConfigBtn.setText(R.string.str_start_devices_pairing);
			}
		});
	}
	
	/**
	 * Builds the button list stored with the module: type 15 gives 2 buttons, type 16 gives 6 and
	 * type 17 gives 8, each with one hex control code derived from a pairing code part, the chosen
	 * frequency and mTCRepeatCount.
	 */
	private List<BLRmButtonInfo> contentStr()
	{
		int frequency;
		if(mProductinfo.getPid().equals("0000000000000000000000005fea0000"))
		{
			frequency = 315;
		}
		else
		{
			frequency = 433;
		}
			
		BLRFSwitch rfBlrfSwitch = new BLRFSwitch();
		BLRmButtonInfo btn;
		BLRmButtonCodeInfo btnCode;
		List<BLRmButtonInfo> btList = new ArrayList<BLRmButtonInfo>();
		if(mType == 15)
		{
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch1Code.firstON, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[0]);
			btn.setFunction("line_1_on");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch1Code.firstOFF, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[0]);
			btn.setFunction("line_1_off");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
		}
		else if(mType == 16)
		{
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch2Code.secondON, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[0]);
			btn.setFunction("line_1_on");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch2Code.secondOFF, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[0]);
			btn.setFunction("line_1_off");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch2Code.firstON, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[1]);
			btn.setFunction("line_2_on");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch2Code.firstOFF, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[1]);
			btn.setFunction("line_2_off");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch2Code.allON, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			// All-on and all-off buttons take localized names instead of line names.
			btn.setName(getString(R.string.str_audio_all_open));
			btn.setFunction("all_on");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch2Code.allOFF, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(getString(R.string.str_audio_all_close));
			btn.setFunction("all_off");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
		}
		
		else if(mType == 17)
		{
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(frequency == 315 ? mBLRFTCSwitch3Code.firstON : mBLRFTCSwitch3Code.threeON, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[0]);
			btn.setFunction("line_1_on");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(frequency == 315 ? mBLRFTCSwitch3Code.firstOFF : mBLRFTCSwitch3Code.threeOFF, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[0]);
			btn.setFunction("line_1_off");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch3Code.secondON, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[1]);
			btn.setFunction("line_2_on");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch3Code.secondOFF, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[1]);
			btn.setFunction("line_2_off");
			btn.getCodeList().add(btnCode);
			btList.add(btn);

			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(frequency == 315 ? mBLRFTCSwitch3Code.threeON : mBLRFTCSwitch3Code.firstON, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[2]);
			btn.setFunction("line_3_on");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(frequency == 315 ? mBLRFTCSwitch3Code.threeOFF : mBLRFTCSwitch3Code.firstOFF, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(mLineNames[2]);
			btn.setFunction("line_3_off");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch3Code.allON, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(getString(R.string.str_audio_all_open));
			btn.setFunction("all_on");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
			btnCode = new BLRmButtonCodeInfo();
			btnCode.setCode(BLCommonUtils.bytesToHexString(rfBlrfSwitch.getBLRFTCSwtichControlBytes(mBLRFTCSwitch3Code.allOFF, frequency, mTCRepeatCount)));
			btn = new BLRmButtonInfo();
			btn.setName(getString(R.string.str_audio_all_close));
			btn.setFunction("all_off");
			btn.getCodeList().add(btnCode);
			btList.add(btn);
			
		}
		
		return btList;
	}
	
	/**
	 * Sends the new module to the family server and, once the server accepts it, stores the module
	 * and its buttons locally under the module id the server returned.
	 */
	private class SaveTcModuleTask extends AsyncTask<Void, Void, CreateModuleResult>
	{
		private BLProgressDialog progressDialog;
		/**
		 * Filled in doInBackground and read again on the UI thread in onPostExecute, so the
		 * buttons saved locally are exactly the ones that were sent.
		 */
		private List<BLRmButtonInfo> mBtList;
		private ModuleInfo mModuleInfo;
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMTcConfigActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected CreateModuleResult doInBackground(Void... params)
		{
			CreateModuleResult result = null;
			// A fresh timestamp and key are required; without a result whose error is 0 nothing is
			// sent, null is returned and onPostExecute only closes the progress dialog.
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMTcConfigActivity.this);
			if(timestampResult != null && timestampResult.getError() == 0)
			{
				CreateModuleParam moduleParam = new CreateModuleParam();
				moduleParam.setUserid(AppContents.getUserInfo().getUserId());
				// The family's current version is sent along with the new module.
				moduleParam.setVersion(mBlFamilyInfo.getVersion());
				mModuleInfo = new ModuleInfo();
				mModuleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
				mModuleInfo.setModuletype(mType);
				mModuleInfo.setName(mModueleName);
				// Follow-device flag set to 1 and a fixed icon URL for this module type;
				// createMode copies both into the local record.
				mModuleInfo.setFollowdev(1);
				mModuleInfo.setIcon(BLApiUrls.Family.RM_TC());
				mModuleInfo.setRoomid(mRoomInfo.getRoomId());
				
				mBtList = contentStr();
				ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
				moduleContent.setDid(mRmDevice.getDid());	
				// The whole button list is stored on the server as one JSON string attached to the
				// device's did.
				moduleContent.setContent(JSON.toJSONString(mBtList));
				mModuleInfo.getModuledev().add(moduleContent);
				moduleParam.setModuleinfo(mModuleInfo);
				
				String json = JSON.toJSONString(moduleParam);
				// The JSON body is encrypted with the key returned by the timestamp request, so
				// the timestamp call and this step must use the same result.
				byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
				// request signature: MD5 of body, signing key, timestamp and user id
				UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_REQUEST_SIGN_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
				// Session, user id and family id go into the request header next to the timestamp
				// and signature.
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMTcConfigActivity.this);
				result = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(), mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, CreateModuleResult.class);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CreateModuleResult result)
		{
			super.onPostExecute(result);
			// Local changes happen only when the server reports error 0; on any other outcome the
			// user stays on this screen.
			if(result != null && result.getError() == 0)
			{
				// Storing the returned version keeps the shared family object in step with the
				// server before it is written to the database.
				mBlFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
				createOrUpdateBtn(result.getModuleid());
				BLModuleInfo blModuleInfo = createMode(mModuleInfo, result.getModuleid());
				// Starts a background refresh of the control centre modules, which does not wait
				// for the page change below.
				new CtrlCentreModuleUpdateTask(RMTcConfigActivity.this, getHelper()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			
				Intent intent = new Intent();
				intent.putExtra("INTENT_ROOM", mRoomInfo);
				intent.putExtra("INTENT_MODEL", blModuleInfo);
				// The home page gets the room, the new module and the class name of the switch
				// screen to open.
				intent.putExtra("INTENT_CLASS", RMTcSwitchActivity.class.getName());
				intent.setClass(RMTcConfigActivity.this, HomePageActivity.class);
				startActivity(intent);
				
				back();
			}
			// Closed whether or not the save succeeded.
			progressDialog.dismiss();
		}
		
		private void createOrUpdateBtn(String moduleId)
		{
			try
			{
				BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(getHelper());
				// Stores the sent buttons under the server's module id; a database error is only
				// printed, so the module record is still created afterwards.
				btnInfoDao.create(mBtList, moduleId);
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		
		/**
		 * Copies the fields of the sent ModuleInfo, plus the device did and the server module id,
		 * into a local record and creates or updates it. The object is built before the database
		 * call, so it is returned and passed to the home page even if saving throws.
		 */
		private BLModuleInfo createMode(ModuleInfo moduleInfo, String moduleId)
		{
			BLModuleInfo blModuleInfo = null;
			try
			{
				blModuleInfo = new BLModuleInfo();
				blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
				blModuleInfo.setDid(mRmDevice.getDid());
				blModuleInfo.setModuleId(moduleId);
				blModuleInfo.setName(moduleInfo.getName());
				blModuleInfo.setRoomId(moduleInfo.getRoomid());
				blModuleInfo.setType(moduleInfo.getModuletype());
				blModuleInfo.setFollowDev(moduleInfo.getFollowdev());
				blModuleInfo.setIconPath(moduleInfo.getIcon());
				BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
				blModuleInfoDao.createOrUpdate(blModuleInfo);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return blModuleInfo;
		}
	}
}
