/*
 * Lets the user register a custom set-top-box provider for a province and city passed in by
 * intent, attach up to three photos, and save. Saving runs SaveProviderTask off the UI thread: it
 * adds the provider to the family's private provider list on the server, creates a set-top-box
 * module and a linked channel module, stores both locally, and then uploads the photos and a
 * feedback report. If all of this succeeds, it opens HomePageActivity. mPicUrls is shared by the
 * photo grid and the upload step, and mBlFamilyInfo's version is updated after each module
 * creation because the next request sends it. onCreate must look up the views before setListener
 * and initView use them, and initView creates the adapter that onActivityResult refreshes.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostFileAccessor;
import cn.com.fennetec.smartplus.http.data.AddPicResult;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BaseResult;
import cn.com.fennetec.smartplus.http.data.CityInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.FeedbackParam;
import cn.com.fennetec.smartplus.http.data.FeedbackRmInfoParam;
import cn.com.fennetec.smartplus.http.data.FilePostParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.PrivateDataProviderInfo;
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfo;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.http.data.UserIdParam;
import cn.com.fennetec.smartplus.http.data.UserPrivateDateGetResult;
import cn.com.fennetec.smartplus.http.data.UserPrivateDateSetParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CustomProviderActivity extends TitleActivity {
    /**
     * Compared against resultCode in onActivityResult; 0 is the value of Activity.RESULT_CANCELED,
     * so a cancelled camera or gallery screen is ignored.
     */
    private static final int NONE = 0;
    /**
     * Request code for the camera intent, which writes its image to mTempImage.
     */
    private static final int PHOTOHRAPH = 1;// 拍照
    /**
     * Request code for the gallery pick; the result's data URI points to the chosen image.
     */
    private static final int PHOTOZOOM = 2; // 缩放

    // 家庭
    private BLFamilyInfo mBlFamilyInfo;
    // 模块名称
    private String mModuleName;
    // 当前控制的主设备
    private BLDeviceInfo mDeviceInfo;
    // 房间
    private BLRoomInfo mRoomInfo;
    // 模块名称对应 下标
    private HashMap<String, List<Integer>> mNameMap = new HashMap<String, List<Integer>>();

    /**
     * Province and city from the intent; they drive the address text, the duplicate check, the
     * private data entry and the channel module's relation info.
     */
    private ProvinceInfo mProvinceInfo;
    private CityInfo mCityInfo;
    /**
     * Providers already saved for the family, grouped by province and city; may be null when the
     * extra is absent.
     */
    private ArrayList<PrivateDataProviderInfo> mPrivateDataProviderList;

    private TextView mAddressView;
    private EditText mProviderView;
    private EditText mTypeView;
    private EditText mEmailView;
    private GridView mPhotosGridView;

    private PhotoAdapter mPhotoAdapter;
    /**
     * Paths of compressed local copies of the attached photos, in the order they were added; the
     * grid click handler stops adding at three.
     */
    private List<String> mPicUrls = new ArrayList<String>();

    /**
     * Camera output file in BLStorageUtils.CACHE_PATH; each capture overwrites it, so
     * copyPicTempPath makes a separately named copy.
     */
    private String mTempImage = "temp.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_provider_layout);
        // 标题
        setTitle(R.string.str_devices_set_top_box_mine);
        setBackWhiteVisible();
        // 家庭信息
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;

        // 模块信息
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        // 所属主设备
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // 当前家庭下的房间
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        // These casts must yield non-null values, because initView, the duplicate check and the
        // save task all dereference mProvinceInfo and mCityInfo.
        mProvinceInfo = (ProvinceInfo) getIntent().getSerializableExtra("INTENT_CROP_X");
        mCityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");
        mPrivateDataProviderList = (ArrayList<PrivateDataProviderInfo>) getIntent().getSerializableExtra(
                "INTENT_ARRAY");

        // Order matters: setListener and initView use the views found here, and initView builds
        // mPhotoAdapter.
        findView();
        setListener();
        initView();
        initName();
    }

    private void findView() {
        mAddressView = (TextView) findViewById(R.id.address_view);
        mProviderView = (EditText) findViewById(R.id.provider_view);
        mTypeView = (EditText) findViewById(R.id.type_view);
        mEmailView = (EditText) findViewById(R.id.email_view);
        mPhotosGridView = (GridView) findViewById(R.id.photos_gridview);
    }

    private void setListener() {
        mPhotosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows one extra "add" tile after the photos, at position
                // mPicUrls.size(). With 2 photos, tapping position 2 opens the chooser; with 3
                // photos, tapping position 3 does nothing. Tapping a photo tile does nothing
                // either.
                if (position == mPicUrls.size() && mPicUrls.size() < 3) {
                    selectIcon();
                }
            }
        });

        // Save button: reads the four fields and starts the save task only if checkInputCotent
        // accepts them.
        this.setRightWhitTextBtnOnClickListener(getString(R.string.str_common_save), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String email = mEmailView.getText().toString();
                String address = mAddressView.getText().toString();
                String provider = mProviderView.getText().toString();
                String type = mTypeView.getText().toString();
                if (checkInputCotent(email, provider, type)) {
                    // Argument order must match the indices read in
                    // SaveProviderTask.doInBackground: email, address, provider, type.
                    new SaveProviderTask().execute(email, address, provider, type);
                }
            }
        });
    }

    // 初始化模块名称起始下标
    private void initName() {
        // Splits each module name of the family at its last space into a base name and a trailing
        // number. For example, "Living TV 3" becomes key "Living TV" with value 3. "TV box"
        // becomes key "TV" with value 0, because "box" does not parse. "Remote" has no space, so
        // it becomes key "Remote" with value 0. Repeated keys append to the same list, so a list
        // can hold duplicate values.
        try {
            // 模块Dao
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            List<BLModuleInfo> moduleLsit = dao.queryFamilyAllModuleList(mBlFamilyInfo.getFamilyId());

            for (int i = 0; i < moduleLsit.size(); i++) {

                String name = moduleLsit.get(i).getName();
                String key = name;
                int value = 0;
                int idx = name.lastIndexOf(" ");
                if (idx != -1) {
                    key = name.substring(0, idx);
                    String temp = name.substring(idx + 1, name.length());
                    try {
                        value = Integer.parseInt(temp);
                    } catch (Exception e) {
                        value = 0;
                    }
                }

                List<Integer> lastValue = mNameMap.get(key);
                if (lastValue == null) {
                    lastValue = new ArrayList<Integer>();
                }
                lastValue.add(value);

                mNameMap.put(key, lastValue);
            }

        } catch (SQLException e1) {
            // On a database error the map keeps whatever entries were added before the failure.
            e1.printStackTrace();
        }
    }

    /**********************
     * 意见反馈图片
     **************************************/
    // 意见反馈
    private void feedback(RequestTimestampResult timestampResult, String email, String brandName, String type,
            String address) {
        // 上传照片
        List<String> urls = new ArrayList<String>();
        // Each photo is uploaded once, using the caller's timestamp key. The first failed upload
        // returns early, so no feedback report is sent. An invalid timestamp skips both the photos
        // and the report.
        if (!mPicUrls.isEmpty()) {
            for (String picPath : mPicUrls) {
                if (timestampResult != null && timestampResult.getError() == 0) {
                    // 上传照片
                    UserIdParam userIdParam = new UserIdParam();
                    // The upload body only carries the user id, AES-encrypted with the key
                    // returned with the timestamp.
                    userIdParam.setUserid(AppContents.getUserInfo().getUserId());
                    // 转json
                    String json = JSON.toJSONString(userIdParam);
                    // 登录参数加密
                    byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                    // 登录头部参数
                    UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                            BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                                    + AppContents.getUserInfo().getUserId()));
                    baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                    baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    baseHeadParam.setLanguage(BLCommonUtils.getLanguage());

                    // post数据
                    FilePostParam postParam = new FilePostParam();
                    postParam.setText(loginBytes);
                    // 文件
                    postParam.setPicdata(new File(picPath));
                    // 请求实体
                    BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(this);
                    AddPicResult addPicResult = httpAccessor.execute(BLApiUrls.Family.ADD_PIC(), baseHeadParam,
                            postParam, AddPicResult.class);
                    if (addPicResult != null && addPicResult.getError() == 0) {
                        // Server-side paths are collected in upload order and later sent as the
                        // report's picture URLs.
                        urls.add(addPicResult.getPicpath());
                    } else {
                        return;
                    }
                }
            }
        }

        if (timestampResult != null && timestampResult.getError() == 0) {
            // 上传反馈信息
            FeedbackParam feedbackParam = new FeedbackParam();
            feedbackParam.setName(AppContents.getUserInfo().getUserName());
            feedbackParam.setMail(email);
            // The phone field is filled with the user name only when that name is not an email
            // address; otherwise it is null.
            feedbackParam.setPhone(BLCommonUtils.isEmail(AppContents.getUserInfo().getUserName()) ? null : AppContents
                    .getUserInfo().getUserName());
            // 报障信息
            FeedbackRmInfoParam feedbackRmInfoParam = new FeedbackRmInfoParam();
            feedbackRmInfoParam.setBrandName(brandName);
            feedbackRmInfoParam.setBrandType(type);
            feedbackRmInfoParam.setPicUrls(urls);
            feedbackRmInfoParam.setAddress(address);
            feedbackRmInfoParam.setUserId(AppContents.getUserInfo().getUserId());
            // The fault details travel as a JSON string nested inside the outer feedback JSON.
            feedbackParam.setInfo(JSON.toJSONString(feedbackRmInfoParam));

            // 请求实体
            BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(this);
            // Sent without a header as plain JSON; the result is not checked, so a failed report
            // still counts as a successful save.
            httpAccessor.execute("http://feedback.example/feedback/report", null, JSON.toJSONString(feedbackParam),
                    BaseResult.class);
        }
    }

    /**
     * Fetches a fresh timestamp and posts a type 12 module named mModuleName, bound to the current
     * device and room. On success it bumps the family version, saves the module locally and then
     * creates the linked channel module. The channel module's outcome is ignored. Returns null if
     * the timestamp or the server call fails.
     */
    private BLModuleInfo createEmptyModule() {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);
        if (timestampResult != null && timestampResult.getError() == 0) {
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            // The server compares this version with its own; each successful create returns the
            // new version, which must be stored before the next request.
            moduleParam.setVersion(mBlFamilyInfo.getVersion());
            // 模块
            ModuleInfo mModuleInfo = new ModuleInfo();
            mModuleInfo.setFollowdev(1);
            mModuleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
            mModuleInfo.setModuletype(12);
            mModuleInfo.setName(mModuleName);
            mModuleInfo.setRoomid(mRoomInfo.getRoomId());
            // 图片
            mModuleInfo.setIcon(BLApiUrls.Family.RM_STB());
            // 设备
            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mDeviceInfo.getDid());
            mModuleInfo.getModuledev().add(moduleContent);
            moduleParam.setModuleinfo(mModuleInfo);
            // 转json
            String json = JSON.toJSONString(moduleParam);
            // 登录参数加密
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
            // 登录头部参数
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            // 请求实体
            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(this);
            CreateModuleResult result = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(),
                    mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, CreateModuleResult.class);
            if (result != null && result.getError() == 0) {
                // Flags the room view for reload after a module is added.
                BLSettings.MEED_REFRESH_ROOM = true;
                // Set before createStbChannelModule runs, so the channel request carries the
                // version just returned rather than the stale one.
                mBlFamilyInfo.setVersion(result.getVersion());
                // 更新当前家庭信息
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                BLModuleInfo info = createMode(mModuleInfo, result.getModuleid());
                // The returned boolean is dropped; the set-top-box module is returned even if the
                // channel module was not created.
                createStbChannelModule(result.getModuleid());
                return info;
            }
        }
        return null;
    }

    /**
     * Creates a type 14 module named after the TV assistant string, with the same device and room.
     * Its extend field holds a JSON ModuleRelationInfo that points at the set-top-box module id
     * and records province and city. On success it saves the module and the relation locally and
     * returns true; otherwise it returns false.
     */
    private boolean createStbChannelModule(String releationModuleId) {

        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);
        if (timestampResult != null && timestampResult.getError() == 0) {
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            moduleParam.setVersion(mBlFamilyInfo.getVersion());
            // 模块
            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setFollowdev(1);
            moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
            moduleInfo.setModuletype(14);
            moduleInfo.setName(getString(R.string.str_devices_tv_assistant));
            moduleInfo.setRoomid(mRoomInfo.getRoomId());
            // 图片
            moduleInfo.setIcon(BLApiUrls.Family.RM_CHANNEL());
            // 设备
            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mDeviceInfo.getDid());
            moduleInfo.getModuledev().add(moduleContent);

            // 保存关联关系信息
            ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
            // Links this channel module to the set-top-box module created just before.
            moduleRelationInfo.setRelationId(releationModuleId);
            moduleRelationInfo.setProvinceid(mProvinceInfo.getProvinceid());
            moduleRelationInfo.setCityid(mCityInfo.getCityid());
            // 设置自定义数据
            moduleInfo.setExtend(JSON.toJSONString(moduleRelationInfo));

            moduleParam.setModuleinfo(moduleInfo);
            // 转json
            String json = JSON.toJSONString(moduleParam);
            // 登录参数加密
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
            // 登录头部参数
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                            + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            // 请求实体
            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(this);

            CreateModuleResult result = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(),
                    mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, CreateModuleResult.class);
            if (result != null && result.getError() == 0) {
                BLSettings.MEED_REFRESH_ROOM = true;
                mBlFamilyInfo.setVersion(result.getVersion());
                // 更新当前家庭信息
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                // Saved under the channel module's own id; the relation row below is keyed by that
                // same id.
                createMode(moduleInfo, result.getModuleid());
                // 保存信息
                createChannelModeRelation(moduleRelationInfo, result.getModuleid());

                return true;
            }
        }
        return false;
    }

    /**
     * Fills in the module id, then inserts or replaces the relation row; a database error is only
     * logged.
     */
    private void createChannelModeRelation(ModuleRelationInfo rmChannelInfo, String moduleId) {

        try {
            ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
            rmChannelInfo.setModuleId(moduleId);
            dao.createOrUpdate(rmChannelInfo);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the server-side fields into a local BLModuleInfo and inserts or updates it. The
     * device id comes from mDeviceInfo, not from the module's device list. Exceptions are only
     * logged, so the object is returned even when the database write failed.
     */
    private BLModuleInfo createMode(ModuleInfo moduleInfo, String moduleId) {
        // 创建模块信息
        final BLModuleInfo blModuleInfo = new BLModuleInfo();
        try {
            blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            blModuleInfo.setDid(mDeviceInfo.getDid());
            blModuleInfo.setModuleId(moduleId);
            blModuleInfo.setName(moduleInfo.getName());
            blModuleInfo.setRoomId(moduleInfo.getRoomid());
            blModuleInfo.setType(moduleInfo.getModuletype());
            blModuleInfo.setFollowDev(moduleInfo.getFollowdev());
            // 设置默认ICON
            blModuleInfo.setIconPath(moduleInfo.getIcon());
            // 模块Dao
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(blModuleInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blModuleInfo;
    }

    /**
     * Checks the fields in a fixed order and toasts the first problem found. TextUtils.isEmpty
     * does not trim, so a field holding only spaces passes the empty checks.
     */
    private boolean checkInputCotent(String email, String provier, String type) {

        if (TextUtils.isEmpty(email)) {
            BLCommonUtils.toastShow(this, R.string.str_account_signup_email);
            return false;
        }

        if (!BLCommonUtils.isEmail(email)) {
            BLCommonUtils.toastShow(this, R.string.str_account_err_incalid_email);
            return false;
        }

        if (TextUtils.isEmpty(provier)) {
            BLCommonUtils.toastShow(this, R.string.str_devices_set_top_box_enter);
            return false;
        }

        if (TextUtils.isEmpty(type)) {
            BLCommonUtils.toastShow(this, R.string.str_devices_enter_type);
            return false;
        }

        // 判断是否有重复
        if (mPrivateDataProviderList != null) {
            for (PrivateDataProviderInfo providerInfo : mPrivateDataProviderList) {
                // 找到对应的省市
                if (providerInfo.getProvinceInfoId() == mProvinceInfo.getProvinceid()
                        && providerInfo.getCityInfoId() == mCityInfo.getCityid()) {
                    for (RmStbProviderInfo stbProviderInfo : providerInfo.getProviderList()) {
                        if (stbProviderInfo.getProvider().equals(provier)) {
                            BLCommonUtils.toastShow(this, R.string.str_devices_set_top_box_repeat);
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    private void selectIcon() {

        // Index 0 (take photo) and index 1 (choose from photos) must stay in step with the switch
        // cases below.
        final String[] items = new String[] { getString(R.string.str_common_take_photo),
                getString(R.string.str_common_choose_from_photos) };

        BLListAlert.showAlert(this, null, items, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                case 0:
                    initCamera(); // 拍照
                    break;
                case 1:
                    startToImage(); // 从图库中选取
                    break;
                default:
                    break;
                }
            }
        });

    }

    /************************************************************* 获取图片 **************************************************************/
    // 初始化相机
    private void initCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // The camera writes the full-size image straight into the temp file through EXTRA_OUTPUT.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(BLStorageUtils.CACHE_PATH, mTempImage)));
        startActivityForResult(intent, PHOTOHRAPH);
    }

    private void startToImage() {

        // Picks from external image storage; the chosen image comes back as a content URI in the
        // result data.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTOZOOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == NONE) {
            return;
        }
        // 拍照
        String filePth = null;
        // The camera branch reads the temp file and does not need data, which can be null when
        // EXTRA_OUTPUT is used, so it runs before the null check.
        if (requestCode == PHOTOHRAPH) {
            /** 获取图片 **/
            filePth = copyPicTempPath(BLStorageUtils.CACHE_PATH + File.separator + mTempImage);
            if (filePth != null) {
                mPicUrls.add(filePth);
                mPhotoAdapter.notifyDataSetChanged();
            }
        }
        // 读取相册缩放图片
        if (data == null) {
            return;
        }

        if (requestCode == PHOTOZOOM) {
            // getPhotoPath turns the content URI into a file path before the image is copied and
            // compressed.
            filePth = copyPicTempPath(BLCommonUtils.getPhotoPath(this, data.getData()));
            if (filePth != null) {
                mPicUrls.add(filePth);
                mPhotoAdapter.notifyDataSetChanged();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes the source scaled to two thirds of BLSettings.P_WIDTH and P_HEIGHT; for example,
     * 1080 x 1920 gives 720 x 1280, since the multiply happens before the integer divide. The
     * result is saved as JPEG at quality 50 in the cache under a name based on the current time in
     * milliseconds. Returns that path, or null when anything throws, so callers add nothing on
     * failure.
     */
    private String copyPicTempPath(String src) {
        String destPath = null;

        try {
            String fileName = System.currentTimeMillis() + ".png";
            Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(src), BLSettings.P_WIDTH * 2 / 3,
                    BLSettings.P_HEIGHT * 2 / 3);
            BLFileUtils.saveBitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, 50, BLStorageUtils.CACHE_PATH, fileName);
            destPath = BLStorageUtils.CACHE_PATH + File.separator + fileName;
        } catch (Exception e) {
        }

        return destPath;
    }

    private void initView() {
        // This text is later sent as the address field of the feedback report.
        mAddressView.setText(mProvinceInfo.getProvince() + "   " + mCityInfo.getCity());
        mPhotoAdapter = new PhotoAdapter();
        mPhotosGridView.setAdapter(mPhotoAdapter);

        // Prefills the email only when the account name is itself an email address.
        if (BLCommonUtils.isEmail(AppContents.getUserInfo().getUserName())) {
            mEmailView.setText(AppContents.getUserInfo().getUserName());
        }
    }

    /**
     * Grid adapter over mPicUrls plus one trailing "add" tile; callers must call
     * notifyDataSetChanged after changing the list.
     */
    private class PhotoAdapter extends BaseAdapter {

        /**
         * Controls whether photo tiles show their delete badge; the add tile always hides it.
         */
        private boolean inDelete = false;
        private BLImageLoaderUtils imageLoaderUtils;

        public PhotoAdapter() {
            imageLoaderUtils = BLImageLoaderUtils.getInstence(CustomProviderActivity.this);
        }

        @Override
        public int getCount() {
            // The extra item is the add tile, so an empty list still shows one tile.
            return mPicUrls.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Inflates the tile layout once and caches its two image views in the tag, so recycled
            // views skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.feed_back_photo_item_layout, null);
                viewHolder.photoView = (ImageView) convertView.findViewById(R.id.photo_view);
                viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.btn_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The last position is the add tile; recycled views must reset both views here, or
            // they would show a previous photo.
            if (position == mPicUrls.size()) {
                viewHolder.deleteView.setVisibility(View.GONE);
                viewHolder.photoView.setImageResource(R.drawable.take_photo);
            } else {
                if (inDelete) {
                    viewHolder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteView.setVisibility(View.GONE);
                }
                // Loads the photo synchronously from its local path on each bind.
                viewHolder.photoView.setImageBitmap(imageLoaderUtils.loadImageSync(mPicUrls.get(position)));
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView photoView;
            ImageView deleteView;
        }
    }

    /**
     * Background save. It returns the private data result only when that upload and the module
     * creation both succeed, and null otherwise. moduleInfo carries the created module to
     * onPostExecute.
     */
    private class SaveProviderTask extends AsyncTask<String, Void, BaseResult> {

        BLProgressDialog progressDialog;
        BLModuleInfo moduleInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(CustomProviderActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(String... params) {

            String email = params[0];
            String address = params[1];
            String provider = params[2];
            String type = params[3];

            // Shallow copy: the list is new, but its entries are the same objects as in
            // mPrivateDataProviderList, so adding to an existing entry's provider list changes the
            // activity's data too.
            ArrayList<PrivateDataProviderInfo> privateDataProviderList = new ArrayList<PrivateDataProviderInfo>();
            if (mPrivateDataProviderList != null) {
                privateDataProviderList.addAll(mPrivateDataProviderList);
            }
            // 找出当前省市信息
            PrivateDataProviderInfo curProviderInfo = null;
            for (PrivateDataProviderInfo providerInfo : privateDataProviderList) {
                // 找到对应的省市
                if (providerInfo.getProvinceInfoId() == mProvinceInfo.getProvinceid()
                        && providerInfo.getCityInfoId() == mCityInfo.getCityid()) {
                    curProviderInfo = providerInfo;
                    break;
                }
            }

            // No entry exists yet for this province and city, so one is built and added only to
            // the copy.
            if (curProviderInfo == null) {
                curProviderInfo = new PrivateDataProviderInfo();
                curProviderInfo.setCityInfo(mCityInfo.getCity());
                curProviderInfo.setCityInfoId(mCityInfo.getCityid());
                curProviderInfo.setProvinceInfo(mProvinceInfo.getProvince());
                curProviderInfo.setProvinceInfoId(mProvinceInfo.getProvinceid());
                privateDataProviderList.add(curProviderInfo);
            }

            // 添加运营商
            RmStbProviderInfo rmStbProviderInfo = new RmStbProviderInfo();
            rmStbProviderInfo.setProvider(provider);
            // The whole list, including the new provider, is uploaded below.
            curProviderInfo.getProviderList().add(rmStbProviderInfo);

            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(CustomProviderActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {

                UserPrivateDateSetParam getParam = new UserPrivateDateSetParam();
                getParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                getParam.setKey("PRI_DATA_KEY_PROVIDER");
                // Stores the full provider list under the fixed private data key, replacing the
                // previous value on the server.
                getParam.setData(JSON.toJSONString(privateDataProviderList));
                // 转json
                String json = JSON.toJSONString(getParam);
                // 参数加密
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                // 登录头部参数
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                // 请求实体
                BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(CustomProviderActivity.this);
                // This call sends the encrypted body with the signed header; the result type only
                // needs an error code here.
                UserPrivateDateGetResult result = httpAccessor.execute(BLApiUrls.Family.SET_USER_PRIVATE_DAT(),
                        baseHeadParam, loginBytes, UserPrivateDateGetResult.class);

                // The private data stays saved on the server even if the module creation below
                // fails and the method falls through to return null.
                if (result != null && result.getError() == 0) {
                    // 创建模块
                    moduleInfo = createEmptyModule();
                    if (moduleInfo != null) {
                        // 上传意见反馈
                        feedback(timestampResult, email, provider, type, address);
                        return result;
                    }
                }
            }

            // On any failure the provider is taken back out of the entry. This undoes the change
            // made to the shared object, while a newly created entry only ever lived in the copy.
            curProviderInfo.getProviderList().remove(rmStbProviderInfo);
            return null;
        }

        @Override
        protected void onPostExecute(BaseResult baseResult) {
            super.onPostExecute(baseResult);

            // Dismissed on both success and failure; on failure the user simply stays on this
            // screen.
            progressDialog.dismiss();

            // 保存成功后跳转
            if (baseResult != null && baseResult.getError() == 0 && moduleInfo != null) {
                // 跳到主页
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_MODEL", moduleInfo);
                intent.putExtra("INTENT_CLASS", RMStbActivity.class.getName());
                // Opens the home page with the room, the new module and RMStbActivity's class name
                // as extras, then closes this screen with back().
                intent.setClass(CustomProviderActivity.this, HomePageActivity.class);
                startActivity(intent);
                back();
            }
        }
    }
}
