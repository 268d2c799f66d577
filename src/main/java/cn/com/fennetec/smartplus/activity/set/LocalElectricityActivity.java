/*
 * Lets the user set a daily valley (low-price) time range and peak and valley electricity prices,
 * and sends them to the cloud and to supporting devices. onCreate fills the screen from stored
 * settings, then starts a cloud query whose success fills it again. Picker and edit dialogs change
 * only the on-screen text, and the fields on screen are the source of truth when saving. Pressing
 * the title's left button or Back calls savePeakTime, which copies the screen into
 * mUserPeakTimeInfo and posts it in SetPeakTimeTask. Only after the server accepts it is the value
 * stored locally and pushed to each device that lists the "peaktime" interface.
 */
package cn.com.fennetec.smartplus.activity.set;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.PeakTimeQueryTask;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.http.data.UserPeakTimeInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLTimerPickerAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.text.NumberFormat;
import java.util.List;

public class LocalElectricityActivity extends TitleActivity {

    private RelativeLayout mStartTimeLayout;
    private RelativeLayout mEndTimeLayout;
    private RelativeLayout mHighPriceLayout;
    private RelativeLayout mLowPriceLayout;

    private TextView mHighTime;
    private TextView mLowTime;
    private TextView mStartTime;
    private TextView mEndTime;
    private TextView mHighPrice;
    private TextView mLowPrice;

    /**
     * Set by the start or end layout's click handler before its picker opens, so that
     * changeTimeView knows which of the two texts the picked time replaces.
     */
    private boolean mIsStartTime;    // 开始时间还是结束时间
    /**
     * mHour and mMin hold the last time confirmed in a picker, until changeTimeView formats it.
     */
    private int mHour;
    private int mMin;

    /**
     * Shared by initView (loaded from settings), savePeakTime (filled from the screen),
     * SetPeakTimeTask (sent and stored) and setDevPeakTime (read back).
     */
    private UserPeakTimeInfo mUserPeakTimeInfo;

