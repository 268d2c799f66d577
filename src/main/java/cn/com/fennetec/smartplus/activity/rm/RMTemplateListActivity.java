/*
 * Lets the user pick an appliance template or a third-party entry for the device passed in the
 * intent, then either opens the next setup screen or creates a module for that device on the
 * server. onCreate loads the device, the family and the device's room, and only then builds the
 * grids; each grid reads its own template list by click position. toActivity routes each template
 * type to a screen with intent extras, or for some types starts RmModuleSaveTask. That task signs
 * and encrypts a create-module request in the background, and on success stores the module locally
 * and opens the screen for its type.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.WebActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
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

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RMTemplateListActivity extends TitleActivity {

    /**
     * Backs the appliance grid. A grid click position is used directly as an index into this list,
     * so list order is grid order.
     */
    private List<TemplateInfo> mTempInfoList = new ArrayList<>();
    /**
     * Backs the third-party grid. Its entries use their own type codes, which are compared only
     * against THIRD_PARTY_TYPE_ALEXA and never passed to toActivity.
     */
    private List<TemplateInfo> mTPTempInfoList = new ArrayList<>();
    private GridView mApplianceGridView;
    private GridView mThirdPartyGridView;

    private BLDeviceInfo mDeviceInfo;
    private ApplianceAdapter mApplianceAdapter;
    private ApplianceAdapter mThirdPartyAdapter;
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * Room that holds mDeviceInfo. It stays null if the DAO lookup throws or finds nothing.
     * toActivity passes it on as an extra, and RmModuleSaveTask needs it for the module's room id.
     */
    private BLRoomInfo mSelectRoom;

    /**
     * Type code for the Alexa entry. It does not clash with appliance codes such as 10, because it
     * only ever lives in mTPTempInfoList.
     */
    private static final int THIRD_PARTY_TYPE_ALEXA = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_temp_list_layout);

        setTitle(R.string.str_devices_appliance_type);

        setBackWhiteVisible();

        // Callers must supply the device. The DAO lookup below and later module creation call
        // getDid on it without a null check.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        try {
            // Family is taken from a static field on HomePageActivity. Its id and version are
            // later used in module requests and local records.
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            FamilyDeviceRelationDao mFamilyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
            // A SQLException here only prints a trace and leaves mSelectRoom null.
            mSelectRoom = mFamilyDeviceRelationDao.queryDeviceRoom(mDeviceInfo.getDid());
        } catch (SQLException e) {
            e.printStackTrace();
        }


        // Order matters. findView creates the grids and adapters that setListener and initView
        // both use.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mApplianceGridView = (GridView) findViewById(R.id.appliance_gridview);
        mThirdPartyGridView = (GridView) findViewById(R.id.third_party_gridview);

        // Each adapter wraps the activity's own list object, so adding entries to the list and
        // calling notifyDataSetChanged updates that grid.
        mApplianceAdapter = new ApplianceAdapter(this, mTempInfoList);
        mThirdPartyAdapter = new ApplianceAdapter(this, mTPTempInfoList);
    }

    private void initView() {
        // Lists are filled before the adapters are attached, so each grid shows every entry on its
        // first layout.
        initListData();

        mApplianceGridView.setAdapter(mApplianceAdapter);
        mThirdPartyGridView.setAdapter(mThirdPartyAdapter);
    }

    /**
     * 初始化列表数据
     */
    private void initListData() {
        // Each entry pairs a display name and icon with a type code, and toActivity switches on
        // that code. Entries are added in grid order: air conditioner 10, TV 11, set-top box 12,
        // lamp 19, curtain 18, custom panel 20.
        TemplateInfo acTemplateInfo = new TemplateInfo();
        acTemplateInfo.setTempName(getString(R.string.str_devices_air_conditioner));
        acTemplateInfo.setTempIcon(getResources().getDrawable(R.drawable.icon_addremote_air));
        acTemplateInfo.setTempType(10);
        mTempInfoList.add(acTemplateInfo);

        TemplateInfo tvTemplateInfo = new TemplateInfo();
        tvTemplateInfo.setTempName(getString(R.string.str_devices_tv));
        tvTemplateInfo.setTempIcon(getResources().getDrawable(R.drawable.icon_addremote_tv));
        tvTemplateInfo.setTempType(11);
        mTempInfoList.add(tvTemplateInfo);

        TemplateInfo stbTemplateInfo = new TemplateInfo();
        stbTemplateInfo.setTempName(getString(R.string.str_devices_set_top_box));
        stbTemplateInfo.setTempIcon(getResources().getDrawable(R.drawable.icon_addremote_stb));
        stbTemplateInfo.setTempType(12);
        mTempInfoList.add(stbTemplateInfo);

        TemplateInfo lampTemplateInfo = new TemplateInfo();
        lampTemplateInfo.setTempName(getString(R.string.str_devices_lamp));
        lampTemplateInfo.setTempIcon(getResources().getDrawable(R.drawable.icon_lamp));
        lampTemplateInfo.setTempType(19);
        mTempInfoList.add(lampTemplateInfo);

        TemplateInfo curtainTemplateInfo = new TemplateInfo();
        curtainTemplateInfo.setTempName(getString(R.string.str_devices_curtain));
        curtainTemplateInfo.setTempIcon(getResources().getDrawable(R.drawable.icon_curtain));
        curtainTemplateInfo.setTempType(18);
        mTempInfoList.add(curtainTemplateInfo);

        TemplateInfo udpTemplateInfo = new TemplateInfo();
        udpTemplateInfo.setTempName(getString(R.string.str_devices_self_defined_panel));
        udpTemplateInfo.setTempIcon(getResources().getDrawable(R.drawable.icon_addremote_define));
        udpTemplateInfo.setTempType(20);
        mTempInfoList.add(udpTemplateInfo);

        // Notifies the appliance grid only after all six entries are added.
        mApplianceAdapter.notifyDataSetChanged();

        // Alexa is the only entry in the third-party grid.
        TemplateInfo alexaTemplateInfo = new TemplateInfo();
        alexaTemplateInfo.setTempName(getString(R.string.str_alexa));
        alexaTemplateInfo.setTempIcon(getResources().getDrawable(R.drawable.icon_addremote_alexa));
        alexaTemplateInfo.setTempType(THIRD_PARTY_TYPE_ALEXA);
        mTPTempInfoList.add(alexaTemplateInfo);
        mThirdPartyAdapter.notifyDataSetChanged();
    }

    private void setListener() {
        mApplianceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Passes the entry's name along with its type, because the name becomes the module
                // name or the next screen's INTENT_NAME.
                TemplateInfo templateInfo = mTempInfoList.get(position);
                toActivity(templateInfo.getTempType(), templateInfo.getTempName());
            }
        });

        mThirdPartyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TemplateInfo templateInfo = mTPTempInfoList.get(position);
                // Only the Alexa type acts. It opens the web screen on the Alexa help URL with its
                // own page title; any other type is ignored.
                if (templateInfo.getTempType() == THIRD_PARTY_TYPE_ALEXA) {
                    Intent intent = new Intent();

                    intent.putExtra("INTENT_TITLE", getString(R.string.str_alexa_page_title));
                    intent.putExtra("INTENT_URL", BLApiUrls.ALEXA_HELP_URL);
                    intent.setClass(RMTemplateListActivity.this, WebActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 5 with RESULT_OK, the returned device replaces mDeviceInfo only when
        // the extra is present. Either way the title is set to the current device's name.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                BLDeviceInfo deviceInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
                if (deviceInfo != null) {
                    mDeviceInfo = deviceInfo;
                }
                setTitle(mDeviceInfo.getName());
            }
        }
    }

    /**
     * Every route carries the name, device, room and type. For example, curtain type 18 adds the
     * curtain icon path and opens AddWisterModuleActivity. Lamp type 19 instead starts
     * RmModuleSaveTask and returns before startActivity, because the task opens the next screen
     * itself.
     */
    private void toActivity(int tempType, String name) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ROOM", mSelectRoom);
        intent.putExtra("INTENT_TYPE", tempType);
        if (tempType == 11) {
            intent.putExtra("INTENT_IMAGE_PATH", getIconPath(tempType));
            intent.setClass(this, RMAcTvBrandListActivity.class);

        } else if (tempType == 10) {
            intent.putExtra("INTENT_IMAGE_PATH", getIconPath(tempType));
            intent.setClass(this, RmAcMatchTypeActivity.class);

        } else if (tempType == 12) {
            //判读是哪个的国家
            intent.putExtra("INTENT_IMAGE_PATH", getIconPath(tempType));
            // Set-top box routing depends on the country code. "us" in any letter case goes to the
            // same brand list as the TV; every other country goes to the set-top box brand list.
            if (BLCommonUtils.getCountry().toLowerCase().equals("us")) {
                intent.setClass(this, RMAcTvBrandListActivity.class);
            } else {
                intent.setClass(this, RMStbBrandListActivity.class);
            }
        } else if (tempType == 18 ||
                tempType == 22) {
            intent.putExtra("INTENT_IMAGE_PATH", getIconPath(tempType));
            intent.setClass(this, AddWisterModuleActivity.class);

        } else if (tempType == 19 ||
                tempType == 21 ||
                tempType == 20) {

            // The icon path from getIconPath is never null here, so the task's own icon fallback
            // is not reached on this route.
            new RmModuleSaveTask(mDeviceInfo, name, tempType, getIconPath(tempType))
                    .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            return;
        } else {
            // Unlisted type codes do nothing.
            return;
        }
        startActivity(intent);
    }

    /**
     * 获取新的分类图标路径
     *
     * @param type 设备类型
     */
    private String getIconPath(int type) {
        //最新的分类图标路径（适用于新添加的模块）
        String mIconPath;
        // Maps a type to a server icon path. Types 18 and 22 give the curtain path, 19 and 21 the
        // lamp path, 10/11/12 their own paths, and any other code, such as 20 for the custom
        // panel, gives the common path.
        if (type == 18 ||
                type == 22) {

            mIconPath = BLApiUrls.Family.RM_CURTAIN();
        } else if (type == 19 ||
                type == 21) {

            mIconPath = BLApiUrls.Family.RM_LAMP();
        } else if (type == 10) {

            mIconPath = BLApiUrls.Family.RM_AC();
        } else if (type == 11) {

            mIconPath = BLApiUrls.Family.RM_TV();
        } else if (type == 12) {

            mIconPath = BLApiUrls.Family.RM_STB();
        } else {
            mIconPath = BLApiUrls.Family.RM_COMMON();
        }

        return mIconPath;
    }

    /**
     * Builds the local module record from the ModuleInfo that was sent, plus the module id the
     * server assigned. It writes the record with createOrUpdate, so a repeated module id
     * overwrites the row. Any exception is only printed, and the record object is returned whether
     * or not the write succeeded.
     */
    private BLModuleInfo createMode(ModuleInfo moduleInfo, BLDeviceInfo deviceInfo, String moduleId) {
        BLModuleInfo blModuleInfo = null;
        try {
            blModuleInfo = new BLModuleInfo();
            blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            blModuleInfo.setDid(deviceInfo.getDid());
            blModuleInfo.setModuleId(moduleId);
            blModuleInfo.setName(moduleInfo.getName());
            blModuleInfo.setRoomId(moduleInfo.getRoomid());
            blModuleInfo.setType(moduleInfo.getModuletype());
            blModuleInfo.setFollowDev(moduleInfo.getFollowdev());
            //保存本地的分类图标路径
            blModuleInfo.setIconPath(moduleInfo.getIcon());

            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(blModuleInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return blModuleInfo;
    }

    /**
     * 生成需要显示的数据
     */
    private class TemplateInfo {
        /**
         * 模版名字
         ***/
        private String tempName;
        /**
         * 模版类型
         ***/
        private int tempType;
        /**
         * 模版图标
         ***/
        private Drawable tempIcon;

        public Drawable getTempIcon() {
            return tempIcon;
        }

        public void setTempIcon(Drawable tempIcon) {
            this.tempIcon = tempIcon;
        }

        public String getTempName() {
            return tempName;
        }

        public void setTempName(String tempName) {
            this.tempName = tempName;
        }

        public int getTempType() {
            return tempType;
        }

        public void setTempType(int tempType) {
            this.tempType = tempType;
        }

    }

    /**
     * Adapter
     ***/
    private class ApplianceAdapter extends ArrayAdapter<TemplateInfo> {

        /**
         * Resource id 0 is passed because getView inflates its own item layout and never uses the
         * ArrayAdapter default view.
         */
        public ApplianceAdapter(Context context, List<TemplateInfo> objects) {
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row inflates the item layout once and caches its two views in a tag. Recycled
            // rows reuse the cached views and only rebind the text and icon.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.product_classify_list_item_layout, null);
                viewHolder.tempName = (TextView) convertView.findViewById(R.id.add_device_name_view);
                viewHolder.tempIcon = (ImageView) convertView.findViewById(R.id.add_device_icon_view);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.tempName.setText(getItem(position).getTempName());
            viewHolder.tempIcon.setImageDrawable(getItem(position).getTempIcon());
            return convertView;
        }

        private class ViewHolder {
            TextView tempName;
            ImageView tempIcon;
        }
    }



    /**
     * Holds its own copies of the device, name, type and icon. mModuleInfo is filled in
     * doInBackground and read again in onPostExecute to build the local record.
     */
    private class RmModuleSaveTask extends AsyncTask<Void, Void, CreateModuleResult> {
        private BLProgressDialog progressDialog;
        private int mRmType;
        private String mIconPath;
        private BLDeviceInfo mDeviceInfo;
        private String mName;
        private ModuleInfo mModuleInfo;

        public RmModuleSaveTask(BLDeviceInfo deviceInfo, String name, int type, String icon) {
            mDeviceInfo = deviceInfo;
            mName = name;
            mRmType = type;
            mIconPath = icon;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown on the UI thread before the background work. onPostExecute
            // dismisses it whatever the result.
            progressDialog = BLProgressDialog.createDialog(RMTemplateListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(Void... params) {
            // The timestamp result supplies the AES key and the timestamp used for the signature.
            // A null result or a nonzero error ends the task with null, so no request is sent.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMTemplateListActivity.this);

            if (timestampResult == null || timestampResult.getError() != 0) {
                return null;
            }
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            // Sends the family version held locally; a successful reply returns the new version,
            // which onPostExecute stores.
            moduleParam.setVersion(mBlFamilyInfo.getVersion());

            mModuleInfo = new ModuleInfo();
            // Marks the module as following its device, and the same value is copied into the
            // local record by createMode.
            mModuleInfo.setFollowdev(1);
            mModuleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
            mModuleInfo.setModuletype(mRmType);
            mModuleInfo.setName(mName);
            // mSelectRoom comes from onCreate; if the room lookup failed or found nothing it is
            // null, and the task ends with null like the other failure paths.
            if (mSelectRoom == null) {
                return null;
            }
            mModuleInfo.setRoomid(mSelectRoom.getRoomId());
            // A null icon path falls back by type: curtain types 18/22, lamp types 19/21,
            // otherwise the common icon.
            if (mIconPath != null) {
                mModuleInfo.setIcon(mIconPath);
            } else {
                if (mRmType == 18
                        || mRmType == 22) {

                    mModuleInfo.setIcon(BLApiUrls.Family.RM_CURTAIN());
                } else if (mRmType == 19
                        || mRmType == 21) {

                    mModuleInfo.setIcon(BLApiUrls.Family.RM_LAMP());
                } else {
                    mModuleInfo.setIcon(BLApiUrls.Family.RM_COMMON());
                }
            }

            // Binds the module to the device by its did, as the single entry in the module's
            // device list.
            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mDeviceInfo.getDid());
            mModuleInfo.getModuledev().add(moduleContent);

            moduleParam.setModuleinfo(mModuleInfo);

            // 将请求参数转换为json字符串
            String json = JSON.toJSONString(moduleParam);

            // 以获得的密钥 AES 加密请求数据
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
            // The header signature is the MD5 of the JSON body, a fixed salt string, the timestamp
            // and the user id, concatenated in that order. The same timestamp goes in the header
            // so the two can be matched.
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));

            // Session, user id and family id travel in the header, while the body carries only the
            // encrypted bytes.
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMTemplateListActivity.this);
            // When the accessor calls its success listener, a new RmModuleSaveTask with the same
            // device, name, type and icon is started on the same executor.
            httpAccessor.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                @Override
                public void success() {

                    new RmModuleSaveTask(mDeviceInfo,mName,mRmType,mIconPath).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            });

            // Posts the encrypted body to the add-module URL for this family and parses the reply
            // as CreateModuleResult; the result may be null.
            CreateModuleResult createModuleResult = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(),
                    mBlFamilyInfo.getFamilyId(),
                    baseHeadParam, loginBytes, CreateModuleResult.class);


            return createModuleResult;

        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);

            // Success needs a non-null result with error 0; any other outcome only dismisses the
            // dialog.
            if (result != null && result.getError() == 0) {
                // Raises the shared flag so room views know to refresh.
                BLSettings.MEED_REFRESH_ROOM = true;

                //更新本地家版本号
                mBlFamilyInfo.setVersion(result.getVersion());
                // Saves the updated family version through the application's family manager.
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                // Uses the module id returned by the server as the key of the local record.
                BLModuleInfo blModuleInfo = createMode(mModuleInfo, mDeviceInfo, result.getModuleid());

                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mSelectRoom);
                intent.putExtra("INTENT_MODEL", blModuleInfo);
                // Lamp and curtain types open the lamp/curtain screen, type 20 opens the custom
                // panel screen, and any other type opens the channel screen. For example, a lamp
                // created with type 19 lands on RMLampAndCurtainActivity.
                if (blModuleInfo.getType() == 18 ||
                        blModuleInfo.getType() == 22 ||
                        blModuleInfo.getType() == 19 ||
                        blModuleInfo.getType() == 21) {

                    intent.setClass(RMTemplateListActivity.this, RMLampAndCurtainActivity.class);
                } else if (blModuleInfo.getType() == 20) {
                    intent.setClass(RMTemplateListActivity.this, RmCustomActivity.class);
                } else {
                    intent.setClass(RMTemplateListActivity.this, RMStbChannelActivity.class);
                }
                startActivity(intent);
            }
            // Dismissed on both success and failure, after any next screen has been started.
            progressDialog.dismiss();
        }
    }

}
