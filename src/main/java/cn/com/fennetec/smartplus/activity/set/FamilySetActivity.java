/*
 * Settings screen for one family, chosen by the "INTENT_FAMILY_ID" extra. It shows the family
 * icon, name, room count, country/province and a control-centre module switch. Each row either
 * opens another screen or starts a background task. All three tasks follow the same request steps:
 * get a timestamp and key, turn a parameter object into JSON, AES-encrypt it, sign it with an MD5
 * header, then post it. On success a task writes the returned version or icon path into the shared
 * mBlFamilyInfo and saves it through the family manager, so the next edit sends the current
 * version.
 */
package cn.com.fennetec.smartplus.activity.set;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CountrySelectActivity;
import cn.com.fennetec.smartplus.activity.FamilyNumActivity;
import cn.com.fennetec.smartplus.activity.FamilyQrActivity;
import cn.com.fennetec.smartplus.activity.FamilyRoomListActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.authorize.AuthCenterActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.BLHttpPostFileAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.EditFamilyIconParam;
import cn.com.fennetec.smartplus.http.data.EditFamilyIconResult;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.FamilyLocation;
import cn.com.fennetec.smartplus.http.data.FamilyNumResult;
import cn.com.fennetec.smartplus.http.data.FilePostParam;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UpdateModuleflagParam;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.data.MatchCountryProvinceInfo;
import cn.com.fennetec.smartplus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.mvp.presenter.CountryContentProvider;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FamilySetActivity extends TitleActivity {


    /**
     * Request code for the image library picker; onActivityResult uploads the file path that comes
     * back under this code.
     */
    private static final int EDIT_ICON = 4;
    /**
     * Request code for CountrySelectActivity; its result replaces mMatchCountryProvinceInfo.
     */
    private static final int EDIT_COUNTRY = 5;
    /**
     * Family loaded once in onCreate and read by every handler and task. The tasks change its
     * version and icon path in place after the server accepts an edit.
     */
    private BLFamilyInfo mBlFamilyInfo;
    private Button mFamilyNumBtn;
    private Button mLocalElectricity;
    private ImageView mFamilyIconView;
    private TextView mFamilyNameView;
    private TextView mRoomCountView;
    private TextView mCountryView;
    private ImageView mModuleEnableView;
    private LinearLayout mQrLayout;
    private LinearLayout mIconLyaout;
    private LinearLayout mRoomListLayout;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    /**
     * Control-centre module for this family, reloaded on every resume. When it is null the control
     * row is hidden and a click on the switch does nothing.
     */
    private BLModuleInfo mCtrlCentreModule;
    private LinearLayout mCtrlLayout;
    private LinearLayout mFamilyAddressBtn;
    private CountryContentProvider mCountryContentProvider;
    /**
     * Country/province shown in the location row, or null, which shows the "unset" text. It is
     * filled from the stored location once country data downloads, or from the country screen's
     * result, and is handed back to that screen as its starting value.
     */
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_set_layout);
        setBackWhiteVisible();
        String familyId = this.getIntent().getStringExtra("INTENT_FAMILY_ID");
        // Every later step reads this family object without a null check, except initView's name
        // and room-count block.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mCountryContentProvider = CountryContentProvider.getInstance(this);
        // The view fields must be assigned before setListener and the init methods, because those
        // methods dereference them.
        findView();
        setListener();
        initFamilyIconView();
        initLocationView();
    }

    private void findView(){
        mFamilyNumBtn = (Button) findViewById(R.id.btn_family_num);
        mLocalElectricity = (Button) findViewById(R.id.btn_local_electricity);
        mFamilyIconView = (ImageView) findViewById(R.id.fiamily_icon_view);
        mFamilyNameView  = (TextView) findViewById(R.id.family_name_view);
        mRoomCountView  = (TextView) findViewById(R.id.room_count_view);
        mCountryView  = (TextView) findViewById(R.id.country_view);
        mModuleEnableView = (ImageView) findViewById(R.id.module_enable_view);
        mQrLayout = (LinearLayout) findViewById(R.id.family_qr_layout);
        mIconLyaout = (LinearLayout) findViewById(R.id.icon_layout);
        mRoomListLayout = (LinearLayout) findViewById(R.id.room_list_layout);
        mCtrlLayout = (LinearLayout) findViewById(R.id.ctrl_layout);
        mFamilyAddressBtn = (LinearLayout) findViewById(R.id.btn_family_address);
    }

    private void setListener(){
        //家庭图标设置
        mIconLyaout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Tells the image library which record to update: this family's id, plus the fixed
                // command, id-type and extra values that the library reads from the
                // "imagelib_update_cmd" extra. The picked image comes back through EDIT_ICON.
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(0);
                updateTypeBean.setId(mBlFamilyInfo.getFamilyId());
                updateTypeBean.setIdType(String.valueOf(0));
                updateTypeBean.setOrther(String.valueOf(10));
                Intent intent = new Intent(FamilySetActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });

        //家庭所在地
        mFamilyAddressBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.setClass(FamilySetActivity.this, CountrySelectActivity.class);
                intent.putExtra("INTENT_FAMILY_ID",mBlFamilyInfo.getFamilyId());
                // The current match, possibly still null if the stored location has not been
                // matched yet, so the country screen can start from it.
                intent.putExtra("INTENT_VALUE",mMatchCountryProvinceInfo);
                startActivityForResult(intent,EDIT_COUNTRY);
            }
        });

        //本地电价
        mLocalElectricity.setOnClickListener(new OnSingleClickListener() {
                       @Override
                        public void doOnClick(View view) {
                       Intent intent = new Intent();
                       intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                       intent.setClass(FamilySetActivity.this, LocalElectricityActivity.class);
                       startActivity(intent);
                       }
                   });

        mFamilyNumBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Runs on the application's shared executor, while the other two tasks use the
                // default execute().
                new QueryFamilyNumTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });

        mQrLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID",mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilySetActivity.this,FamilyQrActivity.class);
                startActivity(intent);
            }
        });

        mRoomListLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY_ID",mBlFamilyInfo.getFamilyId());
                intent.setClass(FamilySetActivity.this,FamilyRoomListActivity.class);
                startActivity(intent);
            }
        });

        mModuleEnableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // The module stays null when the family has no control-centre module. In that case
                // initModuleEnableView also hides this row.
                if(mCtrlCentreModule != null){
                    new EditStbChannelTask().execute(mCtrlCentreModule);
                }
            }
        });
    }

    private void initFamilyIconView() {
        // Loads the icon path asynchronously. A null bitmap or a failed load both fall back to
        // default_family_bg. This is called again after an upload succeeds, so the view picks up
        // the new path.
        mBlImageLoaderUtils.displayImage(mBlFamilyInfo.getIconPath(), mFamilyIconView,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (loadedImage != null) {
                            ((ImageView) view).setImageBitmap(loadedImage);
                        } else {
                            ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == EDIT_ICON) && resultCode ==RESULT_OK ) {
            // The image library returns a local file path under "INTENT_PHONE". The icon view only
            // changes after the upload task gets a success from the server.
            String iconPath = data.getStringExtra("INTENT_PHONE");
            new EditTaskFamilyIconTask().execute(iconPath);
        }else if((requestCode == EDIT_COUNTRY) && (resultCode == RESULT_OK)){
            // Only the local field and the label change here; no request is sent from this screen
            // for the location.
            mMatchCountryProvinceInfo = data.getParcelableExtra("INTENT_VALUE");
            refreshCountryView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so the name, room count and module switch reflect
        // changes made on the room list and other screens.
        this.initView();
    }

    private void initView(){
        setTitle(mBlFamilyInfo.getName());
        if(mBlFamilyInfo != null){
            mFamilyNameView.setText(mBlFamilyInfo.getName());
            try {
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                // The room count is the size of the room list stored for this family id. A
                // SQLException leaves the previous text in place.
                int roomCount = familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()).size();
                mRoomCountView.setText(getString(R.string.str_settings_place_number_of_room,roomCount));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        this.initModuleEnableView();
    }

    private void initLocationView(){
        // Matching waits until the provider reports its data. Only requestType 0 triggers it, and
        // only when the family has a stored location; otherwise the label keeps its layout text.
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {
            @Override
            public void onDownLoad(int requestType) {
                if(requestType == 0) {
                    FamilyLocation familyLocation = mBlFamilyInfo.getLocationObject();
                    if(familyLocation != null){
                        // Matches by the stored country and province codes. The result may be
                        // null, and refreshCountryView then shows the unset text.
                        mMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByCode(familyLocation.getCountry(),familyLocation.getProvince());
                        FamilySetActivity.this.refreshCountryView();
                    }
                }
            }
        });
    }

    /**
     * With country X and province Y the label reads "X Y". With no matched province it reads just
     * "X".
     */
    private void refreshCountryView(){
        if(mMatchCountryProvinceInfo != null){
            mCountryView.setText(mMatchCountryProvinceInfo.getCountryInfo().getCountry());
            if(mMatchCountryProvinceInfo.getProvincesInfo() != null){
                mCountryView.append(" ");
                mCountryView.append(mMatchCountryProvinceInfo.getProvincesInfo().getProvince());
            }
        }else{
            mCountryView.setText(R.string.str_settings_safety_unsetting);
        }
    }
    private void initModuleEnableView(){
        try {
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
            // Queried again on each resume, so the switch follows flag changes stored by the
            // toggle task.
            mCtrlCentreModule = moduleInfoDao.queryCtrCentreModuleInfo(mBlFamilyInfo.getFamilyId());
            if(mCtrlCentreModule == null){
                mCtrlLayout.setVisibility(View.GONE);
            }else{
                mCtrlLayout.setVisibility(View.VISIBLE);
                // A flag of 2 shows the off image; any other value, for example 0, shows the on
                // image.
                mModuleEnableView.setImageResource(mCtrlCentreModule.getFlag() == 2? R.drawable.switch_off:R.drawable.switch_on);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 授权中心
     */
    public void authCenter(View view){
        // Opens the authorization centre for this family id.
        Intent intent = new Intent();
        intent.setClass(FamilySetActivity.this, AuthCenterActivity.class);
        intent.putExtra("INTENT_FAMILY_ID",mBlFamilyInfo.getFamilyId());
        startActivity(intent);
    }

    /**
     * Toggles the control-centre module flag on the family server. It sends 0 when the current
     * flag is 2 and 2 otherwise. Local storage and the switch change only after the server replies
     * with error 0.
     */
    private class EditStbChannelTask extends AsyncTask<BLModuleInfo,Void,FamilyEditResult>{
        private BLProgressDialog progressDialog;
        /**
         * Keeps the module passed to execute() so onPostExecute can flip and save the same object.
         */
        private BLModuleInfo mInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilySetActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLModuleInfo... params) {
            mInfo = params[0];
            FamilyEditResult familyEditResult = null;
            // If the timestamp request fails or returns a non-zero error, no request is sent, null
            // is returned and onPostExecute only dismisses the dialog.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilySetActivity.this);
            if(requestTimestampResult != null && requestTimestampResult.getError() == 0){
                UpdateModuleflagParam updateModuleflagParam = new UpdateModuleflagParam();
                updateModuleflagParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                updateModuleflagParam.setModuleid(mInfo.getModuleId());
                updateModuleflagParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the locally held family version; the server's reply carries the new
                // version, which onPostExecute stores.
                updateModuleflagParam.setVersion(mBlFamilyInfo.getVersion());
                // Worked cases: a flag of 2 becomes 0, a flag of 0 becomes 2, and a flag of 1 also
                // becomes 2.
                updateModuleflagParam.setNewflag(mInfo.getFlag() == 2? 0:2);
                String content = JSON.toJSONString(updateModuleflagParam);
                // The JSON body is encrypted with the key from this same timestamp reply, so the
                // key and timestamp must come from one call.
                byte[] bContent = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(),content);
                // The header signature is the MD5 of the plain JSON, a fixed string, the timestamp
                // and the user id, concatenated in that order. It is computed over the unencrypted
                // content that was encrypted above.
                UserHeadParam editHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(),BLEncryptUtils.MD5String(content + "YOUR_APP_SIGN_KEY" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                editHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                editHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                editHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(FamilySetActivity.this);
                // Unlike the other two requests, this accessor also takes the family id next to
                // the URL.
                familyEditResult = accesser.execute(BLApiUrls.Family.EDIT_MODULE_FLAG(), mBlFamilyInfo.getFamilyId(), editHeadParam, bContent, FamilyEditResult.class);
            }
            return familyEditResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult familyEditResult) {
            super.onPostExecute(familyEditResult);
            progressDialog.dismiss();
            if(familyEditResult != null && familyEditResult.getError() == 0){
                // Stores the returned version in the shared family object and persists it, so the
                // next edit from this screen sends a version the server expects.
                mBlFamilyInfo.setVersion(familyEditResult.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),mBlFamilyInfo);
                try {
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                    // Applies the same flip that was sent, so the stored flag matches what the
                    // server accepted; the switch image then uses the new value.
                    mInfo.setFlag(mInfo.getFlag() == 2? 0:2);
                    moduleInfoDao.createOrUpdate(mInfo);
                    mModuleEnableView.setImageResource(mInfo.getFlag() == 2? R.drawable.switch_off:R.drawable.switch_on);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Opens the member screen in two steps. First it fetches the member list from the family
     * server, then it fetches the user profiles for those ids through BLLet.
     */
    class QueryFamilyNumTask extends AsyncTask<Void, Void, BLGetUserInfoResult> {
        BLProgressDialog progressDialog;
        /**
         * The member list is kept here so onPostExecute can forward it next to the profiles.
         */
        private FamilyNumResult familyNumResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilySetActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLGetUserInfoResult doInBackground(Void... params) {
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(FamilySetActivity.this);
            if(requestTimestampResult != null && requestTimestampResult.getError() == 0){
                // Reuses the icon parameter type, but fills only the user id and family id, with
                // no version.
                EditFamilyIconParam editFamilyIconParam = new EditFamilyIconParam();
                editFamilyIconParam.setUserid(AppContents.getUserInfo().getUserId());
                editFamilyIconParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                String content = JSON.toJSONString(editFamilyIconParam);
                byte[] bContent = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(),content);
                UserHeadParam editHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(),BLEncryptUtils.MD5String(content + "YOUR_APP_SIGN_KEY" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                editHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                editHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                editHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(FamilySetActivity.this);
                familyNumResult = httpPostAccessor.execute(BLApiUrls.Family.FAMILY_NUM_QUERY(), editHeadParam, bContent, FamilyNumResult.class);
                // A failed call or a null member list returns null, and no screen opens. An empty
                // member list still goes on to request profiles with an empty id list.
                if(familyNumResult != null && familyNumResult.getError() == 0 && familyNumResult.getFamilymember() != null){
                    List<String>  requserid = new ArrayList<>();
                    for(FamilyNumResult.FamilyNumInfo familyInfo :familyNumResult.getFamilymember()){
                        requserid.add(familyInfo.getUserid());
                    }
                    return BLLet.Account.getUserInfo(requserid);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On a null or failed profile result only the dialog is dismissed; the user gets no
            // message.
            if (result == null || result.getError() != 0) {
                return;
            } else {
                Intent intent = new Intent();
                intent.putExtra("INTENT_FAMILY",mBlFamilyInfo);
                ArrayList<BLGetUserInfoResult.UserInfo> infos = new ArrayList<>();
                // Copied into an ArrayList because putParcelableArrayListExtra only takes
                // ArrayList.
                infos.addAll(result.getInfo());
                intent.putParcelableArrayListExtra("INTENT_ARRAY",infos);
                // The raw member result goes along with the profiles, so FamilyNumActivity gets
                // both the member entries and their user info.
                intent.putExtra("INTENT_ACTION",familyNumResult);
                intent.setClass(FamilySetActivity.this, FamilyNumActivity.class);
                startActivity(intent);
            }
        }

    }

    /**
     * Uploads a new family icon as a file post. The encrypted JSON is the text part and the image
     * at params[0] is the picture part.
     */
    private class EditTaskFamilyIconTask extends AsyncTask<String, Void, EditFamilyIconResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilySetActivity.this, R.string.str_common_uploading);
            blProgressDialog.show();
        }

        @Override
        protected EditFamilyIconResult doInBackground(String... params) {
            EditFamilyIconResult editFamilyIconResult = null;
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(FamilySetActivity.this);
            if(requestTimestampResult != null && requestTimestampResult.getError() == 0){
                EditFamilyIconParam editFamilyIconParam = new EditFamilyIconParam();
                editFamilyIconParam.setUserid(AppContents.getUserInfo().getUserId());
                editFamilyIconParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // Includes the current family version, which the server replaces with the version
                // returned in the result.
                editFamilyIconParam.setVersion(mBlFamilyInfo.getVersion());
                String content = JSON.toJSONString(editFamilyIconParam);
                byte[] bContent = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(),content);
                // Same signature scheme as the other requests: MD5 over the plain JSON, the fixed
                // string, the timestamp and the user id.
                UserHeadParam editHeadParam = new UserHeadParam(requestTimestampResult.getTimestamp(),BLEncryptUtils.MD5String(content + "YOUR_APP_SIGN_KEY" + requestTimestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                editHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                editHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                editHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FilePostParam param = new FilePostParam();
                param.setText(bContent);
                // The path is the one returned by the image library in onActivityResult.
                param.setPicdata(new File(params[0]));
                BLHttpPostFileAccessor accessor = new BLHttpPostFileAccessor(FamilySetActivity.this);
                editFamilyIconResult = accessor.execute(BLApiUrls.Family.EDIT_FAMILY_ICON(), editHeadParam, param, EditFamilyIconResult.class);
            }
            return editFamilyIconResult;
        }

        @Override
        protected void onPostExecute(EditFamilyIconResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A failed upload leaves the old icon in both the view and storage.
            if (result == null || result.getError() != 0) {
                return;
            } else {
                // Saves the server's icon path and new version, then reloads the icon view from
                // that path.
                mBlFamilyInfo.setIconPath(result.getIconpath());
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),mBlFamilyInfo);
                initFamilyIconView();
            }
        }
    }
}
