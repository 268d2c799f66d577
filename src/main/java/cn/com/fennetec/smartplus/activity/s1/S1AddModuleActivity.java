/*
 * Lets the user name an S1 sensor and pick a room for it, then saves it as a module of the current
 * family. On save, a background task does three things in order. It renames the sensor on the
 * device with a passthrough command. It fetches a timestamp and key. It encrypts a JSON module
 * description and posts it to the family service. An existing module passed in the intent selects
 * the edit endpoint; otherwise the add endpoint is used. On success the module is stored in the
 * local database, the family version is updated and the S1 home screen opens.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Intent;
import android.graphics.Bitmap;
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

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.data.BLModuleType;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs in add mode or edit mode, chosen in init by whether a module came in the intent; mIsModify
 * records the choice for the save task.
 */
public class S1AddModuleActivity extends TitleActivity {

    private InputTextView mModuleNameView;

    private ListView mRoomGirdView;

    private BLDeviceInfo mDeviceInfo;

    private RoomSelectAdapter mMyRoomAdapter;

    /**
     * Shared with mMyRoomAdapter, which reads this same list, so it is cleared and refilled in
     * place rather than replaced.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();

    private BLFamilyInfo mBlFamilyInfo;

    private BLModuleInfo mModuleInfo;

    private S1SensorInfo mS1SensorInfo;

    private boolean mIsModify;

    /**
     * Request code that ties the image library result back to onActivityResult.
     */
    private static final int EDIT_ICON = 4;

    /**
     * Icon path picked in this session; null means the module's existing icon path is sent on
     * save.
     */
    private String mIconPath;

    private RelativeLayout mIconLayout;

    private ImageView mIconImage;

    private TextView mIconText;

    private LinearLayout mIconContent;

    private BLImageLoaderUtils mBlImageLoaderUtils;

