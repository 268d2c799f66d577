/*
 * Lets the user pick trigger conditions for an S1 IFTTT rule and hands the edited rule back to the
 * calling screen. The sensors passed in the intent fill an "available" list, and each is paired by
 * position with cloud metadata loaded through S1SensorUnit. Tapping one opens a chooser built from
 * that metadata. The chosen value moves the sensor into a "selected" list and appends a matching
 * S1IftttSensorInfo to the rule's sensor list. A long press with confirmation moves it back. A
 * fixed extra entry can be added from the warning layout; it is held apart until save, when it is
 * appended to the rule. Selected sensors plus that entry are capped at six.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.s1.S1SensorUnit;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudIftttInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSubSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1IftttSensorInfo;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Screen state lives in paired lists. The available sensors and their cloud info share positions,
 * and so do the selected sensors, their cloud info, their display strings and mSensorList. Every
 * add and remove uses a single index across each group, so the lists must only change together.
 */
public class S1SelectTriggerActivity extends TitleActivity {

    /**
     * Rule being edited. It arrives as the "INTENT_ACTION" extra and is sent back under the same
     * key on save, with its sensor list replaced by mSensorList.
     */
    private S1CloudIftttInfo mIfttt;
    private ListView mSelectSenorListView;
    private ListView mSensorListView;
    private BLDeviceInfo mDeviceInfo;
    private S1SensorUnit mS1DowLoadSensorUnit;
    /**
     * Sensors still offered for selection, as shown by SensorListAdapter. Entries move to
     * mS1SelectedSensorInfoList when chosen and return to the end of this list when removed.
     */
    private ArrayList<S1SensorInfo> mS1SensorInfoList = new ArrayList<>();
    /**
     * Cloud metadata for the available sensors. Only non-null load results are appended, in
     * callback order. The click handler and the adapter index this list with the same position as
     * mS1SensorInfoList.
     */
    private ArrayList<S1CloudSensorInfo> mS1CloudSensorInfoList = new ArrayList<>();
    private ArrayList<S1SensorInfo> mS1SelectedSensorInfoList = new ArrayList<>();
    private ArrayList<S1CloudSensorInfo> mS1SelectedCloudSensorInfoList = new ArrayList<>();
    /**
     * Display text of the chosen trigger for each selected sensor, shown as the row state. It is
     * also returned to the caller as "INTENT_S1_IF_VALUE".
     */
    private ArrayList<String> mS1SelectedValueNameList = new ArrayList<>();
    private SensorListAdapter mSensorListAdapter;
    private SelectedSensorListAdapter mSelectedSensorListAdapter;
    /**
     * Trigger values for the rows built by getRemoteControlSensorName, one per chooser row,
     * refilled on each build.
     */
    private ArrayList<String> mRemoteControlValueList = new ArrayList<>();
    /**
     * Index of the sub-sensor that produced each chooser row, parallel to mRemoteControlValueList.
     */
    private ArrayList<Integer> mRemoteControlSlotList = new ArrayList<>();
    /**
     * Rule entries for the selected sensors, in the same order as mS1SelectedSensorInfoList. At
     * save the warning entry is appended after them.
     */
    private List<S1IftttSensorInfo> mSensorList = new ArrayList<>();
    /**
     * Sub-sensor slot used by getSensor. The click handler sets it to the master sub-sensor's
     * index or to the sub-sensor index of the chosen remote-control row before each add.
     */
    private int pos = 0;
    private LinearLayout mSelectWarningLayout;
    private LinearLayout mWarningLayout;
    /**
     * Holds the extra warning entry. The layout toggling allows only one at a time, and it counts
     * toward the six-entry cap.
     */
    private ArrayList<S1IftttSensorInfo> mWarningS1IftttSensorInfoList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run before init, because init shows mWarningLayout. The adapters are
        // attached last, after the available lists have been filled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_trigger_layout);
        setTitle(R.string.select_enviromental_param, getResources().getColor(R.color.bl_white));
        setBackWhiteVisible();
        mIfttt = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mS1DowLoadSensorUnit = new S1SensorUnit(this);
        findView();
        setListener();

