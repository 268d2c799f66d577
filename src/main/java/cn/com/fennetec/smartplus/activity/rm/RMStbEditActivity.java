/*
 * Shows an edit list for a set-top-box infrared remote module: a fixed set of standard function
 * keys followed by the module's custom keys from the local database, each row with a button to
 * learn its code again. Learning goes through RmStudyUtils, and the captured code is then
 * test-sent to the device by SendRmTvCodeTask; if the user confirms the box reacted, the code is
 * held in mModifyCodeMap and the row is redrawn as learned. Save runs SaveModifyCodeTask off the
 * UI thread. It merges learned codes with stored ones and posts the module's full key list to the
 * family edit service, encrypted with a key fetched alongside a timestamp. It then uploads learned
 * standard-key codes, and only on success updates the family version, rewrites the local button
 * rows and leaves the screen. mModifyCodeMap is the state shared by the adapter, the save task and
 * the upload JSON builder.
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

/**
 * WiFi遥控器编辑界面 - 机顶盒类型
 */
public class RMStbEditActivity extends TitleActivity {
	private ListView mBtnListView;
	private BtnAmendAdapter mBtnAmendAdapter;
	/**
	 * Taken from HomePageActivity's static field; its version goes into the edit request and is
	 * replaced by the server's version after a successful save.
	 */
	private BLFamilyInfo mBlFamilyInfo;
	private BLModuleInfo mModuleInfo;
	/**
	 * Looked up from the device cache by the module's did; it is the learning target, the
	 * test-send target and the did written into the saved module content.
	 */
	private BLDeviceInfo mDeviceInfo;
	private RmStudyUtils mRmStudyUtils;
	/**
	 * Backing list of the adapter: standard keys built in init first, then custom keys read from
	 * the database.
	 */
	private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();	
	/**
	 * Learned but unsaved codes keyed by button, with the raw code string as value; an empty map
	 * makes Save simply go back.
	 */
	private HashMap<BLRmButtonInfo, String> mModifyCodeMap = new HashMap<BLRmButtonInfo, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: mModuleInfo must be read from the "INTENT_MODEL" extra before the
		// device lookup uses its did, and findView must run before init, which sets the adapter on
		// mBtnListView.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_layout);
		setBodyImageResource(R.drawable.rm_black_temp_bg);
		setBackWhiteVisible();
		
		mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
		mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");
		mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
		mRmStudyUtils = RmStudyUtils.getInstance(this);
		
