/*
 * Runs the main screen: a four-tab bar (home, scene, device list, me) whose fragments are added
 * once and then shown or hidden, a left drawer that slides the content along with it, and an
 * optional launch image with a countdown skip button. The current family lives in the static
 * mBlFamilyInfo; switchFamily sets it, hands it to the device manager and the home and me
 * fragments, reloads the family image and checks for devices lacking module data. At startup the
 * family saved for the user, or else the first family, is switched to after a 600 ms delay. When
 * the launching intent asks for it, a background task compares cloud family versions with local
 * ones and resyncs before rechecking devices. New intents, activity results and lifecycle
 * callbacks route back into switchFragment and switchFamily, and onPause stores the shown family
 * and room per user.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.landscape.LandscapeMainActivity;
import cn.com.fennetec.smartplus.activity.update.UpdateDeviceListActivity;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.BLLog;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.AppVersionCheckingTask;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLModuleStatusUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.data.BLCameraInfo;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.fragment.FamilyDeviceListFragment;
import cn.com.fennetec.smartplus.fragment.HomePageFragment;
import cn.com.fennetec.smartplus.fragment.HomeWindowFragment;
import cn.com.fennetec.smartplus.fragment.MeHomeFragment;
import cn.com.fennetec.smartplus.fragment.SceneHomeFragment;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.M1PalyInfoResult;
import cn.com.fennetec.smartplus.http.data.M1QueryDeviceInfoResult;
import cn.com.fennetec.smartplus.http.data.MyFamilyVersionInfo;
import cn.com.fennetec.smartplus.server.BLSDKUpdateService;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.FloatGuideView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also serves as the music selection listener for HomeWindowFragment, forwarding each callback to
 * the home fragment when it exists.
 */
public class HomePageActivity extends BaseActivity implements HomeWindowFragment.OnHomeMusicSelectListener {

    /**
     * Static and public, so it is shared by every instance and readable from other classes; null
     * means no family is shown yet, and onResume then picks the first family. onDestroy resets it
     * to null.
     */
    public static BLFamilyInfo mBlFamilyInfo;

    public BLImageLoaderUtils mBlImageLoaderUtils;
    /** Home page. */
    public static final int PAGE_HOME = 1;
    /** Scene page. */
    public static final int PAGE_SCENE = 2;
    /** Device page. */
    public static final int PAGE_DEV_LIST = 3;
    /** Me page. */
    public static final int PAGE_ME = 4;

    private Context mContext;

    private DrawerLayout mDrawerLayout;

    private FrameLayout mContentLayout;

    private LinearLayout mMenuLayout;

    public ImageView mFamilyImageView;

    private LinearLayout mHomeBtnLayout;

    private LinearLayout mSceneBtnLayout;

    private LinearLayout mDevBtnLayout;

    private LinearLayout mMeBtnLayout;

    private ImageView mHomeIconView;

    private ImageView mSceneIconView;

    private ImageView mDevIconView;

    private ImageView mMeIconView;

    private TextView mHomeTextView;

    private TextView mSceneTextView;

    private TextView mDevTextView;

    private TextView mMeTextView;

    private ImageView mAddMoreBtn;

    private static final String TAG_MENU_LEFT = "LEFT";

    private HomePageFragment mHomePageFragment;

    private SceneHomeFragment mSceneHomeFragment;

    private FamilyDeviceListFragment mDevListFragment;

    private MeHomeFragment mMeHomeFragment;

    /**
     * Fragment currently shown; on the next switch it is hidden, not removed, so each tab keeps
     * its views and state.
     */
    private BaseFragment mCurFragment;

    private Button mJumoButton;

    private ImageView mComponyView;
    /**
     * Drives the launch image countdown; it is cancelled when the count passes zero or when the
     * skip button is pressed, and a cancelled Timer cannot be scheduled again.
     */
    private Timer mTimer = new Timer();
    /**
     * Value shown on the skip button; it counts from 6 down to 0, and the overlay hides once it
     * drops to -1.
     */
    private int i = 6;

    /**
     * Page whose tab is highlighted; it starts at 0, which matches no PAGE_ constant, so the first
     * switchFragment(PAGE_HOME) is never skipped. Only switchMenu sets it.
     */
    private int mCurPage;

