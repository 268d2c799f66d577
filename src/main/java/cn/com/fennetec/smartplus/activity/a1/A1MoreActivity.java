/*
 * Shows the settings page for one device passed in the launching intent: its module name, its room
 * and a firmware update button. The module info is loaded from the device id in onCreate. initView
 * refreshes the name and room on every resume and after any successful result. Tapping the name or
 * room rows opens editors that return a result, while the firmware button opens a version screen
 * with no result. On back, the device, possibly replaced after a name edit, is handed back to the
 * caller as an OK result.
 */
package cn.com.fennetec.smartplus.activity.a1;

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
import cn.com.fennetec.smartplus.activity.module.EditModuleRoomActivity;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class A1MoreActivity extends TitleActivity {

    private BLDeviceInfo    mDevInfo;
    private BLModuleInfo    mModuleInfo;
    private BLRoomInfo      mBLRoomInfo;

    private RelativeLayout  mDevLayout;

    private RelativeLayout  mRoomLayout;
    private TextView        mRoomNameView;
    private TextView        mDevNameView;
    private Button          mFwUpdateBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_more_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();

        // The intent must carry a device under INTENT_DEVICE, because its id is read on the next
        // line and by every listener; a missing extra makes the next line fail.
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());

        findView();

        setListener();
    }

    private void findView() {

        mDevLayout = (RelativeLayout) findViewById(R.id.module_layout);

        mRoomLayout = (RelativeLayout) findViewById(R.id.layout_user_room);
        mRoomNameView = (TextView) findViewById(R.id.user_room_view);

        mDevNameView = (TextView) findViewById(R.id.dev_name_layout);

        mFwUpdateBtn = (Button) findViewById(R.id.btn_fw_update);


    }

    private void setListener() {
        // 修改设备名称
        mDevLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDevInfo.getDid());
                intent.setClass(A1MoreActivity.this, DeviceNameEditActivity.class);
                // Request code 6 marks a name edit, and onActivityResult reloads the device and
                // its module only for this code.
                startActivityForResult(intent, 6);
            }
        });
        mRoomLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                // mBLRoomInfo holds whatever initView last read from the database, and it is null
                // when no room was found for the device.
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                intent.setClass(A1MoreActivity.this, EditModuleRoomActivity.class);
                // Request code 5 marks a room edit; its result only triggers initView, which
                // re-queries the room from the database.
                startActivityForResult(intent, 5);
            }
        });

        // 固件更新
        mFwUpdateBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDevInfo.getDid());
                intent.setClass(A1MoreActivity.this, DevFirmwareVersionActivity.class);
                startActivity(intent);
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this before onResume, so a successful return refreshes the views here
        // and again in onResume.
        if(resultCode == RESULT_OK){
            if(requestCode == 6 ){
                mDevInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
                mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());
            }
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    private void initView() {

        // Reads mModuleInfo, so onCreate or an OK name-edit result must have loaded it first.
        mDevNameView.setText(mModuleInfo.getName());
        try {
            FamilyDeviceRelationDao  mDao;
            mDao = new FamilyDeviceRelationDao(getHelper());
            // 房间
            mBLRoomInfo = mDao.queryDeviceRoom(mDevInfo.getDid());
            // When no room is found, the room text keeps whatever it showed before.
            if(mBLRoomInfo != null){
                mRoomNameView.setText(mBLRoomInfo.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void back() {
        // Returns the current device, including one replaced after a name edit, as an OK result
        // even when nothing was changed.
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDevInfo);
        setResult(RESULT_OK, intent);
        super.back();
    }

}
