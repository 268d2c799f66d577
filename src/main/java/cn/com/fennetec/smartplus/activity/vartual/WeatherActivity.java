/*
 * Polls a weather device for current conditions every five seconds while the screen is in the
 * foreground, and displays them. onResume starts a Timer whose thread sends the configured city to
 * the device and reads back numeric and text fields. The values are posted to the UI thread, where
 * refreshView maps the coded values onto the string arrays and icons loaded in init. onPause
 * cancels the timer, so polling follows the resume/pause cycle.
 */
package cn.com.fennetec.smartplus.activity.vartual;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WeatherActivity extends TitleActivity {

    private BLDeviceInfo mDevInfo;
    private BLModuleInfo mBLModuleInfo;

    private TextView mCityView;
    private TextView mDateView;
    private TextView mSunRiseView;
    private TextView mSunSetView;

    private TextView mWeatherTempView;
    private TextView mWeatherWeatherView;
    private TextView mWeatherWinddirView;
    private TextView mWeatherWindspeedView;
    private TextView mWeatherHumView;
    private TextView mWeatherPm25View;
    private TextView mWeatherAirView;
    private TextView mWeatherPreView;
    private TextView mWeatherVisView;
    private ImageView mWeatherIconView;

    private String[] mWeatherStrs;
    private String[] mWeatherDirStrs;
    private String[] mWeatherAirStrs;

    /**
     * Six icons, indexed by the weather code minus one, as for mWeatherStrs.
     */
    private int []mWeatherIcons = {R.drawable.weather_icon_1, R.drawable.weather_icon_2, R.drawable.weather_icon_3,
            R.drawable.weather_icon_4, R.drawable.weather_icon_5, R.drawable.weather_icon_6,};

    /**
     * Read once from the app settings when the screen is created, and sent with every poll.
     */
    private String mCityStr;
    /**
     * Non-null only between startRefreshTimer and stopRefreshTimer; the null check keeps repeated
     * resumes from starting a second timer.
     */
    private Timer mRefreshTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_layout);
        setBackWhiteVisible();

        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBLModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        init();
        findView();

        // Today's date is set once at creation and is not updated by polling.
        String dataStr = BLDateUtils.getStringByFormat(new Date(), " MM月dd日    发布");
        mDateView.setText(dataStr);

        if (mBLModuleInfo == null) {
            setTitle(mDevInfo.getName());
        } else {
            setTitle(mBLModuleInfo.getName());
        }
    }

    private void init() {
        mWeatherStrs = getResources().getStringArray(R.array.wether_value_array);
        mWeatherDirStrs = getResources().getStringArray(R.array.wether_wind_dir_array);
        mWeatherAirStrs = getResources().getStringArray(R.array.wether_qlty_array);
        mCityStr = AppContents.getSettingInfo().getCity();
    }

    private void findView() {
        mCityView = (TextView) findViewById(R.id.city_view);

        mWeatherTempView = (TextView) findViewById(R.id.weater_temp);
        mWeatherWeatherView = (TextView) findViewById(R.id.weater_weater);
        mWeatherWinddirView = (TextView) findViewById(R.id.weater_winddir);
        mWeatherWindspeedView = (TextView) findViewById(R.id.weater_speed);
        mWeatherHumView = (TextView) findViewById(R.id.weater_hum);
        mWeatherPm25View = (TextView) findViewById(R.id.weater_pm25);
        mWeatherAirView = (TextView) findViewById(R.id.weater_air);
        mWeatherPreView = (TextView) findViewById(R.id.weater_precipitation);
        mWeatherVisView = (TextView) findViewById(R.id.weater_vis);

        mDateView = (TextView) findViewById(R.id.date_view);
        mSunRiseView = (TextView) findViewById(R.id.sunrise_view);
        mSunSetView = (TextView) findViewById(R.id.sunset_view );

        mWeatherIconView = (ImageView) findViewById(R.id.weather_icon_view);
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

    private void startRefreshTimer() {
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer();
            // A delay of 0 makes the first request run at once, then every 5000 ms. The task runs
            // on the Timer's own thread, so the blocking device call does not stall the UI.
            mRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        getWeather();
                    } catch (Exception e) {
                        Log.e("weather", "refresh failed", e);
                    }
                }
            }, 0, 5000);
        }
    }

    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            // The timer is set to null after cancel because a cancelled Timer cannot schedule
            // again; the next onResume then creates a fresh one.
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    private void getWeather() {
        // The request sets "city" on the device, and the weather fields are read from the data in
        // its response.
        BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("city", mCityStr);
        final BLStdControlResult response = BLLet.Controller.dnaControl(mDevInfo.getDid(), null,dataStr );
        // A null or failed response skips the update, and the screen keeps the values from the
        // last successful poll.
        if (response != null && response.succeed()) {
            Log.i("weather", "weather= " + JSON.toJSONString(response));

            // Unboxing throws if any field is missing or is not an Integer. The timer task catches
            // the exception, so that response is skipped and polling continues.
            final int weater_temp = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "outsidetemp");
            final int weater_weater = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "weather");
            final int weater_winddir = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "winddir");
            final int weater_speed = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "windspeedkmh");
            final int weater_hum = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "outsidehumid");
            final int weater_pm25 = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "pm25");
            final int weater_air = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "outsideairquality");

            final int barometer = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "barometer");
            final int weater_vis = (Integer) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "weather_vis");

            final String city = (String) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "city");
            final String sunrise = (String) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "sunrise");
            final String sunset = (String) BLDevCtrDataUtils.checkOutItfValue(response.getData(), "sunset");

            // The values are captured as finals and the views are touched only on the UI thread,
            // since this method runs on the timer thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshView(weater_temp, weater_weater, weater_winddir,
                            weater_speed, weater_hum, weater_pm25, weater_air, barometer, weater_vis, city,
                            sunrise, sunset);
                }
            });
        }
    }

    private void refreshView(int weater_temp, int weater_weater, int weater_winddir, int weater_speed, int weater_hum,
                             int weater_pm25, int weater_air, int barometer, int weater_vis,
                             String city, String sunrise, String sunset) {
        // Any exception here, such as a code outside an array's range, leaves the rest of the
        // views unchanged for this round; the next poll tries again.
        try {
            mWeatherTempView.setText(weater_temp + "℃");
            // Weather codes count from 1: code 3 shows index 2, and 0 or a negative code falls
            // back to index 0.
            mWeatherWeatherView.setText(mWeatherStrs[weater_weater <= 0 ? 0: weater_weater-1]);
            // Wind direction and air quality are used directly as 0-based indexes into their
            // string arrays.
            mWeatherWinddirView.setText(mWeatherDirStrs[weater_winddir]);
            mWeatherWindspeedView.setText(weater_speed + "kmph");
            mWeatherHumView.setText(weater_hum + "%");
            mWeatherPm25View.setText(weater_pm25 + "ug/m³");
            mWeatherAirView.setText(mWeatherAirStrs[weater_air]);
            mWeatherPreView.setText(barometer + "KPa");

            if (weater_vis > 0) {
                // Visibility arrives in metres and is shown in kilometres to one decimal place:
                // 2500 becomes "2.5km". A value of 0 or less hides the field.
                float weaterVisK = weater_vis / 1000f;

                mWeatherVisView.setVisibility(View.VISIBLE);
                mWeatherVisView.setText(String.format("%.1f", weaterVisK) + "km");
            } else {
                mWeatherVisView.setVisibility(View.GONE);
            }

            // The icon uses the same index as the weather text. A code of 7 or more is beyond the
            // six icons and throws, so the city and sun times below are not updated in that round.
            mWeatherIconView.setImageResource(mWeatherIcons[weater_weater <=0 ? 0: weater_weater-1]);

            mCityView.setText(city);
            mSunRiseView.setText(sunrise);
            mSunSetView.setText(sunset);
        } catch (Exception e) {

        }
    }

}
