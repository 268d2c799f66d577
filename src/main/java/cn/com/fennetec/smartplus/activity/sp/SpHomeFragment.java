/*
 * Controls one device's power switch and, when the device profile supports statistics, shows its
 * current power, this month's energy and that energy's cost. While the fragment is resumed, two
 * timers run every 3 seconds on background threads. One reads the switch state and redraws the
 * button. The other fetches the monthly data until a fetch succeeds, and reads current power on
 * every tick. A button tap runs a task that sends the opposite of the last known switch state. The
 * flags mInSwitchControl, mInQueryMonthPwr and mInQueryMonthPwrSuccess are shared between the
 * timer threads and the UI thread to stop work from overlapping.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.PeakTimeQueryTask;
import cn.com.fennetec.smartplus.data.BLDevInterfacer;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.http.data.DevElecInfo;
import cn.com.fennetec.smartplus.http.data.UserPeakTimeInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Description : A fragment to manage common device.
 */
public class SpHomeFragment extends BaseFragment {

    /**
     * Switch button
     */
    private Button mSwitchButton;

    /**
     * Switch status
     */
    private int mSwitchStatus;

    /**
     * Main activity
     */
    private SpMainActivity mActivity;

    /**
     * Switch control state flag
     */
    private boolean mInSwitchControl = false;

    /**
     * Whether the monthly power query has succeeded
     */
    private boolean mInQueryMonthPwrSuccess = false;

    /**
     * Whether the monthly power query is running
     */
    private boolean mInQueryMonthPwr = false;

    /**
     * Current pwr timer
     */
    private Timer mCurPwrTimer;

    /**
     * Current electric
     */
    private TextView mCurPwrView;

    /**
     * Monthly electricity data
     */
    private DevElecInfo mDevElecInfo;

    /**
     * Timer updates the timed task
     */
    private Timer mSwitchStateTimer;

    /**
     * Monthly consumption energy.
     */
    private TextView mMonthPwrView;

    /**
     * Current currency price
     */
    private TextView mPriceView;

    /**
     * Current currency code view.
     */
    private TextView mCurrencyCodeView;

    /**
     * Power monitoring view.
     */
    private LinearLayout mPowerLayout;

