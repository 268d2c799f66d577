/*
 * Runs the control screen for an infrared air conditioner whose code library is fetched from a
 * URL, and keeps a sleep curve on the device in step with a locally stored copy. Startup reads the
 * module from the intent and loads the stored AC state and module relation from the database. It
 * takes the AC channel number from the code file name, then loads the code library through the
 * presenter, and that library decides which controls appear. Each button edits the shared
 * mCloudAcInfo and calls sendCode, which builds the IR bytes, sends them, refreshes the view and
 * saves the state. The sleep switch runs background tasks that read, add or delete the device's
 * "rmtimer" sleep timers, and every onResume re-reads them to set the switch.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.rm.RMSleepCurveTool;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.db.dao.AcSleepCurveDao;
import cn.com.fennetec.smartplus.db.dao.BLCloudAcInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.AcSleepCurve;
import cn.com.fennetec.smartplus.db.data.AcSleepCurvePointInfo;
import cn.com.fennetec.smartplus.db.data.BLCloudAcInfo;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmPeriodTaskInfo;
import cn.com.fennetec.smartplus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.fennetec.smartplus.mvp.presenter.RMDevStatusQueryPresenter;
import cn.com.fennetec.smartplus.mvp.view.RMDevStatusListener;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLRMControlBtnView;
import cn.com.fennetec.smartplus.view.BLTimerPickerAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 云遥控空调控制面板
 */
public class RMCloudAcControlActivity extends TitleActivity implements RMDevStatusListener {

    /**
     * Looked up in init from the device manager cache by the module's did; passed to the edit and
     * properties screens, and supplies the pid for the profile lookup and the time difference used
     * when converting sleep timers.
     */
    private BLDeviceInfo mDeviceInfo;//设备信息

    /**
     * Read from the "INTENT_MODEL" extra in init. Its did addresses every device control call and
     * its moduleId keys the database rows. It is replaced when the properties screen returns
     * RESULT_OK.
     */
    private BLModuleInfo mModuleInfo;//模块信息

    /**
     * Room taken from the "INTENT_ROOM" extra; only forwarded to the properties screen and
     * replaced by its result.
     */
    private BLRoomInfo mRoomIno;//房间信息

    /**
     * Mutable AC state shared by every button handler: status, temperature, mode, wind speed and
     * wind direction. It is loaded by moduleId, or created fresh with only the moduleId set, and
     * saved after each code that is built.
     */
    private BLCloudAcInfo mCloudAcInfo;//云遥控空调的信息

    /**
     * Relation row whose code URL gives both the code library location and the AC channel number;
     * init finishes the activity when it is absent.
     */
    private ModuleRelationInfo mModuleRelationInfo;//模块配置信息

    /**
     * Stays null until the presenter's load callback delivers it. Its mode, status and windspeed
     * counts pick the layout, and its temperature bounds and windspeed array limit the up and down
     * keys.
     */
    private BLIrdaConProduct mBLIrdaConProduct;//空调编码

    /**
     * Shared sender from getInstance; sendCode drops a press while it reports a send in progress.
     */
    private RmSendIrCodeUtils mRmSendIrCodeUtils;//红外编码发送类

    /**
     * Set to true only in initAcView, and only when the product lists at least one mode, status or
     * wind speed. When false, the temperature and wind keys just set status 1, and the power key
     * sets status 0.
     */
    private boolean mHasTemAc;//是否有温度

    private TextView mRoomTempView;//室内温度

    private TextView mCurTempView;//当前空调温度

    private ImageButton mPwrBtn;//开关按钮

    private BLRMControlBtnView mTempControlView = null;//温度控制

    private BLRMControlBtnView mWindControlView = null;//风力控制

    private Button mWindDirect;//风向按钮

    private Button mModeCoolBtn;//制冷按钮

    private Button mModeHeatBtn;//制热按钮

    private Button mModeAutoBtn;//自动按钮

    private Button mModeDehumidBtn;//除湿按钮

    private Button mModeVentilationBtn;//换气按钮

    /**
     * Single mode button shown only in the layout for products without modes, status or wind
     * speeds.
     */
    private Button mModeBtn;

    private ImageView mCurModeView;

    private ImageView mCurWindView;

    /**
     * Built from the code URL in initIRCode. It loads the product, turns a button code plus the
     * current state into IR bytes, and is also handed to the sleep timer conversion.
     */
    private BLCloudAcPrensenter mBLCloudAcPrensenter;

    // 云遥控（空调）控制面板上部
    private RelativeLayout mTopWindowLayout;
    // 上方红外
    private RelativeLayout mScreenDisplayView;
    // 上方室内温度
    private LinearLayout mRoomTempLayout;

    //睡眠曲线
    private LinearLayout mLayoutSleep;
    /**
     * Sleep curve for this channel. init reads it from the database and onNewIntent may replace
     * it. The query task overwrites it when the device holds a complete group for this channel,
     * and the delete task clears it when asked to delete the local copy.
     */
    private AcSleepCurve mAcSleepCurve;//曲线对象
    /**
     * Stays null if building it threw; every use checks for null first.
     */
    private AcSleepCurveDao mAcSleepCurveDao;//曲线数据库访问对象
    private TextView mtv_sleep_toggle;//切换为编辑按钮
    private ImageView miv_sleep_toggle;//开关
    /**
     * Set in init from the integer before the first dot of the code file name. It is compared with
     * the acNum of the first point of a device sleep group to tell whether that group belongs to
     * this AC.
     */
    private int mACNum = -1;//空调具体路数
    /**
     * Mirrors the toggle image; only setSleepToggleImg writes it, and the toggle click reads it to
     * choose on or off.
     */
    private boolean mIsSleepOn = false;//睡眠曲线

