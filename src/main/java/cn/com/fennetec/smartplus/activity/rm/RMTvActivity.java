/*
 * Drives an infrared TV remote screen: most buttons name a function string, whose learned IR codes
 * are looked up in the local database by module id. The codes are then either sent to the module's
 * device through RmSendIrCodeUtils or, when an INTENT_ACTION component name came in, forwarded
 * with a label to DevCmdsTransferStationActivity instead of being sent. onCreate reads the intent
 * extras first, then wires the views, listeners and layout in that order, and every handler shares
 * the fields it sets. The vertical volume bar turns its progress into a count of repeated volume
 * sends made on a worker thread. The title-bar "more" menu opens edit, timer and property screens,
 * and the property screen's result replaces the module and room.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.rm.RmSendIrCodeUtils;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.BLRmButtonInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonCodeInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLRMControlBtnView;
import cn.com.fennetec.smartplus.view.BLRMVoiceControlView;
import cn.com.fennetec.smartplus.view.BLVoiceControlDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.VerticalSeekBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 红外遥控电视控制界面
 */
public class RMTvActivity extends TitleActivity implements View.OnClickListener {

	/**
	 * Read from the intent in onCreate and replaced by the property screen's result; getModuleId
	 * keys the code lookups and getDid names the device that receives IR codes.
	 */
	private BLModuleInfo mModuleInfo;
	private BLDeviceInfo mDeviceInfo;
	private Button mTvAvBtn, mNumBtn, mOkBtn, mUpBtn, mDownBtn, mLeftBtn, mRghtBtn;// 按键
	private Button mCustomBtn, mMedioBtn;// 按键
	private ImageButton mReturnBtn, mPwrBtn, mMuteBtn;
	private RelativeLayout mTopWindowLayout;
	private RelativeLayout mGuideLayout;
	private BLRMControlBtnView mChannelControl = null;
	private BLRMVoiceControlView mVoiceControl = null;
	private VerticalSeekBar mVoiceSeekBar = null;
	private boolean isPeriodSend = false;
	private RmSendIrCodeUtils mRmSendIrCodeUtils;
	/**
	 * Null means codes are sent straight away; non-null means the screen only picks a command to
	 * forward, and the "more" button is not added.
	 */
	private String mComponentName;
	private Vibrator mVibrator;
	/**
	 * Created on the first seek-bar progress change and reused afterwards, so later drags only
	 * update its text.
	 */
	private BLVoiceControlDialog mVoiceDialog = null;
	private BLRoomInfo mRoomIno;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_tv_layout);

		setBackWhiteVisible();
		setBodyNoPadding();
		// These extras must be read before setListener runs, because it checks mComponentName to
		// decide on the "more" button; a missing INTENT_MODEL fails at the getDid call below.
		mComponentName = getIntent().getStringExtra("INTENT_ACTION");
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
		mRoomIno = (BLRoomInfo)getIntent().getSerializableExtra("INTENT_ROOM");
		mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		findView();
		setListener();
		init();
	}

	private void findView() {
		mTopWindowLayout = (RelativeLayout) findViewById(R.id.top_window_layout);
		mGuideLayout = (RelativeLayout) findViewById(R.id.guide_layout);
		mTvAvBtn = (Button) findViewById(R.id.btn_avtv);
		mNumBtn = (Button) findViewById(R.id.btn_num);
		mOkBtn = (Button) findViewById(R.id.btn_ok);
		mUpBtn = (Button) findViewById(R.id.btn_up);
		mDownBtn = (Button) findViewById(R.id.btn_down);
		mLeftBtn = (Button) findViewById(R.id.btn_left);
		mRghtBtn = (Button) findViewById(R.id.btn_right);
		mCustomBtn = (Button) findViewById(R.id.btn_custom);
		mMedioBtn = (Button) findViewById(R.id.btn_medio);

		mMuteBtn = (ImageButton) findViewById(R.id.btn_mute);
		mPwrBtn = (ImageButton) findViewById(R.id.btn_pwr);
		mReturnBtn = (ImageButton) findViewById(R.id.btn_return);

		mChannelControl = (BLRMControlBtnView) findViewById(R.id.channel_control);

		mVoiceControl = (BLRMVoiceControlView) findViewById(R.id.vol_control_view);
		mVoiceSeekBar = (VerticalSeekBar) findViewById(R.id.vol_control_seek_bar);
	}

	private void setListener() {
		// All of these go to onClick, which uses the view's tag as the function name, so a button
		// without a tag does nothing.
		mTvAvBtn.setOnClickListener(this);
		mOkBtn.setOnClickListener(this);
		mUpBtn.setOnClickListener(this);
		mDownBtn.setOnClickListener(this);
		mLeftBtn.setOnClickListener(this);
		mRghtBtn.setOnClickListener(this);
		mMuteBtn.setOnClickListener(this);
		mPwrBtn.setOnClickListener(this);
		mReturnBtn.setOnClickListener(this);
		// Closing is saved in settings, so init keeps the guide hidden on later visits.
		mGuideLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				AppContents.getSettingInfo().rmGuideClose();
				mGuideLayout.setVisibility(View.GONE);
			}
		});
		// The number, custom and media screens get the same module and component name, so they run
		// in the same send-or-forward mode as this one.
		mNumBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.putExtra("INTENT_ACTION", mComponentName);
				intent.setClass(RMTvActivity.this, RMTvNumActivity.class);
				startActivity(intent);
			}
		});

		mCustomBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.putExtra("INTENT_ACTION", mComponentName);
				intent.setClass(RMTvActivity.this, RMTvCustomActivity.class);
				startActivity(intent);
			}
		});

		mMedioBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.putExtra("INTENT_ACTION", mComponentName);
				intent.setClass(RMTvActivity.this, RMMediaActivity.class);
				startActivity(intent);
			}
		});

		// Channel keys have no tag of their own, so the function names are passed directly to
		// sendCmd.
		mChannelControl.setOnUpClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				sendCmd("channel_up");
			}
		});
		mChannelControl.setOnDownClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendCmd("channel_down");
			}
		});
		// Each press of the volume keys sends one command through sendCmd.
		mVoiceControl.setUpBtnTouchListener(new BLRMVoiceControlView.OnButtonTouchListener() {

			@Override
			public void onUp() {
				isPeriodSend = false;
			}

			@Override
			public void onDown() {
				sendCmd("volume_up");
			}
		});

		mVoiceControl.setDownBtnTouchListenner(new BLRMVoiceControlView.OnButtonTouchListener() {

			@Override
			public void onUp() {
				isPeriodSend = false;
			}

			@Override
			public void onDown() {
				sendCmd("volume_down");
			}
		});

		mVoiceSeekBar.setSeekBarChangeListnener(new VerticalSeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopChange(final int progress) {

				// Drag callbacks can arrive while the activity is closing; showing or starting
				// anything then is skipped.
				if (isFinishing()) {
					return;
				}
				if (mVoiceDialog != null && mVoiceDialog.isShowing()) {
					mVoiceDialog.dismiss();
				}
				// Progress 0 to 50 lowers the volume and anything above 50 raises it, so the
				// middle of the bar is the no-change point.
				String func = "volume_down";
				if (progress <= 50) {
					func = "volume_down";
				} else {
					func = "volume_up";
				}
				final List<BLRmButtonCodeInfo> codeList = queryCodeList(func);
				// Nothing is sent until the button has been learned; the same toast is shown as in
				// sendCmd.
				if (codeList == null || codeList.isEmpty()) {
					BLCommonUtils.toastShow(RMTvActivity.this, R.string.str_devices_learn_button_first);
					return;
				}
				// Forward mode picks the command only, without the repeat count that the direct
				// branch derives from progress.
				if (mComponentName != null) {
					Intent intent = new Intent();
					// The cast requires the DAO to return an ArrayList so the list can travel as a
					// Serializable extra.
					intent.putExtra("INTENT_ARRAY", (ArrayList<?>) codeList);
					intent.putExtra("INTENT_ACTION", func);
					intent.putExtra("INTENT_NAME", getBtnName(func));
					intent.putExtra("INTENT_MODEL", mModuleInfo);
					intent.putExtra("INTENT_ACTION", mComponentName);
					intent.setClass(RMTvActivity.this, DevCmdsTransferStationActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					// A short vibration marks the start of the repeated sends.
					if (mVibrator != null) {
						mVibrator.vibrate(50);
					}
					// Repeats block with sleeps, so they run off the UI thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// Integer division gives the repeat count: progress 20 gives 10 - 4 =
							// 6, 0 gives 10, 50 gives 0, 75 gives (75 - 50) / 5 = 5 and 100 gives
							// 10.
							int size = 0;
							if (progress <= 50) {
								size = 10 - progress / 5;
							} else {
								size = (progress - 50) / 5;
							}
							for (int i = 0; i < size; i++) {
								// Each repeat sends the whole code list with its own delays, then
								// pauses 100 ms before the next.
								sendPeriodIrCode(mModuleInfo.getDid(), codeList);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							mVibrator.cancel();
						}
					}).start();
				}
			}

			@Override
			public void onProgressChange(int progress) {

				if (isFinishing()) {
					return;
				}
				// The label uses the same formula as the repeat count, so progress 20 shows "-6"
				// and 75 shows "+5", and exactly 50 shows "-0".
				String value = "";
				if (progress <= 50) {
					value = "-" + (10 - (progress / 5));
				} else {
					value = "+" + (progress - 50) / 5;
				}

				if (mVoiceDialog == null) {
					mVoiceDialog = BLVoiceControlDialog.createDialog(RMTvActivity.this, value);
				} else {
					mVoiceDialog.setMessage(value);
				}
				// The dialog is shown only once per drag and never while finishing.
				if (!mVoiceDialog.isShowing() && !isFinishing()) {
					mVoiceDialog.show();
				}
			}
		});

		// Only direct mode gets the "more" button, which logs a click event with module id and did
		// before opening the menu.
		if (mComponentName == null) {
			setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {

				@Override
				public void doOnClick(View v) {
					HashMap<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("moduleId", mModuleInfo.getModuleId());
					dataMap.put("did", mModuleInfo.getDid());
					BLAppStatsticUtils.setEventOnClick("dev_more_option", dataMap);
					showMoreSelectWindow();
				}
			});
		}
	}

	private void init() {
		// The casts require the top window's parent to be a LinearLayout and the guide's parent to
		// be a FrameLayout.
		LinearLayout.LayoutParams buildParams = (LinearLayout.LayoutParams) mTopWindowLayout.getLayoutParams();
		FrameLayout.LayoutParams guideParams = (FrameLayout.LayoutParams) mGuideLayout.getLayoutParams();
		int top = 0;
		// From KitKat on, BLSettings.STATUS_HEIGHT is added to the 55 dp offset, so content starts
		// below both the title and status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			top = BLCommonUtils.dip2px(this, 55) + BLSettings.STATUS_HEIGHT;
		} else {
			top = BLCommonUtils.dip2px(this, 55);
		}
		buildParams.topMargin = top;
		// The guide sits 10 dp higher than the top window.
		guideParams.topMargin = top - BLCommonUtils.dip2px(this, 10);
		mGuideLayout.setLayoutParams(guideParams);
		mTopWindowLayout.setLayoutParams(buildParams);
		mGuideLayout.setVisibility(AppContents.getSettingInfo().rmGuide() ? View.VISIBLE : View.GONE);
		setMoreAdapter(new MoreAdapter(this));
		showAddStBHint();
	}

	private void showAddStBHint() {

		// The hint appears at most once: its flag is closed before the dialog opens, but while a
		// set-top box exists the method returns without closing it, so the check repeats on later
		// visits.
		boolean isShowHint = AppContents.getSettingInfo().commonGuide("rm_tv_add_stb_hint");
		if (isShowHint) {
			if (hasStbModule()) {
				return;
			}
			AppContents.getSettingInfo().commonGuideClose("rm_tv_add_stb_hint");
			BLAlert.showDilog(this, 0, R.string.str_tv_add_topbox_hint, R.string.str_add_topbox, R.string.str_doest_add_topbox,
					new BLDialogOnClickListener() {

						@Override
						public void onPositiveClick() {
							super.onPositiveClick();
							Intent intent = new Intent();
							intent.putExtra("INTENT_NAME", getString(R.string.str_devices_set_top_box));
							intent.putExtra("INTENT_DEVICE", mDeviceInfo);
							intent.putExtra("INTENT_ROOM", mRoomIno);
							// Type 12 is the same module type that hasStbModule counts as a
							// set-top box.
							intent.putExtra("INTENT_TYPE", 12);
							intent.putExtra("INTENT_IMAGE_PATH", BLApiUrls.Family.RM_STB());
							// For the "us" country code the combined AC/TV brand list opens
							// instead of the set-top box brand list.
							if (BLCommonUtils.getCountry().toLowerCase().equals("us")) {
								intent.setClass(RMTvActivity.this, RMAcTvBrandListActivity.class);
							} else {
								intent.setClass(RMTvActivity.this, RMStbBrandListActivity.class);
							}
							startActivity(intent);
						}
					});
		}

	}

	/**
	 * True when the current family holds any type-12 module; a database error returns false, which
	 * lets the hint show.
	 */
	private boolean hasStbModule() {
		try {
			BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
			// Depends on the static family info in HomePageActivity being set before this screen
			// opens.
			List<BLModuleInfo> moduleList = dao.queryModuleListByFamilyId(HomePageActivity.mBlFamilyInfo.getFamilyId(), 12);
			return !moduleList.isEmpty();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Positions follow MoreAdapter's row order; any position past 1 opens the property screen.
	 */
	@Override
	public void onMoreItemClick(int position, Object object) {
		super.onMoreItemClick(position, object);
		if (position == 0) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomIno);
			intent.setClass(RMTvActivity.this, RMTvEditActivity.class);
			startActivity(intent);
		} else if (position == 1) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomIno);
			intent.setClass(RMTvActivity.this, RMTimerListActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra("INTENT_DEVICE", mDeviceInfo);
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomIno);
			intent.setClass(RMTvActivity.this, RMModuleMoreActivity.class);
			// Request code 5 is the one onActivityResult checks to take back the edited module and
			// room.
			startActivityForResult(intent, 5);
		}
	}

	@Override
	protected void onActivityResult(int reqeustCode, int resultCode, Intent data) {
		super.onActivityResult(reqeustCode, resultCode, data);
		if (reqeustCode == 5 && resultCode == RESULT_OK) {
			// A changed name is shown at once through initView; onResume also resets the title
			// when returning from the other screens.
			mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
			mRoomIno = (BLRoomInfo) data.getSerializableExtra("INTENT_ROOM");
			initView();
		}
	}

	private void initView() {
		setTitle(mModuleInfo.getName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	@Override
	public void onClick(View v) {
		// The tag comes from the layout and must be a String function name such as "power" or
		// "mute".
		String funcation = (String) v.getTag();
		if (!TextUtils.isEmpty(funcation)) {
			sendCmd(funcation);
		}
	}

	/**
	 * Maps a function string to the label passed with forwarded commands; any string not listed,
	 * including an unknown one, falls back to the power label.
	 */
	private String getBtnName(String funcation) {

		String name;
		if (funcation.equals("power")) {
			name = getString(R.string.str_devices_box_test_power);
		} else if (funcation.equals("mute")) {
			name = getString(R.string.str_devices_mute);
		} else if (funcation.equals("tv_av")) {
			name = getString(R.string.str_devices_change_mode);
		} else if (funcation.equals("volume_up")) {
			name = getString(R.string.str_devices_volume_up);
		} else if (funcation.equals("volume_down")) {
			name = getString(R.string.str_devices_volume_down);
		} else if (funcation.equals("exit")) {
			name = getString(R.string.str_devices_quit);
		} else if (funcation.equals("channel_up")) {
			name = getString(R.string.str_devices_channel_up);
		} else if (funcation.equals("channel_down")) {
			name = getString(R.string.str_devices_channel_down);
		} else if (funcation.equals("up")) {
			name = getString(R.string.str_devices_tv_test_up_button);
		} else if (funcation.equals("down")) {
			name = getString(R.string.str_devices_test_down_button);
		} else if (funcation.equals("left")) {
			name = getString(R.string.str_devices_test_left_button);
		} else if (funcation.equals("right")) {
			name = getString(R.string.str_devices_test_right_button);
		} else if (funcation.equals("ok")) {
			name = getString(R.string.str_devices_ok);
		} else if (funcation.equals("0")) {
			name = getString(R.string.str_devices_test_number_zero);
		} else if (funcation.equals("1")) {
			name = getString(R.string.str_devices_test_number_one);
		} else if (funcation.equals("2")) {
			name = getString(R.string.str_devices_test_number_two);
		} else if (funcation.equals("3")) {
			name = getString(R.string.str_devices_test_number_three);
		} else if (funcation.equals("4")) {
			name = getString(R.string.str_devices_test_number_four);
		} else if (funcation.equals("5")) {
			name = getString(R.string.str_devices_test_number_five);
		} else if (funcation.equals("6")) {
			name = getString(R.string.str_devices_test_number_six);
		} else if (funcation.equals("7")) {
			name = getString(R.string.str_devices_test_number_seven);
		} else if (funcation.equals("8")) {
			name = getString(R.string.str_devices_test_number_eight);
		} else if (funcation.equals("9")) {
			name = getString(R.string.str_devices_test_number_nine);
		} else if (funcation.equals("playback")) {
			name = getString(R.string.str_devices_return);
		} else if (funcation.equals("channel_length")) {
			name = getString(R.string.str_devices_switch);
		} else {
			name = getString(R.string.str_devices_box_test_power);
		}
		return name;
	}

	/**
	 * Returns null when the query throws, and callers treat null the same as an empty list by
	 * asking the user to learn the button first.
	 */
	private List<BLRmButtonCodeInfo> queryCodeList(String funcation) {

		List<BLRmButtonCodeInfo> resultList = null;
		try {
			BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
			resultList = blRmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), funcation);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return resultList;
	}

	/**
	 * Blocks the calling thread, so it is only called from the worker thread. Before each code it
	 * sleeps: the first code uses its own delay (a negative one becomes 0), and later codes with a
	 * delay of 0 or less wait 200 ms. Delays of 0, 0 and 500 give waits of 0, 200 and 500 ms.
	 */
	private void sendPeriodIrCode(String did, List<BLRmButtonCodeInfo> codeList) {

		for (int i = 0; i < codeList.size(); i++) {
			BLRmButtonCodeInfo codeInfo = codeList.get(i);
			try {
				int delay = i != 0 && codeInfo.getDelay() <= 0 ? 200 : codeInfo.getDelay();
				Thread.sleep(Math.max(0, delay));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mRmSendIrCodeUtils.sendIrCode(did, codeInfo.getCode());
		}
	}

	/**
	 * Shared by tagged buttons, channel keys and the volume keys: forward mode passes codes,
	 * function, label and module to the transfer screen, and direct mode sends them.
	 */
	private void sendCmd(String funcation) {
		List<BLRmButtonCodeInfo> codeList = queryCodeList(funcation);
		if (codeList == null || codeList.isEmpty()) {
			BLCommonUtils.toastShow(RMTvActivity.this, R.string.str_devices_learn_button_first);
			return;
		}
		if (mComponentName != null) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_ARRAY", (ArrayList<?>) codeList);
			intent.putExtra("INTENT_ACTION", funcation);
			intent.putExtra("INTENT_NAME", getBtnName(funcation));
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ACTION", mComponentName);
			intent.setClass(RMTvActivity.this, DevCmdsTransferStationActivity.class);
			// CLEAR_TOP lets an existing transfer screen in the back stack receive the command
			// instead of a new copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			// Direct mode hands the whole code list for the module's device to
			// RmSendIrCodeUtils.execute.
			mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), codeList);
		}
	}

	/**
	 * Fills the three "more" menu rows; their order must match the positions handled in
	 * onMoreItemClick.
	 */
	private class MoreAdapter extends TitleMoreAdapter {

		public MoreAdapter(Context context) {
			super(context);
		}

		@Override
		public int getItemCount() {
			return 3;
		}

		@Override
		public void getView(int position, TitleMoreAdapter.TitleViewHolder viewHolder) {
			if (position == 0) {
				viewHolder.moreIconView.setImageResource(R.drawable.icon_telecontrol);
				viewHolder.moreTextView.setText(R.string.str_devices_remote_correction);
			} else if (position == 1) {
				viewHolder.moreIconView.setImageResource(R.drawable.icon_timer_white);
				viewHolder.moreTextView.setText(R.string.str_appliances_more_timing);
			} else if (position == 2) {
				viewHolder.moreIconView.setImageResource(R.drawable.icon_set_white);
				viewHolder.moreTextView.setText(R.string.str_common_properties);
			}

		}
	}
}
