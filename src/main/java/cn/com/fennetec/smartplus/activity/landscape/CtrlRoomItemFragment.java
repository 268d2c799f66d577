/*
 * Builds a landscape page of control tiles, either for one room or for the whole family when no
 * room is passed, and connects each tile to device commands. When the view is created it sizes the
 * MetroLayout grid; 300 ms later it loads the modules from the database and adds one tile for each
 * module type it supports. TV, channel and heating buttons look up stored IR codes and send them
 * through RmSendIrCodeUtils. Air-conditioner tiles keep a BLCloudAcInfo state object tagged on
 * their views and turn it into IR bytes with BLIrdaConLib. Switch tiles toggle power through the
 * BLLet controller in a background task. Between onResume and onPause a Timer polls module status
 * every three seconds and repaints the switch tiles from the result.
 */
package cn.com.fennetec.smartplus.activity.landscape;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLModuleStatusUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLCloudAcInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLCloudAcInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.FancyCoverFlow;
import cn.com.fennetec.smartplus.view.FancyCoverFlowAdapter;
import cn.com.fennetec.smartplus.view.MetroLayout;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.TempTouchView;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Whole-house mode applies when the fragment is created without an "INTENT_ROOM" argument. In that
 * mode every module of the family is loaded, and a weather tile is added before the device tiles.
 */
@SuppressLint("InflateParams") public class CtrlRoomItemFragment extends BaseFragment {

    /**
     * Set in setContentView from getActivity(). The cast requires the host to be
     * LandscapeMainActivity, because its mPhoneWidth decides the grid size in initMetro.
     */
    private LandscapeMainActivity   mActivity;

    /**
     * The four weather text views stay null unless addWeatherView has run, and it runs only in
     * whole-house mode. initWeatherMetroView checks for null before writing to them.
     */
    private TextView                mWeekView;

    private TextView                mDateView;

    private TextView                mWeatherView;

    private TextView                mTempView;

    private BLImageLoaderUtils      mImageLoaderUtils;

    /**
     * Null selects whole-house mode. initView checks it both to choose the database query and to
     * decide whether the weather tile is added.
     */
    private BLRoomInfo              mBlRoomInfo;

    private BLFamilyInfo            mBlFamilyInfo;

    /**
     * Created on first use by addAcView or sendCode, then shared by every air-conditioner tile in
     * this fragment.
     */
    private BLIrdaConLib            mIrdaConLib;

    /**
     * Filled by initView and read by the status timer. A module whose type gets no tile still
     * stays in this list and is still polled when it is flagged to show state.
     */
    private List<BLModuleInfo>      mModuList             = new ArrayList<BLModuleInfo>();

    /**
     * Holds only switch tiles (type 1), which addSpView registers so that refreshModuleState can
     * find the view to repaint for a polled module.
     */
    private HashMap<BLModuleInfo, View>   mModuViewMap         = new HashMap<BLModuleInfo, View>();

    private MetroLayout             mMetroLayout;

    private BLModuleStatusUtils     mBlModuleStatusUtils;

    /**
     * Non-null only between onResume and onPause. startRefreshTimer and stopRefreshTimer treat
     * null as "not running".
     */
    private Timer                   mRefreshModuleTimer;

    private RmSendIrCodeUtils       mRmSendIrCodeUtils;

    /**
     * The night and day temperatures form the range shown on the weather tile. The range is
     * written only when both are non-empty.
     */
    private String                  mDayTemp;

    private String                  mNightTemp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the room stays null, which puts the fragment in whole-house mode.
        if (getArguments() != null) {
            mBlRoomInfo = (BLRoomInfo) getArguments().getSerializable("INTENT_ROOM");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helpers are fetched before inflating because initMetro, called below, reads
        // mActivity, and the delayed initView reads mBlFamilyInfo.
        mActivity = (LandscapeMainActivity) getActivity();
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(mActivity);
        mBlModuleStatusUtils = BLModuleStatusUtils.getInstance();
        mImageLoaderUtils = BLImageLoaderUtils.getInstence(mActivity);
        // The family comes from a static field of HomePageActivity, so that field must be set
        // before this view is created; initView calls getFamilyId on it without a null check.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        View view = inflater.inflate(R.layout.ctrl_room_item_layout, container, false);
        findView(view);
        initMetro();
        return view;
    }

    private void findView(View view) {
        mMetroLayout = (MetroLayout) view.findViewById(R.id.metro_layout);
    }

