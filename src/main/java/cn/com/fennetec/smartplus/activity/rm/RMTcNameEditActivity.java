/*
 * Lets the user name a touch-panel module and each of its switch lines, pick a room, and then
 * opens RMTcConfigActivity with these choices. mType sets how many lines apply: 15 means one line,
 * 16 means two, 17 means three. initView hides the unused rows and checkContent requires the
 * matching names. onCreate reads the family from HomePageActivity's static field and the room,
 * product and type from the intent. It then builds mNameMap from the family's existing module
 * names and creates the room adapter. onResume runs after onCreate and reloads the rooms into
 * mMyRoomList, which the adapter displays, and picks a selected room.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 添加面板名称
 */
public class RMTcNameEditActivity extends TitleActivity {

    private EditText mModuleNameView;

    private EditText mLine1NameView;

    private EditText mLine2NameView;

    private EditText mLine3NameView;

    private LinearLayout mLine2Layout;

    private LinearLayout mLine3Layout;

    private ListView mRoomListView;

    /**
     * The value is read from a static field of HomePageActivity and must be non-null, because
     * every room and module query uses its family id.
     */
    private BLFamilyInfo mBlFamilyInfo;

    private BLRoomInfo mRoomInfo;

    /**
     * This stays null until a room is chosen or preselected. Saving is refused while it is null.
     */
    private BLRoomInfo mSelectRoom;

    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();

    private RoomSelectAdapter mMyRoomAdapter;

    /**
     * Maps each module name's base, the part before the last space, to the numeric suffixes seen
     * for that base among the family's modules.
     */
    private HashMap<String, List<Integer>> mNameMap = new HashMap<String, List<Integer>>();

    private ProductInfoResult.ProductDninfo mProductinfo;

