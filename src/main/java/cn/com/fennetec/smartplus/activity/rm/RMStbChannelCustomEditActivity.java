/*
 * Lets the user enter a custom set-top-box channel with a name, a number and an optional icon,
 * then saves it to the family's module on the server and in the local database. onCreate reads the
 * button, module, relation, region and provider from intent extras. The region and provider labels
 * come from those extras, or from QueryAddressTask, which looks them up by id. Saving checks both
 * fields, then SaveCustomBtnTask rebuilds the module's whole button list with this channel in it,
 * encrypts and signs the edit request, and posts it. After the server accepts it, the task reports
 * the channel to a feedback endpoint, stores the new family version, writes the button locally and
 * returns to RMStbChannelActivity.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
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
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.BLHttpPostFileAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.FeedbackParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.QueryRmAreaInfoResult;
import cn.com.fennetec.smartplus.http.data.QueryRmCityInfoResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.RmCityInfo;
import cn.com.fennetec.smartplus.http.data.RmCustomChannelUploadInfo;
import cn.com.fennetec.smartplus.http.data.RmQueryProviderInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class RMStbChannelCustomEditActivity extends TitleActivity {
    /**
     * 页面参数列表
     */
    private InputTextView mChannelNameView;
    /**
     * Limited to digits in initView; its text is stored as the button's extend value.
     */
    private InputTextView mChannelNumView;
    // 图标
    private RelativeLayout mIconLayout;
    /**
     * Holds the icon preview and is hidden by findView while no icon path is set.
     */
    private LinearLayout mIconContent;
    /**
     * 图片展示区
     */
    private ImageView mIconImage;
    /**
     * 启动图标编辑activity,定义常量
     */
    private static final int EDIT_ICON = 4;

    // 区域&&运营商
    private TextView mAddressView;
    /**
     * Both views show a fixed label followed by values, filled only by initAddressView.
     */
    private TextView mProviderView;

    // 地址和运营商编辑列表
    private RmQueryProviderInfoResult.ProviderInfo mProviderInfo;
    /**
     * Taken from intent extras or replaced by QueryAddressTask results; initAddressView reads both
     * without null checks, so it is only called once both are set.
     */
    private RmCityInfo mRmCityInfo;

    /**
     * Supplies the province, city and provider ids that QueryAddressTask looks up, and is sent as
     * the module's extend JSON on save; when null the lookup does nothing.
     */
    private ModuleRelationInfo mModuleRelationInfo;
    /**
     * 按键数据
     */
    private BLRmButtonInfo mBtnInfo;
    // 设备数据
    private BLModuleInfo mModuleInfo;

    /**
     * Written on the UI thread in onActivityResult and read by contentStr on SaveCustomBtnTask's
     * background thread; null means no new icon was picked.
     */
    private volatile String mIconPath;

    private BLImageLoaderUtils mBlImageLoaderUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rm_stb_channel_custom_edit_layout);
        setTitle(R.string.str_devices_add_tv_station);
        setBackWhiteVisible();
        // A null button extra means a new channel; contentStr then creates the button object.
        mBtnInfo = (BLRmButtonInfo) getIntent().getSerializableExtra(
                "INTENT_BTN");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
                "INTENT_MODULE");

        mModuleRelationInfo = (ModuleRelationInfo) getIntent()
                .getSerializableExtra("INTENT_OBJECT");
        mRmCityInfo = (RmCityInfo) getIntent().getSerializableExtra(
                "INTENT_ADDRESS");
        mProviderInfo = (RmQueryProviderInfoResult.ProviderInfo) getIntent()
                .getSerializableExtra("INTENT_CAT");
        // Cleared before findView, which decides the icon area's visibility from this value.
        mIconPath = null;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // Views must be found before setListener and initView use them.
        findView();
        setListener();
        initView();
    }

    /**
     * 获取控件
     */
    private void findView() {
        mChannelNameView = (InputTextView) findViewById(R.id.tv_name_view);
        mChannelNumView = (InputTextView) findViewById(R.id.tv_num_view);

        mAddressView = (TextView) findViewById(R.id.address_view);
        mProviderView = (TextView) findViewById(R.id.provider_view);

        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        // findView is called only from onCreate after the path is cleared, so the icon content
        // starts hidden.
        if (mIconPath == null) {
            mIconContent.setVisibility(View.GONE);
        } else {
            mIconContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 添加监听器
     */
    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, getResources()
                        .getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        String name = mChannelNameView.getTextString();
                        String num = mChannelNumView.getTextString();
                        // Nothing runs if either field is empty; checkInputMsg has already shown
                        // the toast.
                        if (!checkInputMsg(name, num)) {
                            return;
                        }
                        // The name and number are passed in this order and read back as params[0]
                        // and params[1] in doInBackground.
                        new SaveCustomBtnTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new String[]{
                                name, num
                        });
                    }
                });
        mIconLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The update command, id type and module id are passed to the image library as
                // they stand; the id is left unset when there is no module.
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(2);
                if (mModuleInfo != null) {
                    updateTypeBean.setId(mModuleInfo.getModuleId());
                }
                updateTypeBean.setIdType(String.valueOf(2));
                Intent intent = new Intent(RMStbChannelCustomEditActivity.this,
                        ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                // The picked icon comes back through onActivityResult under EDIT_ICON.
                startActivityForResult(intent, EDIT_ICON);
            }
        });
    }

    /**
     * 初始化页面
     */
    private void initView() {
        mChannelNameView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));
        mChannelNumView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));
        mChannelNumView.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        // When editing an existing button, the fields are filled from it; extend holds the channel
        // number, as contentStr writes it.
        if (mBtnInfo != null) {
            mChannelNameView.setText(mBtnInfo.getName());
            mChannelNumView.setText(mBtnInfo.getExtend());
        }

        // Labels are shown at once only when both extras arrived; otherwise they wait for
        // QueryAddressTask's onPostExecute.
        if (mRmCityInfo != null && mProviderInfo != null) {
            initAddressView();
        } else {
            new QueryAddressTask().execute();
        }

        if (mIconPath != null) {
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
        }
    }

    private void initAddressView() {
        // Province and city are joined without a separator, so label L, province P and city C give
        // "LPC".
        mAddressView.setText(getString(R.string.str_devices_set_top_box_area) + mRmCityInfo.getProvince()
                + mRmCityInfo.getCity());
        mProviderView.setText(getString(R.string.str_devices_set_top_box_operator) + mProviderInfo.getProvider());
    }

    /**
     * 检查输入内容是否规范
     */
    private boolean checkInputMsg(String channelName, String channelNum) {
        // The name is checked first, so at most one toast shows per save attempt.
        if (TextUtils.isEmpty(channelName)) {
            BLCommonUtils.toastShow(this,
                    R.string.str_devices_enter_tv_station_name);
            return false;
        }
        if (TextUtils.isEmpty(channelNum)) {
            BLCommonUtils.toastShow(this,
                    R.string.str_devices_enter_tv_station);
            return false;
        }
        return true;
    }

    /**
     * Builds the module's full button list as JSON: every stored button of the module except this
     * button's id, plus the updated button appended at the end. It changes mBtnInfo in place, and
     * createOrUpdateBtn later saves that same object. It returns null if the database query fails
     * and reads mModuleInfo without a null check.
     */
    private String contentStr(String channelName, String channelNum) {
        String contentStr = null;
        try {
            if (mBtnInfo == null) {
                mBtnInfo = new BLRmButtonInfo();
            }
            mBtnInfo.setName(channelName);
            mBtnInfo.setExtend(channelNum);
            // Without a newly picked icon, the button keeps whatever background it already had.
            if (mIconPath != null) {
                mBtnInfo.setBackgroud(mIconPath);
            }
            mBtnInfo.setModuleId(mModuleInfo.getModuleId());
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            // Leaving out the current id stops the edited copy from appearing twice; for stored
            // buttons 1, 2 and 3 with button 2 being edited, the list becomes [1, 3, edited 2].
            List<BLRmButtonInfo> list = buttonInfoDao.queryBtnlistExBtn(mModuleInfo.getModuleId(), mBtnInfo.getButtonId());
            list.add(mBtnInfo);
            contentStr = JSON.toJSONString(list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contentStr;
    }

    /**
     * Called on SaveCustomBtnTask's background thread, only after the module edit succeeded. It
     * gets a timestamp only as a gate and does not use its key or signature. The post's result is
     * not checked.
     */
    private void uploadCustomChannel(String channelName, String channelNum) {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMStbChannelCustomEditActivity.this);
        if (timestampResult == null || timestampResult.getError() != 0) {
            return;
        }
        FeedbackParam feedbackParam = new FeedbackParam();
        feedbackParam.setName(AppContents.getUserInfo().getUserName());
        // When the user name looks like an email it fills mail and phone stays null; otherwise it
        // fills phone. Exactly one of the two is set.
        feedbackParam.setMail(BLCommonUtils.isEmail(AppContents.getUserInfo()
                .getUserName()) ? AppContents.getUserInfo().getUserName()
                : null);
        feedbackParam
                .setPhone(BLCommonUtils.isEmail(AppContents.getUserInfo()
                        .getUserName()) ? null : AppContents.getUserInfo()
                        .getUserName());
        RmCustomChannelUploadInfo feedbackRmInfoParam = new RmCustomChannelUploadInfo();
        feedbackRmInfoParam.setChannelName(channelName);
        feedbackRmInfoParam.setChannelSerialnum(channelNum);
        // Needs mRmCityInfo and mProviderInfo to be set, either from the intent or from
        // QueryAddressTask; without them nothing is reported.
        if (mRmCityInfo == null || mProviderInfo == null) {
            return;
        }
        feedbackRmInfoParam.setCity(mRmCityInfo.getCity());
        feedbackRmInfoParam.setProvince(mRmCityInfo.getProvince());
        feedbackRmInfoParam.setProvider(mProviderInfo.getProvider());
        feedbackRmInfoParam.setUserId(AppContents.getUserInfo().getUserId());
        // The channel details are sent as a JSON string nested inside the feedback JSON.
        feedbackParam.setInfo(JSON.toJSONString(feedbackRmInfoParam));

        BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(
                RMStbChannelCustomEditActivity.this);
        httpAccessor.execute("https://feedback.example/feedback/report", null,
                JSON.toJSONString(feedbackParam), BaseResult.class);
    }

    /**
     * Saves the channel in three steps: a signed module edit on a background thread, the feedback
     * report, then the version update, local save and navigation on the UI thread.
     */
    private class SaveCustomBtnTask extends
            AsyncTask<String, Void, FamilyEditResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before doInBackground starts and is dismissed
            // in onPostExecute.
            progressDialog = BLProgressDialog.createDialog(
                    RMStbChannelCustomEditActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            FamilyEditResult result = null;
            String channelName = params[0];
            String channelNum = params[1];
            // The timestamp result supplies the AES key and the timestamp for the signature; if it
            // fails, result stays null and onPostExecute only dismisses the dialog.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMStbChannelCustomEditActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                /**
                 * 生成参数
                 */
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                // The version comes from the static family info on HomePageActivity; onPostExecute
                // stores the version the server returns, so later edits send the current one.
                moduleParam.setVersion(HomePageActivity.mBlFamilyInfo
                        .getVersion());
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());
                moduleInfo.setExtend(mModuleRelationInfo != null ? JSON.toJSONString(mModuleRelationInfo) : null);
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mModuleInfo.getDid());
                // contentStr also updates mBtnInfo here, and it may return null if the database
                // query failed.
                moduleContent.setContent(contentStr(channelName, channelNum));
                moduleInfo.getModuledev().add(moduleContent);
                moduleParam.setModuleinfo(moduleInfo);

                String json = JSON.toJSONString(moduleParam);
                // The body is AES-encrypted with the timestamp's key. The header signature is the
                // MD5 of the plain JSON, a fixed string, the timestamp and the user id.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMStbChannelCustomEditActivity.this);
                result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, FamilyEditResult.class);
                // The report runs synchronously on this same thread, so onPostExecute waits until
                // it finishes.
                if (result!=null && result.getError() == 0) {
                    uploadCustomChannel(channelName, channelNum);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // UI work and navigation are skipped once the activity is finishing.
            if (!RMStbChannelCustomEditActivity.this.isFinishing()) {
                progressDialog.dismiss();
                if (result != null && result.getError() == 0) {
                    // The family version is updated in memory first and then saved through the
                    // family manager.
                    HomePageActivity.mBlFamilyInfo.setVersion(result
                            .getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(
                            RMStbChannelCustomEditActivity.this.getHelper(),
                            HomePageActivity.mBlFamilyInfo);
                    // The local button row is written only after the server accepted the edit.
                    createOrUpdateBtn();
                    Intent intent = new Intent();
                    // These flags bring an existing RMStbChannelActivity to the front and clear
                    // the activities above it, instead of starting a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setClass(RMStbChannelCustomEditActivity.this,
                            RMStbChannelActivity.class);
                    startActivity(intent);
                    back();
                }
            }
        }

        /**
         * A database failure is only printed, so the user still returns to the channel list even
         * if the local write failed.
         */
        private void createOrUpdateBtn() {
            try {
                BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(RMStbChannelCustomEditActivity.this.getHelper());
                buttonInfoDao.createOrUpdate(mBtnInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_ICON) {
            if (resultCode == RESULT_OK) {
                // If the result has no "INTENT_PHONE" extra, the earlier path is kept.
                mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath
                        : data.getStringExtra("INTENT_PHONE");
                if (mIconPath != null) {
                    mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
                }
            }
        }
    }

    /**
     * Turns the relation's province, city and provider ids into names with three cloud requests:
     * two area lookups, then one provider lookup. The results land in fields that onPostExecute
     * reads on the UI thread.
     */
    private class QueryAddressTask extends AsyncTask<Void, Void, Void> {

        private QueryRmCityInfoResult cityInfoResult;
        private RmQueryProviderInfoResult providerInfoResult;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mModuleRelationInfo != null) {
                    BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(RMStbChannelCustomEditActivity.this);
                    UserHeadParam baseHeadParam = new UserHeadParam();
                    baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                    baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
                    baseHeadParam.setLicenseid(BLLet.getLicenseId());

                    // The timestamp is in seconds.
                    baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                    JSONObject provinceBodyObj = new JSONObject();
                    provinceBodyObj.put("locateid", mModuleRelationInfo.getProvinceid());
                    String proviceBodyStr = provinceBodyObj.toString();
                    // The signature covers the URL without its query string: the regex removes "?"
                    // and everything after it, so "…/area?a=1" becomes "…/area". It is recomputed
                    // before each request.
                    baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID().replaceAll("\\?.+", ""), null);
                    QueryRmAreaInfoResult provinceInfoResultTmp = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID(), baseHeadParam, proviceBodyStr, QueryRmAreaInfoResult.class);

                    JSONObject cityBodyObj = new JSONObject();
                    cityBodyObj.put("locateid", mModuleRelationInfo.getCityid());
                    String cityBodyStr = cityBodyObj.toString();
                    baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID().replaceAll("\\?.+", ""), null);
                    QueryRmAreaInfoResult cityInfoResultTmp = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID(), baseHeadParam, cityBodyStr, QueryRmAreaInfoResult.class);
                    cityInfoResult = new QueryRmCityInfoResult();
                    // The province error wins when it is nonzero, otherwise the city error is
                    // used; province 0 and city 5 give 5. The message follows the same choice.
                    cityInfoResult.setError(provinceInfoResultTmp.getError() != 0 ? provinceInfoResultTmp.getError() : cityInfoResultTmp.getError());
                    cityInfoResult.setMsg(provinceInfoResultTmp.getError() != 0 ? provinceInfoResultTmp.getMsg() : cityInfoResultTmp.getMsg());
                    // Names are read only when both lookups succeeded; otherwise data stays unset
                    // and onPostExecute leaves the labels alone.
                    if (cityInfoResult.getError() == 0) {
                        RmCityInfo rmCityInfo = new RmCityInfo();
                        rmCityInfo.setProvince(provinceInfoResultTmp.getRespbody().getName());
                        rmCityInfo.setCity(cityInfoResultTmp.getRespbody().getName());
                        cityInfoResult.setData(rmCityInfo);
                    }
                    JSONObject providerBodyObj = new JSONObject();
                    providerBodyObj.put("providerid", mModuleRelationInfo.getProviderid());
                    String providerBodyStr = providerBodyObj.toString();
                    baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVIDER_BY_ID().replaceAll("\\?.+", ""), null);
                    providerInfoResult = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVIDER_BY_ID(), baseHeadParam, providerBodyStr, RmQueryProviderInfoResult.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Both results must have no error and carry data; if either fails, the labels stay
            // empty and the fields keep their earlier values.
            if (providerInfoResult != null && providerInfoResult.getError() == 0 && providerInfoResult.getData() != null
                    && cityInfoResult != null && cityInfoResult.getError() == 0 && cityInfoResult.getData() != null) {
                if (!RMStbChannelCustomEditActivity.this.isFinishing()) {
                    mRmCityInfo = cityInfoResult.getData();
                    mProviderInfo = providerInfoResult.getData();
                    initAddressView();
                }
            }
        }
    }
}
