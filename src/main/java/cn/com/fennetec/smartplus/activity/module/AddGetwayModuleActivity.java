/*
 * Runs the last step of adding a gateway device: the user names the gateway, may pick an icon and
 * must choose a room, and saving creates one module for the gateway and one for each of its
 * sub-devices. onCreate reads the product details and the gateway device from the intent and takes
 * the family from a static field of HomePageActivity. The room list is kept in a single list that
 * the adapter also displays, and it is reloaded on every resume. On save, a callback passed to
 * BLModulePresenter first queries the gateway's sub-devices, then builds the module requests from
 * the list that query stored, and finally opens the home page with the chosen room.
 */
package cn.com.fennetec.smartplus.activity.module;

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

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleInfo;
import cn.com.fennetec.smartplus.http.data.DeviceInfoParam;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.model.BLModuleModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLModulePresenter;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;
import cn.com.fennetec.smartplus.view.FloatGuideView;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 网关子设备配网结束后进入的该页面
 */
public class AddGetwayModuleActivity extends TitleActivity {

    /**
     * Request code for the image library, matched again in onActivityResult.
     */
    private static final int EDIT_ICON = 4;

    private InputTextView mModuleNameView;

    private ListView mRoomGirdView;

    private RelativeLayout mIconLayout;
    
    private LinearLayout mIconContent;

    private ImageView mIconImage;

    private TextView mIconText;

    private RoomSelectAdapter mMyRoomAdapter;

    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place and
     * never replaced.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();

    /**
     * Room the user selected; null until a row is tapped, and reset to null on resume if that room
     * no longer exists.
     */
    private BLRoomInfo mChooseRoom;
    
    /**
     * Product details of the gateway; they supply the title, the default name and the fallback
     * icon.
     */
    private ProductInfoResult.ProductDninfo mProductinfo;
    
    /**
     * Row the one-time guide is anchored to; staying non-null stops the guide from being shown
     * again.
     */
    private View mGuidViewTarget;
    
    private View.OnClickListener mIconListener;
    
    /**
     * The gateway that was just configured; every sub-device query and the gateway's own module
     * use it.
     */
    private BLDNADevice mDeviceInfo;
    
    /**
     * Icon picked in the image library; while null, the product's shortcut icon is used instead.
     */
    private String mIconPath;

    private BLFamilyInfo mBlFamilyInfo;
    
