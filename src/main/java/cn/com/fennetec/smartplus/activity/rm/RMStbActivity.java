/*
 * Shows a set-top-box remote for one stored module and turns each key press into a function name
 * such as "ok" or "volume_up". Most keys carry that name as their view tag and reach onClick,
 * while the channel, volume and seek-bar controls pass literal names. sendCmd looks up the learned
 * IR codes for the module and that function in the database. It then either sends them to the
 * device through the shared RmSendIrCodeUtils, or, when the launching intent carried an
 * INTENT_ACTION value, forwards the code list to DevCmdsTransferStationActivity without sending.
 * The title-bar more menu offers editing, timers and module settings, and the settings result can
 * replace the module and room held here.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.view.BLRMControlBtnView;
import cn.com.fennetec.smartplus.view.BLRMVoiceControlView;
import cn.com.fennetec.smartplus.view.BLVoiceControlDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.VerticalSeekBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Remote-control screen whose behaviour depends on whether mComponentName was supplied: without it
 * keys transmit codes, and with it keys only forward the chosen codes onward.
 */
public class RMStbActivity extends TitleActivity implements View.OnClickListener {

    /**
     * Pushed below the title bar by init, which also positions the guide overlay relative to it.
     */
    private RelativeLayout mTopWindowLayout;

    private Button mTvAvBtn;
    private Button mNumBtn;
    private Button mOkBtn;
    private Button mUpBtn;
    private Button mDownBtn;
    private Button mLeftBtn;
    private Button mRghtBtn;
    private Button mCustomBtn;
    private Button mMenuBtn;
    private Button mHomeBtn;
    private Button mChannel;
    private Button mMedioBtn;

    /**
     * Touch-based volume up and down buttons, wired in setListener to send one command per press.
     */
    private BLRMVoiceControlView mVoiceControl = null;
    private BLRMControlBtnView mChannelControlView;
    private ImageButton mMuteBtn;
    private ImageButton mPwrBtn;
    private ImageButton mReturnBtn;

    /**
     * Read from the launching intent and replaced when RMModuleMoreActivity returns OK; its module
     * id keys every code lookup and its did addresses the device.
     */
    private BLModuleInfo mModuleInfo;
    /**
     * When non-null, presses don't transmit; the code list and this value are forwarded to
     * DevCmdsTransferStationActivity, and the channel and more buttons are hidden or left unset.
     */
    private String mComponentName;
    /**
     * Passed along to the channel, edit, timer and more screens, and refreshed from the settings
     * result.
     */
    private BLRoomInfo mRoomIno;

    private RmSendIrCodeUtils mRmSendIrCodeUtils;
    private Vibrator mVibrator;
    private RelativeLayout mGuideLayout;

    private BLDeviceInfo mDeviceInfo;
    private VerticalSeekBar mVoiceSeekBar = null;

