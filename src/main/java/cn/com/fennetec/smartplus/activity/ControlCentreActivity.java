/*
 * Shows a grid of tiles for the devices linked to one parent module, which arrives in the intent.
 * Each tile lets the user switch that device. Module records are loaded from the database, and
 * each gets a tile by type: types 15, 16 and 17 become one-, two- and three-line switch tiles that
 * send stored IR codes, and any other type becomes a power tile toggled through the SDK. While the
 * screen is resumed, a timer polls each module's status every 3 seconds and records the power
 * value in mModuStatusMap, which the toggle task reads to pick on or off. onCreate must call
 * findView, initMetro, loadData and initView in that order, because each step uses what the one
 * before it set up.
 */
package cn.com.fennetec.smartplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.rm.RMTcSwitchActivity;
import cn.com.fennetec.smartplus.activity.sp.SpMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLModuleStatusUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRoomInfoDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleStatusInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.MetroLayout;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ControlCentreActivity extends TitleActivity {

	/**
	 * Container for all tiles; initMetro must size it before initView adds any item.
	 */
	private MetroLayout mModuleGridView;
	private BLFamilyInfo mFamilyInfo;
	private BLImageLoaderUtils mBlImageLoaderUtils;

	/**
	 * Filled once by loadData in the order the link rows are returned; updateOrder writes each
	 * module's index here back as its stored order.
	 */
	private List<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();

	/**
	 * Parent module from the "INTENT_MODEL" extra; when it is null, loadData adds nothing and the
	 * grid stays empty.
	 */
	private BLModuleInfo mModuleInfo;
	/**
	 * Maps a module to its tile view so status results can update the right tile; only addSpView
	 * registers entries.
	 */
	private HashMap<BLModuleInfo, View> mModuViewMap = new HashMap<BLModuleInfo, View>();
	/**
	 * Last known power per module id, where 1 means on; written by the status poll and by a
	 * successful toggle, and read by SwtichControlTask to choose the next state.
	 */
	private HashMap<String, Integer> mModuStatusMap = new HashMap<String, Integer>();

	/**
	 * Non-null only between onResume and onPause, so at most one polling timer runs.
	 */
	private Timer mRefreshModuleTimer;
	private BLModuleStatusUtils mBlModuleStatusUtils;
	private RmSendIrCodeUtils mRmSendIrCodeUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_centre_layout);
		setTitle(R.string.str_common_control_center);
		setBackWhiteVisible();
		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
		mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
		mFamilyInfo = HomePageActivity.mBlFamilyInfo;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		mBlModuleStatusUtils = BLModuleStatusUtils.getInstance();
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
				"INTENT_MODEL");
		findView();
		setListener();
		initMetro();
		loadData();
		initView();
	}

	private void findView() {
		mModuleGridView = (MetroLayout) findViewById(R.id.module_gridview);
	}

	private void setListener() {
	}

	private void initMetro() {
		// Fits as many 150dp columns as the screen width allows and splits the width evenly; for
		// example, a width of 1080px with 150dp at 450px gives 2 columns of 540px each.
		int numCount = BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 150.0F);
		int itemSize = BLSettings.P_WIDTH / numCount;
		mModuleGridView.setMetroItemSize(BLSettings.P_WIDTH, itemSize * 2,
				itemSize, itemSize, 0);
	}

	private void loadData() {
		try {
			// Each link row names its device either by a module id or by device id plus sub-device
			// id, so the lookup below tries whichever is present.
			if (mModuleInfo != null) {
				// 查询模组包含的设备列表
				BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
				BLModuleDevTableDao blModuleDevTableDao = new BLModuleDevTableDao(
						getHelper());
				List<BLModuleDevInfo> list = blModuleDevTableDao
						.queryModuleDevList(mModuleInfo.getModuleId());
				for (BLModuleDevInfo moduleDevInfo : list) {
					BLModuleInfo moduleInfo = null;
					if (!TextUtils.isEmpty(moduleDevInfo.getDevModuleId())) {
						moduleInfo = dao.queryForId(moduleDevInfo.getDevModuleId());
					} else {
						moduleInfo = dao.queryModuleInfoByDeviceId(
								moduleDevInfo.getDid(),
								moduleDevInfo.getSdid());
					}
					// Link rows that match no module record are skipped instead of adding a null
					// tile.
					if(moduleInfo != null){
						mModuleList.add(moduleInfo);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		for (int i = 0; i < mModuleList.size(); i++) {
			BLModuleInfo moduleInfo = mModuleList.get(i);
			LayoutInflater inflater = getLayoutInflater();
			// The tile type follows the module type, and the same 15/16/17 split is used by
			// isTcModule when opening the detail screen.
			if (moduleInfo.getType() == 15) {
				addTc1View(inflater, moduleInfo);
			} else if (moduleInfo.getType() == 16) {
				addTc2View(inflater, moduleInfo);
			} else if (moduleInfo.getType() == 17) {
				addTc3View(inflater, moduleInfo);
			} else {
				addSpView(inflater, moduleInfo);
			}

		}
	}

	private void addTc1View(LayoutInflater inflater,
			final BLModuleInfo moduleInfo) {
		View metroItemView = inflater.inflate(
				R.layout.control_centre_tc1_item_layout, null);
		TextView moduleName = (TextView) metroItemView
				.findViewById(R.id.module_name);
		ImageView moreButton = (ImageView) metroItemView
				.findViewById(R.id.btn_set);
		Button onBtn = (Button) metroItemView.findViewById(R.id.btn_on);
		Button offBtn = (Button) metroItemView.findViewById(R.id.btn_off);
		moduleName.setText(moduleInfo.getName());
		// Each line button sends the codes stored for a key of the form "line_N_on" or
		// "line_N_off"; sendRmBtnCode does the lookup.
		onBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_1_on");
			}
		});
		offBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_1_off");
			}
		});
		moreButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				more(moduleInfo);
			}
		});
		// Passes 2 to addItemView, as the power tile does, while the two- and three-line tiles
		// pass 1.
		mModuleGridView.addItemView(metroItemView, 2);
	}

	private void addTc2View(LayoutInflater inflater,
			final BLModuleInfo moduleInfo) {
		View metroItemView = inflater.inflate(
				R.layout.control_centre_tc2_item_layout, null);
		TextView moduleName = (TextView) metroItemView
				.findViewById(R.id.module_name);
		ImageView moreButton = (ImageView) metroItemView
				.findViewById(R.id.btn_set);
		Button on1Btn = (Button) metroItemView.findViewById(R.id.btn_line_1_on);
		Button off1Btn = (Button) metroItemView
				.findViewById(R.id.btn_line_1_off);
		Button on2Btn = (Button) metroItemView.findViewById(R.id.btn_line_2_on);
		Button off2Btn = (Button) metroItemView
				.findViewById(R.id.btn_line_2_off);
		moduleName.setText(moduleInfo.getName());
		on1Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_1_on");
			}
		});
		off1Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_1_off");
			}
		});
		on2Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_2_on");
			}
		});
		off2Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_2_off");
			}
		});
		moreButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				more(moduleInfo);
			}
		});
		// TC tiles are never put in mModuViewMap, so status polling has no tile of this kind to
		// redraw.
		mModuleGridView.addItemView(metroItemView, 1);
	}

	private void addTc3View(LayoutInflater inflater,
			final BLModuleInfo moduleInfo) {
		View metroItemView = inflater.inflate(
				R.layout.control_centre_tc3_item_layout, null);
		ImageView moreButton = (ImageView) metroItemView
				.findViewById(R.id.btn_set);

		TextView moduleName = (TextView) metroItemView
				.findViewById(R.id.module_name);
		Button on1Btn = (Button) metroItemView.findViewById(R.id.btn_line_1_on);
		Button off1Btn = (Button) metroItemView
				.findViewById(R.id.btn_line_1_off);
		Button on2Btn = (Button) metroItemView.findViewById(R.id.btn_line_2_on);
		Button off2Btn = (Button) metroItemView
				.findViewById(R.id.btn_line_2_off);
		Button on3Btn = (Button) metroItemView.findViewById(R.id.btn_line_3_on);
		Button off3Btn = (Button) metroItemView
				.findViewById(R.id.btn_line_3_off);
		moduleName.setText(moduleInfo.getName());
		on1Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_1_on");
			}
		});
		off1Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_1_off");
			}
		});
		on2Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_2_on");
			}
		});
		off2Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_2_off");
			}
		});
		on3Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_3_on");
			}
		});
		off3Btn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				sendRmBtnCode(moduleInfo,
						"line_3_off");
			}
		});
		moreButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				more(moduleInfo);
			}
		});
		mModuleGridView.addItemView(metroItemView, 1);
	}

	/**
	 * Looks up every stored IR code saved for this module under the given function key and hands
	 * the whole list to RmSendIrCodeUtils for the module's device; if no codes are stored, nothing
	 * is sent and the user gets no feedback.
	 */
	private void sendRmBtnCode(BLModuleInfo moduleInfo, String funcation) {
		try {
			BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(
					getHelper());
			List<BLRmButtonCodeInfo> codeList = blRmButtonInfoDao
					.queryBtnIrCodeListByFuncation(moduleInfo.getModuleId(),
							funcation);
			if (codeList != null && !codeList.isEmpty()) {
				mRmSendIrCodeUtils.execute(moduleInfo.getDid(), codeList);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void addSpView(LayoutInflater inflater,
			final BLModuleInfo moduleInfo) {
		View metroItemView = inflater.inflate(
				R.layout.control_centre_item_layout, null);
		ImageView moduleIcon = (ImageView) metroItemView
				.findViewById(R.id.module_icon);
		ImageView moreButton = (ImageView) metroItemView
				.findViewById(R.id.btn_set);
		TextView moduleName = (TextView) metroItemView
				.findViewById(R.id.module_name);
		moduleName.setText(moduleInfo.getName());
		moreButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				more(moduleInfo);
			}
		});
		// Tapping anywhere on the tile toggles power on the shared task executor; the gear button
		// handles the detail screen separately.
		metroItemView.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				new SwtichControlTask()
						.executeOnExecutor(
								EControlApplication.FULL_TASK_EXECUTOR,
								moduleInfo);
			}
		});
		// Loads the icon without blocking; after loading, the view's tag holds a Bitmap in both
		// cases, either the loaded image or the decoded default icon.
		mBlImageLoaderUtils.displayImage(moduleInfo.getIconPath(), moduleIcon,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if (loadedImage == null) {
							((ImageView) view)
									.setImageResource(R.drawable.default_module_icon);
							view.setTag(BitmapFactory.decodeResource(
									getResources(),
									R.drawable.default_module_icon));
						} else {
							view.setTag(loadedImage);
						}

					}
				});
		// Registered so refreshModuleState and SwtichControlTask can find this tile to update its
		// state text.
		mModuViewMap.put(moduleInfo, metroItemView);
		mModuleGridView.addItemView(metroItemView, 2);
	}

	/**
	 * Picks the detail screen by module type: type 1 opens the SP screen, types 15 to 17 open the
	 * switch screen along with the module's room record, and any other type opens the H5 page.
	 * Each gets the module and its device from the device manager cache.
	 */
	private void more(BLModuleInfo moduleInfo) {
		if (moduleInfo.getType() == 1) {// SP
			Intent intent = new Intent();
			intent.putExtra("INTENT_MODEL", moduleInfo);
			intent.putExtra("INTENT_DEVICE", mApplication.mBLDeviceManager
					.queryDeivceFromCache(moduleInfo.getDid()));
			intent.setClass(this, SpMainActivity.class);
			startActivity(intent);
		} else if (isTcModule(moduleInfo)) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_MODEL", moduleInfo);
			intent.putExtra("INTENT_DEVICE", mApplication.mBLDeviceManager
					.queryDeivceFromCache(moduleInfo.getDid()));
			intent.putExtra("INTENT_ROOM",
					queryRoomInfo(moduleInfo.getRoomId()));
			intent.setClass(this, RMTcSwitchActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra("INTENT_MODEL", moduleInfo);
			intent.putExtra("INTENT_DEVICE", mApplication.mBLDeviceManager
					.queryDeivceFromCache(moduleInfo.getDid()));
			intent.setClass(this, DNAH5Activity.class);
			startActivity(intent);
		}

	}

	/**
	 * Returns null when the room id has no record or the query throws, so the switch screen can
	 * receive a null room extra.
	 */
	private BLRoomInfo queryRoomInfo(String roomId) {
		BLRoomInfo info = null;
		try {
			BLRoomInfoDao dao = new BLRoomInfoDao(getHelper());
			info = dao.queryForId(roomId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return info;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling while the screen is not visible and clears the field, because a cancelled
		// java.util.Timer cannot be scheduled again and onResume must build a new one.
		if (mRefreshModuleTimer != null) {
			mRefreshModuleTimer.cancel();
			mRefreshModuleTimer = null;
		}
	}

	private boolean isTcModule(BLModuleInfo moduleInfo) {
		return moduleInfo.getType() == 15
				|| moduleInfo.getType() == 16
				|| moduleInfo.getType() == 17;
	}

	/**
	 * Runs on the timer thread and starts one status query for each loaded module; each successful
	 * result updates the power map and then redraws that module's tile.
	 */
	private void refreshModuleState() {
		int size = mModuleList.size();
		for (int i = 0; i < size; i++) {
			Object object = mModuleList.get(i);
			if (object instanceof BLModuleInfo) {
				final BLModuleInfo moduleInfo = (BLModuleInfo) object;
				mBlModuleStatusUtils.queryStatus(getHelper(), moduleInfo,
						new BLModuleStatusUtils.OnQueryListener() {
							@Override
							public void success(BLModuleInfo moduleInfo,
									int pwr, BLModuleStatusInfo statusInfo) {
								View view = mModuViewMap.get(moduleInfo);
								mModuStatusMap
										.put(moduleInfo.getModuleId(), pwr);
								refreshSPView(view, moduleInfo,
										pwr);
							}

						});
			}
		}

	}

	private void refreshSPView(View view, BLModuleInfo moduleInfo, Integer pwr) {
		TextView moduleSateView = (TextView) view
				.findViewById(R.id.module_state_view);
		// A device state of 3 is shown as the offline text in red, and in that case the power
		// value is ignored.
		if (BLLet.Controller.queryDeviceState(moduleInfo.getDid()) == 3) {
			moduleSateView
					.setText(R.string.str_main_device_offline);
			moduleSateView.setTextColor(getResources().getColor(R.color.red));
		} else {
			// Only a power value of 1 shows ON; 0, any other value or null shows OFF in gray.
			if (pwr != null && pwr == 1) {
				moduleSateView.setText("ON");
				moduleSateView.setTextColor(getResources().getColor(
						R.color.green));
			} else {
				moduleSateView.setText("OFF");
				moduleSateView.setTextColor(getResources().getColor(
						R.color.gray));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The null check keeps a second onResume without an onPause in between from starting a
		// duplicate timer; the first poll runs at once and then every 3000 ms.
		if (mRefreshModuleTimer == null) {
			mRefreshModuleTimer = new Timer();
			mRefreshModuleTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					refreshModuleState();
				}
			}, 0, 3000);
		}
	}


	/**
	 * Stores each module's current position in mModuleList as the orderIndex of its link row under
	 * the parent module. Rows are matched by parent module id, device id and sub-device id, and
	 * rows that are not found are skipped.
	 */
	private void updateOrder() {
		try {
			BLModuleDevTableDao blModuleDevTableDao = new BLModuleDevTableDao(
					getHelper());
			BLModuleDevInfo blModuleDevInfo;
			BLModuleInfo info;
			for (int i = 0; i < mModuleList.size(); i++) {
				info = mModuleList.get(i);
				blModuleDevInfo = blModuleDevTableDao.queryModuleByDeviceId(
						mModuleInfo.getModuleId(), info.getDid(),
						info.getSubDevId());
				if (blModuleDevInfo != null) {
					blModuleDevInfo.setOrderIndex(i);
					blModuleDevTableDao.createOrUpdate(blModuleDevInfo);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with request code 0x05 and RESULT_OK closes this screen through back().
		if (resultCode == Activity.RESULT_OK && requestCode == 0x05) {
			back();
		}
	}

	/**
	 * Toggles a power tile off the UI thread, with a progress dialog shown while the SDK call
	 * runs.
	 */
	private class SwtichControlTask extends
			AsyncTask<BLModuleInfo, Void, BLStdControlResult> {

		/**
		 * Shown in onPreExecute and always dismissed first in onPostExecute, even when the
		 * activity is finishing.
		 */
		private BLProgressDialog blProgressDialog;

		/**
		 * Saved in doInBackground so onPostExecute knows which map entry and tile to update.
		 */
		private BLModuleInfo moduleInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(
					ControlCentreActivity.this, null);
			blProgressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(BLModuleInfo... params) {
			moduleInfo = params[0];
			// Reads the status recorded by the last poll or toggle; for example, a stored 1 sends
			// 0 (off), while 0 or no entry yet sends 1 (on).
			Integer statusInfo = mModuStatusMap.get(moduleInfo.getModuleId());
			// Toggle: switch off when known to be on, otherwise switch on
			BLStdControlParam stdControlParam = BLDevCtrDataUtils
					.pwrSet((statusInfo != null && statusInfo == 1) ? 0 : 1);
			// Blocking SDK call, which is why it runs in doInBackground; it targets the module's
			// device and sub-device.
			BLStdControlResult result = BLLet.Controller.dnaControl(
					params[0].getDid(), params[0].getSubDevId(),
					stdControlParam);
			return result;
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			blProgressDialog.dismiss();
			// Nothing is shown once the activity is finishing, so no toast or tile update reaches
			// a closing screen.
			if (isFinishing()) {
				return;
			}
			// A null result is treated as a network failure and gets the generic network error
			// toast.
			if (result == null) {
				BLCommonUtils.toastShow(ControlCentreActivity.this,
						R.string.str_err_network);
				return;
			}
			// An SDK failure status is turned into a readable message from its status code, and
			// the stored state is left unchanged.
			if (!result.succeed()) {
				BLCommonUtils.toastShow(
						ControlCentreActivity.this,
						BLNetworkErrorMsgUtils.codeMessage(
								ControlCentreActivity.this, result.getStatus()));
				return;
			}
			// On success, the power value comes from the device's reply rather than the requested
			// value, and it updates the map before the tile is redrawn.
			int pwr = BLDevCtrDataUtils.pwrParse(result.getData());
			mModuStatusMap.put(moduleInfo.getModuleId(), pwr);
			View view = mModuViewMap.get(moduleInfo);
			refreshSPView(view, moduleInfo, pwr);
		}
	}

}
