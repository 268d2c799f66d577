/*
 * Runs the channel screen of a set-top-box remote module. It lists the module's channel buttons
 * from the local database in a draggable grid, with an extra "add" cell at the end. Tapping a
 * channel turns its number into IR codes, one per digit, and either sends them to the device or
 * forwards them to DevCmdsTransferStationActivity when a component name came in the intent. The on
 * and off buttons run a linked scene or open the scene editor. Edit mode allows reordering and
 * deletion. Every change is first uploaded to the family server by EditStbChannelTask, and only
 * after that accepts it is the local database updated. mBtnList, mInEditBtn and mModuleInfo are
 * shared by the activity, its adapter and the task.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.activity.scene.SceneEditActivity;
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.FamilyHttpPostAccesser;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.ModuleRelationInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.db.data.ModuleRelationInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.CreateModuleParam;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;
import cn.com.fennetec.smartplus.http.data.RequestTimestampResult;
import cn.com.fennetec.smartplus.http.data.UserHeadParam;
import cn.com.fennetec.smartplus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLSceneExecutAlert;
import cn.com.fennetec.smartplus.view.DragGridView;
import cn.com.fennetec.smartplus.view.DragGridViewBaseAdapter;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * Title: RMStbChannelActivity.java
 * </p>
 * <p>
 * Description: 机顶盒
 */
public class RMStbChannelActivity extends TitleActivity {
	/**
	 * In normal mode these run the scene linked to the on or off button; in edit mode they open
	 * the scene editor for that link.
	 */
	private ImageView mOnBtn, mOffBtn;
	private ImageView mDelOnBtn, mDelOffBtn;
	/**
	 * Request codes for the scene editor; toAddSceneActivity and onActivityResult also use them to
	 * tell on from off, and they differ from code 5 used for the properties screen.
	 */
	private final int RES_CODE_ON = 105, RES_CODE_OFF = 106;

	private DragGridView mChannelGridView;

	private StbChannelAdapter mStbChannelAdapter;

	private BLDeviceInfo mDeviceInfo;
	private BLModuleInfo mModuleInfo;
	private BLRoomInfo mRoomInfo;
	private BLImageLoaderUtils mImageLoaderUtils;
	// 设备替身
	private ModuleRelationInfo mModuleRelationInfo;