    private BLModulePresenter mBLModulePresenter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_common_add_layout);
        setBackWhiteVisible();
        mChooseRoom = null;
        mProductinfo = (ProductInfoResult.ProductDninfo)getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        // Static state shared with the home page, so whichever family is current there is the one
        // modules are added to.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBLModulePresenter = new BLModulePresenter(this, mBlFamilyInfo, getHelper());
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        mIconPath = null;
        mGuidViewTarget = null;
        findView();
        setListener();
        init();
        initModuleIconView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The room list is reloaded on every resume, because it may have changed while another
        // screen was open; the selection is kept if its room still exists.
        refreshFamilyInfo();
    }

    /**
     * If there is no family the list is left as it is; if the query throws, the list has already
     * been cleared and stays empty.
     */
    private void queryFamilyRoomData(){
        if (null != mBlFamilyInfo) {
            try {
                FamilyRoomRelationDao relationDao = new FamilyRoomRelationDao(getHelper());
                mMyRoomList.clear();
                mMyRoomList.addAll(relationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reloads the rooms and then looks up the selected room again by id, so that the selection
     * points at the freshly loaded object. If no room with that id is left, nothing is selected
     * and the adapter highlights no row.
     */
    private void refreshFamilyInfo(){
        queryFamilyRoomData();
        
        if (mChooseRoom != null) {
        	String cacheId = mChooseRoom.getRoomId();
        	mChooseRoom = null;
        	Iterator<BLRoomInfo> iterator = mMyRoomList.iterator();
        	while(iterator.hasNext()){
        		BLRoomInfo blRoomInfo = iterator.next();
        		if (blRoomInfo.getRoomId().equals(cacheId)) {
					mChooseRoom = blRoomInfo;
					break;
				}
        	}
        }
        
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom != null ? mChooseRoom.getRoomId() : null);
    }
    
    private void findView() {
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        mIconText = (TextView) findViewById(R.id.module_icon_content_str);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconContent.setVisibility(View.GONE);
    }

    private void setListener() {
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the room count is the row after the last room; it opens the
                // cloud room list for this family instead of selecting anything.
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(AddGetwayModuleActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivity(intent);
                } else {
                    mChooseRoom = mMyRoomList.get(position);
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                saveModule();
            }
        });
        
        mIconListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                // The command value, the gateway did as id and the id type "-1" are passed to the
                // image library unchanged; the picked image comes back through onActivityResult.
                updateTypeBean.setUpdateCmd(1);
                updateTypeBean.setId(mDeviceInfo != null ? mDeviceInfo.getDid() : null);
                String tempType = String.valueOf(-1);
                updateTypeBean.setIdType(tempType);
                Intent intent = new Intent(AddGetwayModuleActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        };
        mIconLayout.setOnClickListener(mIconListener);
        mIconImage.setOnClickListener(mIconListener);
        mIconText.setOnClickListener(mIconListener);
        // The guide can only be anchored once the list has laid out its rows, so it is attempted
        // on each layout change until a target row is found.
        mRoomGirdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                if (mGuidViewTarget == null) {
                    // getChildAt returns null when no row exists at that index, which leaves the
                    // target null so the attempt is repeated on the next layout.
                    mGuidViewTarget = mRoomGirdView.getChildAt(
                            mRoomGirdView.getFirstVisiblePosition());
                    showGuideView("GUIDE_CONFIG_COMMON", mGuidViewTarget,
                            true, 0, getResources().getString(R.string.str_config_common_guid),
                            0, new FloatGuideView.OnFloatViewClickListener() {
                        @Override
                        public void onClick() {
                        }
                        @Override
                        public void onFloatShadowClick() { }
                    });
                }
            }
        });
    }
    
    private void saveModule(){
        
        // The name is read once here and validated; the gateway module later reads the field again
        // when the requests are built.
        final String name = mModuleNameView.getTextString();
        
        if (check(name)) {
            
            mBLModulePresenter.createModuleList(
            		new BLModuleModel.CreateModuleListInterfacer() {
				

				// Filled by deviceList and read later by getCreateModuleList, so deviceList has to
				// be called first or the module list cannot be built.
				List<BLDNADevice> subDevList;
				
            	List<BLDNADevice> allDevList = new ArrayList<BLDNADevice>();
				
				@Override
				public List<BLDNADevice> deviceList() {
					subDevList = querySubDevList();
					
					// When the sub-device query fails, an empty list is returned without the
					// gateway. On success the gateway comes first, followed by its sub-devices.
					if (subDevList != null) {
						allDevList.add(mDeviceInfo);
						allDevList.addAll(subDevList);
					}
					return allDevList;
				}

				@Override
				public List<CreateModuleInfo> getCreateModuleList() {
					return AddGetwayModuleActivity.this.getModuleList(subDevList);
				}

				@Override
				public void updateFamilyInfo() {
					refreshFamilyInfo();
				}

				@Override
				public void createSuccess(BLModuleInfo moduleInfo) {
					
					Intent intent = new Intent();
					intent.putExtra("INTENT_ROOM", mChooseRoom);
	        		intent.setClass(AddGetwayModuleActivity.this, HomePageActivity.class);
	                AddGetwayModuleActivity.this.startActivity(intent);
	                AddGetwayModuleActivity.this.back();
				}
			});
        }
    }
    
    /**
     * Returns null, after showing a toast, if the sub-device query failed or if the product lookup
     * fails for any sub-device, so a single failed lookup drops the whole batch. With no
     * sub-devices the map stays empty and only the gateway's module is built.
     */
    private List<CreateModuleInfo> getModuleList(List<BLDNADevice> subDevList){
    	List<CreateModuleInfo> list = null;
    	
    	HashMap<String, ProductInfoResult.ProductDninfo> productMap = new HashMap<String, ProductInfoResult.ProductDninfo>();
    	
		if (subDevList == null) {
			showErrorMsg(getString(R.string.str_query_getway_subdev_list_err));
			return list;
		}
		
		if (subDevList != null && !subDevList.isEmpty()) {
			ProductAddPresenter productAddPresenter = ProductAddPresenter.getInstance(mApplication);
            for(BLDNADevice dev: subDevList){
            	ProductInfoResult result = productAddPresenter.queryProducInfo(dev.getPid());
            	if (result != null && result.isSuccess() && result.getProductinfo() != null) {
					productMap.put(dev.getPid(), result.getProductinfo());
				}else {
					showErrorMsg(getString(R.string.str_error_get_product_info));
					return list;
				}
            }
		}
        
		list = createModuleList(productMap, subDevList);
		
    	return list;
    }
    
    /**
     * Builds one request per sub-device and then appends the gateway's request last; for example,
     * a gateway with two sub-devices gives three requests: sub-device 1, sub-device 2, then the
     * gateway. Sub-devices keep their device names and use the product's shortcut icon, while the
     * gateway uses the typed name and the picked icon if there is one.
     */
    private List<CreateModuleInfo> createModuleList(HashMap<String, ProductInfoResult.ProductDninfo> productMap, List<BLDNADevice> subDevList){
    	List<CreateModuleInfo> modulelist = new ArrayList<CreateModuleInfo>();
    	CreateModuleInfo createModuleInfo = null;
    	ProductInfoResult.ProductDninfo product;
    	BLRoomInfo roomInfo = null;
    	for(BLDNADevice deviceInfo: subDevList){
    		
    		// A sub-device goes into the first room whose type matches its room type, otherwise
    		// into the selected room.
    		roomInfo = queryRoomInfo(deviceInfo.getRoomtype());
    		if (roomInfo == null) {
				roomInfo = mChooseRoom;
			}
    		
    		// getModuleList only calls this after every sub-device pid was put in the map, so this
    		// lookup finds a product.
    		product = productMap.get(deviceInfo.getPid());
    		createModuleInfo = createModule(deviceInfo, deviceInfo.getName(), BLCommonUtils.dnaKitIconUrl(product.getShortcuticon()), roomInfo.getRoomId());
    		modulelist.add(createModuleInfo);
    	}
    	
    	createModuleInfo = createModule(mDeviceInfo, mModuleNameView.getTextString(), mIconPath != null ? mIconPath : BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), mChooseRoom.getRoomId());
    	modulelist.add(createModuleInfo);
    	return modulelist;
    }
    
    /**
     * Posts the toast to the UI thread, so the module-building steps can call this from a worker
     * thread.
     */
    private void showErrorMsg(final String msg){
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				BLCommonUtils.toastShow(AddGetwayModuleActivity.this, msg);
			}
		});
    }
    
    /**
     * A device with a parent did is a sub-device: the parent becomes the did and its own did
     * becomes the sdid. For example, did "B" with parent "A" gives did A and sdid B. A device
     * without a parent gives did B and sdid null.
     */
    private CreateModuleInfo createModule(BLDNADevice deviceInfo, String name, String icon, String roomId){
    	
    	String pdid = TextUtils.isEmpty(deviceInfo.getpDid()) ? deviceInfo.getDid() : deviceInfo.getpDid();
    	
    	String sdid = TextUtils.isEmpty(deviceInfo.getpDid()) ? null : deviceInfo.getDid();

    	ModuleInfo moduleInfo = new ModuleInfo();
    	moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
    	moduleInfo.setModuletype(3);
    	moduleInfo.setFollowdev(1);
    	moduleInfo.setIcon(icon);
    	moduleInfo.setName(name);
    	moduleInfo.setRoomid(roomId);
    	
    	ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
    	moduleContent.setDid(pdid);
    	moduleContent.setSdid(sdid);
    	moduleInfo.getModuledev().add(moduleContent);
    	
    	DeviceInfoParam deviceInfoParam = new DeviceInfoParam();
    	deviceInfoParam.setFamilyid(mBlFamilyInfo.getFamilyId());
    	deviceInfoParam.setRoomid(roomId);
    	deviceInfoParam.setDid(pdid);
    	deviceInfoParam.setSdid(sdid);
    	deviceInfoParam.setMac(deviceInfo.getMac());
    	deviceInfoParam.setAeskey(deviceInfo.getKey());
    	deviceInfoParam.setDevtype(deviceInfo.getType());
    	deviceInfoParam.setPid(deviceInfo.getPid());
    	deviceInfoParam.setLock(deviceInfo.isLock());
    	deviceInfoParam.setName(deviceInfo.getName());
    	deviceInfoParam.setPassword(deviceInfo.getPassword());
    	deviceInfoParam.setTerminalid(deviceInfo.getId());
    	deviceInfoParam.setExtend(deviceInfo.getExtend());
    	
    	CreateModuleInfo createModuleInfo = new CreateModuleInfo();
    	createModuleInfo.setModuleinfo(moduleInfo);
    	// Whether an sdid exists decides which slot of the request receives the device details:
    	// devinfo for a standalone device, subdevinfo for a sub-device.
    	if (TextUtils.isEmpty(sdid)) {
			createModuleInfo.setDevinfo(deviceInfoParam);
		}else {
			createModuleInfo.setSubdevinfo(deviceInfoParam);
		}
		return createModuleInfo;
    }
    
    /**
     * Registers the gateway with the SDK controller before querying its sub-devices. On a failed
     * or empty result it is removed again and null is returned. A reply whose list size differs
     * from the reported total also gives null, but in that case the gateway stays registered.
     */
    private List<BLDNADevice> querySubDevList(){
    	BLLet.Controller.addDevice(mDeviceInfo);
    	BLSubDevListResult result = mApplication.mBLDeviceManager.queryGetSubDevList(mDeviceInfo.getDid());
    	List<BLDNADevice> list = null;
    	if (null == result || !result.succeed() || result.getData() == null) {
    		BLLet.Controller.removeDevice(mDeviceInfo.getDid());
		}else {
			if (result.getData().getTotal() == result.getData().getList().size()) {
				list = result.getData().getList();
			}
		}
		return list;
    }
    
    /**
     * Linear scan returning the first room with a matching type; if none matches it returns the
     * current selection, which may be null.
     */
    private BLRoomInfo queryRoomInfo(int roomType){
    	Iterator<BLRoomInfo> blRoomInfos = mMyRoomList.iterator();
    	while(blRoomInfos.hasNext()){
    		BLRoomInfo blRoomInfo = blRoomInfos.next();
    		if (blRoomInfo.getType() == roomType) {
				return blRoomInfo;
			}
    	}
    	return mChooseRoom;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, so a cancelled pick leaves the earlier icon path as it is.
        if (requestCode == EDIT_ICON && resultCode == -1) {
            
        	mIconPath = data.getStringExtra("INTENT_PHONE");

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The name is checked before the room, and only the first problem found is shown.
     */
    private boolean check(String moduleName) {
        
        boolean isCheckSucess = false;
        
        if (TextUtils.isEmpty(moduleName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            return isCheckSucess;
        }   else if (null == mChooseRoom) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
            return isCheckSucess;
        }
        isCheckSucess = true;
        return isCheckSucess;
    }

    private void init() {
        // The product name serves as both the title and the editable default module name, which is
        // capped at 50 characters.
        setTitle(mProductinfo.getName());
        mModuleNameView.getEditText().setText(mProductinfo.getName());
        // The per-room "more" action opens the room name editor for that room; any change appears
        // when onResume reloads the list.
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(AddGetwayModuleActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", roomInfo);
                startActivity(intent);
            }
        });
        mRoomGirdView.setAdapter(mMyRoomAdapter);
        mModuleNameView.setMaxLength(50);    
    }

    private void initModuleIconView(){
        mIconImage.setImageResource(cn.com.fennetec.smartplus.R.drawable.default_module_icon);
    }
}
