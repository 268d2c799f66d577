/*
 * Shows the settings page of an S1 device: its name, its room, and buttons for renaming, at-home
 * warning settings and firmware version. The device comes from the INTENT_DEVICE extra and its
 * module record from PicHttpMethod.getModuleInfo. initView fills the name from that record and the
 * room from FamilyDeviceRelationDao, and it runs on every resume and after an OK result. Renaming
 * is started with request code 6, and the device it returns replaces the current one. Leaving
 * through back() passes the possibly updated device to the caller with RESULT_OK.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.DevFirmwareVersionActivity;
import cn.com.fennetec.smartplus.activity.DeviceNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.service.PicHttpMethod;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * more页面
 */

public class S1MoreActivity extends TitleActivity {

    private BLDeviceInfo mDevInfo;

    private BLModuleInfo mModuleInfo;

    private RelativeLayout mDevLayout;

    private Button mWarnningSettingBtn, mFwUpdateBtn;

    private BLRoomInfo mBLRoomInfo;

    private TextView mRoomNameView;

    private TextView mDevNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.s1_more_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();
        mDevInfo = (BLDeviceInfo) this.getIntent().getSerializableExtra("INTENT_DEVICE");
        // The module record is fetched by device did, and initView reads its name on every
        // refresh.
        mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());
        findView();
        setListener();
    }

    private void findView() {
        mDevLayout = (RelativeLayout) findViewById(R.id.module_layout);
        mWarnningSettingBtn = (Button) findViewById(R.id.btn_warnning_setting);
        mRoomNameView = (TextView) findViewById(R.id.user_room_view);
        mDevNameView = (TextView) findViewById(R.id.dev_name_layout);
        mFwUpdateBtn = (Button) findViewById(R.id.btn_fw_update);
    }

    private void setListener() {
        mDevLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDevInfo.getDid());
                intent.setClass(S1MoreActivity.this, DeviceNameEditActivity.class);
                // Request code 6 is the one onActivityResult matches to reload the device and
                // module record.
                startActivityForResult(intent, 6);
            }
        });
        
        mWarnningSettingBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                intent.setClass(S1MoreActivity.this, S1SetAtHomeWarningActivity.class);
                startActivity(intent);
            }
        });
        
        mFwUpdateBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDevInfo.getDid());
                intent.setClass(S1MoreActivity.this, DevFirmwareVersionActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result returns early and skips even the refresh; onResume still
        // refreshes.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 6:
                // The rename screen must return the device under INTENT_DEVICE. The module record
                // is reloaded so the new name shows.
                mDevInfo = (BLDeviceInfo) data
                        .getSerializableExtra("INTENT_DEVICE");
                mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());
                break;
            default:
                break;
        }
        // Refreshes after every OK result, including request codes other than 6.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on resume picks up changes made on the warning and firmware screens, which
        // are started without a result.
        initView();
    }

    private void initView() {
        mDevNameView.setText(mModuleInfo.getName());
        try {
            FamilyDeviceRelationDao mDao = new FamilyDeviceRelationDao(getHelper());
            mBLRoomInfo = mDao
                    .queryDeviceRoom(mDevInfo.getDid());
            // When the device has no room, the room text keeps its layout default. Any exception
            // from the lookup is only printed.
            if (mBLRoomInfo != null) {
                mRoomNameView.setText(mBLRoomInfo.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void back() {
        Intent intent = new Intent();
        // Always returns RESULT_OK, carrying the device, which may have been replaced by the
        // rename result.
        intent.putExtra("INTENT_DEVICE", this.mDevInfo);
        this.setResult(RESULT_OK, intent);
        super.back();
    }
}
