/*
 * Screen shown after a device has been added, where the user names it and picks a room of the
 * current family before saving. onCreate reads the product, the device and the add mode from the
 * intent, then loads the family's rooms from the local database into mRoomList. That list is
 * shared with RoomAdapter, and the grid shows one extra trailing cell that opens the room list
 * screen for a result. When that screen returns, the new room id is stored and the query is rerun
 * so the new room is selected. The Done button validates the name and room, then hands off to
 * AddModuleHelper, choosing the common or gateway save by moduleType.
 */
package cn.com.fennetec.smartplus.activity.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.product.service.AddModuleHelper;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 添加单品公共activity
 */
public class AddModuleCommActivity extends TitleActivity {

    /**
     * Values of the "INTENT_VALUE" extra, which defaults to TYPE_COMMON; saveModule switches on
     * them, and any other value makes Done do nothing after validation.
     */
    public static final int TYPE_COMMON = 1; // 普通设备添加
    public static final int TYPE_GETWAY = 2; // 网关子设备添加

    /**
     * Product description from the "INTENT_MODEL" extra; it supplies the icon and default name in
     * initView and is passed on to AddModuleHelper.
     */
    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLDNADevice mDeviceInfo;

    private int moduleType;

    /**
     * Family whose rooms are listed, copied from HomePageActivity's static field at creation; when
     * it is null no rooms load and the add-room cell does nothing.
     */
    private BLFamilyInfo mBlFamilyInfo;
    private ImageView mInfoImgView;
    private TextView mIntoTypeView;

    private EditText mNameInputView;
    private ImageView mNameClearView;

