/*
 * Lets the user set up a curtain module on a gateway device: they pick a room, choose a curtain
 * type and name in a child screen, then save the result as a module in the current family. The
 * gateway device and its type arrive in the launching Intent, and the family comes from
 * HomePageActivity's static field. onCreate builds default product data, finds the views, wires
 * the listeners and calls init, which asks the device for its current curtain type on a worker
 * thread. Room data is reloaded from the database on every onResume. Saving hands a callback
 * object to BLModulePresenter, which pulls the device, the room and the module content back
 * through it.
 */
package cn.com.fennetec.smartplus.activity.module;

import android.app.Activity;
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
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.CloudRoomListActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.RoomNameEditActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.fennetec.GateWayBlindSetActivity;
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
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Keeps the chosen room, curtain type and icon path as shared state; the save button, the activity
 * results and the resume refresh all read and change these fields.
 */
public class AddModuleFennetecGatewayActivity extends TitleActivity{
	
	/**本地房间列表**/
	private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
	/**当前选中房间**/
    private BLRoomInfo mChooseRoom = null;
	/**房间展示控件**/
	private ListView mRoomGirdView;
	/**房间适配器**/
	private RoomSelectAdapter mMyRoomAdapter;
	
	/**默认图标布局**/
	private RelativeLayout mIconLayout;
	private ImageView mIconImage;
	private TextView mIconText;
	/**
	 * Holds either an icon URL built from the product's shortcut icon, a URL returned by the icon
	 * editor, or a drawable resource name set by showImage; createModule receives whichever is
	 * current.
	 */
	private String mIconPath;
	private LinearLayout mIconContent;
	private View.OnClickListener mIconListener;
	
	
	/**
	 * Request code for GateWayBlindSetActivity; onActivityResult checks it against two different
	 * result codes.
	 */
	private static final int EDIT_ICON = 4;
	
	/**模块信息**/
	private BLModuleInfo blModuleInfo;
	/**Floatview关联单元**/
	private View mGuidViewTarget;
	
	/**产品信息**/
	private ProductInfoResult.ProductDninfo mProductinfo;
	
	/**家庭信息**/
	private BLFamilyInfo mBlFamilyInfo;
	
	/***模块Presenter***/
	private BLModulePresenter mBLModulePresenter;
	/**设备信息**/
	private BLDNADevice mDeviceInfo;
	
	/***图片加载工具***/
	private BLImageLoaderUtils mBlImageLoaderUtils;
	
	/**网关类型**/
	private int mDeviceType;
	
	//默认未选择窗帘类型
	private int mSelectType= 0;
	
	/**
	 * Written on init's worker thread and read inside the runOnUiThread task, which is only posted
	 * after the assignment.
	 */
	private BLStdControlResult blStdControlResult;
	
