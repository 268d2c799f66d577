/*
 * Lets the user move a device to another room of the current family. Rooms are reloaded from the
 * local database on every resume and shown through RoomSelectAdapter, which highlights the chosen
 * room by id. An extra row after the rooms opens the cloud room list, and a row's more action
 * opens room renaming. Saving to the same room just closes the screen. Otherwise DevRoomMoveTask
 * runs with the chosen room id and closes the screen when it reports success.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.app.DevRoomMoveTask;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EditDevRoomActivity extends TitleActivity {
    private ListView mRoomGirdView;
    private RoomSelectAdapter mMyRoomAdapter;
    private BLFamilyInfo mBlFamilyInfo;
    private BLRoomInfo mRoomInfo;
    private BLDeviceInfo mDeviceInfo;
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
    /**
     * Starts as the device's current room from the intent; save compares the two by room id.
     */
    private BLRoomInfo mChooseRoom = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_module_room_layout);
        setTitle(R.string.str_appliances_choose_room_please);
        setBackWhiteVisible();
        // The family comes from HomePageActivity's static field, not from the intent.
        mBlFamilyInfo=HomePageActivity. mBlFamilyInfo;
        mRoomInfo= (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mDeviceInfo= (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        mChooseRoom = mRoomInfo;
        findView();
        setListener();
        init();
        // The highlight is set by room id before onResume fills the list, so it still applies once
        // the rooms load.
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
    }

    private void findView() {
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);
    }

    private void setListener() {
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the room count is the row after the last room. It opens the
                // cloud room list for this family, and onResume reloads the rooms on return.
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(EditDevRoomActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivity(intent);
                } else {
                    // Only the selection changes here; nothing is saved until the save button is
                    // pressed.
                    mChooseRoom = mMyRoomList.get(position);
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                // If the chosen room id equals the current one, the screen closes without starting
                // a move.
                if(mChooseRoom.getRoomId().equals(mRoomInfo.getRoomId())){
                    back();
                }else {
                    savaDevRoomInfo();
                }

            }
        });
    }

    private void savaDevRoomInfo() {
        // The task receives the family and device, and the target room id is passed as its execute
        // argument. The screen closes only from the success callback.
        DevRoomMoveTask devRoomMoveTask=new DevRoomMoveTask(this,mBlFamilyInfo,mDeviceInfo);
        devRoomMoveTask.setOnMoveDevRoomListener(new DevRoomMoveTask.OnMoveDevRoomListener(){

            @Override
            public void success() {
                back();
            }
        });
        devRoomMoveTask.execute(new String[]{mChooseRoom.getRoomId()});
    }

    private void init() {
        // The adapter is given mMyRoomList itself, so the clear-and-addAll in queryFamilyRoomData
        // is visible to it after notifyDataSetChanged.
        mMyRoomAdapter = new RoomSelectAdapter(this,mBlFamilyInfo, mMyRoomList);
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(EditDevRoomActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM",roomInfo);
                startActivity(intent);
            }
        });
        mRoomGirdView.setAdapter(mMyRoomAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up rooms created or renamed in CloudRoomListActivity or
        // RoomNameEditActivity after returning.
        queryFamilyRoomData();
        mMyRoomAdapter.notifyDataSetChanged();
    }

    private void queryFamilyRoomData() {
        // Without a family, the list is left as it was, which is empty on the first resume.
        if(mBlFamilyInfo!=null) {
            try {
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                mMyRoomList.clear();
                mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
