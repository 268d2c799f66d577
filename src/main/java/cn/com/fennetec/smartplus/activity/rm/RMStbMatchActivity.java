/*
 * Runs the step-by-step match test for a set-top box or TV remote. Candidate code sets come from
 * the ready screen and are narrowed each time the user confirms which IR code worked, in the order
 * power, volume_up, volume_down, exit, menu and mute. Each step shows one ViewPager page per
 * distinct code for that function. A page's button sends its code to the device through the SDK,
 * and the success and fail buttons either narrow the candidates and move to the next function or
 * move to the next page. When the chain runs past mute, or the user picks self-learn, a background
 * task creates the remote module and a linked channel module on the family server, stores them
 * locally and opens the remote screen.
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

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.data.BLRMConstants;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.BLHttpPostAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CityInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.ProvinceInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.RmStbProviderInfo;
import cn.com.fennetec.smartplus.http.data.RmTvChannelResponse;
import cn.com.fennetec.smartplus.http.data.RmTvChannelResult;
import cn.com.fennetec.smartplus.http.data.RmTvCodeInfo;
import cn.com.fennetec.smartplus.http.data.RmTvCodeInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 遥控设备：TV、STB测试匹配页
 */
public class RMStbMatchActivity extends TitleActivity {
    /**
     * The code most recently sent by SendRmCodeTask. The success button passes it to testNext as
     * the confirmed code. It holds the code just judged because the result buttons only become
     * visible after a send finishes.
     */
    private RmTvCodeInfo mRmTvCodeInfo;
    /**
     * Candidate code sets that still contain every code confirmed so far. checkOutBtnCodeList
     * removes entries from it, and the save path takes its first entry as the matched set.
     */
    private ArrayList<RmTvCodeInfoResult> mCodeList = new ArrayList<RmTvCodeInfoResult>();

    private BLFamilyInfo                    mBlFamilyInfo;
    private BLRoomInfo                      mRoomInfo;
    /** 待添加设备对象 */
    private BLDeviceInfo                    mDeviceInfo;
    private String                          mModuleName;
    private String                          mIconPath;
    private ProvinceInfo                    mProvinceInfo;
    private CityInfo                        mCityInfo;
    /**
     * May be null. In that case the fail dialog names the brand from mCat instead, the channel
     * query is skipped, and the relation info carries no provider fields.
     */
    private RmStbProviderInfo               mStbProviderInfo;
    // TV主要遥控按钮
    /** 待测试的主要按钮的测试array集合 */
    private ArrayList<RmTvCodeInfo>         mTestCodeList = new ArrayList<RmTvCodeInfo>();

    private ImageButton mLastAcBtn;
    private ImageButton mNextAcBtn;

    private Button mCtrSuccessBtn;
    private Button mCtrFailBtn;
    private LinearLayout mCtrResultLayout;
    private TextView mRmHintView;
    private TextView mCurAcTestHintView;
    private ViewPager mBodyViewPager;
    private ImageView mControlAnimView;
    private ImageView mMatchView;
    /**
     * Rebuilt by initTestButton for every step, so its count is the number of distinct codes for
     * the function under test.
     */
    private TvAdapter mTvAdapter;
    /** 计算遥控步骤 */
    private int mStepCount = 0;

    /**
     * Filled by initName: maps each family module name, minus its last space-separated word, to
     * the numbers found in that word.
     */
    private HashMap<String, List<Integer>> mNameMap = new HashMap<String, List<Integer>>();

