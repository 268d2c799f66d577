/*
 * Numeric keypad for a TV remote module. Each key's view tag holds a function code. On a tap, the
 * learned infrared codes for that function are read from the database for this module. They are
 * then either sent to the device or, when INTENT_ACTION was given, forwarded to
 * DevCmdsTransferStationActivity. The back text view calls back() through its own listener.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.data.BLRMConstants;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 电视机数字按键界面
 */
public class RMTvNumActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Read from INTENT_MODEL. Its moduleId keys the code lookup, and its did is the device that
     * receives sent codes.
     */
    private BLModuleInfo mModuleInfo;

    /** 1号按钮 **/
    private Button mNum1Btn;
    /** 2号按钮 **/
    private Button mNum2Btn;
    /** 3号按钮 **/
    private Button mNum3Btn;
    /** 4号按钮 **/
    private Button mNum4Btn;
    /** 5号按钮 **/
    private Button mNum5Btn;
    /** 6号按钮 **/
    private Button mNum6Btn;
    /** 7号按钮 **/
    private Button mNum7tn;
    /** 8号按钮 **/
    private Button mNum8Btn;
    /** 9号按钮 **/
    private Button mNum9Btn;
    /** 回看按钮 **/
    private Button mPlayBackBtn;
    /** 0号按钮 **/
    private Button mNum0tn;
    /** 切换频道按钮 **/
    private Button mChannelLengthBtn;
    /** 返回 **/
    private TextView  mKeyBack;

    private boolean mInControl;
    
    /**
     * Sends the looked-up code list to the module's device when no INTENT_ACTION was passed.
     */
    private RmSendIrCodeUtils mRmSendIrCodeUtils;
    /**
     * Non-null when the keypad was opened to pick a command rather than to control the TV
     * directly.
     */
    private String mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_more_layout);
        // Extras are read before listeners are set, since every click depends on mModuleInfo and
        // mComponentName.
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        
        findView();
        setListener();
    }

    /**
     * 获取View对象
     */
    private void findView() {
        mNum1Btn = (Button) findViewById(R.id.btn_num_1);
        mNum2Btn = (Button) findViewById(R.id.btn_num_2);
        mNum3Btn = (Button) findViewById(R.id.btn_num_3);
        mNum4Btn = (Button) findViewById(R.id.btn_num_4);
        mNum5Btn = (Button) findViewById(R.id.btn_num_5);
        mNum6Btn = (Button) findViewById(R.id.btn_num_6);
        mNum7tn = (Button) findViewById(R.id.btn_num_7);
        mNum8Btn = (Button) findViewById(R.id.btn_num_8);
        mNum9Btn = (Button) findViewById(R.id.btn_num_9);
        mPlayBackBtn = (Button) findViewById(R.id.btn_return);
        mNum0tn = (Button) findViewById(R.id.btn_num_0);
        mChannelLengthBtn = (Button) findViewById(R.id.btn_num_changge);
        mKeyBack = (TextView) findViewById(R.id.tv_back);
    }

    private void setListener() {
        mNum1Btn.setOnClickListener(this);
        mNum2Btn.setOnClickListener(this);
        mNum3Btn.setOnClickListener(this);
        mNum4Btn.setOnClickListener(this);
        mNum5Btn.setOnClickListener(this);
        mNum6Btn.setOnClickListener(this);
        mNum7tn.setOnClickListener(this);
        mNum8Btn.setOnClickListener(this);
        mNum9Btn.setOnClickListener(this);
        mPlayBackBtn.setOnClickListener(this);
        mNum0tn.setOnClickListener(this);
        mChannelLengthBtn.setOnClickListener(this);
        // The back key has its own listener, so it skips the shared onClick and its tag lookup.
        mKeyBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                back();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (mInControl) {
            return;
        }
        
        // The function code comes from the tapped view's tag; a view without a tag or with an
        // empty tag does nothing.
        String funcation = (String) v.getTag();
        if (TextUtils.isEmpty(funcation)) {
            return;
        }
        
        List<BLRmButtonCodeInfo> codeList = queryCodeList(funcation);
        // Null (database error) and an empty list (key never learned) both prompt the user to
        // learn the button first.
        if (codeList == null || codeList.isEmpty()){
            BLCommonUtils.toastShow(this, R.string.str_devices_learn_button_first);
            return;
        }
        
        if(mComponentName != null){
            Intent intent = new Intent();
            // CLEAR_TOP finishes any activities above an existing DevCmdsTransferStationActivity
            // and delivers this intent to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("INTENT_ARRAY", (ArrayList<BLRmButtonCodeInfo>) codeList);
            intent.putExtra("INTENT_ACTION", funcation);
            // The display name is resolved from the function code, not taken from the button's
            // label.
            intent.putExtra("INTENT_NAME", BLRMConstants.getRmBtnNameByFuncation(this, funcation));
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ACTION", mComponentName);
            intent.setClass(this, DevCmdsTransferStationActivity.class);
            startActivity(intent);
        }else{
            // Direct-control mode: sends every code stored for the function to the module's
            // device.
            mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);
        }
    }

    /**
     * 查询功能码对应的红外码
     * 
     * @param funcation
     *            功能码
     * @return 红外码
     */
    private List<BLRmButtonCodeInfo> queryCodeList(String funcation) {
        // Returns null if the query throws SQLException; otherwise it returns the codes stored for
        // this module and function.
        List<BLRmButtonCodeInfo> list = null;
        try {

            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            list = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), funcation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

}
