/*
 * Shows eight status readings of one device as text and refreshes them every two seconds while the
 * screen is in the foreground. onResume starts a Timer and onPause cancels it. On each tick the
 * timer thread sends a "human_air" status query through BLLet.Controller.dnaControl and reads
 * eight integer fields from a successful reply. Those integers go to the UI thread, where each one
 * picks an entry from a string array loaded from resources in init. The right title button opens
 * HumanParamActivity for the same device.
 */
package cn.com.fennetec.smartplus.activity.vartual;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class HumanActivity extends TitleActivity {

    private BLModuleInfo mModuleInfo;
    private BLDeviceInfo mDevInfo;

    private TextView mTempView;
    private TextView mEmotionView;
    private TextView mSleepView;
    private TextView mFatigueView;
    private TextView mHungryView;
    private TextView nLightView;
    private TextView mNoiseView;
    private TextView mAirView;

    /**
     * Display strings for each reading, indexed by the integer the device reports for that field.
     */
    private String[] mTempStrs;
    private String[] mEmotionStrs;
    private String[] mSleepStrs;
    private String[] mFatigueStrs;
    private String[] mHungryStrs;
    private String[] nLightStrs;
    private String[] mNoiseStrs;
    private String[] mAirStrs;

    /**
     * Non-null only between onResume and onPause; the null checks in start and stop depend on
     * that.
     */
    private Timer mRefreshTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.human_layout);
        setBackWhiteVisible();

        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        // The string arrays are loaded before any view is filled in, and refreshView indexes them
        // on every poll.
        init();
        findView();
        setListener();

        // The title is the module name when a module was passed in, and the device name otherwise.
        if (mModuleInfo == null) {
            setTitle(mDevInfo.getName());
        } else {
            setTitle(mModuleInfo.getName());
        }
    }

    private void init() {
        mTempStrs = getResources().getStringArray(R.array.human_temp_array);
        mEmotionStrs = getResources().getStringArray(R.array.human_emotion_array);
        mSleepStrs = getResources().getStringArray(R.array.human_sleep_array);
        mFatigueStrs = getResources().getStringArray(R.array.human_fatigue_array);
        mHungryStrs = getResources().getStringArray(R.array.human_hungry_array);
        nLightStrs = getResources().getStringArray(R.array.human_light_array);
        mNoiseStrs = getResources().getStringArray(R.array.human_noise_array);
        mAirStrs = getResources().getStringArray(R.array.human_air_array);
    }

    private void findView() {
        mTempView = (TextView) findViewById(R.id.human_temp_view);
        mEmotionView = (TextView) findViewById(R.id.human_emotion_view);
        mSleepView = (TextView) findViewById(R.id.human_sleep_view);
        mFatigueView = (TextView) findViewById(R.id.human_fatigue_view);
        mHungryView = (TextView) findViewById(R.id.human_hungry_view);
        nLightView = (TextView) findViewById(R.id.human_light_view);
        mNoiseView = (TextView) findViewById(R.id.human_noise_view);
        mAirView = (TextView) findViewById(R.id.human_air_view);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.drawable.set, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // Only the device is passed on; the module info stays in this screen.
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                intent.setClass(HumanActivity.this, HumanParamActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRefreshTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    /**
     * The null check keeps a second resume from starting a second timer. The first tick runs at
     * once (delay 0) and the rest follow every 2000 ms on the Timer's own thread, so the blocking
     * device call never runs on the UI thread.
     */
    private void startRefreshTimer() {
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer();
            mRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        getWeather();
                    } catch (Exception e) {
                        Log.e("human", "refresh failed", e);
                    }
                }
            }, 0, 2000);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and the next
     * startRefreshTimer builds a new one.
     */
    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Runs on the timer thread. The request names only "human_air", and the eight readings are all
     * read from the data of that one reply. A null or failed reply is skipped without telling the
     * user, and the next tick tries again.
     */
    private void getWeather() {
        BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("human_air");

        BLStdControlResult response = BLLet.Controller.dnaControl(mDevInfo.getDid(), null, dataStr);

        if (response != null && response.succeed()) {
            // Each value is unboxed to int, so a missing key in the response data throws here. The
            // timer task catches the exception, so that response is skipped and polling continues.
            final int human_temp = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "human_temp");
            final int human_emotion = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "human_emotion");
            final int human_sleep = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "human_sleep");
            final int human_fatigue = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "human_fatigue");
            final int human_hungry = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "human_hungry");
            final int human_light = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "human_light");
            final int human_noise = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "human_noise");
            final int human_air = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "human_air");

            // The values are final locals so the Runnable can capture them, and the views are only
            // touched on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView(human_temp, human_emotion, human_sleep, human_fatigue, human_hungry, human_light, human_noise, human_air);
                }
            });
        }
    }

    /**
     * Each reading is used as an array index. For example, human_temp = 2 shows mTempStrs[2] in
     * the temperature view.
     */
    private void refreshView(int human_temp, int human_emotion, int human_sleep, int human_fatigue, int human_hungry, int human_light, int human_noise, int human_air) {
        mTempView.setText(mTempStrs[human_temp]);
        mEmotionView.setText(mEmotionStrs[human_emotion]);
        mSleepView.setText(mSleepStrs[human_sleep]);
        mFatigueView.setText(mFatigueStrs[human_fatigue]);
        mHungryView.setText(mHungryStrs[human_hungry]);
        nLightView.setText(nLightStrs[human_light]);
        mNoiseView.setText(mNoiseStrs[human_noise]);
        mAirView.setText(mAirStrs[human_air]);
    }
}
