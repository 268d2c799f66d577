/*
 * Shows the line switches of an RM-controlled module and either sends the learned IR codes for a
 * pressed switch or, when launched to pick a command, hands those codes on instead. The
 * "INTENT_ACTION" extra picks the mode. When it is absent, presses go to RmSendIrCodeUtils and a
 * title menu offers timers and module properties. When it is present, presses forward the code
 * list, a display name and the module to DevCmdsTransferStationActivity. Codes and button names
 * are read from BLRmButtonInfoDao by module id and function key, the module's type decides how
 * many lines are shown, and a module edited in the properties screen comes back through
 * onActivityResult.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.view.BLRMControlBtnView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RMTcSwitchActivity extends TitleActivity implements View.OnClickListener
{
    private RelativeLayout mAllLayout;

    private Button mAllOffBtn, mAllOnBtn;

    private RmSendIrCodeUtils mRMSendIrCodeUtils;
    private BLModuleInfo mModuleInfo;
    /**
     * Holds the "INTENT_ACTION" extra. Null means normal control, while a non-null value means
     * this screen is picking a command, and the value is passed on to
     * DevCmdsTransferStationActivity.
     */
    private String mComponentName;

    private BLRoomInfo mRoomIno;
    /**
     * Cached device entry for the module's did, used only as an extra for the properties screen.
     */
    private BLDeviceInfo mDeviceInfo;
    private BLRMControlBtnView mLineOneView;
    private BLRMControlBtnView mLineTwoView;
    private BLRMControlBtnView mLineThreeView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rm_tc_switch_layout);
        setBackWhiteVisible();
        setBodyNoPadding();

        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");
        mRoomIno = (BLRoomInfo)getIntent().getSerializableExtra("INTENT_ROOM");
        // mModuleInfo must be non-null here, since its did is read immediately.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());

        mRMSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);

        findView();
        setListener();
        initView();
    }

    private void findView()
    {
        mAllLayout = (RelativeLayout)findViewById(R.id.all_layout);

        mAllOffBtn = (Button)findViewById(R.id.btn_line_all_off);
        mAllOnBtn = (Button)findViewById(R.id.btn_line_all_on);

        mLineOneView = (BLRMControlBtnView)findViewById(R.id.line_1_control);
        mLineTwoView = (BLRMControlBtnView)findViewById(R.id.line_2_control);
        mLineThreeView = (BLRMControlBtnView)findViewById(R.id.line_3_control);

    }

    private void setListener()
    {
        mAllOffBtn.setOnClickListener(this);
        mAllOnBtn.setOnClickListener(this);

        // Each line view maps its down press to that line's off function and its up press to its
        // on function; the all-on/all-off buttons go through onClick with their view tags instead.
        mLineOneView.setOnDownClickListener(new OnSingleClickListener()
        {

            @Override
            public void doOnClick(View v)
            {
                sendIrcode("line_1_off");
            }
        });
        mLineOneView.setOnUpClickListener(new OnSingleClickListener()
        {

            @Override
            public void doOnClick(View v)
            {
                sendIrcode("line_1_on");
            }
        });
        
        mLineTwoView.setOnDownClickListener(new OnSingleClickListener()
        {

            @Override
            public void doOnClick(View v)
            {
                sendIrcode("line_2_off");
            }
        });
        mLineTwoView.setOnUpClickListener(new OnSingleClickListener()
        {

            @Override
            public void doOnClick(View v)
            {
                sendIrcode("line_2_on");
            }
        });
        mLineThreeView.setOnDownClickListener(new OnSingleClickListener()
        {

            @Override
            public void doOnClick(View v)
            {
                sendIrcode("line_3_off");
            }
        });
        mLineThreeView.setOnUpClickListener(new OnSingleClickListener()
        {

            @Override
            public void doOnClick(View v)
            {
                sendIrcode("line_3_on");
            }
        });

        // The title more button is added only in normal control mode and is not shown when picking
        // a command.
        if (mComponentName == null)
        {
            setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener()
            {
                @Override
                public void doOnClick(View v)
                {
                    // Logs a "dev_more_option" click event keyed by module id and device id before
                    // opening the menu.
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("moduleId", mModuleInfo.getModuleId());
                    dataMap.put("did", mModuleInfo.getDid());
                    BLAppStatsticUtils.setEventOnClick("dev_more_option", dataMap);
                    showMoreSelectWindow();
                }
            });
        }
    }

    @Override
    public void onMoreItemClick(int position, Object object)
    {
        super.onMoreItemClick(position, object);
        // Positions match MoreAdapter: 0 opens the timer list, and any other position opens module
        // properties with request code 5, whose result is handled in onActivityResult.
        if (position == 0)
        {
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(this, RMTimerListActivity.class);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomIno);
            intent.setClass(this, RMModuleMoreActivity.class);
            startActivityForResult(intent, 5);
        }
    }

    @Override
    protected void onActivityResult(int requerstCode, int resultCode, Intent data)
    {
        super.onActivityResult(requerstCode, resultCode, data);
        if ((requerstCode == 5) && (resultCode == RESULT_OK))
        {
            // The edited module comes back under "INTENT_MODULE"; only the title is refreshed, and
            // line visibility is not recomputed if the type changed.
            mModuleInfo = (BLModuleInfo)data.getSerializableExtra("INTENT_MODULE");
            setTitle(mModuleInfo.getName());
        }
    }

    private void initView()
    {
        setTitle(mModuleInfo.getName());

        if (mModuleInfo.getType() == 15)
        {
            mAllLayout.setVisibility(View.GONE);
            mLineTwoView.setVisibility(View.GONE);
            mLineThreeView.setVisibility(View.GONE);
        }
        else if (mModuleInfo.getType() == 16)
        {
            mLineThreeView.setVisibility(View.GONE);
        }
        // The adapter is set in both modes, though the button that opens it exists only when
        // mComponentName is null.
        setMoreAdapter(new MoreAdapter(this));
    }

    @Override
    public void onClick(View v)
    {
        String funcation = (String)v.getTag();
        // sendIrcode checks for an empty function, so the all on/off buttons need a String tag; a
        // tag of another type would fail the cast.
        sendIrcode(funcation);
    }

    private void sendIrcode(String funcation)
    {
        // An empty function is ignored silently, while a function with no learned codes shows the
        // str_devices_learn_button_first toast.
        if (!TextUtils.isEmpty(funcation))
        {
            List<BLRmButtonCodeInfo> codeList = queryCodeList(funcation);
            if ((codeList != null) && !codeList.isEmpty())
            {
                if (mComponentName != null)
                {
                    Intent intent = new Intent();
                    // The cast relies on the DAO returning an ArrayList and lets the list travel
                    // as a Serializable extra.
                    intent.putExtra("INTENT_ARRAY", (ArrayList<BLRmButtonCodeInfo>)codeList);
                    intent.putExtra("INTENT_ACTION", funcation);
                    intent.putExtra("INTENT_NAME", getBtnName(funcation));
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.setClass(this, DevCmdsTransferStationActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if a DevCmdsTransferStationActivity is already
                    // in the task, the screens above it, this one included, are closed and it
                    // receives the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else
                {
                    mRMSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);
                }
            }
            else
            {
                BLCommonUtils.toastShow(this, R.string.str_devices_learn_button_first);
            }
        }
    }

    private String getBtnName(String funcation)
    {
        String btnName = null;
        if (funcation.equals("all_on"))
        {
            btnName = getString(R.string.str_audio_all_open);
        }
        else if (funcation.equals("all_off"))
        {
            btnName = getString(R.string.str_audio_all_close);
        }
        else if (funcation.equals("line_1_on") || funcation.equals("line_2_on") || funcation.equals("line_3_on"))
        {
            BLRmButtonInfo btnInfo = queryBtnInfo(funcation);
            btnName = getString(R.string.str_scene_batch_switch_open) + btnInfo.getName();
        }
        else if (funcation.equals("line_1_off") || funcation.equals("line_2_off") || funcation.equals("line_3_off"))
        {
            BLRmButtonInfo btnInfo = queryBtnInfo(funcation);
            btnName = getString(R.string.str_scene_batch_switch_close) + btnInfo.getName();
        }
        return btnName;
    }

    /**
     * Returns the stored button for this module and function, or null if the query throws
     * SQLException.
     */
    private BLRmButtonInfo queryBtnInfo(String funcation)
    {
        BLRmButtonInfo info = null;
        try
        {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            info = btnDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), funcation);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Returns the stored IR codes, or null on SQLException, which sendIrcode treats like an empty
     * list and answers with the learn-first toast.
     */
    private List<BLRmButtonCodeInfo> queryCodeList(String funcation)
    {
        List<BLRmButtonCodeInfo> list = null;
        try
        {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            list = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), funcation);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Two title menu entries whose positions must stay in step with onMoreItemClick: 0 is timing
     * and 1 is common properties.
     */
    private class MoreAdapter extends TitleMoreAdapter
    {
        public MoreAdapter(Context context)
        {
            super(context);
        }

        @Override
        public int getItemCount()
        {
            return 2;
        }

        @Override
        public void getView(int position, TitleViewHolder viewHolder)
        {
            if (position == 0)
            {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_timer_white);
                viewHolder.moreTextView.setText(R.string.str_appliances_more_timing);
            }
            else if (position == 1)
            {
                viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
                viewHolder.moreTextView.setText(R.string.str_common_properties);
            }
        }
    }
}
