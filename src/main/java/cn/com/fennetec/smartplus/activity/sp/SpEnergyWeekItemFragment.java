/*
 * Draws one week's energy use for the device held by SpMainActivity as a seven-point line graph
 * with a kWh scale. The week number arrives in the arguments. Data is fetched only when the parent
 * pager calls onSelectedListener, which runs QueryWeekPwrTask on the application's executor and
 * draws in onPostExecute. The fetched values are kept in mElecInfos, so a later selection or a
 * rebuilt view redraws without querying again.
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

public class SpEnergyWeekItemFragment extends BaseFragment {

    private BLHorizontalScrollView mBLHorizontalScrollView;
    private LineGraph mEnergyGraph;
    private ScaleView mScaleView;

    /**
     * Cast from the host in setContentView; the task reads the device and the energy model from
     * it, so this fragment must sit in an SpMainActivity.
     */
    private SpMainActivity mActivity;
    private int mWeek;
    /**
     * Null until the first query returns a non-empty result; it controls both the query in
     * onSelectedListener and the drawing in initView.
     */
    private DevElecInfo.ElecInfo[] mElecInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set from the Integer that SpEnergyWeekFragment stores under this key.
        mWeek = getArguments().getInt("INTENT_ACTION");
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_energy_item_layout, container,
                false);
        mActivity = (SpMainActivity) getActivity();
        findView(view);
        init();
        // Draws only when data is already held, as when the view is rebuilt after an earlier load;
        // on a first view mElecInfos is null and this returns.
        initView();
        return view;
    }

    private void findView(View view) {

        mBLHorizontalScrollView = (BLHorizontalScrollView) view
                .findViewById(R.id.line_scrollview);
        mEnergyGraph = (LineGraph) view.findViewById(R.id.energy_graph);
        mScaleView = (ScaleView) view.findViewById(R.id.scale_view);
    }

    /**
     * Called by the parent's delayed task for the page in view: the first call queries, and later
     * calls redraw from the held values.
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
        // The task can finish after the fragment is detached, and getString and dip2px below need
        // an attached activity.
        if (getActivity() == null) {
            return;
        }

        if (mElecInfos == null) {
            return;
        }

        Line mPowerChartLine = new Line();

        // There are always seven points, one per day, starting with Sunday; a shorter result sets
        // Y only for the days it covers, so three entries give values for Sunday to Tuesday.
        for (int i = 0; i < 7; i++) {
            LinePoint p = new LinePoint();
            p.setX(i);
            p.setName(getWeek(i));
            if (i < mElecInfos.length) {
                p.setY(mElecInfos[i].getTotal());
            }
            mPowerChartLine.addPoint(p);
        }

        android.view.ViewGroup.LayoutParams layoutParams = mEnergyGraph
                .getLayoutParams();
        // Each day gets 50 dp, so the graph is seven times that in pixels and wider than a narrow
        // screen, which the horizontal scroll view handles.
        layoutParams.width = 7 * BLCommonUtils.dip2px(getActivity(), 50);
        mEnergyGraph.setLayoutParams(layoutParams);
        mEnergyGraph.setLineToFill(0);
        mEnergyGraph.addLine(mPowerChartLine);
        mScaleView.addLine(mPowerChartLine);
    }

    /**
     * Maps an index from 0 to 6 to a day name starting at Sunday; any other value falls back to
     * Sunday.
     */
    private String getWeek(int week) {
        String weekLabel;
        switch (week) {
            case 0:
                weekLabel = getString(R.string.str_common_sunday);
                break;
            case 1:
                weekLabel = getString(R.string.str_common_monday);
                break;
            case 2:
                weekLabel = getString(R.string.str_common_tuesday);
                break;
            case 3:
                weekLabel = getString(R.string.str_common_wednesday);
                break;
            case 4:
                weekLabel = getString(R.string.str_common_thursday);
                break;
            case 5:
                weekLabel = getString(R.string.str_common_friday);
                break;
            case 6:
                weekLabel = getString(R.string.str_common_saturday);
                break;
            default:
                weekLabel = getString(R.string.str_common_sunday);
        }

        return weekLabel;
    }

    private class QueryWeekPwrTask extends
            AsyncTask<Void, Void, List<DevElecInfo>> {

        @Override
        protected List<DevElecInfo> doInBackground(Void... arg0) {

            List<BLDeviceInfo> devList = new ArrayList<BLDeviceInfo>();
            // A one-device list, so the result is read from its first entry.
            devList.add(mActivity.mDeviceInfo);

            List<DevElecInfo> devElecList = mActivity.mEnergyConsumptionModel
                    .queryWeek(devList, mWeek);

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
