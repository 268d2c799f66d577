/*
 * Landscape control centre: a header with the user's avatar and family name, plus buttons that
 * switch the content area between the home-control pager and the energy page. Both fragments are
 * created lazily and kept, and they are switched by hide and show, so each keeps its state. A lock
 * button persists whether the screen is forced to landscape; when it is not, turning to portrait
 * closes the activity. A full wake lock is held only while the activity is resumed, and a battery
 * receiver tracks whether the device is charging.
 */
package cn.com.fennetec.smartplus.activity.landscape;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class LandscapeMainActivity extends BaseActivity {
    
    /**
     * Longer side of the display in pixels, whatever the current orientation.
     */
    public int             mPhoneWidth;
    private final static int PAGE_CENTRE    = 1;
    private final static int PAGE_ENERY     = 2;
    /**
     * Starts at −1, so the first switchFragment call always runs.
     */
    private int               mCurPage        = -1;
    
    private BaseFragment       mCurFragment;
    private BaseFragment       mControlHomeFragment;
    private BaseFragment       mEneryFragment;
    
    private LinearLayout      mCtrnCentreBtn;
    private LinearLayout      mEnergyBtn;
    private ImageView         mHomeBtn;
    private ImageView         mMicroBtn;
    private ImageView         mWindowPwrBtn;
    private ImageView         mLockBtn;
    private ImageView         mUserIconView;
    private TextView          mFamilyNameView;
    private TextView          mFamilyHintView;
    private BLModuleInfo      mModuleInfo;
    
    private PowerManager       mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private KeyguardManager    mKeyguardManager;
    
    private boolean            mBatteryStatus   = false;
    
    private HashMap<String, String> mIatResults     = new LinkedHashMap<String, String>();
    private List<String>       mWords           = new ArrayList<String>();
    
    /**
     * Reset in onResume; while true, charging changes are not recorded.
     */
    private boolean            mInVoiceCtrlAct  = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landscape_mian_layout);
        
        // Device module passed in by the caller; it is null if the extra is missing.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        
        // findView must run first, because switchFragment and initView both use the views it
        // finds.
        findView();
        setListener();
        switchFragment(PAGE_CENTRE);
        initView();
        getWindowPixel();
        // Creates the wake lock that onResume acquires, so it must exist before the first
        // onResume.
        windownAllOn();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Registered here and unregistered in onDestroy. ACTION_BATTERY_CHANGED is sticky, so the
        // current battery state arrives right after registering.
        registerReceiver(mBatteryBroadcastReceiver, filter);
    }
    
    private void findView() {
        mUserIconView = (ImageView) findViewById(R.id.user_icon);
        mFamilyNameView = (TextView) findViewById(R.id.family_name_view);
        mFamilyHintView = (TextView) findViewById(R.id.family_hint_view);
        mHomeBtn = (ImageView) findViewById(R.id.btn_home);
        mMicroBtn = (ImageView) findViewById(R.id.btn_microphone);
        mLockBtn = (ImageView) findViewById(R.id.btn_lock);
        mWindowPwrBtn = (ImageView) findViewById(R.id.btn_pwr);
        mCtrnCentreBtn = (LinearLayout) findViewById(R.id.btn_ctr_centre);
        mEnergyBtn = (LinearLayout) findViewById(R.id.btn_energy);
    }
    
    private void setListener() {
        mCtrnCentreBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_CENTRE);
            }
        });
        mEnergyBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_ENERY);
            }
        });
        mWindowPwrBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                intoSleepMode();
            }
        });
        mMicroBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                toVoiceCtrlActivity(false);
            }
        });
        mLockBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Toggles between forced landscape and free rotation, saves the choice, and sets
                // the icon to match; initView and onConfigurationChanged read the saved flag.
                if (AppContents.getSettingInfo().ctrlCentreIsLandscape()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    AppContents.getSettingInfo().ctrlCentreIsLandscape(false);
                    mLockBtn.setImageResource(R.drawable.icon_ctrl_unlock);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    AppContents.getSettingInfo().ctrlCentreIsLandscape(true);
                    mLockBtn.setImageResource(R.drawable.icon_ctrl_lock);
                }
            }
        });
        mHomeBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                switchHomePage();
            }
        });
    }
    
    private void switchHomePage() {
    	
		// The centre fragment is created in onCreate, so this normally holds the CtrlHomeFragment;
		// the cast relies on that.
		if(mControlHomeFragment!=null){
			((CtrlHomeFragment)mControlHomeFragment).switchHome();
		}
	}

	private void intoSleepMode() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 with RESULT_OK locks the screen at once through the device policy
        // manager.
        if(resultCode == RESULT_OK && requestCode==5){
            DevicePolicyManager mManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
            mManager.lockNow();
        }
    }

    private void switchFragment(int page) {
        // Selecting the page already shown does nothing.
        if (page != mCurPage) {
            FragmentManager fgManager = getSupportFragmentManager();
            FragmentTransaction transaction = fgManager.beginTransaction();
            BaseFragment newFragment;
            if (page == PAGE_CENTRE) {
                // Created once and reused, so switching back returns to the same instance and
                // state.
                if (mControlHomeFragment == null) {
                    mControlHomeFragment = new CtrlHomeFragment();
                }
                newFragment = mControlHomeFragment;
            } else {
                if (mEneryFragment == null) {
                    mEneryFragment = new CtrlEneryFragment();
                }
                newFragment = mEneryFragment;
            }
    
            // A fragment is added only the first time; getFragments can be null before anything
            // has been added. After that it is only hidden or shown.
            if (getSupportFragmentManager().getFragments() == null
                || !getSupportFragmentManager().getFragments().contains(newFragment)) {
                transaction.add(R.id.content_layout, newFragment);
            }
    
            if (mCurFragment != null) {
                transaction.hide(mCurFragment);
            }
            transaction.show(newFragment);
            transaction.commit();
            mCurFragment = newFragment;
            // Button states and mCurPage change only after the transaction is committed.
            switchMenu(page);
            mCurPage = page;
        }
    }
    
    private void switchMenu(int page) {
        // The home button appears only on the centre page, whose background is highlighted.
        if (page == PAGE_CENTRE) {
        	mHomeBtn.setVisibility(View.VISIBLE);
            mCtrnCentreBtn.setBackgroundColor(getResources().getColor(R.color.ctrl_btn_press));
        } else {
        	mHomeBtn.setVisibility(View.GONE);
            // Resource 0 clears the background.
            mCtrnCentreBtn.setBackgroundResource(0);
        }
        if (page == PAGE_ENERY) {
            mEnergyBtn.setBackgroundColor(getResources().getColor(R.color.ctrl_btn_press));
        } else {
            mEnergyBtn.setBackgroundResource(0);
        }
    }
    
    private void initView() {
        String iconPath = AppContents.getUserInfo().getUserIconPath();
        if (!TextUtils.isEmpty(iconPath)) {
            // Loads the avatar asynchronously and crops it to a circle in the completion callback.
            BLImageLoaderUtils.getInstence(this).displayImage(iconPath, mUserIconView, new SimpleImageLoadingListener() {
                
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            });
        }
        // Reads the static family info, which must already be set; null would throw here.
        mFamilyNameView.setText(HomePageActivity.mBlFamilyInfo.getName());
        
        // Applies the saved orientation at startup and sets the lock icon to match.
        if (AppContents.getSettingInfo().ctrlCentreIsLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mLockBtn.setImageResource(R.drawable.icon_ctrl_lock);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            mLockBtn.setImageResource(R.drawable.icon_ctrl_unlock);
        }
    }
    
    private void getWindowPixel() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Example: 1080×1920 or 1920×1080 both give 1920.
        mPhoneWidth = width > height ? width : height;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turning to portrait without the landscape lock closes the activity after 150 ms.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT&&!AppContents.getSettingInfo().ctrlCentreIsLandscape()) {
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    finish();
                }
            }, 150);
        }
    }
    
    private void windownAllOn() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Only created here; onResume acquires it and onPause releases it, so the screen stays on
        // only while the activity is in front.
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getName());
    }
    
    @Override
    public void onBackPressed() {
        back();
    }
    
    @Override
    protected void back() {
        // Returns RESULT_OK with no data before the base back handling runs.
        setResult(RESULT_OK, null);
        super.back();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Balanced by the release in onPause, so the reference-counted lock never builds up.
        mWakeLock.acquire();
        // Returning to this screen clears the flag, so charging changes are tracked again.
        mInVoiceCtrlAct = false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mWakeLock.release();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
       
        unregisterReceiver(mBatteryBroadcastReceiver);
    }
    
    private void toVoiceCtrlActivity(boolean wakeUp) {
    }
    
    private void startOrStopRecognizer(boolean batteryState) {
        
        // Acts only when the charging state actually changes and the flag is false, then records
        // the new state.
        if (batteryState != mBatteryStatus && !mInVoiceCtrlAct) {
            mBatteryStatus = batteryState;
            if(mBatteryStatus){
            }
            
        }
    }
    
    private BroadcastReceiver mBatteryBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            // Only ACTION_BATTERY_CHANGED is handled; the power connected and disconnected actions
            // reach this receiver but match no branch.
            if ( Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Charging and full both count as on power; for example,
                // BATTERY_STATUS_DISCHARGING gives false.
                if(state == BatteryManager.BATTERY_STATUS_CHARGING ||state == BatteryManager.BATTERY_STATUS_FULL){
                    startOrStopRecognizer(true);
                }else{
                    startOrStopRecognizer(false); 
                }
                
            }
        }
    };
    
    
    private void openWindow() {
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        
        // Replaces mWakeLock with a dim lock that also wakes the screen and takes it at once, so
        // the lock released in onPause would then be this one.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
            | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
        
        mWakeLock.acquire();
        // Turns off the keyguard so the screen opens without the lock screen.
        mKeyguardLock = mKeyguardManager.newKeyguardLock("");
        mKeyguardLock.disableKeyguard();
    }
}