	/**
	 * Room id returned by the blind settings screen; queryFamilyRoomData selects that room once
	 * and then clears the field.
	 */
	private String mNewCreatRoomId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_module_fennetec);
		
		/******************界面交互相关*****************/
		setBackWhiteVisible();
		/******************家庭相关*****************/
		//默认产品信息
		mProductinfo = new ProductInfoResult.ProductDninfo();
		mProductinfo.setName(getResources().getString(R.string.gateway_curtain));
		// The shortcut icon is a relative path; BLCommonUtils.dnaKitIconUrl turns it into the
		// default mIconPath below.
		mProductinfo.setShortcuticon("/openlimit/queryfile?mtag=appmanage&mkey=3294c4f76f0d86aed80610c666bc6f84");
		/**获取设备信息**/
		mDeviceInfo = (BLDNADevice)getIntent().getParcelableExtra("INTENT_DEVICE");
		// Gateway type defaults to 0 when the extra is missing, so showImage falls through to the
		// fourth properties file.
		mDeviceType = getIntent().getIntExtra("INTENT_DEVICE_TYPE",0);
		Log.e("shmshmshm","mDeviceInfo = "+ (mDeviceInfo != null ? mDeviceInfo.getDid() : null));
		//已经加入家庭
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBLModulePresenter = new BLModulePresenter(this,mBlFamilyInfo,this.getHelper());
        
        /****************编辑ICON********************/
        //设置默认模块图标
        if(mProductinfo != null){
            mIconPath = BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon());
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);

		// A null target lets the layout listener show the guide the first time the room list is
		// laid out.
		mGuidViewTarget = null;
        /*********************初始化View********************/
		findView();
		/*********************设置监听********************/
		setListener();
		/*********************初始化数据********************/
		init();
	}
	
	/*****************初始化View***********************/
	private void findView(){
		mRoomGirdView = (ListView) findViewById(R.id.room_listview);
		mIconLayout = (RelativeLayout)findViewById(R.id.fennetec_edit_rl);
		mIconImage = (ImageView)findViewById(R.id.fennetec_icon_iv);
		mIconText = (TextView)findViewById(R.id.fennetec_icon_tv);
		mIconContent = (LinearLayout)findViewById(R.id.module_icon);
	}
	
	/*****************设置监听***********************/
	private void setListener(){
		/**房间选择**/
		mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    				int position,long id) {
            	// A click at index equal to the room count is past the last room, so it opens the
            	// cloud room list with request code 5 instead of selecting a room.
            	if(position == mMyRoomList.size()){//跳转到房间选择界面
					Intent intent = new Intent();
					intent.setClass(AddModuleFennetecGatewayActivity.this, CloudRoomListActivity.class);
					intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
					startActivityForResult(intent, 5);
            	}else {
                    // The adapter is told the chosen room id so it can mark that row as selected.
                    mChooseRoom = mMyRoomList.get(position);
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
				}
            }
        });
		
		/**右侧按钮点击，保存模块**/
		setRightButtonOnClickListener(R.string.str_common_save, -1,
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                     	// A type of 0 means no curtain type has come from the device query or from
                     	// the blind settings screen yet, so saving is blocked.
                     	if(mSelectType == 0)
                    		Toast.makeText(getApplicationContext(), R.string.please_select_the_shade_type, Toast.LENGTH_SHORT).show();
                    	else 
                    		saveModule();                	
                    }
                });
		
		mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Builds a fresh module each time, with the product name and the gateway's did, so
            	// the child screen always starts from these defaults.
            	blModuleInfo = new BLModuleInfo();
            	blModuleInfo.setName(mProductinfo.getName());
            	blModuleInfo.setDid(mDeviceInfo.getDid());
            	Intent intent = new Intent(AddModuleFennetecGatewayActivity.this, GateWayBlindSetActivity.class);
            	//帘子类型
            	intent.putExtra("INTENT_DEVICE_TYPE",mSelectType);
            	//网关类型
            	intent.putExtra("INTENT_TYPE",mDeviceType);
            	//模块信息
            	intent.putExtra("INTENT_MODEL",blModuleInfo);
            	//相关设备信息
            	intent.putExtra("INTENT_DEVICE",mDeviceInfo);
            	//设备PID
            	intent.putExtra("INTENT_PID",mDeviceInfo.getPid());
            	
            	startActivityForResult(intent,EDIT_ICON);
            }
        });
		
		mRoomGirdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
        		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            	// The guide is anchored to the first visible row; if getChildAt returns null the
            	// field stays null and the next layout pass tries again.
            	if (mGuidViewTarget == null) {
            		mGuidViewTarget = mRoomGirdView.getChildAt(mRoomGirdView.getFirstVisiblePosition());
            		showGuideView("GUIDE_CONFIG_COMMON", mGuidViewTarget,true,0, getResources().getString(R.string.str_config_common_guid),0,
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
	
	/*****************保存模块***********************/
    private void saveModule(){
        // The module name is the text shown under the icon, which is the product name or the name
        // returned by the blind settings screen.
        String name = mIconText.getText().toString();
        // check requires a room, which getDeviceInfo relies on when it has to create a virtual
        // device.
        if (!check(name)) {
            return ;
        }
        BLModuleModel.CreateModuleInterfacer createModuleInterface = new BLModuleModel.CreateModuleInterfacer() {
            @Override
            public BLDNADevice deviceInfo() {
                BLDNADevice device = getDeviceInfo();
                return device;
            }
            @Override
            public BLRoomInfo selectRoom() {
                return mChooseRoom;
            }
            @Override
            public void moduleContet(List<ModuleInfo.ModuleContent> _moduleContets) {
                //有父设备时，did为父设备，sdid为子设备
                String did = "";
                String sdid = "";
                // Example: a sub-device with pDid "P1" and did "S1" stores did "P1" and sdid "S1";
                // a device with an empty pDid stores its own did and a null sdid.
                if(TextUtils.isEmpty(mDeviceInfo.getpDid())){
                    did = mDeviceInfo.getDid();
                }else{
                    did = mDeviceInfo.getpDid();
                }
                if(TextUtils.isEmpty(mDeviceInfo.getpDid())){
                    sdid = null;
                }else{
                    sdid = mDeviceInfo.getDid();
                }

                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                content.setDid(did);
                content.setSdid(sdid);
                _moduleContets.add(content);
            }

            @Override
            public void updateFamilyInfo() {
                // Reloads rooms and rebinds mChooseRoom to the fresh object with the same id, so
                // the presenter sees current room data.
                refreshFamilyInfo();
            }
            @Override
            public void createSuccess(BLModuleInfo moduleInfo) {
                // After creation, starts the control centre module update on the shared executor,
                // then opens the home page on the chosen room and closes this screen.
                new CtrlCentreModuleUpdateTask(AddModuleFennetecGatewayActivity.this,getHelper()).executeOnExecutor(
                        EControlApplication.FULL_TASK_EXECUTOR);
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.setClass(AddModuleFennetecGatewayActivity.this,HomePageActivity.class);
                startActivity(intent);
                back();
            }
        };

        // If mIconPath is null the default product icon URL is rebuilt; otherwise the current path
        // is passed, and this may be a drawable name taken from showImage.
        mBLModulePresenter.createModule(name, mIconPath == null ? BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()) : mIconPath,
                3, 1, null, createModuleInterface);
    }
    /**
     * Returns the device passed in the Intent, or creates a virtual device in the chosen room when
     * there is none; if creation fails it still returns null.
     */
    private BLDNADevice getDeviceInfo(){
        if(mDeviceInfo == null){
            BLVirtualDevPresenter devPresenter = new BLVirtualDevPresenter(this);
            BLDNADevice device =  devPresenter.create(mProductinfo.getName(), mChooseRoom.getRoomId(), mProductinfo.getPid());
            if(device != null){
                mDeviceInfo = device;
            }
        }
        return mDeviceInfo;
    }
    
    
    /**
	 * 
	 * 处理编辑页面返回的结果
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/**编辑图片**/
		if(requestCode == EDIT_ICON && resultCode == Activity.RESULT_OK){
			// A null extra resets the path to the default product icon URL without changing the
			// image on screen.
			mIconPath = data.getStringExtra("INTENT_PHONE");
			if(mIconPath != null){
				mBlImageLoaderUtils.displayImage(mIconPath,mIconImage,null);
			}
			else{
				 mIconPath = BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon());
			}
		}
		
		
		/**编辑返回模块名称和窗帘类型**/
    	if((resultCode == 5) && (requestCode == EDIT_ICON)){
    		mIconText.setText(data.getStringExtra("INTENT_NAME"));
    		mSelectType = data.getIntExtra("INTENT_ICON", 0);	
    		showImage(mSelectType);
    		mNewCreatRoomId = data.getStringExtra("INTENT_ID");
    	}
		
    	
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*****************模块名称和房间校验***********************/
	private boolean check(String moduleName) {
        // An empty name is reported first, then a missing room; true is returned only when both
        // are present.
        if (TextUtils.isEmpty(moduleName)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if (mChooseRoom == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
        } else {
            return true;
        }
        return false;
    }
	
	
	/*****************初始化控件***********************/
	private void init(){
		//返回当前窗帘类型
		new Thread(new Runnable() {
			@Override
			public void run() {
				BLStdControlParam blStdControlParam = new BLStdControlParam();
				blStdControlParam.setAct("get");
			    // Sends a "get" action to the device through the SDK's controller; this blocking
			    // call is the reason it runs off the UI thread.
			    blStdControlResult = BLLet.Controller.dnaControl(mDeviceInfo.getDid(), null, blStdControlParam);
			    
				runOnUiThread(new Runnable() {
					public void run() {
						// A status of 0 counts as success; the curtain type is read from the first
						// value of the second entry in vals, so a value of 2 there sets
						// mSelectType to 2 and shows its icon.
						if (blStdControlResult.getStatus() == 0) {
							mSelectType = (int) blStdControlResult.getData().getVals().get(1).get(0).getVal();
							showImage(mSelectType);
						}
					}
				});
			}
		}).start();

		setTitle(mProductinfo.getName());               //设置当前activity的title
		mIconText.setText(mProductinfo.getName());      // 设置默认模块名称
		// The adapter's more button opens the room name editor for that room; the updated name is
		// picked up when onResume reloads the rooms.
		mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
            	Intent intent = new Intent();
				intent.setClass(AddModuleFennetecGatewayActivity.this, RoomNameEditActivity.class);
				intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());        //家庭id
				intent.putExtra("INTENT_ROOM", roomInfo);                                //房间信息 
				startActivity(intent);
            }
        });
		
		mRoomGirdView.setAdapter(mMyRoomAdapter);                                                     // 设置房间适配器
		// Registers the device with the controller and then downloads the control script for its
		// pid only when no local script file exists at the queried path.
		BLLet.Controller.addDevice(mDeviceInfo);
		
		File file = new File(BLLet.Controller.queryScriptPath(mDeviceInfo.getPid()));
		Log.e("shmshmshm", "file = "+file.getAbsolutePath());
        if (!file.exists()) {
            //文件不存在，下载文件
            BLLet.Controller.downloadScript(mDeviceInfo.getPid());
        }
		// mIconPath is always set by onCreate here, so the default drawable appears only if that
		// URL is null.
		if(mIconPath != null){
		    mBlImageLoaderUtils.displayImage(mIconPath,mIconImage,null);
        }else{
        	mIconImage.setImageResource(R.drawable.default_module_icon);
        }
	}
	
	
	/**
	 * Maps a curtain type to an icon by using a raw properties file picked by mDeviceType: 1, 2
	 * and 3 have their own files and any other value uses the fourth. The file holds parallel
	 * comma-separated lists under iconId and type. Example: type "1,2" and iconId "a,b" with m = 2
	 * match index 1, so drawable "b" is shown and mIconPath becomes "b". If several entries match,
	 * the last one wins; an unmatched type leaves the image unchanged.
	 */
	private void showImage(int m){
		
		Properties  prop= new Properties();
		try {
			//获取在pro配置文件中定义的key
 			InputStream in = null;
			if (mDeviceType ==1 ){
				 in = new BufferedInputStream(getResources().openRawResource(R.raw.gateway_one_info));
			}else if(mDeviceType ==2){
				 in = new BufferedInputStream(getResources().openRawResource(R.raw.gateway_two_info));
			}else if(mDeviceType ==3){
				 in = new BufferedInputStream(getResources().openRawResource(R.raw.gateway_three_info));
			}else{
				 in = new BufferedInputStream(getResources().openRawResource(R.raw.gateway_four_info));
			}
	        prop.load(in);

	        in.close();
	        String iconId = prop.getProperty("iconId");
	        String type = prop.getProperty("type");
	        
	        String [] iconIds = iconId.split(",");
	        String [] types = type.split(",");
	        for(int i = 0; i < types.length; i++ ){
	        	if(types[i].equals(""+m)){
	        		// getIdentifier looks up the drawable by name in this app's package at run
	        		// time, so the names in the properties files must match drawable resource
	        		// names.
	        		mIconImage.setImageResource(getResources().getIdentifier(iconIds[i], "drawable", this.getPackageName()));
	        		mIconPath = iconIds[i];
	        	}
	        }
	    } catch (Exception e) {
	        // Any failure, such as a missing key causing a null split, is only printed, and the
	        // icon stays as it was.
	        e.printStackTrace();
	    }	
	}
	
	/*****************刷新界面***********************/
	@Override
	protected void onResume() {
		super.onResume();
		// Rooms are reloaded on every resume, so rooms created or renamed in the launched screens
		// appear when the user returns.
		queryFamilyRoomData();          // 更新房间信息
        // Re-marks the selected room in the adapter, or clears the mark when no room is chosen.
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom == null ? null :mChooseRoom.getRoomId());     //根据当前房间更新界面
	}
	
	/**
	 * Does nothing when there is no family. A database error is only printed, and at that point
	 * the list may already have been cleared.
	 */
	private void queryFamilyRoomData(){         // 加载房间数据
		if(mBlFamilyInfo != null){              //已加入家庭
			 try {
				 FamilyRoomRelationDao roomDao = new FamilyRoomRelationDao(getHelper());
				 // The list is cleared and refilled in place because the adapter was built around
				 // this same list object.
				 mMyRoomList.clear();
				 mMyRoomList.addAll(roomDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
				 
				 //选中新建的房间
				 if (mNewCreatRoomId != null && !mNewCreatRoomId.equals("")){
					 for (BLRoomInfo blRoomInfo : mMyRoomList){
						 if (blRoomInfo.getRoomId().equals(mNewCreatRoomId)){
							 mChooseRoom = blRoomInfo;
						 }
					 }
					 // The pending id is cleared even when no room matched, so the selection is
					 // only tried once.
					 mNewCreatRoomId = null;
				 }
				 
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
     * 更新列表界面
     * 重新加载房间数据后恢复选中房间并刷新界面
     */
    private void refreshFamilyInfo(){
    	queryFamilyRoomData();
        if(mChooseRoom != null){
            String roomId = mChooseRoom.getRoomId();
            // Cleared first so that a room deleted since the last load leaves nothing selected,
            // instead of a stale object.
            mChooseRoom = null;
            for (BLRoomInfo roomInfo : mMyRoomList) {
                if(roomInfo.getRoomId().equals(roomId)){
                    mChooseRoom = roomInfo;
                    break;
                }
            }
        }
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom == null ? null :mChooseRoom.getRoomId());
    }
}
