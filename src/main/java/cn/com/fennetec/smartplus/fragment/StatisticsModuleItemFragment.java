/*
 * Loads and charts energy statistics for a list of modules, as either a bar graph or a line graph,
 * and writes the total consumption and cost into a summary text view. onCreate reads the query
 * value from the arguments. setContentView then binds the views, loads the peak/valley settings
 * and creates the model, and it must run before onSelectedListener, which uses them.
 * onSelectedListener starts QueryDayTask for mode 1 (half-hour power in W) or QueryPwrTask for
 * modes 2 to 4 (week, month and year energy in kWh) on a background executor. Each task resets and
 * fills the shared mTotalValue and mPiceValue fields. Its onPostExecute draws the charts through
 * initDayView or initView, which end in viewShow to write the summary.
 */
package cn.com.fennetec.smartplus.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.StatisticsActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.DevElecInfo;
import cn.com.fennetec.smartplus.http.data.DevRealTimePowerInfo;
import cn.com.fennetec.smartplus.http.data.UserPeakTimeInfo;
import cn.com.fennetec.smartplus.mvp.model.BLEnergyConsumptionModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLEnergyConsumptionPresenter;
import cn.com.fennetec.smartplus.view.BLHorizontalScrollView;
import cn.com.fennetec.smartplus.view.Bar;
import cn.com.fennetec.smartplus.view.BarGraph;
import cn.com.fennetec.smartplus.view.Line;
import cn.com.fennetec.smartplus.view.LineGraph;
import cn.com.fennetec.smartplus.view.LinePoint;
import cn.com.fennetec.smartplus.view.ScaleView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Statistics module data display layout
 */
public class StatisticsModuleItemFragment extends BaseFragment {

    /**
     * Year number and month
     */
    private int mQueryValue;

    /**
     * Presenter built in setContentView; init passes it the valley time range, and the tasks call
     * it for today, week, month and year data.
     */
    private BLEnergyConsumptionModel mEnergyConsumptionModel;

    private BLHorizontalScrollView mBLHorizontalScrollView;
    private BarGraph mBarGraph;
    /**
     * Looked up in the host activity's layout, not in this fragment's view, so the summary line
     * belongs to the activity.
     */
    private TextView mValueView;
    private LineGraph mLineGraph;
    private ScaleView mScaleView;
    /**
     * viewShow reads its mGraphIsBar flag to pick bar or line display.
     */
    private StatisticsActivity mActivity;
    /**
     * Total electricity consumption
     */
    private float mTotalValue;