    private GridView mLocationListView;
    /**
     * Selected room; RoomAdapter highlights the entry with the same id, and saveModule requires it
     * to be non-null.
     */
    private BLRoomInfo mChooseRoom;
    /**
     * Shared by reference with mRoomAdapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<BLRoomInfo> mRoomList = new ArrayList<>();
    private RoomAdapter mRoomAdapter;
    private TextView mDoneBtnView;
    /**
     * Id returned by the room list screen, held only until the next queryFamilyRoomData selects it
     * and resets it to null.
     */
    private String mNewCreatRoomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_add_sucess_title);
        setBackWhiteVisible();
        setContentView(R.layout.add_module_comm_layout);
        // Order matters: initData reads the product and builds the adapter that initView uses, and
        // views must be found before setListener attaches to them.
        initData();
        findView();
        initView();
        setListener();
        queryFamilyRoomData();
    }

    // 初始参数
    private void initData() {
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        moduleType = getIntent().getIntExtra("INTENT_VALUE", TYPE_COMMON);

        mRoomAdapter = new RoomAdapter(this, mRoomList);
    }


    // 查找布局改件
    private void findView() {
        mInfoImgView = (ImageView) findViewById(R.id.info_img);
        mIntoTypeView = (TextView) findViewById(R.id.info_type);
        mNameInputView = (EditText) findViewById(R.id.name_input);
        mNameClearView = (ImageView) findViewById(R.id.name_clear);
        mDoneBtnView = (TextView) findViewById(R.id.done_btn);
        mLocationListView = (GridView) findViewById(R.id.location_list);
    }

    //初始化布局
    private void initView() {
        // 图片
        BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getConfigpic()), mInfoImgView, null);
        mIntoTypeView.setText(mProductinfo.getName());
        mNameInputView.setText(mProductinfo.getName());
        // Shown from the start because the name field is prefilled; the watcher below keeps it in
        // step after that.
        mNameClearView.setVisibility(View.VISIBLE);
        mLocationListView.setAdapter(mRoomAdapter);
    }

    // 绑定监听器件
    private void setListener() {
        // 名称监听
        mNameInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the clear icon whenever the field is empty, including after the clear
                // button sets it to "".
                if (s.length() == 0) {
                    mNameClearView.setVisibility(View.INVISIBLE);
                } else {
                    mNameClearView.setVisibility(View.VISIBLE);
                }
            }
        });
        // 名称清除
        mNameClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNameInputView.setText("");
            }
        });

        mDoneBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               saveModule();
            }
        });

        mLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the list size is the extra cell that getCount adds; with
                // three rooms, positions 0 to 2 select a room and position 3 opens the room list
                // screen.
                if (position == mRoomList.size()) {
                    if (mBlFamilyInfo == null)
                        return;
                    Intent intent = new Intent();
                    intent.setClass(AddModuleCommActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    // Request code 5 is the one onActivityResult matches.
                    startActivityForResult(intent, 5);
                } else {
                    mChooseRoom = mRoomList.get(position);
                    // Redraws the grid so the highlight moves to the new selection.
                    mRoomAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    // 查询家房间数据
    private void queryFamilyRoomData() {
        if (mBlFamilyInfo == null)
            return;
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            // Clearing and refilling keeps the same list instance that the adapter reads.
            mRoomList.clear();
            mRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            mRoomAdapter.notifyDataSetChanged();

            // After a room was created, selects it by id; if several entries share that id the
            // last one wins, and the id is cleared so later reloads do not select it again.
            if (!TextUtils.isEmpty(mNewCreatRoomId)) {
                for (BLRoomInfo vo : mRoomList) {
                    if (vo.getRoomId().equals(mNewCreatRoomId)) {
                        mChooseRoom = vo;
                    }
                }
                mNewCreatRoomId = null;
            }

            // Defaults to the first room only when nothing is selected yet; an earlier choice is
            // kept across reloads.
            if (mChooseRoom == null && !mRoomList.isEmpty()) {
                mChooseRoom = mRoomList.get(0);
            }

        } catch (SQLException e) {
            // On a database error the trace is printed, the list may stay cleared and no message
            // is shown.
            e.printStackTrace();
        }
    }

    // 保存单品
    private void saveModule() {
        if (!checkInput())
            return;
        // Trimmed, so surrounding spaces are dropped; checkInput has already rejected names made
        // only of spaces.
        String name = mNameInputView.getText().toString().trim();
        String roomID = mChooseRoom.getRoomId();

        // Both branches build the helper with the same arguments; only the save method differs.
        switch (moduleType) {
            case TYPE_COMMON:
                AddModuleHelper.getInstance(this,mProductinfo,mDeviceInfo,mRoomList,mRoomAdapter).saveCommonModule(name, roomID);
                break;
            case TYPE_GETWAY:
                AddModuleHelper.getInstance(this,mProductinfo,mDeviceInfo,mRoomList,mRoomAdapter).saveGetwayModule(name, roomID);
                break;
        }
    }

    // 检查输入数据
    private boolean checkInput() {
        // The name is checked first, so only one toast appears even when the name and room are
        // both missing.
        boolean result = true;
        if (mNameInputView.getText().toString().trim().equals("")) {
            Toast.makeText(this, R.string.err_null_name, Toast.LENGTH_SHORT).show();
            result = false;

        } else if (mChooseRoom == null) {
            Toast.makeText(this, R.string.str_appliances_choose_room_please, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled return leaves the list and selection as
        // they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                    // Stored before reloading so queryFamilyRoomData can select the new room.
                    mNewCreatRoomId = data.getStringExtra("INTENT_ID");
                    queryFamilyRoomData();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //房间列表点击选择适配器
    private class RoomAdapter extends BaseAdapter {

        private Context context;
        private List<BLRoomInfo> mRoomDataList;

        public RoomAdapter(Context context, List<BLRoomInfo> mRoomDataList) {
            this.context = context;
            this.mRoomDataList = mRoomDataList;
        }

        @Override
        public int getCount() {
            // One more than the rooms, for the trailing add cell; with no rooms the grid shows
            // only that cell.
            return mRoomDataList.size() + 1;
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
            ViewHolder viewHolder = null;
            // Recycled views carry their holder in the tag, so both branches below must reset
            // every visibility and colour they change.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.add_module_comm_room_item_layout, null);
                viewHolder.textLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.text_view);
                viewHolder.textImg = (ImageView) convertView.findViewById(R.id.text_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (position < mRoomDataList.size()) {
                viewHolder.textImg.setVisibility(View.GONE);
                viewHolder.textView.setVisibility(View.VISIBLE);

                // Compared by room id rather than object identity, so the highlight survives a
                // reload that creates new room objects.
                if (mChooseRoom != null && mRoomDataList.get(position).getRoomId().equals(mChooseRoom.getRoomId())) {
                    viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_yellow);
                    viewHolder.textView.setTextColor(context.getResources().getColor(R.color.bl_yellow_color));
                } else {
                    viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                    viewHolder.textView.setTextColor(context.getResources().getColor(R.color.gray));
                }

                viewHolder.textView.setText(mRoomDataList.get(position).getName());
            } else {
                // Trailing add cell: gray border, image only, no text.
                viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                viewHolder.textView.setVisibility(View.GONE);
                viewHolder.textImg.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            private LinearLayout textLayout;
            private TextView textView;
            private ImageView textImg;
        }
    }

}