    /**
     * findView must run before init, because init adjusts mTopWindowLayout and titles the control
     * views. init may finish the activity when no relation row exists, so setup stops there before
     * listeners touch missing state. If the product has not loaded yet, initAcView only sets the
     * title and temperature views, and the loader callback calls it again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_cloud_ac_control_layout);
        setBackWhiteVisible();
        setBodyNoPadding();
        findView();
        init();
        if (isFinishing()) {
            return;
        }
        setListener();
        initAcView();
        RMDevStatusQueryPresenter rmDevStatusQueryPresenter=new RMDevStatusQueryPresenter(this);
        // The room temperature result arrives in endQuery, because this activity is passed as the
        // listener.
        rmDevStatusQueryPresenter.queryDevStatus(mModuleInfo.getDid());
    }

    /**
     * A new intent carrying an AcSleepCurve under "INTENT_ACTION", the same key toEditActivity
     * uses, replaces the current curve; without that extra the current curve is kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
            AcSleepCurve acSleepCurve = (AcSleepCurve) intent.getSerializableExtra("INTENT_ACTION");
        if (acSleepCurve != null) {
            mAcSleepCurve = acSleepCurve;
        }
    }

    /**
     * Every resume queries the device timers again, so coming back from the edit or timer screens
     * refreshes the switch state and whether the sleep row is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //获取睡眠曲线任务
        //有定时器数据再允许使用曲线
        new QueryRMSleepCurveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 初始化资源 布局文件
     */
    private void findView() {
        //顶部布局
        mTopWindowLayout=(RelativeLayout) findViewById(R.id.top_window_layout);
        //上方红外
        mScreenDisplayView = (RelativeLayout) this.findViewById(R.id.screen_display_view);
        // 上方室内温度
        mRoomTempLayout = (LinearLayout) this.findViewById(R.id.room_temp_layout);
        //上方空调温度
        mCurTempView = (TextView) this.findViewById(R.id.cur_ac_temp_view);
        //上方室内温度
        mRoomTempView = (TextView) this.findViewById(R.id.room_temp_view);
        //电源开闭按钮
        mPwrBtn = (ImageButton) this.findViewById(R.id.btn_pwr);
        mModeBtn = (Button) this.findViewById(R.id.btn_mode);
        //风向按钮
        mWindDirect = (Button) this.findViewById(R.id.btn_wind_dircte);
        //制冷
        mModeCoolBtn = (Button) this.findViewById(R.id.btn_mode_cool);
        //制热
        mModeHeatBtn = (Button) this.findViewById(R.id.btn_mode_heat);
        //自动
        mModeAutoBtn = (Button) this.findViewById(R.id.btn_mode_auto);
        //除湿
        mModeDehumidBtn = (Button) this.findViewById(R.id.btn_mode_dehumidification);
        //换气
        mModeVentilationBtn = (Button) this.findViewById(R.id.btn_mode_ventilation);
        //模式、最上方大图标
        mCurModeView = (ImageView) findViewById(R.id.mode_view);
        //风力、最上方中图标
        mCurWindView = (ImageView) findViewById(R.id.wind_view);
        //睡眠
        mLayoutSleep = (LinearLayout)findViewById(R.id.layout_sleep);
        miv_sleep_toggle = (ImageView) findViewById(R.id.iv_ac_sleep_toggle);//空调睡眠的开关
        mtv_sleep_toggle = (TextView)findViewById(R.id.tv_ac_sleep_toggle);//空调睡眠的编辑按钮
        //温度控制按钮
        mTempControlView = (BLRMControlBtnView) this.findViewById(R.id.btn_temp_control);
        //风力控制按钮
        mWindControlView = (BLRMControlBtnView) this.findViewById(R.id.btn_wind_control);
    }

    /**
     * Each handler edits mCloudAcInfo and then calls sendCode with a button code: 0 for power and
     * wind direction, 1 for mode, 2 for temperature up, 3 for temperature down, 4 for wind.
     * sendCode drops every code but 0 while status is 0, so only power and direction get through
     * while the AC is off.
     */
    private void setListener() {
        //电源开、闭
        mPwrBtn.setOnClickListener(new OnSingleClickListener() {


            // Does nothing until the product has loaded. For a product with temperature codes, a
            // status_count of exactly 1 makes every press set status 1; otherwise status flips
            // between 0 and 1. For other products each press sets status 0.
            @Override
            public void doOnClick(View v) {
                if (mBLIrdaConProduct != null) {
                    if (mHasTemAc) {//带有温度的
                        if (mBLIrdaConProduct.status_count == 1) {
                            mCloudAcInfo.setStatus(1);
                        } else {
                            if (mCloudAcInfo.getStatus() == 0)
                                mCloudAcInfo.setStatus(1);
                            else
                                mCloudAcInfo.setStatus(0);
                        }
                    } else
                        mCloudAcInfo.setStatus(0);
                    sendCode(0);
                }
            }
        });
        // Mode values used here are 0 auto, 1 cool, 2 dehumidify, 3 ventilation and 4 heat;
        // initAcView uses the same values to show buttons and initHasTemView uses them to pick the
        // icon.
        mModeAutoBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mCloudAcInfo.setMode(0);
                sendCode(1);

            }
        });
        mModeCoolBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mCloudAcInfo.setMode(1);
                sendCode(1);
            }
        });
        mModeHeatBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mCloudAcInfo.setMode(4);
                sendCode(1);
            }
        });
        mModeDehumidBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mCloudAcInfo.setMode(2);
                sendCode(1);
            }
        });
        mModeVentilationBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mCloudAcInfo.setMode(3);
                sendCode(1);
            }
        });
        // Used in the layout without temperature codes: sets status 1 and sends button code 1.
        mModeBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mCloudAcInfo.setStatus(1);
                sendCode(1);
            }
        });
        // Flips the direction between 0, labelled fixed, and 1, labelled auto. It is sent with
        // button code 0, so it passes sendCode even while status is 0.
        mWindDirect.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mCloudAcInfo.getWindIrect() == 0) {
                    mCloudAcInfo.setWindIrect(1);
                    mWindDirect.setText(R.string.rm_ac_wind_direct_auto);
                } else {
                    mCloudAcInfo.setWindIrect(0);
                    mWindDirect.setText(R.string.rm_ac_wind_direct_fixed);
                }
                sendCode(0);
            }
        });
        // Raises the temperature by one up to max_temperature. For example, at 30 with a max of 30
        // the value stays 30 but code 2 is still sent. For products without temperature codes it
        // sets status 1 instead.
        mTempControlView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mBLIrdaConProduct != null) {
                    if (mHasTemAc) {
                        int tem = mCloudAcInfo.getTem();
                        if (tem < mBLIrdaConProduct.max_temperature)
                            mCloudAcInfo.setTem(tem + 1);
                    } else
                        mCloudAcInfo.setStatus(1);

                }
                sendCode(2);
            }
        });
        // Mirror of the up key: lowers the temperature by one down to min_temperature, or sets
        // status 1 for products without temperature codes, then sends code 3.
        mTempControlView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mBLIrdaConProduct != null) {
                    if (mHasTemAc) {
                        int tem = mCloudAcInfo.getTem();
                        if (tem > mBLIrdaConProduct.min_temperature)
                            mCloudAcInfo.setTem(tem - 1);
                    } else
                        mCloudAcInfo.setStatus(1);

                }
                sendCode(3);
            }
        });
        // Steps to the next entry of the windspeed array, which initAcView sorts ascending. For
        // example, with [1,2,3] and a count of 3, speed 2 is at index 1 and moves to 3. At speed
        // 3, index 2 + 1 is not below 3, so the speed stays. mHasTemAc is only true once the
        // product has loaded.
        mWindControlView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mHasTemAc) {
                    int wind = mCloudAcInfo.getWindSpeed();
                    int index = getWindIndexByWindCode(wind);
                    if (index + 1 < mBLIrdaConProduct.windspeed_count)
                        mCloudAcInfo.setWindSpeed(mBLIrdaConProduct.windspeed[index + 1]);

                } else
                    mCloudAcInfo.setStatus(1);
                sendCode(4);
            }
        });
        // Moves to the previous sorted entry while the index is above 0. A speed not found in the
        // array maps to index 0, so this key leaves it unchanged, while the up key moves it to
        // windspeed[1].
        mWindControlView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mHasTemAc) {
                    int wind = mCloudAcInfo.getWindSpeed();
                    int index = getWindIndexByWindCode(wind);
                    if (index > 0)
                        mCloudAcInfo.setWindSpeed(mBLIrdaConProduct.windspeed[index - 1]);
                } else
                    mCloudAcInfo.setStatus(1);
                sendCode(4);
            }
        });
