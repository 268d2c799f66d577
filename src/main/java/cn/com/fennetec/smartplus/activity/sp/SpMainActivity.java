/*
 * Runs the control screen for one device, with four tabs (home, timer, energy history and night
 * light) shown as fragments in one container. onCreate reads the device and room from the intent
 * and gets the module info from the intent or the database. It reads the device profile's
 * interface list to decide which tabs appear, then opens the home tab. switchFragment hides the
 * previous tab, creates the new one when first needed and highlights its button. On the timer and
 * light tabs it also starts a one-second clock that shows device time, if the device lists
 * "devtime". The module info, which the more-options screen may replace, is returned to the caller
 * when leaving.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.fennetec.smartplus.data.BLDevInterfacer;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.mvp.model.BLEnergyConsumptionModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLEnergyConsumptionPresenter;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment cache is a HashMap keyed by Integer, which the lint check for sparse arrays would
 * otherwise flag.
 */
@SuppressLint("UseSparseArrays")
public class SpMainActivity extends TitleActivity {

	/**
	 * Tab ids used as keys in mFragmentMap and as fragment tags; valid values run from 1 to 4.
	 */
	private final int INDEX_NEW = 1;
	private final int INDEX_TIMER = 2;
	private final int INDEX_HISTORY = 3;
	private final int INDEX_LIGHT = 4;
	
	/**
	 * Starts at 0, which matches no tab, so the first switchFragment(INDEX_NEW) is not skipped and
	 * finds no previous fragment to hide.
	 */
	private int mCurrentIndex;
	
	private Button mNewButton;
	private Button mTimerButton;
	private Button mHistoryButton;
	private Button mNightLightButton;
	
	private LinearLayout mDeviceTimeLayout;
	private TextView mDeviceTimeView;
	
	public BLDeviceInfo mDeviceInfo;
	
	public BLModuleInfo mModuleInfo;
	
	/**
	 * Interface ids taken from the device profile; hasSeviceId checks against this list to choose
	 * visible tabs and to decide whether device time can be queried.
	 */
	public List<String> mGuidList = new ArrayList<String>();
	
	private BLRoomInfo mChooseRoom = null;
	
	private Timer mQueryDeviceTimer;
	
