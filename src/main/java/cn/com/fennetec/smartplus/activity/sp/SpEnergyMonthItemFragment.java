/*
 * Loads one month's per-day energy totals for the activity's device and draws them as a wide line
 * chart with a matching scale. The month comes from the fragment arguments. The query does not
 * start when the view is built. It starts when onSelectedListener is called, and the result is
 * cached in mElecInfos so later calls redraw without querying again. The hosting activity must be
 * a SpMainActivity, because the task reads its device and model.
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
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.http.data.DevElecInfo;
import cn.com.fennetec.smartplus.view.BLHorizontalScrollView;
import cn.com.fennetec.smartplus.view.Line;
import cn.com.fennetec.smartplus.view.LineGraph;
import cn.com.fennetec.smartplus.view.LinePoint;
import cn.com.fennetec.smartplus.view.ScaleView;

import java.util.ArrayList;
import java.util.List;

public class SpEnergyMonthItemFragment extends BaseFragment {
    private LineGraph mEnergyGraph;
    private ScaleView mScaleView;
    private BLHorizontalScrollView mBLHorizontalScrollView;

    private SpMainActivity mActivity;
    private int mMonth;
    private DevElecInfo.ElecInfo[] mElecInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Month number that the query task passes on; the fragment must be created with arguments
        // for this read to work.
        mMonth = getArguments().getInt("INTENT_ACTION");
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_energy_item_layout,
                container, false);
        mActivity = (SpMainActivity) getActivity();
        findView(rootView);
        init();
        return rootView;
    }

    private void findView(View rootView) {
        mBLHorizontalScrollView = (BLHorizontalScrollView) rootView.findViewById(R.id.line_scrollview);
        mEnergyGraph = (LineGraph) rootView.findViewById(R.id.energy_graph);
        mScaleView = (ScaleView) rootView.findViewById(R.id.scale_view);
    }

    /**
     * Meant to be called when this month becomes selected. The first call fetches on the shared
     * executor; later calls reuse the cached entries.
     */
    public void onSelectedListener(){
        if (mElecInfos == null) {
            new QueryWeekPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else {
            initView();
        }
    }


    private void init() {
        mBLHorizontalScrollView.setParentWhidth(BLSettings.P_WIDTH);
        mScaleView.setColor(getResources().getColor(R.color.gray));
        mScaleView.setUnit("kwh");
    }


    private void initView() {
        // Returns early when the fragment is detached or when no data has arrived yet.
        if (getActivity() == null || mElecInfos == null) {
            return;
        }

        Line mPowerChartLine = new Line();
        // Adds one point per entry. The x value is the index, the label is day i + 1 (so the first
        // entry reads as day 1), and y is the entry's total.
        for (int i = 0; i < mElecInfos.length; i++) {
            LinePoint linePoint = new LinePoint();
            linePoint.setX(i);
            linePoint.setName(getDay(i + 1));
            linePoint.setY(mElecInfos[i].getTotal());
            mPowerChartLine.addPoint(linePoint);
        }

        ViewGroup.LayoutParams layoutParams = mEnergyGraph.getLayoutParams();
        // Gives each day a fixed slot, so 30 entries make the graph 30 times dip2px(50) pixels
        // wide.
        layoutParams.width = mElecInfos.length * BLCommonUtils.dip2px(getActivity(), 50);
        mEnergyGraph.setLayoutParams(layoutParams);
        mEnergyGraph.setLineToFill(0);
        mEnergyGraph.addLine(mPowerChartLine);
        // The same line goes to the scale view so its axis matches the plotted values.
        mScaleView.addLine(mPowerChartLine);
    }

    private String getDay(int day) {
        return getString(R.string.str_common_day,day);
    }

    private class QueryWeekPwrTask extends AsyncTask<Void,Void,List<DevElecInfo>>{

        @Override
        protected List<DevElecInfo> doInBackground(Void... params) {
            List<BLDeviceInfo> devList = new ArrayList<BLDeviceInfo>();
            devList.add(mActivity.mDeviceInfo);
            return mActivity.mEnergyConsumptionModel.queryMonth(devList, BLDateUtils.getCurrrentYear(), mMonth);
        }

        @Override
        protected void onPostExecute(List<DevElecInfo> result) {
            super.onPostExecute(result);
            // A null or empty result leaves mElecInfos null, so the next selection queries again.
            if (result == null || result.size() < 1) {
                return;
            }
            // Only the first element is read, which matches the single-device list sent in
            // doInBackground.
            mElecInfos = result.get(0).getElecInfos();
            initView();
        }
    }
}