		findView();
		setListener();
		init();
	}
	
	private void findView() {
		mBtnListView = (ListView)findViewById(R.id.listview);
	}
	
	private void setListener() {
		setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// With nothing learned there is nothing to send, so no request or progress dialog
				// is started.
				if(mModifyCodeMap.isEmpty()) {
					back();
				} else {
					// Runs on the application's shared executor rather than AsyncTask's default
					// serial one.
					new SaveModifyCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				}				
			}
		});
	}
	
	/**
	 * Standard keys get only a function and a display name, with no button id; rows with stored
	 * data are found later by function via queryBtnHasCodes and queryModuleAllCode.
	 */
	private void init() {
		mBtnListView.setDivider(null);
		mBtnListView.setDividerHeight(1);

		// 电源
		BLRmButtonInfo pwrBtnInfo = new BLRmButtonInfo();
		pwrBtnInfo.setFunction("power");
		pwrBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, pwrBtnInfo.getFunction()));
		mBtnList.add(pwrBtnInfo);

		// 频道+
		BLRmButtonInfo channelUpBtnInfo = new BLRmButtonInfo();
		channelUpBtnInfo.setFunction("channel_up");
		channelUpBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, channelUpBtnInfo.getFunction()));
		mBtnList.add(channelUpBtnInfo);
		
		// 频道-
		BLRmButtonInfo channelDownBtnInfo = new BLRmButtonInfo();
		channelDownBtnInfo.setFunction("channel_down");
		channelDownBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, channelDownBtnInfo.getFunction()));
		mBtnList.add(channelDownBtnInfo);


		// 音量+
		BLRmButtonInfo volumeUpBtnInfo = new BLRmButtonInfo();
		volumeUpBtnInfo.setFunction("volume_up");
		volumeUpBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, volumeUpBtnInfo.getFunction()));
		mBtnList.add(volumeUpBtnInfo);
		
		// 音量-
		BLRmButtonInfo volumeDownBtnInfo = new BLRmButtonInfo();
		volumeDownBtnInfo.setFunction("volume_down");
		volumeDownBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, volumeDownBtnInfo.getFunction()));
		mBtnList.add(volumeDownBtnInfo);
		

		// 静音
		BLRmButtonInfo muteBtnInfo = new BLRmButtonInfo();
		muteBtnInfo.setFunction("mute");
		muteBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, muteBtnInfo.getFunction()));
		mBtnList.add(muteBtnInfo);		

		// 确定键
		BLRmButtonInfo okBtnInfo = new BLRmButtonInfo();
		okBtnInfo.setFunction("ok");
		okBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, okBtnInfo.getFunction()));
		mBtnList.add(okBtnInfo);
		
		// 上
		BLRmButtonInfo upBtnInfo = new BLRmButtonInfo();
		upBtnInfo.setFunction("up");
		upBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, upBtnInfo.getFunction()));
		mBtnList.add(upBtnInfo);
		
		// 下
		BLRmButtonInfo downBtnInfo = new BLRmButtonInfo();
		downBtnInfo.setFunction("down");
		downBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, downBtnInfo.getFunction()));
		mBtnList.add(downBtnInfo);
		
		// 左
		BLRmButtonInfo leftBtnInfo = new BLRmButtonInfo();
		leftBtnInfo.setFunction("left");
		leftBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, leftBtnInfo.getFunction()));
		mBtnList.add(leftBtnInfo);
		
		// 右
		BLRmButtonInfo rightBtnInfo = new BLRmButtonInfo();
		rightBtnInfo.setFunction("right");
		rightBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, rightBtnInfo.getFunction()));
		mBtnList.add(rightBtnInfo);
		

		// 返回
		BLRmButtonInfo returnBtnInfo = new BLRmButtonInfo();
		returnBtnInfo.setFunction("back");
		returnBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, returnBtnInfo.getFunction()));
		mBtnList.add(returnBtnInfo);

		// 菜单
		BLRmButtonInfo menuBtnInfo = new BLRmButtonInfo();
		menuBtnInfo.setFunction("menu");
		menuBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, menuBtnInfo.getFunction()));
		mBtnList.add(menuBtnInfo);

		// HOME
		BLRmButtonInfo homeBtnInfo = new BLRmButtonInfo();
		homeBtnInfo.setFunction("home");
		homeBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, homeBtnInfo.getFunction()));
		mBtnList.add(homeBtnInfo);

		// 数字键0
		BLRmButtonInfo btn0Info = new BLRmButtonInfo();
		btn0Info.setFunction("0");
		btn0Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn0Info.getFunction()));
		mBtnList.add(btn0Info);

		// 数字键1
		BLRmButtonInfo btn1Info = new BLRmButtonInfo();
		btn1Info.setFunction("1");
		btn1Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn1Info.getFunction()));
		mBtnList.add(btn1Info);

		// 数字键2
		BLRmButtonInfo btn2Info = new BLRmButtonInfo();
		btn2Info.setFunction("2");
		btn2Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn2Info.getFunction()));
		mBtnList.add(btn2Info);

		// 数字键3
		BLRmButtonInfo btn3Info = new BLRmButtonInfo();
		btn3Info.setFunction("3");
		btn3Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn3Info.getFunction()));
		mBtnList.add(btn3Info);

		// 数字键4
		BLRmButtonInfo btn4Info = new BLRmButtonInfo();
		btn4Info.setFunction("4");
		btn4Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn4Info.getFunction()));
		mBtnList.add(btn4Info);

		// 数字键5
		BLRmButtonInfo btn5Info = new BLRmButtonInfo();
		btn5Info.setFunction("5");
		btn5Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn5Info.getFunction()));
		mBtnList.add(btn5Info);

		// 数字键6
		BLRmButtonInfo btn6Info = new BLRmButtonInfo();
		btn6Info.setFunction("6");
		btn6Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn6Info.getFunction()));
		mBtnList.add(btn6Info);

		// 数字键7
		BLRmButtonInfo btn7Info = new BLRmButtonInfo();
		btn7Info.setFunction("7");
		btn7Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn7Info.getFunction()));
		mBtnList.add(btn7Info);

		// 数字键8
		BLRmButtonInfo btn8Info = new BLRmButtonInfo();
		btn8Info.setFunction("8");
		btn8Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn8Info.getFunction()));
		mBtnList.add(btn8Info);

		// 数字键9
		BLRmButtonInfo btn9Info = new BLRmButtonInfo();
		btn9Info.setFunction("9");
		btn9Info.setName(BLRMConstants.getRmBtnNameByFuncation(this, btn9Info.getFunction()));
		mBtnList.add(btn9Info);
		
		// 点播
		BLRmButtonInfo playbackBtnInfo = new BLRmButtonInfo();
		playbackBtnInfo.setFunction("playback");
		playbackBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, playbackBtnInfo.getFunction()));
		mBtnList.add(playbackBtnInfo);
	
		// 请输入频道数
		BLRmButtonInfo lenghtBtnInfo = new BLRmButtonInfo();
		lenghtBtnInfo.setFunction("dot");
		// Although the comment above names a channel-count key, the function stored is "dot",
		// which showItemView draws as a text label.
		lenghtBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, lenghtBtnInfo.getFunction()));
		mBtnList.add(lenghtBtnInfo);
		
		// 快退
		BLRmButtonInfo fastBackBtnInfo = new BLRmButtonInfo();
		fastBackBtnInfo.setFunction("fast_backward");
		fastBackBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, fastBackBtnInfo.getFunction()));
		mBtnList.add(fastBackBtnInfo);
		
		// 快进
		BLRmButtonInfo fastFastForwardBtnInfo = new BLRmButtonInfo();
		fastFastForwardBtnInfo.setFunction("fast_forward");
		fastFastForwardBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, fastFastForwardBtnInfo.getFunction()));
		mBtnList.add(fastFastForwardBtnInfo);
		
		// 播放 
		BLRmButtonInfo playBtnInfo = new BLRmButtonInfo();
		playBtnInfo.setFunction("play");
		playBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, playBtnInfo.getFunction()));
		mBtnList.add(playBtnInfo);

		// 下一个 
		BLRmButtonInfo nextBtnInfo = new BLRmButtonInfo();
		nextBtnInfo.setFunction("next");
		nextBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, nextBtnInfo.getFunction()));
		mBtnList.add(nextBtnInfo);
		
		// 上一个 
		BLRmButtonInfo perviousBtnInfo = new BLRmButtonInfo();
		perviousBtnInfo.setFunction("previous");
		perviousBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, perviousBtnInfo.getFunction()));
		mBtnList.add(perviousBtnInfo);
		
		// 暂停
		BLRmButtonInfo pauseBtnInfo = new BLRmButtonInfo();
		pauseBtnInfo.setFunction("pause");
		pauseBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, pauseBtnInfo.getFunction()));
		mBtnList.add(pauseBtnInfo);
		
		// 停止
		BLRmButtonInfo stopBtnInfo = new BLRmButtonInfo();
		stopBtnInfo.setFunction("stop");
		stopBtnInfo.setName(BLRMConstants.getRmBtnNameByFuncation(this, stopBtnInfo.getFunction()));
		mBtnList.add(stopBtnInfo);
		
		// Custom keys are appended after the standard ones; on SQLException only the standard keys
		// are listed.
		try {
			BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
			mBtnList.addAll(dao.queryCustomBtnlist(mModuleInfo.getModuleId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Built over mBtnList itself, so the adapter and the activity share one list.
		mBtnAmendAdapter = new BtnAmendAdapter(this, mBtnList);
		mBtnListView.setAdapter(mBtnAmendAdapter);
	}
	/**
	 * Binds each button row to its icon or text label, its name and a learn-state strip; resource
	 * id 0 is passed because getView inflates its own row layout.
	 */
	private class BtnAmendAdapter extends ArrayAdapter<BLRmButtonInfo> {
		/**
		 * Caches, per list position, whether the button has stored codes, so each position is
		 * queried at most once; entries are never cleared here, so a cached answer lasts for the
		 * adapter's lifetime.
		 */
		private HashMap<Integer, Boolean> mBtnCodeMap = new HashMap<Integer, Boolean>();
		private BLImageLoaderUtils mImageLoaderUtils;
		public BtnAmendAdapter(Context context, List<BLRmButtonInfo> objects) {
			super(context, 0, 0, objects);
			mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
		}
		
		
		private class ViewHolder {
			ImageView btnIconView;
			TextView btnNameView;
			TextView fontBtnView;
			LinearLayout stateLayout;
			Button studyBtn;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Uses the usual holder pattern: views are looked up once per inflated row and reused
			// through the tag.
			ViewHolder viewHolder = null;
			 
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.rm_btn_item_amend_layout, null);
				
				viewHolder.btnIconView = (ImageView)convertView.findViewById(R.id.btn_icon_view);
				viewHolder.btnNameView = (TextView)convertView.findViewById(R.id.btn_name_view);
				viewHolder.fontBtnView = (TextView)convertView.findViewById(R.id.btn_font_view);
				viewHolder.stateLayout = (LinearLayout)convertView.findViewById(R.id.state_layout);
				viewHolder.studyBtn = (Button)convertView.findViewById(R.id.btn_study);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			} 
			
			
			// These resets are needed on every bind because a recycled row may still have its icon
			// hidden, its text shown, or its framed background cleared by showItemView for an
			// earlier item.
			viewHolder.fontBtnView.setVisibility(View.GONE);
			viewHolder.btnIconView.setVisibility(View.VISIBLE);
			viewHolder.btnIconView.setBackgroundResource(R.drawable.rm_black_margin_selector);
			
			// Rows with a function use built-in drawables; rows without one, such as custom keys,
			// load their stored background image through the image loader.
			if(getItem(position).getFunction() != null) {
				showItemView(viewHolder.btnIconView, viewHolder.fontBtnView, getItem(position));
			} else {
				mImageLoaderUtils.displayImage(getItem(position).getBackgroud(), viewHolder.btnIconView, null);
			}
			
			viewHolder.btnNameView.setText(getItem(position).getName());
			
			// 显示学习状态
			if(mModifyCodeMap.containsKey(getItem(position))) {
				viewHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
				viewHolder.studyBtn.setText(R.string.str_devices_learn_successfully);
				viewHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
			} else {
				viewHolder.stateLayout.setBackgroundColor(getResources().getColor(R.color.gray));
				boolean hasCode = false;
				if(mBtnCodeMap.containsKey(position)) {
					hasCode = mBtnCodeMap.get(position);
				} else {
					hasCode = queryBtnHasCodes(getItem(position));
					mBtnCodeMap.put(position, hasCode);
				}
				viewHolder.studyBtn.setText(hasCode ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
				viewHolder.studyBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
			}
			
			// The listener is set again on every bind so the captured position matches the item
			// this recycled row now shows.
			viewHolder.studyBtn.setOnClickListener(new OnSingleClickListener() {

				@Override
				public void doOnClick(View v) {
					intoStudyRmBtn(getItem(position));
				}
			});
			
			return convertView;
		}
		
		/**
		 * Standard rows built in init carry no button id, so when a function is present the stored
		 * row is fetched by module id and function, and its id is used to look up codes. A row
		 * with no function uses its own id. The result is false when no stored row is found, when
		 * it has no codes, or on SQLException.
		 */
		private boolean queryBtnHasCodes(BLRmButtonInfo btnInfo) {
			boolean ret = false;
			try {
				BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(RMStbEditActivity.this.getHelper());
				BLRmButtonCodeInfoDao dao = new BLRmButtonCodeInfoDao(RMStbEditActivity.this.getHelper());
				if(!TextUtils.isEmpty(btnInfo.getFunction())) {
					btnInfo = btnDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), btnInfo.getFunction());
				}
						
				if(btnInfo != null && !dao.queryCodeListbyBtnId(btnInfo.getButtonId()).isEmpty()) {
					ret = true;
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			} 
			
			return ret;
		}
		
		/**
		 * Picks the key's picture by function, comparing one value at a time. Text-label keys
		 * (digits, ok, menu, home and others) hide the icon and show the name in fontBtnView
		 * instead. The caller passes only items whose function is non-null.
		 */
		private void showItemView(ImageView btnIconView, TextView fontBtnView, BLRmButtonInfo btnInfo) {
			String funcation = btnInfo.getFunction();
			fontBtnView.setText(btnInfo.getName());
			if(funcation.equals("power")) {
				btnIconView.setImageResource(R.drawable.rm_icon_power);
			} else if(funcation.equals("mute")) {
				btnIconView.setImageResource(R.drawable.icon_rm_mute);
			} else if(funcation.equals("tv_av")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("volume_up")) {
				btnIconView.setImageResource(R.drawable.rm_temp_add);
			} else if(funcation.equals("volume_down")) {
				btnIconView.setImageResource(R.drawable.rm_temp_sub);
			} else if(funcation.equals("back")) {
				btnIconView.setImageResource(R.drawable.icon_rm_return);
			} else if(funcation.equals("channel_up")) {
				btnIconView.setImageResource(R.drawable.rm_icon_wind_up);
			} else if(funcation.equals("channel_down")) {
				btnIconView.setImageResource(R.drawable.rm_icon_wind_down);
			} else if(funcation.equals("up")) {
				// Clearing the framed background set in getView lets the arrow selector image be
				// drawn on its own.
				btnIconView.setBackgroundResource(0);
				btnIconView.setImageResource(R.drawable.rm_up_selector);
			} else if(funcation.equals("down")) {
				btnIconView.setBackgroundResource(0);
				btnIconView.setImageResource(R.drawable.rm_down_selector);
			} else if(funcation.equals("left")) {
				btnIconView.setBackgroundResource(0);
				btnIconView.setImageResource(R.drawable.rm_left_selector);
			} else if(funcation.equals("right")) {
				btnIconView.setBackgroundResource(0);
				btnIconView.setImageResource(R.drawable.rm_right_selector);
			} else if(funcation.equals("ok")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("0")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("1")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("2")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("3")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("4")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("5")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("6")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("7")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("8")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("9")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("playback")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("menu")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("home")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("channel_length")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("dot")) {
				btnIconView.setVisibility(View.GONE);
				fontBtnView.setVisibility(View.VISIBLE);
			} else if(funcation.equals("fast_forward")) {
				btnIconView.setImageResource(R.drawable.icon_fast_forward_normal);
			}  else if(funcation.equals("fast_backward")) {
				btnIconView.setImageResource(R.drawable.icon_rewind_normal);
			}  else if(funcation.equals("stop")) {
				btnIconView.setImageResource(R.drawable.icon_stop_normal);
			}  else if(funcation.equals("play")) {
				btnIconView.setImageResource(R.drawable.icon_play_normal);
			}  else if(funcation.equals("pause")) {
				btnIconView.setImageResource(R.drawable.icon_pause_normal);
			}  else if(funcation.equals("next")) {
				btnIconView.setImageResource(R.drawable.icon_next_normal);
			}  else if(funcation.equals("previous")) {
				btnIconView.setImageResource(R.drawable.icon_previous_normal);
			}
		}
		
	}
	
	/**
	 * Saves the edited module remotely and then locally; all network and database work runs in
	 * doInBackground, and UI and state changes run in onPostExecute.
	 */
	private class SaveModifyCodeTask extends AsyncTask<Void, Void, FamilyEditResult> {
		private BLProgressDialog blProgressDialog;
		private List<BLRmButtonInfo> mBtList;
		/**
		 * Snapshot of mModifyCodeMap taken at the start of doInBackground; queryModuleAllCode
		 * removes entries from the live map, so onPostExecute uses this copy to put them back when
		 * the save fails.
		 */
		private HashMap<BLRmButtonInfo, String> mLearnedCodeMap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before any work and dismissed in onPostExecute, whichever way the save ends.
			blProgressDialog = BLProgressDialog.createDialog(RMStbEditActivity.this, null);
			blProgressDialog.show();
		}
		
		@Override
		protected FamilyEditResult doInBackground(Void... params) {
			// Copied before queryModuleAllCode changes the live map; copying after it would lose
			// the matched entries.
			mLearnedCodeMap = new HashMap<BLRmButtonInfo, String>(mModifyCodeMap);
			mBtList = queryModuleAllCode();
			
			// A null timestamp response or a nonzero error skips the request entirely, and the
			// null result is treated as a failure in onPostExecute.
			RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMStbEditActivity.this);
			FamilyEditResult result = null;
			if(timestampResult != null && timestampResult.getError() == 0) {
				// The request carries the user id, the family version held locally, the module's
				// metadata and one content entry with the merged key list as JSON, tied to the
				// device did.
				CreateModuleParam moduleParam = new CreateModuleParam();
				moduleParam.setUserid(AppContents.getUserInfo().getUserId());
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
				moduleContent.setContent(JSON.toJSONString(mBtList));
				moduleContent.setDid(mDeviceInfo.getDid());
				moduleInfo.getModuledev().add(moduleContent);
				moduleParam.setModuleinfo(moduleInfo);
				
				String json = JSON.toJSONString(moduleParam);
				// The JSON body is AES-encrypted with the key returned with the timestamp; the
				// header below carries that timestamp and an MD5 of the JSON, a literal, the
				// timestamp and the user id joined in that order.
				byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
				
				UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "FAMILY_VERIFY_KEY_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
				
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
				
				FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMStbEditActivity.this);
				
				// Posts to the family edit-module API for this family id and parses the reply as
				// FamilyEditResult.
				result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), mBlFamilyInfo.getFamilyId(),baseHeadParam, 
						loginBytes, FamilyEditResult.class);

				// The infrared upload runs only after the module edit succeeds, and its outcome
				// does not change the result returned.
				if (result != null && result.getError() == 0) {
					uploadLeanIrda();
				}
			} 
			return result;
		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			blProgressDialog.dismiss();
			if (result != null && result.getError() == 0) {
				mBlFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
				updateBtnCode(mBtList);
				back();
			} else {
				mModifyCodeMap.putAll(mLearnedCodeMap);
			}
		}
		
	}
	
	/**
	 * Posts the JSON from uploadLeanIrdaStr to a fixed endpoint up to three times, stopping at the
	 * first reply with error 0; the body is rebuilt on each attempt, and a failure after the third
	 * try is dropped.
	 */
	private void uploadLeanIrda(){
		UserHeadParam baseHeadParam = new UserHeadParam();
		baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
		baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
		BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMStbEditActivity.this);
		for(int i = 0; i < 3; i++) {
			BaseResult result = postAccessor.execute("https://publictvir.ibroadlink.com/publictv/user/revisedata", 
					baseHeadParam, uploadLeanIrdaStr(), BaseResult.class);
					
			if(result != null && result.getError() == 0) {
				return;
			}
		}
	}
	
	/**
	 * 将要更新的信息转成json
	 * @return
	 */
	private String uploadLeanIrdaStr(){
		// Builds {"userid", "data": [...]} from the entries still in mModifyCodeMap when called,
		// skipping type 1 buttons. Each entry gives the function, the ircodeid and the code as a
		// JSON array of Java bytes, so bytes above 127 appear negative: bytes 0x0A and 0xFF become
		// [10, -1].
		JSONObject irdaParam = new JSONObject();
		try {
			irdaParam.put("userid", AppContents.getUserInfo().getUserId());
			JSONArray array = new JSONArray();
			ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
			// Fetched once by module id; without a relation row each entry's ircodeid is 0.
			ModuleRelationInfo relationInfo = dao.queryForId(mModuleInfo.getModuleId());
			for(Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
				BLRmButtonInfo btnInfo = entry.getKey();
				if(btnInfo.getType() == 1) {
					continue;
				}
				String funcation = btnInfo.getFunction();
				String code = entry.getValue();
				JSONObject jsonObject = new JSONObject();
				JSONArray codeJsonArray = new JSONArray();
				byte[] codeArray = BLCommonUtils.hexStringToByte(code);
				for (int i = 0; i < codeArray.length; i++) {
					codeJsonArray.put(codeArray[i]);
				}
				jsonObject.put("code", codeJsonArray);
				jsonObject.put("function", funcation);
				jsonObject.put("ircodeid", relationInfo != null ? relationInfo.getIrid() : 0L);
				array.put(jsonObject);
			}
			
			irdaParam.put("data", array);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return irdaParam.toString();
	}
	
	/**
	 * Deletes all of the module's button rows before writing the list with its codes, so buttons
	 * missing from the list are not kept.
	 */
	private void updateBtnCode(List<BLRmButtonInfo> btnList) {
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			btnDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
			btnDao.createOrUpdateBtnListWithCode(btnList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Builds the full key list to save. Each stored button that matches a learned key gets the
	 * learned code in its code list; otherwise its stored codes are loaded. Learned keys left
	 * over, such as standard keys with no stored row yet, are then appended with this module's id.
	 * If the first query throws, null is returned.
	 */
	private List<BLRmButtonInfo> queryModuleAllCode() {
		List<BLRmButtonInfo> btnList = null;
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			BLRmButtonCodeInfoDao btnCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
			btnList = btnDao.queryBtnlist(mModuleInfo.getModuleId());
			for(BLRmButtonInfo btnInfo : btnList) {
				Map.Entry<BLRmButtonInfo, String> studyBtnMap = inStudyBtn(btnInfo); 
				if(studyBtnMap == null) {
					btnInfo.setCodeList(btnCodeInfoDao.queryCodeListbyBtnId(btnInfo.getButtonId()));
				} else {
					// 取学习码替换数据库里的
					String code = studyBtnMap.getValue();
					BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
					codeInfo.setCode(code);
					btnInfo.getCodeList().add(codeInfo);
					// The matched entry is removed so the loop that follows adds only keys learned
					// with no stored row; SaveModifyCodeTask puts the learned codes back if the
					// save fails.
					mModifyCodeMap.remove(studyBtnMap.getKey());
				}
			}
			
			// 将当前学习了但不在数据库里存在的按键加到列表
			for(Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
				BLRmButtonInfo btnInfo = entry.getKey();
				String code = entry.getValue();
				
				// Leftover keys may be standard rows built in init with no module id, so it is set
				// here before they are saved.
				btnInfo.setModuleId(mModuleInfo.getModuleId());
				BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
				codeInfo.setCode(code);
				// Cleared so the learned code is the only one the key carries.
				btnInfo.getCodeList().clear();
				btnInfo.getCodeList().add(codeInfo);
				btnList.add(btnInfo);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return btnList;
	}
	
	/**
	 * Returns the first map entry matching the button, in HashMap iteration order, or null. Both
	 * type 1: the button ids are compared. Both not type 1: the functions must be equal. Mixed
	 * types never match. A learned "power" key matches the stored row with function "power"; a
	 * type 1 key with id 7 matches only the stored row with id 7.
	 */
	private Map.Entry<BLRmButtonInfo, String> inStudyBtn(BLRmButtonInfo btnInfo) {
		for(Map.Entry<BLRmButtonInfo, String> entry : mModifyCodeMap.entrySet()) {
			BLRmButtonInfo keyBtnInfo = entry.getKey();
			if((keyBtnInfo.getType() == 1 && btnInfo.getType() == 1) 
					? (keyBtnInfo.getButtonId() == btnInfo.getButtonId()): ((keyBtnInfo.getType() != 1 && btnInfo.getType() != 1) ? keyBtnInfo.getFunction().equals(btnInfo.getFunction()) : false)) {
				return entry;
			}
		}
		return null;
		
	}

	/**
	 * Called from onResume, so the title is set again each time the screen returns to the front.
	 */
	private void initView() {
		setTitle(mModuleInfo.getName());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	/**
	 * Starts learning on the module's device; the callback hands the captured code to the test
	 * dialog. Answering No in that test calls this again, so learning and testing repeat until the
	 * user confirms or leaves the dialog.
	 */
	private void intoStudyRmBtn(final BLRmButtonInfo btnInfo) {		
		mRmStudyUtils.studyIRCode(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {

			@Override
			public void end(String irDa) {
				testStduyCode(btnInfo, irDa);
			}
		});
	}
	
	private void testStduyCode(final BLRmButtonInfo btnInfo, final String irDa) {
		// The test button sends the just-learned code before anything is stored, so the user can
		// check it on the real box.
		View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
		final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);
		
		final Button testBtn = (Button)view.findViewById(R.id.btn_test);
		testBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				new SendRmTvCodeTask(alertDialog, testBtn, btnInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
			}
		});
	}
	
	/**
	 * Sends a learned code to the device for testing and asks whether the set-top box reacted.
	 */
	private class SendRmTvCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

		private AlertDialog alertDialog;
		private Button testBtn;
		private String mIrDa;
		private BLRmButtonInfo btnInfo;
		
		public SendRmTvCodeTask(AlertDialog alertDialog, Button testBtn, BLRmButtonInfo btnInfo) {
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
			mIrDa = params[0];
			// The control parameters are built once from the learned code and reused for each
			// attempt.
			BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(mIrDa);
			BLStdControlResult result;
			
			// Tries up to three times and returns the first result that succeeded; after three
			// failures it returns null, which onPostExecute reports as a network error.
			for(int i = 0; i < 3; i++) {
				result = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, controlJson);
				if(result != null && result.succeed()){
					return result;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			
			// The test dialog closes before the outcome is shown, whatever the result.
			alertDialog.dismiss();
			
			// 结果处理
			if(result == null) {
				BLCommonUtils.toastShow(RMStbEditActivity.this, R.string.str_err_network);
			} else {
				if(result.succeed()) {
					BLAlert.showDilog(
    						RMStbEditActivity.this, 
    						null,    
    						getString(R.string.str_devices_tv_any_reaction),
    				        getString(R.string.str_common_yes),
    				        getString(R.string.str_common_no),
    				        new BLDialogOnClickListener(){
 
    							@Override
    					        public void onPositiveClick() {
    								super.onPositiveClick();
    								// Storing the code marks the row learned in getView and makes
    								// Save run SaveModifyCodeTask; a second confirmed learn for
    								// the same key replaces the earlier code.
    								mModifyCodeMap.put(btnInfo, mIrDa);
    								mBtnAmendAdapter.notifyDataSetChanged();
    					        }
    				 
    							@Override
    					        public void onNegativeClick() {
    							super.onNegativeClick();
    							intoStudyRmBtn(btnInfo);
    			            }
    			   });
				}
			}
			
		}
		
		
	}
}
