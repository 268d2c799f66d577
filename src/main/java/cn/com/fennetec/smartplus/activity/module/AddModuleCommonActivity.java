/*
 * Collects a name, a room of the current family and an icon for a product, then creates a module
 * through BLModulePresenter. Product info and an optional device arrive in the intent, while the
 * family is read from HomePageActivity. Rooms are reloaded from the database on every resume, and
 * a room made in CloudRoomListActivity becomes the selection. Saving validates the input, then
 * answers the presenter's callbacks with the room, the device (making a virtual one if none was
 * passed) and module content. On success it starts a control-centre update task and returns to the
 * home page.
 */
package cn.com.fennetec.smartplus.activity.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.CtrlCentreModuleUpdateTask;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.model.BLModuleModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLModulePresenter;
import cn.com.fennetec.smartplus.mvp.presenter.BLVirtualDevPresenter;
import cn.com.fennetec.smartplus.view.FloatGuideView;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 添加未配置模组
 */
public class AddModuleCommonActivity extends TitleActivity {
    /**
     * Request code for the image-library picker; the room-creation screen uses the literal 5
     * instead.
     */
    private final static int EDIT_ICON = 4;

    private InputTextView mModuleNameView;
    private ListView mRoomGirdView;
    /**
     * Handed to the adapter at construction and refilled in place by clear and addAll rather than
     * replaced, so the adapter and this activity share one list.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
    private RoomSelectAdapter mMyRoomAdapter;
    /**
     * Room id returned by CloudRoomListActivity, held until the next queryFamilyRoomData turns it
     * into the selection and clears it.
     */
    private String mNewCreatRoomId;

    private ProductInfoResult.ProductDninfo mProductinfo;
    /**
     * Null when the intent carried no device; getDeviceInfo then fills it with a virtual device
     * during saving.
     */
    private BLDNADevice mDeviceInfo;
    private BLModulePresenter mBLModulePresenter;
    private BLFamilyInfo mBlFamilyInfo;

    private RelativeLayout mIconLayout;
    private ImageView mIconImage;
    private TextView mIconText;
    private LinearLayout mIconContent;
    /**
     * Icon URL sent to createModule; starts as the product's shortcut-icon URL and is replaced by
     * the picker's result.
     */
    private String mIconPath;

    private BLImageLoaderUtils mBlImageLoaderUtils;
    /**
     * Selected room; stays null until the user taps a room or the queried list is non-empty.
     */
    private BLRoomInfo mChooseRoom = null;
    private View.OnClickListener mIconListener;