    /**
     * Created in initView from the default locale; its currency symbol is appended to every price
     * shown.
     */
    private NumberFormat mNumberFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_electricity_layout);
        setTitle(R.string.str_settings_local_electricity);
        setBackWhiteVisible();
        findView();

        setListener();
        initView();
        // Runs after initView, so stored values are shown at once and the cloud result replaces
        // them when it arrives.
        queryCloudInfo();
    }

    private void findView() {
        mStartTimeLayout = findViewById(R.id.start_time_layout);
        mEndTimeLayout = findViewById(R.id.end_time_layout);

        mHighPriceLayout = findViewById(R.id.high_price_layout);
        mLowPriceLayout = findViewById(R.id.low_price_layout);

        mStartTime = findViewById(R.id.start_time_tv);
        mEndTime = findViewById(R.id.end_time_tv);

        mHighTime = findViewById(R.id.high_time);
        mLowTime = findViewById(R.id.low_time);

        mHighPrice = findViewById(R.id.high_price_tv);
        mLowPrice = findViewById(R.id.low_price_tv);
    }

    private void setListener() {
        // The left title button saves rather than going straight back; the activity closes only
        // after the save succeeds.
        setLeftButtonOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                savePeakTime();
            }
        });

        mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mIsStartTime = true;
                // The picker opens on the time now shown; text that cannot be split as H:M opens
                // it at 00:00.
                int[] time = splitTime(mStartTime.getText().toString());
                BLTimerPickerAlert.showAlert(LocalElectricityActivity.this, time[0], time[1], 0, false, new BLTimerPickerAlert.OnSelectListener() {
                    @Override
                    public void onSure(int hour, int min, int sec) {
                        mHour = hour;
                        mMin = min;
                        changeTimeView();
                    }
                });
            }
        });

        mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mIsStartTime = false;
                int[] time = splitTime(mEndTime.getText().toString());
                BLTimerPickerAlert.showAlert(LocalElectricityActivity.this, time[0], time[1], 0, false, new BLTimerPickerAlert.OnSelectListener() {
                    @Override
                    public void onSure(int hour, int min, int sec) {
                        mHour = hour;
                        mMin = min;
                        changeTimeView();
                    }
                });
            }
        });

        mHighPriceLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The OK button only changes the shown price; nothing is stored until savePeakTime
                // runs.
                AlertDialog mDialog = BLAlert.showEditDilog(LocalElectricityActivity.this, getString(R.string.str_peak_electricity) + "(" + getString(R.string.str_local_electricity_price, mNumberFormat.getCurrency().getSymbol()) + ")", null, null, getString(R.string.str_electricity_price_number)
                        , getString(R.string.str_common_sure), getString(R.string.str_cancel), new BLAlert.BLEditDialogOnClickListener() {
                            @Override
                            public void onClink(String name) {
                                try {
                                    // Only checks that the input is a number. On failure the
                                    // exception is swallowed and the old text stays. On success
                                    // the raw input is shown as typed, so "0.50" stays "0.50".
                                    Float.parseFloat(name);
                                    mHighPrice.setText(getString(R.string.str_local_electricity_price, name + " " + mNumberFormat.getCurrency().getSymbol()));
                                } catch (Exception e) {

                                }
                            }

                            @Override
                            public void onClinkCacel(String name) {

                            }
                        });
                // Both dialog buttons are recoloured after showEditDilog returns, which relies on
                // the dialog already being shown so its buttons exist.
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
                mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
            }
        });

        mLowPriceLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                AlertDialog mDialog = BLAlert.showEditDilog(LocalElectricityActivity.this, getString(R.string.str_low_peak_electricity) + "(" + getString(R.string.str_local_electricity_price, mNumberFormat.getCurrency().getSymbol()) + ")", null, null, getString(R.string.str_electricity_price_number)
                        , getString(R.string.str_common_sure), getString(R.string.str_cancel), new BLAlert.BLEditDialogOnClickListener() {
                            @Override
                            public void onClink(String name) {
                                try {
                                    // Same check as the peak price: invalid input leaves the
                                    // valley price unchanged.
                                    Float.parseFloat(name);
                                    mLowPrice.setText(getString(R.string.str_local_electricity_price, name + " " + mNumberFormat.getCurrency().getSymbol()));
                                } catch (Exception e) {

                                }
                            }

                            @Override
                            public void onClinkCacel(String name) {

                            }
                        });
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
                mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
            }
        });
    }

    /**
     * Builds the time range as "start-end", for example "23:00-07:00". The prices are parsed from
     * the shown text, and any part that fails to parse is saved as 0.
     */
    public void savePeakTime() {
        String string = mStartTime.getText().toString() + "-" + mEndTime.getText().toString();
        String high = getElectricityPriceValue(mHighPrice.getText().toString());
        String low = getElectricityPriceValue(mLowPrice.getText().toString());
        if (checkInput(string, high, low)) {
            // No stored or cloud info yet, so a fresh object is made to hold the values from the
            // screen.
            if (mUserPeakTimeInfo == null) {
                mUserPeakTimeInfo = new UserPeakTimeInfo();
            }

            float highValue = 0;
            float lowValue = 0;
            try {
                highValue = Float.parseFloat(high);
            } catch (Exception e) {

            }
            try {
                lowValue = Float.parseFloat(low);
            } catch (Exception E) {

            }

            mUserPeakTimeInfo.setPvetime(string);
            mUserPeakTimeInfo.setPeakprice(highValue);
            mUserPeakTimeInfo.setValleyprice(lowValue);
            // The upload runs on the application executor. mUserPeakTimeInfo is passed, and the
            // same instance is later stored and read in onPostExecute.
            new SetPeakTimeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mUserPeakTimeInfo);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press saves instead of going to the superclass. Repeated key events and
        // all other keys take the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            savePeakTime();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Turns "07:30" into {7, 30}. A missing colon, a non-number or an empty string gives {0, 0},
     * because any exception is caught.
     */
    private int[] splitTime(String time) {

        int[] times = new int[2];
        try {
            String[] strings = time.split(":");
            times[0] = Integer.parseInt(strings[0]);
            times[1] = Integer.parseInt(strings[1]);
        } catch (Exception e) {
            times[0] = 0;
            times[1] = 0;
        }
        return times;
    }

    private boolean checkInput(String string, String high, String low) {
        return true;
    }

    /**
     * Also called again after the cloud query succeeds, so every view is reset from AppContents
     * settings each time. Prices default to "0.0" plus the currency symbol when nothing is stored.
     */
    private void initView() {
        mNumberFormat = NumberFormat.getCurrencyInstance();
        mHighPrice.setText(getString(R.string.str_local_electricity_price, "0.0 " + mNumberFormat.getCurrency().getSymbol()));
        mLowPrice.setText(getString(R.string.str_local_electricity_price, "0.0 " + mNumberFormat.getCurrency().getSymbol()));

        mUserPeakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();
        if (mUserPeakTimeInfo != null) {
            // The stored range must be "start-end", with at least two parts after splitting on
            // "-".
            if (!TextUtils.isEmpty(mUserPeakTimeInfo.getPvetime())) {
                String[] times = mUserPeakTimeInfo.getPvetime().split("-");
                mStartTime.setText(times[0]);
                mEndTime.setText(times[1]);
                // The chosen start–end span is the valley period and the peak is its complement.
                // For example, start 23:00 and end 07:00 give valley "23:00-07:00" and peak
                // "07:00-23:00".
                mHighTime.setText(mEndTime.getText() + "-" + mStartTime.getText());
                mLowTime.setText(mStartTime.getText() + "-" + mEndTime.getText());
            }

            mHighPrice.setText(getString(R.string.str_local_electricity_price, mUserPeakTimeInfo.getPeakprice() + " " + mNumberFormat.getCurrency().getSymbol()));
            mLowPrice.setText(getString(R.string.str_local_electricity_price, mUserPeakTimeInfo.getValleyprice() + " " + mNumberFormat.getCurrency().getSymbol()));
        }
    }

    /**
     * Zero-pads hour and minute to two digits (hour 7, minute 5 gives "07:05"). It writes the
     * result into the start or end field according to mIsStartTime, then rebuilds both period
     * labels.
     */
    private void changeTimeView() {

        String hourString = "";
        String minString = "";

        if (mHour >= 0 && mHour <= 9) {
            hourString = "0" + mHour;
        } else {
            hourString = mHour + "";
        }

        if (mMin >= 0 && mMin <= 9) {
            minString = "0" + mMin;
        } else {
            minString = mMin + "";
        }

        if (mIsStartTime) {
            mStartTime.setText(hourString + ":" + minString);
        } else {
            mEndTime.setText(hourString + ":" + minString);
        }

        mHighTime.setText(mEndTime.getText() + "-" + mStartTime.getText());
        mLowTime.setText(mStartTime.getText() + "-" + mEndTime.getText());
    }

    /**
     * Called only after a successful upload, when mUserPeakTimeInfo holds the just-saved
     * "start-end" string.
     */
    private void setDevPeakTime() {
        String[] timestrings = mUserPeakTimeInfo.getPvetime().split("-");
        List<BLDeviceInfo> mDevList = mApplication.mBLDeviceManager.getDevList();

        for (int i = 0; i < mDevList.size(); i++) {
            BLDevProfileInfo mProfileInfo = BLProfileTools.queryProfileInfoByPid(mDevList.get(i).getPid());
            // Checks only the profile's first suid. A device qualifies when its interface list
            // contains "peaktime"; devices without a profile are skipped.
            if (mProfileInfo != null && ((BLDevSuidInfo) mProfileInfo.getSuids().get(0)).getIntfsList().contains("peaktime")) {
                BLStdControlParam mParam = BLDevCtrDataUtils.setPeakTime(timestrings[0], timestrings[1]);
                // Each matching device gets its own thread, so a slow or failing device does not
                // hold up the others.
                SavePeakTimeThread mTimeThread = new SavePeakTimeThread(mDevList.get(i), mParam);
                mTimeThread.start();
            }
        }
    }

    private void queryCloudInfo() {
        PeakTimeQueryTask mTimeQueryTask = new PeakTimeQueryTask(this);
        mTimeQueryTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        // The listener is attached after the task is started; on success the screen is rebuilt
        // from settings through initView.
        mTimeQueryTask.setGetPeakListener(new PeakTimeQueryTask.GetPeakListener() {
            @Override
            public void success() {
                initView();
            }
        });
    }

    /**
     * Shows a progress dialog while the peak info is uploaded, and on success stores it, closes
     * the screen and updates devices.
     */
    private class SetPeakTimeTask extends AsyncTask<UserPeakTimeInfo, Void, BaseResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(LocalElectricityActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(UserPeakTimeInfo... params) {
            BaseResult baseResult = null;
            // A timestamp request comes first; its timestamp goes into the signature and its key
            // encrypts the body. If the request fails or returns an error, nothing is posted and
            // the result stays null.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(LocalElectricityActivity.this);
            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
                String session = AppContents.getUserInfo().getSession();
                String uid = AppContents.getUserInfo().getUserId();

                // The user id is set on the object before it is serialized, so it is part of the
                // JSON body and of the signature.
                params[0].setUserid(AppContents.getUserInfo().getUserId());

                String bodyStr = JSON.toJSONString(params[0]);
                // The header signature is the MD5 of the JSON body, a constant key string, the
                // server timestamp and the user id, concatenated in that order.
                String headSign = BLEncryptUtils.MD5String(bodyStr + "YOUR_SIGN_KEY" + requestTimestampResult.getTimestamp()
                        + uid);
                UserHeadParam headParam = new UserHeadParam(requestTimestampResult.getTimestamp(), headSign);
                headParam.setLoginsession(session);
                headParam.setUserid(uid);
                // The JSON body is AES-encrypted, without padding, using the byte form of the key
                // returned with the timestamp.
                byte[] bodyByte = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(requestTimestampResult.getKey()), bodyStr);
                BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(LocalElectricityActivity.this);
                baseResult = httpPostAccessor.execute(BLApiUrls.Family.SET_PEAK_INFO(), headParam, bodyByte, BaseResult.class);
            }
            return baseResult;
        }

        @Override
        protected void onPostExecute(BaseResult baseResult) {
            super.onPostExecute(baseResult);
            progressDialog.dismiss();
            // A null result (timestamp failure) or a nonzero error code leaves local settings
            // untouched and keeps the screen open with no message.
            if (baseResult != null && baseResult.getError() == 0) {
                AppContents.getSettingInfo().setPeakTimeInfo(mUserPeakTimeInfo);
                // setDevPeakTime runs after back(), still reading mUserPeakTimeInfo from this
                // instance.
                back();
                setDevPeakTime();
            }
        }
    }

    /**
     * Sends one control parameter to one device on a background thread.
     */
    class SavePeakTimeThread extends Thread {

        private BLDeviceInfo deviceInfo;
        private BLStdControlParam dataStr;

        public SavePeakTimeThread(BLDeviceInfo deviceInfo, BLStdControlParam dataStr) {
            this.deviceInfo = deviceInfo;
            this.dataStr = dataStr;
        }

        @Override
        public void run() {
            super.run();
            BLStdControlResult controlResult;
            // Up to 3 attempts; the loop stops at the first non-null result that reports success.
            // If all attempts fail, the failure is silently dropped.
            for (int i = 0; i < 3; i++) {
                controlResult = (BLStdControlResult) BLLet.Controller.dnaControl(deviceInfo.getDid(), null, dataStr);
                if (controlResult != null && controlResult.succeed()) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the text before the first space; for "0.5 $" it gives "0.5". The price text is
     * always built with a space after the number, and text with no space would throw.
     */
    private String getElectricityPriceValue(String string) {
        return string.substring(0, string.indexOf(" "));
    }
}
