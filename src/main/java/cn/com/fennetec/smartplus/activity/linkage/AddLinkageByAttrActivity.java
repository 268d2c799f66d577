/*
 * Edits one property-triggered linkage rule and submits it through the linkage model. onCreate
 * takes the rule from the "INTENT_OBJECT" extra or creates a new one, then parses its
 * characteristic JSON into mAttributeInfo, which holds the trigger events, the property conditions
 * and the time conditions. Listeners, dialogs and the results of child activities all change
 * mLinkageInfo and mAttributeInfo in place, and each change is followed by a refresh of the
 * matching list. On save, SaveLinkageTask builds the device subscription list off the UI thread,
 * writes the edited fields and the JSON back into the rule, and sends it.
 */
package cn.com.fennetec.smartplus.activity.linkage;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.adapter.linkage.SceneAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageAddResult;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageConditionsInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageDevPropertyInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageSubscribeDevBaseInfo;
import cn.com.fennetec.smartplus.http.data.linkage.LinkageTriggerAttributeInfo;
import cn.com.fennetec.smartplus.mvp.model.BLLinkageModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLLinkagePrensenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLSceneDelayWheelViewAlert;
import cn.com.fennetec.smartplus.view.BLTimerPickerAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 特征联动
 */

public class AddLinkageByAttrActivity extends TitleActivity {

    /**
     * Rule being edited. Its moduleid list holds the ids of the selected scenes, and its
     * characteristic string is parsed in initData and written again in SaveLinkageTask.
     */
    private LinkageInfo mLinkageInfo;
    private EditText mNameView;
    private TextView mDelayTimeView;
    private TextView mTimeWeekView;
    private ImageButton mEnableView;
    private ListView mEventsListView;
    private ListView mConditionListView;
    private ListView mSceneListView;
    private ListView mTimeListView;

    private Button mAddEventBtn;
    private Button mAddConditionBtn;
    private Button mSetDelayBtn;

    private EventAdapter mEventAdapter;
    private SceneAdapter mSceneAdpater;

    /**
     * Parsed trigger data. initData guarantees that it and its conditionsinfo are non-null, so
     * later code calls getConditionsinfo() without checks.
     */
    private LinkageTriggerAttributeInfo mAttributeInfo;

    /**
     * Scenes of the current family, loaded once in initData. Row positions in mSceneListView index
     * into this list.
     */
    private List<BLModuleInfo> mSceneList = new ArrayList<>();

    /**
     * Rule delay split into hours and minutes for display and the picker. initData and
     * SaveLinkageTask convert it from and to milliseconds.
     */
    private int mDelayHour;
    private int mDelayMin;