	/**
	 * When non-null, channel taps forward their codes to DevCmdsTransferStationActivity instead of
	 * sending them, and the title "more" button is never installed.
	 */
	private String mComponentName;
	/**
	 * Channel buttons in display order; outside edit mode the adapter shows one extra trailing
	 * cell for adding a channel.
	 */
	private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();
	/**
	 * True while the grid is in edit mode; it changes the adapter count, the click handling and
	 * what the on/off buttons do.
	 */
	private boolean mInEditBtn = false;
	private RmSendIrCodeUtils mRmsCodeUtils;
	/**
	 * Shared family record; its version is sent with each upload and replaced by the version the
	 * server returns.
	 */
	private BLFamilyInfo mFamilyInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_stb_channel_layout);

		setBackWhiteVisible();
		// 组件转发
		mComponentName = getIntent().getStringExtra("INTENT_ACTION");
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
				"INTENT_MODEL");
		mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra(
				"INTENT_ROOM");
		mImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

		// 获取设备信息
		mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
		mFamilyInfo = HomePageActivity.mBlFamilyInfo;

		// 模块控制
		mRmsCodeUtils = RmSendIrCodeUtils.getInstance(this);

		// Order matters: setListener ends in existEditBtn, which reads mComponentName, and
		// queryBtnList needs the adapter that init creates.
		findView();
		setListener();
		init();
		initTitle();
		queryBtnList();
	}

	private void findView() {
		mOnBtn = (ImageView) findViewById(R.id.btn_open_tv);
		mOffBtn = (ImageView) findViewById(R.id.btn_close_tv);

		mDelOnBtn = (ImageView) findViewById(R.id.btn_delete_on);
		mDelOffBtn = (ImageView) findViewById(R.id.btn_delete_off);

		mChannelGridView = (DragGridView) findViewById(R.id.module_gridview);
	}

	private void setListener() {
		// Handles normal mode only; edit-mode taps go through the single-item listener below.
		mChannelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (!mInEditBtn) {
									// With 3 buttons, positions 0 to 2 are channels and position 3
									// is the add cell.
									if (position == mBtnList.size()) {
										toChannelActivity(null);
									} else {
										sendBtn(mBtnList.get(position));
									}
								}
							}
						});
		mChannelGridView
				.setOnSingleItemClickListener(new OnSingleItemClickListener() {
					@Override
					public void doOnClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mInEditBtn) {
							// In edit mode getCount equals mBtnList.size(), so every position
							// indexes an existing button.
							toChannelActivity(mBtnList.get(position));
						}
					}
				});
		
		mOnBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				if (mInEditBtn) {
					editSceneBtn("on", RES_CODE_ON);
				} else {
					existOnOffBtn("on", RES_CODE_ON);
				}
			}
		});
		mOffBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				if (mInEditBtn) {
					editSceneBtn("off", RES_CODE_OFF);
				} else {
					existOnOffBtn("off", RES_CODE_OFF);
				}
			}
		});
		mDelOnBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				deleteBtn("on");
			}
		});
		mDelOffBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				deleteBtn("off");
			}
		});
		// Starts outside edit mode: delete badges hidden, dragging off and the more button
		// installed.
		existEditBtn();
	}
	
	@Override
	public void onMoreItemClick(int position, Object object) {
		super.onMoreItemClick(position, object);
		// Positions follow the three rows of MoreAdapter: edit, timer, properties.
		if (position == 0) {
			// 编辑按钮
			intoEditBtn();
		} else if (position == 1){
			// 定时
			Intent intent = new Intent();
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomInfo);
			intent.setClass(this, RMTimerListActivity.class);
			startActivity(intent);
		} else {
			// 属性设置
			Intent intent = new Intent();
			intent.putExtra("INTENT_DEVICE", mDeviceInfo);
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomInfo);
			intent.setClass(this, RMModuleMoreActivity.class);
			// Code 5 is handled in onActivityResult, which takes the returned module and refreshes
			// the title.
			startActivityForResult(intent, 5);
		}
	}

	/**
	 * 删除按钮
	 */
	private void deleteBtn(final String funcation) {
		// After confirmation, clears the linked scene id in the extend of the on or off button,
		// then uploads both buttons together with the current channel list; the task ends edit
		// mode on success.
		BLAlert.showDilog(this, R.string.str_common_hint,
				R.string.str_settings_place_confirm_delete_member,
				R.string.str_common_sure, R.string.str_common_cancel,
				new BLDialogOnClickListener() {
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						BLRmButtonInfo onBtn = queryButtnInfo("on");
						BLRmButtonInfo offBtn = queryButtnInfo("off");
						if (funcation.equals("off")) {
							offBtn.setExtend(null);
						} else {// 打开
							onBtn.setExtend(null);
						}
						// Both buttons are passed so the task keeps these edited instances; no
						// execute argument, so no channel is removed.
						new EditStbChannelTask(onBtn, offBtn).execute();
					}
				});
	}
	
	/**
	 * 创建场景
	 */
	private void editSceneBtn(final String funcation, final int requestCode) {
		// Stays null when the button has no linked scene or the query fails, and the scene editor
		// then opens empty.
		BLModuleInfo moduleInfo = null;
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			BLRmButtonInfo btnInfo = btnDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), funcation);
			if (btnInfo != null && !TextUtils.isEmpty(btnInfo.getExtend())) {
				BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
				moduleInfo = dao.queryForId(btnInfo.getExtend());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		toAddSceneActivity(moduleInfo, requestCode);
	}
	
	/**
	 * 存在开关面板
	 */
	private void existOnOffBtn(final String funcation, final int requestCode) {		
		// Runs the linked scene only when the button links one and that scene has at least one
		// device entry; otherwise opens the scene editor to create one. On SQLException nothing
		// happens.
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			BLRmButtonInfo btnInfo = btnDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), funcation);
			if (btnInfo != null && !TextUtils.isEmpty(btnInfo.getExtend())) {
				BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(getHelper());
				List<BLModuleDevInfo> moduleList = moduleDevTableDao.queryModuleDevList(btnInfo.getExtend());
				if (!moduleList.isEmpty()) {
					BLSceneExecutAlert sceneExecutAlert = new BLSceneExecutAlert();
			    	sceneExecutAlert.executeScene(this, btnInfo.getName(), moduleList, false);
				} else {
					toAddSceneActivity(null, requestCode);
				}
			} else {
				toAddSceneActivity(null, requestCode);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void toAddSceneActivity(BLModuleInfo moduleInfo, int requestCode) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_MODEL", moduleInfo);
		// The suggested scene name is the module name, "-" and the localized open or close label,
		// chosen by the request code.
		intent.putExtra("INTENT_NAME", mModuleInfo.getName() + "-" + (requestCode == RES_CODE_ON ? getString(R.string.str_devices_tv_open) : getString(R.string.str_devices_tv_close)));
		intent.setClass(this, SceneEditActivity.class);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 进入编辑按钮
	 */
	private void intoEditBtn() {
		// Setting the flag before notifyDataSetChanged makes getCount drop the add cell.
		mInEditBtn = true;
		mDelOnBtn.setVisibility(View.VISIBLE);
		mDelOffBtn.setVisibility(View.VISIBLE);
		mStbChannelAdapter.notifyDataSetChanged();
		mChannelGridView.inToDrag(View.GONE);
		mChannelGridView.setLongDragEnable(true);
		mChannelGridView.setLastBtDragEnable(true);
		// Save uploads the current order with no deletion; the task leaves edit mode on success.
		setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
					@Override
					public void doOnClick(View v) {
						new EditStbChannelTask(null, null).execute();	
					}
				});
	}

	/**
	 * 退出编辑按钮
	 */
	private void existEditBtn() {
		// Does not reset mInEditBtn; onBackPressed and the task set it to false themselves.
		mDelOnBtn.setVisibility(View.GONE);
		mDelOffBtn.setVisibility(View.GONE);
		mChannelGridView.existDrag(0);
		mChannelGridView.setLastBtDragEnable(false);
		mChannelGridView.setLongDragEnable(false);
		if (mComponentName == null) {
			setRightButtonOnClickListener(R.drawable.btn_more,
					new OnSingleClickListener() {
						@Override
						public void doOnClick(View v) {
							HashMap<String, String> dataMap = new HashMap<String, String>();
							dataMap.put("moduleId", mModuleInfo.getModuleId());
							dataMap.put("did", mModuleInfo.getDid());
							BLAppStatsticUtils.setEventOnClick(
									"dev_more_option", dataMap);
							showMoreSelectWindow();
						}
					});
		}
	}

	/**
	 * 进入按钮选择
	 */
	private void toChannelActivity(BLRmButtonInfo blRmButtonInfo) {
		// A null button opens the editor for a new channel. A button with channelId <= 0 opens the
		// custom editor, and any other button opens the standard editor.
		Intent intent = new Intent();
		intent.putExtra("INTENT_BTN", blRmButtonInfo);
		intent.putExtra("INTENT_MODULE", mModuleInfo);
		intent.putExtra("INTENT_ROOM", mRoomInfo);
		intent.putExtra("INTENT_OBJECT", mModuleRelationInfo);
		if (blRmButtonInfo != null && blRmButtonInfo.getChannelId() <= 0) {
			intent.setClass(this, RMStbChannelCustomEditActivity.class);
		} else {
			intent.setClass(this, RMStbChannelEditActivity.class);
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requerstCode, int resultCode, Intent data) {
		super.onActivityResult(requerstCode, resultCode, data);
		// Code 5 returns the edited module from the properties screen; only its title is refreshed
		// here.
		if (requerstCode == 5 && Activity.RESULT_OK == resultCode) {
			mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
			initTitle();
		} else if ((requerstCode == RES_CODE_ON || requerstCode == RES_CODE_OFF) && Activity.RESULT_OK == resultCode) {
			// The scene editor returns the saved scene module; its id becomes the extend of the on
			// or off button, and both buttons plus the channel list are uploaded.
			BLModuleInfo moduleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
			BLRmButtonInfo onBtn = queryButtnInfo("on");
			BLRmButtonInfo offBtn = queryButtnInfo("off");
			if (requerstCode == RES_CODE_ON) {
				onBtn.setExtend(moduleInfo.getModuleId());
			} else {// 关闭
				offBtn.setExtend(moduleInfo.getModuleId());
			}
			new EditStbChannelTask(onBtn, offBtn).execute();
		}
	}

	/**
	 * Returns the stored button for "on" or "off", or a new type-2 button with a localized name. A
	 * new button is not saved here; it is written by updateOrder after a successful upload.
	 */
	private BLRmButtonInfo queryButtnInfo(String funcation) {
		BLRmButtonInfo btnInfo = null;
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			btnInfo = btnDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), funcation);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (btnInfo == null) {
			btnInfo = new BLRmButtonInfo();
			btnInfo.setType(2);
			// "on" ends with "on" and gets the open label; "off" does not and gets the close
			// label.
			btnInfo.setName(funcation.endsWith("on")?getString(R.string.str_devices_tv_open):getString(R.string.str_devices_tv_close));
			btnInfo.setModuleId(mModuleInfo.getModuleId());
			btnInfo.setFunction(funcation);
		}
		return btnInfo;
	}

	private void init() {
		// Columns are the screen width divided by 100dp in pixels; for example, 1080 px at a
		// density of 3 gives 1080 / 300 = 3 columns.
		mChannelGridView.setNumColumns(BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 100));
		mStbChannelAdapter = new StbChannelAdapter();
		mChannelGridView.setAdapter(mStbChannelAdapter);
		setMoreAdapter(new MoreAdapter(this));
		try {
			// Lookup errors are ignored, and mModuleRelationInfo then stays null.
			if (mModuleRelationInfo == null) {
				ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
				mModuleRelationInfo = relationInfoDao.queryForId(mModuleInfo.getModuleId());
			}
		} catch (Exception e) {

		}
	}

	private void initTitle() {
		setTitle(mModuleInfo.getName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return, so channels added or edited in the child editors show up.
		queryBtnList();
	}

	private void sendBtn(BLRmButtonInfo buttonInfo) {
		// 组件转发
		List<BLRmButtonCodeInfo> codeList = queryChannelCodeList(buttonInfo
				.getExtend());
		if (mComponentName != null) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_ARRAY", (ArrayList<BLRmButtonCodeInfo>) codeList);
			intent.putExtra("INTENT_ACTION", buttonInfo.getExtend());
			intent.putExtra("INTENT_NAME", buttonInfo.getName());
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			// This second put under INTENT_ACTION replaces the first, so the target receives
			// mComponentName.
			intent.putExtra("INTENT_ACTION", mComponentName);
			intent.setClass(this, DevCmdsTransferStationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// Sends the codes in list order to the device with the module's did.
			mRmsCodeUtils.execute(mModuleInfo.getDid(), codeList);
		}
	}

	/**
	 * For each character of the channel number, looks up the IR codes of the related module's
	 * button with that digit as its function and keeps the first. For "125" the result is the
	 * codes for "1", "2" and "5" in that order. Digits with no code are skipped, an empty or null
	 * number gives an empty list, and an SQLException returns what was collected so far.
	 */
	private List<BLRmButtonCodeInfo> queryChannelCodeList(String channelNum) {
		List<BLRmButtonCodeInfo> codeList = new ArrayList<BLRmButtonCodeInfo>();
		if (!TextUtils.isEmpty(channelNum)) {
			try {
				if (mModuleRelationInfo == null) {
					ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
					mModuleRelationInfo = relationInfoDao.queryForId(mModuleInfo.getModuleId());
				}
				for (int i = 0; i < channelNum.length(); i++) {
					String num = String.valueOf(channelNum.charAt(i));
					BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
					List<BLRmButtonCodeInfo> tempList = buttonInfoDao.queryBtnIrCodeListByFuncation(mModuleRelationInfo.getRelationId(),
							num);
					if (tempList != null && !tempList.isEmpty()) {
						codeList.add(tempList.get(0));
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return codeList;
	}

	private void queryBtnList() {
		try {
			BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
			List<BLRmButtonInfo> list = blRmButtonInfoDao
					.queryChannelBtnlist(mModuleInfo.getModuleId());
			// Clears and refills the same list instead of replacing it, because the adapter and
			// the task read mBtnList by reference. On SQLException the old contents stay.
			mBtnList.clear();
			mBtnList.addAll(list);
			mStbChannelAdapter.notifyDataSetChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the local row; it is called only after the server has accepted the removal.
	 */
	private void deleteBtn(BLRmButtonInfo btnInfo) {
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			btnDao.deleteById(btnInfo.getButtonId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void updateOrder(List<BLRmButtonInfo> btnList) {
		try {
			BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
			// Writes the on/off buttons and the channels in list order through createOrUpdate.
			btnDao.createOrUpdate(btnList);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving edit mode by back discards an unsaved reorder by reloading the list from the
		// database.
		if (mInEditBtn) {
			mInEditBtn = false;
			existEditBtn();
			queryBtnList();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Serves both the grid and the DragGridView callbacks; drag moves change mBtnList directly.
	 */
	private class StbChannelAdapter extends BaseAdapter implements DragGridViewBaseAdapter {
		/**
		 * Position of the cell being dragged, drawn invisible; -1 means none.
		 */
		private int mHidePosition = -1;

		@Override
		public int getCount() {
			// Outside edit mode one more cell is reported for the trailing add cell.
			return mInEditBtn ? mBtnList.size() : mBtnList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			// No item object or id is supplied; all handlers index mBtnList by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.rm_channel_item_layout, null);
				viewHolder.channelIconView = (ImageView) convertView.findViewById(R.id.channel_icon_view);
				viewHolder.deleteBtn = (ImageView) convertView.findViewById(R.id.btn_delete);
				viewHolder.channelNameView = (TextView) convertView.findViewById(R.id.channel_name_view);
				viewHolder.channelNumView = (TextView) convertView.findViewById(R.id.channel_num_view);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (mHidePosition == position) {
				convertView.setVisibility(View.INVISIBLE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}
			// The add cell hides its texts and badge; its icon is set by the image loader
			// callbacks.
			if (!mInEditBtn && position == mBtnList.size()) {
				viewHolder.deleteBtn.setVisibility(View.INVISIBLE);
				viewHolder.channelNameView.setVisibility(View.INVISIBLE);
				viewHolder.channelNumView.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.channelNameView.setText(mBtnList.get(position).getName());				
				viewHolder.channelNameView.setVisibility(View.VISIBLE);
				viewHolder.channelNumView.setVisibility(View.VISIBLE);
				// The channel number shown is the button's extend.
				viewHolder.channelNumView.setText(mBtnList.get(position).getExtend());
				viewHolder.deleteBtn.setVisibility(mInEditBtn ? View.VISIBLE : View.INVISIBLE);
			}
			// Views are recycled, so the position travels in tags instead of being captured by the
			// listeners.
			viewHolder.deleteBtn.setTag(position);
			viewHolder.channelIconView.setTag(position);
			// The add cell gets a null image uri; the callbacks then show the add icon, and a
			// channel without an image falls back to the default channel icon.
			mImageLoaderUtils.displayImage(position == mBtnList.size() ? null :mBtnList.get(position).getBackgroud(), viewHolder.channelIconView, 
				new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						// Reads the tag rather than the captured position, because the view may
						// have been bound to another position since.
						Integer position = (Integer) view.getTag();
						if (position == mBtnList.size()) {
							((ImageView) view).setImageResource(R.drawable.rm_add_black);
						} else if (loadedImage == null) {
							((ImageView) view).setImageResource(R.drawable.stb_default_channel_icon);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						Integer position = (Integer) view.getTag();
						if (position == mBtnList.size()) {
							((ImageView) view).setImageResource(R.drawable.rm_add_black);
						} else {
							((ImageView) view).setImageResource(R.drawable.stb_default_channel_icon);
						}
					}
			});
			viewHolder.deleteBtn.setOnClickListener(new OnSingleClickListener() {
						@Override
						public void doOnClick(View view) {
							Integer position = (Integer) view.getTag();
							deleteBtnHint(position);
						}

					});
			return convertView;
		}

		private void deleteBtnHint(final int position) {
			BLAlert.showDilog(RMStbChannelActivity.this,
					R.string.str_common_hint,
					R.string.str_settings_place_confirm_delete_member,
					R.string.str_common_sure, R.string.str_common_cancel,
					new BLDialogOnClickListener() {
						@Override
						public void onPositiveClick() {
							super.onPositiveClick();
							// Passing the button as the execute argument makes the task leave it
							// out of the upload and remove it locally after success.
							new EditStbChannelTask(null, null).execute(mBtnList.get(position));
						}
					});
		}

		/* 重新排列数组顺序 */
		@Override
		public void reorderItems(int oldPosition, int newPosition) {
			// Bubbles the moved item one step at a time. On [A,B,C,D] with old 1 and new 3, swaps
			// (1,2) and (2,3) give [A,C,D,B], and set then puts B at index 3.
			if (oldPosition != -1) {
				BLRmButtonInfo temptag = mBtnList.get(oldPosition);
				if (oldPosition < newPosition) {
					for (int i = oldPosition; i < newPosition; i++) {
						Collections.swap(mBtnList, i, i + 1);
					}
				} else if (oldPosition > newPosition) {
					for (int i = oldPosition; i > newPosition; i--) {
						Collections.swap(mBtnList, i, i - 1);
					}
				}
				mBtnList.set(newPosition, temptag);
			}
		}

		/* 设置隐藏的Item */
		@Override
		public void setHideItem(int hidePosition) {
			this.mHidePosition = hidePosition;
			notifyDataSetChanged();
		}

		/* 移除Item */
		@Override
		public void removeItem(int removePosition) {
			// Changes only the in-memory list; the database follows only after a successful
			// upload.
			mBtnList.remove(removePosition);
			notifyDataSetChanged();
		}

		@Override
		public int getItemHeight() {
			return 0;
		}
		
		private class ViewHolder {
			ImageView channelIconView;// 图标
			ImageView deleteBtn;
			TextView channelNameView, channelNumView;
		}
	}
	
	private class MoreAdapter extends TitleMoreAdapter {

		public MoreAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemCount() {
			// Three rows, matching the three branches of onMoreItemClick.
			return 3;
		}

		@Override
		public void getView(int position, TitleViewHolder viewHolder) {
			if (position == 0) {
				viewHolder.moreIconView.setImageResource(R.drawable.icon_telecontrol);
				viewHolder.moreTextView.setText(R.string.str_common_edit);
			} else if (position == 1) {
				viewHolder.moreIconView.setImageResource(R.drawable.icon_timer_white);
				viewHolder.moreTextView.setText(R.string.str_appliances_more_timing);
			} else if (position == 2) {
				viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
				viewHolder.moreTextView.setText(R.string.str_common_properties);;
			}
		}
		
	}

    /**
     * Uploads the whole button set of the module: the on and off buttons first, then the channel
     * list without any deleted button. On success it stores the new family version and updates the
     * local database.
     */
    private class EditStbChannelTask extends AsyncTask<BLRmButtonInfo, Void, FamilyEditResult> {
        private BLProgressDialog progressDialog;
        private BLRmButtonInfo deleteBtnInfo = null;
        private List<BLRmButtonInfo> btnList = new ArrayList<BLRmButtonInfo>();

        public EditStbChannelTask(BLRmButtonInfo onBtn, BLRmButtonInfo offBtn) {
        	// The constructor runs on the calling thread; a null argument is replaced by the
        	// stored button or a new unsaved one.
        	onBtn = (onBtn == null) ? queryButtnInfo("on") : onBtn;
        	offBtn = (offBtn == null) ? queryButtnInfo("off") : offBtn;
        	btnList.add(onBtn);
        	btnList.add(offBtn);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(
                    RMStbChannelActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLRmButtonInfo... params) {
            FamilyEditResult result = null;
            if (params != null && params.length > 0) {
                // An execute argument marks a channel button to delete; without one the task saves
                // order and links.
                deleteBtnInfo = params[0];
            }
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMStbChannelActivity.this);
            // Uploads only after a timestamp request with error 0; otherwise returns null, and
            // onPostExecute only dismisses the dialog.
            if (timestampResult != null && timestampResult.getError() == 0) {
            	CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleParam.setVersion(mFamilyInfo.getVersion());
                
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());
                // The relation record is sent as a JSON string in the module's extend, or null
                // when none was found.
                moduleInfo.setExtend(mModuleRelationInfo != null ? JSON.toJSONString(mModuleRelationInfo) : null);
                
                // Appended after the two on/off entries; remove drops the first element equal to
                // deleteBtnInfo, as judged by its equals.
                btnList.addAll(mBtnList);
                if (deleteBtnInfo != null) {
                    btnList.remove(deleteBtnInfo);
                }
                
                ModuleInfo.ModuleContent mc = new ModuleInfo.ModuleContent();
                mc.setDid(mModuleInfo.getDid());
                // The module content is the JSON array of all uploaded buttons.
                mc.setContent(JSON.toJSONString(btnList));
                moduleInfo.getModuledev().add(mc);
                moduleParam.setModuleinfo(moduleInfo);

                String json = JSON.toJSONString(moduleParam);
                // The JSON payload is AES-encrypted with the key from the timestamp reply. The
                // header is signed with the MD5 of the JSON, a fixed string, the timestamp and the
                // user id, in that order.
                byte[] loginBytes = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam baseHeadParam = new UserHeadParam(
                        timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT"
                                + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                baseHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                baseHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                baseHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser httpAccessor = new FamilyHttpPostAccesser(
                        RMStbChannelActivity.this);
                result = httpAccessor.execute(BLApiUrls.Family.EDIT_MODULE(),
                		mFamilyInfo.getFamilyId(), baseHeadParam, loginBytes,
                        FamilyEditResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            if (!RMStbChannelActivity.this.isFinishing()) {
                // The server result must have error 0 before anything local changes; a failed
                // upload leaves the database and the list as they were.
                if (result != null && result.getError() == 0) {
                	mFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                	// A deletion keeps the screen in edit mode. A save writes all uploaded
                	// buttons, including new on/off records, and leaves edit mode;
                	// notifyDataSetChanged afterwards brings back the add cell.
                	if (deleteBtnInfo != null) {
                		mBtnList.remove(deleteBtnInfo);
                        deleteBtn(deleteBtnInfo);
                    } else {
                        updateOrder(btnList);
                        existEditBtn();
                        mInEditBtn = false;
                    }
                    mStbChannelAdapter.notifyDataSetChanged();
                }
                progressDialog.dismiss();
            }
        }
    }
}
