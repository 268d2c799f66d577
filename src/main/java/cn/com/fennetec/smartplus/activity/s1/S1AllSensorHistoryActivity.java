/*
 * Shows one day of state-change history for a set of sensors passed in by the caller, with a date
 * picker that reloads the list. onCreate builds the adapter and starts a GetHistoryInfoTask, and
 * every confirmed date starts another one. Each task shifts the selected day into the device's
 * clock, posts the joined sensor ids, and flattens each sensor's records into one shared list. A
 * null placeholder is put at the head of that list. The adapter reads the list and the sensor info
 * list to draw each row, shifting record times back to local time.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.BLAesHttpAccessor;
import cn.com.fennetec.smartplus.http.data.S1AllSensorHistoryInfoResult;
import cn.com.fennetec.smartplus.http.data.S1BaseHeader;
import cn.com.fennetec.smartplus.http.data.S1GetAllSensorHistoryStausResult;
import cn.com.fennetec.smartplus.http.data.S1SensorHistoryInfo;
import cn.com.fennetec.smartplus.http.data.S1SensorHistoryInfoResult;
import cn.com.fennetec.smartplus.view.BLDatePickerAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class S1AllSensorHistoryActivity extends TitleActivity {

    /**
     * Rows the adapter draws. Each load refills it on the UI thread. When it has rows, index 0 is
     * a null placeholder.
     */
    private List<S1SensorHistoryInfo> mS1SensorHistoryInfoList = new ArrayList<S1SensorHistoryInfo>();
    /**
     * Sensors from the intent. They supply the ids for the request and the display names matched
     * by device id.
     */
    private List<S1SensorInfo> mS1SensorInfoList = new ArrayList<S1SensorInfo>();
    private TextView mDateView;
    private TextView mNoDataView;
    private TextView mHistoryHint;
    private TextView mMoreHistoryHint;
    private ListView mHistoryListView;
    /**
     * Its getTimeDiff value shifts times one way for the request and back the other way for
     * display.
     */
    private BLDeviceInfo mDeviceInfo;

    /**
     * Today's date, fixed at creation and used only for the first label.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;

    /**
     * The day being shown. It starts as today, and the picker overwrites it before each reload.
     */
    private int mSelectYear;
    private int mSelectMonth;
    private int mSelectDay;

    private AllHistoryStateListAdapter mHistoryStateListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_all_sensor_history_layout);
        findView();
        init();
        initView();
        setListener();
        // The adapter must be set before the task runs, because onPostExecute calls
        // notifyDataSetChanged on it.
        mHistoryStateListAdapter = new AllHistoryStateListAdapter();
        mHistoryListView.setAdapter(mHistoryStateListAdapter);
        new GetHistoryInfoTask().execute();
    }

    private void findView() {
        mDateView = (TextView) findViewById(R.id.date_view);
        mNoDataView = (TextView) findViewById(R.id.no_data_view);
        mHistoryHint = (TextView) findViewById(R.id.select_hint);
        mMoreHistoryHint = (TextView) findViewById(R.id.more_history);
        mHistoryListView = (ListView) findViewById(R.id.sub_sensor_listview);
    }

    private void init() {
        setBackWhiteVisible();
        setTitle(R.string.s1_warning_hint, getResources().getColor(R.color.bl_white));
        // Only the first three entries (year, month, day) of the array are used here. The task and
        // adapter also read indices 3 to 5 as hour, minute and second.
        int[] date = BLDateUtils.millsToDateArray(System.currentTimeMillis());
        mCurrentYear = date[0];
        mCurrentMonth = date[1];
        mCurrentDay = date[2];
        mSelectYear = mCurrentYear;
        mSelectMonth = mCurrentMonth;
        mSelectDay = mCurrentDay;

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mS1SensorInfoList = new ArrayList<S1SensorInfo>();
        // The extra is cast to a collection of S1SensorInfo and copied. A missing extra passes
        // null to addAll and fails here.
        mS1SensorInfoList.addAll((Collection<? extends S1SensorInfo>) getIntent().getSerializableExtra("INTENT_OBJECT"));

    }

    private void setListener() {
        mDateView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The picker opens on the last chosen day rather than today, so repeated picks
                // start from the previous choice.
                BLDatePickerAlert.showAlert(S1AllSensorHistoryActivity.this, mSelectYear, mSelectMonth,
                        mSelectDay, new BLDatePickerAlert.OnSelectListener() {
                            @Override
                            public void onSure(int year, int mon, int day) {
                                mSelectYear = year;
                                mSelectMonth = mon;
                                mSelectDay = day;
                                mDateView.setText(String.format("%04d.%02d.%02d", year, mon, day));
                                // A new task is started for each confirmation. Each one clears and
                                // refills the same shared list when it completes.
                                new GetHistoryInfoTask().execute();
                            }
                        });
            }
        });

    }

    private void initView() {
        mDateView.setText(String.format("%04d.%02d.%02d", mCurrentYear, mCurrentMonth, mCurrentDay));
        mHistoryHint.setVisibility(View.GONE);
        mMoreHistoryHint.setVisibility(View.GONE);
    }

    /**
     * 先按照设备内部时间计算，再减去时区差
     */
    private long toMill(String timeString) {
        // Expects "yyyy-MM-dd HH:mm:ss", split on the first space, then on dashes and colons. A
        // string without both parts throws here, and that exception escapes getView.
        String date = timeString.split(" ")[0];
        String time = timeString.split(" ")[1];

        String[] dataArray = date.split("-");
        int year = Integer.parseInt(dataArray[0]);
        int month = Integer.parseInt(dataArray[1]);
        int day = Integer.parseInt(dataArray[2]);

        String[] timeArray = time.split(":");
        int hour = Integer.parseInt(timeArray[0]);
        int min = Integer.parseInt(timeArray[1]);
        int sec = Integer.parseInt(timeArray[2]);

        return BLDateUtils.dateToMillis(year, month, day, hour, min, sec) - mDeviceInfo.getTimeDiff();
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII, so the server gets "yyyy-MM-dd HH:mm:ss" whatever the
     * phone's locale. For example, 7 for the month becomes "07".
     */
    private String toDate(int year, int month, int day, int hour, int min, int sec) {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
    }

    /**
     * Runs the network call off the UI thread and rebuilds the list and visibility on completion,
     * with a progress dialog shown in between.
     */
    private class GetHistoryInfoTask extends AsyncTask<Void, Void, S1GetAllSensorHistoryStausResult> {
        private BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(S1AllSensorHistoryActivity.this, R.string.querying);
            myProgressDialog.show();
        }

        @Override
        protected S1GetAllSensorHistoryStausResult doInBackground(Void... params) {
            S1BaseHeader s1BaseHeader = new S1BaseHeader(S1AllSensorHistoryActivity.this);

            // The local day from 00:00:00 to 23:59:59 is moved forward by the device time
            // difference, so the window is expressed in the device's clock. toMill later subtracts
            // the same difference to bring record times back.
            long startTime = BLDateUtils.dateToMillis(mSelectYear, mSelectMonth, mSelectDay, 0, 0, 0) + mDeviceInfo.getTimeDiff();
            long endTime = BLDateUtils.dateToMillis(mSelectYear, mSelectMonth, mSelectDay, 23, 59, 59) + mDeviceInfo.getTimeDiff();
            int[] newStartTime = BLDateUtils.millsToDateArray(startTime);
            int[] newEndTime = BLDateUtils.millsToDateArray(endTime);

            s1BaseHeader.setTimestart(toDate(newStartTime[0], newStartTime[1], newStartTime[2], newStartTime[3], newStartTime[4], newStartTime[5]));
            s1BaseHeader.setTimeend(toDate(newEndTime[0], newEndTime[1], newEndTime[2], newEndTime[3], newEndTime[4], newEndTime[5]));

            // Joins the sensor ids with "&". For ids 5 and 7 this builds "5&7&", and the substring
            // below trims it to "5&7".
            String param = new String();
            for (S1SensorInfo s1SensorInfo : mS1SensorInfoList) {
                param += String.valueOf(s1SensorInfo.getDevice_id());
                param += "&";
            }
            BLAesHttpAccessor mBlAesHttpAccessor = new BLAesHttpAccessor(S1AllSensorHistoryActivity.this);
            return mBlAesHttpAccessor.execute(BLCommonUtils.getDistrictUrl("http://%1$s-clouddb.cloud.example/sensor/history/allstatus"), s1BaseHeader, param.substring(0, param.length() - 1), S1GetAllSensorHistoryStausResult.class);
        }

        @Override
        protected void onPostExecute(S1GetAllSensorHistoryStausResult result) {
            super.onPostExecute(result);
            // The list is emptied and the adapter notified before the result is examined, so old
            // rows vanish even when the request failed.
            myProgressDialog.dismiss();
            mS1SensorHistoryInfoList.clear();
            mHistoryStateListAdapter.notifyDataSetChanged();
            try {
                // On a null result or a code other than 200, only a toast is shown. The list stays
                // empty, but the list and no-data views keep whatever visibility they had before.
                if (result != null && result.getCode() == 200) {
                    if (result.getList() != null) {
                        for (S1AllSensorHistoryInfoResult s1AllSensorHistoryInfoResult : result.getList()) {
                            if (s1AllSensorHistoryInfoResult.getData() != null) {
                                for (S1SensorHistoryInfoResult s1SensorHistoryInfoResult : s1AllSensorHistoryInfoResult.getData()) {
                                    S1SensorHistoryInfo s1SensorHistoryInfo = new S1SensorHistoryInfo();
                                    s1SensorHistoryInfo.setTime(s1SensorHistoryInfoResult.getTime());
                                    // Only the last entry of each record's value list is kept as
                                    // the displayed state.
                                    s1SensorHistoryInfo.setValue(s1SensorHistoryInfoResult.getValue().get(s1SensorHistoryInfoResult.getValue().size() - 1));
                                    s1SensorHistoryInfo.setVendor_id(s1AllSensorHistoryInfoResult.getVendor_id());
                                    s1SensorHistoryInfo.setDevice_id(s1AllSensorHistoryInfoResult.getDevice_id());
                                    s1SensorHistoryInfo.setProduct_id(s1AllSensorHistoryInfoResult.getProduct_id());
                                    mS1SensorHistoryInfoList.add(s1SensorHistoryInfo);
                                }
                            }
                        }
                        if (!mS1SensorHistoryInfoList.isEmpty()) {
                            // The leading null becomes the first row. getView draws it blank with
                            // the separator hidden.
                            mS1SensorHistoryInfoList.add(0, null);
                            mNoDataView.setVisibility(View.GONE);
                            mHistoryListView.setVisibility(View.VISIBLE);
                        } else {
                            mHistoryListView.setVisibility(View.GONE);
                            mNoDataView.setVisibility(View.VISIBLE);
                        }
                        // The adapter is refreshed again here, after the rows for the new date
                        // are added.
                        mHistoryStateListAdapter.notifyDataSetChanged();
                    } else { //无数据情况处理
                        mHistoryListView.setVisibility(View.GONE);
                        mNoDataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    BLCommonUtils.toastShow(S1AllSensorHistoryActivity.this, R.string.err_network);
                }
            } catch (Exception e) {
                // Any parsing or UI error is logged and the screen falls back to the no-data view.
                mS1SensorHistoryInfoList.clear();
                mHistoryStateListAdapter.notifyDataSetChanged();
                mHistoryListView.setVisibility(View.GONE);
                mNoDataView.setVisibility(View.VISIBLE);
                Log.e("s1 warning history", String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Reads mS1SensorHistoryInfoList directly, so callers must notify it after every change to
     * that list.
     */
    private class AllHistoryStateListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mS1SensorHistoryInfoList.size();
        }

        @Override
        public S1SensorHistoryInfo getItem(int position) {
            return mS1SensorHistoryInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views through a ViewHolder stored in the view tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_sensor_history_list_item_layout, null);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.time_view);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.date_view);
                viewHolder.sepUpLine = (TextView) convertView.findViewById(R.id.sep_up_line);
                viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                viewHolder.sensorState = (TextView) convertView.findViewById(R.id.state_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A null item is the header placeholder. Every other item is a real record.
            if (getItem(position) != null) {
                viewHolder.sepUpLine.setVisibility(View.VISIBLE);
                String name = "";
                // The record's device id string is compared with each sensor's id converted to a
                // string. The first match supplies the name, decoded from bytes as UTF-8. If
                // nothing matches, the name stays empty.
                for (S1SensorInfo s1SensorInfo : mS1SensorInfoList) {
                    if ((getItem(position).getDevice_id()).equals(String.valueOf(s1SensorInfo.getDevice_id()))) {
                        try {
                            name = new String(s1SensorInfo.getName(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
                // The record time is parsed in the device's clock and shifted back by the time
                // difference, and only the hour, minute and second are shown.
                long time = toMill(getItem(position).getTime());
                int[] timearray = BLDateUtils.millsToDateArray(time);
                viewHolder.timeView.setText(BLDateUtils.toTime(timearray[3], timearray[4], timearray[5]));
                // The date column shows the selected day, not a date taken from the record.
                viewHolder.dateView.setText(String.format("%04d-%02d-%02d", mSelectYear, mSelectMonth, mSelectDay));

                // The icon is picked by the numeric product id. Ids outside the listed ones fall
                // through to resource 0, which clears the image.
                if (Integer.parseInt(getItem(position).getProduct_id()) == 49) {
                    viewHolder.sensorIcon.setImageResource(R.drawable.s1_sensor_door);
                } else if ((Integer.parseInt(getItem(position).getProduct_id()) == 33) || (Integer.parseInt(getItem(position).getProduct_id()) == 35)
                        || (Integer.parseInt(getItem(position).getProduct_id()) == 36)) {
                    viewHolder.sensorIcon.setImageResource(R.drawable.s1_sensor_infrared);

                } else if (Integer.parseInt(getItem(position).getProduct_id()) == 81) {
                    viewHolder.sensorIcon.setImageResource(R.drawable.s1_sensor_smoke);

                } else if (Integer.parseInt(getItem(position).getProduct_id()) == 145) {
                    viewHolder.sensorIcon.setImageResource(R.drawable.s1_sensor_remote);
                } else {
                    viewHolder.sensorIcon.setImageResource(0);
                }
                viewHolder.sensorState.setText(name + " " + getItem(position).getValue().toLowerCase());
            } else {
                // Every field is reset for the placeholder, so a recycled view that last showed a
                // record keeps no stale text or icon.
                viewHolder.timeView.setText("");
                viewHolder.dateView.setText("");
                viewHolder.sepUpLine.setVisibility(View.GONE);
                viewHolder.sensorIcon.setImageResource(0);
                viewHolder.sensorState.setText("");
            }
            return convertView;
        }

        /**
         * Holds a row's views so that getView can reuse them without another lookup.
         */
        class ViewHolder {
            TextView timeView;
            TextView dateView;
            TextView sepUpLine;
            ImageView sensorIcon;
            TextView sensorState;
        }
    }
}