    private BLFamilyInfo mFamilyInfo;
    /**
     * Presenter that editLinkage is called on from the background thread.
     */
    private BLLinkageModel mLinkageModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_linkage_by_attr_layout);
        setTitle(R.string.str_characteristic_title);
        setBackWhiteVisible();
        // Family whose id is passed to editLinkage when saving.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mLinkageInfo = (LinkageInfo) getIntent().getParcelableExtra("INTENT_OBJECT");
        mLinkageModel = new BLLinkagePrensenter(this);
        // initData must run before initView, which reads mAttributeInfo, mSceneList and the delay
        // fields. findView must run before setListener and initView, which use the views.
        initData();
        findView();
        setListener();
        initView();

    }

    private void findView() {
        mNameView = findViewById(R.id.et_name);
        mDelayTimeView = findViewById(R.id.tv_delay);
        mTimeWeekView = findViewById(R.id.tv_condition_time);
        mEnableView = findViewById(R.id.btn_enable);
        mEventsListView = findViewById(R.id.lv_event);
        mConditionListView = findViewById(R.id.lv_condition);
        mSceneListView = findViewById(R.id.lv_scene);
        mTimeListView = findViewById(R.id.lv_condition_time);
        mAddEventBtn = findViewById(R.id.bt_addevent);
        mAddConditionBtn = findViewById(R.id.bt_addcondition);
        mSetDelayBtn = findViewById(R.id.bt_adddelay);
    }

    private void setListener() {
        mEnableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Flips the flag between 1 and 0 from the current isLinkEnable state; the next
                // line reads the new state to pick the switch image.
                mLinkageInfo.setEnable(mLinkageInfo.isLinkEnable() ? 0 : 1);
                mEnableView.setImageResource(mLinkageInfo.isLinkEnable() ? R.drawable.switch_on : R.drawable.switch_off);
            }
        });
        mAddEventBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Index -1 with a null object means "add new". Request code 1 marks an event, and
                // onActivityResult appends the returned item.
                toSeletLinkageDevActivity(-1, null, 1);
            }
        });
        mAddConditionBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showSelectConditionAlert();
            }
        });

        mSetDelayBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showDelayTimerAlert();
            }
        });
        mSceneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a scene toggles its id in the rule's moduleid list. The adapter gets the
                // updated list so it can mark the selected rows.
                if (mLinkageInfo.getModuleid().contains(mSceneList.get(position).getModuleId())) {
                    mLinkageInfo.getModuleid().remove(mSceneList.get(position).getModuleId());
                } else {
                    mLinkageInfo.getModuleid().add(mSceneList.get(position).getModuleId());
                }
                mSceneAdpater.notifyDataSetChanged(mLinkageInfo.getModuleid());
            }
        });
        mEventsListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the existing event and its index, so the result replaces the item at that
                // position instead of appending.
                toSeletLinkageDevActivity(position, mAttributeInfo.getEvents().get(position), 1);
            }
        });
        mConditionListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Same as for events, with request code 2, so the result goes to the
                // property-condition list.
                toSeletLinkageDevActivity(position, mAttributeInfo.getConditionsinfo().getProperty().get(position), 2);
            }
        });
        setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Validates the form and then starts the background save.
                saveLinkageInfo();
            }
        });
        mEventsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                deleteEventsAlert(position);

                // Returning true consumes the long press, so the normal item click does not also
                // open the edit screen.
                return true;
            }
        });
        mConditionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                deleteConditionAlert(position);

                return true;
            }
        });
    }

    /**
     * Removes the event at the long-pressed position only after the user confirms, then refreshes
     * the event list.
     */
    private void deleteEventsAlert(final int position) {
        BLAlert.showDilog(this, R.string.str_common_hint, R.string.str_settings_place_confirm_delete_member,
                R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        List<LinkageDevPropertyInfo> propertyInfos = mAttributeInfo.getEvents();
                        propertyInfos.remove(position);
                        refreshEventView();
                    }
                });
    }

    /**
     * Removes the property condition at the long-pressed position after confirmation.
     * refreshConditionView rebuilds the list from the changed data.
     */
    private void deleteConditionAlert(final int position) {
        BLAlert.showDilog(this, R.string.str_common_hint, R.string.str_settings_place_confirm_delete_member,
                R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        List<LinkageDevPropertyInfo> propertyInfos = mAttributeInfo.getConditionsinfo().getProperty();
                        propertyInfos.remove(position);
                        refreshConditionView();
                    }
                });
    }

    /**
     * Checks run in order: name, then at least one scene, then at least one event; only the first
     * failure is shown. Conditions are optional. The name is handed to the task as its single
     * parameter.
     */
    private void saveLinkageInfo() {
        String name = mNameView.getText().toString();
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(this, R.string.err_null_name);
            return;
        }
        if (mLinkageInfo.getModuleid().isEmpty()) {
            BLCommonUtils.toastShow(this, R.string.str_instance_scen);
            return;
        }
        if (mAttributeInfo == null || mAttributeInfo.getEvents().isEmpty()) {
            BLCommonUtils.toastShow(this, R.string.str_atleast_characteristic);
            return;
        }
        new SaveLinkageTask().execute(name);

    }

    /**
     * Option 0 opens the time-condition editor with request code 8 and the current datetime list.
     * Option 1 adds a property condition through the device selector with request code 2.
     */
    private void showSelectConditionAlert() {
        String[] triggs = new String[]{getString(R.string.str_time), getString(R.string.str_characteristic)};
        BLListAlert.showAlert(this, getString(R.string.str_addtrigger), triggs, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 0:
                        Intent intent = new Intent(AddLinkageByAttrActivity.this, LinkageConditionTimeSetActivity.class);
                        intent.putParcelableArrayListExtra("INTENT_VALUE", mAttributeInfo.getConditionsinfo().getDatetime());
                        startActivityForResult(intent, 8);
                        break;
                    case 1:
                        toSeletLinkageDevActivity(-1, null, 2);
                        break;
                }
            }
        });
    }

    /**
     * The request code is also sent as "INTENT_TYPE", so the selector knows whether it edits an
     * event (1) or a condition (2), and onActivityResult uses the same code to pick the target
     * list.
     */
    private void toSeletLinkageDevActivity(int position, LinkageDevPropertyInfo propertyInfo, int requestCode) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_INDEX", position);
        intent.putExtra("INTENT_OBJECT", propertyInfo);
        intent.putExtra("INTENT_TYPE", requestCode);
        intent.setClass(this, LinkageSelectDevListActivity.class);
        startActivityForResult(intent, requestCode);

    }

    private void showDelayTimerAlert() {
        // The picker opens at the current hour and minute with seconds 0. Seconds returned by
        // onSure are ignored, so the delay keeps minute precision.
        BLTimerPickerAlert.showAlert(this, mDelayHour, mDelayMin, 0, false, new BLTimerPickerAlert.OnSelectListener() {
            @Override
            public void onSure(int hour, int min, int sec) {
                mDelayHour = hour;
                mDelayMin = min;
                initDelayView();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed child activities change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 || requestCode == 2) {
                // An index of 0 or more replaces that item, and -1 appends. Example: editing the
                // event at row 2 returns INTENT_INDEX 2, so set(2, ...) overwrites it.
                int position = data.getIntExtra("INTENT_INDEX", -1);
                LinkageDevPropertyInfo devPropertyInfo = data.getParcelableExtra("INTENT_OBJECT");
                // A result without an "INTENT_OBJECT" leaves both lists untouched.
                if (devPropertyInfo != null) {
                    if (requestCode == 1) {
                        if (position >= 0) {
                            mAttributeInfo.getEvents().set(position, devPropertyInfo);
                        } else {
                            mAttributeInfo.getEvents().add(devPropertyInfo);
                        }
                        refreshEventView();
                    } else if (requestCode == 2) {
                        if (position >= 0) {
                            mAttributeInfo.getConditionsinfo().getProperty().set(position, devPropertyInfo);
                        } else {
                            mAttributeInfo.getConditionsinfo().getProperty().add(devPropertyInfo);
                        }
                        refreshConditionView();
                    }
                }
            }
            // The time editor returns the whole datetime list, which replaces the previous list
            // instead of being merged into it.
            if (requestCode == 8) {
                ArrayList<LinkageConditionTimeInfo> timeInfo = data.getParcelableArrayListExtra("INTENT_VALUE");
                mAttributeInfo.getConditionsinfo().setDatetime(timeInfo);
                refreshTimeView();
            }
        }
    }

    private void initData() {
        // No rule in the intent means a new rule is being created.
        if (mLinkageInfo == null) {
            mLinkageInfo = new LinkageInfo();
        }
        if (mLinkageInfo.getCharacteristicinfo() == null) {
            mAttributeInfo = new LinkageTriggerAttributeInfo();
        } else {
            // Missing or unparseable characteristic JSON both fall back to an empty trigger
            // object, so the screen opens with no events.
            try {
                mAttributeInfo = JSON.parseObject(mLinkageInfo.getCharacteristicinfo(), LinkageTriggerAttributeInfo.class);
            } catch (Exception e) {
                mAttributeInfo = new LinkageTriggerAttributeInfo();
            }
        }
        if (mAttributeInfo.getConditionsinfo() == null) {
            mAttributeInfo.setConditionsinfo(new LinkageConditionsInfo());
        }
        // On SQLException the scene list stays empty and the error is only printed, so saving will
        // then fail the scene check.
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            mSceneList.addAll(dao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), 5));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The delay is stored in milliseconds; integer division drops any seconds. Example:
        // 5,430,000 ms gives 90 minutes, so 1 hour and 30 minutes.
        int delayMn = mLinkageInfo.getDelay() / 60 / 1000;
        mDelayHour = delayMn / 60;
        mDelayMin = delayMn % 60;
    }

    private void initView() {
        mNameView.setText(mLinkageInfo.getRulename());
        mSceneAdpater = new SceneAdapter(this, mSceneList);
        mSceneListView.setAdapter(mSceneAdpater);
        // The adapter gets the saved scene ids so the scenes already in the rule are shown as
        // selected.
        mSceneAdpater.notifyDataSetChanged(mLinkageInfo.getModuleid());
        mEnableView.setImageResource(mLinkageInfo.isLinkEnable() ? R.drawable.switch_on : R.drawable.switch_off);
        // The event adapter is built on the list returned by getEvents(). refreshEventView only
        // notifies this adapter and does not set a new list.
        mEventAdapter = new EventAdapter(this, mAttributeInfo.getEvents());
        mEventsListView.setAdapter(mEventAdapter);
        initDelayView();
        refreshEventView();
        refreshConditionView();
        refreshTimeView();
    }

    private void initDelayView() {
        // Formats the hour and minute fields into the delay label text from resources.
        mDelayTimeView.setText(String.format(getString(R.string.str_delay_time), mDelayHour, mDelayMin));
    }

    private void refreshEventView() {
        // Only notifies the adapter; the event list itself is changed in place by the callers.
        mEventAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a fresh adapter of display strings on each call. Row order matches the property list,
     * so a row position maps straight back to the item for editing or deleting.
     */
    private void refreshConditionView() {
        List<LinkageDevPropertyInfo> propertyInfos = mAttributeInfo.getConditionsinfo().getProperty();
        ArrayList<String> eventName = new ArrayList<>();
        if (propertyInfos != null) {
            for (LinkageDevPropertyInfo propertyInfo : propertyInfos) {
                eventName.add(propertyInfo.getString(this));
            }
        }
        mConditionListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, eventName));
    }

    private void refreshTimeView() {
        // Returns with no change to the views when no time condition exists.
        if (mAttributeInfo.getConditionsinfo() == null || mAttributeInfo.getConditionsinfo().getDatetime() == null || mAttributeInfo.getConditionsinfo().getDatetime().size() < 1) {
            return;
        }
        // Only the first time entry is shown: its weekdays as text and its valid periods as list
        // rows.
        LinkageConditionTimeInfo conditionTimeInfo = mAttributeInfo.getConditionsinfo().getDatetime().get(0);
        mTimeWeekView.setVisibility(View.VISIBLE);
        mTimeWeekView.setText(BLDateUtils.weeksDateString(this, conditionTimeInfo.getWeekdays()));
        mTimeListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, conditionTimeInfo.getValidperiod()));
    }

    /**
     * Resource id 0 is passed because getView inflates its own item layout.
     */
    private class EventAdapter extends ArrayAdapter<LinkageDevPropertyInfo> {

        public EventAdapter(Context context, List<LinkageDevPropertyInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and caches the child views only for a new row. Recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.linkage_event_item_layout, null);
                viewHolder.eventNameView = convertView.findViewById(R.id.tv_name);
                viewHolder.keepTimeView = convertView.findViewById(R.id.keep_time);
                viewHolder.keepTimeLayout = convertView.findViewById(R.id.keep_time_layout);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.eventNameView.setText(getItem(position).getString(AddLinkageByAttrActivity.this));
            // Keep time is in milliseconds. From 60,000 up it is shown in whole minutes, and below
            // that in seconds with a fraction. Example: 90,000 gives "1m", and 1,500 gives "1.5s".
            if (getItem(position).getKeeptime() > 59999) {
                viewHolder.keepTimeView.setText(String.valueOf(getItem(position).getKeeptime() / 60000) + "m");
            } else {
                viewHolder.keepTimeView.setText(String.valueOf(getItem(position).getKeeptime() / 1000f) + "s");
            }
            // The listener is set again on every bind because recycled row views move to other
            // positions.
            viewHolder.keepTimeLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    selectDelayTimerAlert(getItem(position), EventAdapter.this);
                }
            });
            return convertView;
        }

        /**
         * Opens a wheel picker at the item's current keep time. The chosen value is written
         * straight into the event object, which is part of the trigger data saved later.
         */
        private void selectDelayTimerAlert(final LinkageDevPropertyInfo linkageDevPropertyInfo, final EventAdapter eventAdapter) {
            BLSceneDelayWheelViewAlert.showAlert(AddLinkageByAttrActivity.this, AddLinkageByAttrActivity.this.getString(R.string.str_s1_keep_time),
                    linkageDevPropertyInfo.getKeeptime(), new BLSceneDelayWheelViewAlert.OnValueSelectListener() {

                        @Override
                        public void onSelect(int delayTime) {
                            linkageDevPropertyInfo.setKeeptime(delayTime);
                            eventAdapter.notifyDataSetChanged();
                        }
                    });
        }

        private class ViewHolder {
            TextView eventNameView;
            TextView keepTimeView;
            RelativeLayout keepTimeLayout;

        }
    }

    /**
     * Shows a progress dialog on the UI thread and builds and sends the rule in doInBackground.
     * onPostExecute closes the dialog and, on success, leaves the screen with RESULT_OK.
     */
    private class SaveLinkageTask extends AsyncTask<String, Void, LinkageAddResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AddLinkageByAttrActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected LinkageAddResult doInBackground(String... params) {
            // Condition devices are added before event devices. insertDevInfo receives the list
            // built so far, so any handling of duplicates happens inside that method.
            List<LinkageSubscribeDevBaseInfo> devList = new ArrayList<>();
            for (LinkageDevPropertyInfo propertyInfo : mAttributeInfo.getConditionsinfo().getProperty()) {
                BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(propertyInfo.getIdev_did());
                // A did that is no longer in the device cache is skipped.
                if (deviceInfo == null) {
                    continue;
                }
                // A device with a parent id is added together with its cached parent. That parent
                // lookup may return null, and null is passed on as it is.
                if (!TextUtils.isEmpty(deviceInfo.getPdid())) {
                    BLDeviceInfo pDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(deviceInfo.getPdid());
                    mLinkageInfo.insertDevInfo(devList, deviceInfo, pDevInfo);
                } else {
                    mLinkageInfo.insertDevInfo(devList, deviceInfo, null);

                }
            }
            // Same device collection as for conditions, now for the trigger events.
            for (LinkageDevPropertyInfo propertyInfo : mAttributeInfo.getEvents()) {
                BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(propertyInfo.getIdev_did());
                if (deviceInfo == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(deviceInfo.getPdid())) {
                    BLDeviceInfo pDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(deviceInfo.getPdid());
                    mLinkageInfo.insertDevInfo(devList, deviceInfo, pDevInfo);
                } else {
                    mLinkageInfo.insertDevInfo(devList, deviceInfo, null);
                }
            }
            // The subscription list is rebuilt from scratch on each save, so devices no longer
            // referenced drop out.
            mLinkageInfo.setSubscribe(devList);
            mLinkageInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            // Converts back to milliseconds. Example: 1 hour 30 minutes gives (60 + 30) * 60 *
            // 1000 = 5,400,000.
            mLinkageInfo.setDelay((mDelayHour * 60 + mDelayMin) * 60 * 1000);
            mLinkageInfo.setRulename(params[0]);
            mLinkageInfo.setRuletype(1);
            // Writes the edited trigger data back as JSON, in the form that initData parses when
            // this rule is opened again.
            mLinkageInfo.setCharacteristicinfo(JSON.toJSONString(mAttributeInfo));
            // Runs on the background thread; its result goes to onPostExecute.
            return mLinkageModel.editLinkage(mLinkageInfo, mFamilyInfo.getFamilyId());

        }

        @Override
        protected void onPostExecute(LinkageAddResult result) {
            super.onPostExecute(result);
            // Closed in every case, including a null or failed result.
            progressDialog.dismiss();
            // On a null or failed result the screen stays open with all edits kept, so the user
            // can try to save again.
            if (result != null && result.isSuccess()) {
                setResult(RESULT_OK, null);
                back();
            }
        }
    }
}