    /**
     * Splits the width to the right of the left menu into four square columns with five paddings:
     * one before each column and one after the last. For example, 1000 px available and 20 px
     * padding give (1000 - 100) / 4 = 225 px squares. A double-width tile is then 225 * 2 + 20 =
     * 470 px, covering two columns plus the gap between them.
     */
    private void initMetro() {
        int viewWidth = mActivity.mPhoneWidth - getResources().getDimensionPixelSize(R.dimen.ctrl_left_menu_width);
        int metroPadding = getResources().getDimensionPixelSize(R.dimen.ctrl_metro_item_padding);
        int metroItemSize = (viewWidth - metroPadding * 5) / 4;// 每格控件宽高
        int metroItemHWidth = metroItemSize * 2 + metroPadding;
        mMetroLayout.setMetroItemSize(viewWidth, metroItemHWidth, metroItemSize, metroItemSize, metroPadding);
        // The tiles are built in a Runnable posted 300 ms later rather than inline, so they are
        // added after setContentView has returned the inflated view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initView();
            }
        }, 300);
    }

    private void initView() {
        try {
            // The list is cleared first, so a repeated call does not hold the same module twice.
            mModuList.clear();
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
            if (mBlRoomInfo == null) {// 全屋模式
                // Whole-house mode queries every module of the family; otherwise only the modules
                // of this family's selected room are queried.
                mModuList.addAll(moduleInfoDao.queryFamilyAllModuleList(mBlFamilyInfo.getFamilyId()));
            } else {
                mModuList.addAll(moduleInfoDao.queryModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), mBlRoomInfo
                        .getRoomId()));
            }
            LayoutInflater inflater = mActivity.getLayoutInflater();
            View metroItemView;
            // The weather tile is added before any device tile, so in whole-house mode it comes
            // first in the grid.
            if (mBlRoomInfo == null) {// 全屋模式需要天气视图
                metroItemView = addWeatherView(inflater);
                mMetroLayout.addItemView(metroItemView, 1);
            }
            // Tiles are added in query order and dispatched by type: 14 is the channel carousel,
            // 11 and 12 the TV remote, 10 the air conditioner, 1 the switch, and 15 to 17 the
            // heating circuits. Any other type gets no tile.
            for (int i = 0; i < mModuList.size(); i++) {
                final BLModuleInfo moduleInfo = mModuList.get(i);
                if (mModuList.get(i).getType() == 14) {// 频道类型
                    addStbChannelView(inflater, moduleInfo);
                } else if (mModuList.get(i).getType() == 12
                        || mModuList.get(i).getType() == 11) {// Tv类
                    addTvView(inflater, moduleInfo);
                } else if (mModuList.get(i).getType() == 10) {// 空调面板
                    addAcView(inflater, moduleInfo);
                } else if (mModuList.get(i).getType() == 1) {// 开关电源
                    addSpView(inflater, moduleInfo);
                } else if (mModuList.get(i).getType() == 15
                        || mModuList.get(i).getType() == 16
                        || mModuList.get(i).getType() == 17) {//墙暖
                    addTcView(inflater, moduleInfo);
                }
           
            }
        } catch (SQLException e) {
            // A database error ends the method here, keeping only the tiles added before it.
            e.printStackTrace();
        }
    }

    /**
     * 添加天气视图
     * 
     * @param inflater
     * @return
     */
    private View addWeatherView(LayoutInflater inflater) {
        // The text views are kept in fields so that initWeatherMetroView can refill them on each
        // resume.
        View metroItemView = inflater.inflate(R.layout.metro_weather_layout, null);
        mDateView = (TextView) metroItemView.findViewById(R.id.date_view);
        mWeekView = (TextView) metroItemView.findViewById(R.id.week_view);
        mWeatherView = (TextView) metroItemView.findViewById(R.id.weather_view);
        mTempView = (TextView) metroItemView.findViewById(R.id.temp_view);
        initWeather();
        return metroItemView;
    }

    /**
     * 添加TV
     * 
     * @param inflater
     * @param moduleInfo
     */
    private void addTvView(LayoutInflater inflater, final BLModuleInfo moduleInfo) {
        // Each button's function name comes from its view tag, which is set in the layout. The
        // name is looked up with queryTvCodeList for this module. A null result, which comes from
        // a database error, sends nothing.
        final View metroItemView = inflater.inflate(R.layout.metro_tv_layout, null);
        TextView metroNameView = (TextView) metroItemView.findViewById(R.id.metro_name_view);
        TextView avtvBtn = (TextView) metroItemView.findViewById(R.id.btn_avtv);
        ImageView pwrBtn = (ImageView) metroItemView.findViewById(R.id.btn_pwr);
        ImageView okBtn = (ImageView) metroItemView.findViewById(R.id.btn_tv_ok);
        ImageView channelUpView = (ImageView) metroItemView.findViewById(R.id.btn_channel_up);
        ImageView channelDownView = (ImageView) metroItemView.findViewById(R.id.btn_channel_down);
        ImageView volumeUpView = (ImageView) metroItemView.findViewById(R.id.btn_volume_add);
        ImageView volumeDownView = (ImageView) metroItemView.findViewById(R.id.btn_volume_sub);
        metroNameView.setText(moduleInfo.getName());
        // The AV/TV button is shown for type 11 and hidden for type 12; any other type keeps the
        // layout's default visibility.
        if (moduleInfo.getType() == 11) {
            avtvBtn.setVisibility(View.VISIBLE);
        } else if (moduleInfo.getType() == 12) {
            avtvBtn.setVisibility(View.GONE);
        }
        // 设置事件
        pwrBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // String.valueOf turns a missing tag into the text "null", which is then looked up
                // like any other function name. The same pattern repeats for the five buttons
                // below.
                String funcation = String.valueOf(v.getTag());
                List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, funcation);
                if (codeList != null) {
                    mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                }
            }
        });
        okBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String funcation = String.valueOf(v.getTag());
                List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, funcation);
                if (codeList != null) {
                    mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                }
            }
        });
        channelUpView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String funcation = String.valueOf(v.getTag());
                List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, funcation);
                if (codeList != null) {
                    mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                }
            }
        });
        channelDownView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String funcation = String.valueOf(v.getTag());
                List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, funcation);
                if (codeList != null) {
                    mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                }
            }
        });
        volumeUpView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String funcation = String.valueOf(v.getTag());
                List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, funcation);
                if (codeList != null) {
                    mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                }
            }
        });
        volumeDownView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String funcation = String.valueOf(v.getTag());
                List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, funcation);
                if (codeList != null) {
                    mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                }
            }
        });
        // The TV tile is added with size argument 2, like the air-conditioner, switch and heating
        // tiles; the weather and channel tiles use 1.
        mMetroLayout.addItemView(metroItemView, 2);
    }

    /**
     * 空调
     * 
     * @param inflater
     * @param moduleInfo
     */
    private void addAcView(LayoutInflater inflater, final BLModuleInfo moduleInfo) {
        final View metroItemView = inflater.inflate(R.layout.metro_ac_layout, null);
        final TextView metroNameView = (TextView) metroItemView.findViewById(R.id.metro_name_view);
        final TextView modeView = (TextView) metroItemView.findViewById(R.id.mode_view);
        final TextView tempView = (TextView) metroItemView.findViewById(R.id.temp_view);
        final TempTouchView tempSetView = (TempTouchView) metroItemView.findViewById(R.id.temp_set_view);
        final LinearLayout tempLayout = (LinearLayout) metroItemView.findViewById(R.id.temp_layout);

        // 获取空调画像信息
        try {
            // The saved state for this module is loaded first. If none exists, a fresh object
            // holding only the module id is used, and it is first saved by sendCode.
            BLCloudAcInfoDao cloudAcInfoDao = new BLCloudAcInfoDao(getHelper());
            BLCloudAcInfo cloudAcInfo = cloudAcInfoDao.queryForId(moduleInfo.getModuleId());
            if (cloudAcInfo == null) {
                cloudAcInfo = new BLCloudAcInfo();
                cloudAcInfo.setModuleId(moduleInfo.getModuleId());
            }
            ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
            ModuleRelationInfo relationInfo = relationInfoDao.queryForId(moduleInfo.getModuleId());
            // A missing relation record is treated like a missing code file.
            String codePath = relationInfo == null ? null : BLStorageUtils.CONCODE_PATH + File.separator
                    + BLFileUtils.getFileNameByUrlNew(relationInfo.getCodeUrl());
            // If the code file is missing, no listeners are attached, so the tile shows its name
            // but its controls do nothing.
            if (codePath != null && new File(codePath).exists()) {
                if (mIrdaConLib == null) {
                    mIrdaConLib = new BLIrdaConLib();
                }
                // The product info read from the code file supplies the temperature range, the
                // mode list and the four counts that decide whether the device has any state
                // besides power.
                final BLIrdaConProduct productInfo = mIrdaConLib.irda_con_get_info(codePath);
                // refreshAcView tags cloudAcInfo on the mode view, the temperature area and the
                // dial. Each listener below reads it back from its view's tag, so all three
                // controls edit the same object.
                refreshAcView(cloudAcInfo, productInfo, metroItemView);
                // A stored temperature below the product minimum is raised to that minimum. The
                // object is already tagged, so later reads see the raised value. The text set by
                // refreshAcView just above keeps the old number until the next refresh.
                if (cloudAcInfo.getTem() < productInfo.min_temperature) {
                    cloudAcInfo.setTem(productInfo.min_temperature);
                }
                tempLayout.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // The state comes from the view tag rather than the outer local, so it is
                        // the object most recently passed to refreshAcView.
                        BLCloudAcInfo cloudAcInfo = (BLCloudAcInfo) v.getTag();
                        // 开关按钮Tag
                        if (productInfo.mode_count == 0 && productInfo.status_count == 0
                                && productInfo.windirect_count == 0 && productInfo.windspeed_count == 0) {
                            cloudAcInfo.setStatus(0);
                        } else if (productInfo.status_count == 1) {
                            cloudAcInfo.setStatus(1);
                        } else {
                            if (cloudAcInfo.getStatus() == 0) {
                                cloudAcInfo.setStatus(1);
                            } else {
                                cloudAcInfo.setStatus(0);
                            }
                        }
                        sendCode(moduleInfo, cloudAcInfo, 0);
                        refreshAcView(cloudAcInfo, productInfo, metroItemView);
                    }
                });
                tempSetView.setOnTouchCicleDirectionListener(new TempTouchView.OnTouchCicleDirectionListener() {
                    // Each gesture takes a snapshot of the tagged state on touch-down, changes
                    // only a local temperature while the finger moves, and sends at most once on
                    // touch-up.
                    private boolean     hasTemp;

                    private int         temp;

                    private BLCloudAcInfo cloudAcInfo;

                    @Override
                    public void onTouchDown() {
                        cloudAcInfo = (BLCloudAcInfo) tempSetView.getTag();
                        temp = cloudAcInfo.getTem();
                        // hasTemp is false only when all four counts are zero. In that case the
                        // dial never changes the temperature and acts as a power-on gesture
                        // instead.
                        hasTemp = productInfo.mode_count != 0 || productInfo.status_count != 0
                                || productInfo.windirect_count != 0 || productInfo.windspeed_count != 0;
                    }

                    @Override
                    public void onTouch(boolean isAdd) {
                        // 临时更新参数
                        if (hasTemp && isAdd && temp < productInfo.max_temperature) {
                            temp++;
                        } else if (hasTemp && !isAdd && temp > productInfo.min_temperature) {
                            temp--;
                        }
                        if (hasTemp) {
                            tempView.setText(String.valueOf(temp));
                        }
                    }

                    @Override
                    public void onTouchUp() {
                        // Sends only if the temperature actually changed since touch-down, or
                        // always for a power-only product, which sets the status to 1 and sends
                        // button id 1. The null check covers an onTouchUp with no preceding
                        // onTouchDown.
                        if (cloudAcInfo != null && (!hasTemp || temp != cloudAcInfo.getTem())) {
                            if (hasTemp) {
                                cloudAcInfo.setTem(temp);
                            } else {
                                cloudAcInfo.setStatus(1);
                            }
                            sendCode(moduleInfo, cloudAcInfo, 1);
                            refreshAcView(cloudAcInfo, productInfo, metroItemView);
                        }
                    }
                });
                modeView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        final BLCloudAcInfo cloudAcInfo = (BLCloudAcInfo) v.getTag();
                        // Builds one label per supported mode, in the product's mode order. A mode
                        // value outside 0 to 4 leaves its entry null.
                        String[] modes = new String[productInfo.mode_count];
                        for (int i = 0; i < productInfo.mode_count; i++) {
                            switch (productInfo.mode[i]) {
                            case 0:
                                modes[i] = getString(R.string.str_devices_mode_auto);
                                break;
                            case 1:
                                modes[i] = getString(R.string.str_devices_mode_refrigeration);
                                break;
                            case 2:
                                modes[i] = getString(R.string.str_devices_mode_dehumidification);
                                break;
                            case 3:
                                modes[i] = getString(R.string.str_devices_mode_ventilation);
                                break;
                            case 4:
                                modes[i] = getString(R.string.str_devices_mode_heating);
                                break;
                            default:
                                break;
                            }
                        }
                        BLListAlert.showAlert(mActivity, null, modes, new BLListAlert.OnItemClickLister() {
                            @Override
                            public void onClick(int whichButton) {
                                // whichButton indexes the same product mode array the labels were
                                // built from, so the chosen row maps back to its mode value. The
                                // mode is then saved and sent as button id 1.
                                cloudAcInfo.setMode(productInfo.mode[whichButton]);
                                sendCode(moduleInfo, cloudAcInfo, 1);
                                refreshAcView(cloudAcInfo, productInfo, metroItemView);
                            }
                        });
                    }
                });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // These two lines run even when the code file is missing or a database error occurred, so
        // the tile is always named and added.
        metroNameView.setText(moduleInfo.getName());
        mMetroLayout.addItemView(metroItemView, 2);
    }

    /**
     * 发送红外码
     * 
     * @param moduleInfo
     * @param cloudAcInfo
     * @param buttonId
     */
    private void sendCode(final BLModuleInfo moduleInfo, BLCloudAcInfo cloudAcInfo, int buttonId) {
        // While the stored status is 0, only button id 0 passes. For example, a temperature change
        // on a switched-off unit returns here without being saved or sent.
        if (cloudAcInfo.getStatus() == 0 && buttonId != 0) {
            return;
        }
        try {
            ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
            BLCloudAcInfoDao cloudAcInfoDao = new BLCloudAcInfoDao(getHelper());
            ModuleRelationInfo relationInfo = relationInfoDao.queryForId(cloudAcInfo.getModuleId());
            // The state is saved before the code is built, so it persists even if generating or
            // sending the code then fails.
            cloudAcInfoDao.createOrUpdate(cloudAcInfo);// 保存数据

            // The code file path is rebuilt from the relation record's URL in the same way
            // addAcView builds it.
            String codePath = BLStorageUtils.CONCODE_PATH + File.separator
                    + BLFileUtils.getFileNameByUrlNew(relationInfo.getCodeUrl());
            if (mIrdaConLib == null) {
                mIrdaConLib = new BLIrdaConLib();
            }
            // The state passed to the library carries the saved status, temperature, mode and wind
            // speed, plus the current hour and minute.
            BLIrdaConState blIrdaConState = new BLIrdaConState();
            blIrdaConState.status = cloudAcInfo.getStatus();
            blIrdaConState.temperature = cloudAcInfo.getTem();
            blIrdaConState.mode = cloudAcInfo.getMode();
            blIrdaConState.wind_speed = cloudAcInfo.getWindSpeed();
            blIrdaConState.hour = BLDateUtils.getCurrrentHour();
            blIrdaConState.minute = BLDateUtils.getCurrrentMin();
            // The returned bytes are hex-encoded and sent to the module's device as a
            // single-element code list.
            byte[] data = mIrdaConLib.irda_low_data_output(codePath, buttonId, 38, blIrdaConState);
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(BLCommonUtils.bytesToHexString(data));
            List<BLRmButtonCodeInfo> codeList = new ArrayList<BLRmButtonCodeInfo>();
            codeList.add(codeInfo);
            mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
        } catch (Exception e) {
            // 空调发送红外码异常
        }
    }

    /**
     * 刷新視圖
     * 
     * @param cloudAcInfo
     * @param productInfo
     * @param metroItemView
     */
    private void refreshAcView(BLCloudAcInfo cloudAcInfo, BLIrdaConProduct productInfo, View metroItemView) {
        TextView modeView = (TextView) metroItemView.findViewById(R.id.mode_view);
        TextView tempView = (TextView) metroItemView.findViewById(R.id.temp_view);
        TextView tempUnitView = (TextView) metroItemView.findViewById(R.id.temp_unit_view);
        TempTouchView tempSetView = (TempTouchView) metroItemView.findViewById(R.id.temp_set_view);
        LinearLayout tempLayout = (LinearLayout) metroItemView.findViewById(R.id.temp_layout);
        // The tags and the temperature text are set before the early return, so power-only
        // products also get the shared state object on all three views.
        modeView.setTag(cloudAcInfo);
        tempLayout.setTag(cloudAcInfo);
        tempSetView.setTag(cloudAcInfo);
        tempView.setText(String.valueOf(cloudAcInfo.getTem()));
        // For a power-only product the remaining views keep their layout visibility and the dial's
        // touch flag is left unchanged.
        if (productInfo.mode_count == 0 && productInfo.status_count == 0 && productInfo.windirect_count == 0
                && productInfo.windspeed_count == 0) {
            return;
        }
        // Status 0 hides the temperature, its unit and the mode, and disables the dial. Any other
        // status shows them and labels the mode. A mode outside 0 to 4 leaves the previous label
        // text in place.
        if (cloudAcInfo.getStatus() == 0) {
            tempUnitView.setVisibility(View.INVISIBLE);
            tempView.setVisibility(View.INVISIBLE);
            modeView.setVisibility(View.INVISIBLE);
            tempSetView.setCanTouch(false);
        } else {
            modeView.setVisibility(View.VISIBLE);
            tempUnitView.setVisibility(View.VISIBLE);
            tempView.setVisibility(View.VISIBLE);
            tempSetView.setCanTouch(true);
            switch (cloudAcInfo.getMode()) {
            case 0:
                modeView.setText(R.string.str_devices_mode_auto);
                break;
            case 1:
                modeView.setText(R.string.str_devices_mode_refrigeration);
                break;
            case 2:
                modeView.setText(R.string.str_devices_mode_dehumidification);
                break;
            case 3:
                modeView.setText(R.string.str_devices_mode_ventilation);
                break;
            case 4:
                modeView.setText(R.string.str_devices_mode_heating);
                break;
            default:
                break;
            }
        }
    }

    /**
     * 添加墙暖视图，每一路一个
     * 
     */
    private void addTcView(LayoutInflater inflater, final BLModuleInfo moduleInfo) {
        // Adds one tile per heating circuit: type 15 gets circuit 1, type 16 adds circuit 2, and
        // type 17 adds circuit 3 as well.
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            final View metroItemView = inflater.inflate(R.layout.metro_tc_layout, null);
            TextView metroNameView = (TextView) metroItemView.findViewById(R.id.metro_name_view);
            Button onBtn = (Button) metroItemView.findViewById(R.id.btn_on);
            Button offBtn = (Button) metroItemView.findViewById(R.id.btn_off);
            BLRmButtonInfo btninfo=btnDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(), "line_1_on");
            // The tile title joins the module name and the name stored for that circuit's "on"
            // button. For example, a module "Hall" with button "Floor" gives "Hall-Floor".
            metroNameView.setText(moduleInfo.getName()+"-"+btninfo.getName());
            // The tile is added before its listeners are set, so if a later step throws, the tile
            // stays in the grid.
            mMetroLayout.addItemView(metroItemView, 2);
            // 设置事件
            onBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // Each button sends the stored codes for its fixed function name, line_N_on or
                    // line_N_off, using the same lookup as the TV tiles.
                    List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, "line_1_on");
                    if (codeList != null) {
                        mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                    }
                }
            });
            offBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, "line_1_off");
                    if (codeList != null) {
                        mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                    }
                }
            });
            // Types 16 and 17 both get the second circuit, and the check below adds the third only
            // for 17.
            if (moduleInfo.getType()==16||moduleInfo.getType()==17) {
                final View metro2ItemView = inflater.inflate(R.layout.metro_tc_layout, null);
                 TextView metro2NameView = (TextView) metro2ItemView.findViewById(R.id.metro_name_view);
                Button on2Btn = (Button) metro2ItemView.findViewById(R.id.btn_on);
                Button off2Btn = (Button) metro2ItemView.findViewById(R.id.btn_off);
                BLRmButtonInfo btn2info=btnDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(), "line_2_on");
                metro2NameView.setText(moduleInfo.getName()+"-"+btn2info.getName());
                mMetroLayout.addItemView(metro2ItemView, 2);
               
                    // 设置事件
                on2Btn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, "line_2_on");
                        if (codeList != null) {
                            mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                        }
                    }
                });
                off2Btn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, "line_2_off");
                        if (codeList != null) {
                            mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                        }
                    }
                });
               
            }
            if (moduleInfo.getType()==17) {
                final View metro3ItemView = inflater.inflate(R.layout.metro_tc_layout, null);
                 TextView metro3NameView = (TextView) metro3ItemView.findViewById(R.id.metro_name_view);
                Button on3Btn = (Button) metro3ItemView.findViewById(R.id.btn_on);
                Button off3Btn = (Button) metro3ItemView.findViewById(R.id.btn_off);
                BLRmButtonInfo btn3info=btnDao.queryBtnInfoByFuncation(moduleInfo.getModuleId(), "line_3_on");
                metro3NameView.setText(moduleInfo.getName()+"-"+btn3info.getName());
                mMetroLayout.addItemView(metro3ItemView, 2);
               
                    // 设置事件
                on3Btn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, "line_3_on");
                        if (codeList != null) {
                            mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                        }
                    }
                });
                off3Btn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        List<BLRmButtonCodeInfo> codeList = queryTvCodeList(moduleInfo, "line_3_off");
                        if (codeList != null) {
                            mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
                        }
                    }
                });
               
            }
            
        } catch (Exception e) {
            // Any exception stops the remaining circuit tiles from being added; tiles already
            // added remain.
            e.printStackTrace();
        }
        
    }
    /**
     * 开关电源
     * 
     * @param inflater
     * @param moduleInfo
     */
    private void addSpView(LayoutInflater inflater, final BLModuleInfo moduleInfo) {
        final View metroItemView = inflater.inflate(R.layout.metro_sp_layout, null);
        TextView metroNameView = (TextView) metroItemView.findViewById(R.id.metro_name_view);
        final Button pwrBtn = (Button) metroItemView.findViewById(R.id.btn_pwr);
        metroNameView.setText(moduleInfo.getName());
        pwrBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The button tag holds the last power state that refreshSPView drew. Before any
                // refresh it defaults to 1, so the first tap sends an off command.
                int pwr = 1;
                Object object = pwrBtn.getTag();
                if (object != null) {
                    pwr = (Integer) object;
                }
                // A new task is created per tap. It sends the opposite of the current state and
                // repaints this tile from the device's reply.
                new SwtichControlTask(metroItemView, pwr).execute(moduleInfo);
            }
        });
        // Registered so the status timer can repaint this tile; modules of other types are never
        // added to the map.
        mModuViewMap.put(moduleInfo, metroItemView);//需要刷新状态视图
        mMetroLayout.addItemView(metroItemView, 2);
    }

    /**
     * 添加频道视图
     * 
     * @param inflater
     * @param moduleInfo
     */
    private void addStbChannelView(LayoutInflater inflater, final BLModuleInfo moduleInfo) {
        View metroItemView = inflater.inflate(R.layout.metro_stb_channel_layout, null);
        final FancyCoverFlow fancyCoverFlow = (FancyCoverFlow) metroItemView.findViewById(R.id.channel_list_view);
        TextView metroNameView = (TextView) metroItemView.findViewById(R.id.metro_name_view);
        metroNameView.setText(moduleInfo.getName());

        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
            // The channel buttons stored for this module feed the carousel. If the query throws,
            // the carousel has no adapter and the exception is discarded.
            List<BLRmButtonInfo> btnList = dao.queryChannelBtnlist(moduleInfo.getModuleId());
            fancyCoverFlow.setAdapter(new TVChannelAdapter(btnList));
        } catch (Exception e) {
        }

        fancyCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap on the already selected item sends a code; a tap on any other
                // position sends nothing.
                if (position == fancyCoverFlow.getSelectedItemPosition()) {
                    BLRmButtonInfo btnInfo = ((TVChannelAdapter) parent.getAdapter()).getItem(position);
                    // The item's extend value is the channel number, and its digits are sent in
                    // order.
                    mRmSendIrCodeUtils.execute(moduleInfo.getDid(), queryChannelCodeList(moduleInfo,
                            btnInfo.getExtend()));
                }
            }
        });
        mMetroLayout.addItemView(metroItemView, 1);
    }

    /**
     * Returns the stored codes for the module's button with that function name, or null after a
     * database error. Every caller checks for null before sending.
     */
    private List<BLRmButtonCodeInfo> queryTvCodeList(BLModuleInfo blModuleInfo, String funcation) {
        List<BLRmButtonCodeInfo> list = null;
        try {
            BLRmButtonInfoDao mBtnInfoDao = null;
            mBtnInfoDao = new BLRmButtonInfoDao(getHelper());
            list = mBtnInfoDao.queryBtnIrCodeListByFuncation(blModuleInfo.getModuleId(), funcation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Never returns null. A null channel number gives an empty list, and a database error gives
     * whatever codes were gathered before it.
     */
    private List<BLRmButtonCodeInfo> queryChannelCodeList(BLModuleInfo blModuleInfo, String channelNum) {
        List<BLRmButtonCodeInfo> codeList = new ArrayList<BLRmButtonCodeInfo>();
        if (channelNum != null) {
            try {
                ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
                // Digit codes are looked up under the relation id of this module's relation
                // record, not under the module's own id.
                ModuleRelationInfo moduleRelationInfo = relationInfoDao.queryForId(blModuleInfo.getModuleId());
                // Each character of the channel number is treated as a function name. Only the
                // first code found for each is kept, and digits with no code are skipped. For
                // example, "105" looks up "1", "0" and "5" and returns up to three codes in that
                // order.
                for (int i = 0; i < channelNum.length(); i++) {
                    String num = String.valueOf(channelNum.charAt(i));
                    BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
                    List<BLRmButtonCodeInfo> tempList = buttonInfoDao.queryBtnIrCodeListByFuncation(moduleRelationInfo
                            .getRelationId(), num);
                    if (tempList != null && !tempList.isEmpty()) {
                        codeList.add(tempList.get(0));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return codeList;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops whenever the fragment leaves the foreground.
        stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling and rewrites the date, weekday and temperature text on every resume.
        startRefreshTimer();
        initWeatherMetroView();
    }

    /**
     * 启动定时器，刷新开关
     */
    private void startRefreshTimer() {
        // The null check stops repeated onResume calls from starting a second timer.
        if (mRefreshModuleTimer == null) {
            mRefreshModuleTimer = new Timer();
            // The first poll runs after 500 ms, then every 3000 ms. The task runs on the Timer's
            // own thread, not the main thread.
            mRefreshModuleTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshModuleState();
                }
            }, 500, 3000);
        }
    }

    /**
     * 刷新模块状态
     */
    private void refreshModuleState() {
        // Polls each module flagged to show state, reading the list size once before the loop.
        int size = mModuList.size();
        for (int i = 0; i < size; i++) {
            BLModuleInfo blModuleInfo = mModuList.get(i);
            if (blModuleInfo.isNeedShowState()) {
                mBlModuleStatusUtils.queryStatus(getHelper(), blModuleInfo, new BLModuleStatusUtils.OnQueryListener() {
                    @Override
                    public void success(BLModuleInfo moduleInfo, int pwr, BLModuleStatusInfo statusInfo) {
                        // Only switch modules update a tile, and only when the query returned
                        // status info. The pwr value is then drawn onto the view found in
                        // mModuViewMap for that module.
                        if (moduleInfo.getType() == 1) {
                            View view = mModuViewMap.get(moduleInfo);
                            if (statusInfo != null) {
                            	refreshSPView(view, pwr);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 刷新视图信息
     * 
     * @param view
     * @param pwr
     */
    private void refreshSPView(View view, int pwr) {
        Button pwrBtn = (Button) view.findViewById(R.id.btn_pwr);
        TextView pwrStateView = (TextView) view.findViewById(R.id.pwr_state_view);
        // Storing pwr in the tag is what lets the next tap send the opposite state. A value of 1
        // draws the on image and "ON"; any other value draws the off image and "OFF".
        pwrBtn.setTag(pwr);
        if (pwr == 1) {
            pwrBtn.setBackgroundResource(R.drawable.metro_pwr_on);
            pwrStateView.setText("ON");
        } else {
            pwrBtn.setBackgroundResource(R.drawable.metro_pwr_off);
            pwrStateView.setText("OFF");
        }
    }

    /**
     * 关闭刷新模块状态定时器
     */
    private void stopRefreshTimer() {
        if (mRefreshModuleTimer != null) {
            // A cancelled Timer cannot schedule new tasks, so the field is cleared and the next
            // start creates a fresh Timer.
            mRefreshModuleTimer.cancel();
            mRefreshModuleTimer = null;
        }
    }

    /**
     * 發送開關控制指令
     */
    private class SwtichControlTask extends AsyncTask<BLModuleInfo, Void, BLStdControlResult> {

        /**
         * Shown from onPreExecute until onPostExecute dismisses it, whatever the result.
         */
        private BLProgressDialog blProgressDialog;

        private BLModuleInfo     moduleInfo;

        /**
         * The power state the tile showed when it was tapped; doInBackground sends its opposite.
         */
        private int              pwr;

        private View             view;

        public SwtichControlTask(View view, int pwr) {
            this.view = view;
            this.pwr = pwr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(mActivity, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(BLModuleInfo... params) {
            moduleInfo = params[0];
            // Inverts the tapped state: a tile showing 1 sends 0, and any other value sends 1.
            BLStdControlParam dataStr = BLDevCtrDataUtils.pwrSet(pwr == 1 ? 0
                    : 1);
            // The control call runs on the background thread; its result is handled in
            // onPostExecute on the main thread.
            return BLLet.Controller.dnaControl(params[0].getDid(), null, dataStr);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A null result shows the network error toast. A failed result shows the message for
            // its status code. Only a successful result repaints the tile, using the power value
            // parsed from the reply data.
            if (result == null) {
                BLCommonUtils.toastShow(mActivity, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(mActivity, BLNetworkErrorMsgUtils.codeMessage(mActivity, result.getStatus()));
            } else {
                int pwr = BLDevCtrDataUtils.pwrParse(result.getData());
                refreshSPView(view, pwr);
            }
        }
    }

    /*************************************************** 天气 *************************************************************/

    private void initWeather() {
    }

    private void initWeatherMetroView() {
        // Both fields are null outside whole-house mode, because the weather tile is only built
        // there.
        if (mDateView == null || mTempView == null) {
            return;
        }
        // The month text uses the value from getCurrrentMonth plus one, followed by the day text.
        mDateView.setText(getString(R.string.str_common_month, BLDateUtils.getCurrrentMonth() + 1)
                + getString(R.string.str_common_day, BLDateUtils.getCurrrentDay()));
        int week = BLDateUtils.getWeek();
        // 0 maps to Sunday through 6 to Saturday; any other value leaves the weekday text
        // unchanged.
        switch (week) {
        case 0:
            mWeekView.setText(R.string.str_common_sunday);
            break;
        case 1:
            mWeekView.setText(R.string.str_common_monday);
            break;
        case 2:
            mWeekView.setText(R.string.str_common_tuesday);
            break;
        case 3:
            mWeekView.setText(R.string.str_common_wednesday);
            break;
        case 4:
            mWeekView.setText(R.string.str_common_thursday);
            break;
        case 5:
            mWeekView.setText(R.string.str_common_friday);
            break;
        case 6:
            mWeekView.setText(R.string.str_common_saturday);
            break;
        default:
            break;
        }
        // Shown as night then day, for example "18~26" followed by the Celsius string.
        if (!TextUtils.isEmpty(mNightTemp) && !TextUtils.isEmpty(mDayTemp)) {
            mTempView.setText(mNightTemp + "~" + mDayTemp + getString(R.string.str_devices_celsius));
        }
    }

    /**
     * 电视频道适配器
     */
    private class TVChannelAdapter extends FancyCoverFlowAdapter {

        /**
         * Taken from the channel query without a copy; getCount and getItem read it directly.
         */
        private List<BLRmButtonInfo> mBtnList;

        private LayoutInflater    mInflater;

        private int               mWidth;

        public TVChannelAdapter(List<BLRmButtonInfo> btnList) {
            this.mBtnList = btnList;
            mInflater = LayoutInflater.from(mActivity);
            // Each carousel item is a square 90 dp wide, converted to pixels once here and applied
            // to every item view.
            mWidth = BLCommonUtils.dip2px(mActivity, 90);
        }

        @Override
        public int getCount() {
            return mBtnList.size();
        }

        @Override
        public BLRmButtonInfo getItem(int position) {
            return mBtnList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
            // When a recycled view is passed in, the holder stored in its tag is reused, so
            // findViewById runs only once per inflated view.
            ViewHolder viewHolder = null;
            if (reuseableView == null) {
                viewHolder = new ViewHolder();
                reuseableView = mInflater.inflate(R.layout.metro_tv_channel_item_layout, null);
                viewHolder.imageView = (ImageView) reuseableView.findViewById(R.id.module_icon);
                viewHolder.textView = (TextView) reuseableView.findViewById(R.id.module_name);
                reuseableView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) reuseableView.getTag();
            }
            viewHolder.textView.setText(getItem(position).getName());
            reuseableView.setLayoutParams(new FancyCoverFlow.LayoutParams(mWidth, mWidth));
            // Loads the channel's background image into the icon, and falls back to the default
            // channel icon when loading completes without a bitmap.
            mImageLoaderUtils.displayImage(getItem(position).getBackgroud(), viewHolder.imageView,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            if (loadedImage == null) {
                                ((ImageView) view).setImageResource(R.drawable.stb_default_channel_icon);
                            }
                        }
                    });
            return reuseableView;
        }

        private class ViewHolder {
            ImageView imageView;

            TextView  textView;
        }
    }
}
