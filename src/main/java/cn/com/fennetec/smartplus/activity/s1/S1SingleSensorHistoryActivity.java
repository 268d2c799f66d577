/*
 * Shows, for one sub-sensor of a device, the history states recorded on a chosen day, fetched from
 * a server query. Two pages sit in a ViewPager, both inflated from the same layout, and one
 * adapter over one shared list backs the ListView on each. The date picker sets the selected day
 * and the current page picks the message type ("main" for page 0, "more" for page 1). Each query
 * runs in a GetHistoryInfoTask, which builds the day window shifted by the device's time offset,
 * turns the parameter object's fields into a query string and posts it. The task then refills the
 * shared list, with a blank header row first when the list has entries.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import cn.com.fennetec.smartplus.http.DataParseUtils;
import cn.com.fennetec.smartplus.http.data.S1BaseHeader;
import cn.com.fennetec.smartplus.http.data.S1GetHistoryStausParam;
import cn.com.fennetec.smartplus.http.data.S1GetSingleHistoryStausResult;
import cn.com.fennetec.smartplus.http.data.S1SensorHistoryInfo;
import cn.com.fennetec.smartplus.http.data.S1SingleSensorHistoryInfoResult;
import cn.com.fennetec.smartplus.view.BLDatePickerAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Expects "INTENT_DEVICE" and "INTENT_OBJECT" extras in its starting intent. It returns the sensor
 * settings screen's result through onActivityResult.
 */
public class S1SingleSensorHistoryActivity extends TitleActivity {

    private TextView mDateView;

    private BLDeviceInfo mDeviceInfo;

    private TextView mHintView;
    private TextView mMoreView;
    private TextView mLeftBlueView;
    private TextView mRightBlueView;
    private ViewPager mHistoryInfoPager;
    private List<View> mHistoryInfoViewList = new ArrayList<View>();

    private View mBaseHistoryInfoView;
    private View mMoreHistoryInfoView;

    private S1SensorInfo mS1SensorInfo;
    /**
     * Drawable shown on every data row. It stays 0 when the product id matches none of the
     * branches in onCreate, and then setImageResource(0) leaves the icon empty.
     */
    private int sensorIcon;

    private boolean isSelectMore = false;

    /**
     * Today's date, split from BLDateUtils.millsToDateArray. It seeds the selected date and is
     * what init writes into the date view.
     */
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;
    private ListView mBaseHistoryListView;
    private ListView mMoreHistoryListView;
    private TextView mBaseNoDataView;
    private TextView mMoreNoDataView;
    private HistoryStateListAdapter mHistoryStateListAdapter;
    /**
     * Day being queried. The background task reads it to build the time window, and the adapter
     * writes it into each row's date column.
     */
    private int mSelectYear;
    private int mSelectMonth;
    private int mSelectDay;

    /**
     * Index of the current pager page, set in onPageSelected. It chooses the message type when a
     * new date is picked and which page's list or empty view a finished query shows.
     */
    private int mPosition;

    /**
     * Shared by both ListViews through one adapter. When non-empty after a query, index 0 holds
     * null as a header row.
     */
    private List<S1SensorHistoryInfo> mS1SensorHistoryInfoList = new ArrayList<S1SensorHistoryInfo>();