    /**
     * True for one second after a first back press; a second press inside that window exits.
     */
    private boolean mCanExit;

    private Timer mExitTimer;

    /**
     * True when the current user's id equals the shown family's admin id; recomputed on every
     * switchFamily call, even when the family itself does not change.
     */
    public boolean isCreater = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page_layout);
        restoreActivity(savedInstanceState);
        mContext = this;
        preData();
        // Views must be found before initView and setListener use them, and sufData runs last
        // because switchFragment needs the tab views.
        findView();
        initView();
        setListener();

        // Any exception from the startup data load is only logged, so the activity still opens
        // even if the first tab or family cannot be set.
        try {
            sufData();
        } catch (Exception e) {
            Log.e("shmshmshm", "e = " + e);
        }
    }

    private void restoreActivity(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            BLFamilyInfo familyInfo = (BLFamilyInfo) savedInstanceState
                    .getSerializable("INTENT_FAMILY");
            if (familyInfo != null) {
                mBlFamilyInfo = familyInfo;
            }
        }
    }

    private void preData() {
        // Clears the shared family, including one just restored from the bundle, so the family is
        // chosen again by initCurFamily or onResume.
        mBlFamilyInfo = null;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
    }

    private void findView() {
        mMenuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        mContentLayout = (FrameLayout) findViewById(R.id.family_content);
        mFamilyImageView = (ImageView) findViewById(R.id.family_icon_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        mHomeBtnLayout = (LinearLayout) findViewById(R.id.home_layout);
        mSceneBtnLayout = (LinearLayout) findViewById(R.id.scene_layout);
        mDevBtnLayout = (LinearLayout) findViewById(R.id.dev_layout);
        mMeBtnLayout = (LinearLayout) findViewById(R.id.me_layout);
        mHomeIconView = (ImageView) findViewById(R.id.home_icon_view);
        mSceneIconView = (ImageView) findViewById(R.id.scene_icon_view);
        mDevIconView = (ImageView) findViewById(R.id.dev_icon_view);
        mMeIconView = (ImageView) findViewById(R.id.me_icon_view);
        mAddMoreBtn = (ImageView) findViewById(R.id.btn_add);
        mHomeTextView = (TextView) findViewById(R.id.home_textview);
        mSceneTextView = (TextView) findViewById(R.id.scene_textview);
        mDevTextView = (TextView) findViewById(R.id.dev_textview);
        mMeTextView = (TextView) findViewById(R.id.me_textview);
        mJumoButton = (Button) findViewById(R.id.family_btn_jump);
        mComponyView = (ImageView) findViewById(R.id.family_compony_view);
    }

    private void initView() {

        // When this image file exists in the external cache, it covers the screen with a counting
        // skip button; otherwise the drawer is shown straight away and the button is hidden.
        File zipfile = new File(mContext.getExternalCacheDir().getPath()
                + File.separator + "data" + File.separator + "companyinfo"
                + "/loading_640x1136.png");
        if (zipfile.exists()) {

            BLImageLoaderUtils.getInstence(this).displayImage(zipfile.getAbsolutePath(),
                    mComponyView, new SimpleImageLoadingListener() {
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            mComponyView.setImageBitmap(loadedImage);
                        }

                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

            // Ticks every 1000 ms starting at once, on the timer's own thread; the work is posted
            // to the UI thread because it touches views and the counter. With i at 6 the button
            // shows 6, 5, ... 0 over seven ticks, and after showing 0 the counter becomes -1, so
            // the overlay hides about six seconds after launch.
            mTimer.schedule(new TimerTask() {
                                public void run() {

                                    runOnUiThread(new Runnable() {


                                        public void run() {

                                            mJumoButton.setText(mContext.getString(R.string.str_launch_skip) + " " + i);
                                            i--;
                                            if (i == -1) {
                                                mJumoButton.setVisibility(View.GONE);
                                                mComponyView.setVisibility(View.GONE);
                                                mTimer.cancel();

                                            }

                                        }
                                    });
                                }
                            }, 0, 1000
            );

        } else {

            mDrawerLayout.setVisibility(View.VISIBLE);
            mJumoButton.setVisibility(View.GONE);

        }

        mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);
        // 禁用手势功能。
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // On KitKat and later the drawer is pushed down by the status bar height held in
        // BLSettings, leaving room under the transparent status bar; earlier versions get no
        // margin.
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mDrawerLayout
                .getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            lParams.topMargin = BLSettings.STATUS_HEIGHT;
        } else {
            lParams.topMargin = 0;
        }
        mDrawerLayout.setLayoutParams(lParams);
        // No dimming is drawn over the content while the drawer is open, since the content slides
        // aside instead.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
    }

    private void setListener() {


        // Skipping hides the overlay at once and stops the countdown, whatever value it has
        // reached.
        mJumoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mJumoButton.setVisibility(View.GONE);
                mComponyView.setVisibility(View.GONE);
                mTimer.cancel();
            }
        });

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int arg0) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float arg1) {
                if (drawerView.getTag().equals(TAG_MENU_LEFT)) {
                    // 主页移动
                    View mContent = mDrawerLayout.getChildAt(0);
                    View mMenu = drawerView;
                    // arg1 is the slide offset, from 0 when closed to 1 when open, so the
                    // translation works out to the menu width times arg1: a 300 px menu half open
                    // moves the content 150 px right.
                    float scale = 1 - arg1;
                    // 主页设置为当前menu宽度
                    ViewHelper.setTranslationX(mContent,
                            mMenu.getMeasuredWidth() * (1 - scale));
                    mContent.invalidate();
                }
            }

            @Override
            public void onDrawerOpened(View arg0) {
                BLAppStatsticUtils.setEventOnSlide("l_menu");
                // Gestures cannot open the drawer; it is unlocked only while open, so the user can
                // swipe it shut, and onDrawerClosed locks it again.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View arg0) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
        // Tab
        mHomeBtnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Tapping the tab already shown does nothing, since switchFragment returns early
                // for the current page.
                switchFragment(PAGE_HOME);
            }
        });
        mSceneBtnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_SCENE);
            }
        });
        mDevBtnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_DEV_LIST);
            }
        });
        mMeBtnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_ME);

            }
        });

        mAddMoreBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
            }
        });
    }


    @SuppressWarnings("unchecked")
    private void sufData() {

        // The cloud family sync runs only when the launching intent carries INTENT_ACTION as true;
        // it uses the application's shared executor.
        boolean isTours = getIntent().getBooleanExtra("INTENT_ACTION", false);
        if (isTours) {
            new GetUserFamilyDataTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }

        // The home fragment must exist before initCurFamily, whose delayed task calls switchRoom
        // on it.
        switchFragment(PAGE_HOME);

        /** Initialize the current family. */
        initCurFamily();
    }

    /**
     * Shows the fragment for newPage and creates it on first use; an unknown page number returns
     * before anything is committed, leaving the page and tab bar unchanged.
     */
    private void switchFragment(int newPage) {
        if (newPage == mCurPage) {
            return;
        }
        FragmentManager fgManager = getSupportFragmentManager();
        FragmentTransaction transaction = fgManager.beginTransaction();
        BaseFragment newFragment = null;
        switch (newPage) {
            case PAGE_HOME:
                if (mHomePageFragment == null) {
                    mHomePageFragment = new HomePageFragment();
                }
                newFragment = mHomePageFragment;
                // A room refresh requested through BLSettings is consumed here, once, when the
                // home tab is shown.
                if (BLSettings.MEED_REFRESH_ROOM) {
                    BLSettings.MEED_REFRESH_ROOM = false;
                    refreshRoomList();
                }
                break;
            case PAGE_SCENE:
                if (mSceneHomeFragment == null) {
                    mSceneHomeFragment = new SceneHomeFragment();
                }
                newFragment = mSceneHomeFragment;
                break;
            case PAGE_DEV_LIST:
                if (mDevListFragment == null) {
                    mDevListFragment = new FamilyDeviceListFragment();
                }
                newFragment = mDevListFragment;
                break;

            case PAGE_ME:
                if (mMeHomeFragment == null) {
                    mMeHomeFragment = new MeHomeFragment();
                }
                newFragment = mMeHomeFragment;
                break;
            default:
                return;
        }
        // A fragment is added to the container only the first time; after that it is already in
        // the manager and is just shown again, keeping its views and state.
        if (getSupportFragmentManager().getFragments() == null
                || !getSupportFragmentManager().getFragments().contains(newFragment)) {
            transaction.add(R.id.content_layout, newFragment);
        }
        // Hiding the previous fragment instead of removing it keeps every visited tab alive in the
        // manager.
        if (mCurFragment != null) {
            transaction.hide(mCurFragment);
        }
        transaction.show(newFragment);
        // Allowing state loss lets this commit run even after the state has been saved, as when it
        // is reached from onNewIntent or an async callback.
        transaction.commitAllowingStateLoss();
        mCurFragment = newFragment;

        // 切换菜单。
        switchMenu(newPage);
    }

    /**
     * Highlights the tab for newMenu, resets the other three and then records newMenu as mCurPage.
     * The status bar is transparent on the home and scene tabs and a solid colour on the device
     * and me tabs.
     */
    private void switchMenu(int newMenu) {

        if (newMenu == PAGE_HOME) {
            mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);
            mHomeIconView.setImageResource(R.drawable.icon_home_press);
            mHomeTextView
                    .setTextColor(getResources().getColor(R.color.title_111722_color));
        } else {
            mHomeIconView.setImageResource(R.drawable.icon_home_nor);
            mHomeTextView
                    .setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
        }

        if (newMenu == PAGE_SCENE) {
            mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);
            mSceneTextView
                    .setTextColor(getResources().getColor(R.color.title_111722_color));
            mSceneIconView.setImageResource(R.drawable.icon_scene_press);
        } else {
            mSceneTextView.setTextColor(getResources().getColor(
                    R.color.bl_home_tab_nor_color));
            mSceneIconView.setImageResource(R.drawable.icon_scene_nor);
        }

        if (newMenu == PAGE_DEV_LIST) {
            mSystemBarTintManager.setStatusBarTintColor(getResources().getColor(
                    R.color.title_838987_color));
            mDevTextView
                    .setTextColor(getResources().getColor(R.color.title_111722_color));
            mDevIconView.setImageResource(R.drawable.icon_device_press);
        } else {
            mDevTextView.setTextColor(getResources().getColor(
                    R.color.bl_home_tab_nor_color));
            mDevIconView.setImageResource(R.drawable.icon_device_nor);
        }

        if (newMenu == PAGE_ME) {
            mSystemBarTintManager.setStatusBarTintColor(getResources().getColor(
                    R.color.title_838987_color));
            mMeTextView
                    .setTextColor(getResources().getColor(R.color.title_111722_color));
            mMeIconView.setImageResource(R.drawable.icon_me_press);
        } else {
            mMeTextView.setTextColor(getResources().getColor(
                    R.color.bl_home_tab_nor_color));
            mMeIconView.setImageResource(R.drawable.icon_me_nor);

        }
        mCurPage = newMenu;
    }

    /**
     * Holds the chosen family for the delayed runnable in initCurFamily.
     */
    private BLFamilyInfo blFamilyInfo = null;

    /**
     * Prefers the family id saved for the current user, and falls back to the first family in the
     * list when none is saved or the saved one is not found; with no families at all, nothing is
     * switched.
     */
    private void initCurFamily() {

        String familyId = AppContents.getSettingInfo().getShowFamilyId(
                AppContents.getUserInfo().getUserId());
        if (!TextUtils.isEmpty(familyId)) {
            blFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        }
        if (blFamilyInfo == null) {
            List<BLFamilyInfo> familyList = mApplication.mBLFamilyManager
                    .getFamilyList();
            if (!familyList.isEmpty()) {
                blFamilyInfo = familyList.get(0);
            }
        }

        if (blFamilyInfo != null) {
            // Switching waits 600 ms on the main thread's handler; the room restored is the one
            // saved for that family.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    switchFamily(blFamilyInfo);
                    switchRoom(AppContents.getSettingInfo().getShowRoomId(blFamilyInfo.getFamilyId()));
                }
            }, 600);
        }
    }

    /**
     * Switch to the specified family.
     * @param blFamilyInfo
     */
    public void switchFamily(BLFamilyInfo blFamilyInfo) {


        if (blFamilyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId())) {
            isCreater = true;
        } else {
            isCreater = false;
        }
        // Only a missing current family or a change of family id or version triggers the full
        // switch below; picking the same family at the same version leaves everything as it is.
        if (mBlFamilyInfo == null
                || !mBlFamilyInfo.getFamilyId().equals(blFamilyInfo.getFamilyId())
                || !mBlFamilyInfo.getVersion().equals(blFamilyInfo.getVersion())) {
            mBlFamilyInfo = blFamilyInfo;
            // The device manager is switched first, so checkDataUpdate reads the new family's
            // devices.
            mApplication.mBLDeviceManager.switchFamily(mBlFamilyInfo.getFamilyId());

            switchFragmentFamily();

            loadFmailyImageView();

            checkDataUpdate();

            // Start the SDK update service.
            Intent intent = new Intent(this, BLSDKUpdateService.class);
            // Started on every real family change; a repeated start on a running service is
            // delivered to that same service.
            startService(intent);
        }
    }

    /**
     * Only fragments that have already been created are told; the scene and device list fragments
     * are not informed here.
     */
    private void switchFragmentFamily() {
        if (mHomePageFragment != null) {
            mHomePageFragment.switchFamily(mBlFamilyInfo);
        }

        if (mMeHomeFragment != null) {
            mMeHomeFragment.switchFamily(mBlFamilyInfo);
        }
    }

    /** Load family image. */
    private void loadFmailyImageView() {
        // The image view's tag holds the URI last loaded into it, so the same icon path is not
        // loaded twice; a null icon path shows the default background instead.
        if (mBlFamilyInfo != null && mBlFamilyInfo.getIconPath() != null
                && !mBlFamilyInfo.getIconPath().equals(mFamilyImageView.getTag())) {
            mBlImageLoaderUtils.displayImage(mBlFamilyInfo.getIconPath(), mFamilyImageView,
                    new SimpleImageLoadingListener() {

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // Recording the URI marks it as loaded; a null bitmap still counts as
                            // loaded and shows the default background.
                            view.setTag(imageUri);
                            if (loadedImage != null) {
                                ((ImageView) view).setImageBitmap(loadedImage);
                            } else {
                                ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            // Clearing the tag on failure lets the next call retry the same path.
                            view.setTag(null);
                            ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                        }

                    });
        } else if (mBlFamilyInfo != null && mBlFamilyInfo.getIconPath() == null) {
            mFamilyImageView.setImageResource(R.drawable.default_family_bg);
        }
    }

    /** Check if a module needs to be updated. */
    private void checkDataUpdate() {
        if (mBlFamilyInfo != null) {
            try {
                BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
                List<BLDeviceInfo> familyDevList = mApplication.mBLDeviceManager.getDevList();
                ArrayList<BLDeviceInfo> updateDevList = new ArrayList<BLDeviceInfo>();
                // Only devices with an empty pdid are checked, and those with no master module row
                // in the database are collected.
                for (BLDeviceInfo deviceInfo : familyDevList) {
                    if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                        BLModuleInfo moduleInfo = dao
                                .queryMasterModuleInfo(deviceInfo.getDid());
                        if (moduleInfo == null) {
                            updateDevList.add(deviceInfo);
                        }
                    }
                }

                // When any are found, the whole list goes to UpdateDeviceListActivity in one
                // intent; database errors are only printed.
                if (!updateDevList.isEmpty()) {
                    Intent intent = new Intent();
                    intent.setClass(this, UpdateDeviceListActivity.class);
                    intent.putExtra("INTENT_ARRAY", updateDevList);
                    startActivity(intent);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to the home fragment, which must already exist.
     */
    public void switchRoom(String roomId) {
        mHomePageFragment.switchRoom(roomId);
    }

    /**
     * Runs AppVersionCheckingTask against the app version URL; when the result is not flagged
     * isNews and the activity is still alive, a dialog shows the update text, and its confirm
     * button passes the URL to the application's updateApk.
     */
    private void checkAppVersion() {

        AppVersionCheckingTask appVersionCheckingTask = new AppVersionCheckingTask(
                this);
        appVersionCheckingTask.setCheckListener(new AppVersionCheckingTask.OnCheckListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(boolean isNews, String updateContent,
                                 final String url) {
                if (isFinishing() || isNews) {
                    return;
                }
                BLAlert.showDilog(HomePageActivity.this,
                        getString(R.string.str_common_hint), updateContent,
                        getString(R.string.str_common_sure),
                        getString(R.string.str_place_close), new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                mApplication.updateApk(url);
                            }
                        });
            }
        });
        appVersionCheckingTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                BLApiUrls.Family.APP_VERSION_URL());
    }

    /** Set up menu drop shadow. */
    public void setMenuShadow(boolean hasShadow) {
        // Only the menu layout's background colour changes; no shadow is drawn.
        if (hasShadow) {
            mMenuLayout.setBackgroundColor(getResources().getColor(R.color.eaeae5));
        } else {
            mMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String compandName = intent.getStringExtra("INTENT_CLASS");
        BLRoomInfo roomInfo = (BLRoomInfo) intent.getSerializableExtra("INTENT_ROOM");
        String familyId = intent.getStringExtra("INTENT_FAMILY_ID");
        int pageId = intent.getIntExtra("INTENT_PAGE_ID", -1);
        BLFamilyInfo familyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        if (roomInfo != null) {
            switchFragment(HomePageActivity.PAGE_HOME);
            refreshRoomList();
            mHomePageFragment.switchRoom(roomInfo);
            if (BLCameraInfo.mChooseRoom != null) {
                BLCameraInfo.mChooseRoom = null;
            }
        } else if (familyInfo != null) {
            switchFamily(familyInfo);
        }

        // INTENT_PAGE_ID defaults to -1, meaning stay on the current page; any other value goes to
        // switchFragment, which ignores unknown pages.
        if (pageId != -1) {
            switchFragment(pageId);
        }
        // INTENT_CLASS re-targets this same intent, extras included, at the named class and starts
        // it.
        if (compandName != null) {
            intent.setClassName(this, compandName);
            startActivity(intent);
        }
    }

    private void refreshRoomList() {
        mHomePageFragment.notifyRoomDataSetChanged();
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer, then lets the home fragment consume the press, and
        // only after both runs the double-press exit.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)
                || mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(mDrawerLayout.isDrawerOpen(Gravity.LEFT) ? Gravity.LEFT
                    : Gravity.RIGHT);
        } else if (!mHomePageFragment.onBackPressed()) {
            if (mCanExit) {
                appExist();
            } else {
                mCanExit = true;
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.double_click_exit,
                            Toast.LENGTH_SHORT).show();
                }
                mExitTimer = new Timer();
                // After 1000 ms the flag resets on the timer's thread, so two presses must fall
                // within one second to exit.
                mExitTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        mCanExit = false;
                    }
                }, 1000);
            }
        }
    }

    /**
     * Finishes the application through its own finish as well as this activity.
     */
    private void appExist() {
        mApplication.finish();
        finish();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Saves the shown family id for the current user, along with the room id when the home
        // fragment has a room shown, so initCurFamily can restore both on the next launch.
        if (mBlFamilyInfo != null) {
            BLRoomInfo blRoomInfo = mHomePageFragment.getShowRoomInfo();
            AppContents.getSettingInfo().setShowFamilyId(
                    AppContents.getUserInfo().getUserId(), mBlFamilyInfo.getFamilyId(),
                    blRoomInfo != null ? blRoomInfo.getRoomId() : null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared family so a later instance does not start with this one.
        mBlFamilyInfo = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If no family is current, for instance after preData cleared it, the first family in the
        // list is switched to.
        if (mBlFamilyInfo == null) {
            List<BLFamilyInfo> familyList = mApplication.mBLFamilyManager
                    .getFamilyList();
            if (!familyList.isEmpty()) {
                switchFamily(familyList.get(0));
            }
        }
        // Called on every resume; the tag check skips the load when the icon path has not changed.
        loadFmailyImageView();
        if (BLSettings.MEED_REFRESH_ROOM) {
            BLSettings.MEED_REFRESH_ROOM = false;
            refreshRoomList();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Turned to landscape: the landscape control centre, which closes again on turning back.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            startActivity(new Intent(this, LandscapeMainActivity.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 only replaces the family in place and redraws the home view and image,
        // without switching the device manager; request code 5 runs the full switchFamily.
        if (resultCode == RESULT_OK) {
            if (requestCode == 4) {
                mBlFamilyInfo = (BLFamilyInfo) data.getSerializableExtra(
                        "INTENT_DEVICE");

                mHomePageFragment.refreshFamilyView(mBlFamilyInfo);
                loadFmailyImageView();
            } else if (requestCode == 5) {
                BLFamilyInfo familyInfo = (BLFamilyInfo) data
                        .getSerializableExtra("INTENT_DEVICE");
                switchFamily(familyInfo);
            }
        }
    }

    @Override
    public void onSelected(boolean isSelected) {
        if (mHomePageFragment != null) {
            mHomePageFragment.onSelected(isSelected);
        }
    }

    @Override
    public void onDevSwitch(String did) {
        if (mHomePageFragment != null) {
            mHomePageFragment.onDevSwitch(did);
        }
    }

    @Override
    public int onSelectCDPostion() {
        // Returns 0 when the home fragment does not exist yet.
        if (mHomePageFragment != null) {
            return mHomePageFragment.onSelectCDPostion();
        }
        return 0;
    }

    @Override
    public void onRefreshMusicState(M1PalyInfoResult result,
                                    M1QueryDeviceInfoResult m1Info) {
        if (mHomePageFragment != null) {
            mHomePageFragment.onRefreshMusicState(result, m1Info);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        BLLog.i("HomeActivity", "onSaveInstanceState");
        // The family is put in the bundle before super, so it is saved with the rest of the state
        // under INTENT_FAMILY.
        savedInstanceState.putSerializable("INTENT_FAMILY", mBlFamilyInfo);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        BLLog.i("HomeActivity", "onRestoreInstanceState");
        // Called after onCreate, so the family read here is not cleared by preData.
        super.onRestoreInstanceState(savedInstanceState);
        restoreActivity(savedInstanceState);
    }


    /**
     * @param key Key of the guide; the guide is shown only while it is still enabled.
     * @param view The guide for the target of which width and height used for clipping on the screen.
     * @param isTouch Allow the user to click on the mask.
     * @param hander Position of the hint handle.
     * @param hintStr Hint text.
     * @param position Hint text position.
     * @param onFloatViewClickListener Listener for clicked event.
     */
    public void showGuideView(final String key, final View view,
                              final boolean isTouch, final int hander,
                              final String hintStr, final int position,
                              final FloatGuideView.OnFloatViewClickListener onFloatViewClickListener) {

        // Nothing is shown when commonGuide(key) returns false.
        if (AppContents.getSettingInfo().commonGuide(key)) {

            // Waiting for the next pre-draw means the target view has been laid out, so its screen
            // position and size are known.
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removed first so the guide is added only once, not on every frame.
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    final FloatGuideView floatGuideView = new FloatGuideView(HomePageActivity.this);
                    floatGuideView.setOnFloatViewClickListener(onFloatViewClickListener);
                    mContentLayout.addView(floatGuideView);
                    floatGuideView.setShadowTouched(isTouch);
                    floatGuideView.setFloatLocation(location[0], location[1],
                            view.getWidth(), view.getHeight(), hander,
                            hintStr, position);
                    floatGuideView
                            .setOnFloatViewGoneListener(new FloatGuideView.OnFloatViewGoneListener() {

                                @Override
                                public void onViewGone() {
                                    // When the guide goes away it is taken out of the content
                                    // layout and its key is closed through commonGuideClose.
                                    mContentLayout.removeView(floatGuideView);
                                    AppContents.getSettingInfo().commonGuideClose(key);
                                }
                            });

                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });
        }
    }

    public BLRoomInfo getShowRoomInfo(){
        return mHomePageFragment.getShowRoomInfo();
    }

    public HomePageFragment getHomePageFragment(){
        return mHomePageFragment;
    }

    /**
     * Applies a cloud family version list to the local store while a progress dialog is shown. An
     * empty list deletes all family relations and counts as success; otherwise the result of
     * checkoutCloudData decides.
     */
    private class UpdateFamilyDataTask extends
            AsyncTask<List<MyFamilyVersionInfo>, Void, Boolean> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(HomePageActivity.this,
                    R.string.str_common_data_updating);
            blProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(List<MyFamilyVersionInfo>... params) {
            Boolean b = false;
            if (params[0].isEmpty()) {
                mApplication.mBLFamilyManager
                        .deleteAllFamilyUserFamilyRelation(getHelper());
                return true;
            } else {
                b = mApplication.mBLFamilyManager.checkoutCloudData(getHelper(),
                        params[0]);
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean updataResult) {
            super.onPostExecute(updataResult);
            blProgressDialog.dismiss();
            // On success, a current family that still exists is reloaded by id, and mBlFamilyInfo
            // is cleared first so switchFamily does not skip it as unchanged. If the current
            // family is gone or none was set, the first family is used.
            if (updataResult != null && updataResult) {
                if (!mApplication.mBLFamilyManager.getFamilyList().isEmpty()) {
                    BLFamilyInfo blFamilyInfo = mBlFamilyInfo == null ? null : mApplication.mBLFamilyManager
                            .queryFamilyInfo(mBlFamilyInfo.getFamilyId());
                    if (blFamilyInfo != null) {
                        mBlFamilyInfo = null;
                        switchFamily(blFamilyInfo);
                    } else {
                        switchFamily(mApplication.mBLFamilyManager
                                .getFamilyList().get(0));
                    }

                    // Cached module status is dropped after a successful sync that leaves
                    // families.
                    BLModuleStatusUtils.getInstance().deleteCaCheModuleStatus();
                } else {
                    // With no families left after the sync, the welcome screen is opened and this
                    // activity is finished.
                    Intent intent = new Intent();
                    intent.setClass(HomePageActivity.this,
                            WelcomeHomePageActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            // The device module check runs whatever the result of the sync.
            checkDataUpdate();
        }

    }

    /**
     * Decides in the background whether the local families differ from the cloud. It returns true
     * when the cloud list is empty, when any cloud family is missing locally or has another
     * version, or when the counts differ; a null list gives false.
     */
    private class GetUserFamilyDataTask extends AsyncTask<Void, Void, Boolean> {

        private List<MyFamilyVersionInfo> familyVersionList;

        @Override
        protected Boolean doInBackground(Void... params) {
            familyVersionList = mApplication.mBLFamilyManager
                    .getCloudUserFamilyVersionSync();

            Log.e("shmshmshm", "familyVersionList = " + JSON.toJSONString(familyVersionList));
            if (familyVersionList != null) {
                if (familyVersionList.isEmpty()) {
                    return true;
                } else {
                    for (int i = 0; i < familyVersionList.size(); i++) {
                        BLFamilyInfo blFamilyInfo = mApplication.mBLFamilyManager
                                .queryFamilyInfo(familyVersionList.get(i).getId());
                        Log.e("shmshmshm", "blFamilyInfo = " + JSON.toJSONString(blFamilyInfo));
                        if (blFamilyInfo == null || !blFamilyInfo.getVersion().equals(familyVersionList.get(i).getVersion())) {
                            return true;
                        }
                    }
                    Log.e("shmshmshm", "22222222222222222222222");
                    // Example: the cloud has A and B at the local versions, but locally there are
                    // A, B and C; every lookup matches, yet 2 differs from 3, so an update is
                    // needed.
                    if (familyVersionList.size() != mApplication.mBLFamilyManager.getFamilyList().size()) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isNeedUpdata) {
            super.onPostExecute(isNeedUpdata);
            // The update task starts only while the activity is alive, a list was fetched and an
            // update is needed; otherwise only the device module check runs.
            if (!isFinishing() && familyVersionList != null && isNeedUpdata) {
                new UpdateFamilyDataTask().execute(familyVersionList);
            } else {
                checkDataUpdate();
            }
        }
    }
}