    private BLRmBrandInfo mCat;
    /**
     * The function whose codes are on screen. It is set only inside checkOutBtnCodeList and read
     * by testNext and initTestButton to choose the next function and the button style.
     */
    private String      mCurTestBtnKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_match_layout);
        setTitle(R.string.str_devices_matching_test);
        setBackWhiteVisible();

        // Shared family taken from the home screen; the save path reads its id and version and
        // writes the new version back.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        // Takes the candidate list from a static field on the ready screen and clears that field,
        // so this screen is the only one holding the data. A re-created screen takes the list it
        // saved.
        mCodeList.addAll(savedInstanceState != null
                ? (ArrayList<RmTvCodeInfoResult>) savedInstanceState.getSerializable("INTENT_ARRAY")
                : RMStbMatchReadyActivity.list);
        RMStbMatchReadyActivity.list.clear();
        // Province and city arrive under the extras INTENT_CROP_X and INTENT_CROP_Y; either may be
        // absent and is then null.
        mStbProviderInfo = (RmStbProviderInfo) getIntent().getSerializableExtra("INTENT_PROVIDER");
        mCat = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");

        mProvinceInfo = (ProvinceInfo) getIntent().getSerializableExtra("INTENT_CROP_X");
        mCityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");

        // Views must be found before setListener attaches handlers to them and before the test
        // pages are built.
        findView();
        setListener();
        initName();
        initView();
        //初始化start按钮
        mTestCodeList.addAll(checkOutBtnCodeList("power", null));
        // initTestButton reads mCurTestBtnKey, which the checkOutBtnCodeList call above has just
        // set to power. The call order matters, and with no confirmed code nothing is filtered
        // yet.
        initTestButton();
    }

    private void findView() {
        mControlAnimView = (ImageView) findViewById(R.id.control_anim_view);

        mRmHintView = (TextView) findViewById(R.id.rm_info_view);
        mCurAcTestHintView = (TextView) findViewById(R.id.ac_test_hint_view);
        mLastAcBtn = (ImageButton) findViewById(R.id.btn_left);
        mNextAcBtn = (ImageButton) findViewById(R.id.btn_right);
        mMatchView = (ImageView) findViewById(R.id.match_view);
        mBodyViewPager = (ViewPager) findViewById(R.id.body_viewpager);
        mCtrSuccessBtn = (Button) findViewById(R.id.btn_control_success);
        mCtrFailBtn = (Button) findViewById(R.id.btn_control_fail);
        mCtrResultLayout = (LinearLayout) findViewById(R.id.control_result_layout);
    }

    private void setListener() {
        mLastAcBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Guard against moving before the first page.
                if (mBodyViewPager.getCurrentItem() > 0) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() - 1);
                }
            }
        });

        mNextAcBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The page listener hides this arrow on the last page, so it is only reachable
                // while a later page exists.
                if (mBodyViewPager.getCurrentItem() < mTvAdapter.getCount()) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                }
            }
        });

        mBodyViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Hides the result buttons on every page change, so the user has to press the new
                // page's test button before judging it.
                mCtrResultLayout.setVisibility(View.INVISIBLE);
                initTestStartHintView();

                // 最左端
                if (position == 0) {
                    // Arrow visibility follows the page position: left hidden on page 0, right
                    // hidden on the last page.
                    mLastAcBtn.setVisibility(View.INVISIBLE);
                } else {
                    mLastAcBtn.setVisibility(View.VISIBLE);
                }
                // 最右端
                if (position == mTvAdapter.getCount() - 1) {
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

        mCtrFailBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 不是最后一个,继续
                if (mBodyViewPager.getCurrentItem() < mTvAdapter.getCount() - 1 && mBodyViewPager.getCurrentItem() != 2) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                }
                // 第三个且不是最后一个,没有正确码提醒窗口
                else if(mBodyViewPager.getCurrentItem() == 2 && mBodyViewPager.getCurrentItem() != mTvAdapter.getCount() - 1){
                    // Reminder after three failed codes: the positive choice saves a module
                    // without buttons (flag true) for self-learning, and the negative choice goes
                    // on to the next code.
                    BLAlert.showDilog(RMStbMatchActivity.this,
                            RMStbMatchActivity.this.getString(R.string.str_devices_friendly_reminder),
                            RMStbMatchActivity.this.getString(R.string.str_devices_no_matching_code),
                            RMStbMatchActivity.this.getString(R.string.str_devices_self_learn),
                            RMStbMatchActivity.this.getString(R.string.str_devices_continue_test),
                            new BLDialogOnClickListener() {
                                @Override
                                public void onNegativeClick() {
                                    super.onNegativeClick();
                                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                                }

                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    new RmTvModuleSaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, true);
                                }
                            });
                }
                // 后面没有了,报无法匹配的提醒窗口
                else {
                    // 无法匹配正确遥控码
                    String p = mStbProviderInfo != null ? mStbProviderInfo.getProvider() : mCat.getName();
                    // No candidate left for this function. The message names the provider, or the
                    // brand when no provider was chosen. Its positive choice saves a module
                    // without buttons, and cancel leaves the screen as it is.
                    BLAlert.showDilog(RMStbMatchActivity.this, RMStbMatchActivity.this.getString(R.string.str_common_hint),
                            RMStbMatchActivity.this.getString(R.string.str_devices_help_match_correct_code, p),
                            RMStbMatchActivity.this.getString(R.string.str_devices_self_learn),
                            RMStbMatchActivity.this.getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    new RmTvModuleSaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, true);
                                }
                            });

                }
            }
        });

        mCtrSuccessBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Confirms the code last sent and moves the chain to the next function.
                testNext(mRmTvCodeInfo);
            }
        });
    }

    private void initName() {
        try {
            BLModuleInfoDao moduleDao = new BLModuleInfoDao(getHelper());
            // Reads every module of the current family to gather existing names and their trailing
            // numbers.
            List<BLModuleInfo> moduleLsit = moduleDao.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId());
            for (int i = 0; i < moduleLsit.size(); i++) {
                String key = moduleLsit.get(i).getName();
                int index = 0;
                // Splits at the last space. For example, "Living TV 2" gives key "Living TV" with
                // index 2, while a name without a space keeps the whole name and index 0.
                int idx = key.lastIndexOf(" ");
                if (idx != -1) {
                    key = key.substring(0, idx);
                    String num = moduleLsit.get(i).getName().substring(idx + 1, moduleLsit.get(i).getName().length());
                    try {
                        // A suffix that is not a number leaves index at 0; the key is still the
                        // shortened name.
                        index = Integer.parseInt(num);
                    } catch (Exception e) {
                    }
                }
                List<Integer> lastValue = mNameMap.get(key);
                if (lastValue == null) {
                    lastValue = new ArrayList<Integer>();
                }
                // Repeated numbers are kept, so a key's list has one entry per module carrying
                // that name.
                lastValue.add(index);

                mNameMap.put(key, lastValue);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 匹配中阶段UI
     */
    private void initView() {
        mRmHintView.setText(R.string.str_devices_ensure_box_close_to_rm);
        mMatchView.setImageResource(R.drawable.stb_match);
    }

    /**
     * 继续测试遥控码
     *
     * @param rmTvCodeInfo
     */
    private void testNext(RmTvCodeInfo rmTvCodeInfo) {
        // Once mute is confirmed the test is over and the module is created with its full button
        // set (flag false).
        if(mCurTestBtnKey == "mute"){
            //完成Tv模块创建
            new RmTvModuleSaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, false);
        }else{
            //获取该按钮的遥控码list
            ArrayList<RmTvCodeInfo> codeList = null;
            // Fixed order of functions. Each call filters mCodeList by the code just confirmed,
            // then lists the next function's distinct codes and moves mCurTestBtnKey to it.
            if(mCurTestBtnKey == "power"){
                codeList = checkOutBtnCodeList("volume_up", rmTvCodeInfo);
            }else if(mCurTestBtnKey == "volume_up"){
                codeList = checkOutBtnCodeList("volume_down", rmTvCodeInfo);
            }else if(mCurTestBtnKey == "volume_down"){
                codeList = checkOutBtnCodeList("exit", rmTvCodeInfo);
            }else if(mCurTestBtnKey == "exit"){
                codeList = checkOutBtnCodeList("menu", rmTvCodeInfo);
            }else if(mCurTestBtnKey == "menu"){
                codeList = checkOutBtnCodeList("mute", rmTvCodeInfo);
            }

            //若list.size<=1 && 不是第一次测试就直接跳转
            if(codeList != null && codeList.size()<=1 && mCurTestBtnKey != "power"){
                // A step with zero or one code needs no choice, so it is skipped by recursing with
                // the same confirmed code. Filtering by that code again removes nothing. Recursion
                // continues until a step has two or more codes, or until mute is passed and the
                // module is saved.
                testNext(mRmTvCodeInfo);
            }else{
                // Replace the previous step's codes with this step's list before rebuilding the
                // pages.
                mTestCodeList.clear();
                mTestCodeList.addAll(codeList);
                //初始化测试下一组遥控码按钮
                initTestButton();
            }
        }
    }

    private void initTestStartHintView() {
        mCurAcTestHintView.setText(getString(R.string.str_devices_click_button_test_box));
    }

    private void initTestEndHintView() {
        mCurAcTestHintView.setText(getString(R.string.str_devices_box_any_reaction));
    }

    /**
     * 初始化测试遥控码组按钮组
     */
    private void initTestButton() {
        initTestStartHintView();
        // 递增x步
        mStepCount++;

        // One inflated page per code, each holding its own test button tagged with the code it
        // sends.
        List<View> list = new ArrayList<View>();
        for (int i = 0; i < mTestCodeList.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.rm_ac_test_item_layout, null);
            TextView hintView = (TextView) view.findViewById(R.id.test_ac_info_view);
            Button testBtn = (Button) view.findViewById(R.id.btn_test);
            testBtn.setTag(mTestCodeList.get(i));
            // The hint shows mStepCount, which counts only the steps actually shown, not the ones
            // skipped.
            hintView.setText(getString(R.string.str_devices_button, mStepCount));
            // The power step shows an image button with no text. Later steps show the function's
            // name and alternate between two backgrounds by step parity: the second shown step
            // uses rm_test2, the third uses rm_test1.
            if(mCurTestBtnKey.equals("power")){
                testBtn.setText(null);
                testBtn.setBackgroundResource(R.drawable.btn_rm_tv_test_selector);
            }else if(mStepCount % 2 == 1){
                testBtn.setText(BLRMConstants.getRmBtnNameByFuncation(this, mTestCodeList.get(i).getFunction()));
                testBtn.setBackgroundResource(R.drawable.rm_test1_btn_selector);
            }else{
                testBtn.setText(BLRMConstants.getRmBtnNameByFuncation(this, mTestCodeList.get(i).getFunction()));
                testBtn.setBackgroundResource(R.drawable.rm_test2_btn_selector);
            }
            // The tag carries the code, so each page's button sends its own code through
            // SendRmCodeTask.
            testBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RmTvCodeInfo url = (RmTvCodeInfo) v.getTag();
                    new SendRmCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, url);
                }
            });

            list.add(view);
        }
        // A new adapter replaces the previous step's pages.
        mTvAdapter = new TvAdapter(list);
        mBodyViewPager.setAdapter(mTvAdapter);

        // Arrow visibility is set here directly for the fresh page set. A single page hides both
        // arrows; otherwise only the right arrow shows, matching the first page.
        if (mTestCodeList.size() == 1) {
            mLastAcBtn.setVisibility(View.INVISIBLE);
            mNextAcBtn.setVisibility(View.INVISIBLE);
        } else {
            mLastAcBtn.setVisibility(View.INVISIBLE);
            mNextAcBtn.setVisibility(View.VISIBLE);
        }
        // Result buttons stay hidden until the first send of this step completes.
        mCtrResultLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 查找出某一按钮的遥控码List
     * @param btnKay
     * @param rmTvCodeInfo
     */
    private ArrayList<RmTvCodeInfo> checkOutBtnCodeList(String btnKay, RmTvCodeInfo rmTvCodeInfo) {
        // Side effect: the function under test changes here, before any pages are built.
        mCurTestBtnKey = btnKay;
        ArrayList<RmTvCodeInfo> testCodeList = new ArrayList<RmTvCodeInfo>();

        // With a confirmed code, every candidate set lacking an entry with the same value and
        // function is dropped.
        if(rmTvCodeInfo != null){
            ArrayList<RmTvCodeInfoResult> removeCodeList = new ArrayList<RmTvCodeInfoResult>();
            for (RmTvCodeInfoResult tvCodeInfoResult : mCodeList) {
                List<RmTvCodeInfo> functionList = tvCodeInfoResult.getFunctionList();
                if (!existValueCode(functionList, rmTvCodeInfo.getValue(), rmTvCodeInfo.getFunction())) {
                    removeCodeList.add(tvCodeInfoResult);
                }
            }

            // Removal happens after the loop, since removing from mCodeList while iterating it
            // would throw ConcurrentModificationException.
            mCodeList.removeAll(removeCodeList);
        }

        // From each remaining set, take its first entry for btnKay whose value is not collected
        // yet. Sets A(value 5), B(5) and C(7) give the codes 5 and 7, which makes two pages. A set
        // whose first such entry repeats a collected value may still contribute a later entry of
        // the same function.
        for (RmTvCodeInfoResult tvCodeInfoResult : mCodeList) {
            List<RmTvCodeInfo> functionList = tvCodeInfoResult.getFunctionList();
            for (int i = 0; i < functionList.size(); i++) {
                RmTvCodeInfo codeInfo = functionList.get(i);
                if (codeInfo.getFunction().equals(btnKay) && !existValueCode(testCodeList, codeInfo.getValue(), btnKay)) {
                    testCodeList.add(codeInfo);
                    break;
                }
            }
        }
        return testCodeList;
    }

    /**
     * 检查value是否重复
     *
     * @param functionList
     * @param value
     * @param btnkey
     * @return
     */
    private boolean existValueCode(List<RmTvCodeInfo> functionList, long value, String btnkey) {
        // Linear scan that matches on both value and function; an empty list gives false.
        boolean exist = false;
        for (int i = 0; i < functionList.size(); i++) {
            if (functionList.get(i).getValue() == value && functionList.get(i).getFunction().equals(btnkey)) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /**
     * 创建完成模块完成清空之前旧Activity
     */
    public void cleanActivityList() {
        // Finishes every tracked activity except the home page, template list and module list
        // screens.
        for (Activity aty : mApplication.mActivityList) {
            if (!(aty instanceof HomePageActivity) && !(aty instanceof RMTemplateListActivity) && !(aty instanceof RmModuleListActivity)) {
                aty.finish();
            }
        }
    }

    /**
     * 获得遥控设备SQL所存储的设备btnAction
     *
     * @return
     */
    private List<BLRmButtonInfo> contentStr() {
        List<BLRmButtonInfo> list = new ArrayList<BLRmButtonInfo>();
        // Takes the first surviving candidate set as the match and turns all its functions into
        // button rows. This requires mCodeList to be non-empty.
        List<RmTvCodeInfo> codeList = mCodeList.get(0).getFunctionList();
        for (RmTvCodeInfo codeInfo : codeList) {
            BLRmButtonInfo btnInfo = new BLRmButtonInfo();
            btnInfo.setIndex(codeInfo.getIndex());
            btnInfo.setName(codeInfo.getName());
            btnInfo.setFunction(codeInfo.getFunction());
            BLRmButtonCodeInfo btnCodeInfo = new BLRmButtonCodeInfo();
            // Raw code bytes are stored as a hex string in a single code entry per button.
            btnCodeInfo.setCode(BLCommonUtils.bytesToHexString(codeInfo.getCode()));
            btnInfo.getCodeList().add(btnCodeInfo);
            list.add(btnInfo);
        }
        return list;
    }

    /**
     * 存储模块关联信息及按钮数据
     *
     * @param btnList
     * @param moduleId
     */
    private void createOtherInfo(List<BLRmButtonInfo> btnList, String moduleId) {
        try {
            ModuleRelationInfoDao blCloudTvInfoDao = new ModuleRelationInfoDao(getHelper());
            ModuleRelationInfo blCloudTvInfo = new ModuleRelationInfo();
            blCloudTvInfo.setModuleId(moduleId);
            // Links the new module to the IR id of the first surviving candidate set.
            blCloudTvInfo.setIrid(mCodeList.get(0).getIrId());
            blCloudTvInfoDao.createOrUpdate(blCloudTvInfo);

            // A module saved without buttons gets only the relation row.
            if (btnList != null) {
                createBtnList(btnList, moduleId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建Tv遥控按钮数据
     *
     * @param btnList
     * @param moduleId
     */
    private void createBtnList(List<BLRmButtonInfo> btnList, String moduleId) {
        try {
            BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(getHelper());
            // Database errors are printed and otherwise ignored, as in the other local writes.
            btnInfoDao.create(btnList, moduleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建直播电视节目单
     * @param timestampResult
     * @param releationModuleId
     * @param channelList
     * @return
     */
    private boolean createStbChannelModule(RequestTimestampResult timestampResult , String releationModuleId, List<BLRmBrandInfo> channelList){
        // Creates the channel-guide module tied to the box module just created. It runs on the
        // save task's background thread and reuses that task's timestamp and key. It returns true
        // only when the server reports error 0.
        boolean result = false;
        byte[] request = null;
        CreateModuleParam moduleParam = new CreateModuleParam();
        moduleParam.setUserid(AppContents.getUserInfo().getUserId());
        // Called after the first module's success has written the new family version, so this
        // request carries that version.
        moduleParam.setVersion(mBlFamilyInfo.getVersion());
        ModuleInfo module = new ModuleInfo();
        module.setFollowdev(1);
        module.setFamilyid(mBlFamilyInfo.getFamilyId());
        module.setModuletype(14);
        module.setName(getString(R.string.str_devices_tv_assistant));
        module.setRoomid(mRoomInfo.getRoomId());
        module.setIcon(BLApiUrls.Family.RM_CHANNEL());

        ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
        content.setDid(mDeviceInfo.getDid());
        List<BLRmButtonInfo> btList = null;
        // Without a channel list the module is sent with no content.
        if(channelList != null){
            btList = createChanelBtnList(channelList);
            content.setContent(JSON.toJSONString(btList));
        }


        module.getModuledev().add(content);

        ModuleRelationInfo relationInfo = new ModuleRelationInfo();
        // Points the channel module back at the box module through releationModuleId.
        relationInfo.setRelationId(releationModuleId);

        if(mProvinceInfo != null){
            relationInfo.setProvinceid(mProvinceInfo.getProvinceid());
        }
        if(mCityInfo != null){
            relationInfo.setCityid(mCityInfo.getCityid());
        }
        if(mStbProviderInfo != null){
            relationInfo.setProviderid(mStbProviderInfo.getProviderid());
            relationInfo.setPostcode(mStbProviderInfo.getPostcode());
            relationInfo.setProvidertype(mStbProviderInfo.getProvidertype());
        }
        // Region and provider details travel as the module's extend JSON, and the same object is
        // stored locally on success.
        module.setExtend(JSON.toJSONString(relationInfo));
        moduleParam.setModuleinfo(module);
        String d = JSON.toJSONString(moduleParam);
        // The JSON body is AES encrypted with the key returned by the timestamp request.
        byte[] key = BLCommonUtils.parseStringToByte(timestampResult.getKey());
        request = BLEncryptUtils.aesNoPadding(key, d);

        // The header signature is the MD5 of the plain body, a fixed string, the timestamp and the
        // user id, in that order.
        UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                BLEncryptUtils.MD5String(d + "ACCESS_KEY_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
        baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
        baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
        baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

        FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(this);
        CreateModuleResult contResult = httpAccessor.execute(
                BLApiUrls.Family.ADD_MODULE(), mBlFamilyInfo.getFamilyId(),
                baseHeadParam, request, CreateModuleResult.class);
        // On success, the room list refresh flag is set, the new family version is saved, and the
        // module, relation and channel button rows are written locally.
        if (null != contResult && contResult.getError() == 0) {
            // 需要刷新房间列表页
            BLSettings.MEED_REFRESH_ROOM = true;

            result = true;
            mBlFamilyInfo.setVersion(contResult.getVersion());
            mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
            createMode(module, contResult.getModuleid());
            createChannelModeRelation(relationInfo, contResult.getModuleid());
            if(btList != null){
                createBtnList(btList, contResult.getModuleid());
            }
        }
        return result;
    }

    /**
     * 将频道List转换为按钮List
     * @param channelList
     * @return
     */
    private List<BLRmButtonInfo> createChanelBtnList(List<BLRmBrandInfo> channelList) {
        // Each channel becomes a button whose extend holds the serial number as text and whose
        // background is the channel icon. A null input gives null.
        List<BLRmButtonInfo> list = null;
        if(channelList != null) {
            list = new ArrayList<BLRmButtonInfo>();
            for (int i = 0; i < channelList.size(); i++) {
                BLRmBrandInfo channel = channelList.get(i);
                BLRmButtonInfo btnInfo = new BLRmButtonInfo();
                btnInfo.setName(channel.getName());
                btnInfo.setExtend(channel.getSerialnum()+"");
                btnInfo.setBackgroud(channel.getIcon());
                list.add(btnInfo);
            }
        }
        return list;
    }

    /**
     * 获取运营商的直播频道
     * @return
     */
    private List<BLRmBrandInfo> queryChanelList() {
        List<BLRmBrandInfo> chanelList = null;
        RmTvChannelResult result = null;
        // The query needs both a city and a provider; otherwise null is returned and the channel
        // module gets no content.
        if(mCityInfo != null && mStbProviderInfo != null) {
            try {
                UserHeadParam baseHeadParam = new UserHeadParam();
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setLanguage(BLCommonUtils.getLanguage());
                baseHeadParam.setLicenseid(BLLet.getLicenseId());
                //当前系统时间，单位秒
                baseHeadParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                // sign使用去掉 Query String 后的URL
                baseHeadParam.setSign(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID().replaceAll("\\?.+", ""), null);

                // The request body names the city as locateid, plus the provider id and type.
                JSONObject bodyObj = new JSONObject();
                bodyObj.put("locateid", mCityInfo.getCityid());
                bodyObj.put("providerid", mStbProviderInfo.getProviderid());
                bodyObj.put("providertype", mStbProviderInfo.getProvidertype());

                String body = bodyObj.toString();
                BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(this);
                RmTvChannelResponse resultTemp = postAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID(),
                        baseHeadParam, body, RmTvChannelResponse.class);
                // The response is copied into RmTvChannelResult with version "0". Only error 0
                // with non-null data yields a list.
                if(resultTemp != null) {
                    result = new RmTvChannelResult();
                    result.setError(resultTemp.getError());
                    result.setMsg(resultTemp.getMsg());
                    result.setVerision("0");
                    result.setData(resultTemp.getRespbody().getTvchannel());
                }

                if (result != null && result.getError() == 0) {
                    if(result.getData()!= null){
                        chanelList = result.getData();
                    }
                }
            } catch (Exception e) {
                // Any failure, including a response without a body, ends in a null list.
                e.printStackTrace();
            }
        }
        return chanelList;
    }

    private void createChannelModeRelation(ModuleRelationInfo relationInfo, String moudleId) {
        try {
            ModuleRelationInfoDao stbIrChannelInfoDao = new ModuleRelationInfoDao(getHelper());
            // The module id is set on the passed object before the upsert, so the caller's
            // relation object is changed too.
            relationInfo.setModuleId(moudleId);
            stbIrChannelInfoDao.createOrUpdate(relationInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private BLModuleInfo createMode(ModuleInfo module, String moudleId) {
        // Builds the local row from the module sent to the server plus the server's id. If the
        // database write fails, the exception is printed and the built object is still returned.
        BLModuleInfo blIRVirtualDevInfo = null;
        try {
            blIRVirtualDevInfo = new BLModuleInfo();
            blIRVirtualDevInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            blIRVirtualDevInfo.setDid(mDeviceInfo.getDid());
            blIRVirtualDevInfo.setModuleId(moudleId);
            blIRVirtualDevInfo.setName(module.getName());
            blIRVirtualDevInfo.setRoomId(module.getRoomid());
            blIRVirtualDevInfo.setType(module.getModuletype());
            blIRVirtualDevInfo.setFollowDev(module.getFollowdev());
            blIRVirtualDevInfo.setIconPath(module.getIcon());
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(blIRVirtualDevInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blIRVirtualDevInfo;
    }

    /**
     * Creates the box module and then the channel module on the server, and stores the box module
     * locally on the UI thread. Its parameter is true for a self-learn save, which has no buttons
     * and no channel query.
     */
    class RmTvModuleSaveTask extends AsyncTask<Boolean, Void, CreateModuleResult> {
        private ModuleInfo module;
        private List<BLRmButtonInfo> btList;
        private List<BLRmBrandInfo> channelList;
        private BLProgressDialog progressDialog;
        private boolean isEmptyModule = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMStbMatchActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(Boolean... params) {
            byte[] request = null;
            CreateModuleResult result = null;
            // params[0] must be supplied; every caller in this class passes exactly one Boolean.
            isEmptyModule = params[0];

            // Channels are only fetched for a fully matched remote.
            if(!isEmptyModule){
                channelList = queryChanelList();
            }
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMStbMatchActivity.this);
            // Without a valid timestamp nothing is sent, the result stays null, and onPostExecute
            // only dismisses the dialog.
            if(timestampResult != null && timestampResult.getError() == 0){
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleParam.setVersion(mBlFamilyInfo.getVersion());

                module = new ModuleInfo();
                module.setFollowdev(1);
                module.setFamilyid(mBlFamilyInfo.getFamilyId());
                module.setModuletype(12);
                module.setName(mModuleName);
                module.setRoomid(mRoomInfo.getRoomId());
                module.setIcon(mIconPath);

                ModuleRelationInfo relationInfo = new ModuleRelationInfo();

                // Even a self-learn save records the IR id of the first candidate set, so
                // mCodeList must still be non-empty here.
                relationInfo.setIrid(mCodeList.get(0).getIrId());
                if(mStbProviderInfo != null){
                    relationInfo.setPostcode(mStbProviderInfo.getPostcode());
                    relationInfo.setProvidertype(mStbProviderInfo.getProvidertype());
                }
                module.setExtend(JSON.toJSONString(relationInfo));

                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                // Button content is sent only for a full match; btList stays null otherwise, which
                // also skips the local button rows.
                if(!isEmptyModule){
                    btList = contentStr();
                    content.setContent(JSON.toJSONString(btList));
                }

                content.setDid(mDeviceInfo.getDid());
                module.getModuledev().add(content);
                moduleParam.setModuleinfo(module);
                String d = JSON.toJSONString(moduleParam);
                // Same encryption and signing scheme as createStbChannelModule.
                byte[] key = BLCommonUtils.parseStringToByte(timestampResult.getKey());
                request = BLEncryptUtils.aesNoPadding(key, d);

                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(d + "ACCESS_KEY_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMStbMatchActivity.this);
                // When the accessor's listener reports success, a fresh task is started with the
                // same flag.
                httpAccessor.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                        new RmTvModuleSaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                                isEmptyModule);
                    }
                });
                CreateModuleResult contResult = httpAccessor.execute(
                        BLApiUrls.Family.ADD_MODULE(), mBlFamilyInfo.getFamilyId(),
                        baseHeadParam, request, CreateModuleResult.class);
                result = contResult;
                // On success the channel module is created right away on this thread. For a
                // self-learn save channelList is null, so that module has no content. Its boolean
                // result is not used.
                if (null != contResult && contResult.getError() == 0) {
                    // 需要刷新房间列表页
                    BLSettings.MEED_REFRESH_ROOM = true;
                    mBlFamilyInfo.setVersion(contResult.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                    createStbChannelModule( timestampResult, contResult.getModuleid(), channelList);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed whatever the outcome; only error 0 moves on.
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // Local rows are written here, after the server call, using the module fields kept
                // by doInBackground.
                BLModuleInfo blModuleInfo = createMode(module, result.getModuleid());
                // 创建遥控码关联信息及按钮数据
                createOtherInfo(btList, result.getModuleid());
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_MODEL", blModuleInfo);
                intent.setClass(RMStbMatchActivity.this, RMStbActivity.class);
                startActivity(intent);
                // Opens the remote screen, then closes the other screens except the listed types
                // before going back.
                cleanActivityList();
                back();
            }
        }
    }

    /**
     * Sends one IR code to the device and shows an animation while it runs. Completion always
     * reveals the success and fail buttons.
     */
    private class SendRmCodeTask extends AsyncTask<RmTvCodeInfo, Void, BLStdControlResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mControlAnimView.setVisibility(View.VISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) mControlAnimView.getDrawable();
            animationDrawable.start();
        }

        @Override
        protected BLStdControlResult doInBackground(RmTvCodeInfo... params) {
            BLStdControlResult result = null;
            // Stored for the success button, which passes it on as the confirmed code.
            mRmTvCodeInfo = params[0];

            BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(
                    BLCommonUtils.bytesToHexString(mRmTvCodeInfo.getCode()));
            // Up to three tries. The first successful result is returned; if all three fail, the
            // result is null.
            for (int i = 0; i < 3; i++) {
                result = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, controlJson);
                if(result != null && result.succeed()){
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            mControlAnimView.setVisibility(View.INVISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) mControlAnimView.getDrawable();
            animationDrawable.stop();
            // The buttons appear even when the send failed, so the user judges by what the box
            // did.
            mCtrResultLayout.setVisibility(View.VISIBLE);

            initTestEndHintView();
        }
    }

    /**
     * Pager over views built in advance. It never inflates anything and holds exactly the list it
     * was given.
     */
    private class TvAdapter extends PagerAdapter {
        private List<View> list;

        public TvAdapter(List<View> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its own view, so identity is the match.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the prebuilt view for this position and returns it as its key.
            container.addView(list.get(position));
            return list.get(position);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A copy, as onDestroy clears the list itself.
        outState.putSerializable("INTENT_ARRAY", new ArrayList<RmTvCodeInfoResult>(mCodeList));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the candidates when the screen goes away; a re-created screen restores them from
        // the saved copy.
        mCodeList.clear();
        mCodeList = null;
    }
}