    /**
     * Sent as the msgtype parameter; page 0 queries with "main" and page 1 with "more".
     */
    private final String TYPE_MAIN = "main";
    private final String TYPE_MORE = "more";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_single_sensor_history_layout);
        setBackWhiteVisible();
        setTitle(R.string.place_be_used);

        // 获取当前日期
        int[] time = BLDateUtils.millsToDateArray(System.currentTimeMillis());
        mCurrentYear = time[0];
        mCurrentMonth = time[1];
        mCurrentDay = time[2];

        // 初始化显示设置
        mSelectYear = mCurrentYear;
        mSelectMonth = mCurrentMonth;
        mSelectDay = mCurrentDay;

        // 获取设备
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // 获取子设备
        mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra("INTENT_OBJECT");

        // 判断子设备具体类型，进行icon的修改
        if (mS1SensorInfo.getProduct_id() == 0x31l) { // 门磁
            sensorIcon = R.drawable.s1_sensor_door;
        } else if (mS1SensorInfo.getProduct_id() == 0x21l || mS1SensorInfo.getProduct_id() == 0x23l
                || mS1SensorInfo.getProduct_id() == 0x24l) { // 红外
            sensorIcon = R.drawable.s1_sensor_infrared;
        } else if (mS1SensorInfo.getProduct_id() == 0x51l) { // 烟感
            sensorIcon = R.drawable.s1_sensor_smoke;
        }else if (mS1SensorInfo.getProduct_id() == 0x91l) { // 遥控器
            sensorIcon = R.drawable.s1_sensor_remote;
        }

        // Order matters. findView looks up list and empty views inside the two inflated pages, so
        // they must exist first, and the pager adapter needs the filled view list.
        initHistoryInfoView();
        findView();
        setListener();
        mHistoryInfoPager.setAdapter(new SourceInfoPagerAdapter(mHistoryInfoViewList));

        init();
        // Both ListViews share this adapter, so both always render the same rows. Only visibility,
        // toggled per page in onPostExecute, tells them apart.
        mHistoryStateListAdapter = new HistoryStateListAdapter();
        mBaseHistoryListView.setAdapter(mHistoryStateListAdapter);
        mMoreHistoryListView.setAdapter(mHistoryStateListAdapter);

        // 初始化展现主要的状态信息
        getMainHistoryState();
    }

    private void initHistoryInfoView() {
        // Inflated with no parent; the pager adapter adds and removes them from its container.
        mBaseHistoryInfoView = getLayoutInflater().inflate(R.layout.s1_sensor_history_layout, null);
        mMoreHistoryInfoView = getLayoutInflater().inflate(R.layout.s1_sensor_history_layout, null);

        mHistoryInfoViewList.add(mBaseHistoryInfoView);
        mHistoryInfoViewList.add(mMoreHistoryInfoView);
    }

    private void findView() {
        mDateView = (TextView) findViewById(R.id.date_view);
        mHintView = (TextView) findViewById(R.id.select_hint);
        mMoreView = (TextView) findViewById(R.id.more_history);
        mLeftBlueView = (TextView) findViewById(R.id.left_blue_line);
        mRightBlueView = (TextView) findViewById(R.id.right_blue_line);
        mHistoryInfoPager = (ViewPager) findViewById(R.id.history_info_pager);
        mBaseHistoryListView = (ListView) mBaseHistoryInfoView.findViewById(R.id.sub_sensor_listview);
        mMoreHistoryListView = (ListView) mMoreHistoryInfoView.findViewById(R.id.sub_sensor_listview);
        mBaseNoDataView = (TextView) mBaseHistoryInfoView.findViewById(R.id.no_data_view);
        mMoreNoDataView = (TextView) mMoreHistoryInfoView.findViewById(R.id.no_data_view);
    }

    private void init() {
        // Always writes today's date with zero padding (month 3 becomes "03"), even when init runs
        // again after a day was selected.
        mDateView.setText(String.format("%04d.%02d.%02d", mCurrentYear, mCurrentMonth, mCurrentDay));
        mHintView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_blue));
        mHintView.setText(R.string.history_state);

        if (mS1SensorInfo != null) {
            try {
                // The sensor name is a byte array decoded as UTF-8. If decoding fails the trace is
                // printed and the title set in onCreate stays.
                setTitle(new String(mS1SensorInfo.getName(), "utf-8"), getResources().getColor(R.color.bl_white));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 事件接口
     */
    private void setListener() {
        mDateView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The picker opens on the selected day, not on today, so it reopens where the user
                // left it.
                BLDatePickerAlert.showAlert(S1SingleSensorHistoryActivity.this, mSelectYear, mSelectMonth, mSelectDay,
                        new BLDatePickerAlert.OnSelectListener() {
                            @Override
                            public void onSure(int year, int month, int day) {
                                mSelectYear = year;
                                mSelectMonth = month;
                                mSelectDay = day;

                                mDateView.setText(String.format("%04d.%02d.%02d", year, month, day));
                                // A new date reloads only the current page. The other page is
                                // reloaded when it is selected.
                                if (mPosition == 0) {
                                    getMainHistoryState();
                                } else {
                                    getMoreHistoryState();
                                }

                            }
                        });
            }
        });

        mHintView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Switching pages goes through onPageSelected, which updates the tab colours and
                // starts the query.
                mHistoryInfoPager.setCurrentItem(0);
            }
        });

        mMoreView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mHistoryInfoPager.setCurrentItem(1);
            }
        });

        mHistoryInfoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every page selection starts a fresh query, so returning to a page refetches it
                // instead of reusing rows.
                mPosition = position;
                if (position == 0) {
                    mHintView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_blue));
                    mMoreView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_gray));
                    mLeftBlueView.setVisibility(View.VISIBLE);
                    mRightBlueView.setVisibility(View.INVISIBLE);
                    getMainHistoryState();
                } else {
                    mMoreView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_blue));
                    mHintView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_gray));
                    mLeftBlueView.setVisibility(View.INVISIBLE);
                    mRightBlueView.setVisibility(View.VISIBLE);
                    getMoreHistoryState();
                }
            }
        });

        setRightButtonOnClickListener(R.string.more_set, getResources().getColor(R.color.bl_white),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // Passes the sensor under "INTENT_ACTION". onActivityResult reads the
                        // possibly updated sensor back under that key for request code 1.
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_ACTION", mS1SensorInfo);
                        intent.setClass(S1SingleSensorHistoryActivity.this, S1SensorInfoActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
    }

    // 获取主要状态信息
    private void getMainHistoryState() {
        // A new task each time, since an AsyncTask instance can only be executed once.
        new GetHistoryInfoTask().execute(TYPE_MAIN);
    }

    // 获取更多状态信息
    private void getMoreHistoryState() {
        new GetHistoryInfoTask().execute(TYPE_MORE);
    }

    /**
     * Pages are the fixed views from initHistoryInfoView. Each view serves as its own page key,
     * which is why isViewFromObject compares by identity.
     */
    class SourceInfoPagerAdapter extends PagerAdapter {

        private List<View> mListViews;

        public SourceInfoPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added at child index 0; ViewPager positions its children itself.
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private class GetHistoryInfoTask extends AsyncTask<String, Void, S1GetSingleHistoryStausResult> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so one dialog is shown per
         * query.
         */
        private BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            myProgressDialog = BLProgressDialog.createDialog(S1SingleSensorHistoryActivity.this, R.string.querying);
            myProgressDialog.show();
        }

        @Override
        protected S1GetSingleHistoryStausResult doInBackground(String... params) {
            S1BaseHeader s1BaseHeader = new S1BaseHeader(S1SingleSensorHistoryActivity.this);
            S1GetHistoryStausParam s1GetHistoryStausParam = new S1GetHistoryStausParam(
                    S1SingleSensorHistoryActivity.this);

            // The window runs from 00:00:00 to 23:59:59 of the selected day, plus getTimeDiff
            // milliseconds. With an offset of 3600000 both bounds move one hour later. toMill
            // subtracts the same offset when rows are displayed.
            long startTime = BLDateUtils.dateToMillis(mSelectYear, mSelectMonth, mSelectDay, 0, 0, 0)
                    + mDeviceInfo.getTimeDiff();
            long endTime = BLDateUtils.dateToMillis(mSelectYear, mSelectMonth, mSelectDay, 23, 59, 59)
                    + mDeviceInfo.getTimeDiff();

            // The shifted millis are split back into fields so toDate can format them as
            // "yyyy-MM-dd HH:mm:ss" strings for the server.
            int[] newStartTime = BLDateUtils.millsToDateArray(startTime);
            int[] newEndTime = BLDateUtils.millsToDateArray(endTime);
            s1GetHistoryStausParam.setTimestart(toDate(newStartTime[0], newStartTime[1], newStartTime[2],
                    newStartTime[3], newStartTime[4], newStartTime[5]));
            s1GetHistoryStausParam.setTimeend(toDate(newEndTime[0], newEndTime[1], newEndTime[2], newEndTime[3],
                    newEndTime[4], newEndTime[5]));
            // Numeric ids are sent as decimal strings through concatenation with "".
            s1GetHistoryStausParam.setDevice_id(mS1SensorInfo.getDevice_id() + "");
            s1GetHistoryStausParam.setProduct_id(mS1SensorInfo.getProduct_id() + "");
            s1GetHistoryStausParam.setVendor_id(mS1SensorInfo.getVendor_id() + "");
            // The device MAC is sent in the form returned by getNoSplitMac.
            s1GetHistoryStausParam.setMac(BLCommonUtils.getNoSplitMac(mDeviceInfo.getMac()));
            // params[0] is TYPE_MAIN or TYPE_MORE, chosen by the caller.
            s1GetHistoryStausParam.setMsgtype(params[0]);

            BLAesHttpAccessor mBlAesHttpAccessor = new BLAesHttpAccessor(S1SingleSensorHistoryActivity.this);
            // The address template with its %1$s slot goes through getDistrictUrl. The parameter
            // object is sent as a query string, and the reply is parsed into
            // S1GetSingleHistoryStausResult.
            return mBlAesHttpAccessor.execute(BLCommonUtils.getDistrictUrl("http://%1$s-clouddb.sensorcloud.example/sensor/history/query"), s1BaseHeader,
                    getParamString(s1GetHistoryStausParam), S1GetSingleHistoryStausResult.class);
        }

        @Override
        protected void onPostExecute(S1GetSingleHistoryStausResult result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so the dialog and the shared list can be touched here.
            myProgressDialog.dismiss();
            // Clearing the list before parsing means a new query's rows never mix with the old
            // ones.
            mS1SensorHistoryInfoList.clear();
            mHistoryStateListAdapter.notifyDataSetChanged();
            // Only code 200 counts as success. A null result or any other code shows the network
            // error and leaves the list already cleared, with the adapter notified of it.
            if ((null != result) && (result.getCode() == 200)) {
                if (result.getList() != null) {
                    for (S1SingleSensorHistoryInfoResult s1SingleSensorHistoryInfoResult : result.getList()) {
                        // Only time and value are copied from each server row.
                        S1SensorHistoryInfo s1SensorHistoryInfo = new S1SensorHistoryInfo();
                        s1SensorHistoryInfo.setTime(s1SingleSensorHistoryInfoResult.getTime());
                        s1SensorHistoryInfo.setValue(s1SingleSensorHistoryInfoResult.getValue());
                        mS1SensorHistoryInfoList.add(s1SensorHistoryInfo);
                    }
                    // mPosition is read at completion, so the views toggled are those of the page
                    // current when the reply arrives.
                    if (mPosition == 1) {
                        if (!mS1SensorHistoryInfoList.isEmpty()) {
                            // Adds a null header row only when there is data. Three server rows
                            // become four list entries, and getView draws entry 0 blank with no
                            // separator or icon.
                            mS1SensorHistoryInfoList.add(0, null);
                            mMoreNoDataView.setVisibility(View.GONE);
                            mMoreHistoryListView.setVisibility(View.VISIBLE);
                        } else {
                            mMoreHistoryListView.setVisibility(View.GONE);
                            mMoreNoDataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!mS1SensorHistoryInfoList.isEmpty()) {
                            mS1SensorHistoryInfoList.add(0, null);
                            mBaseNoDataView.setVisibility(View.GONE);
                            mBaseHistoryListView.setVisibility(View.VISIBLE);
                        } else {
                            mBaseHistoryListView.setVisibility(View.GONE);
                            mBaseNoDataView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The adapter is notified again once the server's list is added. With a null
                    // list the ListView, already notified of the cleared data, is hidden
                    // instead.
                    mHistoryStateListAdapter.notifyDataSetChanged();
                } else {
                    if (mPosition == 1) {
                        mMoreHistoryListView.setVisibility(View.GONE);
                        mMoreNoDataView.setVisibility(View.VISIBLE);
                    } else {
                        mBaseHistoryListView.setVisibility(View.GONE);
                        mBaseNoDataView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                BLCommonUtils.toastShow(S1SingleSensorHistoryActivity.this, R.string.err_network);
            }
        }

    }

    /**
     * Builds "name=value&..." from every non-null field of the parameter object, including
     * inherited ones up to Object, in the order DataParseUtils.getFields returns them. Values are
     * appended through their string form without encoding.
     */
    private String getParamString(S1GetHistoryStausParam s1GetHistoryStausParam) {
        String resultBuffer = new String();
        try {
            List<Field> heaFieldList = DataParseUtils
                    .getFields(s1GetHistoryStausParam.getClass(), Object.class);
            for (Field field : heaFieldList) {
                // Needed to read private fields by reflection.
                field.setAccessible(true);
                if (null != field.get(s1GetHistoryStausParam)) {
                    resultBuffer += field.getName();
                    resultBuffer += "=";
                    resultBuffer += field.get(s1GetHistoryStausParam);
                    resultBuffer += "&";
                }
            }
            resultBuffer = resultBuffer.substring(0, resultBuffer.length() - 1);
        } catch (Exception e) {
        }
        // Returns the string the loop and the trim above already built. With fields a=1 and b=2
        // the loop gives "a=1&b=2&" and the trim above gives "a=1&b=2". If the loop adds nothing,
        // the trim above throws, the catch swallows it, and the empty string is returned.
        return resultBuffer;
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale. An hour of 9 becomes "09",
     * so each field has a fixed width.
     */
    private String toDate(int year, int month, int day, int hour, int min, int sec) {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, min, sec);
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" form that toDate produces and subtracts the device offset
     * added when querying. A null or empty string gives 0. A string without a space, or with
     * non-numeric parts, throws, because nothing here catches it.
     */
    private long toMill(String dateStr) {
        long result = 0l;
        if (!TextUtils.isEmpty(dateStr)) {
            String date = dateStr.split(" ")[0];
            String time = dateStr.split(" ")[1];

            String[] dataArray = date.split("-");
            int year = Integer.parseInt(dataArray[0]);
            int month = Integer.parseInt(dataArray[1]);
            int day = Integer.parseInt(dataArray[2]);

            String[] timeArray = time.split(":");
            int hour = Integer.parseInt(timeArray[0]);
            int min = Integer.parseInt(timeArray[1]);
            int sec = Integer.parseInt(timeArray[2]);

            result = BLDateUtils.dateToMillis(year, month, day, hour, min, sec) - mDeviceInfo.getTimeDiff();
        }
        return result;
    }

    /**
     * Reads the activity's list directly, so every change to mS1SensorHistoryInfoList must be
     * followed by notifyDataSetChanged.
     */
    private class HistoryStateListAdapter extends BaseAdapter {
        class ViewHolder {
            TextView timeView;
            TextView dateView;
            TextView sepUpLine;
            ImageView sensorIcon;
            TextView sensorState;
        }

        public HistoryStateListAdapter() {
        }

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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row only when no recycled view is offered. The holder caches the child
            // views in the row's tag so later binds skip findViewById.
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
            // The header row must clear every field and hide the separator, because a recycled
            // view may still hold a data row's content.
            if (getItem(position) == null) {
                viewHolder.timeView.setText("");
                viewHolder.dateView.setText("");
                viewHolder.sepUpLine.setVisibility(View.GONE);
                viewHolder.sensorIcon.setImageResource(0);
                viewHolder.sensorState.setText("");
            } else {
                // Only hour, minute and second come from the parsed row time. The date column
                // always shows the selected day, even when the offset moves a row's own date.
                long time = toMill(getItem(position).getTime());
                int[] timeArray = BLDateUtils.millsToDateArray(time);
                viewHolder.timeView.setText(BLDateUtils.toTime(timeArray[3], timeArray[4], timeArray[5]));
                viewHolder.dateView.setText(String.format("%04d-%02d-%02d", mSelectYear, mSelectMonth, mSelectDay));
                viewHolder.sepUpLine.setVisibility(View.VISIBLE);
                viewHolder.sensorIcon.setImageResource(sensorIcon);
                viewHolder.sensorState.setText(getItem(position).getValue());
            }
            return convertView;
        }
    }

    /**
     * Only request code 1 replaces the sensor. init runs on any RESULT_OK, which refreshes the
     * title and resets the date text to today while the selected date fields keep their value.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1)
                mS1SensorInfo = (S1SensorInfo) data.getSerializableExtra("INTENT_ACTION");
            init();
        }
    }
}
