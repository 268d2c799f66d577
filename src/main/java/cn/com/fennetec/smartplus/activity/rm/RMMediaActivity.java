/*
 * Shows a media remote pad whose buttons look up the learned infrared codes for the current
 * module, and then either send them at once or pass them on as a scene command. onCreate reads an
 * optional component name and the module from the launching intent. Whether that component name is
 * present decides which of the two paths a press takes in onClick. Every press goes through
 * queryCodeList, which reads the stored codes for the button's function from the database.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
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

public class RMMediaActivity extends BaseActivity implements OnClickListener {

    /**
     * Transport keys. Each one uses this activity as its click listener, so onClick tells them
     * apart only by the view's tag, not by its id.
     */
    private ImageButton mFastBackBtn, mPlayBtn, mFastForwordBtn, mPreviousBtn,
            mPauseBtn, mNextBtn, mStopBtn;
    private TextView mKeyBack;
    private RmSendIrCodeUtils mRmSendIrCodeUtils;
    /**
     * Non-null when the screen was opened to pick a command for another component. Null means a
     * press sends the codes directly.
     */
    private String mComponentName;
    private BLModuleInfo mModuleInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_medio_layout);
        mComponentName = getIntent().getStringExtra(
                "INTENT_ACTION");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
                "INTENT_MODEL");
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        findView();
        setListener();

    }

    private void findView() {
        mFastBackBtn = (ImageButton) findViewById(R.id.btn_rewind);
        mPlayBtn = (ImageButton) findViewById(R.id.btn_play);
        mFastForwordBtn = (ImageButton) findViewById(R.id.btn_fast_forward);
        mPreviousBtn = (ImageButton) findViewById(R.id.btn_prevoous);
        mPauseBtn = (ImageButton) findViewById(R.id.btn_pause);
        mNextBtn = (ImageButton) findViewById(R.id.btn_next);
        mStopBtn = (ImageButton) findViewById(R.id.btn_stop);
        mKeyBack = (TextView) findViewById(R.id.tv_back);
    }

    private void setListener() {
        mFastBackBtn.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
        mFastForwordBtn.setOnClickListener(this);
        mPreviousBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        mKeyBack.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                RMMediaActivity.this.back();
            }

        });

    }

    @Override
    public void onClick(View v) {
        // The tag is the function key used to look up codes. A view with a null or empty tag makes
        // the click do nothing.
        String funcation = (String) v.getTag();

        if (!TextUtils.isEmpty(funcation)) {
            List<BLRmButtonCodeInfo> codeList = queryCodeList(funcation);

            // Null comes from a failed query and empty means the key was never learned. Both cases
            // show the prompt asking the user to learn the button first.
            if (codeList == null || codeList.isEmpty()) {
                BLCommonUtils.toastShow(this,R.string.str_devices_learn_button_first);
            } else {
                // Selection mode: the code list, the display name derived from the function key
                // and the module are handed to the transfer screen instead of being sent.
                if (mComponentName != null) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("INTENT_ARRAY",
                            (ArrayList) codeList);
                    intent.putExtra("INTENT_ACTION", funcation);
                    intent.putExtra("INTENT_NAME",
                            BLRMConstants.getRmBtnNameByFuncation(this,
                                    funcation));
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.setClass(this, DevCmdsTransferStationActivity.class);
                    startActivity(intent);
                } else {

                    // Direct mode: the learned codes are sent to the device identified by the
                    // module's did.
                    mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);

                }

            }

        }
    }

    /**
     * Builds a DAO over the activity's database helper and fetches the codes by module id and
     * function. On SQLException the stack trace is printed and null is returned, which onClick
     * treats like an empty list.
     */
    private List<BLRmButtonCodeInfo> queryCodeList(String funcation) {
        List<BLRmButtonCodeInfo> list = null;
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(
                    getHelper());
            list = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(
                    mModuleInfo.getModuleId(), funcation);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

}
