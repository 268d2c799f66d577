/*
 * Lets the user create or edit a statistics module for the current family: a name, an icon, an
 * optional room and a set of devices chosen from a list. onCreate finds the views, wires the
 * listeners and starts QueryDeviceTask, which loads the devices that support statistics off the
 * main thread and fills the shared lists. Those lists back DeviceAdpater and the selection
 * toggles. When the user taps Finish, SaveTask gets a server timestamp and key, then posts the
 * encrypted module to the add or edit endpoint. On success, createMode mirrors the module and its
 * device links into the local database before the screen closes.
 */
package cn.com.fennetec.smartplus.activity.module;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.data.BLDevInterfacer;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSuidInfo;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BLModuleSceneContent;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLWheelViewAlert;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddModuleStatisticsActivity extends TitleActivity {

    /**
     * Devices shown in the list; the adapter is built on this same list object, so its contents
     * must be replaced in place (clear/addAll) rather than reassigned.
     */
    private List<BLDeviceInfo> mDeviceList = new ArrayList<>();
    private List<BLRoomInfo> mRoomList = new ArrayList<>();
    /**
     * Maps a device did to the first local module found for that device; it supplies row names and
     * icons and the per-device content sent on save.
     */
    private HashMap<String,BLModuleInfo> mDeviceModuleMap = new HashMap<>();

    /**
     * Despite the name this is an ordered list of selected devices; its order becomes each
     * device's orderIndex in createMode, and membership is tested with contains/remove on
     * BLDeviceInfo.
     */
    private List<BLDeviceInfo> mSelectDeviceMap = new ArrayList<>();
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * Null means the module belongs to the whole family rather than a room; this is read both by
     * the UI and by the background tasks.
     */
    private BLRoomInfo mRoomInfo;
    /**
     * Non-null only when editing an existing module; it switches the endpoint, the moduleid, the
     * move fields and the post-save navigation.
     */
    private BLModuleInfo mModuleInfo;
    /**
     * Read on SaveTask's background thread and written by onActivityResult on the main thread.
     */
    private volatile String mIconPath;

    private InputTextView mModuleNameView;
    private TextView mRoomView;
    private ListView mDeviceListView;
    private DeviceAdpater mDeviceAdpater;
    private Button mAllSelcectButton;
    private LinearLayout mAllDeviceLayout;
    private LinearLayout mIconContent ;
    private RelativeLayout mIconLayout;
    private ImageView mIconImage;
    private BLImageLoaderUtils mBlImageLoaderUtils;

    /**
     * Request code for the image library, matched again in onActivityResult.
     */
    private static final int EDIT_ICON = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mIconPath and mBlImageLoaderUtils must be set before findView, because findView already
        // displays the icon; the adapter is created in initView, which runs after setListener, and
        // the listeners only touch it when clicked.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_module_statistics_layout);
        this.setTitle(R.string.str_statistics_energy_consumption);
        setBackWhiteVisible();
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        if (mModuleInfo != null) {
            // An edited module keeps its stored icon; a new one, or a module with no icon, falls
            // back to the statistics default below.
            mIconPath = mModuleInfo.getIconPath();
        }
        if (mIconPath == null) {
            mIconPath = BLApiUrls.Family.RM_STATISTICS();
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        findView();


        setListener();
        initView();
    }

    private void findView() {
        mAllSelcectButton = (Button) findViewById(R.id.btn_all_select);
        mAllDeviceLayout = (LinearLayout) findViewById(R.id.btn_all_device_layout);
        mRoomView = (TextView) findViewById(R.id.room_view);
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mDeviceListView = (ListView) findViewById(R.id.device_listview);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        // Hides the icon row when there is no path; otherwise it loads the current icon into the
        // image view.
        if (mIconPath == null) {
            mIconContent.setVisibility(View.GONE);
        } else {
            mIconContent.setVisibility(View.VISIBLE);
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
        }
    }

    private void setListener() {
        mAllDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares only sizes: with 3 devices and 2 selected, a tap selects all 3; with 3
                // of 3 selected, a tap clears the selection.
                if (mSelectDeviceMap.size() != mDeviceList.size()) {
                    mSelectDeviceMap.clear();
                    mSelectDeviceMap.addAll(mDeviceList);
                } else {
                    mSelectDeviceMap.clear();
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        });
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                // Toggles one device in or out of the selection; notifyDataSetChanged also
                // refreshes the all-select button.
                if (mSelectDeviceMap.contains(mDeviceList.get(position))) {
                    mSelectDeviceMap.remove(mDeviceList.get(position));
                } else {
                    mSelectDeviceMap.add(mDeviceList.get(position));
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        });
        mRoomView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Slot 0 is the whole family and slot i maps to mRoomList[i - 1]; with two rooms
                // and the second one current, items has length 3 and currentItem becomes 2.
                String[] items = new String[mRoomList.size() + 1];
                items[0] = getString(R.string.str_place_whole_family);
                int currentItem = 0;
                for (int i = 1; i < items.length; i++) {
                    items[i] = mRoomList.get(i - 1).getName();
                    if (mRoomInfo != null) {
                        // Rooms are matched by roomId rather than by object, since mRoomInfo may
                        // come from the intent and not from mRoomList.
                        if (mRoomList.get(i - 1).getRoomId().equals(mRoomInfo.getRoomId())) {
                            currentItem = i;
                        }
                    }
                }
                BLWheelViewAlert.showAlert(AddModuleStatisticsActivity.this, items, currentItem,
                        new BLListAlert.OnItemClickLister() {
                            @Override
                            public void onClick(int whichButton) {
                                if (whichButton == 0) {
                                    mRoomInfo = null;
                                    mRoomView.setText(mBlFamilyInfo.getName());
                                } else {
                                    mRoomInfo = mRoomList.get(whichButton - 1);
                                    mRoomView.setText(mRoomInfo.getName());
                                }
                                // Reloading for the new room also replaces the selection with the
                                // saved module's devices found in that room, so manual picks made
                                // before the room change are dropped.
                                new QueryDeviceTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        }
                );
            }
        });
        setRightButtonOnClickListener(R.string.str_common_finish,
                getResources().getColor(R.color.green), new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        String moduleName = mModuleNameView.getTextString();
                        // Only the first failing check shows a toast; the name is passed as
                        // params[0] to SaveTask.
                        if (check(moduleName)) {
                            new SaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, moduleName);
                        }
                    }
                });

        mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                // Asks the image library for an icon update with command 1 and id type "1", and
                // with the module id only when editing; the chosen path comes back through
                // onActivityResult.
                updateTypeBean.setUpdateCmd(1);
                if(mModuleInfo != null){
                    updateTypeBean.setId(mModuleInfo.getModuleId());
                }
                updateTypeBean.setIdType(String.valueOf(1));
                Intent intent = new Intent(AddModuleStatisticsActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });
    }

    private boolean check(String moduleName) {
        boolean isCheckSuccess = false;
        // Checks the name before the selection, so an empty name with no devices only reports the
        // missing name.
        if (TextUtils.isEmpty(moduleName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if (mSelectDeviceMap.size() <= 0) {
            BLCommonUtils.toastShow(this, R.string.str_statistics_choose_appliances);
        } else {
            isCheckSuccess = true;
        }
        return isCheckSuccess;
    }


    private void initView() {
        // The adapter must exist before QueryDeviceTask starts, because its onPostExecute calls
        // notifyDataSetChanged on it.
        mDeviceAdpater = new DeviceAdpater(this, mDeviceList);
        mDeviceListView.setAdapter(mDeviceAdpater);
        new QueryDeviceTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        if(mRoomInfo != null){
            mRoomView.setText(mRoomInfo.getName());
        } else {
            mRoomView.setText(mBlFamilyInfo.getName());
        }
        try {
            // The room list is read synchronously on the main thread; if the query throws, the
            // list stays empty and the picker offers only the whole-family entry.
            FamilyRoomRelationDao relationDao = new FamilyRoomRelationDao(getHelper());
            mRoomList.clear();
            mRoomList.addAll(relationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mModuleInfo != null) {
            mModuleNameView.setText(mModuleInfo.getName());
        }
        // Limits the module name to 50 characters.
        mModuleNameView.setMaxLength(50);
    }

    /**
     * Collects its results in its own fields and publishes them to the activity's lists only in
     * onPostExecute, so the adapter's list is never changed off the main thread.
     */
    private class QueryDeviceTask extends AsyncTask<Void, Void, Void> {
        private final HashMap<String, BLModuleInfo> mResultMap = new HashMap<>();
        private final List<BLDeviceInfo> mResultSelect = new ArrayList<>();
        private List<BLDeviceInfo> mResultList;

        @Override
        protected Void doInBackground(Void... para) {
            // With no family, or when a query throws, mResultList stays null and onPostExecute
            // leaves the current lists untouched.
            if (mBlFamilyInfo != null) {
                try {
                    List<BLDeviceInfo> newDeviceList = new ArrayList<>();
                    BLModuleInfoDao moduleDao = new BLModuleInfoDao(getHelper());
                    FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(getHelper());
                    List<BLDeviceInfo> deviceList;
                    //如果房源为空，则查询所有设备
                    if (mRoomInfo == null) {
                        deviceList = relationDao.queryDeviceAllListByFamilyId(mBlFamilyInfo.getFamilyId());
                    } else {
                        deviceList = relationDao.queryDeviceListByRoomId(mRoomInfo.getRoomId());
                    }
                    BLDevProfileInfo response;
                    for (int i = 0; i < deviceList.size(); i++) {
                        // A device is listed only if its product profile's first suid interface
                        // list passes supportStatistics; its module is recorded for any device
                        // whose profile has an interface list, even one that is filtered out.
                        response = BLProfileTools.queryProfileInfoByPid(deviceList.get(i).getPid());
                        if(response != null && response.getSuids().get(0).getIntfsList() != null) {
                            if (BLDevInterfacer.supportStatistics(response.getSuids().get(0).getIntfsList())) {
                                newDeviceList.add(deviceList.get(i));
                            }
                            List<BLModuleInfo> moduleList = moduleDao.queryModuleInfoByDeviceId(deviceList.get(i).getDid());
                            if (!moduleList.isEmpty()) {
                                mResultMap.put(deviceList.get(i).getDid(), moduleList.get(0));
                            }
                        }
                    }
                    // When editing, preselects the module's stored devices that are still in the
                    // filtered list, in the order the module-device table returns them; stored
                    // devices outside the current room or without statistics support are silently
                    // dropped.
                    if (mModuleInfo != null) {
                        BLModuleDevTableDao blModuleDevTableDao = new BLModuleDevTableDao(getHelper());
                        List<BLModuleDevInfo> list = blModuleDevTableDao.queryModuleDevList(mModuleInfo.getModuleId());
                        for (BLModuleDevInfo moduleInfo : list) {
                            for (int i = 0; i < newDeviceList.size(); i++) {
                                // Devices are matched by did because the stored rows and the
                                // listed devices are different objects.
                                if (newDeviceList.get(i).getDid().equals(moduleInfo.getDid())) {
                                    mResultSelect.add(newDeviceList.get(i));
                                    break;
                                }
                            }
                        }
                    }
                    mResultList = newDeviceList;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (mResultList != null) {
                // Replaces the map, the selection and the device list together so the adapter
                // never sees a selection that refers to an older device list.
                mDeviceModuleMap.clear();
                mDeviceModuleMap.putAll(mResultMap);
                mSelectDeviceMap.clear();
                mSelectDeviceMap.addAll(mResultSelect);
                mDeviceList.clear();
                mDeviceList.addAll(mResultList);
            }
            // Runs even when nothing was loaded, so the all-select button always reflects the
            // current state.
            mDeviceAdpater.notifyDataSetChanged();
        }
    }

    private class SaveTask extends AsyncTask<String, Void, CreateModuleResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and dismissed in onPostExecute on every outcome.
            progressDialog = BLProgressDialog.createDialog(AddModuleStatisticsActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(String... params) {
            // A timestamp must be fetched first because its key encrypts the body and its
            // timestamp goes into the header and signature; if it fails, null is returned and the
            // user only sees the dialog close.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(AddModuleStatisticsActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                String moduleNameString = params[0];
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleParam.setVersion(mBlFamilyInfo.getVersion());
                ModuleInfo moduleInfo = new ModuleInfo();
                if(mModuleInfo != null){
                    // A moduleid is sent only when editing; for a new module the server assigns
                    // one, which createMode reads from the response.
                    moduleInfo.setModuleid(mModuleInfo.getModuleId());
                }
                moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
                // The same type value 2 is written into the local row in createMode.
                moduleInfo.setModuletype(2);
                if (mIconPath != null) {
                    moduleInfo.setIcon(mIconPath);
                } else {
                    moduleInfo.setIcon(BLApiUrls.Family.RM_STATISTICS());
                }
                moduleInfo.setName(moduleNameString);
                if (mRoomInfo != null) {
                    moduleInfo.setRoomid(mRoomInfo.getRoomId());
                }
                BLDeviceInfo deviceInfo;
                BLModuleInfo blModuleInfo;
                for (int i = 0; i < mSelectDeviceMap.size(); i++) {
                    deviceInfo = mSelectDeviceMap.get(i);
                    // Each selected device becomes an entry keyed by did; if the device already
                    // has a module in mDeviceModuleMap, that module's id is attached as a JSON
                    // content string.
                    ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                    moduleContent.setDid(deviceInfo.getDid());
                    blModuleInfo = mDeviceModuleMap.get(deviceInfo.getDid());
                    if (blModuleInfo != null) {
                        BLModuleSceneContent content = new BLModuleSceneContent();
                        content.setModuleId(blModuleInfo.getModuleId());
                        moduleContent.setContent(JSON.toJSONString(content));
                    }
                    moduleInfo.getModuledev().add(moduleContent);
                }
                moduleParam.setModuleinfo(moduleInfo);
                if (mModuleInfo != null) {
                    // 2: moved to the whole family, 1: moved to a room
                    moduleParam.setMovetype(mRoomInfo == null ? 2 : 1);
                    moduleParam.setNewroomid(mRoomInfo == null ? null : mRoomInfo.getRoomId());
                }
                String paramString = JSON.toJSONString(moduleParam);
                // The JSON parameter string is encrypted with the key from the timestamp response,
                // and the same string is signed below, so both must come from one serialisation.
                byte[] encryptParam = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), paramString);
                // The signature is an MD5 over the parameter JSON, a fixed constant, the timestamp
                // and the user id, in that order.
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(paramString + "SIGN_SECRET_PLACEHOLDER" + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(AddModuleStatisticsActivity.this);
                // Chooses the add endpoint for a new module and the edit endpoint, which also
                // handles moving rooms, when mModuleInfo is set.
                CreateModuleResult response = httpAccessor.execute(mModuleInfo == null? BLApiUrls.Family.ADD_MODULE() : BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM(),
                        mBlFamilyInfo.getFamilyId(), baseHeadParam, encryptParam, CreateModuleResult.class);
                return response;
            }
            return null;
        }

        @Override
        protected void onPostExecute(CreateModuleResult response) {
            super.onPostExecute(response);
            progressDialog.dismiss();
            // On any failure the dialog closes and the screen stays open with its input intact.
            if (response != null && response.getError() == 0) {
                createMode(response);
                // Stores the family version returned by the server and saves the family locally
                // after the module rows are written.
                mBlFamilyInfo.setVersion(response.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                if (mModuleInfo == null) {
                    Intent intent = new Intent();
                    // A new module returns to the home page, carrying the room when one was
                    // chosen; an edit instead reports the renamed module to the caller through
                    // setResult.
                    if (mRoomInfo != null) {
                        intent.putExtra("INTENT_ROOM", mRoomInfo);
                    }
                    intent.setClass(AddModuleStatisticsActivity.this, HomePageActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    mModuleInfo.setName(mModuleNameView.getTextString());
                    intent.putExtra("INTENT_MODULE", mModuleInfo);
                    setResult(RESULT_OK, intent);
                }
                back();
            }
        }
    }

    private void createMode(CreateModuleResult response) {
        try {
            BLModuleInfo blModuleInfo = new BLModuleInfo();
            // For an edit the existing id is kept; for a new module the id the server returned is
            // used, and the same rule is repeated for each device link.
            blModuleInfo.setModuleId(mModuleInfo != null ? mModuleInfo.getModuleId() : response.getModuleid());
            blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            blModuleInfo.setName(mModuleNameView.getTextString());
            if (mRoomInfo != null) {
                blModuleInfo.setRoomId(mRoomInfo.getRoomId());
            }
            blModuleInfo.setType(2);
            if (mIconPath != null) {
                blModuleInfo.setIconPath(mIconPath);
            } else {
                blModuleInfo.setIconPath(BLApiUrls.Family.RM_STATISTICS());
            }
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(blModuleInfo);
            BLModuleDevTableDao dao = new BLModuleDevTableDao(getHelper());
            //删除旧的数据
            if (mModuleInfo != null) {
                dao.deleteByModuleId(mModuleInfo.getModuleId());
            }

            for (int i = 0; i < mSelectDeviceMap.size(); i++) {
                BLDeviceInfo deviceInfo = mSelectDeviceMap.get(i);
                BLModuleDevInfo blStatisticsDevTable = new BLModuleDevInfo();
                blStatisticsDevTable.setDid(deviceInfo.getDid());
                // orderIndex follows the selection order: selecting A then B stores A at 0 and B
                // at 1.
                blStatisticsDevTable.setOrderIndex(i);
                blStatisticsDevTable.setModuleId(mModuleInfo != null ? mModuleInfo.getModuleId()
                        : response.getModuleid());
                dao.createOrUpdate(blStatisticsDevTable);
            }
        } catch (SQLException e) {
            // A database error stops the remaining inserts but is only logged; onPostExecute still
            // proceeds as if the save succeeded.
            e.printStackTrace();
        }
    }



    private class DeviceAdpater extends ArrayAdapter<BLDeviceInfo> {
        private BLImageLoaderUtils mBlImageLoaderUtils;
        public DeviceAdpater(Context context, List<BLDeviceInfo> objects) {
            // The backing list is the activity's mDeviceList, so the task's in-place updates are
            // what this adapter displays.
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // The all-select icon shows as chosen only when the selection is non-empty and its
            // size equals the list size; with no devices at all it stays unchosen.
            if (mSelectDeviceMap.size() == 0 || mSelectDeviceMap.size() != mDeviceList.size()) {
                mAllSelcectButton.setBackgroundResource(R.drawable.icon_unchose);
            } else {
                mAllSelcectButton.setBackgroundResource(R.drawable.icon_chosen);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through a ViewHolder stored as the view's tag, so the view lookups
            // run only when a row is first inflated.
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_select_item_layout, null);
                viewHolder.deivceIconView = (ImageView) convertView.findViewById(R.id.device_icon_view);
                viewHolder.selectView = (ImageView) convertView.findViewById(R.id.icon_select_view);
                viewHolder.deivceNameView = (TextView) convertView.findViewById(R.id.device_name_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The row's name and icon come from the device's module entry, not from the device,
            // and are set only when such an entry exists.
            BLModuleInfo info = mDeviceModuleMap.get(getItem(position).getDid());
            if(info != null) {
                viewHolder.deivceNameView.setText(info.getName());
                mBlImageLoaderUtils.displayImage(info.getIconPath(), viewHolder.deivceIconView, null);
            }
            // Selection is decided by contains on mSelectDeviceMap, the same test the item click
            // handler uses.
            if (mSelectDeviceMap.contains(getItem(position))) {
                viewHolder.selectView.setBackgroundResource(R.drawable.icon_chosen);
            } else {
                viewHolder.selectView.setBackgroundResource(R.drawable.icon_unchose);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView deivceIconView;
            ImageView selectView;
            TextView deivceNameView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
             // Keeps the previous path when the library returns no "INTENT_PHONE" extra; the new
             // path is only shown here and is not sent until SaveTask runs.
             mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data.getStringExtra("INTENT_PHONE");
            if (mIconPath != null) {
                mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
            }
        }
    }
}
