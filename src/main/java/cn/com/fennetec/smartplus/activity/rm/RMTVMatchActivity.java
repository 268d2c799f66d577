/*
 * Guides the user through matching an infrared TV remote. Candidate code sets arrive through the
 * intent, and for one key at a time the activity shows one page per distinct code value, sends the
 * chosen code through the device, and asks whether the TV reacted. Confirming a code prunes the
 * candidate sets to those that contain it and moves on to the next key in a fixed sequence,
 * skipping keys that no longer offer a choice. The click handlers and async tasks all share
 * mCodeList, mTestCodeList, mCurTestBtnKey and mRmTvCodeInfo. When the sequence ends, or the user
 * chooses self-learning, a save task creates the module on the server, stores it locally and opens
 * the TV control screen.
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
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.RmTvCodeInfo;
import cn.com.fennetec.smartplus.http.data.RmTvCodeInfoResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class RMTVMatchActivity extends TitleActivity {

    private ImageView mControlAnimView;
    private TextView mCurAcTestHintView;
    private ImageButton mLastAcBtn;
    private ImageButton mNextAcBtn;

    private ViewPager mBodyViewPager;

    private Button mCtrSuccessBtn;
    private Button mCtrFailBtn;
    private LinearLayout mCtrResultLayout;

    // 当前测试的按钮的key
    private String mCurTestBtnKey;

    // 当前遥控器信息
    private BLRmBrandInfo mBrandInfo;
    /**
     * Candidate code sets from the intent. checkOutBtnCodeList prunes this list in place after
     * each confirmed key, so after a full match its first element is the set that
     * RmTvModuleSaveTask and contentStr save.
     */
    private ArrayList<RmTvCodeInfoResult> mCodeList = new ArrayList<RmTvCodeInfoResult>();

    private BLDeviceInfo mDeviceInfo;
    /**
     * Codes for the key under test, one per distinct value. initTestButton turns each one into a
     * ViewPager page.
     */
    private ArrayList<RmTvCodeInfo> mTestCodeList = new ArrayList<RmTvCodeInfo>();
    private BLFamilyInfo mBlFamilyInfo;
    private String mModuleName;
    private BLRoomInfo mRoomInfo;
    private String mIconPath;

    private TvAdapter mTvAdapter;

    /**
     * Counts initTestButton calls, so it is 1 on the power step. It is shown in the page hint, and
     * its parity alternates the button background from one step to the next.
     */
    private int mStepCount = 0;
    /**
     * Code sent most recently by SendRmCodeTask. The success button passes it to testNext as the
     * confirmed code.
     */
    private RmTvCodeInfo mRmTvCodeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_match_layout);
        setTitle(R.string.str_devices_matching_test);
        setBackWhiteVisible();

        // Read from a static field of HomePageActivity, so that field must be set before this
        // screen opens. The save task dereferences it for the family id and version.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;

        mCodeList = (ArrayList<RmTvCodeInfoResult>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        // Views and listeners are set up before the power list is built and shown. initTestButton
        // needs the views, mTestCodeList and mCurTestBtnKey, and checkOutBtnCodeList sets that key
        // as a side effect.
        findView();
        setListener();
        // 初始化显示测试按钮
        mTestCodeList.addAll(checkOutBtnCodeList("power", null));
        // No candidate set is pruned on this first call because the confirmed code passed to
        // checkOutBtnCodeList is null.
        initTestButton();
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
                // Moves back one page only when the pager is not already on the first page.
                if (mBodyViewPager.getCurrentItem() > 0) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() - 1);
                }
            }
        });

        mNextAcBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mBodyViewPager.getCurrentItem() < mTvAdapter.getCount()) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                }
            }
        });

        mBodyViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Changing page hides the success/fail buttons and restores the tap-to-test hint,
                // so a reaction is only judged on the page whose code was just sent.
                mCtrResultLayout.setVisibility(View.INVISIBLE);
                initTestStartHintView();
                // The first page hides the previous arrow and the last page hides the next arrow.
                // With a single page, both are hidden.
                if (arg0 == 0) {
                    mLastAcBtn.setVisibility(View.INVISIBLE);
                } else {
                    mLastAcBtn.setVisibility(View.VISIBLE);
                }

                if (arg0 == mTvAdapter.getCount() - 1) {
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
                // Failure is handled by page position. On any page before the last, other than
                // index 2, the pager simply advances. Example with five pages: fail on 0, 1 or 3
                // advances; fail on 2 opens the self-learn/continue dialog; fail on 4 opens the
                // final dialog.
                if (mBodyViewPager.getCurrentItem() < mTvAdapter.getCount() - 1 && mBodyViewPager.getCurrentItem() != 2) {
                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                } else if (mBodyViewPager.getCurrentItem() == 2 && mBodyViewPager.getCurrentItem() != mTvAdapter.getCount() - 1) {// 第三个
                    // 当前进行测试第三个按键的情况下，如果该遥控器测试完都没有结果，需要提示其进行自学习，否则继续测试下一个按键
                    BLAlert.showDilog(RMTVMatchActivity.this, getString(R.string.str_devices_friendly_reminder),
                            getString(R.string.str_devices_no_matching_code), getString(R.string.str_devices_self_learn),
                            getString(R.string.str_devices_continue_test), new BLDialogOnClickListener() {
                                // Continue testing moves on to the next candidate page.
                                @Override
                                public void onNegativeClick() {
                                    super.onNegativeClick();
                                    mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                                }

                                @Override
                                public void onPositiveClick() {
                                    // Self-learn saves the module with emptyModule true, so no
                                    // button codes are sent or stored.
                                    super.onPositiveClick();
                                    new RmTvModuleSaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, true);
                                }
                            });
                } else {// 最后一个
                    // Last page, which includes index 2 when there are exactly three pages. Only
                    // self-learn leads anywhere; no negative handler is overridden, so cancel
                    // leaves the user on this page.
                    BLAlert.showDilog(RMTVMatchActivity.this, getString(R.string.str_common_hint),
                            getString(R.string.str_devices_help_match_correct_code, mBrandInfo.getName()), getString(R.string.str_devices_self_learn),
                            getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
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
                // Success confirms the code sent last and moves the match on to the next key.
                testNext(mRmTvCodeInfo);
            }
        });
    }

    private void testNext(RmTvCodeInfo codeInfo) {
        // Keys are tested in the order power, volume_up, volume_down, channel_up, mute, up, 1,
        // menu. Confirming menu ends matching and saves the module with its button content.
        if (mCurTestBtnKey == "menu") {// 如果当前测试的是最后一个按键，则保存模块
            new RmTvModuleSaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, false);
        } else {// 否则根据当前测试的按键确定下一组数据
            // checkOutBtnCodeList prunes mCodeList to sets holding the confirmed code and also
            // sets mCurTestBtnKey to the new key, so the check below sees the new key.
            List<RmTvCodeInfo> codeLis = null;
            if (mCurTestBtnKey == "power") {
                codeLis = checkOutBtnCodeList("volume_up", codeInfo);
            } else if (mCurTestBtnKey == "volume_up") {
                codeLis = checkOutBtnCodeList("volume_down", codeInfo);
            } else if (mCurTestBtnKey == "volume_down") {
                codeLis = checkOutBtnCodeList("channel_up", codeInfo);
            } else if (mCurTestBtnKey == "channel_up") {
                codeLis = checkOutBtnCodeList("mute", codeInfo);
            } else if (mCurTestBtnKey == "mute") {
                codeLis = checkOutBtnCodeList("up", codeInfo);
            } else if (mCurTestBtnKey == "up") {
                codeLis = checkOutBtnCodeList("1", codeInfo);
            } else if (mCurTestBtnKey == "1") {
                codeLis = checkOutBtnCodeList("menu", codeInfo);
            }

            // 如果开关和音量+或者音量-测试完只有一个数据的话，不跳过允许进行第二个按钮的测试
            if (codeLis == null || codeLis.size() > 1 || mCurTestBtnKey == "power" || mCurTestBtnKey == "volume_up" || mCurTestBtnKey == "volume_down") {
                mTestCodeList.clear();
                mTestCodeList.addAll(codeLis);
                initTestButton();
            } else {
                testNext(mRmTvCodeInfo);
            }
        }

    }

    /**
     * 设置当前测试按钮说明TextView
     */
    private void initTestStartHintView() {
        mCurAcTestHintView.setText(getString(R.string.str_devices_click_button_test_tv));
    }

    /**
     * 设置当前测试按钮说明TextView
     */
    private void initTestEndHintView() {
        // Shown once a send completes, asking whether the TV reacted.
        mCurAcTestHintView.setText(getString(R.string.str_devices_tv_any_reaction));
    }

    /**
     * 初始化按钮
     */
    private void initTestButton() {
        // Rebuilds every page for mTestCodeList and installs a new adapter in place of the
        // previous step's pages.
        initTestStartHintView();
        // mStepCount is incremented before any page is built, so every page of one step shows the
        // same step number.
        mStepCount++;
        List<View> list = new ArrayList<View>();
        for (int i = 0; i < mTestCodeList.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.rm_ac_test_item_layout, null);
            TextView hintView = (TextView) view.findViewById(R.id.test_ac_info_view);
            Button testButton = (Button) view.findViewById(R.id.btn_test);
            // The tag carries each page's code, so the shared click handler knows which code to
            // send.
            testButton.setTag(mTestCodeList.get(i));
            hintView.setText(getString(R.string.str_devices_button, mStepCount));
            // Power buttons show only an image background. Later steps are labelled by function
            // name and alternate backgrounds by step parity: for example, step 2 uses rm_test2 and
            // step 3 uses rm_test1.
            if (mCurTestBtnKey.equals("power")) {
                testButton.setText(null);
                testButton.setBackgroundResource(R.drawable.btn_rm_tv_test_selector);
            } else if (mStepCount % 2 == 1) {
                testButton.setText(BLRMConstants.getRmBtnNameByFuncation(this, mTestCodeList.get(i).
                        getFunction()));
                testButton.setBackgroundResource(R.drawable.rm_test1_btn_selector);
            } else {
                testButton.setText(BLRMConstants.getRmBtnNameByFuncation(this, mTestCodeList.get(i).getFunction()));
                testButton.setBackgroundResource(R.drawable.rm_test2_btn_selector);
            }

            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RmTvCodeInfo codeInfo = (RmTvCodeInfo) v.getTag();
                    // A code with no data shows a toast instead of being sent.
                    if (codeInfo.getCode() == null) {
                        BLCommonUtils.toastShow(RMTVMatchActivity.this, R.string.str_err_irdata_isnull);
                    } else {
                        new SendRmCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, codeInfo);
                    }
                }
            });
            list.add(view);
        }
        mTvAdapter = new TvAdapter(list);
        mBodyViewPager.setAdapter(mTvAdapter);

        // With one page, both arrows are hidden. Otherwise the user starts on the first page with
        // only the next arrow visible.
        if (mTestCodeList.size() == 1) {
            mLastAcBtn.setVisibility(View.INVISIBLE);
            mNextAcBtn.setVisibility(View.INVISIBLE);
        } else {
            mLastAcBtn.setVisibility(View.INVISIBLE);
            mNextAcBtn.setVisibility(View.VISIBLE);
        }
        // The success/fail buttons stay hidden until a code is sent for this step.
        mCtrResultLayout.setVisibility(View.INVISIBLE);
    }

    // 控制命令
    private class SendRmCodeTask extends AsyncTask<RmTvCodeInfo, Void, BLStdControlResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Requires the image view's drawable to be an AnimationDrawable, since it is cast here
            // and in onPostExecute.
            mControlAnimView.setVisibility(View.VISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) mControlAnimView.getDrawable();
            animationDrawable.start();
        }

        @Override
        protected BLStdControlResult doInBackground(RmTvCodeInfo... params) {
            BLStdControlResult tmpResult = null;
            // Stored in the background so that, once the send finishes, the success button
            // confirms exactly this code.
            mRmTvCodeInfo = params[0];
            // The code bytes are converted to a hex string and wrapped as an IR send command for
            // the device.
            BLStdControlParam controlJson = BLDevCtrDataUtils.rmIrControl(BLCommonUtils.bytesToHexString(mRmTvCodeInfo.getCode()));
            // Up to three attempts, stopping at the first result that reports success. If all
            // three fail, the method returns null.
            for (int i = 0; i < 3; i++) {
                BLStdControlResult res = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, controlJson);
                if (res != null && res.succeed()) {
                    tmpResult = res;
                    break;
                }
            }
            return tmpResult;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // The result is not inspected: the buttons appear either way, and the user judges by
            // whether the TV reacted.
            mControlAnimView.setVisibility(View.INVISIBLE);
            AnimationDrawable animationDrawable = (AnimationDrawable) mControlAnimView.getDrawable();
            animationDrawable.stop();
            mCtrResultLayout.setVisibility(View.VISIBLE);
            initTestEndHintView();
        }
    }

    /**
     * Serves views that were built in advance. instantiateItem returns the view itself, which is
     * why isViewFromObject can compare by identity.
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
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view on destroy lets instantiateItem add that same view again when the
            // page comes back.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(list.get(position));
            return list.get(position);
        }
    }

    /**
     * 保存模块
     *
     */
    private class RmTvModuleSaveTask extends AsyncTask<Boolean, Void, CreateModuleResult> {
        private BLProgressDialog progressDialog;
        /**
         * Stays null for an empty module, so createOtherInfo then stores no buttons.
         */
        private List<BLRmButtonInfo> mBtList;

        /**
         * True for self-learn (module without button codes), false after a full match.
         */
        private boolean emptyModule;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMTVMatchActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(Boolean... params) {
            emptyModule = params[0];
            // A timestamp and key are required. Without error 0, the task returns null and
            // onPostExecute only dismisses the dialog.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMTVMatchActivity.this);
            CreateModuleResult moduleResult = null;
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setVersion(mBlFamilyInfo.getVersion());

                ModuleInfo module = new ModuleInfo();
                module.setFollowdev(1);
                module.setFamilyid(mBlFamilyInfo.getFamilyId());
                // Module type 11 and followdev 1 are repeated in createMode, so the local record
                // matches what is sent to the server.
                module.setModuletype(11);
                module.setName(mModuleName);
                module.setRoomid(mRoomInfo.getRoomId());
                module.setIcon(mIconPath);

                ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
                // Uses the ir id of the first remaining candidate set. After a full match that is
                // the matched set; after self-learn it is whichever set remains first.
                moduleRelationInfo.setIrid(mCodeList.get(0).getIrId());
                module.setExtend(JSON.toJSONString(moduleRelationInfo));

                ModuleInfo.ModuleContent moduleDev = new ModuleInfo.ModuleContent();
                moduleDev.setDid(mDeviceInfo.getDid());

                // Button content is attached only for a full match.
                if (!emptyModule) {
                    mBtList = contentStr();
                    String content = JSON.toJSONString(mBtList);
                    moduleDev.setContent(content);
                }
                module.getModuledev().add(moduleDev);
                param.setModuleinfo(module);
                String rawData = JSON.toJSONString(param);
                // The JSON body is AES-encrypted with the key returned alongside the timestamp.
                // The header signature is an MD5 of the raw JSON, a fixed salt string, the
                // timestamp and the user id.
                byte[] aes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), rawData);
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(rawData
                        + "YOUR_SIGN_SALT"
                        + timestampResult.getTimestamp()
                        + AppContents.getUserInfo()
                        .getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo()
                        .getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(
                        RMTVMatchActivity.this);
                // When the accessor reports success through this listener, a brand-new save task
                // starts with the same flag, rebuilding the request from a fresh timestamp.
                httpAccessor
                        .setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {

                            @Override
                            public void success() {
                                new RmTvModuleSaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, emptyModule);
                            }
                        });
                // Posts the encrypted body to the add-module URL and parses the reply as
                // CreateModuleResult.
                moduleResult = httpAccessor.execute(BLApiUrls.Family.ADD_MODULE(),
                        mBlFamilyInfo.getFamilyId(), baseHeadParam, aes, CreateModuleResult.class);
            }
            return moduleResult;
        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);
            // On error 0, the room refresh flag is set, the server's new family version is stored
            // and persisted, the module and its relations are saved locally, RMTvActivity opens,
            // and other screens are finished.
            if (result != null && result.getError() == 0) {
                BLSettings.MEED_REFRESH_ROOM = true;
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                BLModuleInfo moduleInfo = createMode(result);
                createOtherInfo(mBtList, result.getModuleid());
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_MODEL", moduleInfo);
                intent.setClass(RMTVMatchActivity.this, RMTvActivity.class);
                startActivity(intent);
                // 清除Activity
                cleanActivityList();
                back();
            }
            // The dialog is dismissed whether or not the save worked.
            progressDialog.dismiss();
        }

        /** 清除Activity */
        private void cleanActivityList() {
            // Keeps the home page, template list and module list screens, and finishes every other
            // activity in the application's list.
            List<Activity> list = mApplication.mActivityList;
            for (Activity activity : list) {
                if (activity instanceof HomePageActivity) {

                } else if (activity instanceof RMTemplateListActivity) {

                } else if (activity instanceof RmModuleListActivity) {

                } else {
                    activity.finish();
                }
            }
        }

        // 保存红外模块信息
        private BLModuleInfo createMode(CreateModuleResult result) {
            // Exceptions are printed and swallowed. The object is still returned and passed to the
            // next screen even if it was not stored.
            BLModuleInfo blModuleInfo = null;
            try {
                blModuleInfo = new BLModuleInfo();
                blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
                blModuleInfo.setDid(mDeviceInfo.getDid());
                blModuleInfo.setModuleId(result.getModuleid());
                blModuleInfo.setName(mModuleName);
                blModuleInfo.setRoomId(mRoomInfo.getRoomId());
                blModuleInfo.setType(11);
                blModuleInfo.setFollowDev(1);
                blModuleInfo.setIconPath(mIconPath);
                BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(
                        getHelper());
                blModuleInfoDao.createOrUpdate(blModuleInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return blModuleInfo;
        }

        // 保存红外模块其他信息
        private void createOtherInfo(List<BLRmButtonInfo> btnLis, String moduleId) {
            try {
                // TV数据保存
                ModuleRelationInfoDao blCloudTvInfoDao = new ModuleRelationInfoDao(getHelper());
                ModuleRelationInfo blCloudTvInfo = new ModuleRelationInfo();
                blCloudTvInfo.setModuleId(moduleId);
                blCloudTvInfo.setIrid(mCodeList.get(0).getIrId());
                blCloudTvInfoDao.createOrUpdate(blCloudTvInfo);
                // 按钮信息保存
                if (btnLis != null) {
                    BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(getHelper());
                    btnInfoDao.create(btnLis, moduleId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds one button per function of the first remaining candidate set. Each button carries its
     * index, name, function and a single hex code, and is used both as server content and for
     * local storage.
     */
    private List<BLRmButtonInfo> contentStr() {
        List<BLRmButtonInfo> list = new ArrayList<BLRmButtonInfo>();
        List<RmTvCodeInfo> codeList = mCodeList.get(0).getFunctionList();
        for (RmTvCodeInfo codeInfo : codeList) {
            BLRmButtonInfo btn = new BLRmButtonInfo();
            btn.setIndex(codeInfo.getIndex());
            btn.setName(codeInfo.getName());
            btn.setFunction(codeInfo.getFunction());
            BLRmButtonCodeInfo codeBtn = new BLRmButtonCodeInfo();
            codeBtn.setCode(BLCommonUtils.bytesToHexString(codeInfo.getCode()));
            btn.getCodeList().add(codeBtn);
            list.add(btn);
        }
        return list;
    }

    // 去除重复值测试数据
    private boolean existValueCode(List<RmTvCodeInfo> codeLis, long value, String btnkey) {
        // Returns true if any entry matches both value and function, and false for an empty list.
        boolean exist = false;
        for (int i = 0; i < codeLis.size(); i++) {
            if (codeLis.get(i).getValue() == value && codeLis.get(i).getFunction().equals(btnkey)) {
                exist = true;
                break;
            } else {
                exist = false;
            }
        }
        return exist;

    }

    private ArrayList<RmTvCodeInfo> checkOutBtnCodeList(String btnKey, RmTvCodeInfo rmTvCodeInfo) {
        // Side effect: this call sets the key under test, which testNext and initTestButton rely
        // on.
        mCurTestBtnKey = btnKey;
        ArrayList<RmTvCodeInfo> testCodeList = new ArrayList<RmTvCodeInfo>();
        // Drops every candidate set that lacks an entry with the confirmed code's value and
        // function. Example: sets A and B with power value 5, set C with power value 7; confirming
        // C's power leaves only C.
        if (rmTvCodeInfo != null) {
            ArrayList<RmTvCodeInfoResult> rmCodeInfoResults = new ArrayList<RmTvCodeInfoResult>();
            for (RmTvCodeInfoResult rcInfo : mCodeList) {
                List<RmTvCodeInfo> codeLis = rcInfo.getFunctionList();
                if (!existValueCode(codeLis, rmTvCodeInfo.getValue(), rmTvCodeInfo.getFunction())) {
                    rmCodeInfoResults.add(rcInfo);
                }
            }
            mCodeList.removeAll(rmCodeInfoResults);
        }
        // For each set, takes its first entry for btnKey whose value is not yet collected, then
        // stops scanning that set, so each set adds at most one page. With A, B, C above, the
        // power step shows two pages: A's value 5 and C's value 7.
        for (RmTvCodeInfoResult rcInfo : mCodeList) {
            List<RmTvCodeInfo> codeLis = rcInfo.getFunctionList();
            // 制作btnkey的数据放到一起，放之前判断是否有其他返回数据中已经存在带有较为btnkey值得数据，有则不添加
            for (int i = 0; i < codeLis.size(); i++) {
                RmTvCodeInfo info = codeLis.get(i);
                if (info.getFunction().equals(btnKey)) {
                    if (!existValueCode(testCodeList, info.getValue(), btnKey)) {
                        testCodeList.add(info);
                        break;
                    }
                }
            }
        }
        return testCodeList;
    }
}
