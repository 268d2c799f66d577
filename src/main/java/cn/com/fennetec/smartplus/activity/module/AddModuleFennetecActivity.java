/*
 * Adds one device to the current family as a module. It takes the product info and device from the
 * launching intent and registers the device with the BroadLink SDK controller. The user picks a
 * room from the family's rooms stored locally, and picks a shade type on RollerBlindSetActivity,
 * which sends back a name, a type and an icon. On save, BLModulePresenter creates the module
 * through callbacks that read this screen's state, mainly mChooseRoom, mIconPath and mDeviceInfo.
 * On success a sync task starts and the home page opens on the chosen room.
 */
package cn.com.fennetec.smartplus.activity.module;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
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
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AddModuleFennetecActivity extends TitleActivity {

    private ListView mRoomGirdView;
    
    private BLFamilyInfo mBlFamilyInfo;
    
    private RoomSelectAdapter mMyRoomAdapter;
    private ImageView mIconImage;
    private TextView mIconText;
    private RelativeLayout mIconLayout;
    
    /**
     * Request code for RollerBlindSetActivity; onActivityResult handles both of its result kinds
     * under this code.
     */
    private static final int EDIT_ICON = 4;

    /**
     * The same list instance is handed to RoomSelectAdapter, so clear/addAll in
     * queryFamilyRoomData change the adapter's data directly.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();// 模块所在房间列
    
    /**
     * Room id sent back by the setting screen; queryFamilyRoomData uses it once to preselect that
     * room and then clears it.
     */
    private String mNewCreatRoomId; // 创建新房间 id
    
    private ProductInfoResult.ProductDninfo mProductinfo;
    
    /**
     * Holds either an icon URL built from the product shortcut icon or a drawable resource name
     * set by showImage; saveModule sends whichever is current.
     */
    private String mIconPath;
    
    /** 当前所选房间 **/
    private BLRoomInfo mChooseRoom = null;
    
    private BLImageLoaderUtils mBlImageLoaderUtils;
    private LinearLayout mIconContent;
    private View mGuidViewTarget;
    
    private BLModuleInfo blModuleInfo;
    private BLDNADevice mDeviceInfo;
    
    private BLModulePresenter mBLModulePresenter;
    
    /**
     * Stays 0 until the setting screen returns a type, and 0 blocks saving.
     */
    private int mSelectType;
    
    private BLStdControlResult blStdControlResult;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_module_fennetec);
        setBackWhiteVisible();
        mProductinfo = (ProductInfoResult.ProductDninfo)getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        Log.e("shmshmshm", "mDeviceInfo did = " + (mDeviceInfo != null ? mDeviceInfo.getDid() : null));

        // The family comes from a static field on HomePageActivity, not from the intent.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBLModulePresenter = new BLModulePresenter(AddModuleFennetecActivity.this,mBlFamilyInfo,getHelper());
        
        // This registration runs on the app's shared executor, off the UI thread.
        EControlApplication.FULL_TASK_EXECUTOR.execute(new Runnable() {
            
            @Override
            public void run() {
                BLLet.Controller.addDevice(mDeviceInfo);
            }
        });
        if(mProductinfo != null){
            mIconPath = BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon());
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        mGuidViewTarget = null;
        findView();
        setListener();
        init();
    }

    private void findView() {
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);
        mIconLayout = (RelativeLayout) findViewById(R.id.fennetec_edit_rl);
        mIconImage = (ImageView) findViewById(R.id.fennetec_icon_iv);
        mIconImage.setImageResource(R.drawable.rollingblinds);
        mIconText = (TextView) findViewById(R.id.fennetec_icon_tv);
        mIconContent = (LinearLayout)findViewById(R.id.module_icon);
    }
    
    private void setListener() {
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows one extra row after the rooms, and that row opens room
                // creation. With 3 rooms, positions 0–2 select a room and position 3 opens
                // CloudRoomListActivity. onResume reloads the room list on return, so a room made
                // there shows up.
                if (position == mMyRoomList.size()) {// 新建房间
                    Intent intent = new Intent();
                    intent.setClass(AddModuleFennetecActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivityForResult(intent, 5);
                } else {// 选中已有房间
                    mChooseRoom = mMyRoomList.get(position);
                    // Uses the adapter's overload that takes the chosen room id, so the list
                    // redraws around the new selection.
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            }
        });
        
        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // A shade type must be chosen before saving. The name and room checks happen
                // later, in saveModule.
                if(mSelectType == 0){
                    Toast.makeText(getApplicationContext(), R.string.please_select_the_shade_type, Toast.LENGTH_SHORT).show();
                }else{
                    saveModule();
                }
            }
        });
        mIconLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A fresh BLModuleInfo is built on each tap and carries only the product name and
                // device did. The current type and pid go along as extras.
                blModuleInfo = new BLModuleInfo();
                blModuleInfo.setName(mProductinfo.getName());
                blModuleInfo.setDid(mDeviceInfo.getDid());
                Intent intent = new Intent(AddModuleFennetecActivity.this,RollerBlindSetActivity.class);
                intent.putExtra("INTENT_DEVICE_TYPE", mSelectType);
                intent.putExtra("INTENT_MODEL", blModuleInfo);
                intent.putExtra("INTENT_PID", mDeviceInfo.getPid());
                startActivityForResult(intent, EDIT_ICON);
            }
        });

        mRoomGirdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // mGuidViewTarget is null only until the first layout change, so the guide is
                // requested once, anchored on the first visible row.
                if (mGuidViewTarget == null) {
                    mGuidViewTarget = mRoomGirdView.getChildAt(mRoomGirdView.getFirstVisiblePosition());
                    showGuideView("GUIDE_CONFIG_COMMON", mGuidViewTarget, true, 0, getResources().getString(R.string.str_config_common_guid), 0, new FloatGuideView.OnFloatViewClickListener() {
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
    
    private void saveModule() {
        String name = mIconText.getText().toString();
        if (!check(name)) {
            return;
        }
        // The presenter pulls what it needs through this callback object: the room from
        // selectRoom, the device from deviceInfo, and the module content entries from
        // moduleContet. The icon falls back to the product shortcut icon URL when mIconPath is
        // null.
        mBLModulePresenter.createModule(name, mIconPath != null ? mIconPath : BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()),3, 1, null,new BLModuleModel.CreateModuleInterfacer() {
            
            @Override
            public void updateFamilyInfo() {
                refreshFamilyInfo();
            }
            
            @Override
            public BLRoomInfo selectRoom() {
                return mChooseRoom;
            }
            @Override
            public void moduleContet(List<ModuleInfo.ModuleContent> moduleContents) {
                // When the device has a parent did, the parent goes in did and the device's own
                // did goes in sdid. Example: pDid "P", did "D" gives did P, sdid D. With an empty
                // pDid it gives did D, sdid null.
                String did = TextUtils.isEmpty(mDeviceInfo.getpDid()) ? mDeviceInfo.getDid() : mDeviceInfo.getpDid();
                String sdid = TextUtils.isEmpty(mDeviceInfo.getpDid()) ? null : mDeviceInfo.getDid();
                
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(did);
                moduleContent.setSdid(sdid);
                moduleContents.add(moduleContent);
            }

            @Override
            public BLDNADevice deviceInfo() {
                // May create a virtual device if none came with the intent (see getDeviceInfo).
                return getDeviceInfo();
            }

            @Override
            public void createSuccess(BLModuleInfo moduleInfo) {
                // 保存成功同步数据
                CtrlCentreModuleUpdateTask ctrlCentreModuleUpdateTask = new CtrlCentreModuleUpdateTask(AddModuleFennetecActivity.this, getHelper());
                // The sync runs on the shared executor while the home page opens with the chosen
                // room. back() then closes this screen so it is not left on the stack.
                ctrlCentreModuleUpdateTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.setClass(AddModuleFennetecActivity.this, HomePageActivity.class);
                startActivity(intent);
                back();
            }
        });

    }
    
    /**
     * Creates a virtual device only when no device exists yet, using the product name, the chosen
     * room and the product pid. If creation returns null, mDeviceInfo stays null and null is
     * returned.
     */
    private BLDNADevice getDeviceInfo() {
        if (mDeviceInfo == null) {
            BLVirtualDevPresenter virtualDevPresenter = new BLVirtualDevPresenter(
                 AddModuleFennetecActivity.this);
            BLDNADevice newDNADevice =  virtualDevPresenter.create(
                   mProductinfo.getName(),
                    mChooseRoom.getRoomId(),
                    mProductinfo.getPid());

            if(newDNADevice != null){
                mDeviceInfo = newDNADevice;
            }
        }
        return mDeviceInfo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK carries an icon path in "INTENT_PHONE". If it is missing, the icon reverts to
        // the product shortcut icon URL and the image view keeps its current picture.
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            mIconPath = data.getStringExtra("INTENT_PHONE");
            if (mIconPath != null) {
                mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
            } else {
                mIconPath = BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon());
            }
        }
        // Custom result code 5 carries the chosen name, shade type and room id. Because it differs
        // from RESULT_OK, only one of the two branches runs per result.
        if (resultCode == 5 && requestCode == EDIT_ICON){
            mIconText.setText(data.getStringExtra("INTENT_NAME"));
            mSelectType = data.getIntExtra("INTENT_ICON", 0);
            // This can overwrite mIconPath with a drawable name, replacing any URL set earlier.
            showImage(mSelectType);
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The name is checked before the room, so only the first failing check shows its toast.
     */
    private boolean check(String roomName) {
        boolean result = false;
        if (TextUtils.isEmpty(roomName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if (mChooseRoom == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
        } else {
            result = true;
        }
        return result;
    }
    private void init() {
        setTitle(mProductinfo.getName());
        mIconText.setText(mProductinfo.getName());

        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo room) {
                Intent intent = new Intent();
                intent.setClass(AddModuleFennetecActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", room);
                startActivity(intent);
            }
        });
        mRoomGirdView.setAdapter(mMyRoomAdapter);
        BLLet.Controller.addDevice(mDeviceInfo);
        // The device script is downloaded only when no file exists at the SDK's script path for
        // this pid.
        File file = new File(BLLet.Controller.queryScriptPath(mDeviceInfo.getPid()));
        Log.e("shmshmshm", "file = " + file.getAbsolutePath());
        if (!file.exists()) {
            BLLet.Controller.downloadScript(mDeviceInfo.getPid());
        }
    }
    
    /**
     * Picks one of three raw properties files by the device pid. Each file holds parallel
     * comma-separated lists under "type" and "iconId". The index where the type matches gives the
     * drawable name. Example: type=1,2,3 and iconId=a,b,c with mSelectType 2 match index 1 and
     * show drawable b.
     */
    private void showImage(int mSelectType) {
        Properties properties =new Properties();
        try {
          InputStream is;
            if(mDeviceInfo.getPid().equals("000000000000000000000000684f0000")){
                is = new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_switch_info));
            }else if(mDeviceInfo.getPid().equals("0000000000000000000000006c4f0000")){
                is = new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_info));
            }else{
                is = new BufferedInputStream(getResources().openRawResource(R.raw.fennetec_control_info));
            }
            
            properties.load(is);
            is.close();
            String[] iconIds = properties.getProperty("iconId").split(",");
            String[] typeIds = properties.getProperty("type").split( ",");
            // There is no break, so the last matching index wins. With no match, the image and
            // mIconPath stay unchanged.
            for(int i=0;i<typeIds.length;i++){
                if(typeIds[i].equals(mSelectType+"")){
                    mIconImage.setImageResource(getResources().getIdentifier(iconIds[i],"drawable", getPackageName()));
                    mIconPath = iconIds[i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rooms are reloaded every time the screen returns to the foreground, which picks up rooms
        // created or renamed on other screens.
        queryFamilyRoomData();
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom != null ? mChooseRoom.getRoomId() : null);
    }
    
    private void queryFamilyRoomData() {
        if (mBlFamilyInfo != null) {
            try {
                //当前选中家庭里的所有房间
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                // Clearing before addAll keeps rooms from being duplicated across repeated
                // resumes.
                mMyRoomList.clear();
                mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                // The id is cleared after one pass, so the room sent back by the setting screen is
                // selected only on the first reload.
                if (!TextUtils.isEmpty(mNewCreatRoomId)) {
                    for (BLRoomInfo roomInfo : mMyRoomList) {
                        if (roomInfo.getRoomId().equals(mNewCreatRoomId)) {
                            mChooseRoom = roomInfo;
                        }
                    }
                    mNewCreatRoomId = null;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * After a reload the list holds new room objects, so the selection is looked up again by room
     * id. If that room no longer exists, the selection becomes null and check() will ask for a
     * room again.
     */
    private void refreshFamilyInfo() {
        queryFamilyRoomData();
        if(mChooseRoom != null){
            String roomId = mChooseRoom.getRoomId();
            mChooseRoom = null;
            for (BLRoomInfo roomInfo : mMyRoomList) {
                if (roomInfo.getRoomId().equals(roomId)) {
                    mChooseRoom = roomInfo;
                    break;
                }
            }
        }
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom != null ? mChooseRoom.getRoomId() : null);
    }
}
