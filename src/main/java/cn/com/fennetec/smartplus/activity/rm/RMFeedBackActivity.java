/*
 * Collects a remote-control feedback form (email, brand, model, question and up to three photos)
 * and sends it from a background task. For module types 11, 12 and 20 it then creates an empty
 * module on the server and in the local database, and returns to HomePageActivity. onCreate reads
 * the brand, device, room, module name and type, and province and city from the intent, and takes
 * the current family from HomePageActivity.mBlFamilyInfo; the form, the upload task and the module
 * helpers all share these fields. Photos from the camera or gallery are recompressed into the
 * cache directory, and their paths in mPicUrls drive the grid adapter. FeedbackTask uploads the
 * photos, posts the report and creates the module, in that order; for type 12 it also tries to add
 * a channel module linked to the first one.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.fennetec.smartplus.EControlApplication;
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
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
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
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfo;
import cn.com.fennetec.smartplus.http.data.RmTvChannelResponse;
import cn.com.fennetec.smartplus.http.data.RmTvChannelResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.http.data.UserIdParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RMFeedBackActivity extends TitleActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: PHOTOHRAPH
     * for the camera, PHOTOZOOM for the gallery.
     */
    private static final int NONE = 0;
    private static final int PHOTOHRAPH = 1;// 拍照
    private static final int PHOTOZOOM = 2; // 相册

    private EditText mEmailView;
    private EditText mTypeView;
    private EditText mMoreView;
    private GridView mPhotosGridView;
    private PhotoAdapter mPhotoAdapter;
    /**
     * Cache paths of recompressed photos, in the order they were added. The adapter shows one tile
     * per entry plus a trailing add tile, and the grid click handler stops adding at three.
     */
    private List<String> mPicUrls = new ArrayList<String>();
    /**
     * File name inside BLStorageUtils.CACHE_PATH that the camera writes its image to.
     * onActivityResult reads it back from the same path, so both places must use this field.
     */
    private String mTempImage = "temp.png";// 暂时图片名字，随便写就可以
    private BLDeviceInfo mDeviceInfo;
    private String mBrandName;
    private CityInfo mCityInfo;
    private ProvinceInfo mProvinceInfo;
    private TextView mAddressView;
    private LinearLayout mTopboxLayout;
    private TextView mTopboxView;
    private LinearLayout mFeedbackLayout;
    private TextView mFeedbackSuccessView;
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * Name and type of the module to create after a successful report. The type is -1 when the
     * intent has no INTENT_TYPE; that value takes the plain brand layout and skips module
     * creation.
     */
    private String mModuleName;
    private int mModuleType;
    private BLRoomInfo mRoomInfo;
    private RmStbProviderInfo mBrandInfo;
    private TextView mBrandView;
    private LinearLayout mBrandLayout;

    /**
     * Maps a module-name prefix to the numeric suffixes seen for it in this family, filled by
     * initName; for example, names "TV" and "TV 2" give key "TV" with [0, 2].
     */
    private HashMap<String, List<Integer>> mNameMap = new HashMap<String, List<Integer>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_feedback_layout);

        setTitle(R.string.str_devices_self_learn);

        setBackWhiteVisible();

        // All extras are read once here. Province, city and provider info are dereferenced only on
        // the type-12 paths (initView, createStbChannelModule, queryChanelList), so other types
        // can omit them.
        mBrandName = getIntent().getStringExtra("INTENT_DATA");
        mBrandInfo = (RmStbProviderInfo) getIntent().getSerializableExtra("INTENT_CAT");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mModuleType = getIntent().getIntExtra("INTENT_TYPE", -1);
        mProvinceInfo = (ProvinceInfo) getIntent().getSerializableExtra("INTENT_CROP_X");
        mCityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");
        // The family comes from HomePageActivity's static field rather than the intent.
        // createEmptyModule updates its version in place, so the new version is seen through that
        // shared object.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;

        // findView must run before setListener and initView, which use the views it looks up.
        findView();

        setListener();
        initView();
        initName();
    }

    private void findView() {
        mFeedbackSuccessView = (TextView) findViewById(R.id.feedback_success_view);
        mBrandView = (TextView) findViewById(R.id.brand_view);
        mAddressView = (TextView) findViewById(R.id.address_view);
        mTopboxView = (TextView) findViewById(R.id.top_box_brand_view);
        mEmailView = (EditText) findViewById(R.id.email_view);
        mTypeView = (EditText) findViewById(R.id.type_view);
        mMoreView = (EditText) findViewById(R.id.more_view);
        mPhotosGridView = (GridView) findViewById(R.id.photos_gridview);
        mFeedbackLayout = (LinearLayout) findViewById(R.id.feedback_layout);
        mTopboxLayout = (LinearLayout) findViewById(R.id.topbox_layout);
        mBrandLayout = (LinearLayout) findViewById(R.id.brand_layout);
    }

    private void setListener() {

        mPhotosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A position equal to mPicUrls.size() is PhotoAdapter's trailing add tile, and
                // taps on photo tiles do nothing. Once three photos are held, tapping the add tile
                // (position 3, size 3) no longer opens the picker.
                if (position == mPicUrls.size() && mPicUrls.size() < 3) {
                    selectIcon();
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_submit, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String email = mEmailView.getText().toString();
                String brand;
                // Type 12 shows the set-top-box layout, so the brand is read from mTopboxView;
                // every other type uses mBrandView, matching the visibility set in initView.
                if (mModuleType == 12) {
                    brand = mTopboxView.getText().toString();
                } else {
                    brand = mBrandView.getText().toString();
                }
                String brandType = mTypeView.getText().toString();
                String qusetion = mMoreView.getText().toString();
                // The address is filled only in the type-12 branch of initView, and it is never
                // validated.
                String address = mAddressView.getText().toString();

                // The question is passed but not checked. The five values reach doInBackground as
                // params[0] to params[4] in exactly this order, so reordering them here breaks the
                // mapping there.
                if (checkInputMessage(email, brand, brandType, qusetion)) {
                    new FeedbackTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, email, brand, brandType, qusetion, address);
                }
            }
        });

    }

    /**
     * Splits each module name of the family at its last space. The prefix becomes the key, and the
     * suffix becomes the count when it parses as an int, otherwise 0. Examples: "Bedroom TV 3"
     * gives key "Bedroom TV" with 3, "TV abc" gives "TV" with 0, and "TV" gives "TV" with 0.
     * Duplicate names add repeated counts to the same list, and a database error is only logged.
     */
    private void initName() {
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            List<BLModuleInfo> moduleLsit = dao.queryFamilyAllModuleList(mBlFamilyInfo.getFamilyId());
            for (int i = 0; i < moduleLsit.size(); i++) {
                String name = moduleLsit.get(i).getName();
                String key = name;
                int count = 0;
                int idx = name.lastIndexOf(" ");
                if (idx != -1) {
                    key = name.substring(0, idx);
                    String value = name.substring(idx + 1, name.length());
                    try {
                        count = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                }

                List<Integer> lastValue = mNameMap.get(key);
                if (lastValue == null) {
                    lastValue = new ArrayList<Integer>();
                }
                lastValue.add(count);
                mNameMap.put(key, lastValue);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 选择图片
     */
    private void selectIcon() {
        String[] items = new String[]{getString(R.string.str_common_take_photo),
                getString(R.string.str_common_choose_from_photos)};
        // Index 0 starts the camera and index 1 the gallery, matching the order of items above;
        // any other index is ignored.
        BLListAlert.showAlert(this, null, items, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 0:
                        initCamera();
                        break;
                    case 1:
                        startToImage();
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /*
     * 拍照
     */
    private void initCamera() {

        // The camera is told to write the full image to a file in the cache directory, so
        // onActivityResult reads that file instead of the returned intent.
        Intent intent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(BLStorageUtils.CACHE_PATH,
                        mTempImage)));
        startActivityForResult(intent, PHOTOHRAPH);
    }

    /*
     * 本地相册
     */
    private void startToImage() {
        // ACTION_PICK on the external images URI opens a gallery picker; the chosen content URI
        // comes back through data.getData().
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTOZOOM);
    }

    /*
     * 处理拍照或相册返回的图片
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than a cancel is accepted.
        if (resultCode != RESULT_CANCELED) {

            // The camera branch runs before the null-data check because a capture with
            // EXTRA_OUTPUT may return no intent; the image is read from the fixed temp path.
            if (requestCode == PHOTOHRAPH) {
                String temp = BLStorageUtils.CACHE_PATH + File.separator + mTempImage;
                String filePth = copyPicTempPath(temp);
                if (filePth != null) {
                    mPicUrls.add(filePth);
                    mPhotoAdapter.notifyDataSetChanged();
                }
            }

            // The gallery branch needs the returned URI, so a null intent ends handling here, and
            // super.onActivityResult is skipped too.
            if (data == null) {
                return;
            }
            if (requestCode == PHOTOZOOM) {
                // BLCommonUtils.getPhotoPath turns the content URI into a file path before the
                // image is recompressed.
                String filePth = copyPicTempPath(BLCommonUtils.getPhotoPath(this, data.getData()));
                if (filePth != null) {
                    mPicUrls.add(filePth);
                    mPhotoAdapter.notifyDataSetChanged();
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Decodes src bounded by two-thirds of BLSettings.P_WIDTH and P_HEIGHT (a width of 1080 gives
     * 1080*2/3 = 720). It saves the bitmap as JPEG at quality 50 under a millisecond-timestamp
     * name in the cache directory and returns that path. Any exception returns null, so the caller
     * adds nothing.
     */
    private String copyPicTempPath(String src) {
        String path = null;
        try {
            String fileName = System.currentTimeMillis() + ".png";
            Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(src),
                    BLSettings.P_WIDTH * 2 / 3, BLSettings.P_HEIGHT * 2 / 3);

            BLFileUtils.saveBitmapToFile(bitmap,
                    Bitmap.CompressFormat.JPEG, 50, BLStorageUtils.CACHE_PATH, fileName);

            path = BLStorageUtils.CACHE_PATH + File.separator + fileName;
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * Checks in this order and toasts only the first failure: empty email, malformed email, empty
     * brand, empty model. The question may be empty. Returns true only when every check passes.
     */
    private boolean checkInputMessage(String email, String brand, String brandType, String qusetion) {
        boolean isPass = false;

        if (TextUtils.isEmpty(email)) {
            BLCommonUtils.toastShow(this, R.string.str_account_signup_email);
        } else if (!BLCommonUtils.isEmail(email)) {
            BLCommonUtils.toastShow(this, R.string.str_account_err_invalid_email);
        } else if (TextUtils.isEmpty(brand)) {
            BLCommonUtils.toastShow(this, R.string.str_devices_enter_brand);
        } else if (TextUtils.isEmpty(brandType)) {
            BLCommonUtils.toastShow(this, R.string.str_devices_enter_type);
        } else {
            isPass = true;
        }

        return isPass;
    }

    private void initView() {
        // The account user name prefills the email only when it is itself an email; FeedbackTask
        // uses the same test to decide whether to send the user name as a phone number.
        if (BLCommonUtils.isEmail(AppContents.getUserInfo().getUserName())) {
            mEmailView.setText(AppContents.getUserInfo().getUserName());
        }

        // The adapter must exist before any photo is added, because onActivityResult calls
        // mPhotoAdapter.notifyDataSetChanged.
        mPhotoAdapter = new PhotoAdapter();
        mPhotosGridView.setAdapter(mPhotoAdapter);

        if (mModuleType == 12) {
            mTopboxLayout.setVisibility(View.VISIBLE);
            mBrandLayout.setVisibility(View.GONE);

            // Province and city names are joined with no separator; this branch dereferences both,
            // so type 12 needs them in the intent.
            mAddressView.setText(mProvinceInfo.getProvince() + mCityInfo.getCity());
            mTopboxView.setText(mBrandName);
        } else {
            mBrandView.setText(mBrandName);
            mTopboxLayout.setVisibility(View.GONE);
            mBrandLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 在服务器上创建空模块并保存到本地
     */
    private BLModuleInfo createEmptyModule() {
        // Runs on the FeedbackTask worker thread. Builds a module of mModuleType named mModuleName
        // in mRoomInfo, bound to mDeviceInfo. It AES-encrypts the JSON with the timestamp key and
        // signs an MD5 over the JSON, secret, timestamp and user id. On success it stores the new
        // family version, saves the family and the module locally and, for type 12, adds the
        // channel module. Returns null if the timestamp or the post fails.
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);
        if (timestampResult != null && timestampResult.getError() == 0) {
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            moduleParam.setVersion(mBlFamilyInfo.getVersion());

            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setFollowdev(1);
            moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
            moduleInfo.setModuletype(mModuleType);
            moduleInfo.setName(mModuleName);
            moduleInfo.setRoomid(mRoomInfo.getRoomId());
            // Icon choice: type 12 uses RM_STB, type 11 uses RM_TV, and any other type uses
            // RM_COMMON.
            if (mModuleType == 12) {
                moduleInfo.setIcon(BLApiUrls.Family.RM_STB());
            } else if (mModuleType == 11) {
                moduleInfo.setIcon(BLApiUrls.Family.RM_TV());
            } else {
                moduleInfo.setIcon(BLApiUrls.Family.RM_COMMON());
            }

            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mDeviceInfo.getDid());
            moduleInfo.getModuledev().add(moduleContent);
            moduleParam.setModuleinfo(moduleInfo);

            String json = JSON.toJSONString(moduleParam);
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
            // The body is the encrypted JSON, while the signature is an MD5 of the plain JSON
            // followed by the secret, the timestamp and the user id; both use the same timestamp
            // result.
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_APP_SECRET" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(this);
            CreateModuleResult result = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(), mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, CreateModuleResult.class);
            if (result != null && result.getError() == 0) {
                BLSettings.MEED_REFRESH_ROOM = true;
                // The version must be stored before createStbChannelModule below, because that
                // method sends mBlFamilyInfo.getVersion() with its own request.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                BLModuleInfo info = createMode(moduleInfo, result.getModuleid());
                if (mModuleType == 12) {
                    // The channel module's boolean result is ignored; the main module is returned
                    // either way.
                    createStbChannelModule(result.getModuleid());
                }
                return info;
            }
        }
        return null;
    }

    /**
     * 为机顶盒创建关联的频道模块
     */
    private boolean createStbChannelModule(String releationModuleId) {
        // Creates a type-14 module named from str_devices_tv_assistant, in the same room and on
        // the same device. Its extend field holds a ModuleRelationInfo that links it to
        // releationModuleId with the province, provider and city ids. Channels are fetched before
        // the timestamp. If the list is null, the module is sent with no content and no buttons
        // are stored. On success it saves the module, the relation and the buttons locally and
        // returns true; otherwise it returns false.
        List<BLRmBrandInfo> channelList = queryChanelList();
        List<BLRmButtonInfo> btnList = null;
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);
        if (timestampResult != null && timestampResult.getError() == 0) {
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            moduleParam.setVersion(mBlFamilyInfo.getVersion());

            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setFollowdev(1);
            moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
            moduleInfo.setModuletype(14);
            moduleInfo.setName(getString(R.string.str_devices_tv_assistant));
            moduleInfo.setRoomid(mRoomInfo.getRoomId());
            moduleInfo.setIcon(BLApiUrls.Family.RM_CHANNEL());

            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mDeviceInfo.getDid());
            // The content is the JSON of the button rows, so the server copy and the locally
            // stored buttons come from one list.
            if (channelList != null) {
                btnList = createChanelBtnList(channelList);
                moduleContent.setContent(JSON.toJSONString(btnList));
            }
            moduleInfo.getModuledev().add(moduleContent);

            ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
            moduleRelationInfo.setRelationId(releationModuleId);
            moduleRelationInfo.setProvinceid(mProvinceInfo.getProvinceid());
            moduleRelationInfo.setProviderid(mBrandInfo.getProviderid());
            moduleRelationInfo.setCityid(mCityInfo.getCityid());
            moduleInfo.setExtend(JSON.toJSONString(moduleRelationInfo));
            moduleParam.setModuleinfo(moduleInfo);

            String json = JSON.toJSONString(moduleParam);
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_APP_SECRET" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(this);
            CreateModuleResult result = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(), mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, CreateModuleResult.class);
            if (result != null && result.getError() == 0) {
                BLSettings.MEED_REFRESH_ROOM = true;
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                createMode(moduleInfo, result.getModuleid());
                // The relation is saved with the new channel module as owner and releationModuleId
                // as the linked module.
                createChannelModeRelation(moduleRelationInfo, result.getModuleid());
                if (btnList != null) {
                    createBtnList(btnList, result.getModuleid());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the buttons under moduleId; any failure is only logged, leaving the server module
     * with no local buttons.
     */
    private void createBtnList(List<BLRmButtonInfo> btnList, String moduleId) {
        try {
            BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(getHelper());
            btnInfoDao.create(btnList, moduleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the owning module id on the relation, then inserts or updates it; a database error is
     * only logged.
     */
    private void createChannelModeRelation(ModuleRelationInfo relationInfo, String moduleId) {
        try {
            ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
            relationInfo.setModuleId(moduleId);
            dao.createOrUpdate(relationInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each channel into one button in the same order: the name is copied, the serial number
     * is stored as text in extend (serial 5 gives "5") and the icon becomes the background. A null
     * list returns null.
     */
    private List<BLRmButtonInfo> createChanelBtnList(List<BLRmBrandInfo> channelList) {
        if (channelList == null) {
            return null;
        }

        List<BLRmButtonInfo> list = new ArrayList<BLRmButtonInfo>();
        for (int i = 0; i < channelList.size(); i++) {
            BLRmBrandInfo channel = channelList.get(i);
            BLRmButtonInfo btnInfo = new BLRmButtonInfo();
            btnInfo.setName(channel.getName());
            btnInfo.setExtend(String.valueOf(channel.getSerialnum()));
            btnInfo.setBackgroud(channel.getIcon());
            list.add(btnInfo);
        }
        return list;
    }

    /**
     * 查询当前城市和运营商的频道列表
     */
    private List<BLRmBrandInfo> queryChanelList() {
        // Posts the city id and provider id, both parsed to long, as a JSON body with a header
        // holding session, user, language, license id and a timestamp in seconds. The response's
        // tvchannel list is wrapped in an RmTvChannelResult and returned only when error is 0 and
        // the data is non-null. Any exception, including a failed parse of either id, returns
        // null.
        List<BLRmBrandInfo> list = null;
        try {
            UserHeadParam baseHeadParam = new UserHeadParam();
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
            baseHeadParam.setLicenseid(BLLet.getLicenseId());
            // Seconds, not milliseconds: 12345678 ms becomes 12345.
            baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000L));
            // The regex removes everything from the first '?' that has text after it, so
            // ".../list?x=1" is passed as ".../list".
            baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID().replaceAll("\\?.+", ""), null);

            JSONObject bodyObj = new JSONObject();
            bodyObj.put("locateid", Long.valueOf(mCityInfo.getCityid()));
            bodyObj.put("providerid", Long.valueOf(mBrandInfo.getProviderid()));
            String bodyStr = bodyObj.toString();

            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(this);
            RmTvChannelResponse resultTemp = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID(), baseHeadParam, bodyStr, RmTvChannelResponse.class);
            RmTvChannelResult result = null;
            if (resultTemp != null) {
                result = new RmTvChannelResult();
                result.setError(resultTemp.getError());
                result.setMsg(resultTemp.getMsg());
                result.setVerision("0");
                result.setData(resultTemp.getRespbody().getTvchannel());
            }

            if (result != null && result.getError() == 0 && result.getData() != null) {
                list = result.getData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 保存模块到本地数据库
     */
    private BLModuleInfo createMode(ModuleInfo moduleInfo, String moduleId) {
        // Copies name, room, type, follow flag and icon from the request's ModuleInfo, plus the
        // new moduleId, into a BLModuleInfo for the current family and device, then inserts or
        // updates it. A database error is only logged, and the filled object is returned either
        // way.
        BLModuleInfo blModuleInfo = new BLModuleInfo();
        try {
            blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            blModuleInfo.setDid(mDeviceInfo.getDid());
            blModuleInfo.setModuleId(moduleId);
            blModuleInfo.setName(moduleInfo.getName());
            blModuleInfo.setRoomId(moduleInfo.getRoomid());
            blModuleInfo.setType(moduleInfo.getModuletype());
            blModuleInfo.setFollowDev(moduleInfo.getFollowdev());
            blModuleInfo.setIconPath(moduleInfo.getIcon());

            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(blModuleInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blModuleInfo;
    }

    /**
     * Shows a progress dialog, then on a worker thread uploads the photos, posts the report and,
     * for types 11, 12 and 20, creates the module. moduleInfo carries the created module from
     * doInBackground to onPostExecute.
     */
    private class FeedbackTask extends AsyncTask<String, Void, BaseResult> {

        BLProgressDialog progressDialog;
        BLModuleInfo moduleInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMFeedBackActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(String... params) {
            List<String> urls = new ArrayList<String>();
            // Each photo upload gets its own timestamp. If that fetch fails, the photo is skipped
            // and the report goes out without it; a null or failed upload result ends the task
            // with that result.
            if (!mPicUrls.isEmpty()) {
                for (String picPath : mPicUrls) {
                    RequestTimestampResult timestampResult = getTimestampResult();
                    if (timestampResult == null || timestampResult.getError() != 0) {
                        continue;
                    }

                    UserIdParam userIdParam = new UserIdParam();
                    userIdParam.setUserid(AppContents.getUserInfo().getUserId());

                    String json = JSON.toJSONString(userIdParam);
                    byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                    // The encrypted text holds only the user id; the image file goes beside it in
                    // the same FilePostParam.
                    UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_APP_SECRET" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                    baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                    baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    baseHeadParam.setLanguage(BLCommonUtils.getLanguage());

                    FilePostParam postParam = new FilePostParam();
                    postParam.setText(loginBytes);
                    postParam.setPicdata(new File(picPath));

                    BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(RMFeedBackActivity.this);
                    AddPicResult addPicResult = httpAccessor.execute(BLApiUrls.Family.ADD_PIC(), baseHeadParam, postParam, AddPicResult.class);
                    if (addPicResult == null || addPicResult.getError() != 0) {
                        return addPicResult;
                    }

                    // Server picture paths are collected in upload order and sent as the report's
                    // picture URLs.
                    urls.add(addPicResult.getPicpath());
                }
            }

            RequestTimestampResult timestampResult = getTimestampResult();
            if (timestampResult == null || timestampResult.getError() != 0) {
                return null;
            }

            // params follow the order given to executeOnExecutor: email, brand, model, question,
            // address.
            FeedbackParam feedbackParam = new FeedbackParam();
            feedbackParam.setName(AppContents.getUserInfo().getUserName());
            feedbackParam.setMail(params[0]);
            // A user name that is not an email is sent as the phone number; an email user name
            // leaves the phone null.
            feedbackParam.setPhone(BLCommonUtils.isEmail(AppContents.getUserInfo().getUserName()) ? null : AppContents.getUserInfo().getUserName());

            FeedbackRmInfoParam feedbackRmInfoParam = new FeedbackRmInfoParam();
            feedbackRmInfoParam.setBrandName(params[1]);
            feedbackRmInfoParam.setBrandType(params[2]);
            feedbackRmInfoParam.setPicUrls(urls);
            feedbackRmInfoParam.setQuestion(params[3]);
            feedbackRmInfoParam.setUserId(AppContents.getUserInfo().getUserId());
            feedbackRmInfoParam.setAddress(params[4]);

            feedbackParam.setInfo(JSON.toJSONString(feedbackRmInfoParam));

            BLHttpPostFileAccessor httpAccessor = new BLHttpPostFileAccessor(RMFeedBackActivity.this);
            // The report is posted with no header param and the feedback JSON as its body; the
            // info field inside it is itself JSON text.
            BaseResult result = httpAccessor.execute("https://feedback.service.example/feedback/report", null, JSON.toJSONString(feedbackParam), BaseResult.class);
            if (result == null || result.getError() != 0) {
                return null;
            }

            // Module creation happens only after a successful report. If creation fails, the task
            // returns null and the form stays open, although the report has already been sent.
            if (mModuleType == 12 || mModuleType == 11 || mModuleType == 20) {
                moduleInfo = createEmptyModule();
                if (moduleInfo == null) {
                    return null;
                }
            }

            return result;
        }

        private RequestTimestampResult getTimestampResult() {
            return BLFamilyTimestampPresenter.getTimestamp(RMFeedBackActivity.this);
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            // A null result or a non-zero error only dismisses the dialog, leaving the form in
            // place.
            if (result != null && result.getError() == 0) {
                // These types open HomePageActivity with the room, the new module and the class to
                // show (12 gives RMStbActivity, 20 gives RmCustomActivity, 11 gives RMTvActivity),
                // then close this screen.
                if (mModuleType == 12 || mModuleType == 11 || mModuleType == 20) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ROOM", mRoomInfo);
                    intent.putExtra("INTENT_MODEL", moduleInfo);
                    if (mModuleType == 12) {
                        intent.putExtra("INTENT_CLASS", RMStbActivity.class.getName());
                    } else if (mModuleType == 20){
                        intent.putExtra("INTENT_CLASS", RmCustomActivity.class.getName());
                    } else {
                        intent.putExtra("INTENT_CLASS", RMTvActivity.class.getName());
                    }
                    intent.setClass(RMFeedBackActivity.this, HomePageActivity.class);
                    startActivity(intent);

                    back();
                } else {
                    // Other types swap the form for the success message and rebind the right
                    // button to a finish action that returns to HomePageActivity with the room.
                    mFeedbackLayout.setVisibility(View.GONE);
                    mFeedbackSuccessView.setVisibility(View.VISIBLE);
                    setRightButtonOnClickListener(R.string.str_common_finish, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
                        @Override
                        public void doOnClick(View v) {
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_ROOM", mRoomInfo);
                            intent.setClass(RMFeedBackActivity.this, HomePageActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }

            // Runs on every path, after any navigation started above.
            progressDialog.dismiss();
        }
    }

    /**
     * Shows one tile per path in mPicUrls followed by a fixed add-photo tile, so the count is size
     * + 1 (two photos give three tiles, with the add tile at position 2). Items and ids are simply
     * positions.
     */
    private class PhotoAdapter extends BaseAdapter {

        private BLImageLoaderUtils imageLoaderUtils;
        /**
         * Controls whether photo tiles show their delete button; the add tile hides it regardless.
         */
        private boolean inDelete = false;

        public PhotoAdapter() {
            imageLoaderUtils = BLImageLoaderUtils.getInstence(RMFeedBackActivity.this);
        }

        @Override
        public int getCount() {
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
            // Rows are recycled through the ViewHolder tag, so each branch below sets both the
            // delete visibility and the image; otherwise a reused tile would keep its previous
            // state.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.feed_back_photo_item_layout, null);
                viewHolder.photoView = (ImageView) convertView.findViewById(R.id.photo_view);
                viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.btn_delete);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (position == mPicUrls.size()) {
                viewHolder.deleteView.setVisibility(View.GONE);
                viewHolder.photoView.setImageResource(R.drawable.take_photo);
            } else {
                if (inDelete) {
                    viewHolder.deleteView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteView.setVisibility(View.GONE);
                }
                // The picture is loaded with loadImageSync from the cached file path.
                viewHolder.photoView.setImageBitmap(imageLoaderUtils.loadImageSync(mPicUrls.get(position)));
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView photoView;
            ImageView deleteView;
        }
    }
}