	/**
	 * Device clock in epoch milliseconds; 0 means not yet read, which makes the timer task query
	 * the device again.
	 */
	private long mDeivceTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_main_layout);
		setBackWhiteVisible();
		// Must run before querDeviceModule, which does nothing when no device was passed.
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		mChooseRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
		mEnergyConsumptionModel = new BLEnergyConsumptionPresenter(this);
		// The module lookup comes before initView so the title can prefer the module name over the
		// device name.
		querDeviceModule();
		// Views must be bound before listeners, font and visibility are applied to them.
		findView();
		setListener();
		init();
		initView();
		if(savedInstanceState != null){
			// Fragments restored by the fragment manager are dropped; switchFragment creates new ones.
			removeRestoredFragments(INDEX_NEW, INDEX_LIGHT);
		}
		switchFragment(INDEX_NEW);
		// Runs BLQueryDeviceTimeDiffTask for this device once per creation.
		new BLQueryDeviceTimeDiffTask().execute(mDeviceInfo);
	}
	
	private void findView(){
		mNewButton = (Button) findViewById(R.id.new_view);
		mTimerButton = (Button) findViewById(R.id.timer_view);
		mHistoryButton = (Button) findViewById(R.id.history_view);
		mNightLightButton = (Button) findViewById(R.id.nightlight_view);
		mDeviceTimeLayout = (LinearLayout) findViewById(R.id.device_time_layout);
		mDeviceTimeView = (TextView) findViewById(R.id.device_time_view);
	}
	
	private void init(){
		// The digital-style asset font is applied only to the device time text.
		Typeface typeFace =Typeface.createFromAsset(getAssets(), "font/led.ttf");
		mDeviceTimeView.setTypeface(typeFace);
	}
	
	private void setListener(){
		mNewButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				switchFragment(INDEX_NEW);
			}
		});
		mTimerButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				switchFragment(INDEX_TIMER);
			}
		});
		mHistoryButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				switchFragment(INDEX_HISTORY);
			}
		});
		mNightLightButton.setOnClickListener(new OnSingleClickListener(){

			@Override
			public void doOnClick(View v) {
				switchFragment(INDEX_LIGHT);
				
			}
			
		});
		// Logs a click event with module id and did, then opens SpMoreActivity with request code
		// 5; onActivityResult reads the returned module for that code.
		setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener(){

			@Override
			public void doOnClick(View v) {
				HashMap<String, String> dataMap = new HashMap<String, String>();
				dataMap.put("moduleId", mModuleInfo.getModuleId());
    			dataMap.put("did", mModuleInfo.getDid());
    			BLAppStatsticUtils.setEventOnClick("dev_more_option", dataMap);
				Intent intent = new Intent();
				intent.putExtra("INTENT_DEVICE", mDeviceInfo);
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.setClass(SpMainActivity.this, SpMoreActivity.class);
				SpMainActivity.this.startActivityForResult(intent, 5);
			
			}
			
		});
	}
	

	
	/**
	 * Lazily filled cache from tab id to fragment, so each tab keeps one instance and its state
	 * across switches.
	 */
	private HashMap<Integer,BaseFragment> mFragmentMap = new HashMap<Integer,BaseFragment>();
	
	private void switchFragment(int index){
		// Reselecting the shown tab does nothing, which also keeps a running device clock timer
		// from being stopped and restarted.
		if(mCurrentIndex == index){
			return;
		}
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		
		BaseFragment lastFragment = mFragmentMap.get(mCurrentIndex);
		if(lastFragment != null){
			// hide() does not drive fragment lifecycle callbacks, so onPause and onResume are
			// called by hand to tell the tab it left or returned to view.
			lastFragment.onPause();
			transaction.hide(lastFragment);
		}
		BaseFragment currentFragment = mFragmentMap.get(index);
		if(currentFragment == null){
			if(index == INDEX_NEW){
				currentFragment = new SpHomeFragment();
			}else if(index == INDEX_TIMER){
				currentFragment = new SpTimerTaskFragment();
			}else if(index == INDEX_HISTORY){
				currentFragment = new SpEnergyFragment();
			}else if(index == INDEX_LIGHT){
				currentFragment = new SpLightFragment();
			}else{
				// An unknown index leaves without committing and without changing mCurrentIndex.
				return;
			}
			mFragmentMap.put(index, currentFragment);
		}
		// A cached fragment is already in the container and is only shown again; a new one is
		// added under its index as tag.
		if(currentFragment.isAdded()){
			currentFragment.onResume();
		}else{
			transaction.add(R.id.sp_content_layout, currentFragment, String.valueOf(index));
		}
		transaction.show(currentFragment);
		transaction.commit();
		
		switchBroadGroud(index);
		
		mCurrentIndex = index;
		
		// Only the timer and night light tabs show the device clock; leaving them stops the timer
		// and hides the clock row while keeping its space.
		if(mCurrentIndex == INDEX_TIMER||mCurrentIndex == INDEX_LIGHT ){
			startQueryDeviceTimeTimer();
		}else{
			stopQueryDeviceTimer();
			mDeviceTimeLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Sets each of the four buttons to its pressed icon and yellow text if it matches index, else
	 * to its normal icon and black text.
	 */
	private void switchBroadGroud(int index){
		
		if(index == INDEX_NEW){
			mNewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_now_press, 0, 0);
			mNewButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
		}else{
			mNewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_now_normal, 0, 0);
			mNewButton.setTextColor(getResources().getColor(R.color.black));
		}
		
		if(index == INDEX_HISTORY){
			mHistoryButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_history_press, 0, 0);
			mHistoryButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
		}else{
			mHistoryButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_history_normal, 0, 0);
			mHistoryButton.setTextColor(getResources().getColor(R.color.black));
		}
		
		if(index == INDEX_TIMER){
			mTimerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_timer_press, 0, 0);
			mTimerButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
		}else{
			mTimerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_timer_normal, 0, 0);
			mTimerButton.setTextColor(getResources().getColor(R.color.black));
		}
		
		if(index == INDEX_LIGHT){
			mNightLightButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_night_press, 0, 0);
			mNightLightButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
		}else{
			mNightLightButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_night_normal, 0, 0);
			mNightLightButton.setTextColor(getResources().getColor(R.color.black));
		}
	}
	
	
	private void initView(){
		if(mModuleInfo != null){
			setTitle(mModuleInfo.getName());
		}else{
			setTitle(mDeviceInfo.getName());
		}
		
		// With no profile for this pid, the guid list stays empty and the history and night light
		// buttons keep their layout visibility.
		BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
		
		if(profileInfo != null){
			mGuidList.clear();
			// Only the first suid's interface list is read.
			mGuidList.addAll(((BLDevSuidInfo) profileInfo.getSuids().get(0)).getIntfsList());
			
			if(BLDevInterfacer.supportStatistics(mGuidList)){
				mHistoryButton.setVisibility(View.VISIBLE);
			}else if(hasSeviceId("pwrhistory") && BLCommonUtils.isZh(this)){
				mHistoryButton.setVisibility(View.VISIBLE);
			}else{
				mHistoryButton.setVisibility(View.GONE);
			}
		
			if(hasSeviceId("ntlight")){
				mNightLightButton.setVisibility(View.VISIBLE);
			}else{
				mNightLightButton.setVisibility(View.GONE);
			}
		}
	}
	
	
	
	/**
	 * Returns false for a null guid; otherwise a plain membership test on the profile interface
	 * list.
	 */
	public boolean hasSeviceId(String guid){
		if(guid != null &&  mGuidList != null){
			return  mGuidList.contains(guid);
		}
		return false;
	}
	
	private void querDeviceModule(){
		if(mDeviceInfo != null){
			// A module passed in the intent wins; the database is read only when none was passed,
			// and the first module found for the device's did is used.
			mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
			if(mModuleInfo == null){
				try {
					BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
					List<BLModuleInfo> moduleInfoList = moduleInfoDao.queryModuleInfoByDeviceId(mDeviceInfo.getDid());
					if(!moduleInfoList.isEmpty()){
						mModuleInfo = moduleInfoList.get(0);
					}
				} catch (SQLException e) {
					// A database error leaves mModuleInfo null, so the title falls back to the
					// device name.
					e.printStackTrace();
				}
			}
		}
	}
	
	public BLEnergyConsumptionModel mEnergyConsumptionModel;
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the clock stopped in onPause when returning to a timer or light tab; other tabs
		// remove the clock row from the layout.
		if(mCurrentIndex == INDEX_TIMER ||  mCurrentIndex == INDEX_LIGHT){
			startQueryDeviceTimeTimer();
		}else{
			mDeviceTimeLayout.setVisibility(View.GONE);
		}
	}
	
	private void startQueryDeviceTimeTimer(){
		// Devices whose interface list lacks "devtime" get no timer, and the clock row stays
		// invisible.
		if(hasSeviceId("devtime")){
			mDeviceTimeLayout.setVisibility(View.VISIBLE);
			startQueryDeviceTimer();
		}else{
			mDeviceTimeLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopQueryDeviceTimer();
	}
	
	private void stopQueryDeviceTimer(){
		if(mQueryDeviceTimer != null){
			// Resetting to 0 makes the next start query the device again instead of resuming a
			// stale local count.
			mDeivceTime = 0;
			mQueryDeviceTimer.cancel();
			mQueryDeviceTimer = null;
		}
	}
	
	private void startQueryDeviceTimer(){
		// Only one timer runs at a time; a second start while one is active does nothing.
		if(mQueryDeviceTimer == null){
			mQueryDeviceTimer = new Timer();
			// Runs on the timer's own thread at once and then every 1000 ms, so the blocking
			// dnaControl call stays off the UI thread.
			mQueryDeviceTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					// query the device clock once, then count it up locally every second
					if(mDeivceTime <= 0){
						// On failure or a null result mDeivceTime stays 0, so the query is retried
						// on the next tick and nothing is shown.
						BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("devtime");
						BLStdControlResult ctrRet = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, param);
						if(ctrRet != null && ctrRet.succeed()){
							String devTime = BLDevCtrDataUtils.devTimeParse(ctrRet.getData());
							// The parsed string is read with the pattern "Z-yyyyMMdd-HHmmss".
							Date date = BLDateUtils.strToDate(devTime, "Z-yyyyMMdd-HHmmss");
							mDeivceTime = date.getTime();
						}
					}
					// Views may only be touched on the UI thread, so the display and the
					// one-second increment are posted there.
					SpMainActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(mDeivceTime > 0){
								Calendar cl = Calendar.getInstance();
								cl.setTimeInMillis(mDeivceTime);
								// Calendar.HOUR gives 0 to 11, so 12 is added for PM to get a
								// 24-hour value, e.g. 3 PM gives 3 + 12 = 15 and 12:30 PM gives 0
								// + 12 = 12.
								int hh = cl.get(Calendar.HOUR);
								if(Calendar.PM == cl.get(Calendar.AM_PM)){
									hh += 12;
								}
								mDeviceTimeView.setText(BLDateUtils.toTime(hh, cl.get(Calendar.MINUTE), cl.get(Calendar.SECOND)));
								// After the first successful query the clock is advanced locally
								// by one second per tick rather than read from the device again.
								mDeivceTime += 1000;
							}
						}
					});
				}
			}, 0, 1000);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		if(resultCode == RESULT_OK && requestCode == 5){
			// The more-options screen returns the possibly renamed module, which replaces the
			// cached one and updates the title.
			mModuleInfo = (BLModuleInfo) resultIntent.getSerializableExtra("INTENT_MODEL");
			if(mModuleInfo != null){
				setTitle(mModuleInfo.getName());
			}
		}else if(resultCode == RESULT_OK && requestCode == 15){
			// pass the result on to the fragment currently shown
			BaseFragment currentFragment = mFragmentMap.get(mCurrentIndex);
			// Request code 15 results go only to the fragment of the current tab, if it exists.
			if(currentFragment != null){
				currentFragment.onActivityResult(requestCode, resultCode, resultIntent);
			}
			return;
		}
	}
	
	@Override
    protected void back() {
    	// Hands the current module info back to the caller with RESULT_OK, so any change made in
    	// the more-options screen is passed on.
    	Intent intent = new Intent();
		intent.putExtra("INTENT_MODEL", mModuleInfo);
		setResult(RESULT_OK, intent);
    	super.back();
    }
}
