/*
 * Shows the on/off switching history of the activity's device for one chosen day. mHistoryList is
 * created once and shared with HistoryAdapter. QueryHistoryInfoTask refills that same list in
 * place and then notifies the adapter, so the list object must not be replaced. The chosen date in
 * mCurYear, mCurMon and mCurDay starts as today and changes through the date picker. Each resume
 * or pick requests that day's range, shifted by the device's time difference, and each row shifts
 * its timestamp back by the same amount before showing it.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.SpMiniHistoryStatusInfo;
import cn.com.fennetec.smartplus.http.data.SpMiniHistoryStatusParam;
import cn.com.fennetec.smartplus.http.data.SpMiniHistoryStatusResult;
import cn.com.fennetec.smartplus.view.BLDatePickerAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SpEnergySwitchStatusFragment extends BaseFragment {
    private Button mSelectDataButton;

    private ListView mHistoryListView;
    private List<SpMiniHistoryStatusInfo> mHistoryList;
    private HistoryAdapter mHistoryAdapter;

    private BLDeviceInfo mBLDeviceInfo;
    private BLModuleInfo mBLModuleInfo;


    private int mCurYear;
    private int mCurMon;
    private int mCurDay;

    public SpEnergySwitchStatusFragment(){
        // Built in the constructor so the adapter created in setContentView and every task result
        // work on one shared list.
        mHistoryList = new ArrayList<SpMiniHistoryStatusInfo>();
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_energy_switch_status_layout, container, false);
        // Device and module come from the hosting SpMainActivity. The adapter rows and the query
        // task both read them, so they are set before either exists.
        mBLDeviceInfo = ((SpMainActivity)getActivity()).mDeviceInfo;
        mBLModuleInfo  =((SpMainActivity)getActivity()).mModuleInfo;
        findView(rootView);
        setListener();
        mHistoryAdapter = new HistoryAdapter(getActivity(), mHistoryList);
        mHistoryListView.setAdapter(mHistoryAdapter);
        init();
        return rootView;
    }


    private void findView(View rootView) {
        mSelectDataButton = (Button) rootView.findViewById(R.id.btn_select_date);
        mHistoryListView = (ListView) rootView.findViewById(R.id.history_listview);
    }

    private void setListener() {
        mSelectDataButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                selectData();
            }
        });
    }

    private void selectData() {
        // The picker opens on the currently chosen date. Confirming stores the new date, relabels
        // the button and reloads with a progress dialog.
        BLDatePickerAlert.showAlert(getActivity(), true, mCurYear, mCurMon, mCurDay, new BLDatePickerAlert.OnSelectListener() {
            @Override
            public void onSure(int year, int mon, int day) {
                mCurYear = year;
                mCurMon  = mon;
                mCurDay  = day;
                // Shows the today label only when year, month and day all match the current date;
                // otherwise the button shows the formatted date.
                if(mCurYear == BLDateUtils.getCurrrentYear() && mCurMon==BLDateUtils.getCurrrentMonth()+1 && mCurDay==BLDateUtils.getCurrrentDay()) {
                    mSelectDataButton.setText(R.string.str_common_today);
                } else {
                    mSelectDataButton.setText(getString(R.string.str_common_date, mCurYear, mCurMon, mCurDay));
                }
                new QueryHistoryInfoTask(true).execute();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            // Reloads on every resume without a dialog, so returning to the screen refreshes
            // whichever day is chosen.
            new QueryHistoryInfoTask(false).execute();
        }
    }

    private void init() {
        mCurYear = BLDateUtils.getCurrrentYear();
        // Stored as getCurrrentMonth() plus one; selectData compares against the current month
        // with the same offset.
        mCurMon  = BLDateUtils.getCurrrentMonth() + 1;
        mCurDay  = BLDateUtils.getCurrrentDay();
    }

    private class HistoryAdapter extends ArrayAdapter<SpMiniHistoryStatusInfo> {
        private LayoutInflater mInflater;

        public HistoryAdapter(Context context, List<SpMiniHistoryStatusInfo> objects) {
            // Wrapping the shared list means notifyDataSetChanged shows whatever the task has put
            // into it.
            super(context, 0, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holder = null;

            // Reuses row views. A new row is inflated once and its child views are cached in a
            // HolderView tag; recycled rows only read the tag.
            if (convertView == null) {
                holder = new HolderView();
                convertView = mInflater.inflate(R.layout.sp_history_item_layout, null);
                holder.statustIconView = (ImageView) convertView.findViewById(R.id.dev_status_view);
                holder.timeView = (TextView) convertView.findViewById(R.id.operate_time_view);
                holder.timeAmPmView = (TextView) convertView.findViewById(R.id.operate_m_view);
                holder.statusView = (TextView) convertView.findViewById(R.id.operate_status_view);
                holder.lineView = convertView.findViewById(R.id.line_view);
                convertView.setTag(holder);
            } else {
                holder = (HolderView) convertView.getTag();
            }
            // Subtracts the same getTimeDiff() that doInBackground adds to the query bounds, then
            // shows only the hour, minute and second.
            long onTime = BLDateUtils.dateToMillis(getItem(position).getTime())-mBLDeviceInfo.getTimeDiff();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(onTime));
            String time = BLDateUtils.toTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            holder.timeView.setText(time);
            // A task value of "1" is drawn as switched on with the start text; any other value is
            // drawn as switched off.
            if(getItem(position).getTask().equals(String.valueOf(1))) {
                holder.statustIconView.setImageResource(R.drawable.icon_light_on);
                holder.statusView.setText(mBLModuleInfo.getName() + getString(R.string.str_common_start));
            } else {
                holder.statustIconView.setImageResource(R.drawable.icon_light_off);
                holder.statusView.setText(mBLModuleInfo.getName() + getString(R.string.str_place_close));
            }
            // Hides the divider under the last row only and restores it on recycled rows that are
            // no longer last.
            if (position == getCount() - 1) {
                holder.lineView.setVisibility(View.INVISIBLE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class HolderView {
            ImageView statustIconView;
            TextView timeView;
            TextView timeAmPmView;
            TextView statusView;
            View lineView;
        }
    }

    class QueryHistoryInfoTask extends AsyncTask<Void, Void, SpMiniHistoryStatusResult> {
        private BLProgressDialog myProgressDialog;
        private boolean showDialog;

        public QueryHistoryInfoTask(boolean showDialog){
            this.showDialog = showDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only dates the user picks show a dialog; resume reloads pass false and skip it.
            if(showDialog) {
                myProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
                myProgressDialog.show();
            }
        }

        @Override
        protected SpMiniHistoryStatusResult doInBackground(Void... params) {
            // The day runs from 00:00:00 to 23:59:59 of the chosen date. Both bounds are shifted
            // forward by getTimeDiff(), which is the inverse of the shift applied when rows are
            // displayed.
            long startTime = BLDateUtils.dateToMillis(mCurYear, mCurMon, mCurDay,0,0,0)+mBLDeviceInfo.getTimeDiff();
            long endTime = BLDateUtils.dateToMillis(mCurYear, mCurMon, mCurDay,23,59,59)+mBLDeviceInfo.getTimeDiff();
            SpMiniHistoryStatusParam historyStatusParam = new SpMiniHistoryStatusParam();
            historyStatusParam.setTimestamp(String.valueOf(System.currentTimeMillis()));
            // Sends the MAC without separators, so "01:23:45:67:89:AB" becomes "0123456789AB".
            historyStatusParam.setMac(mBLDeviceInfo.getMac().replace(":",""));
            // Both bounds are sent as text in the yyyy-MM-dd/HH:mm:ss pattern.
            historyStatusParam.setTimestart(BLDateUtils.getStringByFormat(startTime, "yyyy-MM-dd/HH:mm:ss"));
            historyStatusParam.setTimeend(BLDateUtils.getStringByFormat(endTime, "yyyy-MM-dd/HH:mm:ss"));
            BLHttpGetAccessor blHttpGetAccessor = new BLHttpGetAccessor(getActivity());
            return blHttpGetAccessor.execute("http://cloud.example/spmini/history/status",  historyStatusParam, null, SpMiniHistoryStatusResult.class);
        }

        @Override
        protected void onPostExecute(SpMiniHistoryStatusResult deviceHistoryResult) {
            super.onPostExecute(deviceHistoryResult);
            // Dismisses the dialog before the result is checked, so a failed request does not
            // leave it open.
            if(showDialog && myProgressDialog !=null){
                myProgressDialog.dismiss();
            }
            // Only a code of 200 replaces the rows. A null result or any other code keeps the rows
            // already shown.
            if(deviceHistoryResult != null && deviceHistoryResult.getCode() == 200){
                mHistoryList.clear();
                mHistoryList.addAll(deviceHistoryResult.getList());
                // Reverses the service's record order before the adapter is notified.
                Collections.reverse(mHistoryList);
                mHistoryAdapter.notifyDataSetChanged();
            }
        }
    }
}