//睡眠曲线切换开关
        miv_sleep_toggle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Turning on with no curve opens the editor, which first asks for a time span.
                // With a curve, TurnOnSleepCurveTask checks the device timers before adding.
                // Turning off deletes the device's sleep timers but keeps the local curve.
                boolean shouldOn = mIsSleepOn ? false : true;
                if (shouldOn) {//打开睡眠曲线
                    if (mAcSleepCurve == null) {
                        gotoEditActivity(true);//无曲线，去编辑页
                    } else {
                        //有曲线开启
                        new TurnOnSleepCurveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                } else {
                    //在后台请求，去掉睡眠定时，不去除编辑页，不去除睡眠曲线
                    new DeleteRMSleepCurveTask(false).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });

        // Passes the current on state so the editor receives the switch state from before the
        // edit.
        mtv_sleep_toggle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                //别管是不是开着去编辑页
                gotoEditActivity(mIsSleepOn);
            }
        });

        //长按删除睡眠曲线
        mtv_sleep_toggle.setOnLongClickListener(new View.OnLongClickListener() {
            // After confirmation, DeleteRMSleepCurveTask(true) removes both the device timers and
            // the local row. Returning true consumes the long press, so no plain click follows it.
            @Override
            public boolean onLongClick(View v) {
                BLAlert.showDilog(RMCloudAcControlActivity.this, R.string.str_common_hint, R.string.str_rm_ac_sleep_delete_tip,
                        R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                new DeleteRMSleepCurveTask(true).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        }).show();
                return true;
            }
        });

        // Logs a statistics event with moduleId and did, then opens the more menu, whose two rows
        // come from MoreAdapter.
        setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put("moduleId", mModuleInfo.getModuleId());
                dataMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("dev_more_option", dataMap);
                showMoreSelectWindow();
            }
        });

    }


    /**
     * 底部向上展开的Window监听器
     *
     * @param position
     * @param object
     */
    @Override
    public void onMoreItemClick(int position, Object object) {
        // Position 0 is the timing row of MoreAdapter and opens the timer list. Any other position
        // opens the properties screen with request code 5, the code onActivityResult waits for.
        super.onMoreItemClick(position, object);
        if (position == 0) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.setClass(this, RMTimerListActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(this, RMModuleMoreActivity.class);
            startActivityForResult(intent, 5);
        }
    }

    /** 接收改名字返回结果
 *
 * @param requerstCode The integer request code originally supplied to
 *                     startActivityForResult(), allowing you to identify who this
 *                     result came from.
 * @param resultCode The integer result code returned by the child activity
 *                   through its setResult().
 * @param data An Intent, which can return result data to the caller
 *               (various data can be attached to Intent "extras").
 */
    @Override
    protected void onActivityResult(int requerstCode, int resultCode, Intent data) {
        // Only request 5 with RESULT_OK is handled. The module and room come back under
        // "INTENT_MODULE" and "INTENT_ROOM", and the title is refreshed from the returned module.
        super.onActivityResult(requerstCode, resultCode, data);
        if (requerstCode == 5 && resultCode == RESULT_OK) {
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            mRoomIno = (BLRoomInfo) data.getSerializableExtra("INTENT_ROOM");
            setTitle(mModuleInfo.getName());
        }
    }


    /**
     * 获取w在是第几个的index
     *
     * @param code 需要遍历的w
     * @return w的位置
     */
    private int getWindIndexByWindCode(int code) {
        int index = 0;
        for (int i = 0; i < mBLIrdaConProduct.windspeed.length; i++) {
            if (mBLIrdaConProduct.windspeed[i] == code) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * 发送云遥控编码
     *
     * @param btncode 不同的按钮对应不同的code
     */
    private void sendCode(int btncode) {
        // While status is 0, only button code 0 (power or wind direction) goes on to build a code.
        if (mCloudAcInfo.getStatus() == 0 && btncode != 0) return;
        //判断如果正在发送取消本次发送
        if (mRmSendIrCodeUtils.inSendCode()) return;
        // The presenter builds bytes from the button code and the current status, temperature,
        // mode and wind speed. Null bytes mean nothing is sent, redrawn or saved.
        byte[] bs = mBLCloudAcPrensenter.getAcIrCode(btncode, mCloudAcInfo.getStatus(), mCloudAcInfo.getTem(), mCloudAcInfo.getMode(), mCloudAcInfo.getWindSpeed());
        if (bs != null) {
            String irCode = BLCommonUtils.bytesToHexString(bs);
            //发送云遥控编码
            mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), irCode);
            // Redraws right after sending so the icons and enabled states match the new status,
            // mode and speed.
            initHasTemView();
            try {
                // Saved by moduleId so the next opening of this screen restores the same state. A
                // database error is only printed, because the code has already been sent.
                BLCloudAcInfoDao cloudAcInfoDao = new BLCloudAcInfoDao(getHelper());
                cloudAcInfoDao.createOrUpdate(mCloudAcInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化
     */
    private void init(){
        // The intent must carry the module under "INTENT_MODEL"; the device is then fetched from
        // cache by its did.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mRoomIno = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        try {
            BLCloudAcInfoDao cloudAcInfoDao = new BLCloudAcInfoDao(getHelper());
            mCloudAcInfo = cloudAcInfoDao.queryForId(mModuleInfo.getModuleId());
            ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
            mModuleRelationInfo = relationInfoDao.queryForId(mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Without a relation row there is no code URL, so the activity finishes; onCreate checks
        // isFinishing and stops before wiring listeners.
        if (mModuleRelationInfo == null) {
            finish();
            return;
        }
        // 转换为空调路数
        String url = BLFileUtils.getFileNameByUrlNew(mModuleRelationInfo.getCodeUrl());
        // The part before the first dot must parse as an integer, or parseInt throws. For example,
        // a file name "7.txt" gives channel 7.
        String[] strResult = url.split("\\.");// 具体编码
        mACNum = Integer.parseInt(strResult[0]);

        // No stored state for this module yet, so a fresh object is created with only the moduleId
        // set.
        if (mCloudAcInfo == null) {
            mCloudAcInfo = new BLCloudAcInfo();
            mCloudAcInfo.setModuleId(mModuleInfo.getModuleId());
        }
        //初始化睡眠曲线数据库访问类
        try {
            // Looks up the stored curve by did and channel; it stays null when none exists or the
            // query fails.
            mAcSleepCurveDao = new AcSleepCurveDao(getHelper());
            //查询是否有睡眠曲线
            mAcSleepCurve = mAcSleepCurveDao.query(mModuleInfo.getDid(), mACNum);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        //此处对界面坐标进行重新布局，使布局下移一定距离，设置topMargin
        //获取布局
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTopWindowLayout.getLayoutParams();
        //设置定位属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later the 55dp top offset also includes BLSettings.STATUS_HEIGHT;
            // earlier versions use 55dp alone.
            layoutParams.topMargin = BLCommonUtils.dip2px(this, 55) + BLSettings.STATUS_HEIGHT;
        } else {
            layoutParams.topMargin = BLCommonUtils.dip2px(this, 55);
        }
        //重新设置布局属性
        mTopWindowLayout.setLayoutParams(layoutParams);



        //为更多菜单设置Adapter
        setMoreAdapter(new MoreAdapter(this));

        // Titles the two up/down control views; their click listeners are attached later in
        // setListener.
        mWindControlView.setTitle(R.string.str_devices_wind_velocity);
        mTempControlView.setTitle(R.string.str_devices_temperature);
        //云遥控Url
        String irUrl = mModuleRelationInfo.getCodeUrl();
        //初始化空调模块
        initIRCode(irUrl);
    }

    private void initIRCode(String irUrl) {
        // The callback is ignored once the activity is finishing. A null product leaves the layout
        // as it was, and the controls that check for the product stay idle.
        mBLCloudAcPrensenter = BLCloudAcPrensenter.init(this,irUrl);
        mBLCloudAcPrensenter.getCloudAcModule(new BLCloudAcPrensenter.LoadIrCodeListener() {
            @Override
            public void complete(BLIrdaConProduct mBLIrdaConProduct) {
                if (isFinishing()) return;
                if (mBLIrdaConProduct != null) {
                    RMCloudAcControlActivity.this.mBLIrdaConProduct = mBLIrdaConProduct;
                    initAcView();
                }
            }
        });
    }

    /**
     * All three counts at zero picks the single-button layout. Otherwise the first windspeed_count
     * speeds are sorted so the wind keys step in order, and a stored temperature below
     * min_temperature is raised to it; one above the max is not lowered. In that branch, mode
     * buttons are only ever made visible, never hidden.
     */
    private void initAcView() {
        setTitle(mModuleInfo.getName());
        if (mBLIrdaConProduct != null) {
            //判断是否有模式选项和风速
            if (mBLIrdaConProduct.mode_count == 0 && mBLIrdaConProduct.status_count == 0 && mBLIrdaConProduct.windspeed_count == 0) {
                // Layout without temperature codes: the IR screen and single mode button show, and
                // the five mode buttons and wind direction hide.
                mHasTemAc = false;
                mScreenDisplayView.setVisibility(View.VISIBLE);
                mModeBtn.setVisibility(View.VISIBLE);
                mModeAutoBtn.setVisibility(View.GONE);
                mModeCoolBtn.setVisibility(View.GONE);
                mModeDehumidBtn.setVisibility(View.GONE);
                mModeHeatBtn.setVisibility(View.GONE);
                mModeVentilationBtn.setVisibility(View.GONE);
                mWindDirect.setVisibility(View.GONE);
            } else {
                //因为风力控制是要升序的
                Arrays.sort(mBLIrdaConProduct.windspeed, 0, mBLIrdaConProduct.windspeed_count);
                //如果空调的温度小于模块的最低温度（中央空调的温度区间不同）
                if (mCloudAcInfo.getTem() < mBLIrdaConProduct.min_temperature) {
                    // For example, a stored 16 with a minimum of 17 becomes 17 before the first
                    // draw.
                    mCloudAcInfo.setTem(mBLIrdaConProduct.min_temperature);
                }
                mHasTemAc = true;
                mScreenDisplayView.setVisibility(View.GONE);
                mModeBtn.setVisibility(View.GONE);
                // Shows one button per mode value listed in mode[0..mode_count); values outside 0
                // to 4 show nothing.
                for (int i = 0; i < mBLIrdaConProduct.mode_count; i++) {
                    switch (mBLIrdaConProduct.mode[i]) {
                        case 0:
                            mModeAutoBtn.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            mModeCoolBtn.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            mModeDehumidBtn.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            mModeVentilationBtn.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            mModeHeatBtn.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
        initHasTemView();
        initRoomTempView();
    }

    /**
     * 初始化室内温度显示
     */
    private void initRoomTempView() {
        // The room temperature row is shown only when the first suid of the device profile lists
        // the "envtemp" interface. Without a profile the row keeps its layout visibility.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (profileInfo != null) {
            //判断是否支持室内温度
            String suid = "envtemp";
            if (profileInfo.getSuids().get(0).getIntfsList().contains(suid)) {
                mRoomTempLayout.setVisibility(View.VISIBLE);
            } else {
                mRoomTempLayout.setVisibility(View.GONE);
            }
        }
    }


    private void initHasTemView() {
        // The temperature text is always written. Everything else applies only to products with
        // temperature codes. Off hides the IR screen with INVISIBLE, which keeps its space, and
        // disables the controls; on shows the screen and enables them.
        mCurTempView.setText(String.valueOf(mCloudAcInfo.getTem()));
        //判断是否有温度
        if (mHasTemAc) {
            //判断开关照着亮
            if (mCloudAcInfo.getStatus() == 0) {
                // 红外布不动
                mScreenDisplayView.setVisibility(View.INVISIBLE);
                mModeAutoBtn.setEnabled(false);
                mModeCoolBtn.setEnabled(false);
                mModeDehumidBtn.setEnabled(false);
                mModeHeatBtn.setEnabled(false);
                mModeVentilationBtn.setEnabled(false);
                mTempControlView.setButtonEnable(false);
                mWindControlView.setButtonEnable(false);
                mWindDirect.setEnabled(false);
            } else {
                //有红外
                mScreenDisplayView.setVisibility(View.VISIBLE);
                mModeAutoBtn.setEnabled(true);
                mModeCoolBtn.setEnabled(true);
                mModeDehumidBtn.setEnabled(true);
                mModeHeatBtn.setEnabled(true);
                mModeVentilationBtn.setEnabled(true);
                mTempControlView.setButtonEnable(true);
                mWindControlView.setButtonEnable(true);
                mWindDirect.setEnabled(true);
            }
            // Picks the mode icon for values 0 to 4; any other value keeps the previous icon.
            switch (mCloudAcInfo.getMode()) {
                case 0:
                    mCurModeView.setImageResource(R.drawable.rm_ac_auto);
                    break;
                case 1:
                    mCurModeView.setImageResource(R.drawable.rm_mod_cool);
                    break;
                case 2:
                    mCurModeView.setImageResource(R.drawable.rm_mod_rain);
                    break;
                case 3:
                    mCurModeView.setImageResource(R.drawable.rm_mod_wind);
                    break;
                case 4:
                    mCurModeView.setImageResource(R.drawable.rm_mod_sun);
                    break;
            }
            // Speeds 1, 2 and 3 get their own icons; any other value, including 0, shows the auto
            // icon.
            switch (mCloudAcInfo.getWindSpeed()) {
                case 1:
                    mCurWindView.setImageResource(R.drawable.rm_wind_1);
                    break;
                case 2:
                    mCurWindView.setImageResource(R.drawable.rm_wind_3);
                    break;
                case 3:
                    mCurWindView.setImageResource(R.drawable.rm_wind_5);
                    break;
                default:
                    mCurWindView.setImageResource(R.drawable.rm_ac_auto);
                    break;
            }
            switch (mCloudAcInfo.getWindIrect()) {
                case 1:
                    break;
            }
        }
    }


    /**
     * Nothing is shown while the room temperature query runs.
     */
    @Override
    public void startQuery() {

    }

    /**
     * On success the text becomes the parsed temperature followed by the Celsius string; a failed
     * or null result keeps the previous text, and nothing is touched once finishing.
     */
    @Override
    public void endQuery(BLStdControlResult result) {
        if(!isFinishing()) {
            if (result != null && result.succeed()) {
                mRoomTempView.setText(BLDevCtrDataUtils.rmTempParse(result.getData()) + getString(R.string.str_devices_celsius));
            }
        }
    }

    //------------------睡眠曲线相关的设置======================================================================/


    /**
     * 设置睡眠曲线开关打开还是关闭
     *
     * @param onOff true为打开
     */
    private void setSleepToggleImg(boolean onOff) {
        // The only writer of mIsSleepOn, which keeps the flag and the switch image in step.
        mIsSleepOn = onOff;
        if (onOff) {
            miv_sleep_toggle.setImageResource(R.drawable.ac_sleep_sleep_on);
        } else {
            miv_sleep_toggle.setImageResource(R.drawable.ac_sleep_sleep_off);
        }
    }



    /**
     * 跳转到编辑页
     * @param shouldOn 打开还是关闭
     */
    public void gotoEditActivity(final boolean shouldOn) {
        // With a stored curve the editor opens at once. Otherwise a span picker opens with 22, 0,
        // 6, 0, and the span is measured in minutes, wrapping past midnight. For example, 22:00 to
        // 06:00 gives 1320 and 360, and -960 + 1440 = 480. Spans under 5 minutes, including equal
        // start and end, are refused with a toast; longer ones get a default curve for this
        // channel.
        if (mAcSleepCurve != null) {
            toEditActivity(mAcSleepCurve, shouldOn);
        } else {
            BLTimerPickerAlert.showHourSpanAlert(this, 22, 0, 6, 0,
                    new BLTimerPickerAlert.OnDynamicAlertClick() {
                        @Override
                        public void onClick(int[] time) {
                            int time1Value1 = time[0] * 60 + time[1];
                            int time1Value2 = time[2] * 60 + time[3];
                            int diff = time1Value2 - time1Value1;
                            if (diff < 0) {
                                diff += 1440;
                            }
                            if (diff < 5) {
                                BLCommonUtils.toastShow(RMCloudAcControlActivity.this, R.string.str_rm_ac_sleep_tip_no_less_than_5_min);
                            } else {
                                AcSleepCurve acSleepCurve = RMSleepCurveTool.getDefaultSleepCurve(mDeviceInfo,
                                        mBLIrdaConProduct,
                                        time[0], time[1], time[2], time[3], mACNum);
                                toEditActivity(acSleepCurve, shouldOn);
                            }
                        }
                    });
        }
    }

    /**
     * 跳转到睡眠曲线编辑页
     *
     * @param acSleepCurve 当前的睡眠曲线
     * @param isSleepOn    操作前的睡眠曲线状态.true:跳转前，睡眠曲线是开奇的；false:跳转前，睡眠是关闭的
     */
    private void toEditActivity(AcSleepCurve acSleepCurve, boolean isSleepOn) {
        // Sends the device, module, relation, current AC state, curve and the prior switch state
        // under "INTENT_ADD_TIMER". The editor is not started for result, and this screen re-reads
        // the device timers in onResume when it returns to the front.
        Intent mIntent = new Intent(this, RmAcEditSleepCurveActivity.class);
        mIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
        mIntent.putExtra("INTENT_MODULE", mModuleInfo);
        mIntent.putExtra("INTENT_RELATION", mModuleRelationInfo);
        mIntent.putExtra("INTENT_CODE_DATA", mCloudAcInfo);
        mIntent.putExtra("INTENT_ACTION", acSleepCurve);
        mIntent.putExtra("INTENT_ADD_TIMER", isSleepOn);
        startActivity(mIntent);
    }

    /**
     * 查询设备上的睡眠曲线状态
     */
    private class QueryRMSleepCurveTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Only RESULT_ON and RESULT_OFF make the sleep row visible; both error codes hide it.
         */
        private static final int ERR_QUERY_TIMER = -1;
        private static final int ERR_SLEEPLINE = -2;
        private static final int RESULT_OFF = 2;
        private static final int RESULT_ON = 1;
        /**
         * Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
         */
        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(RMCloudAcControlActivity.this, R.string.querying);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Asks for the "rmtimer" status up to three times and stops at the first success.
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("rmtimer");
            BLStdControlResult response = null;
            for (int i = 0; i < 3; i++) {
                response = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, dataStr);
                if (response != null && response.succeed()) {
                    break;
                }
            }
            if (response != null && response.succeed()) {
                List<BLRmPeriodTaskInfo> timerList = BLDevCtrDataUtils.rmPeriodTaskParse(response.getData());

                // Keeps only sleep timers; no sleep timers at all means the curve is off.
                timerList = RMSleepCurveTool.filterSleepTimer(timerList);
                if (timerList.size() == 0) {
                    return RESULT_OFF;
                }

                // A non-null list means the sleep timers form a complete group, read with the
                // device time difference; the first point's acNum tells which channel owns it.
                List<AcSleepCurvePointInfo> list = RMSleepCurveTool.parseToSleepCurveIfComplete(timerList, mDeviceInfo.getTimeDiff());
                if (list != null) {// 完整的组，判断打开还是关闭
                    if (mACNum == list.get(0).acNum) {
                        List<AcSleepCurvePointInfo> mPointInfos = new ArrayList<AcSleepCurvePointInfo>();
                        mPointInfos.addAll(list);
                        // 解析到本地
                        try {
                            // Rebuilds the curve from the device points and reuses the local id,
                            // so createOrUpdate overwrites the existing row instead of adding one.
                            // Exceptions are ignored and the result is still RESULT_ON.
                            AcSleepCurve acSleepCurve = RMSleepCurveTool.parsePointToSleepCurve(mDeviceInfo, mPointInfos);
                            if (mAcSleepCurve != null) {
                                acSleepCurve.setId(mAcSleepCurve.getId());
                            }
                            mAcSleepCurve = acSleepCurve;
                            if (mAcSleepCurveDao != null) {
                                mAcSleepCurveDao.createOrUpdate(mAcSleepCurve);
                            }
                        } catch (Exception e) {
                        }
                        return RESULT_ON;
                    } else {
                        // A complete group for another channel means this AC's curve is off.
                        return RESULT_OFF;
                    }
                } else {// 可能存在的错误组，删除
                    // An incomplete group is removed by deleting every sleep timer once, without
                    // checking responses. ERR_SLEEPLINE then hides the sleep row until the next
                    // resume.
                    for (BLRmPeriodTaskInfo periodTaskInfo : timerList) {
                        BLStdControlParam delStr = BLDevCtrDataUtils.rmTimerTaskDel(periodTaskInfo.getIndex());
                        response = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, delStr);
                    }
                    return ERR_SLEEPLINE;
                }
            } else {
                return ERR_QUERY_TIMER;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            // Errors hide the row with INVISIBLE, which keeps its space in the layout.
            if (result != RESULT_ON && result != RESULT_OFF) {
                mLayoutSleep.setVisibility(View.INVISIBLE);
            } else {
                if (result == RESULT_ON)
                    setSleepToggleImg(true);
                else
                    setSleepToggleImg(false);
                mLayoutSleep.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * 转换为指定位置的定时任务
     */
    private class AddRMSleepCurveTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Receives the full device timer list from TurnOnSleepCurveTask, deletes its sleep timers,
         * then writes the current curve as new timers.
         */
        private static final int ERR_QUERY_TIMER = -1;
        private static final int ERR_DELETE = -2;
        private static final int ERR_OVER_MAX = -3;
        private static final int ERR_ADD = -4;
        private static final int SUCCESS = 1;

        private BLProgressDialog mProgressDialog;
        /**
         * Shared timer list; entries whose deletion succeeds are removed, so its size counts the
         * timers still on the device when the capacity check runs.
         */
        private List<BLRmPeriodTaskInfo> mListTimer;

        public AddRMSleepCurveTask(List<BLRmPeriodTaskInfo> listTimer) {
            this.mListTimer = listTimer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(RMCloudAcControlActivity.this, R.string.str_rm_ac_sleep_open_dialog);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 删除老的
            List<BLRmPeriodTaskInfo> listSleep = RMSleepCurveTool.filterSleepTimer(mListTimer);
            // Each old sleep timer gets up to two delete attempts. The first one that still fails
            // ends the task with ERR_DELETE, and the timers after it are not tried.
            for (BLRmPeriodTaskInfo periodTaskInfo : listSleep) {
                BLStdControlParam delStr = BLDevCtrDataUtils.rmTimerTaskDel(periodTaskInfo.getIndex());
                boolean isSucceed = false;
                for (int i = 0; i < 2; i++) {
                    BLStdControlResult delResponse = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, delStr);
                    if (delResponse != null && delResponse.succeed()) {
                        isSucceed = true;
                        mListTimer.remove(periodTaskInfo);
                        break;
                    }
                }
                if (!isSucceed) {
                    return ERR_DELETE;
                }
            }

            // 添加新的
            int mMaxTimerTaskSize = 14;
            // Capacity defaults to 14 unless the device profile gives an "rmtimer" limit, in which
            // case its first value is used.
            BLDevProfileInfo serviceResponse = BLProfileTools.queryProfileInfoByDid(mModuleInfo.getDid());
            if (serviceResponse != null) {
                List<Integer> count = serviceResponse.getLimitValue("rmtimer");
                if (count != null) {
                    mMaxTimerTaskSize = count.get(0);
                }
            }
            // Requires room for five more timers. For example, with a limit of 14, 10 remaining
            // timers give 15 and ERR_OVER_MAX, while 9 give exactly 14 and proceed.
            if (mListTimer.size() + 5 <= mMaxTimerTaskSize) {
                // Each curve point becomes a period timer, using the device time difference and
                // the presenter. Each write gets two tries, and a failure ends with ERR_ADD,
                // leaving the timers already written on the device.
                List<AcSleepCurvePointInfo> mPointInfos = RMSleepCurveTool.parseSleepCurveToPoint(mAcSleepCurve);
                if (mPointInfos == null) {
                    return ERR_ADD;
                }
                for (AcSleepCurvePointInfo acSleepCurvePointInfo : mPointInfos) {
                    BLRmSetPeriodTaskInfo blRmSetPeriodTaskInfo = RMSleepCurveTool.parsePointToTimer(acSleepCurvePointInfo,
                            mDeviceInfo.getTimeDiff(), mBLCloudAcPrensenter);
                    BLStdControlParam sendStr = BLDevCtrDataUtils.rmPeriodTaskSet(blRmSetPeriodTaskInfo);
                    boolean isSucceed = false;
                    for (int i = 0; i < 2; i++) {
                        BLStdControlResult delResponse = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, sendStr);
                        if (delResponse != null && delResponse.succeed()) {
                            isSucceed = true;
                            break;
                        }
                    }
                    if (!isSucceed) {
                        return ERR_ADD;
                    }
                }
                return SUCCESS;
            } else {
                return ERR_OVER_MAX;
            }
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            mProgressDialog.dismiss();
            // Success turns the switch on. A full timer table offers to open the timer list, and
            // every other result shows the failure toast.
            if (integer == SUCCESS) {
                setSleepToggleImg(true);
            } else if (integer == ERR_OVER_MAX) {
                BLAlert.showDilog(RMCloudAcControlActivity.this, R.string.str_common_hint, R.string.str_ac_sleep_tip_lack_timer_fmt,
                        R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                Intent intent = new Intent();
                                intent.putExtra("INTENT_MODEL", mModuleInfo);
                                intent.setClass(RMCloudAcControlActivity.this, RMTimerListActivity.class);
                                startActivity(intent);
                            }
                        }).show();
            } else {
                BLCommonUtils.toastShow(RMCloudAcControlActivity.this, R.string.str_rm_ac_sleep_operate_failed);
            }
        }
    }

    /**
     * 点击小开关 使用已经存在的睡眠曲线
     */
    private class TurnOnSleepCurveTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Checks the device's current sleep timers before AddRMSleepCurveTask replaces them with
         * the stored curve.
         */
        private static final int ERR_QUERY_TIMER = -1;
        private static final int ERR_UNCOMPLETE_TASK = -2;
        private static final int ERR_OTHER_CLOUD = -3;
        private static final int SUCCESS = 1;

        /**
         * Full device timer list saved in the background step and handed to AddRMSleepCurveTask.
         */
        private List<BLRmPeriodTaskInfo> mListTimer;
        private BLProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(RMCloudAcControlActivity.this, R.string.querying);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("rmtimer");
            BLStdControlResult response = null;
            for (int i = 0; i < 3; i++) {
                response = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, dataStr);
                if (response != null && response.succeed()) {
                    break;
                }
            }
            if (response != null && response.succeed()) {
                // The full list is kept, not just the sleep timers, because the add task needs the
                // total count for its capacity check.
                mListTimer = BLDevCtrDataUtils.rmPeriodTaskParse(response.getData());
                List<BLRmPeriodTaskInfo> listSleep = RMSleepCurveTool.filterSleepTimer(mListTimer);
                List<AcSleepCurvePointInfo> listPoint = RMSleepCurveTool.parseToSleepCurveIfComplete(listSleep, mDeviceInfo.getTimeDiff());
                if (listPoint != null) {
                    // A complete group owned by another channel returns ERR_OTHER_CLOUD so the
                    // user is asked before it is replaced.
                    if (mACNum != listPoint.get(0).acNum) {
                        return ERR_OTHER_CLOUD;
                    }
                } else {
                    // No complete group returns ERR_UNCOMPLETE_TASK, which onPostExecute still
                    // treats as ready to add; the add task deletes any leftover sleep timers
                    // first.
                    return ERR_UNCOMPLETE_TASK;
                }
                return SUCCESS;
            } else {
                return ERR_QUERY_TIMER;
            }

        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            mProgressDialog.dismiss();
            // Another channel's curve is on the device, and confirming runs the add task, which
            // deletes those timers first.
            if (integer == ERR_OTHER_CLOUD) {
                BLAlert.showDilog(RMCloudAcControlActivity.this, R.string.str_common_hint, R.string.str_ac_sleep_tip_has_used,
                        R.string.str_common_sure, R.string.str_common_cancel,
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                new AddRMSleepCurveTask(mListTimer).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        }).show();
            } else {
                // Any result other than a failed query goes straight to adding, as long as the
                // timer list was read.
                if (integer != ERR_QUERY_TIMER && mListTimer != null) {
                    new AddRMSleepCurveTask(mListTimer).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    BLCommonUtils.toastShow(RMCloudAcControlActivity.this, R.string.str_rm_ac_sleep_operate_failed);
                }
            }
        }
    }

    /**
     * 遍历删除指定序号的定时
     */
    private class DeleteRMSleepCurveTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Clears this channel's sleep timers from the device. mDeleteLocal is true from the long
         * press, which also removes the database row, and false from the switch, which keeps the
         * curve for later.
         */
        private static final int ERR_QUERY_TIMER = -1;
        private static final int ERR_ALL_FAILED = -2;
        private static final int ERR_HALF_FAILED = -3;
        private static final int SUCCESS = 1;

        private BLProgressDialog mProgressDialog;
        private boolean mDeleteLocal;

        public DeleteRMSleepCurveTask(boolean deleteLocal) {
            this.mDeleteLocal = deleteLocal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog text differs between deleting the curve and only switching it off.
            if (mDeleteLocal) {
                mProgressDialog = BLProgressDialog.createDialog(RMCloudAcControlActivity.this, R.string.str_rm_ac_sleep_delete_dialog);
            } else {
                mProgressDialog = BLProgressDialog.createDialog(RMCloudAcControlActivity.this, R.string.str_rm_ac_sleep_close_dialog);
            }
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Same "rmtimer" status query as the other tasks, with up to three attempts.
            BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("rmtimer");
            BLStdControlResult response = null;
            for (int i = 0; i < 3; i++) {
                response = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, dataStr);
                if (response != null && response.succeed()) {
                    break;
                }
            }
            if (response != null && response.succeed()) {
                List<BLRmPeriodTaskInfo> timerList = BLDevCtrDataUtils.rmPeriodTaskParse(response.getData());
                timerList = RMSleepCurveTool.filterSleepTimer(timerList);
                boolean oneSucc = false;
                boolean oneFailed = false;
                // Timers are deleted only when they form a complete group for this channel, each
                // with two attempts, and the loop keeps going after a failure. Any other case sets
                // neither flag and counts as nothing to delete.
                if (timerList.size() != 0) {
                    List<AcSleepCurvePointInfo> list = RMSleepCurveTool.parseToSleepCurveIfComplete(timerList, mDeviceInfo.getTimeDiff());
                    if (list != null) {// 完整的组，删除
                        if (mACNum == list.get(0).acNum) {
                            for (BLRmPeriodTaskInfo periodTaskInfo : timerList) {
                                boolean isFailed = true;
                                BLStdControlParam delStr = BLDevCtrDataUtils.rmTimerTaskDel(periodTaskInfo.getIndex());
                                for (int i = 0; i < 2; i++) {
                                    BLStdControlResult delResponse = BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, delStr);
                                    if (delResponse != null && delResponse.succeed()) {
                                        isFailed = false;
                                        oneSucc = true;
                                        break;
                                    }
                                }
                                if (isFailed) {
                                    oneFailed = true;
                                }
                            }
                        }
                    }
                }
                // 至少删除成功一个定时或无需删除时，删除本地缓存
                if (mDeleteLocal && (oneSucc || (!oneSucc && !oneFailed))) {
                    try {
                        if (mAcSleepCurve != null && mAcSleepCurveDao != null) {
                            mAcSleepCurveDao.deleteById(mAcSleepCurve.getId());
                            mAcSleepCurve = null;
                        }
                    } catch (Exception e) {
                    }
                }
                // 删除有效定时任务成功或本地无数据，返回成功
                if ((oneSucc && !oneFailed) || (!oneSucc && !oneFailed)) {
                    return SUCCESS;
                } else if (oneSucc && oneFailed) {// 部分失败
                    return ERR_HALF_FAILED;
                } else {// 返回失败
                    return ERR_ALL_FAILED;
                }
            } else {
                return ERR_QUERY_TIMER;
            }
        }


        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            mProgressDialog.dismiss();
            // Only SUCCESS turns the switch off; both error codes show the same failure toast.
            if (integer == SUCCESS) {
                setSleepToggleImg(false);
            } else if (integer == ERR_HALF_FAILED) {
                BLCommonUtils.toastShow(RMCloudAcControlActivity.this, R.string.str_rm_ac_sleep_operate_failed);
            } else {
                BLCommonUtils.toastShow(RMCloudAcControlActivity.this, R.string.str_rm_ac_sleep_operate_failed);
            }
        }

    }
    /**
     * Two menu rows whose positions match onMoreItemClick: 0 is timing, which opens the timer
     * list, and 1 is properties, which opens the properties screen for result.
     */
    private class MoreAdapter extends TitleMoreAdapter {

        public MoreAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public void getView(int position, TitleViewHolder viewHolder) {
            if (position == 0) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_timer_white);
                viewHolder.moreTextView.setText(R.string.str_appliances_more_timing);
            } else if (position == 1) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
                viewHolder.moreTextView.setText(R.string.str_common_properties);
            }
        }

    }

}
