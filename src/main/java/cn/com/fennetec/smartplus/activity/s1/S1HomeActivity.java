/*
 * Shows the sensors attached to a hub device, its arming mode and its alarm state, and sends
 * commands to the device as passthrough byte packets built and parsed by BLNetWorkDataParser.
 * onCreate runs findView, then init, then setListener. init reads the device and the starting
 * sensor list from the launch intent, attaches the IFTTT fragment and starts the idle animations.
 * Each onResume runs one immediate poll on a new thread, then a Timer repeats it every 3 s after a
 * 7 s delay; each poll reads alarm state, arming config, sensor list and cloud details, and
 * onPause stops the Timer. Results are posted back to the UI thread, where they update the shared
 * sensor, cloud and alarm lists. Element 0 of mS1ConfigArray holds the arming mode, mapped both
 * ways to the three choices of the bottom-sheet menu.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1AlarmState;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorAlarmState;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureCommActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.DeviceProviderInterface;
import cn.com.fennetec.smartplus.common.s1.S1SensorUnit;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1CloudSubSensorInfo;
import cn.com.fennetec.smartplus.http.data.S1GetSensorInfoResult;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 这个类是安防和监测的主体类，主要用来进行 显示信息和调用设备操作。
 *
 */
public class S1HomeActivity extends BaseActivity implements DeviceProviderInterface {

	/**
	 * Request code for the QR scan screen; a RESULT_OK reply carrying INTENT_URL starts
	 * DownLoadSensorTask.
	 */
	public static final int REQUEST_NEW_SENSOR = 1;

	/**
	 * Request code for S1MoreActivity; a RESULT_OK reply may carry an updated device whose name
	 * becomes the title.
	 */
	public static final int REQUEST_COMMON_SETTING = 2;

	private Button mReturnBtn;

	private ImageView mIvRight;

	private ListView mSensorListView;

	private Animation mWhiteRotateAnim, mRedRotateAnim, mShakeAnim, mSmallShakeAnim, mScaleAnim, mScoreScaleAnim;

	private ImageView mCheckSaftDataView, mScanWarningImg, mAddSensorButton;

	private TextView mScoreView, mSetWarnTypeView;

	private BLDeviceInfo mDeviceInfo;

	/**
	 * Fetches cloud details per sensor, downloads sensor info from a scanned code, formats the
	 * master reading and saves added sensors locally.
	 */
	private S1SensorUnit mS1DowLoadSensorUnit;

	private SensorListAdapter mSensorListAdapter;

	private S1AlarmState mS1AlarmState;

	private S1SensorInfo mAddSensorInfo;

	private S1CloudSensorInfo mAddS1CloudSensorInfo;

	/**
	 * Builds request packets and parses reply packets for every device command in this class.
	 */
	private BLNetWorkDataParser mBlNetworkDataParse;

	/**
	 * Non-null only between onResume and onPause; the null check in onResume keeps a second Timer
	 * from starting.
	 */
	private Timer mGetSensorInfoTimer;

	/**
	 * True while any sensor reports status 1. The poll thread writes it, a successful
	 * EliminateSystemAlarmTask clears it, and it decides whether the central button clears the
	 * alarm or opens history.
	 */
	private boolean isAlarm;

	// 设防和监测配置列表
	private int[] mS1ConfigArray = new int[32];

	private String[] mS1ConfigProtectStringArray;

	/**
	 * Check flags for the three menu choices. initView rewrites them in place, and showAlert
	 * passes the same array to AlertAdapter, so the menu shows the mode from the last config
	 * reply.
	 */
	private boolean[] mS1ConfigProtectArray = new boolean[3];

	/**
	 * Sensors as reported by the device. The UI thread replaces its contents after each sensor
	 * list poll, SensorListAdapter reads it directly, and getData hands out this same instance.
	 */
	private ArrayList<S1SensorInfo> mS1SensorInfoList = new ArrayList<S1SensorInfo>();

	/**
	 * Cloud details for each sensor, merged by device, vendor and product id in
	 * queryCloudSensorInfo, so each id triple appears once.
	 */
	private ArrayList<S1CloudSensorInfo> mS1CloudSensorInfoList = new ArrayList<S1CloudSensorInfo>();
	
	/**
	 * Scratch copy of the cloud list, rebuilt on every SensorListAdapter.getView call before it is
	 * iterated.
	 */
	private ArrayList<S1CloudSensorInfo> mS1CloudSensorInfoList2 = new ArrayList<S1CloudSensorInfo>();

	/**
	 * Per-sensor alarm states from the latest alarm poll. The adapter matches them to sensors by
	 * index to shake the icon of an alarming sensor.
	 */
	private ArrayList<S1SensorAlarmState> mS1SensorAlarmStateList = new ArrayList<S1SensorAlarmState>();

	/**
	 * Stays true until the first Timer tick. Until then a non-alarm poll does not call
	 * stopAlarmAnim, so the immediate poll in onResume cannot cancel the animations started by
	 * initAnim.
	 */
	private boolean isFirstCome = true;

	private FrameLayout mLayoutTitle;

	private DrawerLayout mDrawer;

	// 菜单分数动画初始值
	private String[] mScores = { "0", "50", "70", "90", "100" };

	/**
	 * Null when the launch intent had no INTENT_ACTION; back() then opens HomePageActivity first.
	 */
	private String mComponentName = null;

	private FrameLayout mLayoutIfttt;

	private S1IFTTTFragment mFragmentIfttt;