    /**
     * Anchor row for the guide overlay; while null the layout listener still has to show the
     * guide.
     */
    private View mGuidViewTarget;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.module_common_add_layout);
        this.setBackWhiteVisible();

        // onCreate dereferences mProductinfo a few lines below, so the intent must carry
        // INTENT_MODEL.
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        // The family is taken from a static field of HomePageActivity, not from the intent, and is
        // shared by the presenter, the adapter and the room queries.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;

        mBLModulePresenter = new BLModulePresenter(this, mBlFamilyInfo, getHelper());

        mIconPath = BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon());
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        mGuidViewTarget = null;
        findView();
        setListener();
        this.init();
    }

    private void findView() {
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);

        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        mIconText = (TextView) findViewById(R.id.module_icon_content_str);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
    }

    private void setListener() {
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position one past the last room, for example 3 when three rooms are listed,
                // opens room creation instead of selecting a room.
                if (position == mMyRoomList.size()) {
                    final Intent intent = new Intent();
                    intent.setClass(AddModuleCommonActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    // Uses request code 5; onActivityResult keeps the returned room id so the next
                    // resume can select it.
                    startActivityForResult(intent, 5);
                } else {
                    mChooseRoom = mMyRoomList.get(position);
                    // Passes the chosen room id so the adapter can mark that row.
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            }
        });

        this.setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(final View v) {
                saveModule();
            }
        });

        mIconListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(1);
                // The picker gets the device's did, or null when no device was passed.
                updateTypeBean.setId(mDeviceInfo != null ? mDeviceInfo.getDid() : null);
                updateTypeBean.setIdType(String.valueOf(-1));

                final Intent intent = new Intent(AddModuleCommonActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        };

        mIconLayout.setOnClickListener(mIconListener);
        mIconImage.setOnClickListener(mIconListener);
        mIconText.setOnClickListener(mIconListener);
        mRoomGirdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft,
                    final int oldTop, final int oldRight, final int oldBottom) {
                // Layout changes fire repeatedly, so this guard shows the guide only once per
                // activity instance.
                if (mGuidViewTarget == null) {
                    mGuidViewTarget = mRoomGirdView.getChildAt(mRoomGirdView.getFirstVisiblePosition());

                    showGuideView("GUIDE_CONFIG_COMMON", mGuidViewTarget, true, 0,
                            AddModuleCommonActivity.this.getResources().getString(R.string.str_config_common_guid), 0,
                            new FloatGuideView.OnFloatViewClickListener() {

                                @Override
                                public void onFloatShadowClick() {

                                }

                                @Override
                                public void onClick() {

                                }
                            });
                }
            }
        });
    }

    /**
     * 保存
     */
    private void saveModule() {
        final String name = mModuleNameView.getTextString();
        if (check(name)) {
            // If mIconPath was cleared, the product's icon URL is computed again so the module
            // always gets an icon argument.
            mBLModulePresenter.createModule(name, mIconPath != null ? mIconPath : BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), 3,
                    1, null, new BLModuleModel.CreateModuleInterfacer() {
                        @Override
                        public void updateFamilyInfo() {
                            refreshFamilyInfo();
                        }

                        @Override
                        public BLRoomInfo selectRoom() {
                            return mChooseRoom;
                        }

                        @Override
                        public BLDNADevice deviceInfo() {
                            return getDeviceInfo();
                        }

                        @Override
                        public void moduleContet(final List<ModuleInfo.ModuleContent> content) {
                            // For a sub-device with a parent did, the parent did goes in did and
                            // the device's own did in sdid; for example pDid "P" and did "D" give
                            // did "P", sdid "D", while an empty pDid gives did "D" and no sdid.
                            final String pdid = TextUtils.isEmpty(mDeviceInfo.getpDid()) ? mDeviceInfo.getDid() : mDeviceInfo.getpDid();
                            final String sdid = TextUtils.isEmpty(mDeviceInfo.getpDid()) ? null : mDeviceInfo.getDid();
                            final ModuleInfo.ModuleContent cc = new ModuleInfo.ModuleContent();
                            cc.setDid(pdid);
                            cc.setSdid(sdid);
                            content.add(cc);
                        }

                        @Override
                        public void createSuccess(final BLModuleInfo moduleInfo) {
                            // Runs the control-centre update on the application's shared executor,
                            // then opens the home page on the chosen room and closes this screen.
                            new CtrlCentreModuleUpdateTask(AddModuleCommonActivity.this, getHelper())
                                    .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

                            final Intent intent = new Intent();
                            intent.putExtra("INTENT_ROOM", mChooseRoom);
                            intent.setClass(AddModuleCommonActivity.this, HomePageActivity.class);
                            startActivity(intent);
                            back();
                        }
                    });
        }
    }

    private BLDNADevice getDeviceInfo() {
        // A virtual device is created only when none was passed in; it needs mChooseRoom, which
        // check has already required before createModule runs. If creation returns null, null is
        // returned.
        if (mDeviceInfo == null) {
            final BLVirtualDevPresenter vdp = new BLVirtualDevPresenter(this);
            final BLDNADevice dev = vdp.create(mProductinfo.getName(), mChooseRoom.getRoomId(), mProductinfo.getPid());
            if (dev != null) {
                mDeviceInfo = dev;
            }
        }
        return mDeviceInfo;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == EDIT_ICON && resultCode == Activity.RESULT_OK) {
            // The picker returns its path under INTENT_PHONE; a null result falls back to the
            // product's icon URL and leaves the image view unchanged.
            mIconPath = data.getStringExtra("INTENT_PHONE");
            if (mIconPath != null) {
                mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
            } else {
                mIconPath = BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon());
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            // Only stores the id; onResume runs after this callback and its re-query applies the
            // selection.
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 检测模组名称是否填写、房间是否已选择
     */
    private boolean check(final String name) {
        // Returns false at the first missing input after showing a toast, so saving needs both a
        // non-empty name and a chosen room.
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            return false;
        }

        if (mChooseRoom == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
            return false;
        }
        return true;
    }

    private void init() {
        setTitle(mProductinfo.getName());

        // The name field is prefilled with the product name and later limited to 50 characters.
        mModuleNameView.getEditText().setText(mProductinfo.getName());

        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(final BLRoomInfo data) {
                final Intent intent = new Intent();
                intent.setClass(AddModuleCommonActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", data);
                startActivity(intent);
            }
        });

        mRoomGirdView.setAdapter(mMyRoomAdapter);
        mModuleNameView.setMaxLength(50);

        // Shows the product icon URL when one was derived, otherwise the bundled default module
        // icon.
        if (mIconPath != null) {
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
        } else {
            mIconImage.setImageResource(R.drawable.default_module_icon);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries on every resume so rooms created or renamed in other screens appear, then
        // refreshes the highlight for the current selection.
        queryFamilyRoomData();
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom != null ? mChooseRoom.getRoomId() : null);
    }

    /**
     * 查询家庭的房间信息.
     */
    private void queryFamilyRoomData() {
        // With no family the query is skipped and the list keeps its previous contents.
        if (mBlFamilyInfo != null)
            try {
                final FamilyRoomRelationDao froDao = new FamilyRoomRelationDao(getHelper());
                mMyRoomList.clear();
                mMyRoomList.addAll(froDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                if (!TextUtils.isEmpty(mNewCreatRoomId)) {
                    // No break, so if several rooms matched, the last match would become the
                    // selection.
                    for (final BLRoomInfo ri : mMyRoomList) {
                        if (ri.getRoomId().equals(mNewCreatRoomId)) {
                            mChooseRoom = ri;
                        }
                    }
                    // Cleared after one use so a later resume does not override the user's choice.
                    mNewCreatRoomId = null;
                }

                // Falls back to the first room only when nothing is chosen yet; an existing
                // selection is kept across resumes.
                if (mChooseRoom == null && !mMyRoomList.isEmpty()) {
                    mChooseRoom = mMyRoomList.get(0);
                }

            } catch (final SQLException e) {
                // A database error is only logged; the list may be left cleared, and the selection
                // is left as it was.
                e.printStackTrace();
            }
    }

    /**
     * Called back by the presenter after it updates family data; reloads the rooms, then rebinds
     * the selection to the fresh object with the same id, so a choice of room "r2" points at the
     * new "r2" entry, or becomes null if that room is gone.
     */
    private void refreshFamilyInfo() {
        queryFamilyRoomData();
        if (mChooseRoom != null) {
            final String cacheId = mChooseRoom.getRoomId();
            mChooseRoom = null;
            for (final BLRoomInfo ri : mMyRoomList) {
                if (ri.getRoomId().equals(cacheId)) {
                    mChooseRoom = ri;
                    break;
                }
            }

        }

        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom != null ? mChooseRoom.getRoomId() : null);
    }
}
