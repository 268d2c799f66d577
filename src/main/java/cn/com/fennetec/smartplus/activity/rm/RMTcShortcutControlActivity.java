/*
 * Shows a shortcut panel of on/off buttons for up to three lines of an RM-controlled module and
 * sends the learned IR codes for whichever button is tapped. The module arrives as a serialized
 * BLModuleInfo under "INTENT_MODEL". Its type decides how many lines stay visible, and its module
 * id and device id key the code lookup and the send. Each button's view tag names a function whose
 * code list is read from BLRmButtonInfoDao and handed to RmSendIrCodeUtils. The More button first
 * queries the device's environment temperature in the background and, on success, opens
 * RMTcSwitchActivity in place of this screen.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.List;

public class RMTcShortcutControlActivity extends BaseActivity implements View.OnClickListener
{
    private RelativeLayout mAllLayout;
    private LinearLayout mLine2Layout;
    private LinearLayout mLine3Layout;

    private Button mAllOffBtn, mAllOnBtn, mMoreBtn;
    private ImageView mLine1OnBtn, mLine1OffBtn;
    private ImageView mLine2OnBtn, mLine2OffBtn;
    private ImageView mLine3OnBtn, mLine3OffBtn;
    /**
     * Sender obtained in onCreate; every tap on a line button or an all-on/all-off button goes
     * through its execute with the module's device id.
     */
    private RmSendIrCodeUtils mRMSendIrCodeUtils;
    /**
     * Module being controlled, set from the launching intent and replaced when a result with
     * request code 5 comes back; its type, name, module id and device id drive layout, title, code
     * lookup and sending.
     */
    private BLModuleInfo mModuleInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rm_tc_shortcut_control_layout);
        // Must be set before initView, which reads its name and type at once, so a missing extra
        // makes initView throw a NullPointerException.
        mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");

        mRMSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);

        // Order matters: views are looked up first so that setListener and initView act on
        // non-null fields.
        findView();
        setListener();
        initView();
    }

    private void findView()
    {
        mAllLayout = (RelativeLayout)findViewById(R.id.all_layout);
        mLine2Layout = (LinearLayout)findViewById(R.id.line_2_layout);
        mLine3Layout = (LinearLayout)findViewById(R.id.line_3_layout);

        mAllOffBtn = (Button)findViewById(R.id.btn_line_all_off);
        mAllOnBtn = (Button)findViewById(R.id.btn_line_all_on);
        mMoreBtn = (Button)findViewById(R.id.btn_more);

        // Which function a button triggers comes from its view tag, read in onClick, not from the
        // name of the field holding it.
        mLine1OnBtn = (ImageView)findViewById(R.id.btn_line_1_off);
        mLine1OffBtn = (ImageView)findViewById(R.id.btn_line_1_on);
        mLine2OnBtn = (ImageView)findViewById(R.id.btn_line_2_off);
        mLine2OffBtn = (ImageView)findViewById(R.id.btn_line_2_on);
        mLine3OnBtn = (ImageView)findViewById(R.id.btn_line_3_off);
        mLine3OffBtn = (ImageView)findViewById(R.id.btn_line_3_on);

    }

    private void setListener()
    {
        mAllOffBtn.setOnClickListener(this);
        mAllOnBtn.setOnClickListener(this);

        mLine1OnBtn.setOnClickListener(this);
        mLine1OffBtn.setOnClickListener(this);

        mLine2OnBtn.setOnClickListener(this);
        mLine2OffBtn.setOnClickListener(this);
        mLine3OnBtn.setOnClickListener(this);
        mLine3OffBtn.setOnClickListener(this);
        
        // The More button has its own listener and goes straight to the temperature query instead
        // of through onClick.
        mMoreBtn.setOnClickListener(new OnSingleClickListener()
        {

            @Override
            public void doOnClick(View v)
            {
                new QueryRmTempTask().execute();
            }
        });

    }

    @Override
    protected void onActivityResult(int requerstCode, int resultCode, Intent data)
    {
        super.onActivityResult(requerstCode, resultCode, data);
        // Only request code 5 with RESULT_OK is handled, and the returned module is read under
        // "INTENT_MODULE", a different key from the "INTENT_MODEL" read at start.
        if ((requerstCode == 5) && (resultCode == RESULT_OK))
        {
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
            mLine2Layout.setVisibility(View.GONE);
            mLine3Layout.setVisibility(View.GONE);
        }
        else if (mModuleInfo.getType() == 16)
        {
            mLine3Layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        // The tag is the function key, such as "line_1_on", used to look up the learned codes; an
        // empty or null tag, or no stored codes, makes the tap do nothing.
        String funcation = (String)v.getTag();
        if (!TextUtils.isEmpty(funcation))
        {
            List<BLRmButtonCodeInfo> codeList = queryCodeList(funcation);
            if ((codeList != null) && !codeList.isEmpty())
            {
                mRMSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);
            }
        }
    }

    /**
     * Returns the IR codes stored for this module and function, or null if the query throws
     * SQLException; onClick treats null and empty alike.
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
     * Reads the device's "envtemp" status off the UI thread while a progress dialog is shown, then
     * opens the switch screen with the parsed value.
     */
    private class QueryRmTempTask extends AsyncTask<Void, Void, BLStdControlResult>
    {
        BLProgressDialog progressDialog;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMTcShortcutControlActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params)
        {
            // The status query for "envtemp" built by BLDevCtrDataUtils is sent to the device
            // identified by the module's did, with null as the second argument.
            return BLLet.Controller.dnaControl(mModuleInfo.getDid(), null, BLDevCtrDataUtils.getDevStatus("envtemp"));
        }

        @Override
        protected void onPostExecute(BLStdControlResult result)
        {
            super.onPostExecute(result);
            // If the activity is already finishing, the result is dropped before any toast or
            // navigation.
            if(RMTcShortcutControlActivity.this.isFinishing())
            {
                return;
            }
            
            progressDialog.dismiss();
            // Null means no response and shows the generic network error, and a failed result
            // shows the message mapped from its status code. When succeed() is true but the status
            // is not 0, no branch runs and only the dialog is dismissed.
            if (result == null)
            {
                BLCommonUtils.toastShow(RMTcShortcutControlActivity.this, R.string.str_err_network);
            }
            else if (!result.succeed())
            {
                BLCommonUtils.toastShow(RMTcShortcutControlActivity.this, BLNetworkErrorMsgUtils.codeMessage(RMTcShortcutControlActivity.this, result.getStatus()));
            }
            else if ((result != null) && (result.getStatus() == 0))
            {
                // Forwards the room this screen was started with, so RMTcSwitchActivity can pass
                // it on to its timer and properties screens.
                Intent intent = new Intent(RMTcShortcutControlActivity.this, RMTcSwitchActivity.class);
                intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                // The parsed temperature goes under "INTENT_VALUE", as the home page's module
                // opens the remote screens.
                intent.putExtra("INTENT_VALUE", BLDevCtrDataUtils.rmTempParse(result.getData()));
                startActivity(intent);
                back();
            }
            
        }
        
    }

}
