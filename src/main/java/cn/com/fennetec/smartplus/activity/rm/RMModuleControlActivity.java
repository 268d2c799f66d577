/*
 * Shows a full-screen popup of shortcut actions for one remote-control module. The intent supplies
 * the module, its room, its icon bytes and the on-screen rectangle of the icon. Once the icon view
 * is first laid out, it is animated from that rectangle to the screen centre. A circular menu is
 * then built from per-type actions read from the local database. Tapping an action sends infrared
 * codes through RmSendIrCodeUtils, and the first "more" entry opens the module's full page
 * instead. Back or a background tap plays the animation in reverse and finishes. Scene-editor
 * results are uploaded with an encrypted family edit request and then saved locally.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.scene.SceneEditActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLCloudAcInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLCloudAcInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.BLRMActionsInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.model.BLModuleDevModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.mvp.presenter.BLModuleDevPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLSceneExecutAlert;
import cn.com.fennetec.smartplus.view.CircleMenuLayout;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lifecycle order matters: onCreate reads the extras and registers a pre-draw listener, that
 * listener starts transformIn, and only the end of that animation builds the menu and queries the
 * device. No action can be tapped before the entry animation has finished.
 */
public class RMModuleControlActivity extends BaseActivity {
    private ImageView mBodyLayout;
    private ImageView mModuleImageView;
    private CircleMenuLayout mMenuLayout;

    /**
     * 源文件的坐标和宽高
     */

    private int mLocationX, mLocationY, mWidth, mHeight;
    /**
     * 目标图片的宽高
     */
    private int mTarWidth, mTarHeight;

    /**
     * Offset subtracted from the icon's top margin and added to the centre height in transformIn.
     * It is 0 on API 19 and above, and BLSettings.STATUS_HEIGHT below that.
     */
    private int mStatusHeight;

    private BLModuleInfo mBlModuleInfo;
    private boolean mInControl;
    private BLModuleDevPresenter mBLModuleDevPresenter;
    private BLDeviceInfo mDeviceInfo;
    /**
     * Shared sender for IR codes. Every control path ends in its execute call, with either a list
     * of stored code rows or a hex string.
     */
    private RmSendIrCodeUtils mRmSendIrCodeUtils;
    private BLRoomInfo mRoomIno;
    private BLFamilyInfo mFamilyInfo;
    /**
     * Holds the code URL and relation id for this module. It is loaded lazily by queryRmAcInfo or
     * queryChannelCodeList, and whichever runs first fills it for the other.
     */
    private ModuleRelationInfo mModuleRelationInfo;

    //云空调产品库
    private BLIrdaConLib mBLIrdaConLib;
    /**
     * Last known air-conditioner state for this module, keyed by module id. controlRMAc changes it
     * on every press and writes it back to the database.
     */
    private BLCloudAcInfo mCloudAcInfo;
    /**
     * Set only by the asynchronous code-library callback in queryRmAcInfo. While it is null,
     * controlRMAc does nothing, so presses made before loading completes are dropped.
     */
    private BLIrdaConProduct mBLIrdaConProduct;

    /**
     * Request codes passed to SceneEditActivity. onActivityResult uses them to decide whether the
     * "on" or the "off" button receives the new scene id.
     */
    private final int RES_CODE_ON = 105;
    private final int RES_CODE_OFF = 106;