	private View mDiviDerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Drops the saved support-library fragment state so old fragments are not restored; init
		// always commits a fresh S1IFTTTFragment into layout_ifttt.
		if (null != savedInstanceState) {
			savedInstanceState.remove("android:support:fragments");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s1_home_layout);
		findView();
		init();
		setListener();
	}

	/**
	 * Only looks up views; each must exist in s1_home_layout or the later calls on it throw.
	 */
	private void findView() {
		mLayoutTitle = (FrameLayout) findViewById(R.id.title_layout);
		mLayoutIfttt = (FrameLayout) findViewById(R.id.layout_ifttt);
		mDrawer = (DrawerLayout) findViewById(R.id.id_drawerLayout);
		mReturnBtn = (Button) findViewById(R.id.btn_left);
		mIvRight = (ImageView) findViewById(R.id.iv_right);
		mCheckSaftDataView = (ImageView) findViewById(R.id.check_safe_data_img);
		mScanWarningImg = (ImageView) findViewById(R.id.scan_warning_img);
		mScoreView = (TextView) findViewById(R.id.score);
		mSetWarnTypeView = (TextView) findViewById(R.id.set_s1_warning_type_view);
		mDiviDerView = findViewById(R.id.divider_view);
		mSensorListView = (ListView) findViewById(R.id.sensor_listview);
		mAddSensorButton = (ImageView) findViewById(R.id.btn_add_sensor);
	}

	/**
	 * Runs once from onCreate, after findView. refreshView and initAnim here use only the sensor
	 * list from the intent, until the first poll replaces it.
	 */
	private void init() {
		RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams) mLayoutTitle.getLayoutParams();
		// From API 19 the title bar gets a top margin of BLSettings.STATUS_HEIGHT; older versions
		// keep the layout margin.
		if (Build.VERSION.SDK_INT >= 19) {
			titleParams.setMargins(0, BLSettings.STATUS_HEIGHT, 0, 0);
		}

		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		// Starts a separate task with the launch device before any other device call is made.
		new BLQueryDeviceTimeDiffTask().execute(mDeviceInfo);
		mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
		mS1DowLoadSensorUnit = new S1SensorUnit(this);
		mS1ConfigProtectStringArray = this.getResources().getStringArray(R.array.s1_config_protect_array);
		// The launch intent must carry an INTENT_OBJECT list, because ArrayList.addAll throws
		// NullPointerException on a null collection.
		mS1SensorInfoList.addAll((ArrayList<S1SensorInfo>) getIntent().getSerializableExtra("INTENT_OBJECT"));
		mComponentName = getIntent().getStringExtra("INTENT_ACTION");
		mSensorListAdapter = new SensorListAdapter();
		mSensorListView.setAdapter(mSensorListAdapter);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		mFragmentIfttt = new S1IFTTTFragment();
		transaction.replace(R.id.layout_ifttt, mFragmentIfttt);
		transaction.commit();
		loadAnim();
		initAnim();
		refreshView();
	}

	/**
	 * Wires every click handler; the anonymous classes read fields at click time, so they see the
	 * latest polled state.
	 */
	private void setListener() {
		mReturnBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				back();
			}
		});

		mIvRight.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Inflates a fresh menu on every tap. The transparent background and
				// outside-touchable flag let a tap outside the popup dismiss it.
				final View root = getLayoutInflater().inflate(R.layout.s1_home_more_layout, null);
				Button btnLinkage = (Button) root.findViewById(R.id.s1_linkage);
				Button btnAdd = (Button) root.findViewById(R.id.s1_add_parts);
				Button btnSetting = (Button) root.findViewById(R.id.s1_common_setting);
				final PopupWindow popupWindow = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				popupWindow.setBackgroundDrawable(new ColorDrawable(0));
				popupWindow.setOutsideTouchable(true);

				btnLinkage.setOnClickListener(new OnSingleClickListener() {

					@Override
					public void doOnClick(View v) {
						mDrawer.openDrawer(Gravity.RIGHT);
						popupWindow.dismiss();
					}
				});

				btnAdd.setOnClickListener(new OnSingleClickListener() {

					@Override
					public void doOnClick(View v) {
						// At most 16 sensors may be added from this menu; at 16 or more a toast is
						// shown and no scan starts.
						if (mS1SensorInfoList.size() < 16) {
							Intent intent = new Intent();
							intent.setClass(S1HomeActivity.this, CaptureCommActivity.class);
							// FLAG_ACTIVITY_NO_HISTORY keeps the scan screen out of the back stack
							// once it returns its result.
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivityForResult(intent, REQUEST_NEW_SENSOR);
						} else {
							BLCommonUtils.toastShow(S1HomeActivity.this, R.string.error_s1_sensor_size);
						}
						popupWindow.dismiss();
					}
				});

				btnSetting.setOnClickListener(new OnSingleClickListener() {

					@Override
					public void doOnClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("INTENT_DEVICE", mDeviceInfo);
						intent.setClass(S1HomeActivity.this, S1MoreActivity.class);
						startActivityForResult(intent, REQUEST_COMMON_SETTING);
						popupWindow.dismiss();
					}
				});
				popupWindow.showAsDropDown(mIvRight);
			}
		});

		mCheckSaftDataView.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// The central image has two roles: during an alarm a tap sends the clear-alarm
				// command, otherwise it opens the all-sensor history, and only when at least one
				// sensor exists.
				if (isAlarm) {
					eliminateSystemAlarm();
				} else {
					if (!mS1SensorInfoList.isEmpty()) {
						Intent intent = new Intent();
						intent.setClass(S1HomeActivity.this, S1AllSensorHistoryActivity.class);
						intent.putExtra("INTENT_DEVICE", mDeviceInfo);
						intent.putExtra("INTENT_OBJECT", mS1SensorInfoList);
						startActivity(intent);
					}
				}
			}
		});

		mSetWarnTypeView.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// showAlert gets a null title, so the row position reaches onClick unchanged.
				showAlert(S1HomeActivity.this, null, mS1ConfigProtectStringArray, mS1ConfigProtectArray,
						new OnSelectId() {
							public void onClick(int whichButton) {
								// Maps menu rows to device modes in reverse order: row 0 sets 2,
								// row 1 sets 1, row 2 sets 0, and initView maps them back. For
								// example, tapping the third row stores 0 and sends the whole
								// array. Any other index leaves element 0 unchanged but still
								// sends the array.
								switch (whichButton) {
								case 0: {
									if (mS1ConfigArray != null) {
										mS1ConfigArray[0] = 2;
									}
									break;
								}
								case 1: {
									if (mS1ConfigArray != null) {
										mS1ConfigArray[0] = 1;
									}
									break;
								}
								case 2: {
									if (mS1ConfigArray != null) {
										mS1ConfigArray[0] = 0;
									}
									break;
								}
								}
								setCautionConfigTask();
							}
						});
			}

		});

		mSensorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_DEVICE", mDeviceInfo);
				// The position indexes mS1SensorInfoList directly, because the list view's adapter
				// is backed by that list.
				intent.putExtra("INTENT_OBJECT", (Serializable) mS1SensorInfoList.get(position));
				intent.setClass(S1HomeActivity.this, S1SingleSensorHistoryActivity.class);
				startActivity(intent);
			}
		});

		// This button is visible only when the sensor list is empty (see refreshView), so it needs
		// no 16-sensor check.
		mAddSensorButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(S1HomeActivity.this, CaptureCommActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivityForResult(intent, REQUEST_NEW_SENSOR);
			}
		});

	}

	/**
	 * Called only after a successful config query or set. The scan light colour is skipped during
	 * an alarm so the red alarm image is not replaced.
	 */
	private void initView() {
		if (!isAlarm) {
			// Scan light by sensor count: 0 gives light red, 1 or 2 give yellow, 3 or more give
			// green. initAnim and stopAlarmAnim use the same thresholds.
			if (mS1SensorInfoList.isEmpty()) {
				mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_light_red);
			} else if (mS1SensorInfoList.size() <= 2) {
				mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_yellow);
			} else {
				mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_green);
			}
		}
		// Mode 2 checks row 0 with the warning_out image, 1 checks row 1 with warning_in, 0 checks
		// row 2. Any other value clears all three checks and shows the default image.
		if (mS1ConfigArray != null) {
			if (mS1ConfigArray[0] == 2) {
				mS1ConfigProtectArray[0] = true;
				mS1ConfigProtectArray[1] = false;
				mS1ConfigProtectArray[2] = false;
				mCheckSaftDataView.setBackgroundResource(R.drawable.s1_warning_out);
			} else if (mS1ConfigArray[0] == 1) {
				mS1ConfigProtectArray[0] = false;
				mS1ConfigProtectArray[1] = true;
				mS1ConfigProtectArray[2] = false;
				mCheckSaftDataView.setBackgroundResource(R.drawable.s1_warning_in);
			} else if (mS1ConfigArray[0] == 0) {
				mS1ConfigProtectArray[0] = false;
				mS1ConfigProtectArray[1] = false;
				mS1ConfigProtectArray[2] = true;
				mCheckSaftDataView.setBackgroundResource(R.drawable.check_s1_safe_data);
			} else {
				mS1ConfigProtectArray[0] = false;
				mS1ConfigProtectArray[1] = false;
				mS1ConfigProtectArray[2] = false;
				mCheckSaftDataView.setBackgroundResource(R.drawable.check_s1_safe_data);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_COMMON_SETTING && resultCode == RESULT_OK) {
			// Replaces the stored device only when the result carries one; later passthrough calls
			// use the new device's did.
			BLDeviceInfo deviceInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
			if (deviceInfo != null) {
				mDeviceInfo = deviceInfo;
				setTitle(mDeviceInfo.getName());
			}
		} else if (requestCode == REQUEST_NEW_SENSOR && resultCode == RESULT_OK) {
			String qrCode = data.getStringExtra("INTENT_URL");
			if (qrCode != null) {
				// The scanned code text goes to DownLoadSensorTask, which parses and looks it up
				// off the UI thread.
				new DownLoadSensorTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, qrCode);
			}
		}
	}

	@Override
	public BLDeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	@Override
	public Map<String, Object> getData() {
		// Returns a new map on each call, holding the live sensor list under the key
		// "S1SensorInfoList".
		Map<String, Object> mapData = new HashMap<String, Object>();
		mapData.put("S1SensorInfoList", mS1SensorInfoList);
		return mapData;
	}

	// 解除布防
	private void eliminateSystemAlarm() {
		new EliminateSystemAlarmTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * A cloud sensor counts as already added when a device sensor has the same product, vendor and
	 * device ids. The cloud ids are decimal strings, so a non-numeric id makes Long.parseLong
	 * throw NumberFormatException to the caller.
	 */
	private boolean checkIsAlreadyAddToS1(S1CloudSensorInfo s1CloudSensorInfo) {
		for (S1SensorInfo s1SensorInfo : mS1SensorInfoList) {
			if (s1SensorInfo.getProduct_id() == Long.parseLong(s1CloudSensorInfo.getProduct_id())
					&& s1SensorInfo.getVendor_id() == Long.parseLong(s1CloudSensorInfo.getVendor_id())
					&& s1SensorInfo.getDevice_id() == Long.parseLong(s1CloudSensorInfo.getDevice_id())) {
				return true;
			}
		}
		return false;
	}

	private void setCautionConfigTask() {
		new SetCautionConfigTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	private void queryCautionConfigTask() {
		new QueryCautionConfigTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	@Override
	public void onResume() {
		super.onResume();
		// One poll runs at once on a new thread so data appears without waiting for the Timer's 7
		// s delay. The calls are blocking passthroughs, so they are kept off the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				querySensorAlarmState();
				queryCautionConfigTask();
				querySensorListInfo(mBlNetworkDataParse.s1GetSensorList());
				queryCloudSensorInfo();
			}
		}).start();
		if (mGetSensorInfoTimer == null) {
			mGetSensorInfoTimer = new Timer();
			// First tick after 7000 ms, then every 3000 ms, until onPause cancels it.
			mGetSensorInfoTimer.schedule(new TimerTask() {
				// 读取传感器列表的请求数据
				byte[] data = mBlNetworkDataParse.s1GetSensorList();

				@Override
				public void run() {
					isFirstCome = false;
					querySensorAlarmState();
					queryCautionConfigTask();
					querySensorListInfo(data);
					queryCloudSensorInfo();
				}
			}, 7000, 3000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, so the field is cleared and the next
		// onResume creates a new one.
		if (mGetSensorInfoTimer != null) {
			mGetSensorInfoTimer.cancel();
			mGetSensorInfoTimer = null;
		}
	}

	/**
	 * Runs on a poll thread. dnaPassthrough returns the device reply directly; a failed or
	 * unparsable reply leaves the current list and view as they are.
	 */
	private void querySensorListInfo(final byte[] data) {
		BLPassthroughResult passResponse = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
		if (passResponse != null && passResponse.succeed()) {
			final ArrayList<S1SensorInfo> list = mBlNetworkDataParse.s1ParseSensorList(passResponse.getData());
			if (list != null) {
				try {
					// The list is replaced on the UI thread because the adapter and refreshView
					// read it there.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.d("_broadlink", "========== querySensor ==========");

							if (list.size() != 0) {
								Log.d("_broadlink", "query list 0: " + list.get(0));
							}

							mS1SensorInfoList.clear();
							mS1SensorInfoList.addAll(list);
							mSensorListAdapter.notifyDataSetChanged();
							refreshView();

							Log.d("_broadlink", "========== endquerySensor ==========");
						}

					});
				} catch (Exception e) {
					Log.i("s1 Exception", e.getMessage(), e);
				}
			}
		}
	}

	// 获取传感器报警信息
	private void querySensorAlarmState() {
		// 调用数据读取接口，读取传感器报警信息
		byte[] data = mBlNetworkDataParse.s1GetSensorAlarmState();
		BLPassthroughResult passResponse = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
		if (passResponse != null && passResponse.succeed()) {
			final S1AlarmState s1AlarmState = mBlNetworkDataParse.s1ParseGetSensorAlarmState(passResponse.getData());
			if (s1AlarmState != null) {
				mS1AlarmState = s1AlarmState;
				for (S1SensorAlarmState s1SensorAlarmState : mS1AlarmState.getStatusList()) {
					if (s1SensorAlarmState.getStatus() == 1) {
						isAlarm = true;
						break;
					} else {
						isAlarm = false;
					}
				}
				try {
					// Alarm views are updated on the UI thread. When nothing alarms, the
					// animations are stopped only after the first Timer tick (see isFirstCome).
					S1HomeActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mS1SensorAlarmStateList.clear();
							mS1SensorAlarmStateList.addAll(s1AlarmState.getStatusList());
							if (isAlarm) {
								setAlarmView();
							} else {
								if (!isFirstCome) {
									stopAlarmAnim();
								}
							}
						}
					});
				} catch (Exception e) {
					Log.i("s1 Exception", e.getMessage(), e);
				}
			}
		}
	}

	private void queryCloudSensorInfo() {
		// Works on a copy because the UI thread may replace mS1SensorInfoList while this loop runs
		// on a poll thread.
		ArrayList<S1SensorInfo> list = new ArrayList<S1SensorInfo>();
		list.addAll(mS1SensorInfoList);
		Log.d("_broadlink", "========== Start Trace ==========");
		Log.d("_broadlink", "List size: " + list.size());

		for (S1SensorInfo s1SensorInfo : list) {
			Log.d("_broadlink", "s1SensorInfo: " + s1SensorInfo);
			mS1DowLoadSensorUnit.getS1CloudSensorInfo(s1SensorInfo, new S1SensorUnit.OnLoadSensorInfoListener() {

				@Override
				public void onLoad(final S1CloudSensorInfo s1CloudSensorInfo) {
					if (s1CloudSensorInfo != null) {

						// Merges one reply into the cloud list: an entry with the same ids is
						// replaced, otherwise the reply is added when the loop reaches the last
						// index. For example, with two entries and no match, i = 1 adds a third;
						// the loop then reaches i = 2, finds the new entry equal and replaces it
						// with itself before breaking.
						if (!mS1CloudSensorInfoList.isEmpty()) {
							for (int i = 0; i < mS1CloudSensorInfoList.size(); i++) {
								if (mS1CloudSensorInfoList.get(i).getDevice_id()
										.equals(s1CloudSensorInfo.getDevice_id())
										&& mS1CloudSensorInfoList.get(i).getVendor_id()
												.equals(s1CloudSensorInfo.getVendor_id())
										&& mS1CloudSensorInfoList.get(i).getProduct_id()
												.equals(s1CloudSensorInfo.getProduct_id())) {
									mS1CloudSensorInfoList.set(i, s1CloudSensorInfo);
									break;
								} else if (i == mS1CloudSensorInfoList.size() - 1) {
									mS1CloudSensorInfoList.add(s1CloudSensorInfo);
								}
							}
						} else {
							mS1CloudSensorInfoList.add(s1CloudSensorInfo);
						}
						try {
							S1HomeActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mSensorListAdapter.notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
							Log.i("s1 Exception", e.getMessage(), e);
						}
					}
				}
			});
		}
		Log.d("_broadlink", "========== End Trace ==========");
	}

	/**
	 * Does nothing until an alarm poll has stored a state. Otherwise it shakes the central image
	 * and swaps the scan light to the red rotating image.
	 */
	private void setAlarmView() {
		if (mS1AlarmState != null) {
			mCheckSaftDataView.startAnimation(mShakeAnim);
			mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_red);
			mScanWarningImg.startAnimation(mRedRotateAnim);
		}
	}

	/**
	 * Restores the count-based scan light colour, then clears both the shake and the rotation.
	 */
	private void stopAlarmAnim() {
		if (mS1SensorInfoList.isEmpty()) {
			mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_light_red);
		} else if (mS1SensorInfoList.size() <= 2) {
			mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_yellow);
		} else {
			mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_green);
		}
		mCheckSaftDataView.clearAnimation();
		mScanWarningImg.clearAnimation();
	}

	/**
	 * Separate instances are loaded from the same resources so the white and red rotations, and
	 * the large and small shakes, can run on different views at once. fillAfter keeps each shake
	 * on its last frame.
	 */
	private void loadAnim() {
		try {
			LinearInterpolator lin = new LinearInterpolator();
			mWhiteRotateAnim = AnimationUtils.loadAnimation(this, R.anim.s1_rotate_anim);
			mWhiteRotateAnim.setInterpolator(lin);

			mRedRotateAnim = AnimationUtils.loadAnimation(this, R.anim.s1_rotate_anim);
			mRedRotateAnim.setInterpolator(lin);

			mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shakes);
			mShakeAnim.reset();
			mShakeAnim.setFillAfter(true);

			mSmallShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shakes);
			mSmallShakeAnim.reset();
			mSmallShakeAnim.setFillAfter(true);

			mScaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale_check);
			mScaleAnim.setDuration(600);

			mScoreScaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale_check);
			mScoreScaleAnim.setDuration(600);

			// Drives the counting loop. When the check image's scale ends, the image is hidden and
			// the score shown, the score advances one step through mScores, and the score scale
			// starts. When that ends, the views swap back and the check image scales again.
			mScaleAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mCheckSaftDataView.setVisibility(View.GONE);
					mScoreView.setVisibility(View.VISIBLE);
					// Advances only when the current text equals one of the first four scores, for
					// example 50 becomes 70. Any other text is left as it is.
					if (mScoreView.getText().toString().equals(mScores[0])) {
						mScoreView.setText(mScores[1]);
					} else if (mScoreView.getText().toString().equals(mScores[1])) {
						mScoreView.setText(mScores[2]);
					} else if (mScoreView.getText().toString().equals(mScores[2])) {
						mScoreView.setText(mScores[3]);
					} else if (mScoreView.getText().toString().equals(mScores[3])) {
						mScoreView.setText(mScores[4]);
					}
					mScoreView.startAnimation(mScoreScaleAnim);
					// On reaching 100 the animations are cleared, and the number is replaced by a
					// rating chosen from the sensor count.
					if (mScoreView.getText().toString().equals(mScores[4])) {
						mScoreView.clearAnimation();
						mScanWarningImg.clearAnimation();
						mScoreView.setTextSize(17);
						// 0 sensors give 50 with the bad rating, 1 to 3 give 70 with good, 4 or
						// more give 90 with best.
						switch (mS1SensorInfoList.size()) {
						case 0: {
							mScoreView.setText(mScores[1] + getString(R.string.s1_security_level_bad));
						}
							break;
						case 1:
						case 2:
						case 3: {
							mScoreView.setText(mScores[2] + getString(R.string.s1_security_level_good));
						}
							break;
						default: {
							mScoreView.setText(mScores[3] + getString(R.string.s1_security_level_best));
						}
						}
						// After one second the check image returns. The TimerTask runs on the
						// Timer's thread, so the view change is posted to the UI thread.
						new Timer().schedule(new TimerTask() {

							@Override
							public void run() {
								try {
									S1HomeActivity.this.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											mCheckSaftDataView.setVisibility(View.VISIBLE);
											mScoreView.setVisibility(View.GONE);
										}
									});
								} catch (Exception e) {
								}
							}
						}, 1000);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			mScoreScaleAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mScoreView.setVisibility(View.GONE);
					mCheckSaftDataView.setVisibility(View.VISIBLE);
					mCheckSaftDataView.startAnimation(mScaleAnim);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
		} catch (Exception e1) {
			// If a resource fails to load, the animations after it stay null.
			Log.i("s1 load anim", e1.getMessage());
		}
	}

	/**
	 * Needs loadAnim to have run first: the white rotation starts on the scan light and the scale
	 * starts the counting loop on the check image.
	 */
	private void initAnim() {
		if (mS1SensorInfoList.isEmpty()) {
			mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_light_red);
		} else if (mS1SensorInfoList.size() <= 2) {
			mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_yellow);
		} else {
			mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_green);
		}
		mScanWarningImg.startAnimation(mWhiteRotateAnim);
		mCheckSaftDataView.startAnimation(mScaleAnim);
	}

	/**
	 * With no sensors the list and divider are hidden and the add button takes their place;
	 * otherwise it is the reverse.
	 */
	private void refreshView() {
		if (mS1SensorInfoList.isEmpty()) {
			mDiviDerView.setVisibility(View.GONE);
			mSensorListView.setVisibility(View.GONE);
			mAddSensorButton.setVisibility(View.VISIBLE);
		} else {
			mDiviDerView.setVisibility(View.VISIBLE);
			mSensorListView.setVisibility(View.VISIBLE);
			mAddSensorButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds a bottom-sheet dialog listing items with their check flags. A tapped row is passed to
	 * alertDo and the dialog closes. With a non-empty title, positions from 1 are passed as
	 * position minus 1.
	 */
	private Dialog showAlert(Context context, final String title, final String[] items, boolean[] s1ConfigProtectArray,
			final OnSelectId alertDo) {
		final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_add_spmini_time_dialog_menu_layout, null);
		// The large minimum width makes the sheet as wide as the dialog window allows.
		layout.setMinimumWidth(10000);
		final ListView list = (ListView) layout.findViewById(R.id.content_list);
		AlertAdapter adapter = new AlertAdapter(context, title, items, s1ConfigProtectArray);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (title == null || title.equals("") || position - 1 < 0) {
					alertDo.onClick(position);
					dlg.dismiss();
					list.requestFocus();
				} else {
					alertDo.onClick(position - 1);
					dlg.dismiss();
					list.requestFocus();
				}
			}
		});

		TextView cancelText = (TextView) layout.findViewById(R.id.cancel_text);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		// Bottom gravity with a large negative y offset places the sheet against the bottom edge
		// of the screen.
		final int cMakeBottom = -1000;
		lp.y = cMakeBottom;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();

		return dlg;
	}

	/**
	 * Receives the row index chosen in showAlert.
	 */
	private interface OnSelectId {
		public void onClick(int whichButton);
	}

	// 列表适配器类
	private class AlertAdapter extends BaseAdapter {

		private String[] items;

		private boolean[] s1ConfigProtectArray;

		public AlertAdapter(Context context, String title, String[] items, boolean[] s1ConfigProtectArray) {
			this.items = items;
			this.s1ConfigProtectArray = s1ConfigProtectArray;
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String textString = (String) getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Rows are recycled through the ViewHolder stored in the view tag, so each call
				// sets both the text and the check visibility.
				convertView = View.inflate(S1HomeActivity.this, R.layout.selected_item_layout, null);
				holder.itemName = (TextView) convertView.findViewById(R.id.item_name);
				holder.selected = (ImageView) convertView.findViewById(R.id.select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemName.setText(textString);
			if (s1ConfigProtectArray[position]) {
				holder.selected.setVisibility(View.VISIBLE);
			} else {
				holder.selected.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ViewHolder {
			TextView itemName;
			ImageView selected;
		}
	}

	/**
	 * Shows a progress dialog, looks up the scanned code through S1SensorUnit in the background,
	 * then on the UI thread decides what to open.
	 */
	class DownLoadSensorTask extends AsyncTask<String, Void, S1GetSensorInfoResult> {
		BLProgressDialog myProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = BLProgressDialog.createDialog(S1HomeActivity.this, R.string.down_data);
			myProgressDialog.show();
		}

		@Override
		protected S1GetSensorInfoResult doInBackground(String... params) {
			return mS1DowLoadSensorUnit.downloadSensorInfo(S1SensorUnit.splitQrcodeInfo(params[0]));
		}

		@Override
		protected void onPostExecute(S1GetSensorInfoResult result) {
			super.onPostExecute(result);
			myProgressDialog.dismiss();
			try {
				// A missing result, a missing list or a code other than 200 all give the same
				// invalid-code toast.
				if (result == null || result.getList() == null || result.getCode() != 200) {
					BLCommonUtils.toastShow(S1HomeActivity.this, R.string.err_qr);
				} else {
					// Keeps only the cloud sensors not yet on the device. If every returned sensor
					// is already present, a hint is shown; otherwise S1AddSensorActivity opens
					// with the first new sensor.
					List<S1CloudSensorInfo> addList = new ArrayList<S1CloudSensorInfo>();
					for (S1CloudSensorInfo s1CloudSensorInfo : result.getList()) {
						if (!checkIsAlreadyAddToS1(s1CloudSensorInfo)) {
							addList.add(s1CloudSensorInfo);
						}
					}
					if (!result.getList().isEmpty() && addList.isEmpty()) {
						BLCommonUtils.toastShow(S1HomeActivity.this, R.string.s1_add_sensor_hint);
					} else {
						Intent intent = new Intent();
						intent.putExtra("INTENT_INDEX", addList.get(0));
						intent.putExtra("INTENT_DEVICE", mDeviceInfo);
						intent.setClass(S1HomeActivity.this, S1AddSensorActivity.class);
						startActivity(intent);
					}
				}
			} catch (Exception e) {
				Log.e("s1 DownLoadSensorTask", e.getMessage(), e);
			}
		}
	}

	/**
	 * Adds each listed cloud sensor to the device in turn and shows per-row progress through
	 * AddSensorAdapter states. exitAdd stops the loop before the next sensor is sent.
	 */
	class AddSensorTask extends AsyncTask<List<S1CloudSensorInfo>, Void, Void> {
		private Button cancelButton;

		private AddSensorAdapter adapter;

		private boolean exitAdd = false;

		public AddSensorTask(Button cancelButton, AddSensorAdapter adapter) {
			super();
			this.cancelButton = cancelButton;
			this.adapter = adapter;
		}

		public void exitAdd() {
			exitAdd = true;
		}

		@Override
		protected Void doInBackground(List<S1CloudSensorInfo>... params) {
			try {
				// For each sensor: mark it ADDING and refresh, check for exit, build and send the
				// add packet, record success or failure, refresh again, then save the cloud info
				// locally whatever the outcome.
				for (S1CloudSensorInfo s1CloudSensorInfo : params[0]) {
					s1CloudSensorInfo.setAddState(AddSensorAdapter.ADDING);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							adapter.notifyDataSetChanged();
						}
					});
					// 取消按钮有效
					if (exitAdd) {
						s1CloudSensorInfo.setAddState(AddSensorAdapter.ADD_FAIL);
						return null;
					}
					try {
						S1SensorInfo sensorInfo = new S1SensorInfo();
						sensorInfo.setDevice_id(Long.parseLong(s1CloudSensorInfo.getDevice_id()));
						// The name goes to the device as UTF-8 bytes; SensorListAdapter decodes it
						// the same way.
						sensorInfo.setName(s1CloudSensorInfo.getProduct_name().getBytes("utf-8"));
						// The cloud password is a hexadecimal string; for example, "1a" becomes
						// 26.
						sensorInfo.setPrivate_key(Long.parseLong(s1CloudSensorInfo.getS1_pwd(), 16));
						sensorInfo.setProduct_id(Long.parseLong(s1CloudSensorInfo.getProduct_id()));
						sensorInfo.setVendor_id(Long.parseLong(s1CloudSensorInfo.getVendor_id()));
						// The sensor's alarm setting comes from the first sub-sensor's
						// protect_set, so a sensor with no sub-sensors throws here and is marked
						// failed. Protect is always sent as 2.
						sensorInfo.setAlarm(Integer.parseInt(s1CloudSensorInfo.getSensor().get(0).getProtect_set()));
						sensorInfo.setProtect(2);
						ArrayList<S1SubSensorInfo> subSensorList = new ArrayList<S1SubSensorInfo>();
						for (S1CloudSubSensorInfo s1CloudSubSensorInfo : s1CloudSensorInfo.getSensor()) {
							S1SubSensorInfo s1SubSensorInfo = new S1SubSensorInfo();
							// Empty alarm, trend, value and delay strings default to 0. len,
							// master and offset have no default, so an empty or non-numeric value
							// throws and the sensor is marked failed.
							s1SubSensorInfo.setAlarm(TextUtils.isEmpty(s1CloudSubSensorInfo.getS1_alarm()) ? 0
									: Integer.parseInt(s1CloudSubSensorInfo.getS1_alarm()));

							s1SubSensorInfo.setAlarm_tread(
									TextUtils.isEmpty(s1CloudSubSensorInfo.getS1_alarm_trend()) ? 0
											: Integer.parseInt(s1CloudSubSensorInfo.getS1_alarm_trend()));

							s1SubSensorInfo.setAlarm_value(TextUtils.isEmpty(s1CloudSubSensorInfo.getS1_alarm_value())
									? 0 : Integer.parseInt(s1CloudSubSensorInfo.getS1_alarm_value()));

							s1SubSensorInfo.setDelay(TextUtils.isEmpty(s1CloudSubSensorInfo.getS1_delay()) ? 0
									: Integer.parseInt(s1CloudSubSensorInfo.getS1_delay()));

							s1SubSensorInfo.setLen(Integer.parseInt(s1CloudSubSensorInfo.getS1_len()));

							s1SubSensorInfo.setMaster(Integer.parseInt(s1CloudSubSensorInfo.getMaster()));

							s1SubSensorInfo.setOffset(Integer.parseInt(s1CloudSubSensorInfo.getS1_offset()));
							subSensorList.add(s1SubSensorInfo);
						}
						sensorInfo.setSub(subSensorList);
						byte[] data = mBlNetworkDataParse.s1AddNewSensor(sensorInfo);
						BLPassthroughResult passResponse = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null,
								data);
						// The add reply is parsed as a sensor list. The entry whose device id
						// matches the new sensor is kept in mAddSensorInfo, and success is
						// recorded even when no entry matches.
						if (passResponse != null && passResponse.succeed()) {
							List<S1SensorInfo> list = mBlNetworkDataParse.s1ParseSensorList(passResponse.getData());
							if (list != null) {
								for (S1SensorInfo s1SensorInfo : list) {
									if (s1SensorInfo.getDevice_id() == sensorInfo.getDevice_id()) {
										mAddSensorInfo = s1SensorInfo;
										break;
									}
								}
							}
							s1CloudSensorInfo.setAddState(AddSensorAdapter.ADD_SUCCESS);
							mAddS1CloudSensorInfo = s1CloudSensorInfo;

						} else {
							s1CloudSensorInfo.setAddState(AddSensorAdapter.ADD_FAIL);
						}

					} catch (Exception e) {
						s1CloudSensorInfo.setAddState(AddSensorAdapter.ADD_FAIL);
					}
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					});

					mS1DowLoadSensorUnit.saveSensorInfoToLoaclFile(s1CloudSensorInfo);
				}

				return null;
			} catch (Exception e) {
				Log.e("s1 Exception", e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Once the loop ends, whether finished or exited, the cancel button's text becomes the
			// confirm text.
			cancelButton.setText(R.string.str_common_sure);
		}
	}

	/**
	 * Shows each cloud sensor's product and vendor name, plus an icon or spinner chosen by its add
	 * state.
	 */
	class AddSensorAdapter extends ArrayAdapter<S1CloudSensorInfo> {

		private static final int ADD_FAIL = 2;

		private static final int ADD_SUCCESS = 1;

		private static final int ADDING = 0;

		private static final int WATING_ADD = -1;

		public AddSensorAdapter(Context context, List<S1CloudSensorInfo> objects) {
			// Resource ids are 0 because getView inflates its own row layout.
			super(context, 0, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.s1_add_sensor_list_item_layout, null);
				viewHolder.sensorInfo = (TextView) convertView.findViewById(R.id.sensor_info);
				viewHolder.vendorInfo = (TextView) convertView.findViewById(R.id.vendor_info);
				viewHolder.addState = (ImageView) convertView.findViewById(R.id.add_state);
				viewHolder.addProgress = (ProgressBar) convertView.findViewById(R.id.executing_progress);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.sensorInfo.setText(getItem(position).getProduct_name());
			viewHolder.vendorInfo.setText(getItem(position).getVendor_name());
			// -1 waiting shows nothing, 0 adding shows the spinner, 1 success shows the select
			// icon, 2 fail shows the offline icon. Any other state leaves the recycled row's views
			// unchanged.
			if (getItem(position).getAddState() == WATING_ADD) {
				viewHolder.addState.setVisibility(View.GONE);
				viewHolder.addProgress.setVisibility(View.GONE);
			} else if (getItem(position).getAddState() == ADDING) {
				viewHolder.addState.setVisibility(View.GONE);
				viewHolder.addProgress.setVisibility(View.VISIBLE);
			} else if (getItem(position).getAddState() == ADD_SUCCESS) {
				viewHolder.addState.setVisibility(View.VISIBLE);
				viewHolder.addProgress.setVisibility(View.GONE);
				viewHolder.addState.setImageResource(R.drawable.select);
			} else if (getItem(position).getAddState() == ADD_FAIL) {
				viewHolder.addState.setVisibility(View.VISIBLE);
				viewHolder.addState.setImageResource(R.drawable.s_off_line);
				viewHolder.addProgress.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView sensorInfo;

			TextView vendorInfo;

			ImageView addState;

			ProgressBar addProgress;
		}
	}

	// 适配器类
	private class SensorListAdapter extends BaseAdapter {

		private BLImageLoaderUtils mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(S1HomeActivity.this);

		public SensorListAdapter() {
		}

		@Override

		public int getCount() {
			return mS1SensorInfoList.size();
		}

		@Override
		public S1SensorInfo getItem(int position) {
			return (S1SensorInfo) mS1SensorInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.s1_sensor_list_item_layout, null);
				viewHolder.sensorTypeView = (TextView) convertView.findViewById(R.id.sensor_type);
				viewHolder.sensorStateView = (TextView) convertView.findViewById(R.id.sensor_state);
				viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Iterates a copy, so cloud entries added during the loop do not change the list being
			// iterated.
			mS1CloudSensorInfoList2.clear();
			mS1CloudSensorInfoList2.addAll(mS1CloudSensorInfoList);
			for (final S1CloudSensorInfo s1CloudSensorInfo : mS1CloudSensorInfoList2) {
				// Cloud ids are decimal strings compared with the device sensor's numeric ids.
				// When ids match, the photo is loaded and the master sub-sensor's value is
				// formatted with the cloud sub-sensor definitions.
				if (Long.parseLong(s1CloudSensorInfo.getDevice_id()) == getItem(position).getDevice_id()
						&& Long.parseLong(s1CloudSensorInfo.getVendor_id()) == getItem(position).getVendor_id()
						&& Long.parseLong(s1CloudSensorInfo.getProduct_id()) == getItem(position).getProduct_id()) {
					// 传感器图标
					mBLImageLoaderUtils.displayImage(s1CloudSensorInfo.getPhoto(), viewHolder.sensorIcon,
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									((ImageView) view).setVisibility(4);
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
									((ImageView) view).setVisibility(0);
									((ImageView) view).setImageBitmap(bitmap);
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
					// 设置传感器值
					S1SubSensorInfo s1SubSensorInfo = getMasterSensorInfo(getItem(position).getSub());
					// A sensor with no master sub-sensor shows an empty reading rather than a
					// recycled row's old text.
					if (s1SubSensorInfo != null) {
						viewHolder.sensorStateView.setText(mS1DowLoadSensorUnit.getMasterSensorState(
								s1CloudSensorInfo.getSensor(), s1SubSensorInfo.getValue()));
					} else {
						viewHolder.sensorStateView.setText("");
					}
				}
			}
			// 传感器名字
			try {
				viewHolder.sensorTypeView.setText(new String(getItem(position).getName(), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// SOS报警蓝图更换
			for (S1SensorAlarmState s1SensorAlarmState : mS1SensorAlarmStateList) {
				if (s1SensorAlarmState.getIndex() == getItem(position).getIndex()) {
					if (s1SensorAlarmState.getStatus() == 1) {
						if (getItem(position).getProduct_id() == 0x0091) {
							mCheckSaftDataView.setBackgroundResource(R.drawable.s1_remote_sos);
						}
						viewHolder.sensorIcon.startAnimation(mSmallShakeAnim);
					} else {
						viewHolder.sensorIcon.clearAnimation();
					}
					break;
				}
			}
			return convertView;
		}

		/**
		 * Returns the first sub-sensor with master equal to 1, or null if none has it.
		 */
		private S1SubSensorInfo getMasterSensorInfo(List<S1SubSensorInfo> list) {
			for (S1SubSensorInfo s1SubSensorInfo : list) {
				if (s1SubSensorInfo.getMaster() == 1) {
					return s1SubSensorInfo;
				}
			}
			return null;
		}

		class ViewHolder {
			TextView sensorTypeView;

			TextView sensorStateView;

			ImageView sensorIcon;
		}
	}

	// 查询是否布撤防
	private class QueryCautionConfigTask extends AsyncTask<Void, Void, BLPassthroughResult> {

		@Override
		protected BLPassthroughResult doInBackground(Void... params) {
			byte[] sendData = mBlNetworkDataParse.s1GetSystemConfig();
			return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, sendData);
		}

		@Override
		protected void onPostExecute(BLPassthroughResult passResponse) {
			super.onPostExecute(passResponse);
			if (passResponse != null && passResponse.succeed()) {
				int[] s1ConfigArray = mBlNetworkDataParse.s1parseSystemConfig(passResponse.getData());
				if (s1ConfigArray != null) {
					mS1ConfigArray = s1ConfigArray;
				}
				initView();
			}
		}

	}

	// 设置布撤防
	private class SetCautionConfigTask extends AsyncTask<Void, Void, BLPassthroughResult> {

		private BLProgressDialog mBLProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mBLProgressDialog = BLProgressDialog.createDialog(S1HomeActivity.this, R.string.str_loading);
			mBLProgressDialog.show();
		}

		@Override
		protected BLPassthroughResult doInBackground(Void... params) {
			byte[] sendData = mBlNetworkDataParse.s1SetSystemConfig(mS1ConfigArray);
			return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, sendData);
		}

		@Override
		protected void onPostExecute(BLPassthroughResult passResponse) {
			super.onPostExecute(passResponse);
			if (passResponse != null && passResponse.succeed()) {
				int[] s1ConfigArray = mBlNetworkDataParse.s1parseSystemConfig(passResponse.getData());
				if (s1ConfigArray != null) {
					mS1ConfigArray = s1ConfigArray;
				}
				initView();
			} else {
				// A device reply with an error status toasts that status's message; no reply at
				// all toasts the network error. The progress dialog is dismissed in every case.
				if (passResponse != null) {
					BLCommonUtils.toastShow(S1HomeActivity.this,
							BLNetworkErrorMsgUtils.codeMessage(S1HomeActivity.this, passResponse.getStatus()));
				} else {
					BLCommonUtils.toastShow(S1HomeActivity.this, R.string.err_network);
				}
			}
			mBLProgressDialog.dismiss();
		}

	}

	// 解除布防任务
	private class EliminateSystemAlarmTask extends AsyncTask<Void, Void, BLPassthroughResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected BLPassthroughResult doInBackground(Void... params) {
			byte[] refreshData = mBlNetworkDataParse.s1EliminateSystemAlarm();
			return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, refreshData);
		}

		@Override
		protected void onPostExecute(BLPassthroughResult passResponse) {
			super.onPostExecute(passResponse);
			if (passResponse != null && passResponse.succeed()) {
				isAlarm = false;
				stopAlarmAnim();
			}
		}
	}

	@Override
	protected void back() {
		// When no INTENT_ACTION was given, HomePageActivity is started before the normal back
		// handling runs.
		if (mComponentName == null) {
			Intent intent = new Intent();
			intent.setClass(this, HomePageActivity.class);
			startActivity(intent);
			super.back();
		} else {
			super.back();
		}
	}
}
