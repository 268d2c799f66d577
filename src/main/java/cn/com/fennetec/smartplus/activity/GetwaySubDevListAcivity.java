/*
 * Shows the sub-devices of one gateway device in a list. onCreate reads the gateway from the
 * "INTENT_DEVICE" extra, loads the gateway's own module record and the sub-device modules for the
 * current family from the database, then binds them to a ModuleRoomAdapter. Tapping a row looks up
 * that row's sub-device in the device manager's cache and passes it to the presenter. The title
 * bar's more button forwards the gateway and its module to CommonModuleMoreActivity.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.module.CommonModuleMoreActivity;
import cn.com.fennetec.smartplus.adapter.ModuleRoomAdapter;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.mvp.model.BLModuleDevModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLModuleDevPresenter;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetwaySubDevListAcivity extends TitleActivity {
    private ListView              mSubDevListView;
    /**
     * Backing list handed by reference to the adapter; it is filled once in initData, before the
     * adapter is built, so it already holds the rows to show.
     */
    private List<BLModuleInfo>    mSubDevList      = new ArrayList<BLModuleInfo>();
    private ModuleRoomAdapter     mModuleRoomAdapter;
    private BLDeviceInfo          mDevInfo;
    private BLModuleInfo          mModuleInfo;
    private BLModuleDevModel      mModuleDevModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getway_subdevlist_layout);
        setBackWhiteVisible();
        mModuleDevModel = new BLModuleDevPresenter(this, getHelper());
        // Read before initData, which uses the device's did for both database queries and needs it
        // non-null.
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // Data loads before the views so initView can set the title and bind an already filled
        // list; findView runs before setLisntener because the click listener attaches to the list
        // view.
        initData();
        findView();
        setLisntener();
        initView();
    }

    private void findView() {
        mSubDevListView = (ListView) findViewById(R.id.module_listview);
    }

    private void setLisntener() {
        mSubDevListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BLModuleInfo moduleInfo = mSubDevList.get(position);
                BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(moduleInfo.getSubDevId());
                // A row whose sub-device is not in the cache does nothing when tapped.
                if (deviceInfo != null) {
                    mModuleDevModel.clickDevice(deviceInfo);
                }
            }
        });
        setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.setClass(GetwaySubDevListAcivity.this, CommonModuleMoreActivity.class);
                startActivityForResult(intent, 5);
            }
        });
    }

    private void initData() {
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            // The gateway's own module record, which names the screen; initView keeps the default
            // title when this is null.
            mModuleInfo = dao.queryModuleInfoByDeviceId(mDevInfo.getDid(), null);
            mSubDevList.clear();
            mSubDevList.addAll(dao.queryGetwaySubDevModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), mDevInfo.getDid()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        if (mModuleInfo != null) {
            setTitle(mModuleInfo.getName());
        }
        mModuleRoomAdapter = new ModuleRoomAdapter(this, mSubDevList, getHelper());
        mSubDevListView.setAdapter(mModuleRoomAdapter);
    }
}
