/*
 * Shows the linkage rules stored on an S1 device as a pull-to-refresh list and lets the user add,
 * open or delete them. The rule list comes from the device: GetIFTTTListTask sends a passthrough
 * query and parses the reply into mIftttList, which backs IFTTTAdapter, and DeleteIftttTask sends
 * a delete by rule index and takes the parsed reply as the new list. For each bound row the
 * adapter requests the rule's cloud details by hex id, fills the timer, keep-time, condition and
 * action views, and stores the details in mCloudIftttInfoList at the row's position so a tap can
 * hand them to S1AddIFTTTActivity. Sensor names are resolved through S1SensorUnit against the
 * sensor list supplied by the host activity.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.DeviceProviderInterface;
import cn.com.fennetec.smartplus.common.s1.S1GetIftttInfoUnit;
import cn.com.fennetec.smartplus.common.s1.S1SensorUnit;
import cn.com.fennetec.smartplus.data.BLModuleType;
import cn.com.fennetec.smartplus.db.dao.BLDeviceInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandDevicelInfo;
import cn.com.fennetec.smartplus.http.data.S1CommandSceneInfo;
import cn.com.fennetec.smartplus.http.data.S1GetIftttInfoResult;
import cn.com.fennetec.smartplus.http.data.S1IftttSensorInfo;
import cn.com.fennetec.smartplus.pull.PtrClassicFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrDefaultHandler;
import cn.com.fennetec.smartplus.pull.PtrFrameLayout;
import cn.com.fennetec.smartplus.pull.PtrHandler;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class S1IFTTTFragment extends BaseFragment {
    private BLNetWorkDataParser mBlEairDataParse;
    private PtrClassicFrameLayout mPtrClassicFrameLayout;
    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfoDao moduleInfoDao;
    private BLDeviceInfoDao deviceInfoDao;
    private ListView mIftttListView;
    private IFTTTAdapter mIFTTTAdapter;
    /**
     * Sensor descriptions copied from the host activity's data map, used to turn a rule's sensor
     * entries into readable names and indices; refreshed each time the rule list is reloaded.
     */
    private ArrayList<S1SensorInfo> mS1SensorInfoList = new ArrayList<S1SensorInfo>();
    /**
     * Rules parsed from the device reply; the same list object is handed to IFTTTAdapter, so it is
     * cleared and refilled in place and followed by notifyDataSetChanged rather than replaced.
     */
    private ArrayList<S1IFTTT> mIftttList = new ArrayList<S1IFTTT>();
    /**
     * Parallel to mIftttList by position: the list task puts one empty placeholder per rule, and
     * each row's cloud lookup overwrites its slot with the fetched details that a tap passes on.
     */
    private ArrayList<S1CloudIftttInfo> mCloudIftttInfoList = new ArrayList<S1CloudIftttInfo>();
    private ImageButton mAddIftttButton;
    private BLImageLoaderUtils mBitmapUtils;
    /**
     * Set while a GetIFTTTListTask is in flight so onResume and a pull gesture don't start a
     * second query on top of it.
     */
    private boolean mOnRefresh = false;
    /**
     * Shared sensor lookup helper; the adapter calls it for cloud sensor details, names, states
     * and indices.
     */
    private S1SensorUnit mS1DowLoadSensorUnit;
    private LinearLayout mBodyLayout;
    private RelativeLayout mTitleLayout;
    private TextView mTitleView;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.s1_ifttt_list_layout, container, false);
        mBlEairDataParse = BLNetWorkDataParser.getInstace();
        mDeviceInfo = ((DeviceProviderInterface) getActivity()).getDeviceInfo();
        mBitmapUtils = BLImageLoaderUtils.getInstence(getActivity());
        mS1DowLoadSensorUnit = new S1SensorUnit(getActivity());
        mS1SensorInfoList.addAll(getS1SensorInfoList());
        findView(view);
        init();
        setListener();
        initView();
        mIFTTTAdapter = new IFTTTAdapter(getActivity(), mIftttList);
        mIftttListView.setAdapter(mIFTTTAdapter);
        return view;
    }

    private void findView(View view){
        mPtrClassicFrameLayout = (PtrClassicFrameLayout) view.findViewById(R.id.ptr_layout);
        mTitleView = (TextView) view.findViewById(R.id.title);
        mBodyLayout =(LinearLayout) view.findViewById(R.id.body_layout);
        mTitleLayout = (RelativeLayout) view.findViewById(R.id.title_layout);
        mIftttListView = (ListView) view.findViewById(R.id.ifttt_list);
        mAddIftttButton = (ImageButton) view.findViewById(R.id.btn_add);

    }
    /**
     * Pushes the title bar down by BLSettings.STATUS_HEIGHT on SDK 19 and later, then opens the
     * module and device DAOs. If opening them throws SQLException the trace is printed and both
     * DAO fields stay null.
     */
    private void init(){
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) mTitleLayout.getLayoutParams();
        if(Build.VERSION.SDK_INT >= 19){
            titleParams.setMargins(0,BLSettings.STATUS_HEIGHT,0,0);
        }
        try {
            moduleInfoDao = new BLModuleInfoDao(getHelper());
            deviceInfoDao = new BLDeviceInfoDao(getHelper());

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void initView() {
        mTitleView.setTextColor(Color.WHITE);
    }

    private void setListener() {
        // Adding a rule is refused once 16 rules exist; otherwise the editor opens with the
        // device, the current sensor list and the next free index, e.g. with 3 rules INTENT_INDEX
        // is 3.
        mAddIftttButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mIftttList.size() >= 16) {
                    BLCommonUtils.toastShow(getActivity(), R.string.str_error_s1_max_time_list);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_OBJECT", getS1SensorInfoList());
                    intent.putExtra("INTENT_INDEX", mIftttList.size());
                    intent.setClass(getActivity(), S1AddIFTTTActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Opening a rule passes both the device rule and its cloud details from the same position;
        // until that row's lookup has finished the cloud entry is the empty placeholder made by
        // the list task.
        mIftttListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), S1AddIFTTTActivity.class);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_OBJECT", getS1SensorInfoList());
                intent.putExtra("INTENT_ACTION", mCloudIftttInfoList.get(position));
                intent.putExtra("IFTTT",mIftttList.get(position));
                startActivity(intent);
            }
        });
        // Long press asks for confirmation and then deletes the rule at that position; returning
        // true consumes the gesture so the item click listener does not also fire.
        mIftttListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                BLAlert.showDilog(getActivity(), R.string.app_name, R.string.str_delete_task_hint,R.string.str_common_sure, R.string.str_common_cancel,new BLDialogOnClickListener(){
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        new DeleteIftttTask(mIftttList.get(position)).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                });
                return true;
            }
        });
        mPtrClassicFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Skips the pull request while a query is already running; mOnRefresh is cleared
                // in the task's onPostExecute.
                if (!mOnRefresh) {
                    new GetIFTTTListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                             View content, View header) {
                // Lets the pull start only when PtrDefaultHandler reports that the rule list
                // itself can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mIftttListView, header);
            }


        });

    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mOnRefresh) {
            new GetIFTTTListTask().execute();
        }
    }

    /**
     * Feeds a grid of sensor icons, where each item is a drawable resource id taken from the list
     * given to the constructor.
     */
    class SensorIconAdapter extends BaseAdapter {
        private List<Integer> mS1SensorIconList;

        public SensorIconAdapter(List<Integer> list) {
            mS1SensorIconList = list;
        }

        @Override
        public int getCount() {
            return mS1SensorIconList.size();
        }

        @Override
        public Integer getItem(int position) {
            return mS1SensorIconList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity()
                        .getLayoutInflater()
                        .inflate(
                                R.layout.s1_ifttt_sensor_gridview_item_layout,
                                null);
                viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.sensorIcon.setImageResource(mS1SensorIconList.get(position));
            return convertView;
        }

        class ViewHolder {
            ImageView sensorIcon;
        }
    }

    /**
     * Feeds a grid of device icons, one per MAC address of a device command in a rule.
     */
    private class DeviceIconAdapter extends BaseAdapter {
        private ArrayList<String> maclist;
        private BLImageLoaderUtils mImageLoaderUtils;

        public DeviceIconAdapter(ArrayList<String> maclist) {
            this.maclist = maclist;
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());

        }

        @Override
        public int getCount() {
            return maclist.size();
        }

        @Override
        public Object getItem(int position) {
            return maclist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity()
                        .getLayoutInflater()
                        .inflate(
                                R.layout.s1_ifttt_gridview_item_layout,
                                null);
                viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            try {
                BLDeviceInfo deviceInfo=deviceInfoDao.queryDevInfoByMac(BLCommonUtils.formatMac(maclist.get(position)));
                if(deviceInfo !=null){
                    List<BLModuleInfo> blModuleInfos = moduleInfoDao.queryModuleInfoByDeviceId(deviceInfo.getDid());
                    if(!blModuleInfos.isEmpty()){
                        BLModuleInfo moduleInfo = blModuleInfos.get(0);
                        if(BLModuleType.isRmModule(moduleInfo.getType())){//遥控器
                            viewHolder.deviceIcon.setImageResource(R.drawable.icon_dev_remote);
                        }else{
                            mImageLoaderUtils.displayImage(moduleInfo.getIconPath(), viewHolder.deviceIcon,null);
                        }
                    }
                }else{
                    viewHolder.deviceIcon.setImageResource(R.drawable.default_module_icon);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView deviceIcon;
        }
    }

    /**
     * Binds each rule row from the device list and then fills its detail views asynchronously from
     * the rule's cloud record.
     */
    public class IFTTTAdapter extends ArrayAdapter<S1IFTTT> {
        private LayoutInflater mInflater;
        private String[] mWeeksDay;
        private S1GetIftttInfoUnit mS1GetIftttInfoUnit;

        public IFTTTAdapter(Context context, List<S1IFTTT> objects) {
            // The resource ids passed to ArrayAdapter are 0 because getView inflates its own row
            // layout and never uses the default view creation.
            super(context, 0, 0, objects);
            mInflater = LayoutInflater.from(context);
            mS1GetIftttInfoUnit = new S1GetIftttInfoUnit(getActivity());
            // Day labels indexed by the same positions as the week mask that getweeks receives.
            mWeeksDay = getResources().getStringArray(R.array.week_array);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final S1IftttViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new S1IftttViewHolder();
                convertView = mInflater.inflate(R.layout.s1_ifttt_list_item_layout, null);
                viewHolder.ifAllValue = (TextView) convertView.findViewById(R.id.iftt_all);
                viewHolder.thenAllValue = (TextView) convertView.findViewById(R.id.then_all);
                viewHolder.deviceIconGridView = (GridView) convertView.findViewById(R.id.device_icon_grid_view);
                viewHolder.sensorIconGridView = (GridView) convertView.findViewById(R.id.s1_sensor_grid_view);
                viewHolder.exectueTime = (TextView) convertView.findViewById(R.id.exectue_time);
                viewHolder.theNextDayView = (TextView) convertView.findViewById(R.id.the_next_day_view);
                viewHolder.exectueWeek = (TextView) convertView.findViewById(R.id.exectue_week);
                viewHolder.keepTime = (TextView) convertView.findViewById(R.id.keep_time);
                viewHolder.enableButton = (Button) convertView.findViewById(R.id.btn_enable);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (S1IftttViewHolder) convertView.getTag();
            }

            // The two icon grids are made non-clickable, unpressed and disabled so they do not
            // handle touches as separate items inside the row.
            viewHolder.deviceIconGridView.setClickable(false);
            viewHolder.deviceIconGridView.setPressed(false);
            viewHolder.deviceIconGridView.setEnabled(false);
            viewHolder.sensorIconGridView.setClickable(false);
            viewHolder.sensorIconGridView.setPressed(false);
            viewHolder.sensorIconGridView.setEnabled(false);
            // The item id is sent as a hex string to look up cloud details. The result comes back
            // through onLoad with the holder that was passed in. A result is ignored if the row
            // has since been recycled for another item.
            final String iftttId = BLCommonUtils.bytesToHexString(getItem(position).getId());
            viewHolder.iftttId = iftttId;
            mS1GetIftttInfoUnit.downLoadIftttInfo(iftttId, viewHolder, new S1GetIftttInfoUnit.OnLoadIftttInfoListener() {
                @Override
                public void onLoad(S1IftttViewHolder viewHolder, S1GetIftttInfoResult s1GetIftttInfoResult) {
                    // Drops the result when the holder now carries a different rule id, so a late
                    // reply for an earlier item cannot overwrite a recycled row.
                    if (!TextUtils.equals(iftttId, viewHolder.iftttId)) {
                        return;
                    }
                    try {
                        // Only a non-null result with code 200 fills the row; anything else goes
                        // to the branch that hides every detail view.
                        if (s1GetIftttInfoResult != null && s1GetIftttInfoResult.getCode() == 200) {
                            viewHolder.ifAllValue.setVisibility(View.VISIBLE);
                            viewHolder.thenAllValue.setVisibility(View.VISIBLE);
                            viewHolder.deviceIconGridView.setVisibility(View.VISIBLE);
                            viewHolder.sensorIconGridView.setVisibility(View.VISIBLE);
                            S1CloudIftttInfo iftttInfo = s1GetIftttInfoResult.getData();
                            // Records the fetched details at this row's position so the item click
                            // listener can pass them to the editor.
                            mCloudIftttInfoList.set(position, iftttInfo);
                            if (iftttInfo.getTimerEnable() == 1) {
                                viewHolder.exectueTime.setVisibility(View.VISIBLE);
                                viewHolder.exectueWeek.setVisibility(View.VISIBLE);
                                // Start and end are built from the cloud hour and minute, shifted
                                // by the device's time difference, and read back as hour and
                                // minute from indices 3 and 4 of the date array.
                                long onTime = BLDateUtils.dateToMillis(iftttInfo.getStartTimerHour(), iftttInfo.getStartTimerMin(), 0) - mDeviceInfo.getTimeDiff();
                                long endTime = BLDateUtils.dateToMillis(iftttInfo.getEndTimerHour(), iftttInfo.getEndTimerMin(), 0) - mDeviceInfo.getTimeDiff();
                                int[] onDate = BLDateUtils.millsToDateArray(onTime);
                                int[] offDate = BLDateUtils.millsToDateArray(endTime);
                                int startHour = onDate[3];
                                int startMin = onDate[4];
                                int endHour = offDate[3];
                                int endMin = offDate[4];
                                viewHolder.exectueTime.setText(formatTime(startHour, startMin, endHour, endMin));
                                // The day offset between the unshifted and shifted start time is
                                // passed with the week mask so the weekday set is moved along with
                                // the time shift.
                                int day1 = BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(iftttInfo.getStartTimerHour(), iftttInfo.getStartTimerMin(), 0), onTime);
                                // The next-day marker shows when the end is not later than the
                                // start in minutes of day, e.g. 22:00 to 06:00 gives 1320 against
                                // 360, so the marker is shown.
                                if ((startHour * 60 + startMin) >= (endHour * 60 + endMin)) {
                                    viewHolder.theNextDayView.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolder.theNextDayView.setVisibility(View.GONE);
                                }
                                viewHolder.exectueWeek.setText(getweeks(BLDateUtils.getNewWeeksFromDeviceToPhone(iftttInfo.getWeek(), day1)));
                            } else {
                                viewHolder.exectueTime.setVisibility(View.GONE);
                                viewHolder.theNextDayView.setVisibility(View.GONE);
                                viewHolder.exectueWeek.setVisibility(View.GONE);
                            }
                            // When keep time is on, its hour and minute are shown through the
                            // delay-time format string; otherwise the view is hidden.
                            if (iftttInfo.getKeepEnable() == 1) {
                                viewHolder.keepTime.setText(getString(R.string.str_format_delay_time, iftttInfo.getKeepHour(), iftttInfo.getKeepMin()));
                                viewHolder.keepTime.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.keepTime.setVisibility(View.GONE);
                            }
                            List<S1IftttSensorInfo> mSensorList = iftttInfo.getSensorList();
                            StringBuffer ifValue = new StringBuffer();
                            ArrayList<Integer> sensorIconList = new ArrayList<Integer>();
                            // Each sensor entry adds an icon and part of the condition text.
                            // Entries whose sensor value is 64 add the caution string and the
                            // warning icon directly; all others are looked up by device, vendor
                            // and product id.
                            for (final S1IftttSensorInfo s1IftttSensorInfo : mSensorList) {
                                if (s1IftttSensorInfo.getSensor() != 64) {
                                    final S1SensorInfo s1SensorInfo = new S1SensorInfo();
                                    s1SensorInfo.setDevice_id(s1IftttSensorInfo.getDevice_id());
                                    s1SensorInfo.setVendor_id(s1IftttSensorInfo.getVendor_id());
                                    s1SensorInfo.setProduct_id(s1IftttSensorInfo.getProduct_id());
                                    // Icon is chosen by product id: 0x31 gives the door icon,
                                    // 0x21, 0x23 and 0x24 the infrared icon, 0x51 the smoke icon
                                    // and 0x91 the remote icon; any other id adds no icon.
                                    if (s1IftttSensorInfo.getProduct_id() == 0x31) {
                                        sensorIconList.add(R.drawable.s1_sensor_door);
                                    } else if (s1IftttSensorInfo.getProduct_id() == 0x21 || s1IftttSensorInfo.getProduct_id() == 0x24 || s1IftttSensorInfo.getProduct_id() == 0x23) {
                                        sensorIconList.add(R.drawable.s1_sensor_infrared);

                                    } else if (s1IftttSensorInfo.getProduct_id() == 0x51) {
                                        sensorIconList.add(R.drawable.s1_sensor_smoke);
                                    } else if (s1IftttSensorInfo.getProduct_id() == 0x91) {
                                        sensorIconList.add(R.drawable.s1_sensor_remote);

                                    }
                                    // Sensor names are appended inside this callback, and the
                                    // text on ifAllValue is set again when the lookup completes.
                                    mS1DowLoadSensorUnit.getS1CloudSensorInfo(s1SensorInfo, new S1SensorUnit.OnLoadSensorInfoListener() {
                                        @Override
                                        public void onLoad(S1CloudSensorInfo s1CloudSensorInfo) {
                                            if (s1CloudSensorInfo != null) {
                                                // Integer and decimal parts are combined into one
                                                // tenths value before the state lookup, e.g. integer
                                                // 2 and decimal 5 give 25.
                                                int value = s1IftttSensorInfo.getInteger() * 10 + s1IftttSensorInfo.getDecimal();
                                                // The readable condition is the sensor name plus its
                                                // state, found from the cloud sensor type, the
                                                // tenths value, the rule's sensor field and the
                                                // sensor's index in mS1SensorInfoList.
                                                String name = mS1DowLoadSensorUnit.getSensroName(s1SensorInfo, mS1SensorInfoList) + " "
                                                        + mS1DowLoadSensorUnit.getSensorState(s1CloudSensorInfo.getSensor(),
                                                        value, s1IftttSensorInfo.getSensor(), mS1DowLoadSensorUnit.getSensorIndex(s1SensorInfo,
                                                                mS1SensorInfoList));
                                                ifValue.append(name + ",");
                                                if (TextUtils.equals(iftttId, viewHolder.iftttId)) {
                                                    // Shows the names gathered so far with the last
                                                    // trailing comma removed, and only while the row
                                                    // still belongs to this rule.
                                                    viewHolder.ifAllValue.setText(ifValue.toString().contains(",") ? ifValue.toString().substring(0, ifValue.toString().lastIndexOf(",")) : ifValue.toString());
                                                }
                                            }
                                        }
                                    });

                                } else {
                                    ifValue.append(getString(R.string.caution) + ",");
                                    sensorIconList.add(R.drawable.s1_warning_on);

                                }
                            }
                            // Sets the condition text from what has been appended up to now; names
                            // from lookups that complete later rewrite it in the callback above.
                            // Removing the last comma turns "a,b," into "a,b".
                            viewHolder.ifAllValue.setText(ifValue.toString().contains(",") ? ifValue.toString().substring(0, ifValue.toString().lastIndexOf(",")) : ifValue.toString());
                            SensorIconAdapter sensorIconAdapter = new SensorIconAdapter(sensorIconList);
                            viewHolder.sensorIconGridView.setAdapter(sensorIconAdapter);

                            StringBuffer thenValue = new StringBuffer();
                            ArrayList<String> deviceMacList = new ArrayList<String>();
                            // Device commands add their command name to the action text and their
                            // MAC to the icon grid; scene commands below add only their name, so
                            // scenes get no icon.
                            for (final S1CommandDevicelInfo s1CommandDevicelInfo : iftttInfo.getCommandInfo().getDeviceCommandList()) {
                                thenValue.append(s1CommandDevicelInfo.getCommandName());
                                thenValue.append(",");
                                deviceMacList.add(s1CommandDevicelInfo.getMac());
                            }
                            for (final S1CommandSceneInfo info : iftttInfo.getCommandInfo().getSceneCommandList()) {
                                thenValue.append(info.getName());
                                thenValue.append(",");
                            }
                            // Same trailing-comma trim as the condition text; an empty command
                            // list leaves the text empty.
                            viewHolder.thenAllValue.setText(thenValue.toString().contains(",") ? thenValue.toString().substring(0, thenValue.toString().lastIndexOf(",")) : thenValue.toString());
                            DeviceIconAdapter deviceIconAdapter = new DeviceIconAdapter(deviceMacList);
                            viewHolder.deviceIconGridView.setAdapter(deviceIconAdapter);
                        } else {
                            // Hides every detail view on a failed lookup so a recycled row does
                            // not keep showing another rule's data.
                            viewHolder.ifAllValue.setVisibility(View.GONE);
                            viewHolder.thenAllValue.setVisibility(View.GONE);
                            viewHolder.deviceIconGridView.setVisibility(View.GONE);
                            viewHolder.sensorIconGridView.setVisibility(View.GONE);
                            viewHolder.exectueTime.setVisibility(View.GONE);
                            viewHolder.theNextDayView.setVisibility(View.GONE);
                            viewHolder.exectueWeek.setVisibility(View.GONE);
                            viewHolder.keepTime.setVisibility(View.GONE);

                        }
                    } catch (Exception e) {

                    }

                }
            });
            return convertView;
        }

        /**
         * Zero-pads each part, e.g. 7, 5, 23, 0 becomes "07:05-23:00".
         */
        public String formatTime(int startHour, int startMin, int endHour, int endMin) {
            return String.format("%02d:%02d-%02d:%02d", startHour, startMin, endHour, endMin);
        }

        /**
         * Joins the labels of days whose mask entry is 1. No selected day gives the current-day
         * string, all seven selected gives the every-day string, and e.g. a mask of 1,0,1,0,0,0,0
         * gives the first and third labels joined with a comma.
         */
        private String getweeks(int[] weeks) {
            StringBuffer weekDay = new StringBuffer();
            boolean all = true;
            for (int i = 0; i < weeks.length; i++) {
                if (weeks[i] == 1) {
                    weekDay.append(mWeeksDay[i]).append(",");
                } else {
                    all = false;
                }
            }
            return TextUtils.isEmpty(weekDay) ? getString(R.string.excute_current_day) : (all ? getString(R.string.every_day) : weekDay.toString().substring(0, weekDay.toString().lastIndexOf(",")));
        }

        /**
         * Row view holder; iftttId records which rule the row is bound to at the moment, and the
         * async callbacks compare against it before touching the views.
         */
        public class S1IftttViewHolder {
            TextView ifAllValue;
            TextView thenAllValue;
            GridView deviceIconGridView;
            GridView sensorIconGridView;
            Button enableButton;
            TextView exectueTime;
            TextView theNextDayView;
            TextView exectueWeek;
            TextView keepTime;
            String iftttId;
        }
    }

    /**
     * Reads the "S1SensorInfoList" entry from the host activity's data map; when the fragment has
     * no activity an empty list is returned instead.
     */
    private ArrayList<S1SensorInfo> getS1SensorInfoList() {
        DeviceProviderInterface deviceProviderInterface = (DeviceProviderInterface) getActivity();
        return deviceProviderInterface != null ? (ArrayList<S1SensorInfo>) ((DeviceProviderInterface) getActivity()).getData().get("S1SensorInfoList") : new ArrayList<S1SensorInfo>();
    }

    /**
     * Queries the device for its rule list over a DNA passthrough on the executor thread and
     * applies the parsed result on the UI thread.
     */
    private class GetIFTTTListTask extends AsyncTask<Void, Void, BLPassthroughResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mOnRefresh = true;
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            byte[] refreshData = mBlEairDataParse.s1GetIfttt();
            BLPassthroughResult pasResponse = BLLet.Controller.dnaPassthrough(
                    mDeviceInfo.getDid(), null, refreshData);
            return pasResponse;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult passResponse) {
            super.onPostExecute(passResponse);
            // The flag is cleared before checking the reply so a failed query does not block later
            // refreshes.
            mOnRefresh = false;
            if (passResponse != null && passResponse.succeed()) {
                ArrayList<S1IFTTT> s1iftttList = mBlEairDataParse.s1ParseIftttList(passResponse.getData());
                if (s1iftttList != null) {
                    mIftttList.clear();
                    mIftttList.addAll(s1iftttList);
                    // Rebuilds the cloud list with one empty placeholder per rule so its positions
                    // match mIftttList before rows are bound and their lookups call set at those
                    // positions.
                    mCloudIftttInfoList.clear();
                    for (int i = 0; i < mIftttList.size(); i++) {
                        S1CloudIftttInfo s1CloudIftttInfo = new S1CloudIftttInfo();
                        mCloudIftttInfoList.add(s1CloudIftttInfo);
                    }
                    // Sensor descriptions are reloaded from the activity so names resolve against
                    // its current data.
                    mS1SensorInfoList.clear();
                    mS1SensorInfoList.addAll(getS1SensorInfoList());
                    mIFTTTAdapter.notifyDataSetChanged();
                }
            }
            // Ends the pull animation whether or not the query succeeded.
            mPtrClassicFrameLayout.refreshComplete();
        }
    }

    /**
     * Deletes one rule on the device by its index and shows a progress dialog while the request
     * runs.
     */
    private class DeleteIftttTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        private BLProgressDialog mBLProgressDialog;
        private S1IFTTT mIfttt;

        public DeleteIftttTask(S1IFTTT mIfttt) {
            this.mIfttt = mIfttt;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(getActivity(), R.string.str_loading);
            mBLProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            // The delete command is addressed by the rule's index on the device, not by its id.
            byte[] sendData = mBlEairDataParse.s1DeleteIfttt(mIfttt.getIndex());
            BLPassthroughResult pasResponse = BLLet.Controller
                    .dnaPassthrough(mDeviceInfo.getDid(), null,
                            sendData);
            return pasResponse;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult passResponse) {
            super.onPostExecute(passResponse);
            mBLProgressDialog.dismiss();
            // The reply to a delete is parsed as a rule list and, when parsing succeeds, replaces
            // the shown rules; a failed or unparsable reply leaves the list unchanged.
            if (passResponse != null && passResponse.succeed()) {
                ArrayList<S1IFTTT> iftttResult = mBlEairDataParse
                        .s1ParseIftttList(passResponse.getData());
                if (iftttResult != null) {
                    mIftttList.clear();
                    mIftttList.addAll(iftttResult);
                    mIFTTTAdapter.notifyDataSetChanged();
                }
            }
        }

    }




}
