/*
 * Lets the user name a module for the device passed in the intent, pick its room and icon, and for
 * some module types choose a variant, then either opens a brand list screen or creates the module
 * on the server. onCreate reads the intent extras and the device's current room, and picks a
 * default icon URL from the type code. onResume reloads the family's rooms from the database, so
 * the list reflects rooms added or renamed on other screens. The save button checks the input and
 * then calls toActivity, which branches on the type code. mRmType, mIconPath and mSelectRoom are
 * shared by the listeners, the icon-loading callbacks and RmModuleSaveTask, which reads them when
 * it runs.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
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
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.adapter.RoomSelectAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyDataUpdateSingleTask;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.CreateModuleResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RMRoomChooseActivity extends TitleActivity {

	/**
	 * Filled and refilled in place by queryRoomList; the adapter keeps a reference to this same
	 * list, so it must be cleared and refilled rather than replaced.
	 */
	private List<BLRoomInfo> mMyRoomList = new ArrayList<>();
	private ListView mRoomListView;
	/**
	 * The room the device was in when the screen opened, or null. It marks the device's current
	 * room in the adapter and is the target id sent to the image library.
	 */
	private BLRoomInfo mRMDevRoomInfo;
	private BLDeviceInfo mRMDevInfo;
	private BLFamilyInfo mBlFamilyInfo;
	/**
	 * The room that will hold the new module. It starts as the device's current room, and
	 * checkContent blocks saving while it is null.
	 */
	private BLRoomInfo mSelectRoom;
    /**
     * Room id returned by the room list screen (request 5). onActivityResult stores it, and the
     * next queryRoomList uses it once and then clears it.
     */
    private String mNewCreatRoomId;
    private RoomSelectAdapter mMyRoomAdapter;
    private FamilyDeviceRelationDao mFamilyDeviceRelationDao;
    private LinearLayout mProperties;
    private String[] mDevPropertieStrs;
    /**
     * Current module type code, which decides the icon, the visibility of the variant row and the
     * branch taken by toActivity. The variant dialog can change it, while mDefaultType keeps the
     * value from the intent so it can be restored.
     */
    private int mRmType;
    private int mDefaultType;
    private TextView mPropertiesTitle;
    private TextView mPropertiesValue;
    private InputTextView mNameView;
    private LinearLayout mIconContent;
	private RelativeLayout mIconLayout;
	private ImageView mIconImage;
	private TextView mIconText;
	private String mIconPath;
	private BLImageLoaderUtils mBlImageLoaderUtils;
	/**
	 * Request code for the image library; the room list screen uses request code 5.
	 */
	private static final int EDIT_ICON = 4;
	private View.OnClickListener mIconListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_common_add_layout);
        setBackWhiteVisible();
        // The family comes from a static field on HomePageActivity, so that screen must have set
        // it before this one starts.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRMDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // With no INTENT_TYPE extra the type defaults to 10, which takes the first branch in
        // toActivity.
        mRmType = getIntent().getIntExtra("INTENT_TYPE", 10);
        mDefaultType = mRmType;
        mDevPropertieStrs = getResources().getStringArray(R.array.device_properties_list);
        // Runs before findView, so mIconPath is already set when initModuleIconView first loads
        // the icon.
        initIconPath();
        try {
            mFamilyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
            // If this query throws, mRMDevRoomInfo stays null, as for a device with no room.
            mRMDevRoomInfo = mFamilyDeviceRelationDao.queryDeviceRoom(mRMDevInfo.getDid());
            mSelectRoom = mRMDevRoomInfo;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        findView();
        setListener();
        initView();
		initModuleIconView();
    }
    
    /**
     * Maps the type code to a default icon URL. For example, 18 and 22 give RM_CURTAIN, 19 and 21
     * give RM_LAMP, and 10, 11 and 12 each have their own URL. Any other code, such as 20, gets
     * RM_COMMON.
     */
    private void initIconPath() {
		if (mRmType == 18 
		   || mRmType == 22) {
			mIconPath = BLApiUrls.Family.RM_CURTAIN();
		} else if (mRmType == 19
				|| mRmType == 21) {
			mIconPath = BLApiUrls.Family.RM_LAMP();
		} else if(mRmType == 10) {
			mIconPath = BLApiUrls.Family.RM_AC();
		} else if(mRmType == 11) {
			mIconPath = BLApiUrls.Family.RM_TV();
		} else if(mRmType == 12) {
			mIconPath = BLApiUrls.Family.RM_STB();
		} else {
			mIconPath = BLApiUrls.Family.RM_COMMON();
		}
	}

	private void findView() {
    	mNameView = (InputTextView) findViewById(R.id.module_name_view);
        mRoomListView = (ListView) findViewById(R.id.room_listview);
        mProperties = (LinearLayout) findViewById(R.id.device_properties_ll);
        mPropertiesTitle = (TextView) findViewById(R.id.device_properties);
        mPropertiesValue = (TextView) findViewById(R.id.device_properties_value);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
		mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
		mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
		mIconText = (TextView) findViewById(R.id.module_icon_content_str);
		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
		mIconContent.setVisibility(View.VISIBLE);
    }
    
    private void setListener() {
		mRoomListView.setOnItemClickListener(new OnSingleItemClickListener() {
			@Override
			public void doOnClick(AdapterView<?> parent, View view,
					int position, long id) {
                // A position equal to the room count is the row just past the last room. It opens
                // the room list screen for this family instead of selecting a room.
                if(position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(RMRoomChooseActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivityForResult(intent,5);
                } else {
                    // Selecting a room only records it and redraws the list with that room id.
                    // Nothing is saved until the save button is pressed.
                    mSelectRoom = mMyRoomList.get(position);
                    mMyRoomAdapter.notifyDataSetChanged(mSelectRoom.getRoomId(), mRmType);
                }
			}
		});
        mProperties.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(RMRoomChooseActivity.this, null, mDevPropertieStrs, new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int whichButton) {
                        // Options 0 and 2 both restore the type from the intent and show the label
                        // of option 0. Option 1 switches to a variant, for example 18 to 22, or 19
                        // to 21. These redraws pass the device's original room, not mSelectRoom.
                        switch (whichButton) {
                            case 0:
                                mPropertiesValue.setText(mDevPropertieStrs[whichButton]);
                                mRmType = mDefaultType;
                                mMyRoomAdapter.notifyDataSetChanged(mRMDevRoomInfo != null ? mRMDevRoomInfo.getRoomId() : null, mRmType);
                                break;
                            case 1:
                                mPropertiesValue.setText(mDevPropertieStrs[whichButton]);
                                // The variant choice changes only mRmType. mIconPath keeps the URL
                                // picked for the type it had before.
                                if(mRmType == 18) {
                                	mRmType = 22;
                                } else {
                                	mRmType = 21;
                                }
                                mMyRoomAdapter.notifyDataSetChanged(mRMDevRoomInfo != null ? mRMDevRoomInfo.getRoomId() : null, mRmType);
                                break;
                            case 2:
                                mPropertiesValue.setText(mDevPropertieStrs[0]);
                                mRmType = mDefaultType;
                                mMyRoomAdapter.notifyDataSetChanged(mRMDevRoomInfo != null ? mRMDevRoomInfo.getRoomId() : null, mRmType);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
        setRightButtonOnClickListener(R.string.str_common_save,
                getResources().getColor(R.color.bl_gree_selector),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // checkContent shows its own toast on failure, so toActivity runs only
                        // when a room is selected and the name is not empty.
                        if (checkContent()) {
                            toActivity();
                        }
                    }
                });
		mIconListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateTypeBean cmd = new UpdateTypeBean();
				cmd.setUpdateCmd(1);
				// The image library gets the device's room id as the target id and "-1" as the id
				// type.
				cmd.setId(mRMDevRoomInfo != null ? mRMDevRoomInfo.getRoomId() : null);
				cmd.setIdType(String.valueOf(-1));
				Intent intent = new Intent(RMRoomChooseActivity.this, ImageLibMainActivity.class);
				intent.putExtra("imagelib_update_cmd", cmd);
				startActivityForResult(intent, EDIT_ICON);
			}
		};
		mIconLayout.setOnClickListener(mIconListener);
		mIconImage.setOnClickListener(mIconListener);
		mIconText.setOnClickListener(mIconListener);
	}

    private boolean checkContent() {
        boolean isOk = false;
        // The room is checked before the name, so with both missing only the room prompt is shown.
        if (mSelectRoom == null) {
        	BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
        } else {
            final String moduleName = mNameView.getTextString();
            if (TextUtils.isEmpty(moduleName)) {
            	BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            } else {
                isOk = true;
            }
        }
        return isOk;
    }
    
    private void initView() {
        mNameView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));
        // The name field and the title both start from INTENT_NAME. The value the user edits is
        // read again when saving.
        mNameView.setText(getIntent().getStringExtra("INTENT_NAME"));
        HashMap<String, ArrayList<BLDeviceInfo>> devRoomMap = new HashMap<String, ArrayList<BLDeviceInfo>>();
        ArrayList<BLDeviceInfo> deviceList = new ArrayList<>();
        deviceList.add(mRMDevInfo);
        // The map key is the device's original room, so the adapter can tell which room already
        // holds this device. A device with no room adds no entry.
        if (mRMDevRoomInfo != null) {
            devRoomMap.put(mRMDevRoomInfo.getRoomId(), deviceList);
        }
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList,
                devRoomMap);
		mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
		    @Override
		    public void click(BLRoomInfo roomInfo) {
		        Intent intent = new Intent();
		        intent.setClass(RMRoomChooseActivity.this, RoomNameEditActivity.class);
		        intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
		        intent.putExtra("INTENT_ROOM", roomInfo);
		        startActivity(intent);
		    }
		});
		mRoomListView.setAdapter(mMyRoomAdapter);
        setTitle(getIntent().getStringExtra("INTENT_NAME"));
        // Only types 19 and 18 show the variant row, with option 0 preset. Variant types 22 and 21
        // and every other type hide it, so the dialog can only be opened from those two starting
        // types.
        switch (mRmType) {
            case 19:
                mPropertiesTitle.setText(R.string.str_select_radio_lamp);
                mPropertiesValue.setText(mDevPropertieStrs[0]);
                mProperties.setVisibility(View.VISIBLE);
                break;
            case 18:
            	mPropertiesTitle.setText(R.string.str_select_radio_curtain);
                mPropertiesValue.setText(mDevPropertieStrs[0]);
                mProperties.setVisibility(View.VISIBLE);
                break;
            case 22:
                mProperties.setVisibility(View.GONE);
                break;
            case 21:
                mProperties.setVisibility(View.GONE);
                break;
            default:
                mProperties.setVisibility(View.GONE);
                break;
        }
    }
    
    private void initModuleIconView() {
    	// Loads mIconPath into the icon view. On failure, or when the loader returns no bitmap, it
    	// shows the bundled default icon and resets mIconPath. That reset has only curtain, lamp
    	// and common choices, so types 10, 11 and 12 fall back to RM_COMMON there.
    	mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				if (loadedImage != null) {
                    ((ImageView) view).setImageBitmap(loadedImage);
				} else {
					((ImageView) view).setImageResource(R.drawable.default_module_icon);
					if (mRmType == 18 
					   || mRmType == 22) {
						mIconPath = BLApiUrls.Family.RM_CURTAIN();
					} else if (mRmType == 19
							|| mRmType == 21) {
						mIconPath = BLApiUrls.Family.RM_LAMP();
					} else {
						mIconPath = BLApiUrls.Family.RM_COMMON();
					}
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				((ImageView) view).setImageResource(R.drawable.default_module_icon);
				if (mRmType == 18 
				   || mRmType == 22) {
					mIconPath = BLApiUrls.Family.RM_CURTAIN();
				} else if (mRmType == 19
						|| mRmType == 21) {
					mIconPath = BLApiUrls.Family.RM_LAMP();
				} else {
					mIconPath = BLApiUrls.Family.RM_COMMON();
				}
			}
		});
	}

	/**
	 * Types 10 and 11 go to the AC/TV brand list with the type and icon path, and type 12 goes to
	 * the set-top box brand list with only the icon path. Types 18 to 22 are created here by
	 * RmModuleSaveTask. Any other code does nothing when save is pressed.
	 */
	private void toActivity() {
    	Intent intent = new Intent();
    	intent.putExtra("INTENT_NAME", mNameView.getTextString());
    	intent.putExtra("INTENT_DEVICE", mRMDevInfo);
        intent.putExtra("INTENT_ROOM", mSelectRoom);
        if(mRmType == 10 || mRmType == 11) {
        	intent.putExtra("INTENT_TYPE", mRmType);
			intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
        	intent.setClass(RMRoomChooseActivity.this, RMAcTvBrandListActivity.class);
        	startActivity(intent);
    	} else if(mRmType == 12) {
			intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
        	intent.setClass(RMRoomChooseActivity.this, RMStbBrandListActivity.class);
        	startActivity(intent);
    	} else if(mRmType == 19 || mRmType == 18 
    			|| mRmType == 22 || mRmType == 21
    			|| mRmType == 20) {
    		new RmModuleSaveTask(mRMDevInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because onActivityResult runs before onResume, a room id returned from the room list
        // screen is already in mNewCreatRoomId when this reload looks for it.
        queryRoomList();
        mMyRoomAdapter.notifyDataSetChanged(mSelectRoom != null ? mSelectRoom.getRoomId() : null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == 5) {
            // A result from the room list screen only records the room id. The selection itself
            // happens in the queryRoomList call made by the next onResume.
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
        }
		if(requestCode == EDIT_ICON && resultCode == RESULT_OK) {
			// The image library returns the chosen icon in the INTENT_PHONE extra. If that extra
			// is missing, mIconPath becomes null, and the save task then falls back to a default
			// URL.
			mIconPath = data.getStringExtra("INTENT_PHONE");
			initModuleIconView();
		}
    }
    
    /**
     * Copies the module sent to the server, plus the module id the server assigned, into a local
     * BLModuleInfo and writes it with createOrUpdate. Any exception is only printed, and the
     * object built so far is still returned.
     */
    private BLModuleInfo createMode(ModuleInfo moduleInfo, BLDeviceInfo devInfo, String moduleId) {
    	BLModuleInfo moduleInfo2 = null;
        try {
        	moduleInfo2 = new BLModuleInfo();
        	moduleInfo2.setFamilyId(mBlFamilyInfo.getFamilyId());
        	moduleInfo2.setDid(devInfo.getDid());
        	moduleInfo2.setModuleId(moduleId);
        	moduleInfo2.setName(moduleInfo.getName());
        	moduleInfo2.setRoomId(moduleInfo.getRoomid());
        	moduleInfo2.setType(moduleInfo.getModuletype());
        	moduleInfo2.setFollowDev(moduleInfo.getFollowdev());
			moduleInfo2.setIconPath(moduleInfo.getIcon());
        	BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
        	dao.createOrUpdate(moduleInfo2);
        } catch (Exception e) {
			e.printStackTrace();
		}
        return moduleInfo2;
    }

    private void queryRoomList() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            mMyRoomList.clear();
            mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo
                    .getFamilyId()));
            // If a new room id is pending and matches no loaded room while nothing is selected,
            // the last room in the list is selected instead. The id is cleared afterwards so later
            // resumes keep the user's choice.
            if(!TextUtils.isEmpty(mNewCreatRoomId)) {
                for(BLRoomInfo info : mMyRoomList) {
                    if(info.getRoomId().equals(mNewCreatRoomId)) {
                        mSelectRoom = info;
                    }
                }
                if(mSelectRoom == null) {
                    mSelectRoom = mMyRoomList.get(mMyRoomList.size()-1);
                }
                mNewCreatRoomId = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates the module on the server for types 18 to 22. It shows a progress dialog, fetches a
     * timestamp and key, sends an encrypted and signed request off the main thread, and on success
     * stores the module and opens the home page.
     */
    private class RmModuleSaveTask extends AsyncTask<Void, Void, CreateModuleResult> {

		private BLDeviceInfo mDeviceInfo;
		private String mName;
		private BLProgressDialog progressDialog;
		private ModuleInfo mModuleInfo;
		
		public RmModuleSaveTask(BLDeviceInfo blDevInfo) {
			mDeviceInfo = blDevInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMRoomChooseActivity.this, null);
			progressDialog.show();
			// The name is read here, on the main thread, before doInBackground runs on the
			// executor.
			mName = mNameView.getTextString();
		}

		@Override
		protected CreateModuleResult doInBackground(Void... params) {
			CreateModuleResult result = null;
			RequestTimestampResult tampResult = BLFamilyTimestampPresenter.getTimestamp(RMRoomChooseActivity.this);
			// Without a timestamp result whose error is 0, no request is sent and null is
			// returned, so onPostExecute only closes the dialog.
			if (tampResult != null && tampResult.getError() == 0) {
				CreateModuleParam rModuleParam = new CreateModuleParam();
				rModuleParam.setUserid(AppContents.getUserInfo().getUserId());
				rModuleParam.setVersion(mBlFamilyInfo.getVersion());
				mModuleInfo = new ModuleInfo();
				mModuleInfo.setFollowdev(1);
				mModuleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
				mModuleInfo.setModuletype(mRmType);
				mModuleInfo.setName(mName);
				// mSelectRoom is not null here, because the task is only started from toActivity
				// after checkContent has passed.
				mModuleInfo.setRoomid(mSelectRoom.getRoomId());
				// mIconPath is used when set; otherwise the icon is chosen from the type code, as
				// in the icon-load fallback.
				if (mIconPath != null) {
					mModuleInfo.setIcon(mIconPath);
				} else {
					if (mRmType == 18
							|| mRmType == 22) {
						mModuleInfo.setIcon(BLApiUrls.Family.RM_CURTAIN());
					} else if (mRmType == 19
							|| mRmType == 21) {
						mModuleInfo.setIcon(BLApiUrls.Family.RM_LAMP());
					} else {
						mModuleInfo.setIcon(BLApiUrls.Family.RM_COMMON());
					}
				}
				ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
				moduleContent.setDid(mDeviceInfo.getDid());
				mModuleInfo.getModuledev().add(moduleContent);
				rModuleParam.setModuleinfo(mModuleInfo);
				String param = JSON.toJSONString(rModuleParam);
				// The JSON body is encrypted with the key from the timestamp result, while the
				// signature below is computed over the plain JSON.
				byte[] loginParam = BLEncryptUtils.aesNoPadding(
						tampResult.getKey(), param);
				// The signature is the MD5 of the plain JSON, a fixed string, the timestamp and
				// the user id, joined in that order. It is sent in the header together with the
				// timestamp, session, user id and family id.
				String sign = param + "SIGN_SALT_PLACEHOLDER"
						+ tampResult.getTimestamp() + AppContents.getUserInfo().getUserId();
				UserHeadParam baseHeadParam = new UserHeadParam(
						tampResult.getTimestamp(), BLEncryptUtils.MD5String(sign));
				baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				baseHeadParam.setFamilyid(mBlFamilyInfo
						.getFamilyId());
				FamilyHttpPostAccesser httpAccesser = new FamilyHttpPostAccesser(
						RMRoomChooseActivity.this);
				// When the accesser reports success through this listener, another
				// RmModuleSaveTask is started for the same device.
				httpAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
					@Override
					public void success() {
						new RmModuleSaveTask(mDeviceInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
					}
				});
				result = httpAccesser.execute(BLApiUrls.Family.ADD_MODULE(), mBlFamilyInfo
						.getFamilyId(), baseHeadParam, loginParam,
						CreateModuleResult.class);
			}
			return result;
		}

		@Override
		protected void onPostExecute(CreateModuleResult result) {
			super.onPostExecute(result);
			// Only a result with error 0 updates anything. It marks rooms for refresh, stores the
			// family version from the result and saves the module locally, and the dialog is
			// dismissed in every case.
			if (result != null && result.getError() == 0) {
				BLSettings.MEED_REFRESH_ROOM = true;
				mBlFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),
						mBlFamilyInfo);
				BLModuleInfo moduleInfo = createMode(mModuleInfo, mDeviceInfo, result.getModuleid());
				Intent intent = new Intent();
	        	intent.putExtra("INTENT_ROOM", mSelectRoom);
	        	intent.putExtra("INTENT_MODEL", moduleInfo);
				// The home page gets the name of the screen to open next: for example, types 18,
				// 19, 21 and 22 use RMLampAndCurtainActivity, and 20 uses RmCustomActivity. Any
				// other type falls through to RMStbChannelActivity.
				if (moduleInfo.getType() == 18
						|| moduleInfo.getType() == 22
						|| moduleInfo.getType() == 19
						|| moduleInfo.getType() == 21) {
		        	intent.putExtra("INTENT_CLASS", RMLampAndCurtainActivity.class.getName());
				} else if(moduleInfo.getType() == 20) {
					intent.putExtra("INTENT_CLASS", RmCustomActivity.class.getName());
				} else {
					intent.putExtra("INTENT_CLASS", RMStbChannelActivity.class.getName());
				}
				intent.setClass(RMRoomChooseActivity.this, HomePageActivity.class);
	            startActivity(intent);
	            back();
			}
			progressDialog.dismiss();
		}
	}
}