    private int mType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tc_name_edit_layout);
        setTitle(R.string.str_devices_tc_panel);
        setBackWhiteVisible();
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mType = getIntent().getIntExtra("INTENT_TYPE", 0);
        findView();
        setListener();
        initName();
        initView();
    }

    private void findView() {
        mModuleNameView = (EditText) findViewById(R.id.module_name_view);
        mLine1NameView = (EditText) findViewById(R.id.line_1_view);
        mLine2NameView = (EditText) findViewById(R.id.line_2_view);
        mLine3NameView = (EditText) findViewById(R.id.line_3_view);
        mLine2Layout = (LinearLayout) findViewById(R.id.line_2_layout);
        mLine3Layout = (LinearLayout) findViewById(R.id.line_3_layout);
        mRoomListView = (ListView) findViewById(R.id.room_listview);
    }

    private void setListener() {
        mRoomListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the room count is the row after the last room, which opens
                // CloudRoomListActivity for this family. Any other row selects that room and
                // redraws the list with its id.
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(RMTcNameEditActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivity(intent);
                } else {
                    mSelectRoom = mMyRoomList.get(position);
                    mMyRoomAdapter.notifyDataSetChanged(mSelectRoom.getRoomId(), mType);
                }

            }
        });
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String moduleName = mModuleNameView.getText().toString();
                // The next screen opens only after validation passes.
                if (checkContent(moduleName)) {
                    RMTcNameEditActivity.this.toActivity();
                }
            }
        });
    }

    private boolean checkContent(String model) {
        boolean isFlag = false;
        if (null == mSelectRoom) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
        } else {
            String line1Name = mLine1NameView.getText().toString();
            String line2Name = mLine2NameView.getText().toString();
            String line3Name = mLine3NameView.getText().toString();
            if (TextUtils.isEmpty(line1Name)) {
                BLCommonUtils.toastShow(this, R.string.str_devices_enter_first_way_switch_name);
            } else if (TextUtils.isEmpty(line2Name) && (mType == 16 || mType == 17)) {
                BLCommonUtils.toastShow(this, R.string.str_devices_enter_second_way_switch_name);
            } else if (TextUtils.isEmpty(line3Name) && mType == 17) {
                BLCommonUtils.toastShow(this, R.string.str_devices_enter_third_way_switch_name);
            } else {
                isFlag = true;
            }
        }
        return isFlag;
    }

    private void toActivity() {
        // All three names are always sent, so a line hidden for types 15 or 16 is sent as whatever
        // text its field holds, usually empty.
        String[] names = new String[]{mLine1NameView.getText().toString(), mLine2NameView.getText().toString(), mLine3NameView.getText().toString()};
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mSelectRoom);
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_TYPE", mType);
        intent.putExtra("INTENT_ARRAY", names);
        intent.putExtra("INTENT_NAME", mModuleNameView.getText().toString());
        intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
        intent.setClass(this, RMTcConfigActivity.class);
        startActivity(intent);
    }

    private void initView() {
        if (mType == 15) {
            mLine2Layout.setVisibility(View.GONE);
            mLine3Layout.setVisibility(View.GONE);
        } else if (mType == 16) {
            mLine3Layout.setVisibility(View.GONE);
        }

        // mProductinfo must be non-null. Its name pre-fills the module name.
        mModuleNameView.setText(mProductinfo.getName());

        // The adapter is given the same list instance that rmDevListIsEmtry clears and refills.
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        // The row's extra action opens RoomNameEditActivity for that room. onResume reloads the
        // rooms when the user comes back.
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {

            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(RMTcNameEditActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", roomInfo);
                startActivity(intent);
            }
        });
        mRoomListView.setAdapter(mMyRoomAdapter);
    }

    private void initName() {
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            List<BLModuleInfo> moduleLsit = dao.queryFamilyAllModuleList(mBlFamilyInfo.getFamilyId());
            String name;
            for (int i = 0; i < moduleLsit.size(); i++) {
                name = moduleLsit.get(i).getName();
                String key = name;
                int value = 0;

                // For example, "Panel 2" gives key "Panel" and value 2, "My Panel" gives key "My"
                // and value 0 because "Panel" fails to parse, and "Panel" with no space gives key
                // "Panel" and value 0.
                int idx = name.lastIndexOf(" "); // 查找最后一个空格
                if (idx != -1) {
                    // 包含空格
                    key = name.substring(0, idx);
                    String tmp = name.substring(idx + 1, name.length());
                    try {
                        value = Integer.parseInt(tmp);
                    } catch (Exception e) {
                    }
                }

                // 存入key值
                List<Integer> lastValue = mNameMap.get(key);
                // The first time a key is seen, a new list is created. Later repeats append to it,
                // so a list can hold the same number more than once.
                if (lastValue == null) {
                    lastValue = new ArrayList<Integer>();
                }
                lastValue.add(value);

                mNameMap.put(key, lastValue);
            }

        } catch (SQLException e) {
            // On a query failure the map is left empty or partly filled.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rooms are reloaded on every resume, so rooms added or renamed on other screens show up.
        rmDevListIsEmtry();
        mMyRoomAdapter.notifyDataSetChanged(mSelectRoom != null ? mSelectRoom.getRoomId() : null, mType);
    }

    private void rmDevListIsEmtry() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            // The list is cleared first so that reloading does not duplicate rooms.
            mMyRoomList.clear();
            mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            for (int i = 0; i < mMyRoomList.size(); i++) {
                // If the intent's room is still present it is reselected on every resume,
                // replacing any room the user picked earlier.
                if (mRoomInfo != null && mMyRoomList.get(i).getRoomId().equals(mRoomInfo.getRoomId())) {
                    mSelectRoom = mMyRoomList.get(i);
                    break;
                }
            }

            // If no room matched and none was selected before, the first room is used. With no
            // rooms, mSelectRoom stays null.
            if (mMyRoomList.size() > 0 && null == mSelectRoom) {
                mSelectRoom = mMyRoomList.get(0);
            }
            // The adapter gets the selected room id, or null when no room is selected, along with
            // mType.
            mMyRoomAdapter.notifyDataSetChanged(mSelectRoom != null ? mSelectRoom.getRoomId() : null, mType);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
}
