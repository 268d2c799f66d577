/*
 * Draws one year's energy use for the device held by SpMainActivity as a line graph on a kWh
 * scale, with one point per returned entry, each labelled by month. The year comes from the
 * arguments. setContentView only sets up the views; data is fetched when the parent pager calls
 * onSelectedListener, which runs QueryWeekPwrTask on the application executor and draws in
 * onPostExecute. The fetched array is kept, so later selections redraw without another query.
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

public class SpEnergyYearItemFragment extends BaseFragment {

    private BLHorizontalScrollView mBLHorizontalScrollView;
    private LineGraph mEnergyGraph;
    private ScaleView mScaleView;

    private SpMainActivity mActivity;
    private int mYear;
    /**
     * Null until a query returns a non-empty result; onSelectedListener queries while it is null.
     */
    private DevElecInfo.ElecInfo[] mElecInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mYear = getArguments().getInt("INTENT_ACTION");
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_energy_item_layout, container,
                false);
        mActivity = (SpMainActivity) getActivity();
        findView(view);
        // No drawing happens here, so the graph stays empty until onSelectedListener runs for this
        // page.
        init();
        return view;
    }

    private void findView(View view) {

        mBLHorizontalScrollView = (BLHorizontalScrollView) view
                .findViewById(R.id.line_scrollview);
        mEnergyGraph = (LineGraph) view.findViewById(R.id.energy_graph);
        mScaleView = (ScaleView) view.findViewById(R.id.scale_view);
    }

    /**
     * Invoked by the parent's delayed task: the first call queries, and later calls redraw from
     * the held values.
     */
    public void onSelectedListener() {
        if (mElecInfos == null) {
            new QueryWeekPwrTask().executeOnExecutor(
                    EControlApplication.FULL_TASK_EXECUTOR);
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
        if (getActivity() == null) {
            return;
        }

        Line mPowerChartLine = new Line();

        // The point count follows the result length; for example, twelve entries give points 0 to
        // 11 labelled months 1 to 12.
        for (int i = 0; i < mElecInfos.length; i++) {
            LinePoint p = new LinePoint();
            p.setX(i);

            p.setName(getMonth(i + 1));
            p.setY(mElecInfos[i].getTotal());
            mPowerChartLine.addPoint(p);
        }

        android.view.ViewGroup.LayoutParams layoutParams = mEnergyGraph
                .getLayoutParams();
        // 50 dp per entry, so the width grows with the number of months returned.
        layoutParams.width = mElecInfos.length * BLCommonUtils.dip2px(getActivity(), 50);
        mEnergyGraph.setLayoutParams(layoutParams);
        mEnergyGraph.setLineToFill(0);
        mEnergyGraph.addLine(mPowerChartLine);
        mScaleView.addLine(mPowerChartLine);
    }

    private String getMonth(int month) {

        // The month number is formatted into str_common_month as given.
        return getString(R.string.str_common_month, month);
    }

    private class QueryWeekPwrTask extends
            AsyncTask<Void, Void, List<DevElecInfo>> {

        @Override
        protected List<DevElecInfo> doInBackground(Void... arg0) {

            List<BLDeviceInfo> devList = new ArrayList<BLDeviceInfo>();
            // A list holding only the host's device, so the result is read from its first entry.
            devList.add(mActivity.mDeviceInfo);

            List<DevElecInfo> devElecList = mActivity.mEnergyConsumptionModel
                    .queryYear(devList, mYear);

            return devElecList;
        }

        @Override
        protected void onPostExecute(List<DevElecInfo> result) {
            super.onPostExecute(result);

            // A null or empty result leaves mElecInfos null, so the next selection queries again.
            if (result == null || result.size() < 1) {
                return;
            }

            // Only the first DevElecInfo is used, matching the single device queried.
            mElecInfos = result.get(0).getElecInfos();
            initView();
        }

    }
}
