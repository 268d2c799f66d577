/*
 * Lets the user pick values for a device's profile interfaces and forwards them to
 * DevCmdsTransferStationActivity. onCreate reads the type, module and action from the intent.
 * initDta then looks up the device, loads its profile and reads the "intfs" section of its
 * strings.js. initView adds one row for each interface that meetCodition admits for the current
 * mType. Tapping a row opens a bottom dialog from showAlert that lists either value names or a
 * stepped numeric range. Each choice goes into mParamValue, which saveSelectParams sends on: by
 * the Save button in mode 0, or at once in modes 1 and 2.
 */
package cn.com.fennetec.smartplus.activity.linkage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevProfileInftsValueInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkDevParamSelectActivity extends TitleActivity {

    /**
     * Maps each interface name to its chosen raw integer value. addView fills in defaults for mode
     * 0, each dialog choice updates it, and saveSelectParams sends the whole map as INTENT_PARAM.
     */
    private HashMap<String, Object> mParamValue = new HashMap<String, Object>();
    private LinearLayout mContentView;
    private BLDevProfileInfo mH5Profile;
    private BLDeviceInfo mBLDeviceInfo;
    private BLModuleInfo mModuleInfo;
    /**
     * The "intfs" object from the device's strings.js, keyed by interface name. Each entry holds a
     * "name" and an optional "values" map from raw value text to display text. It stays null if
     * the file is missing or cannot be parsed, and then no rows are built.
     */
    private JSONObject mPofileItfsDesJsonObject;
    private String mComponentName;
    /**
     * Selection mode from INTENT_TYPE, 0 by default. It chooses the bit tested in meetCodition,
     * whether Save is shown, and which option buttons the dialog shows.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_dev_param_select_layout);
        setBackWhiteVisible();
        mType = getIntent().getIntExtra("INTENT_TYPE", 0);
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        // The order matters: initDta must set the device and profile before initView reads them,
        // and findView must run before initView adds rows to mContentView.
        initDta();
        findView();
        initView();
        setListener();
    }

    /**
     * 所有控件实例化
     */
    private void findView() {
        mContentView = (LinearLayout) findViewById(R.id.table_content_layout);
    }

    private void setListener() {
        // Only mode 0 gets a Save button, which always sends trigger 0; modes 1 and 2 send on each
        // dialog choice instead.
        if (mType != 1 && mType != 2)
            setRightWhitTextBtnOnClickListener(getString(R.string.save), new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    saveSelectParams(0);
                }
            });
    }

    private void initDta() {

        String did;
        // A sub-device id, when present, is used for the cache lookup instead of the module's own
        // did.
        if (TextUtils.isEmpty(mModuleInfo.getSubDevId()))
            did = mModuleInfo.getDid();
        else
            did = mModuleInfo.getSubDevId();

        mBLDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);

        // Without a cached device or its H5 folder on disk the screen closes. The rest of onCreate
        // still runs, but initView finds mH5Profile null and adds no rows.
        if (mBLDeviceInfo == null || !new File(BLStorageUtils.getH5Folder(mBLDeviceInfo.getPid())).exists()) {
            BLCommonUtils.toastShow(this, R.string.str_common_file_not_exits);
            finish();
        } else {
            mH5Profile = BLProfileTools.queryProfileInfoByPid(mBLDeviceInfo.getPid());
            if (mH5Profile == null) {
                back();
            } else {
                String profleDescribeStr = BLFileUtils.getStringByFile(BLStorageUtils.languageFolder(mBLDeviceInfo.getPid())
                        + File.separator + "strings.js");
                // Keeps only the text from the first "{" to the last "}", so any script text
                // around the JSON literal is dropped. A parse failure is only logged and leaves
                // the description null.
                if (mH5Profile != null && !TextUtils.isEmpty(profleDescribeStr)
                        && profleDescribeStr.indexOf("{") >= 0
                        && profleDescribeStr.lastIndexOf("}") > profleDescribeStr.indexOf("{")) {
                    profleDescribeStr = profleDescribeStr.substring(profleDescribeStr.indexOf("{"),
                            profleDescribeStr.lastIndexOf("}") + 1);
                    try {
                        mPofileItfsDesJsonObject = new JSONObject(profleDescribeStr).getJSONObject("intfs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 控件赋值
     */
    private void initView() {
        setTitle(mModuleInfo.getName());
        if (mH5Profile != null && mPofileItfsDesJsonObject != null) {
            // The format is decided once for the whole profile, so every interface is tested
            // against the same rule.
            boolean isnew = isNewProfileFormat();
            // Only the first suid's interface list is used, here and in every helper below.
            for (String itf : mH5Profile.getSuids().get(0).getIntfsList()) {
                if (itf == null)
                    return;

                int iftttValue = checkOutIftttValue(itf);
                int act = checkOutIftttAct(itf);
                if (meetCodition(isnew, iftttValue, act)) {
                    JSONObject intfJsonObject = mPofileItfsDesJsonObject.optJSONObject(itf);
                    // Interfaces that pass the check but have no entry in the description JSON get
                    // no row.
                    if (intfJsonObject != null) {
                        addView(itf, intfJsonObject);
                    }
                }
            }
        }
    }

    /**
     * 判断接口是否可用于当前类型的联动
     *
     * @param isnewIfttformat 新Profile格式
     * @param iftttValue      新Profile联动标识
     * @param act             旧协议联动标识
     * @return 是否允许联动
     */
    private boolean meetCodition(boolean isnewIfttformat, int iftttValue, int act) {

        // Mode 0 needs bit 1 and mode 1 needs bit 0, read from the ifttt value in new format
        // (which must also be positive) or from act in old format. Mode 2 tests bit 0 of act only,
        // whatever the format. For example, ifttt 2 (binary 10) passes mode 0 only, ifttt 3 passes
        // modes 0 and 1, and any other mType gives false.
        return mType == 0 && (isnewIfttformat && iftttValue > 0 && ((iftttValue >> 1) & 1) ==
                1 || !isnewIfttformat && ((act >> 1) & 1) == 1) || mType == 1 && (isnewIfttformat && iftttValue > 0 && (iftttValue & 1) ==
                1 || !isnewIfttformat && (act & 1) == 1) || mType == 2 && (act & 1) == 1;
    }

    /**
     * profile的新旧格式
     */
    public boolean isNewProfileFormat() {
        // The profile counts as new format as soon as one interface's first value has an ifttt of
        // 0 or more. An interface with no value entry yields -1 and does not count.
        for (String itf : mH5Profile.getSuids().get(0).getIntfsList()) {
            int ifttt = checkOutIftttValue(itf);
            if (ifttt >= 0)
                return true;
        }

        return false;
    }


    private int checkOutIftttValue(String itf) {
        List<BLDevProfileInftsValueInfo> valueInfos = mH5Profile.getSuids().get(0).getIntfValue(itf);

        // Reads only the first value entry of the interface; an empty list gives -1.
        return !valueInfos.isEmpty() ? valueInfos.get(0).getIfttt() : -1;
    }

    private int checkOutIftttAct(String itf) {
        List<BLDevProfileInftsValueInfo> valueInfos = mH5Profile.getSuids().get(0).getIntfValue(itf);
        // The same lookup for the old-format act flags, giving -1 when the interface has no
        // values.
        return !valueInfos.isEmpty() ? valueInfos.get(0).getAct() : -1;
    }

    private List<Integer> checkOutIn(String itf) {
        List<BLDevProfileInftsValueInfo> valueInfos = mH5Profile.getSuids().get(0).getIntfValue(itf);
        // The list starts with a format code. Format 1 means the remaining entries are the allowed
        // raw values; format 2 means entries 1 to 4 are min, max, step and multiple. The result is
        // null when the interface has no values.
        return !valueInfos.isEmpty() ? valueInfos.get(0).getIn() : null;
    }

    private void addView(final String itf, JSONObject intfJsonObject) {
        View view = getLayoutInflater().inflate(R.layout.link_dev_param_item_select_layout, null);
        TextView nameView = (TextView) view.findViewById(R.id.param_name_view);
        final TextView valueView = (TextView) view.findViewById(R.id.param_value_view);
        JSONObject vaJsonObject = intfJsonObject.optJSONObject("values");
        final String title = intfJsonObject.optString("name");
        // The interface name is stored on the row so the click handler knows which interface was
        // tapped.
        view.setTag(itf);
        nameView.setText(title);

        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String intfs = (String) v.getTag();
                showParamVaueSelectAlert(v, title, intfs);

            }
        });

        // The default is the first listed value for format 1, or the range minimum for format 2.
        // For example, the in list [2, 16, 30, 1, 1] shows and stores 16. The minimum is printed
        // as the raw integer, without dividing by multiple.
        String defaultName = null;
        Integer defaultValue = null;
        if (vaJsonObject != null) {
            List<Integer> inList = checkOutIn(itf);
            if (inList != null && !inList.isEmpty()) {
                int paramFormat = inList.get(0);
                if (paramFormat == 1) {
                    defaultValue = inList.get(1);
                    defaultName = vaJsonObject.optString(String.valueOf(defaultValue));
                } else if (paramFormat == 2) {
                    int min = inList.get(1);
                    defaultValue = min;
                    defaultName = String.valueOf(defaultValue);
                }
                valueView.setText(defaultName);
            }
        }

        // Only mode 0 pre-fills mParamValue, so pressing Save without opening any dialog still
        // sends each row's default. Modes 1 and 2 send only what the user picks.
        if (mType != 1 && mType != 2 && defaultValue != null) {
            mParamValue.put(itf, defaultValue);
        }
        mContentView.addView(view);
    }

    private void showParamVaueSelectAlert(View view, String title, final String intfs) {
        final TextView valueView = (TextView) view.findViewById(R.id.param_value_view);

        final List<Integer> inList = checkOutIn(intfs);

        if (inList == null || inList.isEmpty()) {
            return;
        }

        // A row exists only when its interface had a description entry, so optJSONObject(intfs) is
        // expected to be non-null here.
        final JSONObject valuesObject = mPofileItfsDesJsonObject.optJSONObject(intfs).optJSONObject
                ("values");
        final int paramFormat = inList.get(0);

        String[] items = null;
        Object rangeInfo = null;
        if (paramFormat == 1) {
            // Turns each allowed raw value into its display name. With the in list [1, 0, 1] the
            // items are the names stored under "0" and "1", in that order, so list position p maps
            // back to entry p + 1.
            items = new String[inList.size() - 1];
            for (int i = 1; i < inList.size(); i++) {
                items[i - 1] = valuesObject.optString(String.valueOf(inList.get(i)));
            }

        } else if (paramFormat == 2) {
            ContinuityTypeInfo info = new ContinuityTypeInfo();
            rangeInfo = info;
            info.min = inList.get(1);
            info.max = inList.get(2);
            info.step = inList.get(3);
            info.multiple = inList.get(4);
        }
        // Any format other than 1 or 2 leaves both null, and no dialog opens.
        if (items == null && rangeInfo == null) {
            return;
        }

        // Format 2 passes showTable as true, which enables the option buttons, and hands over the
        // range object instead of a string array.
        showAlert(title, paramFormat == 2, items == null ? rangeInfo : items, new OnItemClikListener() {
            @Override
            public void clickItem(int whichButton, int trigger) {
                int value = 0;
                String name = null;
                if (paramFormat == 1) {
                    value = inList.get(whichButton + 1);
                    name = valuesObject.optString(String.valueOf(value));
                } else if (paramFormat == 2) {
                    int min = inList.get(1);
                    int step = inList.get(3);
                    int mut = inList.get(4);
                    // Turns the list position back into a raw value. For example, min 0, step 5,
                    // multiple 10 and position 3 give the value 15, shown as "1.5", while the map
                    // keeps 15.
                    value = min + step * whichButton;
                    if (mut == 1)
                        name = String.valueOf(value);
                    else
                        name = String.valueOf(value / (float) mut);
                } else if (paramFormat == 3) {
                }

                String title = mPofileItfsDesJsonObject.optJSONObject(intfs).optString("name");
                BLLog.d("BroadLink Linkage", title + ":" + name + "->" + intfs + ":" + value);
                valueView.setText(name);

                // For these three product ids only the latest choice is kept, and it is sent at
                // once, even in mode 0.
                if (mBLDeviceInfo.getPid().equals("0000000000000000000000005d9c0000")
                        || mBLDeviceInfo.getPid().equals("000000000000000000000000659c0000")
                        || mBLDeviceInfo.getPid().equals("0000000000000000000000005b9c0000"))
                    mParamValue.clear();
                mParamValue.put(intfs, value);
                if (mType == 1 || mType == 2 || mBLDeviceInfo.getPid().equals("0000000000000000000000005d9c0000")
                        || mBLDeviceInfo.getPid().equals("000000000000000000000000659c0000")
                        || mBLDeviceInfo.getPid().equals("0000000000000000000000005b9c0000"))
                    saveSelectParams(trigger);
            }
        });
    }

    /**
     * 保存选中参数
     */
    private void saveSelectParams(int trigger) {
        // Each call starts a new DevCmdsTransferStationActivity while this screen stays beneath
        // it. The trigger is the dialog's option tag, or 0 from Save.
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", getParamValueName());
        intent.putExtra("INTENT_PARAM", mParamValue);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_SENSOR_TRIGGER", trigger);
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.setClass(this, DevCmdsTransferStationActivity.class);
        startActivity(intent);
    }

    /**
     * 获取值名字
     */
    private String getParamValueName() {
        // Builds one text from all chosen values, each followed by a space; in mode 0 each is
        // prefixed by its interface title. For example, the title "Power" with values {"1":"On"}
        // and value 1 gives "PowerOn ". Entries come in HashMap order, and a value with no display
        // name falls back to its number.
        StringBuffer stringBuffer = new StringBuffer();
        Iterator<Map.Entry<String, Object>> iter1 = mParamValue.entrySet().iterator();

        while (iter1.hasNext()) {
            Map.Entry<String, Object> entry = iter1.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            // Every key in mParamValue comes from a row that had a description entry, so
            // intfJsonObject is expected to be non-null here.
            JSONObject intfJsonObject = mPofileItfsDesJsonObject.optJSONObject(key);
            JSONObject vaJsonObject = intfJsonObject.optJSONObject("values");
            String valueStr = vaJsonObject != null ? vaJsonObject.optString(String.valueOf(value)) : null;
            if (mType == 0) {
                String title = intfJsonObject.optString("name");
                stringBuffer.append(title);
            }
            if (TextUtils.isEmpty(valueStr))
                valueStr = String.valueOf(value);
            stringBuffer.append(valueStr);
            stringBuffer.append(" ");
        }

        return stringBuffer.toString();
    }

    /**
     * 弹出消息对话框
     *
     * @param title    标题
     * @param items    选择项
     * @param alertDo  选择项的对应操作
     */
    private Dialog showAlert(String title, boolean showTable, final Object items,
                             final OnItemClikListener alertDo) {

        final Dialog dlg = new Dialog(this, R.style.MMTheme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_dev_param_value_select_layout, null);
        layout.setMinimumWidth(10000);

        final ListView list = (ListView) layout.findViewById(R.id.content_list);
        TextView titleView = (TextView) layout.findViewById(R.id.title_view);
        //select trigger param check box
        final LinearLayout triggerView = (LinearLayout) layout
                .findViewById(R.id.trigger_view);
        final Button triggerUpView = (Button) layout.findViewById(R.id.trigger_up_view);
        final Button triggerDownView = (Button) layout.findViewById(R.id.trigger_down_view);
        //select condition param check box
        final LinearLayout conditionLayout = (LinearLayout) layout.findViewById(R.id.condition_layout);

        final Button conditionBigLayout = (Button) layout.findViewById(R.id.condition_big_view);
        final Button conditionLatterLayout = (Button) layout.findViewById(R.id.condition_small_view);

        // Option buttons appear only for a range list: the condition buttons in mode 2 and the
        // trigger buttons in mode 1. Mode 0 shows neither.
        conditionLayout.setVisibility(mType == 2 && showTable ? View.VISIBLE : View.GONE);
        triggerView.setVisibility(mType == 1 && showTable ? View.VISIBLE : View.GONE);

        titleView.setText(title);
        // The two layouts' tags hold the selected option and are read when a list item is tapped.
        // The trigger row starts at 0 and its buttons set 0 or 1. The condition row starts at 2
        // and its buttons set 2 or 3. A list of names leaves both at 4.
        triggerView.setTag(showTable ? 0 : 4);
        conditionLayout.setTag(showTable ? 2 : 4);
        conditionBigLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                conditionLayout.setTag(2);
                conditionBigLayout.setTextColor(getResources().getColor(R.color.bl_blue_color));
                conditionLatterLayout.setTextColor(getResources().getColor(R.color.bl_black_color));
            }
        });
        conditionLatterLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                conditionLayout.setTag(3);
                conditionBigLayout.setTextColor(getResources().getColor(R.color.bl_black_color));
                conditionLatterLayout.setTextColor(getResources().getColor(R.color.bl_blue_color));
            }
        });
        triggerUpView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                triggerView.setTag(0);
                triggerUpView.setTextColor(getResources().getColor(R.color.bl_blue_color));
                triggerDownView.setTextColor(getResources().getColor(R.color.bl_black_color));
            }
        });
        triggerDownView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                triggerView.setTag(1);
                triggerUpView.setTextColor(getResources().getColor(R.color.bl_black_color));
                triggerDownView.setTextColor(getResources().getColor(R.color.bl_blue_color));
            }
        });

        AlertAdapter adapter = new AlertAdapter(this, items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Mode 2 reports the condition tag and every other mode the trigger tag. The
                // callback runs before the dialog is dismissed.
                int trigger = mType == 2 ? (Integer) conditionLayout.getTag() :
                        (Integer) triggerView.getTag();
                alertDo.clickItem(position, trigger);
                dlg.dismiss();
                list.requestFocus();
            }
        });

        TextView cancelText = (TextView) layout.findViewById(R.id.cancel_text);
        cancelText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();

            }
        });
        dlg.setCanceledOnTouchOutside(true); // Sets whether this dialog is
        // canceled when touched outside the
        // window's bounds. If setting to
        // true, the dialog is set to be
        // cancelable if not already set.

        dlg.setContentView(layout);
        dlg.show();

        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0; // 新位置X坐标
        lp.y = -1000; // 新位置Y坐标
        // A range list, or more than four names, gets a fixed height of 300 dp so the list
        // scrolls; shorter lists keep their own height. The cast holds because the only caller
        // passes either a ContinuityTypeInfo or a String array.
        if (items instanceof ContinuityTypeInfo || ((String[]) items).length > 4) {
            lp.height = BLCommonUtils.dip2px(this, 300); // 高度
        }
        lp.gravity = Gravity.BOTTOM;

        w.setAttributes(lp);
        return dlg;
    }

    /**
     * 组装对话框中的列表
     */
    private class AlertAdapter extends BaseAdapter {

        /**
         * The constructor sets either continuityTypeInfo or items, depending on the type of value
         * it receives.
         */
        private ContinuityTypeInfo continuityTypeInfo;
        private String[] items;
        private int count;

        public AlertAdapter(Context context, Object value) {
            if (value instanceof ContinuityTypeInfo) {
                continuityTypeInfo = (ContinuityTypeInfo) value;
                // Counts whole steps including the final one. For min 0, max 10 and step 2 this
                // gives 6 rows, 0 to 10, so max itself is listed. A step of 0 throws.
                count = (continuityTypeInfo.max - continuityTypeInfo.min) / continuityTypeInfo.step + 1;
            } else {
                items = (String[]) value;
                count = items.length;
            }
        }

        public int getCount() {
            return count;
        }

        public String getItem(int position) {
            // Range rows are computed from the position rather than stored: min + step * position,
            // divided by multiple when it is not 1. For example, min 160, step 5, multiple 10 and
            // position 2 give "17.0".
            return items != null ? items[position] :
                    continuityTypeInfo != null ?
                            continuityTypeInfo.multiple == 1 ?
                                    String.valueOf(continuityTypeInfo.min + continuityTypeInfo.step *
                                            position) :
                                    String.valueOf((float) (continuityTypeInfo.min + continuityTypeInfo.step *
                                            position) / continuityTypeInfo.multiple) : null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when there is none to reuse, and its
            // TextView is kept in the row's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(LinkDevParamSelectActivity.this, R.layout.bl_dialog_listview_item_layout, null);
                holder.text = (TextView) convertView.findViewById(R.id.popup_text);
                convertView.setTag(holder);
            } else {
                holder = (AlertAdapter.ViewHolder) convertView.getTag();
            }

            holder.text.setText(getItem(position));
            return convertView;
        }

        class ViewHolder {
            TextView text;
        }
    }

    private interface OnItemClikListener {
        /**
         * whichButton is the tapped list position, and trigger is the option tag read from the
         * dialog.
         */
        void clickItem(int whichButton, int trigger);
    }

    /**
     * Range parameters copied from entries 1 to 4 of a format 2 in list; multiple is the divisor
     * used for display.
     */
    private class ContinuityTypeInfo {
        public int min;
        public int max;
        public int step;
        public int multiple;
    }
}
