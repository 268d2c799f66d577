/*
 * Shows a form for naming a new module tied to an already added device and choosing its room, then
 * creates the module on the family server and stores it locally. Intent extras supply the product,
 * device, forwarded room, icon path and default name. The room grid is loaded from the local
 * database for the family held in HomePageActivity. The done button checks the name and chosen
 * room, then runs RmModuleSaveTask, which fetches a timestamp and key, encrypts the JSON request
 * and posts it; on success it updates the family version, saves the module through createMode and
 * opens RMBlindTypeListActivity.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddWisterModuleActivity extends TitleActivity {

    /**
     * Default for moduleType when the intent carries no INTENT_VALUE extra.
     */
    public static final int TYPE_COMMON = 1;
    public static final int TYPE_GETWAY = 2;

    private ImageView        mInfoImgView;          // 产品图片
    private TextView         mIntoTypeView;           // 产品型号
    private EditText         mNameInputView;        // 名称输入框
    private ImageView        mNameClearView;        // 名称清除按钮
    private GridView         mLocationListView;     // 位置列表
    private TextView         mDoneBtnView;          // 保存按钮

    private ProductInfoResult.ProductDninfo mProductinfo;  // 产品信息
    private BLFamilyInfo     mBlFamilyInfo;         // 家庭信息
    private List<BLRoomInfo> mRoomList = new ArrayList<BLRoomInfo>();     // 家庭房间列表
    private RoomAdapter      mRoomAdapter;          // 房间列表适配器
    private BLRoomInfo       mChooseRoom;           // 选中的房间（对应数据库）
    private BLRoomInfo       mSelectRoom;           // 传入的房间（传给下一页）

    private String           mNewCreatRoomId;       // 最新添加的房间id
    private BLDeviceInfo     mDeviceInfo;
    /**
     * Icon path from the intent, shown in the header image and sent as the module icon; when null,
     * the save task picks a default icon by module type.
     */
    private String           iconPath;
    /**
     * Default name from the intent; fills both the name input and the model label.
     */
    private String           name;

    private int              moduleType;            // 模块类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_add_sucess_title);
        setBackWhiteVisible();

        setContentView(R.layout.activity_add_wister_module);

        // Order matters: initData fills iconPath, name and mRoomAdapter that initView uses,
        // findView must run before initView and setListener touch the views, and the rooms load
        // last into the already attached adapter.
        initData();
        findView();
        initView();
        setListener();
        queryFamilyRoomData();
    }

    private void initData() {
        // Family comes from a static field of HomePageActivity and may be null; room loading and
        // the add-room cell then do nothing.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mSelectRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        moduleType = getIntent().getIntExtra("INTENT_VALUE", TYPE_COMMON);
        // The adapter keeps a reference to mRoomList itself, so the clear and addAll in
        // queryFamilyRoomData change what the grid shows once it is notified.
        mRoomAdapter = new RoomAdapter(this, mRoomList);
        iconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        name = getIntent().getStringExtra("INTENT_NAME");
    }

    private void findView() {
        mInfoImgView = (ImageView) findViewById(R.id.info_img);
        mIntoTypeView = (TextView) findViewById(R.id.info_type);
        mNameInputView = (EditText) findViewById(R.id.name_input);
        mNameClearView = (ImageView) findViewById(R.id.name_clear);
        mDoneBtnView = (TextView) findViewById(R.id.done_btn);
        mLocationListView = (GridView) findViewById(R.id.location_list);

    }

    private void initView() {

        Log.e("shmshmshm", "iconPath = " + iconPath);
        BLImageLoaderUtils.getInstence(this).displayImage(iconPath, mInfoImgView, null);
        mNameInputView.setText(name);   // 默认名称
        mIntoTypeView.setText(name);   // 产品型号
        // Shown at start because the input is prefilled before the text watcher is attached, so
        // the watcher does not run for the initial text.
        mNameClearView.setVisibility(View.VISIBLE);
        mLocationListView.setAdapter(mRoomAdapter); // 房间列表
    }

    private void setListener() {
        mNameInputView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hide the clear button while the field is empty, show it as soon as any text
                // exists.
                if (s.length() == 0) {
                    mNameClearView.setVisibility(View.INVISIBLE);
                } else {
                    mNameClearView.setVisibility(View.VISIBLE);
                }
            }
        });

        mNameClearView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNameInputView.setText("");
            }

        });

        mDoneBtnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The save goes to the task with type 22 only after checkInput passes, so an
                // empty name or no chosen room is blocked before the request.
                if (!checkInput()) {
                    return;
                }
                // The name is read at click time; the device and icon path come from the intent.
                new RmModuleSaveTask(mDeviceInfo, mNameInputView.getText().toString(), 22, iconPath)
                        .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }

        });

        mLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position equal to the list size is the extra add-room cell from getCount, e.g.
                // with 3 rooms cells 0 to 2 are rooms and cell 3 opens the room list.
                if (position == mRoomList.size()) {
                    if (mBlFamilyInfo == null)
                        return;

                    Intent intent = new Intent();
                    intent.setClass(AddWisterModuleActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());

                    // Request code 5 is the one handled in onActivityResult.
                    startActivityForResult(intent, 5);

                } else {
                    mChooseRoom = mRoomList.get(position);
                    // Redraw so the highlight moves to the newly chosen room.
                    mRoomAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reloads every room of the current family and settles the selection: a room created in the
     * room list wins, otherwise an earlier choice is kept, otherwise the first room is chosen.
     */
    private void queryFamilyRoomData() {
        if (mBlFamilyInfo != null) {
            try {
                FamilyRoomRelationDao mFamilyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                mRoomList.clear();
                mRoomList.addAll(mFamilyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                mRoomAdapter.notifyDataSetChanged();

                // 选中最新加入的房间
                if (!TextUtils.isEmpty(mNewCreatRoomId)) {
                    // Matches by room id; if none matches, the earlier choice stays, and with
                    // duplicate ids the last match wins.
                    for (BLRoomInfo roomInfo : mRoomList) {
                        if (roomInfo.getRoomId().equals(mNewCreatRoomId)) {
                            mChooseRoom = roomInfo;
                        }
                    }
                    // Cleared so later reloads do not reselect this room over the user's choice.
                    mNewCreatRoomId = null;
                }
                // Only fills an empty selection, so an earlier choice survives a reload; with no
                // rooms mChooseRoom stays null and checkInput blocks the save.
                if (mChooseRoom == null && mRoomList.isEmpty() == false) {
                    mChooseRoom = mRoomList.get(0);
                }

            } catch (SQLException e) {
                // On a query failure the exception is only printed; mRoomList has already been
                // cleared at this point.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the local module record from the ModuleInfo sent to the server plus the module id the
     * server returned, and writes it with createOrUpdate.
     */
    private BLModuleInfo createMode(ModuleInfo moduleInfo, BLDeviceInfo deviceInfo, String moduleId) {
        BLModuleInfo blModuleInfo = null;
        try {
            blModuleInfo = new BLModuleInfo();
            blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            blModuleInfo.setDid(deviceInfo.getDid());
            blModuleInfo.setModuleId(moduleId);
            blModuleInfo.setName(moduleInfo.getName());
            blModuleInfo.setRoomId(moduleInfo.getRoomid());
            blModuleInfo.setType(moduleInfo.getModuletype());
            blModuleInfo.setFollowDev(moduleInfo.getFollowdev());
            blModuleInfo.setIconPath(moduleInfo.getIcon());

            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.createOrUpdate(blModuleInfo);
        } catch (Exception e) {
            // Errors are only printed; the object built so far is still returned, so the caller
            // may get a record that was not stored.
            e.printStackTrace();
        }

        return blModuleInfo;

    }

    /**
     * Grid adapter over the shared room list with one extra trailing cell; it reads mChooseRoom
     * from the activity to draw the highlight.
     */
    private class RoomAdapter extends BaseAdapter {

        private Context          context;
        private List<BLRoomInfo> mRoomDataList;

        public RoomAdapter(Context context, List<BLRoomInfo> mRoomDataList) {
            this.context = context;
            this.mRoomDataList = mRoomDataList;
        }

        @Override
        public int getCount() {
            return mRoomDataList.size() + 1;  // 多一项，最后一项是添加房间
        }

        @Override
        public Object getItem(int position) {
            // Item and id are not used; the click handler indexes mRoomList by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Reuses inflated cells through the tag-held ViewHolder; both branches below set
            // visibility again, so a recycled cell carries no state from its old role.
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

                // Compares by room id, so a chosen room object from an earlier load still matches
                // the fresh list entry.
                if (mChooseRoom != null && mRoomDataList.get(position).getRoomId().equals(mChooseRoom.getRoomId())) {
                    viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_yellow);
                    viewHolder.textView.setTextColor(context.getResources().getColor(R.color.bl_yellow_color));
                } else {
                    viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                    viewHolder.textView.setTextColor(context.getResources().getColor(R.color.gray));
                }

                viewHolder.textView.setText(mRoomDataList.get(position).getName());
            } else {
                // Add-room cell: text hidden, plus image shown, always gray.
                viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                viewHolder.textView.setVisibility(View.GONE);
                viewHolder.textImg.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            private LinearLayout textLayout;
            private TextView     textView;
            private ImageView    textImg;
        }
    }

    /**
     * Returns true only when the trimmed name is not empty and a room is chosen; a whitespace-only
     * name fails, and the name is checked first so only one toast is shown.
     */
    private boolean checkInput() {

        boolean mTrue = false;

        if (mNameInputView.getText().toString().trim().equals("")) {
            Toast.makeText(this, R.string.err_null_name, Toast.LENGTH_SHORT).show();
        } else if (mChooseRoom == null) {
            Toast.makeText(this, R.string.str_appliances_choose_room_please, Toast.LENGTH_SHORT).show();
        } else {
            mTrue = true;
        }

        return mTrue;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results are handled, and data is read without a null check in that case.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5:
                    // Stored so the reload below selects the newly created room.
                    mNewCreatRoomId = data.getStringExtra("INTENT_ID");
                    queryFamilyRoomData();
                    break;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 保存智能模块信息的子线程
     */
    private class RmModuleSaveTask extends AsyncTask<Void, Void, CreateModuleResult> {

        /**
         * mModuleInfo is built in doInBackground and read in onPostExecute to create the local
         * record.
         */
        private BLProgressDialog   progressDialog;
        private String             mName;
        private int                mRmType;
        private BLDeviceInfo       mDeviceInfo;
        private String mIconPath;
        private ModuleInfo mModuleInfo;

        public RmModuleSaveTask(BLDeviceInfo deviceInfo, String name, int RmType, String iconPath) {
            this.mDeviceInfo = deviceInfo;
            this.mName = name;
            this.mRmType = RmType;
            this.mIconPath = iconPath;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread and dismissed in onPostExecute whatever the outcome.
            progressDialog = BLProgressDialog.createDialog(AddWisterModuleActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(Void... params) {
            CreateModuleParam createModuleParam;
            CreateModuleResult addDeviceResult = null;

            // The timestamp response supplies both the AES key and the timestamp used for signing;
            // if it is null or its error is not 0, null is returned and only the dialog is
            // dismissed.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(AddWisterModuleActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {

                createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family version kept locally, which onPostExecute replaces with the
                // version the server returns.
                createModuleParam.setVersion(mBlFamilyInfo.getVersion());

                mModuleInfo = new ModuleInfo();
                // The module follows a device, given as the single moduledev entry added below
                // with the device did.
                mModuleInfo.setFollowdev(1);
                mModuleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
                mModuleInfo.setModuletype(mRmType);
                mModuleInfo.setName(mName);
                // The room sent to the server is the room chosen in the grid (mChooseRoom).
                mModuleInfo.setRoomid(mChooseRoom.getRoomId());
                // The intent icon path wins; otherwise the type picks the default, e.g. type 22
                // from the done button with a null path gets RM_CURTAIN.
                if (mIconPath != null) {
                    mModuleInfo.setIcon(mIconPath);
                } else if (mRmType == 18 || mRmType == 22) {
                    mModuleInfo.setIcon(BLApiUrls.Family.RM_CURTAIN());
                } else if (mRmType == 19 || mRmType == 21) {
                    mModuleInfo.setIcon(BLApiUrls.Family.RM_LAMP());
                } else {
                    mModuleInfo.setIcon(BLApiUrls.Family.RM_COMMON());
                }

                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mDeviceInfo.getDid());
                mModuleInfo.getModuledev().add(moduleContent);


                createModuleParam.setModuleinfo(mModuleInfo);

                String encodedata = JSON.toJSONString(createModuleParam);
                // The JSON body is encrypted with the key from the timestamp response and sent as
                // bytes.
                byte[] mEncrypData = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), encodedata);

                // head param
                UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                                                                BLEncryptUtils.MD5String(encodedata + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser httpAccessFramily = new FamilyHttpPostAccesser(AddWisterModuleActivity.this);
                // When the accesser calls success(), a new RmModuleSaveTask is started with the
                // same device, name, type and icon.
                httpAccessFramily.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {

                    @Override
                    public void success() {
                        new RmModuleSaveTask(mDeviceInfo, mName, mRmType, mIconPath)
                                .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                });
                // Runs on the background thread; the response is returned as the
                // CreateModuleResult class passed in.
                addDeviceResult = httpAccessFramily.execute(BLApiUrls.Family.ADD_MODULE(),
                                                                       mBlFamilyInfo.getFamilyId(),
                                                                       baseHeadParam,
                                                                       mEncrypData,
                                                                       CreateModuleResult.class);
            }

            return addDeviceResult;
        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);

            // Success means a non-null result with error 0.
            if (result != null && result.getError() == 0) {
                // 刷新房间显示
                BLSettings.MEED_REFRESH_ROOM = true;
                // Keeps the new family version locally and persists it for the next request.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                // The server-assigned module id becomes the local record's id.
                BLModuleInfo blModuleInfo = createMode(mModuleInfo, mDeviceInfo, result.getModuleid());

                Intent intent = new Intent();
                // Forwards the room passed into this screen, not the room chosen in the grid.
                intent.putExtra("INTENT_ROOM", mSelectRoom);
                intent.putExtra("INTENT_MODEL", blModuleInfo);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.setClass(AddWisterModuleActivity.this, RMBlindTypeListActivity.class);
                startActivity(intent);
            }
            // Dismissed after both success and failure.
            progressDialog.dismiss();

        }
    }
}
