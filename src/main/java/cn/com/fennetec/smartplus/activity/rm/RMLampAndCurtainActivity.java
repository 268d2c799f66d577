/*
 * Lets the user operate a learned remote module for a lamp or curtain. The up and down keys of the
 * control view send "on" and "off", and the pause button sends whatever function string its tag
 * holds. Each press looks up the stored codes for the module and that function in the database.
 * When the activity was started with an INTENT_ACTION extra, the codes are forwarded to
 * DevCmdsTransferStationActivity instead of being sent. Otherwise a three-entry more menu is
 * shown, whose positions in MoreAdapter must match the branches of onMoreItemClick. The title is
 * refreshed from the module name on resume and after the properties screen returns.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.view.BLRMControlBtnView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类描述： 窗帘灯操作界面
 *
 */
public class RMLampAndCurtainActivity extends TitleActivity implements View.OnClickListener{

    private Button mOnBtn;
    private Button mOffBtn;
    private ImageButton mStopBtn;

    /**
     * Module read from the launching intent and replaced when the properties screen returns. Its
     * did, moduleId, type and name drive code lookup, sending, layout and title.
     */
    private BLModuleInfo mModuleInfo;
    /**
     * Looked up from the device manager cache by the module's did. It is only handed on to the
     * properties screen.
     */
    private BLDeviceInfo mDeviceInfo;
    private BLRoomInfo mRoomIno;
    private BLRMControlBtnView mRMControlView;
    private String mComponentName;//不为空时按键码转交给场景命令界面
    private TextView mOnTextView;
    private TextView mOffTextView;
    private RmSendIrCodeUtils mRmSendIrCodeUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_lamp_and_curtain_layout);
        setBackWhiteVisible();//设置返回标题白色
        setBodyNoPadding();
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");//Model实体
        //从设备缓存中重新获取这个设备
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mRoomIno = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");//房间实体

        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        // findView must run before setListener and init, because both dereference the views it
        // assigns.
        findView();
        setListener();
        init();
    }

    private void findView() {
        mOnBtn = (Button)findViewById(R.id.btn_on);
        mOffBtn = (Button)findViewById(R.id.btn_off);
        mStopBtn = (ImageButton)findViewById(R.id.curtain_pause);
        mRMControlView = (BLRMControlBtnView) findViewById(R.id.control_view);
        mOnTextView = (TextView) findViewById(R.id.on_tv);
        mOffTextView = (TextView) findViewById(R.id.off_tv);
    }

    private void setListener() {
        //设置控制按钮监听
        mStopBtn.setOnClickListener(this);

        mRMControlView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCode("on");
            }
        });

        mRMControlView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCode("off");
            }
        });

        // The more button is only installed outside scene mode, so a screen opened to pick a
        // command has no more menu.
        if (mComponentName == null) {
            setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // 埋点
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("moduleId", mModuleInfo.getModuleId());
                    dataMap.put("did", mModuleInfo.getDid());
                    BLAppStatsticUtils.setEventOnClick("dev_more_option", dataMap);

                    showMoreSelectWindow();
                }
            });
        }
    }

    /**
     * 描述：当右上角更多弹窗中的那一项选中后，给出的回调方法
     * @param position 选中项位置
     * @param object 选中项数据
     */
    @Override
    public void onMoreItemClick(int position, Object object) {
        super.onMoreItemClick(position, object);
        // Positions follow the row order of MoreAdapter.getView: 0 is correction and 1 is timer.
        // Any other position, in practice 2, falls to the properties branch.
        if (position == 0) {//遥控校正
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL",mModuleInfo);
            intent.putExtra("INTENT_ROOM",mRoomIno);
            intent.setClass(this, RMLampAndCurtainAmendActivity.class);
            startActivity(intent);
        } else if (position == 1) {//定时
            Intent intent = new Intent();//定时
            intent.putExtra("INTENT_MODEL",mModuleInfo);
            intent.putExtra("INTENT_ROOM",mRoomIno);
            intent.setClass(this, RMTimerListActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();//属性
            intent.putExtra("INTENT_DEVICE",mDeviceInfo);
            intent.putExtra("INTENT_MODEL",mModuleInfo);
            intent.putExtra("INTENT_ROOM",mRoomIno);
            intent.setClass(this, RMModuleMoreActivity.class);
            // Request code 5 is the one onActivityResult checks before taking the edited module
            // and room.
            startActivityForResult(intent, 5);
        }
    }

    private void init() {
        setMoreAdapter(new MoreAdapter());
        // Types 18 and 22 keep the pause button. Every other type hides it, calls
        // setBackground(0,0) on the control view and shows the on and off labels.
        if (mModuleInfo.getType() == 18 || mModuleInfo.getType() == 22) {//这两种类型显示暂停按钮
            mStopBtn.setVisibility(View.VISIBLE);
        } else {
            mStopBtn.setVisibility(View.GONE);
            mRMControlView.setBackground(0,0);
            mOffTextView.setVisibility(View.VISIBLE);
            mOnTextView.setVisibility(View.VISIBLE);
        }
    }

    private class MoreAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Fixed at three rows; getView fills only positions 0 to 2, so this count and its
            // branches must change together.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Holder pattern: a row is inflated once and its child views are cached in the tag, so
            // recycled rows only get their icon and text reset.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.title_more_item_layout, null);
                viewHolder.moreIconView = (ImageView) convertView.findViewById(R.id.more_icon_view);
                viewHolder.moreTextView = (TextView) convertView.findViewById(R.id.more_textview);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            if (position == 0) {//遥控校正
                viewHolder.moreIconView.setImageResource(R.drawable.icon_telecontrol);
                viewHolder.moreTextView.setText(R.string.str_devices_remote_correction);
            } else if (position == 1) {//定时
                viewHolder.moreIconView.setImageResource(R.drawable.icon_timer_white);
                viewHolder.moreTextView.setText(R.string.str_appliances_more_timing);
            } else if (position == 2) {//设置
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

    /**
     * Only the title is refreshed here; the pause button layout chosen in init is not recomputed.
     */
    private void initView() {
        setTitle(mModuleInfo.getName());
    }

    /**
     *
     * 功        能：重写OnActivityResult，当接收到修改对象的返回时，更新本界面
     *
     * 参        数：requerstCode：请求码，resultCode：结果码，data：返回数据
     *
     */
    @Override
    protected void onActivityResult(int requerstCode, int resultCode, Intent data) {
        super.onActivityResult(requerstCode, resultCode, data);
        // On success the returned module is read under key INTENT_MODULE and the room under
        // INTENT_ROOM. mDeviceInfo stays as it was.
        if (requerstCode == 5 && resultCode == RESULT_OK) {

            mModuleInfo = (BLModuleInfo) data
                    .getSerializableExtra("INTENT_MODULE");
            mRoomIno = (BLRoomInfo) data
                    .getSerializableExtra("INTENT_ROOM");
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a rename made on another screen shows up when the user comes
        // back.
        initView();
    }

    @Override
    public void onClick(View v) {
        // 获取当前被点击按钮上绑定的功能
        String function = (String) v.getTag();
        // Only mStopBtn registers this listener. Its tag is cast to String, and a null or empty
        // tag makes sendCode do nothing.
        sendCode(function);
    }

    private void sendCode(String function){
        // A null or empty function is ignored silently, without any toast.
        if (!TextUtils.isEmpty(function)) {
            List<BLRmButtonCodeInfo> codeList = queryCodeList(function);
            // A null list (query failed) and an empty list (nothing learned for this key) are
            // treated alike. Both show the prompt to learn the button first.
            if (codeList != null && !codeList.isEmpty()) {
                // Scene mode: the codes and the key's display name are passed to the transfer
                // station instead of being sent to the device.
                if (mComponentName != null) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ARRAY", (ArrayList<BLRmButtonCodeInfo>)codeList);
                    intent.putExtra("INTENT_ACTION", function);
                    intent.putExtra("INTENT_NAME", getBtnName(function));
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.setClass(this, DevCmdsTransferStationActivity.class);
                    // CLEAR_TOP means that if the transfer station is already in the task, the
                    // activities above it are finished and that instance receives this intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    // Normal mode: the codes are sent through the shared sender, addressed by the
                    // module's did.
                    mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);
                }
            } else {
                BLCommonUtils.toastShow(this, R.string.str_devices_learn_button_first);
            }
        }
    }

    /**
     *
     * 功    能：根据Function 返回按钮名称
     *
     */
    private String getBtnName(String funcation) {
        // Any function other than "on", "off" or "stop" leaves the name null. A null funcation
        // would throw at the first equals.
        String btnName = null;
        if (funcation.equals("on"))
                btnName = getString(R.string.str_scene_batch_switch_open);
            else if (funcation.equals("off"))
                btnName = getString(R.string.str_scene_batch_switch_close);
            else if (funcation.equals("stop"))
                btnName = getString(R.string.str_common_pause);

        return btnName;
    }

    /**
     * 描述：根据功能键Function查询数据库，获取要发送的码List
     * @param function 功能键
     * @return 码列表，查询失败时为null
     */
    private List<BLRmButtonCodeInfo> queryCodeList(String function) {
        // Stays null if the DAO throws SQLException; the stack trace is printed and the caller
        // treats null like an empty result.
        List<BLRmButtonCodeInfo> list = null;
        BLRmButtonInfoDao rmButtonInfoDao;
        try {
            // A new DAO is built on the activity's database helper for each query. Codes are
            // matched by module id plus function string, so "on", "off" and the pause tag must
            // match the stored function values.
            rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            list = rmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), function);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }
}
