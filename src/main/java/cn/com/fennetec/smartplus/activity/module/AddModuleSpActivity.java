/*
 * Turns a switch-type device into a module. The launching intent supplies an appliance
 * description, a device and optionally a room. The screen offers an editable name, a selectable
 * room list and an icon picker, and on save registers the module with the family cloud service.
 * The room list is reloaded from the local database on every resume. Results from the room-list
 * and image-library screens are kept in mNewCreatRoomId and mIconPath, which the next reload or
 * save reads. SaveTask builds and sends the encrypted request off the main thread. Only when the
 * reply's error code is zero does it store the new family version, rewrite the device's local
 * module and room rows, and open the home page.
 */
package cn.com.fennetec.smartplus.activity.module;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.CtrlCentreModuleUpdateTask;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLActionsInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleStatusInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLActionsInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ApplianceActionInfo;
import cn.com.fennetec.smartplus.http.data.ApplianceInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.DeviceInfoParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.FloatGuideView;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 开关类替换为模块的逻辑处理
 */
public class AddModuleSpActivity extends TitleActivity {

    /**
     * Request code for the image library, kept distinct from 5 (room list) so onActivityResult can
     * tell the two results apart.
     */
    private static final int EDIT_ICON = 4;
    private InputTextView mModuleNameView;
    private ApplianceInfo mApplianceInfo;
    private ListView mRoomGirdView;
    private RoomSelectAdapter mMyRoomAdapter;
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * The adapter holds this same list instance; queryFamilyRoomData clears and refills it in
     * place so the adapter sees new rows without being rebound.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<>();
    /**
     * Currently selected room. check blocks saving while it is null, and SaveTask, createMode and
     * createDevice all read its room id.
     */
    private BLRoomInfo mChooseRoom = null;
    /**
     * Set from the room-list result. Only whether it is empty matters: the next reload selects the
     * last room and then clears it.
     */
    private String mNewCreatRoomId;
    /**
     * Room passed by the caller, used as the initial choice only if a room with the same id is in
     * the loaded list.
     */
    private BLRoomInfo mRoomInfo;
    private RelativeLayout mIconLayout;
    private ImageView mIconImage;
    private TextView mIconText;
    private LinearLayout mIconContent;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    private BLDNADevice mDeviceInfo;
    /**
     * Icon path returned by the image library. While it is null, the request falls back to the
     * appliance's own icon.
     */
    private String mIconPath;
    private View.OnClickListener mIconListener;
    /**
     * Row the first-use guide is anchored to. It stays null until a laid-out child exists, so the
     * guide is requested once.
     */
    private View mGuidViewTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_common_add_layout);
        setBackWhiteVisible();
        // The appliance and device extras are used unguarded by init, the icon listener and
        // SaveTask, so the caller must supply both.
        mApplianceInfo = (ApplianceInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");

        // Re-reads the home page's current family by id, giving this screen its own copy whose
        // version SaveTask later updates and persists.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(HomePageActivity.mBlFamilyInfo.getFamilyId());
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mIconPath = null;
        mGuidViewTarget = null;
        // The adapter is built before findView and init because init binds it to the list and
        // onResume notifies it.
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        // findView must run first, since setListener and init use the views it looks up.
        findView();
        setListener();
        init();
        initModuleIconView();
    }

    private void findView() {
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        mIconText = (TextView) findViewById(R.id.module_icon_content_str);
        mIconContent.setVisibility(View.GONE);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
    }

    private void setListener() {
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the room count lies past the last room, so it is treated as
                // the add-room entry. With 3 rooms, positions 0–2 select a room and position 3
                // opens the room list.
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(AddModuleSpActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    // request code 5: room list
                    startActivityForResult(intent, 5);
                } else {
                    mChooseRoom = mMyRoomList.get(position);
                    // Passing the chosen id lets the adapter mark that row as selected.
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            }
        });
        setRightButtonOnClickListener(R.string.str_common_save, -1,
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // The typed name is handed to SaveTask as its single parameter, and check
                        // must pass first.
                        String name = mModuleNameView.getTextString();
                        if (check(name)) {
                            new SaveTask().execute(name);
                        }
                    }
                });

        mIconListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image library is given an update command of 1 keyed by the device's did with
                // id type -1; its result comes back under EDIT_ICON.
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(1);
                updateTypeBean.setId(mDeviceInfo.getDid());
                updateTypeBean.setIdType(String.valueOf(-1));

                Intent intent = new Intent(AddModuleSpActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        };
        mIconLayout.setOnClickListener(mIconListener);
        mIconImage.setOnClickListener(mIconListener);
        mIconText.setOnClickListener(mIconListener);
        // This fires on every layout of the list. The null check limits the guide to the first
        // time a child view is available; with an empty list getChildAt yields null, so the
        // attempt repeats on a later layout.
        mRoomGirdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mGuidViewTarget == null) {
                    mGuidViewTarget = mRoomGirdView.getChildAt(mRoomGirdView.getFirstVisiblePosition());
                    // Both guide callbacks are empty, so tapping the guide or its shadow triggers
                    // nothing further here.
                    showGuideView("GUIDE_CONFIG_COMMON", mGuidViewTarget, true, 0,
                            getResources().getString(R.string.str_config_common_guid),
                            0, new FloatGuideView.OnFloatViewClickListener() {
                                @Override
                                public void onClick() {

                                }

                                @Override
                                public void onFloatShadowClick() {

                                }
                            });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the new room's id is stored. onResume runs after this result is delivered and
        // reloads the rooms, and that reload selects the new room.
        if (resultCode == RESULT_OK && requestCode == 5) {
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
        }
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // The chosen icon path arrives under the "INTENT_PHONE" key and is kept until the next
            // save.
            mIconPath = data.getStringExtra("INTENT_PHONE");
        }

    }

    /**
     * Returns true only when the name is non-empty and a room is chosen. Otherwise it toasts a
     * message for the first failing condition, checking the name first.
     */
    private boolean check(String moduleName) {
        boolean isRight = false;
        if (TextUtils.isEmpty(moduleName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if (mChooseRoom == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
        } else {
            isRight = true;
        }
        return isRight;
    }

    /**
     * 初始化UI
     */
    private void init() {
        // Both the title and the default module name come from the appliance name; the user may
        // edit the name, up to 50 characters.
        setTitle(mApplianceInfo.getName());
        mModuleNameView.getEditText().setTextColor(getResources().getColor(R.color.black));
        mModuleNameView.getEditText().setText(mApplianceInfo.getName());

        // Editing a room opens RoomNameEditActivity without waiting for a result. The reload in
        // onResume picks up any rename when this screen returns.
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
                //跳转到添加/编辑界面
                Intent intent = new Intent();
                intent.setClass(AddModuleSpActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", roomInfo);
                startActivity(intent);
            }
        });
        mRoomGirdView.setAdapter(mMyRoomAdapter);
        mModuleNameView.setMaxLength(50);
    }

    private void initModuleIconView() {
        mIconImage.setImageResource(R.drawable.default_module_icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The choice is kept across resumes and rebound to the fresh room data by room id. A
        // newly created room replaces it; with no choice yet, the room passed in the intent, then
        // the first room, is picked.
        updateFamilyInfo();
    }

    /**
     * 从数据库查询所有房间数据的列表
     */
    private void queryFamilyRoomData() {
        // The local copy shadows the field; both refer to the same family object.
        BLFamilyInfo mBlFamilyInfo = this.mBlFamilyInfo;
        try {
            if (mBlFamilyInfo != null) {
                FamilyRoomRelationDao roomRelationDao = new FamilyRoomRelationDao(getHelper());
                mMyRoomList.clear();
                mMyRoomList.addAll(roomRelationDao.queryFamilyAllRoomList(this.mBlFamilyInfo.getFamilyId()));
                // The newly created room is taken to be the last row of the query. With rooms A
                // and B plus new room C, C is chosen. Clearing the id makes this happen only once.
                if (!TextUtils.isEmpty(mNewCreatRoomId) && !mMyRoomList.isEmpty()) {
                    mNewCreatRoomId = null;
                    mChooseRoom = mMyRoomList.get(mMyRoomList.size() - 1);
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                } else if (mRoomInfo != null && mChooseRoom == null) {
                    for (int index = 0; index < mMyRoomList.size(); index++) {
                        if (mMyRoomList.get(index).getRoomId().equals(mRoomInfo.getRoomId())) {
                            mChooseRoom = mRoomInfo;
                            break;
                        }
                    }
                }

                // Falls back to the first room. With no rooms at all, the choice stays null and
                // check blocks saving.
                if (mChooseRoom == null && !mMyRoomList.isEmpty()) {
                    mChooseRoom = mMyRoomList.get(0);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * After reloading, the chosen room is looked up again by id so it refers to a row from the
     * fresh list. If that room is no longer in the list, for example because it was deleted
     * elsewhere, the choice becomes null.
     */
    private void updateFamilyInfo() {
        queryFamilyRoomData();
        if (mChooseRoom != null) {
            String cacheId = mChooseRoom.getRoomId();
            mChooseRoom = null;
            Iterator<BLRoomInfo> iterator = mMyRoomList.iterator();
            while (iterator.hasNext()) {
                BLRoomInfo roomInfo = iterator.next();
                if (roomInfo.getRoomId().equals(cacheId)) {
                    mChooseRoom = roomInfo;
                    break;
                }
            }
        }
        // A null id tells the adapter to mark no row.
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom != null?mChooseRoom.getRoomId() : null);
    }

    /**
     * Removes the device's room relation and any module records tied to its did, so that
     * createMode can write a fresh set.
     */
    private void deleteDeviceRelation() {
        try {
            FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(getHelper());
            relationDao.deleteRoomDeviceRelationByDeviceId(mDeviceInfo.getDid());

            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
            moduleInfoDao.deleteModuleByDeviceId(mDeviceInfo.getDid(), null);
            moduleInfoDao.deleteDevRelationModule(mDeviceInfo.getDid(), null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the local module record using the server's module id, the name field and the chosen
     * room. Its type and follow-device flag are both 1, the same values sent in the request.
     */
    private void createMode(CreateModuleResult result) {
        try {
            BLModuleInfo blModuleInfo = new BLModuleInfo();
            blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            blModuleInfo.setIconPath(mApplianceInfo.getIcon());
            blModuleInfo.setDid(mDeviceInfo.getDid());
            blModuleInfo.setModuleId(result.getModuleid());
            blModuleInfo.setName(mModuleNameView.getTextString());
            blModuleInfo.setRoomId(mChooseRoom.getRoomId());
            blModuleInfo.setType(1);
            blModuleInfo.setFollowDev(1);

            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(blModuleInfo);

            BLActionsInfoDao blActionsInfoDao = new BLActionsInfoDao(getHelper());
            // Each appliance action becomes one action row under the new module id, with its name,
            // type, highlight icon and order.
            for (ApplianceActionInfo actionInfo : mApplianceInfo.getActions()) {
                BLActionsInfo blActionsInfo = new BLActionsInfo();
                blActionsInfo.setActionName(actionInfo.getName());
                blActionsInfo.setActionType(actionInfo.getType());
                blActionsInfo.setIconPath(actionInfo.getHighlighticon());
                blActionsInfo.setModuleId(result.getModuleid());
                blActionsInfo.setOrderIndex(actionInfo.getOrder());
                blActionsInfoDao.createIfNotExists(blActionsInfo);
            }

            // Two status rows describe the module's states: value 1 uses the appliance's open icon
            // and value 0 its close icon.
            BLModuleStatusInfo openInfo = new BLModuleStatusInfo();
            openInfo.setModuleId(result.getModuleid());
            openInfo.setIconPath(mApplianceInfo.getOpenicon());
            openInfo.setValue(1);

            BLModuleStatusInfo closeInfo = new BLModuleStatusInfo();
            closeInfo.setModuleId(result.getModuleid());
            closeInfo.setIconPath(mApplianceInfo.getCloseicon());
            closeInfo.setValue(0);

            BLModuleStatusInfoDao blModuleStatusInfoDao = new BLModuleStatusInfoDao(getHelper());
            blModuleStatusInfoDao.createOrUpdate(openInfo);
            blModuleStatusInfoDao.createOrUpdate(closeInfo);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createDevice() {
        // Registers the device under the chosen room and the family in the device manager.
        mApplication.mBLDeviceManager.insterDevice(mDeviceInfo, mChooseRoom.getRoomId(), mBlFamilyInfo.getFamilyId());
    }

    /**
     * Takes the module name as its single parameter and returns the parsed server reply, or null
     * when no timestamp could be obtained.
     */
    private class SaveTask extends AsyncTask<String, Void, CreateModuleResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AddModuleSpActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(String... params) {
            // The timestamp reply supplies the key and timestamp used to encrypt and sign the
            // request. If it fails, null is returned and onPostExecute only closes the dialog.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(AddModuleSpActivity.this);
            if (null != timestampResult && timestampResult.getError() == 0) {
                String name = params[0];
                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                // The family's current version is sent along; a successful reply carries the new
                // version that onPostExecute stores.
                createModuleParam.setVersion(mBlFamilyInfo.getVersion());

                // The device record copies the device's identifiers, key, lock flag, name,
                // password, terminal id and extend data into the request.
                DeviceInfoParam infoParam = new DeviceInfoParam();
                infoParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                infoParam.setRoomid(mChooseRoom.getRoomId());
                infoParam.setDid(mDeviceInfo.getDid());
                infoParam.setMac(mDeviceInfo.getMac());
                infoParam.setAeskey(mDeviceInfo.getKey());
                infoParam.setDevtype(mDeviceInfo.getType());
                infoParam.setPid(mDeviceInfo.getPid());
                infoParam.setLock(mDeviceInfo.isLock());
                infoParam.setName(mDeviceInfo.getName());
                infoParam.setPassword(mDeviceInfo.getPassword());
                infoParam.setTerminalid(mDeviceInfo.getId());
                infoParam.setExtend(mDeviceInfo.getExtend());

                createModuleParam.setDevinfo(infoParam);

                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setFollowdev(1);
                moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
                // An icon picked in the image library takes precedence over the appliance's
                // default icon.
                if (mIconPath != null) {
                    moduleInfo.setIcon(mIconPath);
                } else {
                    moduleInfo.setIcon(mApplianceInfo.getIcon());
                }
                moduleInfo.setModuletype(1);
                moduleInfo.setName(name);
                moduleInfo.setRoomid(mChooseRoom.getRoomId());

                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                // The whole appliance description is serialized to JSON as the module content and
                // bound to the device's did.
                String content = JSON.toJSONString(mApplianceInfo);
                moduleContent.setContent(content);
                moduleContent.setDid(mDeviceInfo.getDid());

                moduleInfo.getModuledev().add(moduleContent);
                createModuleParam.setModuleinfo(moduleInfo);

                // The JSON body is encrypted with the timestamp key. The signature is an MD5 over
                // the plain JSON, a constant, the timestamp and the user id, so it is computed
                // before encryption.
                String param = JSON.toJSONString(createModuleParam);
                byte[] postData = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), param);
                UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(param
                        + "CLOUD_SIGN_KEY_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                // The headers carry the login session, user id and family id alongside the
                // timestamp and signature.
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(AddModuleSpActivity.this);
                // Registered with the accessor so that a successful family data load refreshes the
                // room list and selection.
                FamilyDataUpdateSingleTask.OnLoadListener onLoadSliderListener = new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                        updateFamilyInfo();
                    }
                };
                httpAccessor.setOnLoadListener(onLoadSliderListener);
                // The reply for the add-module endpoint is parsed into a CreateModuleResult for
                // onPostExecute.
                return httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(), mBlFamilyInfo.getFamilyId(), headParam, postData, CreateModuleResult.class);
            }

            return null;
        }

        @Override
        protected void onPostExecute(CreateModuleResult createModuleResult) {
            super.onPostExecute(createModuleResult);
            // Any failure leaves the screen and its inputs unchanged, so the user can save again.
            if (createModuleResult != null && createModuleResult.getError() == 0) {
                // The new version is stored and persisted first, so that later family requests
                // send the updated version.
                mBlFamilyInfo.setVersion(createModuleResult.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                // Deleting must come before creating: deleteDeviceRelation removes module records
                // by did, and the new module carries the same did, so running it afterwards would
                // remove the new module too.
                deleteDeviceRelation();
                createMode(createModuleResult);
                createDevice();
                // Refreshes the control-centre modules on the application's shared executor
                // without blocking this callback.
                new CtrlCentreModuleUpdateTask(AddModuleSpActivity.this, getHelper()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

                Intent intent = new Intent();
                intent.putExtra("INTENT_SHOW_DEV_GUID_ONHONE", true);
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                // The device is read back from the cache after createDevice has registered it, so
                // the home page receives the registered entry.
                intent.putExtra("INTENT_DEVICE", mApplication.mBLDeviceManager.queryDeivceFromCache(mDeviceInfo.getDid()));
                intent.putExtra("INTENT_CLASS", SpMainActivity.class.getName());
                intent.setClass(AddModuleSpActivity.this, HomePageActivity.class);
                startActivity(intent);
                // The home page is started first, and then this screen closes itself.
                back();
            }
            // The progress dialog is dismissed on both success and failure.
            progressDialog.dismiss();
        }
    }

}
