/*
 * Lets the user try candidate cloud air-conditioner IR codes one by one, with one ViewPager page
 * per code URL passed in the launching intent. Each page's test button parses the downloaded code
 * file, builds a test state, and hands the IR bytes to SendRmCodeTask, which sends them to the
 * device and then reveals the success and fail buttons. Success saves the current page's URL and
 * key as a module through RmACModuleSaveTask and opens the home page. Failure moves to the next
 * code, or offers CreateCustomModuleTask, which posts an encrypted create-module request and opens
 * the custom AC screen. mTestTemp and mTestMode are written by testCloudAcCode and read later by
 * SendRmCodeTask to word its hint.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.common.rm.RmACModuleSaveTask;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * RM云空调匹配
 */
public class RMCloudAcMatch2Activity extends TitleActivity {

    /**
     * 展示空调测试界面使用
     */
    private ViewPager mBodyViewPager;
    /**
     * 控制动画
     */
    private ImageView mControlAnimView;
    /**
     * 下一个按钮
     */
    private ImageButton mNextAcBtn;
    /**
     * 上一个按钮
     */
    private ImageButton mLastAcBtn;
    /**
     * Confirms that the device reacted to the code on the current page, which starts
     * saveCloudAcModule.
     */
    private Button mCtrSuccessBtn;
    /**
     * Reports that the current code did not work; what happens next depends on the page index (see
     * the fail listener).
     */
    private Button mCtrFailBtn;
    /**
     * Holds the success and fail buttons; it is hidden on every page change and shown again only
     * after a test send finishes.
     */
    private LinearLayout mCtrResultLayout;
    /**
     * Hint line under the pager; it is reset on page change and replaced with the expected
     * reaction after each test.
     */
    private TextView mCurAcTestHintView;
    private AcAdapter mAcAdapter;
    /**
     * Code file URLs, one per page; each one is also set as the tag of that page's test button.
     */
    private ArrayList<String> mAcUrlList;
    /**
     * Keys aligned index by index with mAcUrlList; saveCloudAcModule reads both at the current
     * page index.
     */
    private ArrayList<String> mAcKeyList;
    private BLRmBrandInfo mBrandInfo;
    private BLDeviceInfo mDeviceInfo;
    private BLRoomInfo mRoomInfo;
    private String mModuleName;
    private String mIconPath;
    /**
     * Test temperature last chosen by testCloudAcCode; SendRmCodeTask's result hint reads it, so
     * it reflects the most recent test.
     */
    private int mTestTemp = 23;
    /**
     * Test mode code last chosen by testCloudAcCode: 1, 4, 2 and 3 map to the refrigeration,
     * heating, dehumidification and ventilation strings, and anything else to auto.
     */
    private int mTestMode = 1;
    /**
     * Same object as HomePageActivity's static family info, so the version update in
     * CreateCustomModuleTask is seen there too.
     */
    private BLFamilyInfo mBlFamilyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_cloud_ac_match2_layout);
        setTitle(R.string.str_devices_matching_test);
        setBackWhiteVisible();

        // Taken from a static field rather than the intent, so that field must already be set when
        // this screen opens.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        // init iterates this list, so the launching intent must supply INTENT_ARRAY, and
        // INTENT_ARRAY_REF must line up with it entry by entry.
        mAcUrlList = getIntent().getStringArrayListExtra("INTENT_ARRAY");
        mAcKeyList = getIntent().getStringArrayListExtra("INTENT_ARRAY_REF");
        mBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");

        // Views must be found before listeners are attached and pages are built. The listeners
        // read mAcAdapter, which init creates, but they only run after onCreate returns.
        findView();
        setListener();
        init();
    }

    private void findView() {
        mControlAnimView = (ImageView) findViewById(R.id.control_anim_view);
        mCurAcTestHintView = (TextView) findViewById(R.id.ac_test_hint_view);
        mLastAcBtn = (ImageButton) findViewById(R.id.btn_left);
        mNextAcBtn = (ImageButton) findViewById(R.id.btn_right);
        mBodyViewPager = (ViewPager) findViewById(R.id.body_viewpager);
        mCtrSuccessBtn = (Button) findViewById(R.id.btn_control_success);
        mCtrFailBtn = (Button) findViewById(R.id.btn_control_fail);
        mCtrResultLayout = (LinearLayout) findViewById(R.id.control_result_layout);
    }

    private void setListener() {
        mLastAcBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Steps back one page unless already on the first page.
                if (mBodyViewPager.getCurrentItem() > 0) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() - 1);
                }
            }
        });

        mNextAcBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Moves forward one page; onPageSelected hides this button on the last page.
                if (mBodyViewPager.getCurrentItem() < mAcAdapter.getCount()) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                }
            }
        });

        mCtrFailBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Example with five codes: on pages 0, 1 and 3 a failure simply advances. Page 2
                // shows the self-learn or continue dialog. Page 4 is the last and falls to the
                // final dialog. With exactly three codes, page 2 is the last, so it takes the
                // final dialog.
                if (mBodyViewPager.getCurrentItem() < mAcAdapter.getCount() - 1
                        && mBodyViewPager.getCurrentItem() != 2) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                } else if (mBodyViewPager.getCurrentItem() == 2 && mBodyViewPager.getCurrentItem() != mAcAdapter.getCount() - 1) {
                    // Reminder shown after the third failed code while more codes remain: the
                    // positive action creates a custom module for self-learning, and the negative
                    // action continues to the next code.
                    BLAlert.showDilog(RMCloudAcMatch2Activity.this, 
                            getString(R.string.str_devices_friendly_reminder),
                            getString(R.string.str_devices_no_matching_code),
                            getString(R.string.str_devices_self_learn),
                            getString(R.string.str_devices_continue_test),
                            new BLDialogOnClickListener() {
                        @Override
                        public void onNegativeClick() {
                            super.onNegativeClick();
                            mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                        }

                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            //创建自定义模块，跳转到红外自学习
                            new CreateCustomModuleTask().
                            executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        }
                    });
                } else {
                    // Shown on the last page, where no code is left to try; only the self-learn
                    // action does anything beyond closing the dialog. The message includes the
                    // brand name.
                    BLAlert.showDilog(RMCloudAcMatch2Activity.this, 
                            getString(R.string.str_common_hint),
                            getString(R.string.str_devices_help_match_correct_code, mBrandInfo.getName()),
                            getString(R.string.str_devices_self_learn),
                            getString(R.string.str_common_cancel),
                            new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            new CreateCustomModuleTask().
                            executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                        }
                    });
                }

            }
        });

        mCtrSuccessBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Saves the code on the page currently shown, which is the one the user just
                // tested.
                saveCloudAcModule();
            }
        });

        mBodyViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Hiding the result buttons on each page change means success or failure can only
                // be reported after a test on the current page.
                mCtrResultLayout.setVisibility(View.INVISIBLE);
                mCurAcTestHintView.setText(R.string.str_devices_click_button_to_test_codes);
                // The back arrow is hidden on the first page and the forward arrow on the last
                // page, so the arrows never point outside the adapter's range.
                if (position == 0) {
                    mLastAcBtn.setVisibility(View.INVISIBLE);
                } else {
                    mLastAcBtn.setVisibility(View.VISIBLE);
                }
                if (position == mAcAdapter.getCount() - 1) {
                    mNextAcBtn.setVisibility(View.INVISIBLE);
                } else {
                    mNextAcBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    private void saveCloudAcModule() {
        // Passes the room, device and icon path to the save task; the module name, URL and key go
        // in as execute parameters below.
        RmACModuleSaveTask rmModuleSaveTask = new RmACModuleSaveTask(this,
                mRoomInfo, mDeviceInfo, 10, mIconPath);
        rmModuleSaveTask.setOnCreateModuleListener(new RmACModuleSaveTask.OnCreateModuleListener() {

            @Override
            public void success(BLModuleInfo blModuleInfo) {
                // Opens the home page with the room, the saved module and the name of
                // RMCloudAcControlActivity as extras, then closes this screen.
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_MODEL", blModuleInfo);
                intent.putExtra("INTENT_CLASS", RMCloudAcControlActivity.class.getName());
                intent.setClass(RMCloudAcMatch2Activity.this, HomePageActivity.class);
                startActivity(intent);
                back();
            }

            @Override
            public void familyUpdateSuccess() {
                // Runs the whole save again with a fresh task, so a save that first needed a
                // family data refresh is retried after it.
                saveCloudAcModule();
            }
        });
        // Parameter order is name, URL, key; the URL and key come from the same index, so the two
        // lists must stay aligned.
        rmModuleSaveTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                new String[] {mModuleName,
                        mAcUrlList.get(mBodyViewPager.getCurrentItem()),
                        mAcKeyList.get(mBodyViewPager.getCurrentItem()) });
    }

    private void init() {
        // Builds every page up front; AcAdapter only adds and removes these same views and never
        // inflates new ones.
        List<View> list = new ArrayList<View>();
        for (int i = 0; i < mAcUrlList.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.rm_ac_test_item_layout, null);
            TextView hintView = (TextView) view.findViewById(R.id.test_ac_info_view);
            Button testButton = (Button) view.findViewById(R.id.btn_test);
            // Passes a 1-based position and the total, so the second of five codes gets 2 and 5.
            hintView.setText(getString(R.string.str_devices_codes_test, (i+1), mAcUrlList.size()));
            // The tag carries the URL to testCloudAcCode, which has only the clicked button to
            // work from.
            testButton.setTag(mAcUrlList.get(i));
            testButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    testCloudAcCode((Button) v);
                }
            });
            list.add(view);
        }

        mAcAdapter = new AcAdapter(list);
        mBodyViewPager.setAdapter(mAcAdapter);
        // The pager starts on page 0, so the back arrow is always hidden at first; the forward
        // arrow is shown only when there is more than one code.
        if (mAcUrlList.size() == 1) {
            mLastAcBtn.setVisibility(View.INVISIBLE);
            mNextAcBtn.setVisibility(View.INVISIBLE);
        } else {
            mLastAcBtn.setVisibility(View.INVISIBLE);
            mNextAcBtn.setVisibility(View.VISIBLE);
        }
    }

    private void testCloudAcCode(final Button view) {
        // Reads back the URL stored as the tag in init.
        String url = (String) view.getTag();
        //确认该文件是否存在，若存在则发送

        String codePath = BLStorageUtils.CONCODE_PATH + File.separator +  BLFileUtils.getFileNameByUrlNew(url);
        File file = new File(codePath);
        if (file.exists()) {
            //控制设备
            //解析
            BLIrdaConLib blIrdaConLib = new BLIrdaConLib();
            // Parses the code file into its capabilities: mode, status, wind direction and wind
            // speed counts, the mode list and the temperature range.
            BLIrdaConProduct acProduct = blIrdaConLib.irda_con_get_info(codePath);
            if (acProduct != null) {
                BLIrdaConState state = new BLIrdaConState();
                boolean hasTemAc = false;
                //检测主要属性 
                if (acProduct.mode_count == 0
                        && acProduct.status_count == 0
                        && acProduct.windirect_count == 0
                        && acProduct.windspeed_count == 0) {
                    hasTemAc = false;
                    //假空调
                    state.status = 0;
                } else {
                    hasTemAc = true;
                    // Uses 23 when it lies inside the supported range, otherwise the minimum. For
                    // example, a range of 16 to 30 gives 23, and a range of 26 to 30 gives 26.
                    if (23 >= acProduct.min_temperature && 23 <= acProduct.max_temperature) {
                        mTestTemp = 23;
                    } else {
                        mTestTemp = acProduct.min_temperature;
                    }
                    // Picks the first supported mode in the order 1, 4, 2, 3, and falls back to 0.
                    // For example, modes {2, 4} give 4.
                    if(contain(acProduct.mode, 1)) {
                        mTestMode = 1;
                    } else if(contain(acProduct.mode, 4)) {
                        mTestMode = 4;
                    } else if(contain(acProduct.mode, 2)) {
                        mTestMode = 2;
                    } else if(contain(acProduct.mode, 3)) {
                        mTestMode = 3;
                    } else {
                        mTestMode = 0;
                    }
                    //温度控制对象
                    state.status = 1;
                    state.temperature = mTestTemp;
                    state.mode = mTestMode;
                    state.wind_speed = 0;
                }
                // The current clock time is written into the state before it is encoded.
                state.hour = BLDateUtils.getCurrrentHour();
                state.minute = BLDateUtils.getCurrrentMin();
                // Encodes the state through the code file into the raw bytes that SendRmCodeTask
                // sends.
                byte[] data = blIrdaConLib.irda_low_data_output(codePath,
                        0, 38, state);

                // hasTemAc travels with the task so that the hint after sending matches the kind
                // of state that was encoded.
                new SendRmCodeTask(view, hasTemAc).execute(data);
            }
        }
    }

    /**
     * Linear scan that returns true on the first match; an empty array yields false.
     */
    private boolean contain(int[] modes, int module) {
        boolean result = false;
        for (int mode : modes) {
            if (mode == module) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Serves the pre-built page views. Each page's object is the view itself, which is why
     * isViewFromObject compares by identity.
     */
    private class AcAdapter extends PagerAdapter {
        private List<View> list;
        public AcAdapter(List<View> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object arg1) {
            return v == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the pager but keeps it in the list, so instantiateItem can add
            // the same instance again later.
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }				
    }

    /**
     * Sends one encoded IR code to the device off the UI thread, shows a busy animation meanwhile,
     * and then reveals the result buttons and the expected-reaction hint.
     */
    private class SendRmCodeTask extends AsyncTask<byte[], Void, BLStdControlResult> {
        private Button button;
        private boolean hasTemAc;
        public SendRmCodeTask(Button button, boolean hasTemAc) {
            super();
            this.button = button;
            this.hasTemAc = hasTemAc;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mControlAnimView.setVisibility(View.VISIBLE);
            button.setText(R.string.str_devices_testing);
            // Assumes the animation view's drawable is an AnimationDrawable; the same drawable is
            // stopped in onPostExecute.
            AnimationDrawable animationDrawable = (AnimationDrawable) mControlAnimView.getDrawable();
            animationDrawable.start();
        }
        @Override
        protected BLStdControlResult doInBackground(byte[]... params) {
            //最多尝试发送3次
            BLStdControlResult result = null;
            // The bytes are sent as a hex string wrapped in an IR control parameter for the
            // device.
            BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(BLCommonUtils.bytesToHexString(params[0]));
            for(int i = 0; i < 3; i++) {
                // A blocking control call to the device identified by the intent's device info; it
                // runs here because doInBackground is off the UI thread.
                BLStdControlResult response = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), 
                        null, controlJson);
                // Stops at the first successful response. A null or failed response triggers
                // another try, and after three failures the result stays null.
                if (response != null && response.succeed()) {
                    result = response;
                    break;
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            button.setText(R.string.str_devices_test);
            mControlAnimView.setVisibility(View.INVISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) mControlAnimView.getDrawable();
            animationDrawable.stop();
            // The result buttons are shown whatever the send returned, so the user decides by
            // watching the device.
            mCtrResultLayout.setVisibility(View.VISIBLE);
            // The hint uses mTestTemp and mTestMode as they are when the send finishes, and
            // colours the temperature-and-mode part blue inside the full sentence.
            if (hasTemAc) {
                String changeText;
                switch (mTestMode) {
                case 1:
                    changeText = getString(R.string.str_devices_mode_celsius, mTestTemp, getString(R.string.str_devices_mode_refrigeration));
                    break;
                case 4:
                    changeText = getString(R.string.str_devices_mode_celsius, mTestTemp, getString(R.string.str_devices_mode_heating));
                    break;
                case 2:
                    changeText = getString(R.string.str_devices_mode_celsius, mTestTemp, getString(R.string.str_devices_mode_dehumidification));
                    break;
                case 3:
                    changeText = getString(R.string.str_devices_mode_celsius, mTestTemp, getString(R.string.str_devices_mode_ventilation));
                    break;
                default:
                    changeText = getString(R.string.str_devices_mode_celsius, mTestTemp, getString(R.string.str_devices_mode_auto));
                    break;
                }
                String srcText = getString(R.string.str_devices_adjust_to_specific_mode, changeText);
                mCurAcTestHintView.setText(BLCommonUtils.setTextColor(srcText, changeText, getResources().getColor(R.color.bl_blue_color)));
            } else {
                mCurAcTestHintView.setText(R.string.str_devices_any_reaction);
            }
        }		

    }

    /**
     * Creates a custom module for self-learning. It fetches a timestamp and key, builds the module
     * info, encrypts and signs the request, posts it, then on success stores the module locally
     * and opens RMCustomAcActivity.
     */
    private class CreateCustomModuleTask  extends AsyncTask<Void, Void, CreateModuleResult> {

        BLProgressDialog progressDialog;
        ModuleInfo mModuleInfo;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMCloudAcMatch2Activity.this, null);
            progressDialog.show();
        }
        @Override
        protected CreateModuleResult doInBackground(Void... params) {
            CreateModuleResult result = null;
            // Without a timestamp result whose error is 0, no request is made, the result stays
            // null, and onPostExecute only dismisses the dialog.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMCloudAcMatch2Activity.this);
            if (timestampResult != null  && timestampResult.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                // The request carries the family version currently held locally; onPostExecute
                // replaces it with the version the server returns.
                moduleParam.setVersion(mBlFamilyInfo.getVersion());
                mModuleInfo = new ModuleInfo();
                mModuleInfo.setFollowdev(1);
                mModuleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
                // The module is tied to the current room and linked to a single device, the one
                // passed in the intent.
                mModuleInfo.setModuletype(23);
                //当前自定义模块名称
                mModuleInfo.setName(mModuleName);
                mModuleInfo.setRoomid(mRoomInfo.getRoomId());
                mModuleInfo.setIcon(mIconPath);
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mDeviceInfo.getDid());
                mModuleInfo.getModuledev().add(moduleContent);

                moduleParam.setModuleinfo(mModuleInfo);
                // The JSON body is AES-encrypted with the key from the timestamp reply. The header
                // signature is the MD5 of the JSON, a fixed string, the timestamp and the user id,
                // in that order.
                String json = JSON.toJSONString(moduleParam);
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "SIGN_SALT_PLACEHOLDER"
                        + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMCloudAcMatch2Activity.this);
                // When the accessor reports success through this listener, a fresh task repeats
                // the whole request with a new timestamp and the current family version.
                httpAccessor.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {

                    @Override
                    public void success() {
                        new CreateCustomModuleTask().
                        executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                });
                // Posts the encrypted body with the family id and header to the add-module URL and
                // parses the reply as CreateModuleResult.
                result = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(),
                        mBlFamilyInfo.getFamilyId(),
                        baseHeadParam,
                        loginBytes,
                        CreateModuleResult.class);
            }
            return result;
        }
        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);
            // Only a reply with error 0 updates anything; otherwise the user stays on this screen
            // after the dialog closes.
            if (result != null && result.getError() == 0) {
                // The refresh flag is raised and the new family version is stored locally before
                // moving on, so later requests use the updated version.
                BLSettings.MEED_REFRESH_ROOM = true;
                mBlFamilyInfo.setVersion(result.getVersion());
                //刷新本地FamilyInfo的version
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                BLModuleInfo moduleInfo = createMode(mModuleInfo, result.getModuleid());


                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_MODEL", moduleInfo);
                intent.setClass(RMCloudAcMatch2Activity.this, RMCustomAcActivity.class);
                startActivity(intent);
                // Other open screens are finished before this one closes, leaving only the home
                // page, template list and module list behind the custom AC screen.
                cleanActivityList();
                back();
            }
            // Runs on every outcome, so the progress dialog never stays open.
            progressDialog.dismiss();
        }
        private void cleanActivityList() {
            for (Activity activity : mApplication.mActivityList) {
                if (! (activity instanceof HomePageActivity) 
                        && ! (activity instanceof RMTemplateListActivity)
                        && ! (activity instanceof RmModuleListActivity)
                        ) {
                    activity.finish();
                }
            }
        }
        /**
         * Copies the created module's fields, with the id the server returned, into a local record
         * and saves it. A failing save is only printed, and the record is still returned and
         * passed to the next screen.
         */
        private BLModuleInfo createMode(ModuleInfo moduleInfo, String moduleId) {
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

    }

}
