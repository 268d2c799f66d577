/*
 * Edits an existing module passed in through the intent: its name, icon and room, plus
 * type-specific settings. Those settings are a linked channel module's on/off flag for type 12,
 * and line names with test-send buttons for types 15 to 17. onCreate reads the module and the
 * shared family, binds the views, fills them from the local database and wires the listeners.
 * onResume reloads the family's rooms and picks the selected one. Saving validates the input and
 * closes early when nothing changed; otherwise SavaModuleInfoTask chains cloud edits (flag, icon,
 * line names, name, room). Each successful result's family version is carried into the next
 * request, and the chain stops at the first error. On success the local module row and family
 * version are saved and the edited module and room go back to the caller.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.service.PicHttpMethod;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.data.BLModuleType;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.ModuleNameEditParam;
import cn.com.fennetec.smartplus.http.data.ModuleRelationEditParam;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UpdateModuleflagParam;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RMModuleMoreActivity extends TitleActivity {
    private InputTextView mNameView;
    private RoomSelectAdapter mMyRoomAdapter;
    private ListView mRoomListView;
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * Backs the room adapter and is refilled in place by queryRoomList, so the adapter keeps the
     * same list reference and only needs a notify after each reload.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<>();
    /**
     * Room the module will belong to after saving. It is set by queryRoomList or by tapping a room
     * row, and compared with the module's stored room to decide whether a room edit is sent.
     */
    private BLRoomInfo mSelectRoom;
    private LinearLayout mRoomLayout;
    private LinearLayout mTcNameLayout;
    private LinearLayout mLine2Layout;
    private LinearLayout mLine3Layout;
    private LinearLayout mChanelSetLayout;
    /**
     * Room id handed back by the room list screen (request 5). queryRoomList consumes it once and
     * then clears it, so later resumes fall back to the module's own room logic.
     */
    private String mNewCreatRoomId;
    private EditText mLine1NameView;
    private EditText mLine2NameView;
    private EditText mLine3NameView;
    private TextView mLine1TestBtn;
    private TextView mLine2TestBtn;
    private TextView mLine3TestBtn;
    /**
     * The tag holds the linked channel module's flag as an Integer, or stays null when no linked
     * module was found. The image follows the tag: 2 shows switch_off and any other value shows
     * switch_on.
     */
    private ImageView mChannelModuleEnableView;
    private LinearLayout mIconContent;
    private RelativeLayout mIconLayout;
    private ImageView mIconImage;
    /**
     * Written on the main thread (initData, onActivityResult) and read inside
     * SavaModuleInfoTask.doInBackground on a worker thread. volatile makes the latest write
     * visible to that worker.
     */
    private volatile String mIconPath;
    /**
     * Module being edited. Its stored name, room, icon and type are the baseline for change
     * detection, and these fields are overwritten only after a successful save in onPostExecute.
     */
    private BLModuleInfo mModuleInfo;
    private BLImageLoaderUtils mBlImageLoaderUtils;
    private RmSendIrCodeUtils mRmSendIrCodeUtils;

    /**
     * Request code for the image library screen; the room list screen uses request code 5, and
     * onActivityResult tells the two apart by these values.
     */
    private final static int EDIT_ICON = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_common_add_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();
        // initData must run first because initView reads mModuleInfo and binds mMyRoomAdapter,
        // both created there. The room list itself stays empty until onResume calls queryRoomList.
        initData();
        findView();
        initView();
        setListener();
        initRoomView();
    }

    private void initData() {
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        // The module arrives as a serialized extra under "INTENT_MODEL"; every later step reads it
        // without a null check except the icon code.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // The family comes from a static field on HomePageActivity, so version updates made here
        // are seen by that shared object too.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        if (mModuleInfo != null) {
            // Starting from the stored path means an untouched icon compares equal in
            // checkContentNotChange and in the task, so no icon request is sent.
            mIconPath = mModuleInfo.getIconPath();
        } else {
            mIconPath = null;
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        // The "more" action on a room row opens the room rename screen. Because onResume reloads
        // the room list, a rename made there shows up when this screen returns.
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(RMModuleMoreActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM",roomInfo);
                startActivity(intent);
            }
        });
    }

    private void findView() {
        mNameView = (InputTextView) findViewById(R.id.module_name_view);
        mRoomListView = (ListView) findViewById(R.id.room_listview);
        mRoomLayout = (LinearLayout) findViewById(R.id.room_layout);
        mTcNameLayout = (LinearLayout) findViewById(R.id.tc_name_layout);
        mLine2Layout = (LinearLayout) findViewById(R.id.line_2_layout);
        mLine3Layout = (LinearLayout) findViewById(R.id.line_3_layout);
        mChanelSetLayout = (LinearLayout) findViewById(R.id.channel_module_layout);
        mLine1NameView = (EditText) findViewById(R.id.line_1_view);
        mLine2NameView = (EditText) findViewById(R.id.line_2_view);
        mLine3NameView = (EditText) findViewById(R.id.line_3_view);
        mLine1TestBtn = (TextView) findViewById(R.id.btn_tc_1_test);
        mLine2TestBtn = (TextView) findViewById(R.id.btn_tc_2_test);
        mLine3TestBtn = (TextView) findViewById(R.id.btn_tc_3_test);
        mChannelModuleEnableView = (ImageView) findViewById(R.id.channel_module_enable_view);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        // The icon area is made visible here because this screen lets the user pick a new module
        // icon.
        mIconContent.setVisibility(View.VISIBLE);
    }

    private void initView() {
        // Caps the module name input at 50 characters.
        mNameView.setMaxLength(50);
        mNameView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));
        mNameView.setText(mModuleInfo.getName());
        mRoomListView.setAdapter(mMyRoomAdapter);
        // Type 14 hides the room picker. Every other type shows it and, when a channel module is
        // linked to this one, shows that module's current flag on the switch.
        if (mModuleInfo.getType() == 14) {
            mRoomLayout.setVisibility(View.GONE);
        } else {
            mRoomLayout.setVisibility(View.VISIBLE);
            try {
                ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
                // The relation row returned here names the linked module by its module id, which
                // is then loaded to read its flag.
                ModuleRelationInfo info = dao.queryStbChannelModule(mModuleInfo.getModuleId());
                if (info != null) {
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                    BLModuleInfo moduleInfo = moduleInfoDao.queryForId(info.getModuleId());
                    if (moduleInfo != null) {
                        mChannelModuleEnableView.setImageResource(moduleInfo.getFlag() == 2 ? R.drawable.switch_off : R.drawable.switch_on);
                        // Storing the flag in the tag lets the toggle listener,
                        // checkContentNotChange and the save listener read it without another
                        // query.
                        mChannelModuleEnableView.setTag(moduleInfo.getFlag());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // The channel setting row is shown only for type 12, the same type whose flag the save
        // task compares and updates.
        if (mModuleInfo.getType() == 12) {
            mChanelSetLayout.setVisibility(View.VISIBLE);
        } else {
            mChanelSetLayout.setVisibility(View.GONE);
        }

        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            if (mModuleInfo.getType() == 15) {
                mLine1TestBtn.setVisibility(View.VISIBLE);
                mTcNameLayout.setVisibility(View.VISIBLE);
                mLine2Layout.setVisibility(View.GONE);
                mLine3Layout.setVisibility(View.GONE);
                BLRmButtonInfo btnInfo1 = blRmButtonInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_1_on");
                if (btnInfo1 != null) {
                    mLine1NameView.setText(btnInfo1.getName());
                }
            } else if (mModuleInfo.getType() == 16) {
                mLine1TestBtn.setVisibility(View.VISIBLE);
                mLine2TestBtn.setVisibility(View.VISIBLE);
                mTcNameLayout.setVisibility(View.VISIBLE);
                mLine3Layout.setVisibility(View.GONE);
                BLRmButtonInfo btnInfo1 = blRmButtonInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_1_on");
                BLRmButtonInfo btnInfo2 = blRmButtonInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_2_on");
                if (btnInfo1 != null) {
                    mLine1NameView.setText(btnInfo1.getName());
                }
                if (btnInfo2 != null) {
                    mLine2NameView.setText(btnInfo2.getName());
                }
            } else if (mModuleInfo.getType() == 17) {
                mLine1TestBtn.setVisibility(View.VISIBLE);
                mLine2TestBtn.setVisibility(View.VISIBLE);
                mLine3TestBtn.setVisibility(View.VISIBLE);
                mTcNameLayout.setVisibility(View.VISIBLE);
                BLRmButtonInfo btnInfo1 = blRmButtonInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_1_on");
                BLRmButtonInfo btnInfo2 = blRmButtonInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_2_on");
                BLRmButtonInfo btnInfo3 = blRmButtonInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_3_on");
                if (btnInfo1 != null) {
                    mLine1NameView.setText(btnInfo1.getName());
                }
                if (btnInfo2 != null) {
                    mLine2NameView.setText(btnInfo2.getName());
                }
                if (btnInfo3 != null) {
                    mLine3NameView.setText(btnInfo3.getName());
                }
            } else {
                mTcNameLayout.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    private void initRoomView() {
        if (mModuleInfo != null) {
            // Draws the current mIconPath and is called again after a new icon is picked. A null
            // bitmap or a load failure both fall back to default_module_icon.
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage != null) {
                        ((ImageView) view).setImageBitmap(loadedImage);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                    }
                }
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                }
            });
        }
    }

    private void setListener() {
        mRoomListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the list size is the row just past the last room, which
                // opens the cloud room list for request 5. For example, with 3 rooms, positions 0
                // to 2 select a room and position 3 opens the list.
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(RMModuleMoreActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivityForResult(intent, 5);
                } else {
                    mSelectRoom = mMyRoomList.get(position);
                    // The adapter receives the selected room id and the module type so it can
                    // redraw the selection.
                    mMyRoomAdapter.notifyDataSetChanged(mSelectRoom.getRoomId(), mModuleInfo.getType());
                }
            }
        });
        mLine1TestBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                testTcCode(1);
            }
        });
        mLine2TestBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                testTcCode(2);
            }
        });
        mLine3TestBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                testTcCode(3);
            }
        });
        // checkContent must pass first, so mSelectRoom is non-null by the time
        // checkContentNotChange reads it. When nothing changed the screen just closes without any
        // network call.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (checkContent()) {
                    if (checkContentNotChange()) {
                        back();
                    } else {
                        if (mModuleInfo.getType() == 12) {
                            // For type 12 the toggled tag value is passed as the second task
                            // parameter. The task compares it with the stored flag to decide
                            // whether to send a flag change.
                            Integer stbChannelFlagNew = (Integer) mChannelModuleEnableView.getTag();
                            new SavaModuleInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mModuleInfo, stbChannelFlagNew);
                        } else {
                            new SavaModuleInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mModuleInfo);
                        }
                    }
                }
            }
        });
        // Toggling only flips the tag between 0 and 2 and swaps the image; nothing is sent until
        // save. For example, tag 2 (off) becomes 0 with the on image. A null tag means no linked
        // module, so the tap is ignored.
        mChannelModuleEnableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mChannelModuleEnableView.getTag() == null) {
                    return;
                }
                int flag = (int) mChannelModuleEnableView.getTag();
                if (flag == 0) {
                    mChannelModuleEnableView.setImageResource(R.drawable.switch_off);
                    mChannelModuleEnableView.setTag(2);
                } else {
                    mChannelModuleEnableView.setImageResource(R.drawable.switch_on);
                    mChannelModuleEnableView.setTag(0);
                }
            }
        });
        // Opens the image library with update command 1, this module's id and id type "1". The
        // chosen icon path comes back through onActivityResult under EDIT_ICON.
        mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(1);
                if (mModuleInfo != null)
                    updateTypeBean.setId(mModuleInfo.getModuleId());
                updateTypeBean.setIdType(String.valueOf(1));
                Intent intent = new Intent(RMModuleMoreActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });
    }

    /**
     * Looks up the channel module linked to this one and, if found, runs EditStbChannelTask to
     * flip that module's flag in the cloud right away.
     */
    private void setChannelModuleEnable() {
        try {
            ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
            ModuleRelationInfo info = dao.queryStbChannelModule(mModuleInfo.getModuleId());
            if (info != null) {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                BLModuleInfo moduleInfo = moduleInfoDao.queryForId(info.getModuleId());
                if (moduleInfo != null) {
                    new EditStbChannelTask().execute(moduleInfo);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void testTcCode(int type) {
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonCodeInfo> codeList;
            if (type == 1) {
                codeList = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_1_on");
                codeList.addAll(blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_1_off"));
            } else if (type == 2) {
                codeList = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_2_on");
                codeList.addAll(blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_2_off"));
            } else {
                codeList = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_3_on");
                codeList.addAll(blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_3_off"));
            }
            if (codeList != null && !codeList.isEmpty()) {
                // Codes go out through the shared RmSendIrCodeUtils instance, addressed by the
                // module's device id.
                mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each boolean here is true when its value is unchanged, and the method returns true only when
     * all of them are. RM TC modules always return false, because their line names are not
     * compared and must always be saved.
     */
    private boolean checkContentNotChange() {
        boolean channelChange = true;
        if (mModuleInfo.getType() == 12) {
            try {
                ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
                ModuleRelationInfo info = dao.queryStbChannelModule(mModuleInfo.getModuleId());
                if (info != null) {
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                    BLModuleInfo moduleInfo = moduleInfoDao.queryForId(info.getModuleId());
                    if (moduleInfo != null) {
                        // For type 12 the tag (toggled value) is compared with the linked module's
                        // stored flag. If no linked module exists, channelChange stays true.
                        int stbChannelFlagNew = (int) mChannelModuleEnableView.getTag();
                        int stbChannelFlagOld = moduleInfo.getFlag();
                        channelChange = stbChannelFlagNew == stbChannelFlagOld;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        boolean iconChange = true;
        if (mModuleInfo != null) {
            // mIconPath was set from the module's stored path in initData, so this is false only
            // after a different icon came back from the image library.
            iconChange = mIconPath.equals(mModuleInfo.getIconPath());
        }
        boolean nameChange = mNameView.getTextString().equals(mModuleInfo.getName());
        boolean roomChange = mSelectRoom.getRoomId().equals(mModuleInfo.getRoomId());
        return channelChange && iconChange && nameChange && roomChange && !BLModuleType.isRmTCModule(mModuleInfo.getType());
    }

    private boolean checkContent() {
        boolean bool = false;
        if (mSelectRoom == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
        } else if (mIconPath == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_icon_please);
        } else {
            String moduleName = mNameView.getTextString();
            if (TextUtils.isEmpty(moduleName)) {
                BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            } else {
                if (BLModuleType.isRmTCModule(mModuleInfo.getType())) {
                    String line1Name = mLine1NameView.getText().toString();
                    String line2Name = mLine2NameView.getText().toString();
                    String line3Name = mLine3NameView.getText().toString();
                    if (TextUtils.isEmpty(line1Name)) {
                        BLCommonUtils.toastShow(this, R.string.str_devices_enter_first_way_switch_name);
                        return false;
                    }
                    if (TextUtils.isEmpty(line2Name) && (mModuleInfo.getType() == 16 || mModuleInfo.getType() == 17)) {
                        BLCommonUtils.toastShow(this, R.string.str_devices_enter_second_way_switch_name);
                        return false;
                    }
                    if (TextUtils.isEmpty(line3Name) && mModuleInfo.getType() == 17) {
                        BLCommonUtils.toastShow(this, R.string.str_devices_enter_third_way_switch_name);
                        return false;
                    }
                }
                bool = true;
            }
        }
        return bool;
    }

    /**
     * Runs on the task's worker thread. It sends the full module, including the renamed button
     * list as the device content and the selected room, in one request. Without a valid timestamp
     * result it returns null and sends nothing.
     */
    private FamilyEditResult updateTcModuleInfo(String moduleName) {
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);
        FamilyEditResult result = null;
        if (timestampResult != null && timestampResult.getError() == 0) {
            // The button list is built before the request so that the same renamed list is both
            // sent as JSON and written locally on success.
            List<BLRmButtonInfo> btnlist = controlBtnList();
            CreateModuleParam moduleParam = new CreateModuleParam();
            moduleParam.setUserid(AppContents.getUserInfo().getUserId());
            moduleParam.setVersion(mBlFamilyInfo.getVersion());
            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setModuleid(mModuleInfo.getModuleId());
            moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
            moduleInfo.setModuletype(mModuleInfo.getType());
            // The icon path read here is already the new one when the icon step ran first, because
            // that step sets it on this same module object.
            moduleInfo.setIcon(mModuleInfo.getIconPath());
            moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
            moduleInfo.setName(moduleName);
            moduleInfo.setRoomid(mSelectRoom.getRoomId());
            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mModuleInfo.getDid());
            moduleContent.setContent(JSON.toJSONString(btnlist));
            moduleInfo.getModuledev().add(moduleContent);
            moduleParam.setModuleinfo(moduleInfo);
            // Move type 1 with the selected room as the new room means this request carries the
            // room as well as the names.
            moduleParam.setMovetype(1);
            moduleParam.setNewroomid(mSelectRoom.getRoomId());
            String json = JSON.toJSONString(moduleParam);
            // The JSON body is AES-encrypted with the key from the timestamp request. The header
            // signature is an MD5 over the JSON, a fixed string, the timestamp and the user id, so
            // each field must match what was encrypted.
            byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
            UserHeadParam baseHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() + AppContents.getUserInfo()
                            .getUserId()));
            baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
            FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(this);
            result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM(),
                    mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, FamilyEditResult.class);
            if (result != null && result.getError() == 0) {
                // The new family version is stored and persisted before the buttons are saved, so
                // later requests in the chain send the current version.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                createOrUpdateBtnList(btnlist);
            }
        }
        return result;
    }

    /**
     * Loads every button of this module with its codes and renames each on/off pair to the text
     * typed for its line. Buttons with other functions keep their names. On a database error the
     * list returned may be empty.
     */
    private List<BLRmButtonInfo> controlBtnList() {
        String line1NameStr = mLine1NameView.getText().toString();
        String line2NameStr = mLine2NameView.getText().toString();
        String line3NameStr = mLine3NameView.getText().toString();
        List<BLRmButtonInfo> list = new ArrayList<>();
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
            list.addAll(dao.queryBtnlistWithCode(mModuleInfo.getModuleId()));
            for (BLRmButtonInfo blRmButtonInfo : list) {
                if (blRmButtonInfo.getFunction().equals("line_1_on") || blRmButtonInfo.getFunction().equals("line_1_off")) {
                    blRmButtonInfo.setName(line1NameStr);
                } else if (blRmButtonInfo.getFunction().equals("line_2_on") || blRmButtonInfo.getFunction().equals("line_2_off")) {
                    blRmButtonInfo.setName(line2NameStr);
                } else if (blRmButtonInfo.getFunction().equals("line_3_on") || blRmButtonInfo.getFunction().equals("line_3_off")) {
                    blRmButtonInfo.setName(line3NameStr);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    private void createOrUpdateBtnList(List<BLRmButtonInfo> btnList) {
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
            // Writes the renamed buttons back locally, inserting or updating each row, after the
            // cloud accepted them.
            dao.createOrUpdate(btnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android calls onActivityResult before onResume, so the new room id stored here is
        // consumed by the queryRoomList call in onResume.
        if (resultCode == RESULT_OK && requestCode == 5) {
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
        }
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // If the image library returns no "INTENT_PHONE" extra, the previous icon path is
            // kept; the icon view is redrawn either way.
            mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data.getStringExtra("INTENT_PHONE");
            initRoomView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up rooms created or renamed on other screens. The
        // adapter is then told the selected room id, or null when none is chosen yet.
        queryRoomList();
        mMyRoomAdapter.notifyDataSetChanged(mSelectRoom != null ? mSelectRoom.getRoomId() : null,mModuleInfo.getType());
    }

    private void queryRoomList() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(
                    getHelper());
            // The list is cleared and refilled in place rather than replaced, so the adapter's
            // reference stays valid.
            mMyRoomList.clear();
            mMyRoomList.addAll(familyRoomRelationDao
                    .queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            // With no pending new room, the room matching the module's stored room is selected. If
            // none matches, mSelectRoom keeps its previous value, possibly null, and checkContent
            // will then ask for a room.
            if (TextUtils.isEmpty(mNewCreatRoomId)) {
                for (BLRoomInfo roomInfo : mMyRoomList) {
                    if (roomInfo.getRoomId().equals(mModuleInfo.getRoomId())) {
                        mSelectRoom = roomInfo;
                        break;
                    }
                }
            } else {
                // With a pending new room, the matching room is selected. If nothing is selected
                // at all, the last room in the list is used, and the id is cleared so this runs
                // only once.
                for (BLRoomInfo blRoomInfo : mMyRoomList) {
                    if (blRoomInfo.getRoomId().equals(mNewCreatRoomId)) {
                        mSelectRoom = blRoomInfo;
                    }
                }
                if (mSelectRoom == null) {
                    mSelectRoom = mMyRoomList.get(mMyRoomList.size() - 1);
                }
                mNewCreatRoomId = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the learned codes for one button function, or shows the learn-first toast when none
     * exist. An empty function name does nothing.
     */
    private void LampCurtainTest(String function) {
        if (!TextUtils.isEmpty(function)) {
            List<BLRmButtonCodeInfo> codeList = queryCodeList(function);
            if (codeList != null && !codeList.isEmpty()) {
                mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);
            } else {
                BLCommonUtils.toastShow(this, R.string.str_devices_learn_button_first);
            }
        }
    }

    private List<BLRmButtonCodeInfo> queryCodeList(String function) {
        List<BLRmButtonCodeInfo> list = null;
        try {
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            // Returns null when the query throws, which the caller treats the same as an empty
            // list.
            list = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), function);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Flips one module's flag in the cloud and then locally. The module is kept in mInfo so
     * onPostExecute can update and save it after the request.
     */
    private class EditStbChannelTask extends AsyncTask<BLModuleInfo, Void, FamilyEditResult> {

        private BLProgressDialog progressDialog;
        private BLModuleInfo mInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown on the main thread before the request and dismissed in
            // onPostExecute whatever the result.
            progressDialog = BLProgressDialog.createDialog(RMModuleMoreActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLModuleInfo... params) {
            mInfo = params[0];
            FamilyEditResult result = null;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMModuleMoreActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                UpdateModuleflagParam moduleflagParam = new UpdateModuleflagParam();
                moduleflagParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                moduleflagParam.setModuleid(mInfo.getModuleId());
                moduleflagParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleflagParam.setVersion(mBlFamilyInfo.getVersion());
                // The new flag is 2 unless the current flag is already 2, in which case it is 0.
                // For example, flag 0 sends 2 and flag 2 sends 0.
                moduleflagParam.setNewflag(mInfo.getFlag() != 2 ? 2 : 0);
                String json = JSON.toJSONString(moduleflagParam);
                byte[] loginBytes = BLEncryptUtils
                        .aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(), BLEncryptUtils
                        .MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() +
                                AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(RMModuleMoreActivity.this);
                result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE_FLAG(),
                        mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, FamilyEditResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only a result with error 0 updates the family version, flips the stored flag, saves
            // the row and redraws the switch image; a failed or null result changes nothing.
            if (result != null && result.getError() == 0) {
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                try {
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                    mInfo.setFlag(mInfo.getFlag() == 2 ? 0 : 2);
                    moduleInfoDao.createOrUpdate(mInfo);
                    mChannelModuleEnableView.setImageResource(mInfo.getFlag() == 2 ? R.drawable.switch_off : R.drawable.switch_on);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * params[0] is the module to save; for type 12, params[1] is the toggled flag from the switch
     * tag. The steps in doInBackground each send one cloud edit and hand the family version to the
     * next.
     */
    private class SavaModuleInfoTask extends AsyncTask<Object, Void, FamilyEditResult> {

        private BLProgressDialog progressDialog;
        private String name;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMModuleMoreActivity.this, null);
            progressDialog.show();
            // The name is read here on the main thread, because views should not be touched from
            // doInBackground; later steps use this captured copy.
            name = mNameView.getTextString();
        }

        @Override
        protected FamilyEditResult doInBackground(Object... params) {
            // This local variable shadows the field, but the save listener passes the field's own
            // object, so changes made to it here, such as the icon path, are on the same module.
            BLModuleInfo mModuleInfo = (BLModuleInfo) params[0];
            FamilyEditResult result = null;
            boolean doEditStbChannelFlag = false;
            int stbChannelFlagOld;
            if (mModuleInfo.getType() == 12) {
                try {
                    ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
                    ModuleRelationInfo info = dao.queryStbChannelModule(mModuleInfo.getModuleId());
                    if (info != null) {
                        BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                        BLModuleInfo moduleInfo = moduleInfoDao.queryForId(info.getModuleId());
                        if (moduleInfo != null) {
                            stbChannelFlagOld = moduleInfo.getFlag();
                            int stbChannelFlagNew = (int) params[1];
                            // A flag request is sent only when the toggled value differs from the
                            // stored one. For example, stored 0 with tag 2 differs, so
                            // updateTVAssist asks for flag 2.
                            doEditStbChannelFlag = stbChannelFlagOld !=
                                    stbChannelFlagNew;
                        }
                        if (moduleInfo != null && doEditStbChannelFlag) {
                            result = updateTVAssist(moduleInfo);
                            if (result != null && result.getError() == 0) {
                                BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                                // After the server accepts the change, the local flag is flipped
                                // the same way the request computed it, keeping database and cloud
                                // in step.
                                moduleInfo.setFlag(moduleInfo.getFlag() == 2 ? 0 : 2);
                                blModuleInfoDao.createOrUpdate(moduleInfo);
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // Before each later step the previous result is checked: an error is returned at once,
            // so onPostExecute saves nothing. A success copies its version so the next request
            // carries the current family version.
            if (mIconPath != null && !mIconPath.equals(mModuleInfo.getIconPath())) {
                if (result != null) {
                    if (result.getError() != 0) {
                        return result;
                    } else if (result.getVersion() != null) {
                        mBlFamilyInfo.setVersion(result.getVersion());
                    }
                }
                // The new path is set on the module before the cloud icon update, which reads it
                // from the module object.
                mModuleInfo.setIconPath(mIconPath);
                result = PicHttpMethod.updateModuleInfoCloud(RMModuleMoreActivity.this, mBlFamilyInfo, mModuleInfo, false);
            }
            // TC modules always send the full module update, since checkContentNotChange never
            // reports them as unchanged and their line names may differ.
            if (BLModuleType.isRmTCModule(mModuleInfo.getType())) {
                if (result != null) {
                    if (result.getError() != 0) {
                        return result;
                    } else if (result.getVersion() != null) {
                        mBlFamilyInfo.setVersion(result.getVersion());
                    }
                }
                result = updateTcModuleInfo(name);
            }
            // The captured name is compared with the module's stored name, which is still the old
            // one at this point because names are written only in onPostExecute.
            if (!name.equals(mModuleInfo.getName())) {
                if (result != null) {
                    if (result.getError() != 0) {
                        return result;
                    } else if (result.getVersion() != null) {
                        mBlFamilyInfo.setVersion(result.getVersion());
                    }
                }
                result = moduleNameEdit(name);
            }
            if (!mSelectRoom.getRoomId().equals(mModuleInfo.getRoomId())) {
                if (result != null) {
                    if (result.getError() != 0) {
                        return result;
                    } else if (result.getVersion() != null) {
                        mBlFamilyInfo.setVersion(result.getVersion());
                    }
                }
                // On a successful room move, types 12 and 14 also move their linked module so both
                // end up in the selected room.
                result = moduleRoomEdit(mModuleInfo);
                if (result != null && result.getError() == 0) {
                    mBlFamilyInfo.setVersion(result.getVersion());
                    if (mModuleInfo.getType() == 12 || mModuleInfo.getType() == 14) {
                        removeStbModule();
                    }
                }
            }

            // Returns the last step's result. If no step ran it is null, so onPostExecute only
            // closes the dialog and the screen stays open.
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only a result with error 0 reaches the local write; any other outcome leaves the
            // module row, family version and screen unchanged.
            if (result != null && result.getError() == 0) {
                try {
                    // Sets the shared refresh flag so other screens know room contents changed.
                    BLSettings.MEED_REFRESH_ROOM = true;
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                    // The module is updated from the current view values and the selected room,
                    // then saved, so the local row matches what the cloud accepted.
                    mModuleInfo.setName(mNameView.getTextString());
                    mModuleInfo.setRoomId(mSelectRoom.getRoomId());
                    mModuleInfo.setDid(mModuleInfo.getDid());
                    if (mIconPath != null) {
                        mModuleInfo.setIconPath(mIconPath);
                    }
                    blModuleInfoDao.createOrUpdate(mModuleInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (result.getVersion() != null) {
                    mBlFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),
                            mBlFamilyInfo);
                }
                // The edited module and its room go back to the caller as the result before the
                // screen closes.
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODULE",mModuleInfo);
                intent.putExtra("INTENT_ROOM",mSelectRoom);
                setResult(RESULT_OK,intent);
                back();
            } else if (result != null && result.getError() != 0) {
            }
        }

        /**
         * Same flag request as EditStbChannelTask, run inline on this task's thread so it can be
         * chained with the other edits. The new flag is 0 when the current one is 2, otherwise 2.
         */
        private FamilyEditResult updateTVAssist(BLModuleInfo moduleInfo) {
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMModuleMoreActivity.this);
            FamilyEditResult result = null;
            if (timestampResult != null && timestampResult.getError() == 0) {
                UpdateModuleflagParam moduleflagParam = new UpdateModuleflagParam();
                moduleflagParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleflagParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                moduleflagParam.setVersion(mBlFamilyInfo.getVersion());
                moduleflagParam.setModuleid(moduleInfo.getModuleId());
                moduleflagParam.setNewflag(moduleInfo.getFlag() == 2 ? 0 : 2);
                String json = JSON.toJSONString(moduleflagParam);
                byte[] loginBytes = BLEncryptUtils
                        .aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(), BLEncryptUtils
                        .MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp() +
                                AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(
                        RMModuleMoreActivity.this);
                result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE_FLAG(),
                        mBlFamilyInfo.getFamilyId(), baseHeadParam, loginBytes, FamilyEditResult.class);
            }
            return result;
        }

        /**
         * Finds the module linked to this one and moves it to the selected room. For type 12 the
         * relation found by queryStbChannelModule gives the linked module id; for type 14 the
         * relation row keyed by this module's id gives it through its relation id.
         */
        private void removeStbModule() {
            try {
                ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
                String moduleId = null;
                if (mModuleInfo.getType() == 12) {
                    ModuleRelationInfo relationInfo = dao.queryStbChannelModule(mModuleInfo.getModuleId());
                    if (relationInfo != null) {
                        moduleId = relationInfo.getModuleId();
                    }
                } else if (mModuleInfo.getType() == 14) {
                    ModuleRelationInfo relationInfo = dao.queryForId(mModuleInfo.getModuleId());
                    if (relationInfo != null) {
                        moduleId = relationInfo.getRelationId();
                    }
                }
                if (!TextUtils.isEmpty(moduleId)) {
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                    BLModuleInfo moduleInfo = moduleInfoDao.queryForId(moduleId);
                    if (moduleInfo != null) {
                        // The linked module's move result is applied to the family version and
                        // saved, but it does not replace the task's own result.
                        FamilyEditResult result = moduleRoomEdit(moduleInfo);
                        if (result != null && result.getError() == 0) {
                            mBlFamilyInfo.setVersion(result.getVersion());
                            mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                            try {
                                BLSettings.MEED_REFRESH_ROOM = true;
                                BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                                // The linked module takes the selected room and this module's
                                // device id before being saved locally.
                                moduleInfo.setRoomId(mSelectRoom.getRoomId());
                                moduleInfo.setDid(mModuleInfo.getDid());
                                if (mIconPath != null) {
                                    mModuleInfo.setIconPath(mIconPath);
                                }
                                blModuleInfoDao.createOrUpdate(moduleInfo);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends only the new name for this module. Unlike updateTcModuleInfo, the key string is
         * first converted with parseStringToByte before encrypting the JSON body. It returns null
         * without a valid timestamp result.
         */
        private FamilyEditResult moduleNameEdit(String name) {
            FamilyEditResult result;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMModuleMoreActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                ModuleNameEditParam nameEditParam = new ModuleNameEditParam();
                nameEditParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                nameEditParam.setModuleid(mModuleInfo.getModuleId());
                nameEditParam.setNewname(name);
                nameEditParam.setUserid(AppContents.getUserInfo().getUserId());
                nameEditParam.setVersion(mBlFamilyInfo.getVersion());
                String json = JSON.toJSONString(nameEditParam);
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(),
                        BLEncryptUtils
                                .MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult
                                        .getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                byte[] bodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils
                        .parseStringToByte(timestampResult.getKey()), json);
                FamilyHttpPostAccesser postAccessor = new FamilyHttpPostAccesser(
                        RMModuleMoreActivity.this);
                result = postAccessor.execute(BLApiUrls.Family.MODULE_NAME_EDIT(),
                        mBlFamilyInfo.getFamilyId(), baseHeadParam, bodyBytes, FamilyEditResult.class);
            } else {
                result = null;
            }
            return result;
        }

        /**
         * Takes the module as an argument so it serves both this module and its linked module in
         * removeStbModule. Each module is moved to the selected room with its own device id.
         */
        private FamilyEditResult moduleRoomEdit(BLModuleInfo moduleInfo) {
            FamilyEditResult result;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMModuleMoreActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                ModuleRelationEditParam moduleRelationEditParam = new ModuleRelationEditParam();
                moduleRelationEditParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                moduleRelationEditParam.setModuleid(moduleInfo.getModuleId());
                moduleRelationEditParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleRelationEditParam.setVersion(mBlFamilyInfo.getVersion());
                moduleRelationEditParam.setNewdid(moduleInfo.getDid());
                moduleRelationEditParam.setNewroom(mSelectRoom.getRoomId());
                String json = JSON.toJSONString(moduleRelationEditParam);
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(),
                        BLEncryptUtils
                                .MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult
                                        .getTimestamp() + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                byte[] bodyBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils
                        .parseStringToByte(timestampResult.getKey()), json);
                FamilyHttpPostAccesser postAccessor = new FamilyHttpPostAccesser(
                        RMModuleMoreActivity.this);
                result = postAccessor.execute(BLApiUrls.Family.MODULE_RELATION_EDIT(),
                        mBlFamilyInfo.getFamilyId(), baseHeadParam, bodyBytes, FamilyEditResult.class);
            } else {
                result = null;
            }
            return result;
        }
    }
}
