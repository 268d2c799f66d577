/*
 * Shows an air sensor's readings as five circular gauges with text labels, and polls the device
 * for new readings while the fragment is visible. setContentView takes the starting reading from
 * the host A1HomeActivity, builds the label tables, binds the views and draws once through
 * initView. onResume starts a scan animation and a Timer that sends the same refresh command every
 * three seconds through BLLet.Controller.dnaPassthrough on the timer's thread. Each parsed reply
 * replaces mA1Info, and initView reruns on the UI thread. onPause stops the animation and cancels
 * the timer, so polling runs only between resume and pause.
 */
package cn.com.fennetec.smartplus.activity.a1;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.CircleProgress;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>A1 Air assistant</p>  
 * <p>Title: A1 Home Fragment</p>  
 * <p>Description: Home Layout</p>  
 */
public class A1HomeFragment extends BaseFragment {
	private A1HomeActivity mA1HomeActivity;
	private BLNetWorkDataParser mBroadLinkNetworkData;
	private A1Info mA1Info;
	
	private CircleProgress mAirProgress;
	private CircleProgress mHumProgress;
	private CircleProgress mLightProgress;
	private CircleProgress mVoiceProgress;
	private CircleProgress mTemProgress;

	//A1 item value
	private TextView mAirText;
	private TextView mHumText;
	private TextView mTemText;
	private TextView mVoiceText;
	private TextView mLightText;
	
	private String[] mAirValues;
	private String[] mLightValues;
	private String[] mVoicesValues;
	
	private View mEairScanView;
	//Air Quality rotate animation
    private Animation mScanAnim;
    
    private Timer mGetA1InfoTimer;
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.a1_home_layout, container, false);
		
		// The host must be an A1HomeActivity, or this cast throws ClassCastException.
		mA1HomeActivity = (A1HomeActivity)getActivity();
		//obtain a1 status
		mA1Info = mA1HomeActivity.mA1Info;
		mBroadLinkNetworkData = BLNetWorkDataParser.getInstace();
		
		// initData and findView must both run before initView, which indexes the label arrays and
		// writes into the bound views.
		initData();
		findView(view);
		
		initView();
		
		loadAnmin();
		
		return view;
	}

	private void findView(View view) {
		mAirProgress = (CircleProgress)view.findViewById(R.id.eair_progress);
		mHumProgress = (CircleProgress)view.findViewById(R.id.hum_progress);
		mTemProgress = (CircleProgress)view.findViewById(R.id.tem_progress);
		mLightProgress = (CircleProgress)view.findViewById(R.id.light_progress);
		mVoiceProgress = (CircleProgress)view.findViewById(R.id.voice_progress);
		
		mAirText =(TextView)view.findViewById(R.id.air_text);
		mHumText =(TextView)view.findViewById(R.id.hum_text);
		mTemText =(TextView)view.findViewById(R.id.tem_text);
		mLightText =(TextView)view.findViewById(R.id.light_text);
		mVoiceText =(TextView)view.findViewById(R.id.voice_text);
		
		mEairScanView = view.findViewById(R.id.eair_scan_view);
	}
	
	private void initData() {
		// Each table maps a reading code 0..3 to a label, e.g. air_condition 1 selects
		// str_main_fine; any other code throws ArrayIndexOutOfBoundsException inside initView's
		// try.
		mAirValues = new String[]{getString(R.string.str_main_optimal),getString(R.string.str_main_fine),getString(R.string.str_main_normal),getString(R.string.str_main_bad)};
		mLightValues = new String[]{getString(R.string.str_main_dark),getString(R.string.str_main_dim),getString(R.string.str_main_normal),getString(R.string.str_main_bright)};
		mVoicesValues = new String[]{getString(R.string.str_main_quiet),getString(R.string.str_main_normal),getString(R.string.str_main_noise),getString(R.string.str_main_noisy)};
	}
	
	/**
	 * Refresh UI
	 */
	private void initView(){
		// While mA1Info is null, the views keep their layout defaults until a poll succeeds.
		if(mA1Info != null){
			//catching aviod status convert fail
			try {
				mAirText.setText(mAirValues[mA1Info.air_condition]);
				mHumText.setText(mA1Info.humidity+"%");
				mLightText.setText(mLightValues[mA1Info.light]);
				mVoiceText.setText(mVoicesValues[mA1Info.voice]);
				mTemText.setText(String.valueOf(mA1Info.temperature));

				// Humidity and temperature are cast to int for the gauges, dropping any fraction,
				// while the text shows the full value.
				mHumProgress.setMainProgress((int)mA1Info.humidity);
				mTemProgress.setMainProgress((int)mA1Info.temperature);
				mVoiceProgress.setMainProgress(mA1Info.voice);
				mLightProgress.setMainProgress(mA1Info.light);
				// The air gauge is inverted: code 0 gives 5 and code 3 gives 2.
				mAirProgress.setMainProgress(5-mA1Info.air_condition);
			} catch (Exception e) {
				
			}
		}
}	
	/**
	 * Load anim
	 */
	private void loadAnmin() {
    	mScanAnim = AnimationUtils.loadAnimation(getActivity(),R.anim.eair_anim);
    	// The scan view is shown only while the animation runs and is hidden when it ends.
    	mScanAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mEairScanView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				mEairScanView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mEairScanView.setVisibility(View.INVISIBLE);
			}
		});
    	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//Start animation
        mEairScanView.startAnimation(mScanAnim);

        // The null check stops a second timer from being created, because onPause resets the field
        // to null.
        if(mGetA1InfoTimer == null){
        	// The command bytes are built once and reused on every tick.
        	final byte[] refreshData = mBroadLinkNetworkData.a1RefreshBytes();
        	mGetA1InfoTimer = new Timer();
        	// With a delay of 0 and a period of 3000 ms, the first poll runs at once.
        	mGetA1InfoTimer.schedule(new TimerTask(){
				@Override
				public void run() {
					getA1Info(refreshData);
				}
			}, 0, 3*1000);
        }
        
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//Close animation
		mEairScanView.clearAnimation();
		
		if(mGetA1InfoTimer != null){
			mGetA1InfoTimer.cancel();
			// A cancelled Timer cannot be scheduled again, so the field is cleared and the next
			// onResume creates a fresh one.
			mGetA1InfoTimer = null;
		}
	}
	
	/**
	 * Obtain a1 info
	 * @param refreshData	
	 */
	private void getA1Info(byte[] refreshData) {
		try {
			// This is a blocking call made on the Timer thread, with null passed as the second
			// argument.
			BLPassthroughResult resultObj = BLLet.Controller.dnaPassthrough(
					mA1HomeActivity.mDeviecInfo.getDid(), null, refreshData);
			if(resultObj != null && resultObj.succeed()){
				BLLog.i("a1 home status result :", ""+BLCommonUtils.bytesToHexString(resultObj.getData()));
				A1Info info = mBroadLinkNetworkData.a1RefreshBytesParse(resultObj.getData());
				// If the reply cannot be parsed, the last reading is kept, but the views are still
				// redrawn.
				if(info!=null){
					mA1Info = info;
				}
				
				// getActivity returns null after the fragment is detached; the UI update is
				// skipped then.
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initView();
						}
					});
				}
			}
		} catch (Exception e) {
			// Failures are only logged, and the next tick tries again.
			BLLog.e("A1 home fragment", e.getMessage(), e);
		}
	}
}
