/*
 * Fetches today's power samples for the activity's device on every resume and draws them as a line
 * chart. Each point is labelled with a half-hour time, counting back from now. The task runs on
 * the shared executor and reads the device and model from SpMainActivity. It hands the sample
 * array to initView only while the fragment's activity is still present and not finishing.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.http.data.DevRealTimePowerInfo;
import cn.com.fennetec.smartplus.view.Line;
import cn.com.fennetec.smartplus.view.LineGraph;
import cn.com.fennetec.smartplus.view.LinePoint;
import cn.com.fennetec.smartplus.view.ScaleView;

import java.util.ArrayList;
import java.util.List;

public class SpEnergyTodayFragment extends BaseFragment {
    private LineGraph mEnergyGraph;
    private ScaleView mScaleView;

    private SpMainActivity mActivity;
    private float[] mTodayDataList;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_energy_today_layout,
                container, false);
        mActivity = (SpMainActivity) getActivity();
        findView(rootView);
        init();
        return rootView;
    }


    private void findView(View rootView) {
        mEnergyGraph = (LineGraph) rootView.findViewById(R.id.energy_graph);
        mScaleView = (ScaleView) rootView.findViewById(R.id.scale_view);
    }


    private void init() {
        mScaleView.setColor(getResources().getColor(R.color.gray));
        mScaleView.setUnit("W");
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            new QueryDeviceMonthPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    private void initView() {
        Line mPowerChartLine = new Line();
        int hour = BLDateUtils.getCurrrentHour();
        // Rounds the current time down to the half hour, so at 14:47 the first label is 14:30.
        int min = BLDateUtils.getCurrrentMin() < 30 ? 0 : 30;
        int subIndex = -1;
        // Walk the samples from newest to oldest, stepping back half an hour each time
        for (int i = mTodayDataList.length - 1; i >= 0; i--) {
            LinePoint linePoint = new LinePoint();
            // The newest sample gets x = 0, so x grows as the labels go back in time.
            linePoint.setX(mTodayDataList.length - 1 - i);
            linePoint.setName(String.format("%02d:%02d", hour, min));
            linePoint.setY(mTodayDataList[i]);
            mPowerChartLine.addPoint(linePoint);

            // Toggles the minutes and lowers the hour only on the step from :00 to :30, giving
            // 14:30, 14:00, 13:30. Below zero the hour wraps to 23, so 00:00 is followed by 23:30.
            min = min == 0 ? 30:0;
            hour -= (min == 30 ? 1:0);
            if (hour < 0) {
                hour += 24;
            }

            if (hour == 0 && subIndex == -1) {
                subIndex = mTodayDataList.length - i + 1;
            }
        }

        ViewGroup.LayoutParams layoutParams = mEnergyGraph.getLayoutParams();
        // Gives each sample a fixed slot, so the graph width grows with the number of samples.
        layoutParams.width = mTodayDataList.length * BLCommonUtils.dip2px(getActivity(), 50);
        mEnergyGraph.setLayoutParams(layoutParams);

        mEnergyGraph.setLineToFill(0);
        mEnergyGraph.addLine(mPowerChartLine);
        mScaleView.addLine(mPowerChartLine);
    }

    private class QueryDeviceMonthPwrTask extends AsyncTask<Void,Void,List<DevRealTimePowerInfo>> {

        @Override
        protected List<DevRealTimePowerInfo> doInBackground(Void... params) {
            List<BLDeviceInfo> devList = new ArrayList<BLDeviceInfo>();
            devList.add(mActivity.mDeviceInfo);
            return mActivity.mEnergyConsumptionModel.queryToday(devList);
        }

        @Override
        protected void onPostExecute(List<DevRealTimePowerInfo> response) {
            super.onPostExecute(response);
            // Skips drawing when the fragment is detached, its activity is finishing, or the
            // response is null or empty.
            if (getActivity() == null || getActivity().isFinishing() || response == null || response.size() < 1) {
                return;
            }
            DevRealTimePowerInfo devRealTimePowerInfo = response.get(0);
            mTodayDataList = devRealTimePowerInfo.getPowers();
            // A response without a power array leaves the chart unchanged.
            if(mTodayDataList != null) {
                initView();
            }
        }
    }
}