    private View.OnClickListener mIconListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.module_common_add_layout);
        setBackWhiteVisible();

        // Starts with no picked icon, so a save without visiting the image library keeps the
        // stored icon.
        mIconPath = null;

        // The order matters: init needs the views from findView, and initModuleIconView needs
        // mModuleInfo set up by init.
        findView();
        init();
        setListener();
        initModuleIconView();
    }

    private void findView(){
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);

        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        mIconText = (TextView) findViewById(R.id.module_icon_content_str);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        // The icon section starts hidden, so its click listeners only fire if something makes it
        // visible.
        mIconContent.setVisibility(View.GONE);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
    }

    private void setListener(){
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A position equal to the room count is a row past the last room, which the
                // adapter must supply; it opens the room list screen instead of selecting a room.
                if(position == mMyRoomList.size()){

                    Intent intent = new Intent();
                    intent.setClass(S1AddModuleActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivity(intent);
                }else{

                    // The selected room lives only in mModuleInfo; the adapter is told the id so
                    // it can mark the matching row.
                    mModuleInfo.setRoomId(mMyRoomList.get(position).getRoomId());
                    mMyRoomAdapter.notifyDataSetChanged(mModuleInfo.getRoomId());
                }

            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String name = mModuleNameView.getTextString();
                // Saving starts only when the name and room checks pass; the task reads the name
                // from its first parameter.
                if(check(name)){
                    SaveTask saveTask = new SaveTask();
                    saveTask.execute(name);
                }
            }
        });

        mIconListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(1);
                updateTypeBean.setId(mModuleInfo.getModuleId());
                updateTypeBean.setIdType(String.valueOf(2));
                Intent intent = new Intent(S1AddModuleActivity.this, ImageLibMainActivity.class);

                intent.putExtra("imagelib_update_cmd", updateTypeBean);

                // The chosen path comes back through onActivityResult under EDIT_ICON.
                startActivityForResult(intent, EDIT_ICON);
            }
        };

        mIconLayout.setOnClickListener(mIconListener);
        mIconImage.setOnClickListener(mIconListener);
        mIconText.setOnClickListener(mIconListener);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The path is only stored here and sent at save time; the shown icon image is not reloaded
        // from it.
        if(requestCode == EDIT_ICON && resultCode == RESULT_OK){
            // 图标路径
            mIconPath = data.getStringExtra("INTENT_PHONE");


        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Shows a toast for the first missing input, the name before the room, and returns true only
     * when both are present.
     */
    private boolean check(String moduleName) {
        boolean result = false;
        if (TextUtils.isEmpty(moduleName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if(mModuleInfo.getRoomId() == null){
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
        } else {
            result = true;
        }
        return result;
    }

    private void init(){
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra("INTENT_INDEX");

        // The family comes from a static field on the home page, so this screen depends on that
        // field being set before it opens.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;


        // No module in the intent means add mode, so a new module is built from the device and the
        // sensor extras.
        if(mModuleInfo == null){

            mIsModify = false;
            mModuleInfo = new BLModuleInfo();
            mModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            mModuleInfo.setDid(mDeviceInfo.getDid());
            // The sensor index, stored as text, is the sub-device id that links the module to this
            // sensor on the device.
            mModuleInfo.setSubDevId(String.valueOf(mS1SensorInfo.getIndex()));
            mModuleInfo.setFlag(2);

            try {
                // The sensor name arrives as raw bytes and is decoded as UTF-8 and trimmed, so
                // trailing padding spaces do not show in the name field.
                mModuleInfo.setName(new String(mS1SensorInfo.getName(), "utf-8").trim());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Every Java platform supports UTF-8, so this fallback to an empty name is only a
                // guard.
                if(mModuleInfo.getName() == null){
                    mModuleInfo.setName("");
                }
            }
            // The module type is derived from the sensor's product id.
            mModuleInfo.setType(BLModuleType.getS1ModuleType(mS1SensorInfo.getProduct_id()));
        }else{

            mIsModify = true;
        }

        setTitle(mDeviceInfo.getName());

        mModuleNameView.getEditText().setText(mModuleInfo.getName());

        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);

        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(S1AddModuleActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", roomInfo);
                startActivity(intent);
            }
        });

        mRoomGirdView.setAdapter(mMyRoomAdapter);

        // Names longer than 50 characters cannot be typed.
        mModuleNameView.setMaxLength(50);
    }
    private void initModuleIconView() {

        // The default icon shows while the stored icon path loads, and it is restored whenever
        // loading fails or yields no bitmap.
        mIconImage.setImageResource(R.drawable.default_module_icon);
        mBlImageLoaderUtils.displayImage(mModuleInfo.getIconPath(), mIconImage, new SimpleImageLoadingListener(){

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if(loadedImage != null){
                    ((ImageView)view).setImageBitmap(loadedImage);
                }else{
                    ((ImageView)view).setImageResource(R.drawable.default_module_icon);
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                ((ImageView)view).setImageResource(R.drawable.default_module_icon);
            }

        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads rooms on every resume, so rooms added or renamed in the room screens show up on
        // return.
        freshRoomSelect();
    }

    /**
     * Reloads the family's rooms and then clears the selected room if it no longer exists. For
     * example, if the chosen room was deleted elsewhere, the room id becomes null and check then
     * asks for a room again. If the query throws, the list stays empty after clear, so any
     * selection is cleared too.
     */
    private void freshRoomSelect() {
        if(mBlFamilyInfo != null){
            try {
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                mMyRoomList.clear();
                mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        if(mModuleInfo.getRoomId() != null){
            String cacheId = mModuleInfo.getRoomId();
            boolean hasId = false;
            for(BLRoomInfo blRoomInfo : mMyRoomList){
                if(blRoomInfo.getRoomId().equals(cacheId)){
                    hasId = true;
                    break;
                }
            }
            if(!hasId){
                mModuleInfo.setRoomId(null);
            }
        }
        // Refreshes the adapter with the selection after validation, which may be null.
        mMyRoomAdapter.notifyDataSetChanged(mModuleInfo.getRoomId());
    }

    /**
     * Does the same reload as the start of freshRoomSelect, but without validating the selection
     * or notifying the adapter.
     */
    private void queryFamilyRoomData() {
        if(mBlFamilyInfo != null){
            try {
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                mMyRoomList.clear();
                mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the device rename or the timestamp request fails, and otherwise the
     * server's reply. It keeps the passthrough result so onPostExecute can tell a device failure
     * from other failures.
     */
    private class SaveTask extends AsyncTask<String, Void, CreateModuleResult> {

        BLProgressDialog progressDialog;

        BLPassthroughResult mPassthroughResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(S1AddModuleActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(String... params) {

            // The new name goes to the device as bytes in the platform default charset, addressed
            // by the sensor index.
            byte[] sendData = BLNetWorkDataParser.getInstace().s1EditSensorName(
                    (int)mS1SensorInfo.getIndex(), params[0].getBytes());

            mPassthroughResult = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(),
                    null, sendData);

            // The device must accept the rename before the server is contacted, so a device
            // failure leaves the server record unchanged.
            if(mPassthroughResult == null || !mPassthroughResult.succeed()){
                return null;
            }

            // The timestamp reply supplies both the key used to encrypt the body and the timestamp
            // sent in the header.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(S1AddModuleActivity.this);

            if(timestampResult == null || timestampResult.getError() != 0){
                return null;
            }

            String moduleNameString = params[0];

            CreateModuleParam moduleParam = new CreateModuleParam();

            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            moduleParam.setVersion(mBlFamilyInfo.getVersion());
            // The new name is written into mModuleInfo before the request, so it holds the new
            // name even if the server call fails.
            mModuleInfo.setName(moduleNameString);
            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setModuleid(mModuleInfo.getModuleId());
            moduleInfo.setFamilyid(mModuleInfo.getFamilyId());
            moduleInfo.setModuletype(mModuleInfo.getType());
            moduleInfo.setName(mModuleInfo.getName());
            moduleInfo.setRoomid(mModuleInfo.getRoomId());
            moduleInfo.setFlag(mModuleInfo.getFlag());


            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mModuleInfo.getDid());
            moduleContent.setSdid(mModuleInfo.getSubDevId());
            // Links the module to this device and sensor through its did and sub-device id.
            moduleInfo.getModuledev().add(moduleContent);
            if(mIconPath != null){
                moduleInfo.setIcon(mIconPath);
            }else{
                moduleInfo.setIcon(mModuleInfo.getIconPath());
            }

            moduleParam.setModuleinfo(moduleInfo);
            // In edit mode the request also carries the room as the new room id with move type 1,
            // so the edit endpoint can move the module as well as rename it.
            if(mIsModify){

                moduleParam.setNewroomid(mModuleInfo.getRoomId());
                moduleParam.setMovetype(1);
            }

            String json = JSON.toJSONString(moduleParam);
            // The JSON body is encrypted with the key from the timestamp reply, so that reply must
            // belong to this same request.
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);

            // The header signature is the MD5 of the plain JSON, then a fixed string, then the
            // timestamp and the user id, joined in that order.
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(
                            json + "APP_SECRET_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId())
            );

            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(S1AddModuleActivity.this);
            // After the family data updates, the room list reloads and the selection is validated
            // again.
            httpAccessor.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                @Override
                public void success() {
                    freshRoomSelect();
                }
            });
            // The endpoint follows the mode: edit for an existing module, add for a new one.
            CreateModuleResult result = httpAccessor.execute(
                    mIsModify ? BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM() : BLApiUrls.Family.ADD_MODULE(),
                    mBlFamilyInfo.getFamilyId(),
                    baseHeadParam,loginBytes, CreateModuleResult.class);

            return result;
        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);

            progressDialog.dismiss();

            // Success needs a non-null reply with error code 0; it also sets the global flag so
            // room screens refresh.
            if(result != null && result.getError() == 0){
                BLSettings.MEED_REFRESH_ROOM = true;
                if(!mIsModify){

                    // Only a new module takes its id from the server; an edited module keeps its
                    // own id.
                    mModuleInfo.setModuleId(result.getModuleid());
                }

                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    // createOrUpdate stores the module whether it was just created or already
                    // existed locally.
                    blModuleInfoDao.createOrUpdate(mModuleInfo);
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }

                // Stores the family version the server returned, keeping the local version in step
                // with the server's.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                Intent intent = new Intent();
                intent.setClass(S1AddModuleActivity.this, S1HomeActivity.class);
                startActivity(intent);
            }else{

                // A device rename failure shows the device status message. A null result after a
                // successful passthrough, such as a failed timestamp request, and any server error
                // code both fall through to the generic network message.
                if(result == null && mPassthroughResult != null && !mPassthroughResult.succeed()){
                    BLCommonUtils.toastShow(S1AddModuleActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(S1AddModuleActivity.this, mPassthroughResult.getStatus()));
                }else{

                    BLCommonUtils.toastShow(S1AddModuleActivity.this, R.string.err_network);
                }
            }
        }
    }
}
