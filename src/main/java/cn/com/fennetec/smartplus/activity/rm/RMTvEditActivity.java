/*
 * Lists the remote buttons of a TV module and lets the user learn a new infrared code for any of
 * them through the bound device. The list holds a fixed set of built-in buttons followed by the
 * module's custom buttons read from the local database. Each learned code is sent once through the
 * device as a test, and it is recorded in mModifyCodeMap only after the user confirms the TV
 * reacted. Saving merges these codes with the stored ones and sends the whole button list to the
 * family service in an encrypted, signed request. On success it uploads the learned built-in
 * codes, rewrites the local button tables and leaves the screen.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.common.rm.RmStudyUtils;
import cn.com.fennetec.smartplus.data.BLRMConstants;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMTvEditActivity extends TitleActivity{

	private ListView mBtnListView;
	private BtnAmendAdapter mBtnAmendAdapter;
	/**
	 * Same object as the home page's family info, so the version written back after a successful
	 * save is visible there as well.
	 */
	private BLFamilyInfo mBlFamilyInfo;
	private BLModuleInfo mModuleInfo;
	private BLDeviceInfo mDeviceInfo;
	/**
	 * Buttons confirmed during this visit, mapped to their learned code as a hex string. Learning
	 * a button again replaces its entry only when HashMap treats the button objects as the same
	 * key. An empty map makes Save simply leave the screen.
	 */
	private HashMap<BLRmButtonInfo , String> mModifyCodeMap = new HashMap<BLRmButtonInfo, String>();
	/**
	 * Adapter data: the built-in buttons in the order init adds them, then the custom buttons from
	 * the database. It is filled once and never reordered, which keeps the adapter's per-position
	 * cache valid.
	 */
	private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();
	private RmStudyUtils mRmStudyUtils;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_layout);
		setBodyImageResource(R.drawable.rm_black_temp_bg);
		setBackWhiteVisible();
		// Read before anything else, because the save task reads this family's id and version.
		mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
		// The module comes from the launching intent. Its did selects the cached device used for
		// learning, for test sends and in the save request, so the module must be bound to a
		// device in the cache.
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
		mRmStudyUtils = RmStudyUtils.getInstance(this);
		// The order matters: the list view must be found before init attaches the adapter to it.
		findView();
		setListener();
		init();
	}
	
	private void findView(){
		mBtnListView = (ListView) findViewById(R.id.listview);
	}
	
	private void setListener(){
		setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white),new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// Nothing was learned, so there is nothing to send and the screen just closes.
				if (mModifyCodeMap.isEmpty()) {
					back();
				}else {
					// The save runs off the UI thread because it makes database and network calls.
					new SaveModifyCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				}
			}
		});
	}
	
	private void init(){
		// With the divider removed, the 1-pixel height only adds a gap between rows.
		mBtnListView.setDivider(null);
		mBtnListView.setDividerHeight(1);
		
		// Each built-in button carries only a function key and a display name derived from it; it
		// has no button id or module id. Later lookups therefore match built-ins by function,
		// never by id.
		BLRmButtonInfo pwrBtnInfo = new BLRmButtonInfo();
		pwrBtnInfo.setFunction("power");
		pwrBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, pwrBtnInfo.getFunction()));
		mBtnList.add(pwrBtnInfo);
		
		BLRmButtonInfo channelUpBtnInfo = new BLRmButtonInfo();
		channelUpBtnInfo.setFunction("channel_up");
		channelUpBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, channelUpBtnInfo.getFunction()));
		mBtnList.add(channelUpBtnInfo);
		
		BLRmButtonInfo channelDownBtnInfo = new BLRmButtonInfo();
		channelDownBtnInfo.setFunction("channel_down");
		channelDownBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, channelDownBtnInfo.getFunction()));
		mBtnList.add(channelDownBtnInfo);
		
		BLRmButtonInfo volumeUpBtnInfo = new BLRmButtonInfo();
		volumeUpBtnInfo.setFunction("volume_up");
		volumeUpBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, volumeUpBtnInfo.getFunction()));
		mBtnList.add(volumeUpBtnInfo);

		BLRmButtonInfo volumeDownBtnInfo = new BLRmButtonInfo();
		volumeDownBtnInfo.setFunction("volume_down");
		volumeDownBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, volumeDownBtnInfo.getFunction()));
		mBtnList.add(volumeDownBtnInfo);
		
		BLRmButtonInfo muteBtnInfo = new BLRmButtonInfo();
		muteBtnInfo.setFunction("mute");
		muteBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, muteBtnInfo.getFunction()));
		mBtnList.add(muteBtnInfo);
		
		BLRmButtonInfo okBtnInfo = new BLRmButtonInfo();
		okBtnInfo.setFunction("ok");
		okBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, okBtnInfo.getFunction()));
		mBtnList.add(okBtnInfo);
		
		BLRmButtonInfo upBtnInfo = new BLRmButtonInfo();
		upBtnInfo.setFunction("up");
		upBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, upBtnInfo.getFunction()));
		mBtnList.add(upBtnInfo);
		
		BLRmButtonInfo downBtnInfo = new BLRmButtonInfo();
		downBtnInfo.setFunction("down");
		downBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, downBtnInfo.getFunction()));
		mBtnList.add(downBtnInfo);
		
		BLRmButtonInfo leftBtnInfo = new BLRmButtonInfo();
		leftBtnInfo.setFunction("left");
		leftBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, leftBtnInfo.getFunction()));
		mBtnList.add(leftBtnInfo);
		
		BLRmButtonInfo rightBtnInfo = new BLRmButtonInfo();
		rightBtnInfo.setFunction("right");
		rightBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, rightBtnInfo.getFunction()));
		mBtnList.add(rightBtnInfo);
		
		BLRmButtonInfo avtvBtnInfo = new BLRmButtonInfo();
		avtvBtnInfo.setFunction("tv_av");
		avtvBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, avtvBtnInfo.getFunction()));
		mBtnList.add(avtvBtnInfo);
		
		BLRmButtonInfo returnBtnInfo = new BLRmButtonInfo();
		returnBtnInfo.setFunction("exit");
		returnBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, returnBtnInfo.getFunction()));
		mBtnList.add(returnBtnInfo);
		
		BLRmButtonInfo btn0Info = new BLRmButtonInfo();
		btn0Info.setFunction("0");
		btn0Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn0Info.getFunction()));
		mBtnList.add(btn0Info);
		
		BLRmButtonInfo btn1Info = new BLRmButtonInfo();
		btn1Info.setFunction("1");
		btn1Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn1Info.getFunction()));
		mBtnList.add(btn1Info);
		
		BLRmButtonInfo btn2Info = new BLRmButtonInfo();
		btn2Info.setFunction("2");
		btn2Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn2Info.getFunction()));
		mBtnList.add(btn2Info);
		
		BLRmButtonInfo btn3Info = new BLRmButtonInfo();
		btn3Info.setFunction("3");
		btn3Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn3Info.getFunction()));
		mBtnList.add(btn3Info);
		
		BLRmButtonInfo btn4Info = new BLRmButtonInfo();
		btn4Info.setFunction("4");
		btn4Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn4Info.getFunction()));
		mBtnList.add(btn4Info);
		
		BLRmButtonInfo btn5Info = new BLRmButtonInfo();
		btn5Info.setFunction("5");
		btn5Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn5Info.getFunction()));
		mBtnList.add(btn5Info);
		
		BLRmButtonInfo btn6Info = new BLRmButtonInfo();
		btn6Info.setFunction("6");
		btn6Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn6Info.getFunction()));
		mBtnList.add(btn6Info);
		
		BLRmButtonInfo btn7Info = new BLRmButtonInfo();
		btn7Info.setFunction("7");
		btn7Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn7Info.getFunction()));
		mBtnList.add(btn7Info);
		
		BLRmButtonInfo btn8Info = new BLRmButtonInfo();
		btn8Info.setFunction("8");
		btn8Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn8Info.getFunction()));
		mBtnList.add(btn8Info);
		
		BLRmButtonInfo btn9Info = new BLRmButtonInfo();
		btn9Info.setFunction("9");
		btn9Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn9Info.getFunction()));
		mBtnList.add(btn9Info);
		
		BLRmButtonInfo playbackBtnInfo = new BLRmButtonInfo();
		playbackBtnInfo.setFunction("playback");
		playbackBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, playbackBtnInfo.getFunction()));
		mBtnList.add(playbackBtnInfo);
		
		BLRmButtonInfo lenghtBtnInfo = new BLRmButtonInfo();
		lenghtBtnInfo.setFunction("dot");
		lenghtBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, lenghtBtnInfo.getFunction()));
		mBtnList.add(lenghtBtnInfo);
		
		BLRmButtonInfo fastBackBtnInfo = new BLRmButtonInfo();
		fastBackBtnInfo.setFunction("fast_backward");
		fastBackBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, fastBackBtnInfo.getFunction()));
		mBtnList.add(fastBackBtnInfo);
		
		BLRmButtonInfo fastFastForwardBtnInfo = new BLRmButtonInfo();
		fastFastForwardBtnInfo.setFunction("fast_forward");
		fastFastForwardBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, fastFastForwardBtnInfo.getFunction()));
		mBtnList.add(fastFastForwardBtnInfo);
		
		BLRmButtonInfo playBtnInfo = new BLRmButtonInfo();
		playBtnInfo.setFunction("play");
		playBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, playBtnInfo.getFunction()));
		mBtnList.add(playBtnInfo);
		
		BLRmButtonInfo nextBtnInfo = new BLRmButtonInfo();
		nextBtnInfo.setFunction("next");
		nextBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, nextBtnInfo.getFunction()));
		mBtnList.add(nextBtnInfo);
		
		BLRmButtonInfo perviousBtnInfo = new BLRmButtonInfo();
		perviousBtnInfo.setFunction("previous");
		perviousBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, perviousBtnInfo.getFunction()));
		mBtnList.add(perviousBtnInfo);
		
		BLRmButtonInfo pauseBtnInfo = new BLRmButtonInfo();
		pauseBtnInfo.setFunction("pause");
		pauseBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, pauseBtnInfo.getFunction()));
		mBtnList.add(pauseBtnInfo);
		
		BLRmButtonInfo stopBtnInfo = new BLRmButtonInfo();
		stopBtnInfo.setFunction("stop");
		stopBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, stopBtnInfo.getFunction()));
		mBtnList.add(stopBtnInfo);
		
		// Custom buttons stored for this module are appended after the 32 built-ins. If the query
		// throws, the screen shows only the built-ins.
		try {
			BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
			mBtnList.addAll(dao.queryCustomBtnlist(mModuleInfo.getModuleId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// The adapter is given mBtnList itself, so items the adapter returns are the same objects
		// that later become keys in mModifyCodeMap.
		mBtnAmendAdapter = new BtnAmendAdapter(this, mBtnList);
		mBtnListView.setAdapter(mBtnAmendAdapter);
	}
	
	/**
	 * 上传学习的红外码
	 */
	private void uploadLeanIrda() {
		// The request carries only the session and user id in its header. The body is built by
		// uploadLeanIrdaStr from the current contents of mModifyCodeMap.
		UserHeadParam baseHeadParam = new UserHeadParam();
		baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
		baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
		BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(this);
		// Up to three attempts; the loop stops at the first reply whose error is 0. If all three
		// fail, the method returns quietly and the save still counts as successful.
		for (int i = 0; i < 3; i++) {
			BaseResult result = postAccessor.execute(
					"https://tvir-service.example/publictv/user/revisedata",
					baseHeadParam, uploadLeanIrdaStr(),BaseResult.class);
			if (result != null && result.getError() == 0) {
				return;
			}
		}
	}
	
	private String uploadLeanIrdaStr(){
		// Builds the JSON body {userid, data:[{code, function, ircodeid}]} with one element per
		// learned non-custom button.
		JSONObject irdaParam =  new JSONObject();
		try {
			irdaParam.put("userid", AppContents.getUserInfo().getUserId());
			JSONArray array = new JSONArray();
			ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
			// The module's relation row supplies the ircodeid. When there is no row, 0 is sent
			// instead.
			ModuleRelationInfo relationInfo = dao.queryForId(mModuleInfo.getModuleId());
			for (Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
				BLRmButtonInfo btnInfo = entry.getKey();
				// custom buttons (type 1) are not uploaded
				if (btnInfo.getType() == 1) {
					continue;
				}
				String funcation = btnInfo.getFunction();
				String code = entry.getValue();
				JSONObject jsonObject = new JSONObject();
				JSONArray  codeJsonArray = new JSONArray();
			    // Each byte is put as a Java byte, which is signed, so bytes above 0x7F appear as
			    // negative numbers. For example, a byte 0xFF is sent as -1 and 0x10 as 16.
			    byte[] codeArray = BLCommonUtils.hexStringToByte(code);
				for (int i = 0; i < codeArray.length; i++) {
					codeJsonArray.put(codeArray[i]);
				}
				jsonObject.put("code",codeJsonArray);
				jsonObject.put("function",funcation);
				jsonObject.put("ircodeid", relationInfo != null ? relationInfo.getIrid():0L);
				array.put(jsonObject);
			}
			irdaParam.put("data", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return irdaParam.toString();
	}
	
	/**
	 * The module's stored buttons are deleted first, so the table ends up holding exactly btnList.
	 * A button missing from the list would not survive the save.
	 */
	private void updateBtnCode(List<BLRmButtonInfo> btnList){
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			btnDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
			btnDao.createOrUpdateBtnListWithCode(btnList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the full button list to save: stored buttons keep their stored codes unless they were
	 * relearned, and newly learned buttons are appended. It removes matched entries from
	 * mModifyCodeMap, which is why the caller copies the map first and restores it afterwards. It
	 * returns null if the first query throws.
	 */
	private List<BLRmButtonInfo> queryModuleAllCode(){
		List<BLRmButtonInfo> btnList = null;
		try {
			//查询以前学习的码值
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			BLRmButtonCodeInfoDao btnCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
			btnList = btnDao.queryBtnlist(mModuleInfo.getModuleId());
			for (BLRmButtonInfo btnInfo : btnList) {
				// A stored button with no learned code keeps the code list loaded from the
				// database.
				Map.Entry<BLRmButtonInfo, String> studyBtnMap = inStudyBtn(btnInfo);
				if (studyBtnMap == null) {
					btnInfo.setCodeList(btnCodeInfoDao.queryCodeListbyBtnId(btnInfo.getButtonId()));
					continue;
				}
				// A relearned stored button does not load its stored codes; the new code is added
				// to the list it already carries. Removing the entry leaves in the map only the
				// buttons that were never stored.
				String code = studyBtnMap.getValue();
				BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
				codeInfo.setCode(code);
				btnInfo.getCodeList().add(codeInfo);
				mModifyCodeMap.remove(studyBtnMap.getKey());
			}
				
			//此时mModifyCodeMap剩余之前未学习的,也是本次新学习的
			for (Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
				BLRmButtonInfo btnInfo = entry.getKey();
				String code = entry.getValue();
				// These buttons were never saved, for example a built-in learned for the first
				// time, so they are tied to this module before being appended.
				btnInfo.setModuleId(mModuleInfo.getModuleId());
				BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
				codeInfo.setCode(code);
				//清空以前码值
				btnInfo.getCodeList().clear();
				//添加现在码值
				btnInfo.getCodeList().add(codeInfo);
				btnList.add(btnInfo);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return btnList;
	}
	
	/**
	 * 判断该按键是否在以前学习的值里面
	 * 在就取出来
	 */
	private Map.Entry<BLRmButtonInfo, String> inStudyBtn(BLRmButtonInfo btnInfo){
		// Finds the learned entry that belongs to a stored button. Custom buttons (type 1) match
		// only custom buttons with the same button id, and other buttons match only other buttons
		// with the same function. For example, a learned "mute" matches the stored "mute" row, and
		// a learned custom button with id 7 matches only stored id 7. The first match in map
		// iteration order wins; null means no match.
		for (Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
			BLRmButtonInfo keyBtnInfo = entry.getKey();
			// When both are custom, the button id decides.
			if (keyBtnInfo.getType() == 1 && btnInfo.getType() == 1) {
				if (keyBtnInfo.getButtonId() == btnInfo.getButtonId()) {
					return entry;
				}else {
					continue;
				}
			}
			
			// A custom button never matches a built-in one, even if they share a function.
			if (keyBtnInfo.getType() == 1 || btnInfo.getType() == 1) {
				continue;
			}else {
				if (keyBtnInfo.getFunction().equals(btnInfo.getFunction())) {
					return entry;
				}else {
					continue;
				}
			}
		}
		return null;
	}

	private void initView(){
		setTitle(mModuleInfo.getName());
	}
	
	/**
	 * The title is set on every resume, not only on create, from the module's current name.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}
	
	/**
	 * 进入学习
	 */
	private void intoStudyRmBtn(final BLRmButtonInfo btnInfo){
		// The learned code arrives asynchronously in end(). It then goes to the test dialog, and
		// nothing is recorded until the user confirms.
		mRmStudyUtils.studyIRCode(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {

			@Override
			public void end(String irDa) {
				testStduyCode(btnInfo,irDa);
			}});
	}
	
	/**
	 * Shows a dialog whose test button sends the learned code through the device. Whether the code
	 * is kept depends on the answer given after the send.
	 */
	private void testStduyCode(final BLRmButtonInfo btnInfo,final String irDa){
		View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout,null);
		// The dialog has no title, message or buttons of its own; its only control is the test
		// button in the inflated view.
		final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this,view,
				null,
				null, null);
		final Button testBtn = (Button) view.findViewById(R.id.btn_test);
		testBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// The code is passed as the task parameter, and the dialog is handed over so the
				// task can close it when the send finishes.
				new SendRmTvCodeTask(alertDialog,testBtn,btnInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,irDa);
			}
		});
	}
	
	/**
	 * Binds each button row. A row shows "learned" when its button is in mModifyCodeMap. Otherwise
	 * it shows "learn again" or "remote correction", depending on whether the database already
	 * holds codes for it.
	 */
	private class BtnAmendAdapter extends ArrayAdapter<BLRmButtonInfo>{
		private BLImageLoaderUtils mImageLoaderUtils;
		/**
		 * Caches, by list position, whether the database has codes for that row, so each position
		 * is queried at most once per adapter. Position keys stay correct only because mBtnList is
		 * not reordered after init.
		 */
		private HashMap<Integer, Boolean> mBtnCodeMap = new HashMap<Integer, Boolean>();

		public BtnAmendAdapter(Context context, List<BLRmButtonInfo> objects) {
			// The layout id 0 is never inflated, because getView inflates its own row layout.
			super(context,0,0,objects);
			mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse the stored holder instead of looking the views up again.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.rm_btn_item_amend_layout, null);
				viewHolder.btnIconView = (ImageView) convertView.findViewById(R.id.btn_icon_view);
				viewHolder.btnNameView = (TextView) convertView.findViewById(R.id.btn_name_view);
				viewHolder.fontBtnView = (TextView) convertView.findViewById(R.id.btn_font_view);
				viewHolder.stateLayout = (LinearLayout) convertView.findViewById(R.id.state_layout);
				viewHolder.studyBtn =(Button) convertView.findViewById(R.id.btn_study);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Visibility and background are reset on every bind, because showItemView may have
			// hidden the icon or removed its background while the row showed another button.
			viewHolder.fontBtnView.setVisibility(View.GONE);
			viewHolder.btnIconView.setVisibility(View.VISIBLE);
			viewHolder.btnIconView.setBackgroundResource(R.drawable.rm_black_margin_selector);
			// Built-in buttons are drawn from their function; custom buttons, whose function is
			// null, load their image from the stored background path.
			if (getItem(position).getFunction() != null) {
				showItemView(viewHolder.btnIconView,viewHolder.fontBtnView,getItem(position));
			}else {
				mImageLoaderUtils.displayImage(getItem(position).getBackgroud(), viewHolder.btnIconView, null);
			}
			
			viewHolder.btnNameView.setText(getItem(position).getName());
			// Depends on the item being the same key object that was put into mModifyCodeMap when
			// the code was confirmed.
			if (mModifyCodeMap.containsKey(getItem(position))) {
				viewHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
				viewHolder.studyBtn.setText(R.string.str_devices_learn_successfully);
				viewHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
			}else {
				viewHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.gray));
				boolean hasCode;
				// Only rows that were not learned in this visit consult the cache, which is filled
				// lazily on first display.
				if (mBtnCodeMap.containsKey(position)) {
					hasCode = mBtnCodeMap.get(position);
				} else {
					hasCode = queryBtnHasCodes(getItem(position));
					mBtnCodeMap.put(position, hasCode);
				}
				viewHolder.studyBtn.setText(hasCode ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
				viewHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
			}
			
			// A new listener is set on each bind, so a recycled row always acts on the position it
			// currently shows.
			viewHolder.studyBtn.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void doOnClick(View v) {
					intoStudyRmBtn(getItem(position));
				}
			});
			return convertView;
		}
		
		/**
		 * Built-in items have no button id, so the stored row is looked up by module id and
		 * function first. Custom items already carry their own id. It returns false when no stored
		 * row exists, when the row has no codes, or when the query throws.
		 */
		private boolean queryBtnHasCodes(BLRmButtonInfo btnInfo) {
			try {
				boolean hasCodes = false;
				BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
				BLRmButtonCodeInfoDao dao = new BLRmButtonCodeInfoDao(getHelper());
				if (!TextUtils.isEmpty(btnInfo.getFunction())) {
					btnInfo = btnDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(),btnInfo.getFunction());
				}
				if (btnInfo != null && !dao.queryCodeListbyBtnId(btnInfo.getButtonId()).isEmpty()) {
					hasCodes = true;
				}
				return hasCodes;
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		
		
		/**
		 * Maps a function key to the icon drawn for the row. Text-like buttons (digits, ok, tv_av,
		 * playback, dot, channel_length) hide the icon and show the button name instead. Arrow
		 * buttons drop the framed background so only their own image shows.
		 */
		private void showItemView(ImageView btnIconView,TextView fontBtnView,BLRmButtonInfo btnInfo){
			String funcation = btnInfo.getFunction();
			fontBtnView.setText(btnInfo.getName());
			if (funcation.equals("power")) {
				btnIconView.setImageResource(R.drawable.rm_icon_power);
			}else if (funcation.equals("mute")) {
				btnIconView.setImageResource(R.drawable.icon_rm_mute);
			}else if (funcation.equals("tv_av")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("volume_up")) {
				btnIconView.setImageResource(R.drawable.rm_temp_add);
			}else if (funcation.equals("volume_down")) {
				btnIconView.setImageResource(R.drawable.rm_temp_sub);
			}else if (funcation.equals("exit")) {
				btnIconView.setImageResource(R.drawable.icon_rm_return);
			}else if (funcation.equals("channel_up")) {
				btnIconView.setImageResource(R.drawable.rm_icon_wind_up);
			}else if (funcation.equals("channel_down")) {
				btnIconView.setImageResource(R.drawable.icon_stop_normal);
			}else if (funcation.equals("fast_forward")) {
				btnIconView.setImageResource(R.drawable.icon_fast_forward_normal);
			}else if (funcation.equals("fast_backward")) {
				btnIconView.setImageResource(R.drawable.icon_rewind_normal);
			}else if (funcation.equals("stop")) {
				btnIconView.setImageResource(R.drawable.icon_stop_normal);
			}else if (funcation.equals("play")) {
				btnIconView.setImageResource(R.drawable.icon_play_normal);
			}else if (funcation.equals("pause")) {
				btnIconView.setImageResource(R.drawable.icon_pause_normal);
			}else if (funcation.equals("next")) {
				btnIconView.setImageResource(R.drawable.icon_next_normal);
			}else if (funcation.equals("previous")) {
				btnIconView.setImageResource(R.drawable.icon_previous_normal);
			}else if (funcation.equals("up")) {
				// The background is cleared so only the arrow's own image is shown.
				btnIconView.setBackgroundResource(0);
				btnIconView.setImageResource(R.drawable.rm_up_selector);
			}else if (funcation.equals("down")) {
				btnIconView.setBackgroundResource(0);
				btnIconView.setImageResource(R.drawable.rm_down_selector);
			}else if (funcation.equals("left")) {
				btnIconView.setBackgroundResource(0);
				btnIconView.setImageResource(R.drawable.rm_left_selector);
			}else if (funcation.equals("right")) {
				btnIconView.setBackgroundResource(0);
				btnIconView.setImageResource(R.drawable.rm_right_selector);
			}else if (funcation.equals("ok")) {
				// Button name is shown as text instead of an icon.
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("0")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("1")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("2")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("3")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("4")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("5")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("6")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("7")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("8")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("9")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("playback")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("channel_length")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}else if (funcation.equals("dot")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Holds the row's views, found once per inflated row.
		 */
		private class ViewHolder{
			private ImageView btnIconView;
			private TextView btnNameView;
			private TextView fontBtnView;
			Button studyBtn;
			private LinearLayout stateLayout;
		}
	}
	
	/**
	 * Saves the learned codes. It merges them into the module's button list, sends the module to
	 * the family service, uploads the learned built-in codes and, once back on the UI thread,
	 * stores the result locally. On failure only the progress dialog closes, so the user can press
	 * Save again with the learned codes still in place.
	 */
	private class SaveModifyCodeTask extends AsyncTask<Void, Void, FamilyEditResult>{
		private BLProgressDialog blProgressDialog;
		/**
		 * The merged list built in the background. It is written to the database only after the
		 * server accepts the save.
		 */
		private List<BLRmButtonInfo> mBtList;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog also stands for the whole save, since it is closed only in
			// onPostExecute.
			blProgressDialog = BLProgressDialog.createDialog(RMTvEditActivity.this, null);
			blProgressDialog.show();
		}
		
		@Override
		protected FamilyEditResult doInBackground(Void... params) {
			// Snapshot taken before queryModuleAllCode removes the matched entries from the shared
			// map.
			HashMap<BLRmButtonInfo, String> learnedCodeMap = new HashMap<BLRmButtonInfo, String>(mModifyCodeMap);
			mBtList = queryModuleAllCode();
			// queryModuleAllCode takes the relearned stored buttons out of the map; they are put
			// back for the code upload, and for a retry if this save fails.
			mModifyCodeMap.putAll(learnedCodeMap);
			// A timestamp and key must be fetched first, because they drive both the encryption
			// and the signature. Without them no request is sent and the result stays null.
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
					.getTimestamp(RMTvEditActivity.this);
			FamilyEditResult result = null;
			if (timestampResult != null && timestampResult.getError() == 0) {
				CreateModuleParam moduleParam = new CreateModuleParam();
				moduleParam.setUserid(AppContents.getUserInfo().getUserId());
				// The family version read from the shared family info is sent with the request.
				moduleParam.setVersion(mBlFamilyInfo.getVersion());

				ModuleInfo moduleInfo = new ModuleInfo();
				moduleInfo.setModuleid(mModuleInfo.getModuleId());
				moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
				moduleInfo.setFamilyid(mModuleInfo.getFamilyId());
				moduleInfo.setModuletype(mModuleInfo.getType());
				moduleInfo.setName(mModuleInfo.getName());
				moduleInfo.setRoomid(mModuleInfo.getRoomId());
				moduleInfo.setIcon(mModuleInfo.getIconPath());
				ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
				// The module content is the merged button list, including every code, serialized
				// as JSON.
				moduleContent.setContent(JSON.toJSONString(mBtList));
				moduleContent.setDid(mDeviceInfo.getDid());
				moduleInfo.getModuledev().add(moduleContent);
				moduleParam.setModuleinfo(moduleInfo);

				String json = JSON.toJSONString(moduleParam);
				// The request body is the JSON encrypted with the key returned alongside the
				// timestamp.
				byte[] loginBytes = BLEncryptUtils.aesNoPadding(
						timestampResult.getKey(), json);

				// The signature is the MD5 of the JSON, a fixed salt, the timestamp and the user
				// id, concatenated in that order.
				UserHeadParam baseHeadParam = new UserHeadParam(
						timestampResult.getTimestamp(),
						BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT"
								+ timestampResult.getTimestamp()
								+ AppContents.getUserInfo().getUserId()));
				baseHeadParam.setLoginsession(AppContents.getUserInfo()
						.getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
				FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMTvEditActivity.this);
				result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(),mBlFamilyInfo.getFamilyId(),baseHeadParam, loginBytes,
						FamilyEditResult.class);
				// The learned codes are uploaded only after the module edit succeeds, and still on
				// this background thread.
				if (result != null && result.getError() == 0) {
					uploadLeanIrda();
				}
			}
			// Null means the timestamp request or the edit request failed.
			return result;
		}
		
		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			// The dialog is closed whatever the result.
			blProgressDialog.dismiss();
			if (result != null && result.getError() == 0) {
				// The server returns a new family version. It is stored in the shared family info
				// and persisted before the buttons are rewritten.
				mBlFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
				// The local button tables change only after the server has accepted the same list.
				updateBtnCode(mBtList);
				back();
			}
		}
	}
	
	
	/**
	 * Sends one learned code through the device to test it, then asks whether the TV reacted. Yes
	 * records the code for the button; No starts learning that button again.
	 */
	private class SendRmTvCodeTask extends AsyncTask<String, Void, BLStdControlResult>{
		private AlertDialog alertDialog;
		private Button testBtn;
		private BLRmButtonInfo btnInfo;
		/**
		 * Set in doInBackground and read afterwards in the dialog callback, so the confirmed code
		 * is the one that was sent.
		 */
		private String mIrDa;
		public SendRmTvCodeTask(AlertDialog alertDialog, Button testBtn,BLRmButtonInfo btnInfo) {
			this.alertDialog = alertDialog;
			this.testBtn = testBtn;
			this.btnInfo = btnInfo;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			testBtn.setText(R.string.str_devices_testing);
		}
		
		@Override
		protected BLStdControlResult doInBackground(String... params) {
			// Converts the learned code into a standard control parameter for the device's
			// infrared send.
			mIrDa = params[0];
			BLStdControlResult result;
			BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(mIrDa);
			// Up to three send attempts; only a successful result is returned, and anything else
			// ends as null.
			for (int i = 0; i < 3; i++) {
				result = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, controlJson);
				if (result != null && result.succeed()) {
					return result;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			// The test dialog closes whatever the outcome.
			alertDialog.dismiss();
			// Null means all three attempts failed, which is reported as a network error.
			if (result == null) {
				BLCommonUtils.toastShow(RMTvEditActivity.this, R.string.str_err_network);
			}else {
				if (result.succeed()) {
					// The code is kept only when the user answers yes.
					BLAlert.showDilog(RMTvEditActivity.this, null, getString(R.string.str_devices_tv_any_reaction), 
							getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {
								@Override
								public void onPositiveClick() {
									super.onPositiveClick();
									// Recording the code makes Save send it and turns the row into
									// the learned state once the list is redrawn.
									mModifyCodeMap.put(btnInfo, mIrDa);
									mBtnAmendAdapter.notifyDataSetChanged();
								}
								@Override
								public void onNegativeClick() {
									super.onNegativeClick();
									// A no restarts learning for the same button, and the test
									// dialog appears again for the new code.
									intoStudyRmBtn(btnInfo);
								}
					});
				}
			}
		}
	}
}