    /**
     * Total cost
     */
    private float mPiceValue;
    /**
     * Supplies pvetime (a "start-end" range of "HH:MM" times) and the valley and peak prices used
     * for cost.
     */
    private UserPeakTimeInfo mPeakTimeInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must be set, or getArguments() returns null here; the value is a week number,
        // a month from 1 to 12, or a year, depending on the mode later chosen.
        mQueryValue = getArguments().getInt("INTENT_ACTION");
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.statistics_item_layout, container, false);

        // The host must be a StatisticsActivity, or this cast throws ClassCastException.
        mActivity = (StatisticsActivity) getActivity();

        // peak valley
        mPeakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();

        // mActivity, mPeakTimeInfo and this model are assigned before findView and init, because
        // init reads the settings and calls the model.
        mEnergyConsumptionModel = new BLEnergyConsumptionPresenter(getActivity());

        // 绑定VIEW
        findView(view);
        // 初始化VIEW
        init();

        return view;
    }

    private void findView(View mView) {
        // Uses getActivity() rather than mView, so the summary view must exist in the activity's
        // layout.
        mValueView = (TextView) getActivity().findViewById(R.id.pwr_value_view);
        mBLHorizontalScrollView = (BLHorizontalScrollView) mView.findViewById(R.id.line_scrollview);

        mBarGraph = (BarGraph) mView.findViewById(R.id.bar_graph);
        mLineGraph = (LineGraph) mView.findViewById(R.id.line_graph);
        mScaleView = (ScaleView) mView.findViewById(R.id.scale_view);
    }

    private void init() {
        // Gives the scroll view the screen width stored in settings.
        mBLHorizontalScrollView.setParentWhidth(BLSettings.P_WIDTH);
        mLineGraph.setLineColor(Color.WHITE);
        mLineGraph.setTextColor(Color.WHITE);
        mLineGraph.setPointColor(Color.WHITE);
        // ARGB white with alpha 0x32, so the division lines are faint.
        mLineGraph.setDivColor(0x32FFFFFF);
        mLineGraph.setDawXDiv(false);

        // Without peak settings the model receives no valley range.
        if (mPeakTimeInfo == null || mPeakTimeInfo.getPvetime() == null) {
            return;
        }
        // A range such as "22:00-06:00" splits into "22:00" and "06:00"; any other piece count is
        // ignored.
        String[] times = mPeakTimeInfo.getPvetime().split("-");
        if (times.length == 2) {
            mEnergyConsumptionModel.setLowTime(times[0], times[1]);
        }
    }

    /**
     * Item is selected to query historical data
     *
     * @param moduList
     * @param mPwr
     */
    public void onSelectedListener(ArrayList<BLModuleInfo> moduList, int mPwr) {
        // Mode 1 shows today's power in W; every other mode shows energy in kWh for the period in
        // mQueryValue.
        if (mPwr == 1) {
            mScaleView.setUnit("W");
            new QueryDayTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, moduList);
        } else {
            mScaleView.setUnit("kwh");
            new QueryPwrTask(mPwr).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, moduList);
        }
    }

    /**
     * Query data and display
     */
    private class QueryPwrTask extends AsyncTask<ArrayList<BLModuleInfo>, Void, Void> {
        /**
         * Each day of month data, each hour of day data
         */
        private float[] mTotalDataList;
        /**
         * Query the data type, week month year, etc
         */
        private int mPwr;

        public QueryPwrTask(int mPwr) {
            this.mPwr = mPwr;
        }


        @Override
        protected Void doInBackground(ArrayList<BLModuleInfo>... params) {
            // Totals are reset before aggregation, because they are fields on the fragment that
            // viewShow reads after the task ends.
            mTotalValue = 0;
            mPiceValue = 0;

            ArrayList<BLDeviceInfo> devList = new ArrayList<>();
            // The sub-device id is preferred over did; modules missing from the device cache are
            // skipped.
            for (BLModuleInfo mBLModuleInfo : params[0]) {
                String str = TextUtils.isEmpty(mBLModuleInfo.getSubDevId()) ? mBLModuleInfo.getDid() : mBLModuleInfo.getSubDevId();
                BLDeviceInfo mBLDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(str);
                if (mBLDeviceInfo != null) {
                    devList.add(mBLDeviceInfo);
                }
            }

            int mDay;

            List<DevElecInfo> devList2 = null;
            // Modes 2, 3 and 4 size the slot array to 7 weekdays, the days of the month, or 12
            // months; any other mode leaves it null, and initView then returns without drawing.
            if (mPwr == 2) {
                mTotalDataList = new float[7];
                devList2 = mEnergyConsumptionModel.queryWeek(devList, mQueryValue);
            } else if (mPwr == 3) {
                // Points the calendar at the first day of the queried month in the current year;
                // Calendar.MONTH is 0-based, so mQueryValue 2 gives February.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, BLDateUtils.getCurrrentYear());
                calendar.set(Calendar.MONTH, mQueryValue - 1);
                // Setting day 1 keeps a lenient calendar from rolling over, for example from
                // February 31 into March, before the maximum is read.
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                // February yields 28 or 29 slots, April yields 30.
                mDay = calendar.getActualMaximum(Calendar.DATE);
                mTotalDataList = new float[mDay];

                devList2 = mEnergyConsumptionModel.queryMonth(devList, BLDateUtils.getCurrrentYear(), mQueryValue);
            } else if (mPwr == 4) {

                mTotalDataList = new float[12];
                devList2 = mEnergyConsumptionModel.queryYear(devList, mQueryValue);
            }

            if (devList2 != null) {
                DevElecInfo.ElecInfo[] mElecInfos;
                DevElecInfo.ElecInfo mItemDataInfo;
                for (DevElecInfo mDataInfo : devList2) {
                    mElecInfos = mDataInfo.getElecInfos();
                    if (mElecInfos == null)
                        continue;
                    // Each device's entries add slot by slot; entries past the slot count are
                    // dropped, and missing ones leave zeros.
                    for (int i = 0; i < mTotalDataList.length; i++) {
                        if (i < mElecInfos.length) {
                            mItemDataInfo = mElecInfos[i];
                            mTotalDataList[i] += mItemDataInfo.getTotal();
                            // Cost is low energy times valley price plus peak energy times peak
                            // price, for example 2 × 0.3 + 3 × 0.6 = 2.4.
                            mPiceValue += mItemDataInfo.getLow() * mPeakTimeInfo.getValleyprice()
                                    + mItemDataInfo.getPeak() * mPeakTimeInfo.getPeakprice();
                            mTotalValue += mItemDataInfo.getTotal();
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so the chart views can be changed here.
            initView(mPwr, mTotalDataList);
        }
    }

    /**
     * Showing the statistical results of the curve
     *
     * @param dataList
     */
    private void initDayView(float[] dataList) {
        // Skips drawing if the fragment has no activity or the activity is closing, since the task
        // may finish after that.
        if (getActivity() == null || getActivity().isFinishing())
            return;
        Line mPowerChartLine = new Line();
        ArrayList<Bar> totalBarList = new ArrayList<>();
        int mHour = BLDateUtils.getCurrrentHour();
        // The newest label is rounded down to the half hour, so 14:47 starts at 14:30.
        int mMinutes = BLDateUtils.getCurrrentMin() < 30 ? 0 : 30;
        int mLen = -1;
        // Walks the array from its end, so the last sample is plotted at x = 0 with the current
        // label, and labels go back 30 minutes per step: 14:30, 14:00, 13:30.
        for (int i = dataList.length - 1; i >= 0; i--) {
            // Line
            LinePoint mLinePoint = new LinePoint();
            mLinePoint.setX(dataList.length - i - 1);
            mLinePoint.setName(String.format("%02d:%02d", mHour, mMinutes));
            mLinePoint.setY(dataList[i]);
            mPowerChartLine.addPoint(mLinePoint);

            // Bar
            Bar mBar = new Bar();
            mBar.setName(String.format("%02d:%02d", mHour, mMinutes));
            mBar.setValue(dataList[i]);
            totalBarList.add(mBar);

            mMinutes = mMinutes == 0 ? 30 : 0;
            if (mMinutes == 30)
                mHour--;
            // Wraps past midnight, so the label after 00:00 is 23:30.
            if (mHour < 0)
                mHour = mHour + 24;
            if (mHour == 0 && mLen == -1)
                mLen = dataList.length - i + 1;
        }

        FrameLayout.LayoutParams mBarLP = (FrameLayout.LayoutParams) mBarGraph.getLayoutParams();
        // Each slot gets 50 dp, so 48 half hours give 2400 dp; the graph's layout params must be
        // FrameLayout params.
        mBarLP.width = dataList.length * BLCommonUtils.dip2px(getActivity(), 50);
        mBarGraph.setLayoutParams(mBarLP);

        // Old bars are removed first, so a new query replaces the chart instead of adding to it.
        mBarGraph.removeAllBar();
        mBarGraph.setBaseBars(totalBarList);

        // The line graph gets the same params object, so both graphs share one width.
        mLineGraph.setLayoutParams(mBarLP);
        mLineGraph.setLineToFill(0);
        mLineGraph.addLine(mPowerChartLine);

        mScaleView.addLine(mPowerChartLine);

        viewShow(1);
    }

    /**
     * Showing the statistical results of the curve
     *
     * @param mType
     * @param dataList
     */
    private void initView(int mType, float[] dataList) {

        // Same guard as initDayView, plus an exit for a null array from an unknown mode.
        if (getActivity() == null || getActivity().isFinishing() || dataList == null)
            return;

        ArrayList<Bar> totalBarList = new ArrayList<>();

        if (getActivity() != null) {
            Line mPowerChartLine = new Line();
            for (int i = 0; i < dataList.length; i++) {
                // Line
                LinePoint mLinePoint = new LinePoint();
                mLinePoint.setX(i);
                // Labels are 1-based, so slot 0 becomes Sunday, day 1 or month 1 depending on the
                // mode.
                mLinePoint.setName(getXValue(mType, i + 1));
                mLinePoint.setY(dataList[i]);
                mPowerChartLine.addPoint(mLinePoint);

                // Bar
                Bar mBar = new Bar();
                mBar.setName(getXValue(mType, i + 1));
                mBar.setValue(dataList[i]);
                totalBarList.add(mBar);
            }

            FrameLayout.LayoutParams mBarLP = (FrameLayout.LayoutParams) mBarGraph.getLayoutParams();
            mBarLP.width = dataList.length * BLCommonUtils.dip2px(getActivity(), 50);
            mBarGraph.setLayoutParams(mBarLP);

            mBarGraph.removeAllBar();
            mBarGraph.setBaseBars(totalBarList);

            mLineGraph.setLayoutParams(mBarLP);
            mLineGraph.setLineToFill(0);
            mLineGraph.addLine(mPowerChartLine);
            mScaleView.addLine(mPowerChartLine);

            viewShow(mType);
        }
    }

    /**
     * Mode 2 maps positions 1 to 7 to Sunday through Saturday, mode 3 formats a day number, and
     * every other mode formats a month number.
     */
    private String getXValue(int mType, int position) {
        String mValue;

        if (mType == 2) {
            switch (position) {
                case 1:
                    mValue = getString(R.string.str_common_sunday);
                    break;
                case 2:
                    mValue = getString(R.string.str_common_monday);
                    break;
                case 3:
                    mValue = getString(R.string.str_common_tuesday);
                    break;
                case 4:
                    mValue = getString(R.string.str_common_wednesday);
                    break;
                case 5:
                    mValue = getString(R.string.str_common_thursday);
                    break;
                case 6:
                    mValue = getString(R.string.str_common_friday);
                    break;
                case 7:
                    mValue = getString(R.string.str_common_saturday);
                    break;
                // A position outside 1 to 7 falls back to Sunday.
                default:
                    mValue = getString(R.string.str_common_sunday);
                    break;
            }
        } else if (mType == 3) {
            mValue = getString(R.string.str_common_day, position);
        } else {
            mValue = getString(R.string.str_common_month, position);

        }
        return mValue;
    }


    /**
     * Update the main UI
     *
     * @param mType
     */
    public void viewShow(int mType) {

        // Graph type display
        if (mActivity.mGraphIsBar) {
            // INVISIBLE keeps the hidden graph's layout space, so toggling does not shift the
            // scroll view.
            mBarGraph.setVisibility(View.VISIBLE);
            mLineGraph.setVisibility(View.INVISIBLE);
        } else {
            mBarGraph.setVisibility(View.INVISIBLE);
            mLineGraph.setVisibility(View.VISIBLE);
        }

        // Rounds to two decimals: 12.345 × 100 = 1234.5, which rounds to 1235, giving 12.35. The
        // cost field itself is overwritten, while the total is rounded into a local.
        mPiceValue = (float) (Math.round(mPiceValue * 100) / 100.0);
        float mTotalVal = (float) (Math.round(mTotalValue * 100) / 100.0);

        // Current currency format
        NumberFormat mNumberFormat = NumberFormat.getCurrencyInstance();
        String mCurrencyString = mNumberFormat.format(mPiceValue);

        if (mType == 1) {
            mValueView.setText(getString(R.string.str_statistics_one_day, mTotalVal, mCurrencyString));
        } else if (mType == 2) {
            int mWeek = BLDateUtils.getWeek(new Date());
            // The current week number gives the "this week" text, one less gives "last week", and
            // any other week shows its number.
            if (mQueryValue == mWeek) {
                mValueView.setText(getString(R.string.str_statistics_the_week, mTotalVal, mCurrencyString));
            } else if (mQueryValue == mWeek - 1) {
                mValueView.setText(getString(R.string.str_statistics_last_week, mTotalVal, mCurrencyString));
            } else {
                mValueView.setText(getString(R.string.str_statistics_some_week, mQueryValue, mTotalVal, mCurrencyString));
            }
        } else if (mType == 3) {
            mValueView.setText(getString(R.string.str_statistics_some_month, mQueryValue, mTotalVal, mCurrencyString));
        } else if (mType == 4) {
            int mYear = BLDateUtils.getCurrrentYear();
            // The current year uses the "this year" text, and any other year uses the "last year"
            // text.
            if (mQueryValue == mYear) {
                mValueView.setText(getString(R.string.str_statistics_the_year, mTotalVal, mCurrencyString));
            } else {
                mValueView.setText(getString(R.string.str_statistics_last_year, mTotalVal, mCurrencyString));
            }
        }
    }

    /**
     * Consumption data display
     */
    private class QueryDayTask extends AsyncTask<ArrayList<BLModuleInfo>, Void, Void> {
        /**
         * Each day of month data, each hour of day data
         */
        private float[] mTotalDataList;


        public QueryDayTask() {
            // 48 slots cover 24 hours at 30 minutes each.
            mTotalDataList = new float[48];
        }

        @Override
        protected Void doInBackground(ArrayList<BLModuleInfo>... params) {
            mTotalValue = 0;
            mPiceValue = 0;

            ArrayList<BLDeviceInfo> devList = new ArrayList<>();
            for (BLModuleInfo mBLModuleInfo : params[0]) {
                String str = TextUtils.isEmpty(mBLModuleInfo.getSubDevId()) ? mBLModuleInfo.getDid() : mBLModuleInfo.getSubDevId();
                BLDeviceInfo mBLDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(str);
                if (mBLDeviceInfo != null) {
                    devList.add(mBLDeviceInfo);
                }
            }
            // Holds minutes since midnight rather than hours, so 14:47 gives 887.
            int currentHour = BLDateUtils.getCurrrentHour() * 60 + BLDateUtils.getCurrrentMin();


            int lowStartHour = 0;
            int lowEndHour = 0;

            // "22:00-06:00" parses to lowStartHour 1320 and lowEndHour 360 minutes; a failure
            // keeps whatever was parsed before it, and the rest stays 0.
            try {
                if (mPeakTimeInfo != null) {
                    String lowTime = mPeakTimeInfo.getPvetime();

                    String[] time = lowTime.split("-");

                    String[] time1 = time[0].split(":");
                    String[] time2 = time[1].split(":");

                    lowStartHour = Integer.parseInt(time1[0]) * 60 + Integer.parseInt(time1[1]);
                    lowEndHour = Integer.parseInt(time2[0]) * 60 + Integer.parseInt(time2[1]);
                }
            } catch (Exception e) {
            }

            List<DevRealTimePowerInfo> devList2 = mEnergyConsumptionModel.queryToday(devList);
            float[] mDataList;
            // Each half an hour
            float mTempValue;
            for (DevRealTimePowerInfo mDataInfo : devList2) {
                mDataList = mDataInfo.getPowers();
                if (mDataList == null)
                    continue;
                // Each device's samples add into the 48 slots, so no powers array may be longer
                // than 48.
                for (int i = 0; i < mDataList.length; i++) {
                    mTotalDataList[i] += mDataList[i];
                    // Converts half-hour power in W to kWh, power × 30 / 1000 / 60: 1000 W gives
                    // 0.5 kWh.
                    mTempValue = mDataList[i] * 30.0f / 1000.0f / 60.0f;
                    mTotalValue += mTempValue;
                    // The minute value tested is currentHour plus 30 per slot. It gets the valley
                    // price only when strictly between lowEndHour and lowStartHour, and the peak
                    // price otherwise; for example, 887 with 360 and 1320 takes the valley price.
                    // mPeakTimeInfo must be non-null here.
                    if ((currentHour + i * 30) > lowEndHour && (currentHour + i * 30) < lowStartHour) {
                        mPiceValue += mPeakTimeInfo.getValleyprice() * mTempValue;
                    } else {
                        mPiceValue += mPeakTimeInfo.getPeakprice() * mTempValue;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Draws the 48 slots with the time-of-day labels instead of the period labels.
            initDayView(mTotalDataList);
        }
    }
}