        init();
        mSensorListAdapter = new SensorListAdapter();
        mSensorListView.setAdapter(mSensorListAdapter);
        mSelectedSensorListAdapter = new SelectedSensorListAdapter();
        mSelectSenorListView.setAdapter(mSelectedSensorListAdapter);
    }

    /**
     * Copies the sensor list from the "INTENT_OBJECT" extra and requests cloud metadata for each
     * sensor through S1SensorUnit. Each listener appends its result only when it is non-null.
     */
    private void init() {
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mS1SensorInfoList.addAll((Collection<? extends S1SensorInfo>) getIntent().getSerializableExtra("INTENT_OBJECT"));
        for (int i = 0; i < mS1SensorInfoList.size(); i++) {
            mS1DowLoadSensorUnit.getS1CloudSensorInfo(mS1SensorInfoList.get(i), new S1SensorUnit.OnLoadSensorInfoListener() {
                @Override
                public void onLoad(S1CloudSensorInfo s1CloudSensorInfo) {
                    if (s1CloudSensorInfo != null) {
                        mS1CloudSensorInfoList.add(s1CloudSensorInfo);
                    }
                }
            });
        }
        // The warning entry is offered only when at least one sensor was passed in.
        if (mS1SensorInfoList.size() > 0) {
            mWarningLayout.setVisibility(View.VISIBLE);
        }
    }

    private void findView() {
        mSelectSenorListView = (ListView) findViewById(R.id.select_environment_lsit);
        mSensorListView = (ListView) findViewById(R.id.environment_lsit);
        mSelectWarningLayout = (LinearLayout) findViewById(R.id.selected_warning_layout);
        mWarningLayout = (LinearLayout) findViewById(R.id.warning_layout);
    }

    /**
     * Wires the save button, adding and removing the warning entry, selecting an available sensor,
     * and removing a selected one.
     */
    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Saving appends the warning entry, if any, after the sensor entries. It then
                // replies RESULT_OK with the rule and the display strings before leaving the
                // screen.
                if (!mWarningS1IftttSensorInfoList.isEmpty()) {
                    mSensorList.add(mWarningS1IftttSensorInfoList.get(0));
                    mIfttt.setSensorList(mSensorList);
                }

                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mIfttt);
                intent.putExtra("INTENT_S1_IF_VALUE", mS1SelectedValueNameList);
                intent.setClass(S1SelectTriggerActivity.this, S1AddIFTTTActivity.class);
                S1SelectTriggerActivity.this.setResult(Activity.RESULT_OK, intent);
                back();
            }
        });
        mWarningLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Counts selected sensors and the warning entry together. For example, 5 selected
                // plus 0 warning gives 5, so the add proceeds; after it, 6 blocks further adds
                // with a toast.
                if (mS1SelectedSensorInfoList.size() + mWarningS1IftttSensorInfoList.size() >= 6) {
                    BLCommonUtils.toastShow(S1SelectTriggerActivity.this, R.string.error_s1_max_params);
                } else {
                    // Builds the warning entry with fixed fields. Unlike sensor entries, it
                    // carries no device, vendor or product id.
                    S1IftttSensorInfo s1IftttSensorInfo = new S1IftttSensorInfo();
                    s1IftttSensorInfo.setSensor(64);
                    s1IftttSensorInfo.setTrigger(0);
                    s1IftttSensorInfo.setInteger(0);
                    s1IftttSensorInfo.setDecimal(1);
                    s1IftttSensorInfo.setValid(1);
                    mWarningS1IftttSensorInfoList.add(s1IftttSensorInfo);
                    // Hiding the add layout is what keeps the warning list to a single entry until
                    // it is removed.
                    mWarningLayout.setVisibility(View.GONE);
                    mSelectWarningLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // A long press on the shown warning entry asks for confirmation, then clears it and
        // restores the add layout.
        mSelectWarningLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BLAlert.showDilog(S1SelectTriggerActivity.this, 0, R.string.delete_task_hint, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        mWarningS1IftttSensorInfoList.clear();
                        mWarningLayout.setVisibility(View.VISIBLE);
                        mSelectWarningLayout.setVisibility(View.GONE);
                    }
                });
                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        });

        mSensorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows without cloud metadata ignore taps. The same position is then used to read
                // the paired sensor.
                if (mS1CloudSensorInfoList.get(position) != null) {
                    final S1SensorInfo s1SensorInfo = mS1SensorInfoList.get(position);
                    if (mS1SelectedSensorInfoList.size() + mWarningS1IftttSensorInfoList.size() >= 6) {
                        BLCommonUtils.toastShow(S1SelectTriggerActivity.this, R.string.error_s1_max_params);
                    } else {
                        // Any product id except 145 takes the master-sub-sensor path. A product id
                        // of 145 takes the remote-control path, which lists triggers from every
                        // sub-sensor.
                        if (s1SensorInfo.getProduct_id() != 145L) {
                            // Sets pos to the first sub-sensor whose master flag is 1. If none
                            // matches, pos keeps the value left by an earlier tap.
                            for (int i = 0; i < s1SensorInfo.getSub().size(); i++) {
                                if (s1SensorInfo.getSub().get(i).getMaster() == 1) {
                                    pos = i;
                                    break;
                                }
                            }
                            final S1CloudSubSensorInfo s1CloudSubSensorInfo = getMasterSensor(mS1CloudSensorInfoList.get(position).getSensor());
                            final String[] nameArray = getMasterSensorNameArray(s1CloudSubSensorInfo);
                            // Only non-"cont" master sub-sensors whose option count is 2, 4, 7 or
                            // 33 open a chooser; any other tap on this path does nothing.
                            if (!s1CloudSubSensorInfo.getType().equals("cont")) {
                                if (nameArray != null && (nameArray.length == 2 || nameArray.length == 4 || nameArray.length == 7 || nameArray.length == 33)) {
                                    BLListAlert.showAlert(S1SelectTriggerActivity.this, getString(R.string.select_change_trend), nameArray, "", new BLListAlert.OnItemClickLister() {
                                        @Override
                                        public void onClick(int whichButton) {
                                            // Option names and values both come from getData() in
                                            // the same order, so whichButton picks the matching
                                            // value. For example, a value of 25 splits into
                                            // integer 2 and decimal 5, and a value of 1 splits
                                            // into 0 and 1.
                                            int value = Integer.parseInt(s1CloudSubSensorInfo.getData().get(whichButton).getValue());
                                            int integer = value / 10;
                                            int decimal = value % 10;
                                            // With two options, a value of 1 gives trigger 0 and
                                            // any other value gives trigger 1. With 4, 7 or 33
                                            // options the trigger is always 3.
                                            if (nameArray.length == 2) {
                                                addSensorListener(getSensor(s1SensorInfo, pos), value == 1 ? 0 : 1, integer, decimal, position, nameArray[whichButton]);
                                            } else if (nameArray.length == 4 || nameArray.length == 7 || nameArray.length == 33) {
                                                addSensorListener(getSensor(s1SensorInfo, pos), 3, integer, decimal, position, nameArray[whichButton]);
                                            }
                                        }
                                    }, null);
                                }
                            }
                        } else {
                            // Builds the chooser rows and refills mRemoteControlValueList and
                            // mRemoteControlSlotList, which the click below reads by row.
                            final String[] nameArray = getRemoteControlSensorName(mS1CloudSensorInfoList.get(position).getSensor());
                            BLListAlert.showAlert(S1SelectTriggerActivity.this, getString(R.string.select_change_trend), nameArray, "", new BLListAlert.OnItemClickLister() {
                                @Override
                                public void onClick(int whichButton) {
                                    // Here pos is the sub-sensor index of the chosen row, and
                                    // getSensor keeps only pos % 4 of it. The value list matches
                                    // the name rows.
                                    pos = mRemoteControlSlotList.get(whichButton);
                                    int value = Integer.parseInt(mRemoteControlValueList.get(whichButton));
                                    int integer = value / 10;
                                    int decimal = value % 10;
                                    // Uses the same trigger rule as the two-option path: value 1
                                    // gives trigger 0, and anything else gives trigger 1.
                                    addSensorListener(getSensor(s1SensorInfo, pos), value == 1 ? 0 : 1, integer, decimal, position, nameArray[whichButton]);
                                }
                            }, null);
                        }
                    }
                }
            }
        });

        // The position is captured when the press happens and is used after the dialog confirms.
        // It indexes the selected lists and mSensorList alike.
        mSelectSenorListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                BLAlert.showDilog(S1SelectTriggerActivity.this, 0, R.string.delete_task_hint, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        removeSensorListener(position);
                    }
                });
                return false;
            }
        });

    }

    /**
     * Packs the sensor's index and a sub-sensor slot into one number, four slots per sensor, with
     * the slot reduced to 0 to 3. For example, index 3 with slot 5 gives (3 - 1) * 4 + 5 % 4 = 9.
     */
    private int getSensor(S1SensorInfo s1SensorInfo, int position) {
        return (int) ((s1SensorInfo.getIndex() - 1) * 4 + position % 4);
    }

    /**
     * Creates the rule entry, copying device, vendor and product ids from the available sensor at
     * nPosition. It then moves that sensor and its cloud info into the selected lists and records
     * the display string, so each selected list and mSensorList grows by one at the same index.
     */
    private void addSensorListener(int sensor, int trigger, int nInt, int decimal, int nPosition, String str) {
        S1IftttSensorInfo s1IftttSensorInfo = new S1IftttSensorInfo();
        s1IftttSensorInfo.setSensor(sensor);
        s1IftttSensorInfo.setTrigger(trigger);
        s1IftttSensorInfo.setInteger(nInt);
        s1IftttSensorInfo.setDecimal(decimal);
        s1IftttSensorInfo.setValid(1);
        s1IftttSensorInfo.setDevice_id(mS1SensorInfoList.get(nPosition).getDevice_id());
        s1IftttSensorInfo.setVendor_id(mS1SensorInfoList.get(nPosition).getVendor_id());
        s1IftttSensorInfo.setProduct_id(mS1SensorInfoList.get(nPosition).getProduct_id());
        mSensorList.add(s1IftttSensorInfo);
        mIfttt.setSensorList(mSensorList);
        // Each get must come before the matching remove at the same index, or the next element
        // would be moved instead.
        mS1SelectedSensorInfoList.add(mS1SensorInfoList.get(nPosition));
        mS1SensorInfoList.remove(nPosition);
        mS1SelectedCloudSensorInfoList.add(mS1CloudSensorInfoList.get(nPosition));
        mS1CloudSensorInfoList.remove(nPosition);
        mS1SelectedValueNameList.add(str);
        mSensorListAdapter.notifyDataSetChanged();
        mSelectedSensorListAdapter.notifyDataSetChanged();
    }


    /**
     * Reverses addSensorListener for one selected row. The sensor and its cloud info rejoin the
     * available lists at the end, so its earlier place in that list is not restored.
     */
    private void removeSensorListener(int nPosition) {
        // Because mSensorList and the selected lists grew in step, the selected row's position is
        // also the position of its rule entry.
        mSensorList.remove(nPosition);
        mIfttt.setSensorList(mSensorList);
        mS1SensorInfoList.add(mS1SelectedSensorInfoList.get(nPosition));
        mS1SelectedSensorInfoList.remove(nPosition);
        mS1CloudSensorInfoList.add(mS1SelectedCloudSensorInfoList.get(nPosition));
        mS1SelectedCloudSensorInfoList.remove(nPosition);
        mS1SelectedValueNameList.remove(nPosition);
        mSensorListAdapter.notifyDataSetChanged();
        mSelectedSensorListAdapter.notifyDataSetChanged();
    }


    /**
     * Lists the available sensors. Name text comes from mS1SensorInfoList, and icons come from the
     * cloud info at the same position.
     */
    private class SensorListAdapter extends BaseAdapter {
        private BLImageLoaderUtils mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(S1SelectTriggerActivity.this);

        @Override
        public int getCount() {
            return mS1SensorInfoList.size();
        }

        @Override
        public S1SensorInfo getItem(int position) {
            return mS1SensorInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reuses recycled rows through a ViewHolder stored as the view tag; new rows are
            // inflated only when no view is passed in.
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_sensor_list_item_layout, null);

                viewHolder.sensorTypeView = (TextView) convertView.findViewById(R.id.sensor_type);
                viewHolder.sensorStateView = (TextView) convertView.findViewById(R.id.sensor_state);
                viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //加载图标
            if (mS1CloudSensorInfoList.get(position) != null) {
                // Rows with no cloud info start no image load. A failed load hides the icon, and a
                // completed load shows it again.
                mBLImageLoaderUtils.displayImage(mS1CloudSensorInfoList.get(position).getPhoto(), viewHolder.sensorIcon,
                        new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                ((ImageView) view).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                ((ImageView) view).setVisibility(View.VISIBLE);
                                ((ImageView) view).setImageBitmap(loadedImage);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri,
                                                           View view) {

                            }
                        });
            }

            try {
                // The sensor name is stored as bytes and decoded as UTF-8. On an encoding error
                // the row keeps whatever text it had before.
                viewHolder.sensorTypeView.setText(new String(getItem(position).getName(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            TextView sensorTypeView;
            TextView sensorStateView;
            ImageView sensorIcon;
        }
    }

    /**
     * Lists the selected sensors. Icon, name and chosen trigger text are all read at the same
     * position across the selected lists.
     */
    private class SelectedSensorListAdapter extends BaseAdapter {
        private BLImageLoaderUtils mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(S1SelectTriggerActivity.this);

        @Override
        public int getCount() {
            return mS1SelectedSensorInfoList.size();
        }

        @Override
        public S1SensorInfo getItem(int position) {
            return mS1SelectedSensorInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (null == convertView) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_sensor_list_item_layout, null);

                viewHolder.sensorTypeView = (TextView) convertView.findViewById(R.id.sensor_type);
                viewHolder.sensorStateView = (TextView) convertView.findViewById(R.id.sensor_state);
                viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            //加载图标
            mBLImageLoaderUtils.displayImage(mS1SelectedCloudSensorInfoList.get(position).getPhoto(), viewHolder.sensorIcon,
                    new ImageLoadingListener() {

                        // Load callbacks only toggle the icon's visibility and set the bitmap;
                        // start and cancel need no handling.
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            view.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            view.setVisibility(View.VISIBLE);
                            ((ImageView) view).setImageBitmap(loadedImage);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

            try {
                // Decodes the stored name bytes as UTF-8, as in the available list.
                viewHolder.sensorTypeView.setText(new String(getItem(position).getName(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Shows the chosen trigger text from mS1SelectedValueNameList.
            viewHolder.sensorStateView.setText(mS1SelectedValueNameList.get(position));
            // Clears any compound drawables from the state text, so selected rows show the text
            // alone.
            viewHolder.sensorStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            return convertView;
        }

        class ViewHolder {
            TextView sensorTypeView;
            TextView sensorStateView;
            ImageView sensorIcon;
        }

    }

    /**
     * 获取主传感器的值
     */
    private String getMasterSensorState(List<S1CloudSubSensorInfo> list, int nValue) {
        // Returns the first match from the first master sub-sensor it finds. A "cont" one yields
        // the number followed by its unit. Otherwise it yields the name of the data entry whose
        // parsed value equals nValue.
        try {
            for (S1CloudSubSensorInfo value : list) {
                if (Integer.parseInt(value.getMaster()) == 1) {
                    if (value.getType().equals("cont")) {
                        return nValue + value.getUnit();
                    }
                    if (value.getData() != null) {
                        for (S1CloudSubSensorInfo.DataInfo dataInfo : value.getData()) {
                            if (Integer.parseInt(dataInfo.getValue()) == nValue) {
                                return dataInfo.getName();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when nothing matches or when parsing throws, since the exception is only
        // printed.
        return null;
    }

    /**
     * 获取主传感器
     */
    private S1CloudSubSensorInfo getMasterSensor(List<S1CloudSubSensorInfo> list) {
        // Scans in list order and returns the first sub-sensor whose master flag parses to 1, or
        // null when none does.
        for (S1CloudSubSensorInfo value : list) {
            if (Integer.parseInt(value.getMaster()) == 1) {
                return value;
            }
        }
        return null;
    }

    /**
     * 获取主传感器下所有传感器内的可触发条件
     */
    private String[] getMasterSensorNameArray(S1CloudSubSensorInfo s1CloudSubSensorInfo) {
        // Stays null, or partly filled, when parsing throws; a non-"cont" sub-sensor without data
        // also yields null.
        String[] strings = null;
        try {
            if (s1CloudSubSensorInfo.getType().equals("cont")) {
                // For a "cont" sub-sensor the length is max - min + 1. For example, min 1 and max
                // 3 gives three entries.
                strings = new String[Integer.parseInt(s1CloudSubSensorInfo.getMax()) - Integer.parseInt(s1CloudSubSensorInfo.getMin()) + 1];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = s1CloudSubSensorInfo.getMin() + i;
                }
            } else {
                // Otherwise names are taken from the data entries in order, matching the value
                // order used by the click handler.
                if (s1CloudSubSensorInfo.getData() != null) {
                    strings = new String[s1CloudSubSensorInfo.getData().size()];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = s1CloudSubSensorInfo.getData().get(i).getName();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strings;
    }

    /**
     * 获得遥控下所有传感器内的可触发条件
     */
    private String[] getRemoteControlSensorName(List<S1CloudSubSensorInfo> list) {
        // The value and slot lists are cleared first so their rows line up with the names returned
        // by this call.
        mRemoteControlValueList.clear();
        mRemoteControlSlotList.clear();
        List<String> strings = new ArrayList<>();
        try {
            for (S1CloudSubSensorInfo s1CloudSubSensorInfo : list) {
                // Each "cont" sub-sensor contributes every integer from min to max, and each row's
                // text is also its value. For example, min 1 and max 3 adds rows "1", "2" and "3".
                if (s1CloudSubSensorInfo.getType().equals("cont")) {
                    for (int i = 0; i < Integer.parseInt(s1CloudSubSensorInfo.getMax()) - Integer.parseInt(s1CloudSubSensorInfo.getMin()) + 1; i++) {
                        String value = String.valueOf(Integer.parseInt(s1CloudSubSensorInfo.getMin()) + i);
                        strings.add(value);
                        mRemoteControlValueList.add(value);
                        // Records the position of the sub-sensor that owns this row. The click
                        // handler turns it into a slot through getSensor.
                        mRemoteControlSlotList.add(list.indexOf(s1CloudSubSensorInfo));
                    }
                } else {
                    if (s1CloudSubSensorInfo.getData() != null) {
                        for (int i = 0; i < s1CloudSubSensorInfo.getData().size(); i++) {
                            // Data entries whose value parses to 0 are left out of the chooser.
                            if (Integer.parseInt(s1CloudSubSensorInfo.getData().get(i).getValue()) != 0) {
                                strings.add(s1CloudSubSensorInfo.getData().get(i).getName());
                                mRemoteControlValueList.add(s1CloudSubSensorInfo.getData().get(i).getValue());
                                mRemoteControlSlotList.add(list.indexOf(s1CloudSubSensorInfo));
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copies the collected names into an array. If parsing threw partway, only the rows added
        // before the failure are kept, still aligned with the value and slot lists.
        String[] nameList = new String[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            nameList[i] = strings.get(i);
        }

        return nameList;
    }
}