    /**
     * Set the content view.
     *
     * @return Content view.
     */
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_home_layout, container, false);
        // The host must be an SpMainActivity, because its device info, energy model and guid list
        // are read directly; any other host makes this cast throw.
        mActivity = (SpMainActivity) getActivity();
        // findView must run first, because setListener, initView and refreshView all use the view
        // fields it fills.
        findView(view);
        setListener();
        initView();
        initData();
        return view;
    }

    /**
     * Find all the view.
     *
     * @param view Root view.
     */
    private void findView(View view) {
        mSwitchButton = (Button) view.findViewById(R.id.btn_switch);
        mCurPwrView = (TextView) view.findViewById(R.id.cyr_pwr_textview);
        mMonthPwrView = (TextView) view.findViewById(R.id.week_pwr_view);
        mPriceView = (TextView) view.findViewById(R.id.price_view);
        mCurrencyCodeView = (TextView) view.findViewById(R.id.currency_code_view);
        mPowerLayout = (LinearLayout) view.findViewById(R.id.power_layout);
    }

    /**
     * Set all of the listener for view.
     */
    private void setListener() {
        // The task does not use the switch value passed here; it reads mSwitchStatus and sends its
        // inverse.
        mSwitchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SwtichControlTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, 1);
            }
        });
    }

    /**
     * Apply the valley time range from the peak time settings.
     */
    private void initData() {
        UserPeakTimeInfo peakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();
        if (peakTimeInfo != null && peakTimeInfo.getPvetime() != null) {
            // A value of the form "x-y" splits into exactly two parts, which become the low
            // (valley) time range. A value with no dash, or with more than one, gives a different
            // length and is ignored.
            String times[] = peakTimeInfo.getPvetime().split("-");
            if (times != null && times.length == 2) {
                mActivity.mEnergyConsumptionModel.setLowTime(times[0], times[1]);
            }
        }
    }

    /**
     * Initialize device regard.
     */
    private void initView() {
        // Currency instance
        Currency currency = Currency.getInstance(Locale.getDefault());
        // Set the currency code
        mCurrencyCodeView.setText(currency.getCurrencyCode());
        // Query device information
        BLDevProfileInfo serviceResponse = BLProfileTools.queryProfileInfoByPid(mActivity.mDeviceInfo.getPid());
        if (serviceResponse != null) {
            // Only the first suid's interface list decides whether statistics are supported, so
            // the profile must carry at least one suid.
            if (BLDevInterfacer.supportStatistics(serviceResponse.getSuids().get(0).getIntfsList())) {
                // support the statistical attribute
                queryCloudPeakInfo();
                mPowerLayout.setVisibility(View.VISIBLE);
            } else {
                // Unsupported statistical attribute
                mPowerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refresh display view
     */
    private void refreshView() {
        // While a switch command is pending, polled states do not redraw the button, so a stale
        // reading cannot flip it back. Status 1 means on, and any other value means off.
        if (mInSwitchControl == false) {
            if (mSwitchStatus == 1) {
                mSwitchButton.setBackgroundResource(R.drawable.more_on_btn);
            } else {
                mSwitchButton.setBackgroundResource(R.drawable.btn_switch_off);
            }
        }
    }

    /**
     * Stop the timer task when the page disappear.
     */
    @Override
    public void onPause() {
        super.onPause();
        //关闭定时任务
        stopQueryStatusTimer();
        stopQueryPwrStatusTimer();
    }

    /**
     * Open the timer task when the page always showing.
     */
    @Override
    public void onResume() {
        super.onResume();
        //开启定时任务
        startQueryStateTimer();
        // This check uses the activity's guid list, while initView checks the profile's interface
        // list; the two decide separately about polling and showing the power layout.
        if (BLDevInterfacer.supportStatistics(mActivity.mGuidList)) {
            // support the statistical attribute
            startQueryPwrStateTimer();
        }
    }

    /**
     * Start update the device status timing tasks.
     **/
    private void startQueryStateTimer() {
        if (mSwitchStateTimer == null) {
            mSwitchStateTimer = new Timer();
            // The delay of 0 and period of 3000 ms give an immediate poll, then one every 3
            // seconds. The task runs on the Timer's own thread, so the blocking control call stays
            // off the UI thread. Exceptions are caught because an uncaught one would end the Timer
            // thread and stop all later polls.
            mSwitchStateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mInSwitchControl == false) {
                        try {
                            queryDeviceSwitchState();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 0, 3000);
        }
    }

    /**
     * End the scheduled task to update the device status.
     */
    private void stopQueryStatusTimer() {
        if (mSwitchStateTimer != null) {
            mSwitchStateTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startQueryStateTimer builds a new one.
            mSwitchStateTimer = null;
        }
    }

    /**
     * Start updating the current power Timing Task
     */
    private void startQueryPwrStateTimer() {
        if (mCurPwrTimer == null) {
            mCurPwrTimer = new Timer();
            mCurPwrTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The monthly query runs only until one query succeeds and never while a
                        // query is in flight. Without the in-flight flag, a new task would start
                        // every 3 seconds during a slow request. After a success, the data is not
                        // fetched again for the life of this fragment instance.
                        if (mInQueryMonthPwrSuccess == false && mInQueryMonthPwr == false) {
                            queryDeviceMonthPwr();
                        }
                        // Current power is read on every tick, whatever the state of the monthly
                        // query.
                        queryDeviceCurPwr();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 3000);
        }
    }

    /**
     * End the scheduled task to update the current power.
     */
    private void stopQueryPwrStatusTimer() {
        if (mCurPwrTimer != null) {
            mCurPwrTimer.cancel();
            mCurPwrTimer = null;
        }
    }

    /**
     * Query monthly electric data
     */
    private void queryDeviceMonthPwr() {
        if (mActivity == null || mActivity.mDeviceInfo != null) {
            new QueryDeviceMonthPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR
                    , new Void[0]);
        }
    }

    /**
     * Obtain cloud peak time.
     */
    private void queryCloudPeakInfo() {
        PeakTimeQueryTask peakTimeQueryTask = new PeakTimeQueryTask(getActivity());
        peakTimeQueryTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new Void[0]);
        peakTimeQueryTask.setGetPeakListener(new PeakTimeQueryTask.GetPeakListener() {
            @Override
            public void success() {
                // initData writes the new valley range into the energy model. initMonthPwrView
                // then reprices any monthly data already loaded with the new peak and valley
                // prices.
                initData();
                initMonthPwrView();
            }
        });
    }

    /**
     * Display the power and money.
     */
    private void initMonthPwrView() {
        // Nothing is shown until monthly data arrives. Energy is the sum of each entry's total.
        // Cost is the sum of peak×peakprice + low×valleyprice, and stays 0 without peak settings.
        // Example: one entry with peak 2 and low 1, at prices 0.6 and 0.3, costs 1.2 + 0.3 = 1.5.
        if (mDevElecInfo != null) {
            UserPeakTimeInfo peakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();
            float pwrValue = 0;
            float price = 0;
            DevElecInfo.ElecInfo[] elecInfos = mDevElecInfo.getElecInfos();
            for (DevElecInfo.ElecInfo elecInfo : elecInfos) {
                pwrValue += elecInfo.getTotal();
                if (peakTimeInfo != null) {
                    price = price + elecInfo.getPeak() * peakTimeInfo.getPeakprice()
                            + elecInfo.getLow() * peakTimeInfo.getValleyprice();
                }
            }
            // Monthly total electricity
            pwrValue = (float) ((Math.round(pwrValue * 100)) / 100.0);
            // Multiplying by 100, rounding and dividing by 100 keeps two decimals. For example,
            // totals of 1.234 and 2.5 sum to 3.734, round(373.4) gives 373, and 3.73 is shown.
            mMonthPwrView.setText(String.valueOf(pwrValue));
            // Monthly power costs
            price = (float) ((Math.round(price * 100)) / 100.0);
            mPriceView.setText(String.valueOf(price));
        }
    }

    /**
     * Query the current electricity
     */
    private void queryDeviceCurPwr() throws Exception {
        if (mActivity == null || mActivity.mDeviceInfo != null) {
            // queryCurPwr blocks on the timer thread. A null result skips the update and leaves
            // the last shown value. The TextView is then set through runOnUiThread, because views
            // may only be touched on the main thread.
            final Float pwr = mActivity.mEnergyConsumptionModel.queryCurPwr(mActivity.mDeviceInfo);
            if (pwr != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // current consumption energy
                        float powr = (float) (Math.round(pwr * 100) / 100.0);
                        mCurPwrView.setText(String.valueOf(powr));
                    }
                });
            }
        }
    }

    /**
     * Query the device switch status
     */
    private void queryDeviceSwitchState() throws Exception {
        if (mActivity == null || mActivity.mDeviceInfo != null) {
            // This builds a status read of the "pwr" parameter and sends it with a blocking
            // dnaControl call. mSwitchStatus is written on the timer thread, and only the redraw
            // is posted to the UI thread.
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("pwr");
            BLStdControlResult response = BLLet.Controller.dnaControl(
                    mActivity.mDeviceInfo.getDid(), null, dataStr);
            if (response != null) {
                if (response.succeed()) {
                    // Query successful
                    mSwitchStatus = BLDevCtrDataUtils.pwrParse(response.getData());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshView();
                        }
                    });
                }
            }
        }
    }

    /**
     * Load the monthly power data task.
     */
    private class QueryDeviceMonthPwrTask extends AsyncTask<Void, Void, DevElecInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background query, so the timer's
            // in-flight check sees the flag from then on.
            mInQueryMonthPwr = true;
        }

        @Override
        protected DevElecInfo doInBackground(Void... params) {
            ArrayList<BLDeviceInfo> deList = new ArrayList<BLDeviceInfo>();
            deList.add(mActivity.mDeviceInfo);
            List<DevElecInfo> result = mActivity.mEnergyConsumptionModel.queryMonth
                    (deList, BLDateUtils.getCurrrentYear(), BLDateUtils.getCurrrentMonth() + 1);
            // Only the first record is used, since the list holds just this one device. A null or
            // empty list returns null, which leaves the success flag false so the next tick
            // retries.
            return result == null || result.size() < 1 ? null : result.get(0);
        }

        @Override
        protected void onPostExecute(DevElecInfo response) {
            super.onPostExecute(response);
            // The in-flight flag is cleared on both success and failure; otherwise a failed query
            // would block every retry.
            mInQueryMonthPwr = false;
            // Query for the monthly power data task execute success
            if (response != null) {
                mInQueryMonthPwrSuccess = true;
                mDevElecInfo = response;
                initMonthPwrView();
            }
        }
    }

    /**
     * Switch control task.
     */
    private class SwtichControlTask extends AsyncTask<Integer, Void, BLStdControlResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Setting this flag pauses polled redraws and polled state reads until the command's
            // reply arrives.
            mInSwitchControl = true;
            blProgressDialog = BLProgressDialog.createDialog(mActivity, null);
            blProgressDialog.show();
        }

        /**
         * The command is the inverse of the last known state: status 1 sends 0, and any other
         * status sends 1.
         */
        @Override
        protected BLStdControlResult doInBackground(Integer... params) {
            // Construct control command
            BLStdControlParam dataStr = BLDevCtrDataUtils.pwrSet(mSwitchStatus == 1 ? 0 : 1);
            // Control device power status
            BLStdControlResult response = BLLet.Controller.dnaControl(
                    mActivity.mDeviceInfo.getDid(), null, dataStr);
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // If the activity is finishing, the method returns before clearing the control flag or
            // dismissing the dialog.
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            mInSwitchControl = false;
            blProgressDialog.dismiss();
            // A null result is reported as a network error. A reply that did not succeed is turned
            // into a message from its status code.
            if (result == null) {
                // Network exception
                BLCommonUtils.toastShow(mActivity, R.string.str_err_network);
            } else {
                if (false == result.succeed()) {
                    // Control order processing error
                    BLCommonUtils.toastShow(mActivity, BLNetworkErrorMsgUtils.
                            codeMessage(mActivity, result.getStatus()));
                } else {
                    // On success the new state comes from the command's own reply, so the button
                    // changes at once instead of waiting for the next 3-second poll.
                    mSwitchStatus = BLDevCtrDataUtils.pwrParse(result.getData());
                    refreshView();
                }
            }
        }

    }

}