    /**
     * True when the loaded product reports any mode, status, wind-direction or wind-speed count.
     * It decides whether the temperature actions change the stored temperature or only switch the
     * unit on.
     */
    private boolean mHasTemp = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_control_layout);
        // The same value must be used for the margin and the translation in transformIn. Otherwise
        // the icon would land off centre by the status-bar height.
        mStatusHeight = Build.VERSION.SDK_INT >= 19 ? 0 : BLSettings.STATUS_HEIGHT;

        mBLModuleDevPresenter = new BLModuleDevPresenter(this, getHelper());
        // Static family taken from the home page. EditStbChannelTask reads its id and version and
        // writes the new version back after a successful upload.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        // May be null. initView then builds no menu, but the click and analytics code still reads
        // it.
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mRoomIno = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        //初始化裁剪图片的坐标、宽高
        mLocationX = getIntent().getIntExtra("INTENT_CROP_X", 0);
        mLocationY = getIntent().getIntExtra("INTENT_CROP_Y", 0);
        mWidth = getIntent().getIntExtra("INTENT_WIDTH", 0);
        // The extra key is read as "INTENT_HEIGH". The sender must use exactly this key, or the
        // height defaults to 0.
        mHeight = getIntent().getIntExtra("INTENT_HEIGH", 0);
        // Views must be bound before listeners are attached and before the icon image is set
        // below.
        findView();
        setListener();
        byte[] bitmapBytes = getIntent().getByteArrayExtra("INTENT_ICON");
        // Without icon bytes, a bundled default drawable is shown, so the animated view is never
        // empty.
        if (bitmapBytes == null) {
            mModuleImageView.setImageResource(R.drawable.default_module_icon);
        } else {
            mModuleImageView.setImageBitmap(BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length));
        }
        // Sizes the window to BLSettings.P_WIDTH by P_HEIGHT with no dimming. The centre target
        // used in transformIn is computed from the same two values.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);
    }

    private void findView() {
        mBodyLayout = (ImageView) findViewById(R.id.body_layout);
        mModuleImageView = (ImageView) findViewById(R.id.module_icon_view);
        mMenuLayout = (CircleMenuLayout) findViewById(R.id.menu_layout);
    }

    private void setListener() {
        // The analytics event carries the module id and device id before the exit animation
        // starts.
        mBodyLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put("moduleId", mBlModuleInfo.getModuleId());
                dataMap.put("did", mBlModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("module_collapse", dataMap);
                transformOut();
            }
        });
        // The first pre-draw gives the icon's laid-out size from XML, which becomes the
        // animation's target size. The listener removes itself first so transformIn runs only
        // once. Returning true lets that frame draw.
        mModuleImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mModuleImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                mTarWidth = mModuleImageView.getWidth();
                mTarHeight = mModuleImageView.getHeight();
                transformIn();
                return true;
            }
        });

    }

    /**
     * Rebuilds the circle menu from initAction. Item 0 is always the "add more" entry with a null
     * tag, followed by one item per action. For example, an air-conditioner module with four
     * actions gets five items. The null tag is what makes each control method open the module page
     * instead of sending codes.
     */
    private void initView() {
        if (mBlModuleInfo == null) {
            return;

        }
        mMenuLayout.removeAllViews();
        List<BLRMActionsInfo> actonList = initAction();
        int padding = BLCommonUtils.dip2px(this, 6.0f);
        // The loop runs one extra time because index 0 is reserved for the "more" entry, so action
        // i - 1 is shown at index i.
        for (int i = 0; i < actonList.size() + 1; i++) {
            View view = getLayoutInflater().inflate(R.layout.module_menu_item_layout, null);
            ImageView menuIcon = (ImageView) view.findViewById(R.id.menu_icon_view);
            TextView menuName = (TextView) view.findViewById(R.id.menu_name_view);
            if (i == 0) {
                view.setTag(null);
                menuName.setText(R.string.str_add_more);
                menuIcon.setImageResource(R.drawable.icon_action_more);
            } else {
                menuName.setText(actonList.get(i - 1).getName());
                view.setTag(actonList.get(i - 1));
                // Channel-type modules may have no bundled icon. A padded white circle is then
                // drawn behind either a downloaded image from the icon path or a default channel
                // icon.
                if (mBlModuleInfo.getType() == 14 || mBlModuleInfo.getType() == 20) {
                    //判断频道中是否有图标资源
                    if (actonList.get(i - 1).getIconResId() != 0) {
                        menuIcon.setImageResource(actonList.get(i - 1).getIconResId());
                    } else {
                        menuIcon.setPadding(padding, padding, padding, padding);
                        menuIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        menuIcon.setBackgroundResource(R.drawable.icon_circle_white);
                        if (TextUtils.isEmpty(actonList.get(i - 1).getIconPath())) {
                            menuIcon.setImageResource(R.drawable.stb_default_channel_icon);
                        } else {
                            BLImageLoaderUtils.getInstence(RMModuleControlActivity.this).
                                    displayImage(actonList.get(i - 1).getIconPath(), menuIcon, null);

                        }
                    }
                } else {
                    // Other types always use the resource id set in initAction. It is 0 when no
                    // icon was chosen, for example for an unmatched mode number.
                    menuIcon.setImageResource(actonList.get(i - 1).getIconResId());
                }
            }
            // The action is read back from the view tag at click time. One shared listener shape
            // therefore serves every item, including the null-tagged "more" entry.
            view.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    switchActioon((BLRMActionsInfo) v.getTag());
                }
            });
            mMenuLayout.addView(view);
        }
    }

    /**
     * Builds the shortcut list for the module type and returns an empty list for types not handled
     * here. For type 10 it also starts queryRmAcInfo as a side effect. Its four actions carry
     * types 0, 2, 3 and 1, which controlRMAc reads as on, warmer, cooler and off.
     */
    private List<BLRMActionsInfo> initAction() {
        List<BLRMActionsInfo> actonList = new ArrayList<>();
        if (mBlModuleInfo.getType() == 10) {
            queryRmAcInfo();
            BLRMActionsInfo onActionsInfo = new BLRMActionsInfo();
            onActionsInfo.setName(getString(R.string.str_scene_batch_switch_open));
            onActionsInfo.setType(0);
            onActionsInfo.setIconResId(R.drawable.icon_action_on);
            actonList.add(onActionsInfo);

            BLRMActionsInfo tempAddActionsInfo = new BLRMActionsInfo();
            tempAddActionsInfo.setName(getString(R.string.str_devices_temperature_up));
            tempAddActionsInfo.setType(2);
            tempAddActionsInfo.setIconResId(R.drawable.icon_action_add);
            actonList.add(tempAddActionsInfo);

            BLRMActionsInfo tempSubActionsInfo = new BLRMActionsInfo();
            tempSubActionsInfo.setName(getString(R.string.str_devices_temperature_down));
            tempSubActionsInfo.setType(3);
            tempSubActionsInfo.setIconResId(R.drawable.icon_action_minuse);
            actonList.add(tempSubActionsInfo);

            BLRMActionsInfo offActionsInfo = new BLRMActionsInfo();
            offActionsInfo.setName(getString(R.string.str_scene_batch_switch_close));
            offActionsInfo.setType(1);
            offActionsInfo.setIconResId(R.drawable.icon_action_off);
            actonList.add(offActionsInfo);

        } else if (mBlModuleInfo.getType() == 12 ||
                mBlModuleInfo.getType() == 11) {
            // Types 11 and 12 are identified by function name, not by type number. controlRmTv
            // later looks up codes by that function name.
            BLRMActionsInfo onActionsInfo = new BLRMActionsInfo();
            onActionsInfo.setName(getString(R.string.str_appliances_timing_state));
            onActionsInfo.setFuncation("power");
            onActionsInfo.setIconResId(R.drawable.icon_action_switch);
            actonList.add(onActionsInfo);

            // Only type 11 adds the "tv_av" action, placed between power and mute. Type 12 gets
            // four actions and type 11 gets five.
            if (mBlModuleInfo.getType() == 11) {
                BLRMActionsInfo avtvActionsInfo = new BLRMActionsInfo();
                avtvActionsInfo.setFuncation("tv_av");
                avtvActionsInfo.setName(getString(R.string.str_devices_change_mode));
                avtvActionsInfo.setIconResId(R.drawable.icon_av_tv);
                actonList.add(avtvActionsInfo);
            }
            BLRMActionsInfo muteActionsInfo = new BLRMActionsInfo();
            muteActionsInfo.setFuncation("mute");
            muteActionsInfo.setName(getString(R.string.str_devices_mute));
            muteActionsInfo.setIconResId(R.drawable.icom_mute);
            actonList.add(muteActionsInfo);

            BLRMActionsInfo channelAddActionsInfo = new BLRMActionsInfo();
            channelAddActionsInfo.setFuncation("channel_up");
            channelAddActionsInfo.setName(getString(R.string.str_devices_channel_up));
            channelAddActionsInfo.setIconResId(R.drawable.icon_action_add);
            actonList.add(channelAddActionsInfo);

            BLRMActionsInfo channelDownActionsInfo = new BLRMActionsInfo();
            channelDownActionsInfo.setFuncation("channel_down");
            channelDownActionsInfo.setName(getString(R.string.str_devices_channel_down));
            channelDownActionsInfo.setIconResId(R.drawable.icon_action_minuse);
            actonList.add(channelDownActionsInfo);

        } else if (mBlModuleInfo.getType() == 14 || mBlModuleInfo.getType() == 20) {
            // Channel buttons come from the database in the DAO's order. Each action keeps its
            // button row, so the later send can use the row's extend or code list.
            try {
                BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                List<BLRmButtonInfo> infos = rmButtonInfoDao.queryChannelBtnlist(mBlModuleInfo.getModuleId());
                //最多展示三个
                int size;
                // At most three channels are shown. For example, with seven stored channels only
                // the first three appear.
                if (infos.size() > 3) {
                    size = 3;
                } else {
                    size = infos.size();
                }
                for (int i = 0; i < size; i++) {
                    BLRMActionsInfo actionsInfo = new BLRMActionsInfo();
                    actionsInfo.setName(infos.get(i).getName());
                    // The button's background field is used as the icon path that initView loads
                    // from.
                    actionsInfo.setIconPath(infos.get(i).getBackgroud());
                    actionsInfo.setRmBtnInfo(infos.get(i));
                    actonList.add(actionsInfo);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (mBlModuleInfo.getType() == 23) {
            // The "off" button comes first when it exists, followed by up to three custom buttons,
            // so the menu holds at most four actions.
            try {
                BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                //获取关闭按钮
                BLRmButtonInfo offInfo = rmButtonInfoDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), "off");
                if (offInfo != null) {
                    BLRMActionsInfo actionsInfo = new BLRMActionsInfo();
                    actionsInfo.setName(offInfo.getName());
                    actionsInfo.setIconResId(R.drawable.icon_action_off);
                    actionsInfo.setRmBtnInfo(offInfo);
                    actonList.add(actionsInfo);
                }

                //获取自定按钮
                List<BLRmButtonInfo> infos = rmButtonInfoDao.queryCustomBtnlist(mBlModuleInfo.getModuleId());
                //最多展示三个
                int size;
                if (infos.size() > 3) {
                    size = 3;
                } else {
                    size = infos.size();
                }
                for (int i = 0; i < size; i++) {
                    BLRMActionsInfo actionsInfo = new BLRMActionsInfo();
                    actionsInfo.setName(infos.get(i).getName());
                    // The first '|'-separated field of a custom button's extend must be an integer
                    // mode. For example, "1|..." gives mode 1 and the cool icon. A mode outside 0
                    // to 4 leaves the icon id at 0.
                    int mode = Integer.parseInt(infos.get(i).getExtend().split("\\|")[0]);
                    switch (mode) {
                        case 0:
                            actionsInfo.setIconResId(R.drawable.icon_shortcut_ac_auto);
                            break;
                        case 1:
                            actionsInfo.setIconResId(R.drawable.icon_shortcut_ac_cool);
                            break;
                        case 2:
                            actionsInfo.setIconResId(R.drawable.icon_shortcut_ac_humidity);
                            break;
                        case 3:
                            actionsInfo.setIconResId(R.drawable.icon_shortcut_ac_wind);
                            break;
                        case 4:
                            actionsInfo.setIconResId(R.drawable.icon_shortcut_ac_heat);
                            break;
                    }
                    actionsInfo.setRmBtnInfo(infos.get(i));
                    actonList.add(actionsInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (mBlModuleInfo.getType() == 19
                || mBlModuleInfo.getType() == 21
                || mBlModuleInfo.getType() == 18
                || mBlModuleInfo.getType() == 22) {
            // On, stop and off are collected in that order, and any that are not stored are
            // skipped. For example, with only on and off stored, the menu shows those two.
            try {
                List<BLRmButtonInfo> infos = new ArrayList<>();
                BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                BLRmButtonInfo openInfo = rmButtonInfoDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(),
                        "on");
                BLRmButtonInfo stopInfo = rmButtonInfoDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(),
                        "stop");
                BLRmButtonInfo closeInfo = rmButtonInfoDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(),
                        "off");
                if (openInfo != null) {
                    infos.add(openInfo);

                }
                if (stopInfo != null) {
                    infos.add(stopInfo);
                }
                if (closeInfo != null) {
                    infos.add(closeInfo);
                }
                //最多展示三个
                int size;
                // With only three candidates, this cap never removes anything here. It matches the
                // other branches.
                if (infos.size() > 3) {
                    size = 3;
                } else {
                    size = infos.size();
                }
                for (int i = 0; i < size; i++) {
                    BLRMActionsInfo onActionsInfo = new BLRMActionsInfo();
                    onActionsInfo.setFuncation(infos.get(i).getFunction());
                    onActionsInfo.setName(infos.get(i).getName());
                    // The icon is chosen from the function name. Anything other than "off" or
                    // "stop" gets the "on" icon.
                    if (infos.get(i).getFunction().equals("off")) {
                        onActionsInfo.setIconResId(R.drawable.icon_action_off);
                    } else if (infos.get(i).getFunction().equals("stop")) {
                        onActionsInfo.setIconResId(R.drawable.icon_action_stop);
                    } else {
                        onActionsInfo.setIconResId(R.drawable.icon_action_on);
                    }
                    onActionsInfo.setRmBtnInfo(infos.get(i));
                    actonList.add(onActionsInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return actonList;
    }


    /**
     * First places the icon exactly over its source rectangle, then scales it by target/source
     * size and translates its centre to the window centre. For example, source x=100, width=200,
     * P_WIDTH=1080 and target width 400 give scaleX 2 and translationX 540 - 200 = 340. The menu
     * is built only when this animation ends.
     */
    private void transformIn() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mModuleImageView.getLayoutParams();
        layoutParams.width = mWidth;
        layoutParams.height = mHeight;
        // The source Y is measured on screen. On pre-19 devices the layout starts below the status
        // bar, so that height is removed.
        layoutParams.topMargin = mLocationY - mStatusHeight;
        layoutParams.leftMargin = mLocationX;
        mModuleImageView.setLayoutParams(layoutParams);

        ViewPropertyAnimator.animate(mModuleImageView).setDuration(150)
                .scaleX((float) mTarWidth / mWidth)
                .scaleY((float) mTarHeight / mHeight)
                .translationX(BLSettings.P_WIDTH / 2 - (mLocationX + mWidth / 2))
                .translationY((BLSettings.P_HEIGHT + mStatusHeight) / 2 - (mLocationY + mHeight / 2))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        //查询设备并同步时间差
                        queryModeDevice();
                        // The menu is hidden and shrunk to zero before initView fills it, so the
                        // new items grow in with the 100 ms animation instead of appearing at
                        // once.
                        ViewHelper.setAlpha(mMenuLayout, 0);
                        ViewHelper.setScaleX(mMenuLayout, 0);
                        ViewHelper.setScaleY(mMenuLayout, 0);
                        //菜单列表布局
                        initView();
                        ViewPropertyAnimator.animate(mMenuLayout)
                                .setDuration(100)
                                .alpha(1)
                                .scaleX(1)
                                .scaleY(1)
                                .setListener(null);
                    }
                });

        // The dimmed background fades in over the same 150 ms as the icon animation.
        ViewHelper.setAlpha(mBodyLayout, 0.0f);
        mBodyLayout.setBackgroundColor(getResources().getColor(R.color.module_layout_bg));
        ViewPropertyAnimator.animate(mBodyLayout).setDuration(150).alpha(1);
    }

    /**
     * Plays the entry in reverse: the menu shrinks first, then the background is hidden and the
     * icon returns to scale 1 with no translation, which is its source rectangle. The activity
     * finishes only after both steps.
     */
    private void transformOut() {
        // Makes the menu container unclickable while the exit animation runs.
        mMenuLayout.setClickable(false);
        ViewPropertyAnimator.animate(mMenuLayout).setDuration(100).alpha(0).scaleX(0.0f).scaleY(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mBodyLayout.setAlpha(0.0f);
                ViewPropertyAnimator.animate(mModuleImageView).setDuration(150).scaleX(1.0f).scaleY(1.0f).translationX(0.0f).translationY(0.0f).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // onPause suppresses the window transition for this finish, so only the
                        // icon animation is seen.
                        finish();

                    }
                });
            }
        });
    }

    /**
     * Routes a tapped action by module type. A null action, from the "more" entry, reaches each
     * handler's module-page branch. Types 15 to 17 get no actions from initAction, so only their
     * "more" entry appears. Types not listed here do nothing.
     */
    private void switchActioon(BLRMActionsInfo actionsInfo) {
        switch (mBlModuleInfo.getType()) {
            case 11:
            case 12:
            case 18:
            case 19:
            case 21:
            case 22:
                controlRmTv(actionsInfo);
                break;
            case 14:
                controlRmTvChannel(actionsInfo);
                break;
            case 10:
                controlRmAc(actionsInfo);
                break;
            case 15:
            case 16:
            case 17:
                controlRmTc(actionsInfo);
                break;
            case 20:
            case 23:
                controlRmComon(actionsInfo);
                break;
            default:
                break;
        }
    }

    /**
     * 控制标准红外设备
     */
    private void controlRmComon(BLRMActionsInfo actionsInfo) {
        // Sends the full stored code list of the action's button row. This covers type 20 channel
        // rows and type 23 off and custom rows.
        if (actionsInfo != null) {
            mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), queryCodeList(actionsInfo.getRmBtnInfo()));
        } else {//转到详情页面
            toModuleInfoActivity();
        }
    }

    /**
     * 控制厅柜
     */
    private void controlRmTc(BLRMActionsInfo actionsInfo) {
        if (actionsInfo != null) {
            // The action's function name is mapped to a code list by queryTcCodeList before
            // sending.
            mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), queryTcCodeList(actionsInfo.getFuncation()));
        } else {//转到详情页面
            toModuleInfoActivity();
        }
    }

    /**
     * 控制机顶盒频道
     */
    private void controlRmTvChannel(BLRMActionsInfo actionsInfo) {
        if (actionsInfo != null) {
            // A channel action without a button row sends nothing. Otherwise the row's extend is
            // treated as a string of channel digits.
            if(actionsInfo.getRmBtnInfo()!=null){
                mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(),queryChannelCodeList(actionsInfo.getRmBtnInfo().getExtend()));
            }
        } else {//转到详情页面
            toModuleInfoActivity();
        }
    }

    /**
     * 判断开关是否存在场景
     */
    private void existBtnScene(String funcation, int requestCode) {
        // Looks up the button by function. Its extend holds a scene module id. If that id resolves
        // to at least one module device, the scene runs in an alert. Otherwise, including when the
        // button or its extend is missing, the scene editor opens with the request code so
        // onActivityResult can bind the new scene.
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            BLRmButtonInfo btnInfo = btnDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), funcation);
            if (btnInfo == null || TextUtils.isEmpty(btnInfo.getExtend())) {
                toAddSceneActivity(requestCode);
            } else {
                BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(getHelper());
                List<BLModuleDevInfo> moduleList = moduleDevTableDao.queryModuleDevList(btnInfo.getExtend());
                if (!moduleList.isEmpty()) {
                    BLSceneExecutAlert sceneExecutAlert = new BLSceneExecutAlert();
                    sceneExecutAlert.executeScene(this, btnInfo.getName(), moduleList, false);
                } else {
                    toAddSceneActivity(requestCode);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 去新建场景
     */
    private void toAddSceneActivity(int requestCode) {
        // The suggested scene name is the module name, a dash, and the open or close string. For
        // example, a module named "TV" with RES_CODE_ON gets "TV-" followed by the open string.
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", mBlModuleInfo.getName() + "-" + (requestCode == RES_CODE_ON ? getString(R.string.str_devices_tv_open) : getString(R.string.str_devices_tv_close)));
        intent.setClass(this, SceneEditActivity.class);
        startActivityForResult(intent, requestCode);
    }


    /**
     * 控制电视，投影仪
     */
    private void controlRmTv(BLRMActionsInfo actionsInfo) {
        // Logs the shortcut with its function as the action id, then sends codes by that function
        // name.
        if (actionsInfo != null) {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("moduleId", mBlModuleInfo.getModuleId());
            dataMap.put("did", mBlModuleInfo.getDid());
            dataMap.put("actionId", actionsInfo.getFuncation());
            BLAppStatsticUtils.setEventOnClick("module_shortcut", dataMap);
            controlRmTv(actionsInfo.getFuncation());
        } else {//转到详情页面
            toModuleInfoActivity();
        }
    }

    /**
     * 控制空调
     */
    private void controlRmAc(BLRMActionsInfo actionsInfo) {
        // After logging, the action's numeric type (0 to 3 from initAction) becomes the actionId
        // for controlRMAc.
        if (actionsInfo != null) {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("moduleId", mBlModuleInfo.getModuleId());
            dataMap.put("did", mBlModuleInfo.getType() + "");
            BLAppStatsticUtils.setEventOnClick("module_shortcut", dataMap);
            controlRMAc(actionsInfo.getType());
        } else {//转到详情页面
            toModuleInfoActivity();
        }
    }

    /**
     * 切换云空调状态
     *
     * @param actionId 动作id（0-开,1-关,2-升温,3-降温）
     */
    private void controlRMAc(int actionId) {
        // Runs only after the code library has loaded. Loading happens only when a relation record
        // exists, so mModuleRelationInfo is non-null here. The code file path is the storage
        // directory plus the file name taken from the relation's code URL.
        if (!mInControl && mBLIrdaConProduct != null) {
            String codePath = BLStorageUtils.CONCODE_PATH + File.separator +
                    BLFileUtils.getFileNameByUrlNew(mModuleRelationInfo.getCodeUrl());

            //初始化温度
            if (mCloudAcInfo.getTem() == 0 && mBLIrdaConProduct.status_count >= 1) {
                // A stored temperature of 0 means none has been set yet. It becomes 28 when the
                // product has at least one status.
                mCloudAcInfo.setTem(28);
            }

            // On and off both press button 0 and differ only in the status sent. Warmer presses
            // button 2 and cooler presses button 3.
            int buttonId = 0;
            if (actionId == 1) {
                buttonId = 0;
                // When the product has exactly one status, the off action still sends status 1.
                // Otherwise it sends status 0.
                if (mBLIrdaConProduct.status_count == 1) {
                    mCloudAcInfo.setStatus(1);
                } else {
                    mCloudAcInfo.setStatus(0);

                }
            } else if (actionId == 0) {
                buttonId = 0;
                mCloudAcInfo.setStatus(1);

            } else if (actionId == 2) {//升温

                // A temperature press first switches the state to on, so the sent frame never
                // pairs a temperature change with status 0.
                if (mCloudAcInfo.getStatus() == 0) {
                    mCloudAcInfo.setStatus(1);
                }
                buttonId = 2;
                // The temperature changes only when the product carries state, and it is clamped
                // to the product range. For example, 28 with a maximum of 30 becomes 29, while 30
                // stays 30.
                if (mHasTemp) {
                    int tem = mCloudAcInfo.getTem();
                    if (tem < mBLIrdaConProduct.max_temperature) {
                        tem++;
                        mCloudAcInfo.setTem(tem);
                    }
                } else {
                    mCloudAcInfo.setStatus(1);
                }
            } else if (actionId == 3) {//降温
                if (mCloudAcInfo.getStatus() == 0) {
                    mCloudAcInfo.setStatus(1);
                }
                buttonId = 3;
                if (mHasTemp) {
                    int tem = mCloudAcInfo.getTem();
                    if (tem > mBLIrdaConProduct.min_temperature) {
                        tem--;
                        mCloudAcInfo.setTem(tem);
                    }
                } else {
                    mCloudAcInfo.setStatus(1);
                }
            }

            // The frame carries the full stored state plus the current hour and minute, not just
            // the pressed button.
            BLIrdaConState blIrdaConState = new BLIrdaConState();
            blIrdaConState.status = mCloudAcInfo.getStatus();
            blIrdaConState.temperature = mCloudAcInfo.getTem();
            blIrdaConState.mode = mCloudAcInfo.getMode();
            blIrdaConState.wind_speed = mCloudAcInfo.getWindSpeed();
            blIrdaConState.hour = BLDateUtils.getCurrrentHour();
            blIrdaConState.minute = BLDateUtils.getCurrrentMin();
            // The library encodes the state into raw bytes, which are sent as a hex string instead
            // of stored code rows.
            byte[] data = mBLIrdaConLib.irda_low_data_output(codePath, buttonId, 38, blIrdaConState);
            mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), BLCommonUtils.bytesToHexString(data));

            // The state is saved after sending so the next press, or the next opening of this
            // popup, continues from it.
            try {
                BLCloudAcInfoDao cloudAcInfoDao = new BLCloudAcInfoDao(getHelper());
                cloudAcInfoDao.createOrUpdate(mCloudAcInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 查询码库列表
     */
    private List<BLRmButtonCodeInfo> queryCodeList(BLRmButtonInfo btnInfo) {
        // Returns null if the query throws. The result is passed to the sender without a check.
        List<BLRmButtonCodeInfo> list = null;
        try {
            BLRmButtonCodeInfoDao btnCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
            list = btnCodeInfoDao.queryCodeListbyBtnId(btnInfo.getButtonId());

        } catch (SQLException e) {
            e.printStackTrace();

        }
        return list;
    }


    /**
     * 查询厅柜码库列表
     */
    private List<BLRmButtonCodeInfo> queryTcCodeList(String function) {
        // Type 15 only supports full on and off. "all_on" becomes "line_1_on", and any other
        // function becomes "line_1_off".
        List<BLRmButtonCodeInfo> list = null;
        try {
            if (mBlModuleInfo.getType() == 15) {//厅挂程控只处理全开全关按钮
                if (function.equals("all_on")) {
                    function = "line_1_on";
                } else {
                    function = "line_1_off";
                }
            }
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            list = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mBlModuleInfo.getModuleId(), function);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private List<BLRmButtonCodeInfo> queryChannelCodeList(String channelNum) {
        // Sends a channel number digit by digit. Each character is looked up as a function under
        // the relation id, which is another module's id, and the first code of each is kept. For
        // example, "105" yields the codes for "1", "0" and "5" in order. Digits with no code are
        // skipped. The result is empty, never null, on empty input or an error.
        List<BLRmButtonCodeInfo> codeList = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(channelNum)) {
                char[] chars = channelNum.toCharArray();
                // The relation record is loaded once and reused for every digit and for later
                // presses.
                if (mModuleRelationInfo == null) {
                    ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
                    mModuleRelationInfo = relationInfoDao.queryForId(mBlModuleInfo.getModuleId());

                }

                for (int i = 0; i < chars.length; i++) {
                    String num = String.valueOf(chars[i]);

                    BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
                    List<BLRmButtonCodeInfo> tempList = buttonInfoDao.queryBtnIrCodeListByFuncation(mModuleRelationInfo.getRelationId(), num);
                    if (tempList != null && !tempList.isEmpty()) {
                        codeList.add(tempList.get(0));
                    }
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return codeList;
    }

    /**
     * 控制电视类
     */
    private void controlRmTv(String function) {
        // Nothing is sent when the function has no stored codes.
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonCodeInfo> codeList = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mBlModuleInfo.getModuleId(), function);
            if (codeList != null && !codeList.isEmpty()) {
                mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), codeList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 执行操作内部信息页
     */
    private void toModuleInfoActivity() {
        // The presenter opens the module's full page. This popup finishes only when its callback
        // fires.
        mBLModuleDevPresenter.toRmModuleActivity(mBlModuleInfo, new BLModuleDevModel.OnQueryDeviceStateListener() {
            @Override
            public void onPostExecute(BLStdControlResult result) {
                finish();
            }
        });
    }

    /**
     * Loads the stored air-conditioner state, or creates a fresh one keyed by module id, before
     * anything else. That way controlRMAc always has a state object once the product arrives. The
     * code library is then requested asynchronously, and its callback sets both the product and
     * mHasTemp.
     */
    private void queryRmAcInfo() {
        try {
            BLCloudAcInfoDao cloudAcInfoDao = new BLCloudAcInfoDao(getHelper());
            mCloudAcInfo = cloudAcInfoDao.queryForId(mBlModuleInfo.getModuleId());
            if (mCloudAcInfo == null) {
                mCloudAcInfo = new BLCloudAcInfo();
                mCloudAcInfo.setModuleId(mBlModuleInfo.getModuleId());
            }
            mBLIrdaConLib = new BLIrdaConLib();
            if (mModuleRelationInfo == null) {
                ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
                mModuleRelationInfo = relationInfoDao.queryForId(mBlModuleInfo.getModuleId());

            }
            // A missing relation record leaves the product unloaded.
            if (mModuleRelationInfo == null) {
                return;
            }
            //获取码库
            BLCloudAcPrensenter acPrensenter = BLCloudAcPrensenter.init(this, mModuleRelationInfo.getCodeUrl());
            acPrensenter.getCloudAcModule(new BLCloudAcPrensenter.LoadIrCodeListener() {
                @Override
                public void complete(BLIrdaConProduct irdaConProduct) {
                    mBLIrdaConProduct = irdaConProduct;
                    // A null product leaves mHasTemp unchanged and keeps controlRMAc disabled.
                    if (mBLIrdaConProduct != null) {
                        //判断码库是否带状态，没有时不调节温度
                        if (mBLIrdaConProduct.mode_count == 0 && mBLIrdaConProduct.status_count == 0 &&
                                mBLIrdaConProduct.windirect_count == 0 && mBLIrdaConProduct.windspeed_count == 0) {
                            mHasTemp = false;
                        } else {
                            mHasTemp = true;
                        }
                    }
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        transformOut();
    }

    /**
     * 查询缓存中的设备，未同步时间差时进行同步
     */
    private void queryModeDevice() {
        // Only devices already in the manager's cache are checked. A time difference of 0 is
        // treated as not yet synchronised, and a background task is started to fetch it.
        if (!TextUtils.isEmpty(mBlModuleInfo.getDid())) {
            mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mBlModuleInfo.getDid());
            if (mDeviceInfo != null) {
                if (mDeviceInfo.getTimeDiff() == 0) {
                    BLQueryDeviceTimeDiffTask diffTask = new BLQueryDeviceTimeDiffTask();
                    diffTask.execute(mDeviceInfo);

                }

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the default exit transition only when the activity is really finishing, not when
        // another screen covers it.
        if (isFinishing()) {
            overridePendingTransition(0, 0);

        }
    }


    @Override
    protected void onActivityResult(int requerstCode, int resultCode, Intent data) {
        super.onActivityResult(requerstCode, resultCode, data);
        // Result data is read only on RESULT_OK. Both buttons are loaded, or created unsaved if
        // absent, and only the matching one gets the new scene's module id in its extend. Both go
        // to the task so the uploaded content lists on, off and all channel buttons.
        if (requerstCode == RES_CODE_ON || requerstCode == RES_CODE_OFF) {
            if (resultCode == Activity.RESULT_OK) {
                BLModuleInfo moduleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
                BLRmButtonInfo onBtn = queryButtnInfo("on");
                BLRmButtonInfo offBtn = queryButtnInfo("off");
                if (requerstCode == RES_CODE_ON) {
                    onBtn.setExtend(moduleInfo.getModuleId());
                } else {
                    offBtn.setExtend(moduleInfo.getModuleId());
                }
                EditStbChannelTask task = new EditStbChannelTask(onBtn, offBtn);
                task.execute(requerstCode == RES_CODE_ON ? onBtn : offBtn);

            }

        }

    }


    /**
     * Uploads this module's full button list to the family service, then saves the one edited
     * button locally. The local save happens only after the server accepts the edit and returns a
     * new family version.
     */
    private class EditStbChannelTask extends AsyncTask<BLRmButtonInfo, Void, FamilyEditResult> {
        private BLProgressDialog progressDialog;
        private BLRmButtonInfo editBtnInfo;
        /**
         * The upload content: on button first, then off, then every channel button from the
         * database.
         */
        private List<BLRmButtonInfo> btnList = new ArrayList<>();

        public EditStbChannelTask(BLRmButtonInfo onBtn, BLRmButtonInfo offBtn) {

            // Null buttons are replaced through queryButtnInfo, which always returns a row. The
            // list therefore always starts with an on and an off entry.
            onBtn = onBtn == null ? queryButtnInfo("on") : onBtn;
            offBtn = offBtn == null ? queryButtnInfo("off") : offBtn;
            btnList.add(onBtn);
            btnList.add(offBtn);
            btnList.addAll(queryChannelBtnInfo());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown on the UI thread before the network work starts and is dismissed
            // in onPostExecute.
            progressDialog = BLProgressDialog.createDialog(RMModuleControlActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLRmButtonInfo... params) {
            // The single parameter is the button whose extend was just changed. It is the only row
            // saved locally on success.
            editBtnInfo = params[0];
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMModuleControlActivity.this);
            FamilyEditResult result = null;
            // Without a valid timestamp and key, no request is made and the result stays null. The
            // edit is then not saved locally.
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleParam.setVersion(mFamilyInfo.getVersion());
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mBlModuleInfo.getModuleId());
                moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mBlModuleInfo.getType());
                moduleInfo.setFollowdev(mBlModuleInfo.getFollowDev());
                moduleInfo.setName(mBlModuleInfo.getName());
                moduleInfo.setIcon(mBlModuleInfo.getIconPath());
                moduleInfo.setRoomid(mBlModuleInfo.getRoomId());
                // The relation record, when present, goes along as the module's extend JSON so the
                // server copy keeps it.
                moduleInfo.setExtend(mModuleRelationInfo == null ? null : JSON.toJSONString(mModuleRelationInfo));
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mBlModuleInfo.getDid());
                moduleContent.setContent(JSON.toJSONString(btnList));
                moduleInfo.getModuledev().add(moduleContent);
                moduleParam.setModuleinfo(moduleInfo);
                String json = JSON.toJSONString(moduleParam);
                // The request JSON is AES-encrypted with the key from the timestamp response. The
                // header signature is an MD5 of the JSON, a constant string, the timestamp and the
                // user id, concatenated in that order.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "YOUR_REQUEST_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMModuleControlActivity.this);
                result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, FamilyEditResult.class);
            }
            return result;

        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            if (!isFinishing()) {
                if (result != null && result.getError() == 0) {
                    // The server's new version is stored in the shared family and persisted. The
                    // next edit request then sends a current version.
                    mFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                    //添加任务完成
                    createOrUpdateInfo(editBtnInfo);
                }
                progressDialog.dismiss();
            }
        }

        /**
         * 查询频道键
         */
        private List<BLRmButtonInfo> queryChannelBtnInfo() {
            // Returns null if the query throws.
            List<BLRmButtonInfo> list = null;
            try {
                BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
                list = dao.queryChannelBtnlist(mBlModuleInfo.getModuleId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Saves the edited button row, inserting it if it was created fresh by queryButtnInfo.
         */
        private void createOrUpdateInfo(BLRmButtonInfo rmButtonInfo) {
            try {
                BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
                dao.createOrUpdate(rmButtonInfo);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always returns a button. If none is stored or the query fails, an unsaved row of type 2 is
     * built for this module and function. A function ending in "on" gets the open name and any
     * other gets the close name. For example, "on" gets the open name and "off" gets the close
     * name.
     */
    private BLRmButtonInfo queryButtnInfo(String funcation) {

        BLRmButtonInfo btnInfo = null;
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            btnInfo = btnDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), funcation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (btnInfo == null) {
            btnInfo = new BLRmButtonInfo();
            btnInfo.setType(2);
            btnInfo.setName(funcation.endsWith("on") ? getString(R.string.str_devices_tv_open) : getString(R.string.str_devices_tv_close));
            btnInfo.setModuleId(mBlModuleInfo.getModuleId());
            btnInfo.setFunction(funcation);

        }
        return btnInfo;
    }
}