    /**
     * Cleared whenever a volume button is released.
     */
    private boolean isPeriodSend = false;
    /**
     * Created lazily on the first seek-bar change and then reused, only having its message
     * updated.
     */
    private BLVoiceControlDialog mVoiceDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findView, and the extras read before setListener, because
        // listener wiring checks mComponentName.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_stb_layout);
        setBackWhiteVisible();
        setBodyNoPadding();
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Needs INTENT_MODEL to be present, since getDid is called on it right away.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());

        mRoomIno = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // Shared sender instance, used both for one-shot commands and for repeated seek-bar volume
        // sends.
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Views are looked up first, because setListener and init dereference every field set
        // here.
        findView();
        setListener();
        init();
    }

    private void findView() {

        mTopWindowLayout = (RelativeLayout) findViewById(R.id.top_window_layout);
        mGuideLayout = (RelativeLayout) findViewById(R.id.guide_layout);

        mTvAvBtn = (Button) findViewById(R.id.btn_avtv);
        mNumBtn = (Button) findViewById(R.id.btn_num);
        mOkBtn = (Button) findViewById(R.id.btn_ok);
        mUpBtn = (Button) findViewById(R.id.btn_up);
        mDownBtn = (Button) findViewById(R.id.btn_down);
        mLeftBtn = (Button) findViewById(R.id.btn_left);
        mRghtBtn = (Button) findViewById(R.id.btn_right);
        mCustomBtn = (Button) findViewById(R.id.btn_custom);
        mMenuBtn = (Button) findViewById(R.id.btn_menu);
        mHomeBtn = (Button) findViewById(R.id.btn_home);
        mChannel = (Button) findViewById(R.id.btn_channel);
        mMedioBtn = (Button) findViewById(R.id.btn_medio);
        mMuteBtn = (ImageButton) findViewById(R.id.btn_mute);
        mPwrBtn = (ImageButton) findViewById(R.id.btn_pwr);
        mReturnBtn = (ImageButton) findViewById(R.id.btn_return);
        mChannelControlView = (BLRMControlBtnView) findViewById(R.id.stb_channel_control);
        mVoiceControl = (BLRMVoiceControlView) findViewById(R.id.vol_control_view);
        mVoiceSeekBar = (VerticalSeekBar) findViewById(R.id.vol_control_seek_bar);
    }

    private void setListener() {
        mTvAvBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
        mUpBtn.setOnClickListener(this);
        mDownBtn.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mRghtBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);
        mMuteBtn.setOnClickListener(this);
        mPwrBtn.setOnClickListener(this);
        mReturnBtn.setOnClickListener(this);
        // Tapping the guide records in settings that it was closed, so init keeps it hidden on
        // later launches.
        mGuideLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                AppContents.getSettingInfo().rmGuideClose();
                mGuideLayout.setVisibility(View.GONE);
            }
        });

        // The number pad, custom keys and media screens get the same model and component name, so
        // they run in the same send or forward mode.
        mNumBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ACTION", mComponentName);
                intent.setClass(RMStbActivity.this, RMTvNumActivity.class);
                startActivity(intent);
            }
        });

        mCustomBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ACTION", mComponentName);
                intent.setClass(RMStbActivity.this, RMTvCustomActivity.class);
                startActivity(intent);
            }
        });

        mMedioBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ACTION", mComponentName);
                intent.setClass(RMStbActivity.this, RMMediaActivity.class);
                startActivity(intent);
            }
        });
        // Channel rocker halves send fixed function names rather than relying on view tags.
        mChannelControlView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCmd("channel_up");
            }
        });

        mChannelControlView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCmd("channel_down");
            }
        });

        // Each touch-down sends one volume command; release only clears isPeriodSend.
        mVoiceControl.setUpBtnTouchListener(new BLRMVoiceControlView.OnButtonTouchListener() {
            @Override
            public void onDown() {
                sendCmd("volume_up");
            }

            @Override
            public void onUp() {
                isPeriodSend = false;
            }
        });

        mVoiceControl.setDownBtnTouchListenner(new BLRMVoiceControlView.OnButtonTouchListener() {
            @Override
            public void onDown() {
                sendCmd("volume_down");
            }

            @Override
            public void onUp() {
                isPeriodSend = false;
            }
        });

        mVoiceSeekBar.setSeekBarChangeListnener(new VerticalSeekBar.OnSeekBarChangeListener() {
            // Integer division maps progress to a signed step label, for example 30 gives "-" +
            // (10 - 6) = "-4", 80 gives "+" + 30 / 5 = "+6", and 50 gives "-0".
            @Override public void onProgressChange(int progress) {
                String value;
                if (progress <= 50) {
                    value = "-" + (10 - progress / 5);
                } else {
                    value = "+" + (progress - 50) / 5;
                }
                if (mVoiceDialog == null) {
                    mVoiceDialog = BLVoiceControlDialog.createDialog(RMStbActivity.this, value);
                } else {
                    mVoiceDialog.setMessage(value);
                }
                // The dialog is not shown once the activity is finishing.
                if (!mVoiceDialog.isShowing() && !isFinishing()) {
                    mVoiceDialog.show();
                }
            }

            // On release the direction is chosen by which side of 50 the progress sits, and that
            // function's learned codes are either forwarded once or sent repeatedly.
            @Override public void onStopChange(final int progress) {
                if (mVoiceDialog.isShowing()) {
                    mVoiceDialog.dismiss();
                }
                final String function;
                if (progress <= 50) {
                    function = "volume_down";
                } else {
                    function = "volume_up";
                }
                final List<BLRmButtonCodeInfo> codeList = queryCodeList(function);
                // With no learned codes the user is asked to learn the button first, and nothing
                // is sent or forwarded.
                if (codeList == null || codeList.isEmpty()) {
                    BLCommonUtils.toastShow(RMStbActivity.this, R.string.str_devices_learn_button_first);
                    return;
                }
                if (mComponentName != null) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ARRAY", (ArrayList) codeList);
                    intent.putExtra("INTENT_ACTION", function);
                    intent.putExtra("INTENT_NAME", getBtnName(function));
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.setClass(RMStbActivity.this, DevCmdsTransferStationActivity.class);
                    // CLEAR_TOP brings back an existing DevCmdsTransferStationActivity in the
                    // task, clearing the activities above it, instead of stacking another.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // Sending runs on its own thread because each repeat and each code inside
                    // sendPeriodIrCode sleeps.
                    new Thread(new Runnable() {
                        @Override public void run() {
                            int value;
                            if (progress <= 50) {
                                // Repeat count mirrors the dialog label, for example progress 20
                                // gives 10 - 4 = 6 volume_down sequences, 100 ms apart, and
                                // progress 50 gives none.
                                value = 10 - progress / 5;
                            } else {
                                value = (progress - 50)/ 5;
                            }
                            for (int i = 0; i < value; i++) {
                                sendPeriodIrCode(mModuleInfo.getDid(), codeList);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }
        });

        // The channel list and more-options entries are offered only in normal send mode.
        if (mComponentName == null) {
            mChannel.setVisibility(View.VISIBLE);
            mChannel.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    try {
                        ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(getHelper());
                        // Finds the channel-list module linked to this set-top box; without one
                        // the tap does nothing.
                        ModuleRelationInfo moduleRelationInfo = moduleRelationInfoDao.queryStbChannelModule(mModuleInfo.getModuleId());
                        if (moduleRelationInfo == null) {
                            return;
                        }
                        BLModuleInfoDao infoDao = new BLModuleInfoDao(getHelper());
                        // The related row's module id is used to load the full module that
                        // RMStbChannelActivity receives.
                        BLModuleInfo moduleInfo = infoDao.queryForId(moduleRelationInfo.getModuleId());
                        Intent intent = new Intent(RMStbActivity.this, RMStbChannelActivity.class);
                        intent.putExtra("INTENT_MODEL", moduleInfo);
                        intent.putExtra("INTENT_ROOM", mRoomIno);
                        startActivity(intent);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Records a statistics event with this module's id and device id before opening the
            // more window.
            setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    final HashMap<String, String> dataMap = new HashMap<>();
                    dataMap.put("moduleId", mModuleInfo.getModuleId());
                    dataMap.put("did", mModuleInfo.getDid());
                    BLAppStatsticUtils.setEventOnClick("dev_more_option",dataMap);
                    showMoreSelectWindow();
                }
            });
        } else {
            mChannel.setVisibility(View.GONE);
        }

    }

    /**
     * Positions follow MoreAdapter's row order: 0 opens editing, 1 timers, and any other position
     * opens module settings with request code 5, handled in onActivityResult.
     */
    @Override
    public void onMoreItemClick(int position, Object object) {
        super.onMoreItemClick(position, object);

        if (position == 0) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(RMStbActivity.this, RMStbEditActivity.class);
            startActivity(intent);
        } else if (position == 1){
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(RMStbActivity.this, RMTimerListActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(RMStbActivity.this, RMModuleMoreActivity.class);
            startActivityForResult(intent, 5);
        }
    }

    /**
     * The top window sits 55 dp down, plus BLSettings.STATUS_HEIGHT on KitKat and later; the guide
     * overlay sits 10 dp higher than that.
     */
    private void init() {

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTopWindowLayout.getLayoutParams();
        FrameLayout.LayoutParams guideLayoutParams = (FrameLayout.LayoutParams) mGuideLayout.getLayoutParams();
        int topMargin;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { //4.4及以上版本
            topMargin = BLCommonUtils.dip2px(this, 55) + BLSettings.STATUS_HEIGHT;
        }else{
            topMargin = BLCommonUtils.dip2px(this, 55);
        }
        layoutParams.topMargin = topMargin;
        guideLayoutParams.topMargin = topMargin - BLCommonUtils.dip2px(this, 10);
        mGuideLayout.setLayoutParams(guideLayoutParams);
        mTopWindowLayout.setLayoutParams(layoutParams);
        // The guide shows until rmGuideClose has been recorded from a tap on it.
        mGuideLayout.setVisibility(AppContents.getSettingInfo().rmGuide() ? View.VISIBLE : View.GONE);
        // Supplies the three rows that the more window lists and that onMoreItemClick handles by
        // position.
        setMoreAdapter(new MoreAdapter());
    }

    @Override
    protected void onActivityResult(int requerstCode, int resultCode, Intent data) {
        super.onActivityResult(requerstCode, resultCode, data);

        // Only an OK result from the settings screen counts; the module is read under
        // "INTENT_MODULE" and the title is refreshed from it.
        if (requerstCode == 5 && resultCode == RESULT_OK) {
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            mRoomIno = (BLRoomInfo) data.getSerializableExtra("INTENT_ROOM");
            initView();
        }
    }

    /**
     * Refreshes the title from the current module name, both on resume and after module settings
     * return.
     */
    private void initView() {
        setTitle(mModuleInfo.getName());
    }

    @Override protected void onResume() {
        super.onResume();
        initView();
    }

    /**
     * A view's tag is the function name to send; views whose tag is null or empty do nothing.
     */
    @Override
    public void onClick(View v) {
        String funcation = (String) v.getTag();
        if (!TextUtils.isEmpty(funcation)) {
            sendCmd(funcation);
        }
    }

    /**
     * Maps a function name to the label forwarded with the codes in INTENT_NAME; a name not listed
     * gets the power label.
     */
    private String getBtnName(String funcation) {
        String btnName;
        if (funcation.equals("power")) {
            btnName = getString(R.string.str_devices_box_test_power);
        } else if (funcation.equals("mute")) {
            btnName = getString(R.string.str_devices_mute);
        } else if (funcation.equals("tv_av")) {
            btnName = getString(R.string.str_devices_change_mode);
        } else if (funcation.equals("volume_up")) {
            btnName = getString(R.string.str_devices_volume_up);
        } else if (funcation.equals("volume_down")) {
            btnName = getString(R.string.str_devices_volume_down);
        } else if (funcation.equals("back")) {
            btnName = getString(R.string.str_devices_quit);
        } else if (funcation.equals("channel_up")) {
            btnName = getString(R.string.str_devices_channel_up);
        } else if (funcation.equals("channel_down")) {
            btnName = getString(R.string.str_devices_channel_down);
        } else if (funcation.equals("up")) {
            btnName = getString(R.string.str_devices_tv_test_up_button);
        } else if (funcation.equals("down")) {
            btnName = getString(R.string.str_devices_test_down_button);
        } else if (funcation.equals("left")) {
            btnName = getString(R.string.str_devices_test_left_button);
        } else if (funcation.equals("right")) {
            btnName = getString(R.string.str_devices_test_right_button);
        } else if (funcation.equals("ok")) {
            btnName = getString(R.string.str_devices_ok);
        } else if (funcation.equals("0")) {
            btnName = getString(R.string.str_devices_test_number_zero);
        } else if (funcation.equals("1")) {
            btnName = getString(R.string.str_devices_test_number_one);
        } else if (funcation.equals("2")) {
            btnName = getString(R.string.str_devices_test_number_two);
        } else if (funcation.equals("3")) {
            btnName = getString(R.string.str_devices_test_number_three);
        } else if (funcation.equals("4")) {
            btnName = getString(R.string.str_devices_test_number_four);
        } else if (funcation.equals("5")) {
            btnName = getString(R.string.str_devices_test_number_five);
        } else if (funcation.equals("6")) {
            btnName = getString(R.string.str_devices_test_number_six);
        } else if (funcation.equals("7")) {
            btnName = getString(R.string.str_devices_test_number_seven);
        } else if (funcation.equals("8")) {
            btnName = getString(R.string.str_devices_test_number_eight);
        } else if (funcation.equals("9")) {
            btnName = getString(R.string.str_devices_test_number_nine);
        } else if (funcation.equals("playback")) {
            btnName = getString(R.string.str_devices_return);
        } else if (funcation.equals("channel_length")) {
            btnName = getString(R.string.str_devices_switch);
        } else if (funcation.equals("menu")) {
            btnName = getString(R.string.str_devices_menu);
        } else if (funcation.equals("home")) {
            btnName = getString(R.string.str_devices_home);
        } else {
            btnName = getString(R.string.str_devices_box_test_power);
        }
        return btnName;
    }

    /**
     * Returns the learned codes for this module and function from the database, or null when the
     * query throws SQLException, so callers treat null and empty alike.
     */
    private List<BLRmButtonCodeInfo> queryCodeList(String funcation) {
        List<BLRmButtonCodeInfo> list = null;
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            list = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), funcation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Blocks the calling thread: before each code it sleeps that code's delay for the first code
     * or when positive, and 200 ms otherwise, never below zero.
     */
    private void sendPeriodIrCode(String did, List<BLRmButtonCodeInfo> codeList) {
        for (int i = 0; i < codeList.size(); i++) {
            BLRmButtonCodeInfo codeInfo = codeList.get(i);
            try {
                // For example, delays of 0, 0 and 300 give sleeps of 0, 200 and 300 ms.
                Thread.sleep(Math.max(0, i == 0 || codeInfo.getDelay() > 0 ? codeInfo.getDelay() : 200));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRmSendIrCodeUtils.sendIrCode(did, codeInfo.getCode());
        }
    }

    /**
     * Shared path for every key: look up learned codes, then forward them in component mode or
     * hand them to the sender with the device id.
     */
    private void sendCmd(String funcation) {
        // 发送红外码
        final List<BLRmButtonCodeInfo> codeList = queryCodeList(funcation);
        if (codeList == null || codeList.isEmpty()) {
            BLCommonUtils.toastShow(RMStbActivity.this, R.string.str_devices_learn_button_first);
            return;
        }
        if (mComponentName != null) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ARRAY", (ArrayList) codeList);
            intent.putExtra("INTENT_ACTION", funcation);
            intent.putExtra("INTENT_NAME", getBtnName(funcation));
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ACTION", mComponentName);
            intent.setClass(RMStbActivity.this, DevCmdsTransferStationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);
        }
    }

    /**
     * Fixed three-row list for the more window; rows carry only an icon and text, so getItem and
     * getItemId return placeholders.
     */
    private class MoreAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row's holder from its tag and inflates a new one only when no row is
         * given.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.title_more_item_layout, null);
                viewHolder.moreIconView = (ImageView) convertView.findViewById(R.id.more_icon_view);
                viewHolder.moreTextView = (TextView) convertView.findViewById(R.id.more_textview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Row order here must match the positions checked in onMoreItemClick.
            if (position == 0) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_telecontrol);
                viewHolder.moreTextView.setText(R.string.str_devices_remote_correction);
            } else if (position == 1) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_timer_white);
                viewHolder.moreTextView.setText(R.string.str_appliances_more_timing);
            } else if (position == 2) {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
                viewHolder.moreTextView.setText(R.string.str_common_properties);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView moreIconView;
            TextView moreTextView;
        }
    }
}
