/*
 * Lets the user edit, for the device passed in the launching intent, an entry delay, an alarm
 * notice duration and per-sensor protect flags shown in two lists, then write them back. Three
 * background passthrough queries fill shared state: a config int array, an alarm notice record,
 * and parallel lists of sensor info and protect entries kept in the same order. initView and
 * initAlarmView repaint the switches from that state, and the click handlers edit the same state
 * in place. The save button runs SaveDataTask, which sends the protect map and then the alarm
 * notice, and closes the screen only when the last reply succeeds.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1AlarmNoticeTime;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtect;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtectMap;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.BLTimeSetAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class S1SetAtHomeWarningActivity extends TitleActivity {
	private ImageButton mBtnSetDelayTime;
	private RelativeLayout mSetDelayTimeLayout;
	private TextView mDelayTimeView;
	private ImageButton mBtnSetAlarmTime;
	private RelativeLayout mSetAlarmTimeLayout;
	private TextView mAlarmTimeView;
	private ListView mOutHomeSensorListView;
	private ListView mAtHomeSensorListView;

	/**
	 * Mirrors whether the delay switch is on. initView sets it from config slots 4 and 5, and the
	 * delay button flips it.
	 */
	private boolean isSetDelay;

	private OutHomeSensorListAdapter mOutHomeSensorListAdapter;
	private AtHomeSensorListAdapter mAtHomeSensorListAdapter;

	private BLNetWorkDataParser mBlNetworkDataParse;
	private BLDeviceInfo mDeviceInfo;

	/**
	 * Sensors kept after filtering. Both adapters and the protect list index into it by position.
	 */
	private ArrayList<S1SensorInfo> mS1SensorInfoList = new ArrayList<S1SensorInfo>();
	/**
	 * Holds one protect entry per kept sensor, built in the same order, so position n in either
	 * list refers to the same sensor. SaveDataTask sends this list as the map.
	 */
	private ArrayList<S1SensorProtect> mS1SensorProtectList = new ArrayList<S1SensorProtect>();
	/**
	 * Device config words. Slot 4 holds the delay minutes and slot 5 the delay seconds, as
	 * SaveDataTask reads them, and slot 0 is sent as the type. The array starts all zero, so the
	 * delay reads as off until the config query returns. A successful parse replaces the whole
	 * array.
	 */
	private int[] mS1ConfigArray = new int[32];
	/**
	 * Stays null until queryAlarmNoticeTask parses a reply. A disable value of 0 shows the alarm
	 * switch as on, and a period of 0 is shown as forever.
	 */
	private S1AlarmNoticeTime mS1AlarmNoticeTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s1_set_warning_layout);
		setBackWhiteVisible();
		setTitle(R.string.str_s1_set_at_home_warning);

		mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

		init();

		findView();

		setListener();

		queryCautionConfigTask();
		queryAlarmNoticeTask();

		// The adapters must exist before the sensor list result arrives, because its onPostExecute
		// calls notifyDataSetChanged on both of them.
		mAtHomeSensorListAdapter = new AtHomeSensorListAdapter();
		mAtHomeSensorListView.setAdapter(mAtHomeSensorListAdapter);

		mOutHomeSensorListAdapter = new OutHomeSensorListAdapter();
		mOutHomeSensorListView.setAdapter(mOutHomeSensorListAdapter);

		querySensorListInfo();
	}

	private void init() {

	}

	private void findView() {
		mBtnSetDelayTime = (ImageButton) findViewById(R.id.btn_s1_warning_delay);
		mSetDelayTimeLayout = (RelativeLayout) findViewById(R.id.set_delay_time_layout);
		mDelayTimeView = (TextView) findViewById(R.id.delay_time_view);
		mBtnSetAlarmTime = (ImageButton) findViewById(R.id.btn_s1_alarm_time);
		mSetAlarmTimeLayout = (RelativeLayout) findViewById(R.id.set_alarm_time_layout);
		mAlarmTimeView = (TextView) findViewById(R.id.alarm_time_view);

		mOutHomeSensorListView = (ListView) findViewById(R.id.out_home_sensor_list);
		mAtHomeSensorListView = (ListView) findViewById(R.id.at_home_sensor_list);
	}

	private void setListener() {
		mBtnSetDelayTime.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Turning the delay off zeroes both slots, and turning it on defaults to 5 minutes
				// 0 seconds. initView then rebuilds the switch, the time row visibility and the
				// label from the slots. For example, 5 and 0 give a visible row with the formatted
				// time.
				if (isSetDelay) {
					isSetDelay = false;
					if (mS1ConfigArray != null) {
						mS1ConfigArray[4] = 0;
						mS1ConfigArray[5] = 0;
					}
					mBtnSetDelayTime.setBackgroundResource(R.drawable.switch_off);
				} else {
					isSetDelay = true;
					if (mS1ConfigArray != null) {
						mS1ConfigArray[4] = 5;
						mS1ConfigArray[5] = 0;
					}
					mBtnSetDelayTime.setBackgroundResource(R.drawable.switch_on);
				}
				initView();
			}
		});

		mSetDelayTimeLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Opens the picker at the current minutes and seconds from slots 4 and 5. The
				// chosen values are written back, and the label is formatted by
				// BLDateUtils.toTime.
				BLTimeSetAlert.showAlert(S1SetAtHomeWarningActivity.this, 59, mS1ConfigArray[4],
						mS1ConfigArray[5], new BLTimeSetAlert.OnSelectListener() {

							@Override
							public void onSure(boolean isForversIncrease, int min, int sec) {
								if (mS1ConfigArray != null) {
									mS1ConfigArray[4] = min;
									mS1ConfigArray[5] = sec;
								}
								mDelayTimeView.setText(BLDateUtils.toTime(min, sec));
							}
						});
			}
		});

		mBtnSetAlarmTime.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Does nothing until the alarm notice has loaded. Each toggle flips disable
				// between 0 and 1 and resets period to 0, so re-enabling starts at forever.
				if (mS1AlarmNoticeTime != null) {
					if (mS1AlarmNoticeTime.getDisable() == 0) {
						mS1AlarmNoticeTime.setDisable(1);
						mS1AlarmNoticeTime.setPeriod(0);
					} else {
						mS1AlarmNoticeTime.setDisable(0);
						mS1AlarmNoticeTime.setPeriod(0);
					}
					initAlarmView();
				}
			}
		});

		mSetAlarmTimeLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// A stored period p opens the picker at p - 1. A period of 0 leaves the index at
				// 0, which also sets the forever flag. The selection writes 0 to period for
				// forever or writes the chosen minutes. For example, choosing 10 minutes stores
				// period 10 and shows the minute text.
				int index = 0;
				if (mS1AlarmNoticeTime != null) {
					if (mS1AlarmNoticeTime.getPeriod() != 0) {
						index = mS1AlarmNoticeTime.getPeriod() - 1;
					}
				}
				BLTimeSetAlert.showAlert(S1SetAtHomeWarningActivity.this, R.string.str_s1_alarm_duration_forever, 120, index == 0,
						index == 0 ? index : index, new BLTimeSetAlert.OnSelectListener() {

							@Override
							public void onSure(boolean isForversIncrease, int min, int sec) {
								if (isForversIncrease) {
									mS1AlarmNoticeTime.setPeriod(0);
									mAlarmTimeView.setText(R.string.str_s1_alarm_duration_forever);
								} else {
									mS1AlarmNoticeTime.setPeriod(min);
									mAlarmTimeView.setText(getString(R.string.format_minute, min));
								}
							}
						});
			}
		});

		// Saving runs in the background. Success closes the screen, and failure stays here with a
		// toast.
		setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector),
				new OnSingleClickListener() {

					@Override
					public void doOnClick(View v) {
						new SaveDataTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

					}
				});
	}

	/**
	 * Loads the sensor list behind a progress dialog and rebuilds the shared lists from the reply.
	 */
	private void querySensorListInfo() {
		new AsyncTask<Void, Void, BLPassthroughResult>() {

			private BLProgressDialog mBLProgressDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mBLProgressDialog = BLProgressDialog.createDialog(S1SetAtHomeWarningActivity.this, R.string.querying);
				mBLProgressDialog.show();
			}

			@Override
			protected BLPassthroughResult doInBackground(Void... params) {
				return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1GetSensorList());
			}

			@Override
			protected void onPostExecute(BLPassthroughResult passResponse) {
				super.onPostExecute(passResponse);
				// On a failed reply, the status code is turned into a message, and a null reply
				// gets the generic network error. The dialog is dismissed in every case.
				if (passResponse != null && passResponse.succeed()) {
					byte[] sensorBase64Data = passResponse.getData();
					ArrayList<S1SensorInfo> list = mBlNetworkDataParse.s1ParseSensorList(sensorBase64Data);
					if (list != null) {
						mS1SensorInfoList.clear();
						for (S1SensorInfo s1SensorInfo : list) {
							// Sensors whose product id is 145 or 81 are left out, so they never
							// appear in either list or in the saved map.
							if (s1SensorInfo.getProduct_id() != 145 && s1SensorInfo.getProduct_id() != 81) {
								mS1SensorInfoList.add(s1SensorInfo);
							}
						}
						// Seeds one protect entry per kept sensor with its index and current
						// protect value, which keeps the two lists aligned by position.
						for (S1SensorInfo s1SensorInfo : mS1SensorInfoList) {
							S1SensorProtect s1SensorProtect = new S1SensorProtect();
							s1SensorProtect.setIndex((int) s1SensorInfo.getIndex());
							s1SensorProtect.setAttr(s1SensorInfo.getProtect());
							mS1SensorProtectList.add(s1SensorProtect);
						}
						// Both lists render the same sensors, so both adapters are refreshed.
						mAtHomeSensorListAdapter.notifyDataSetChanged();
						mOutHomeSensorListAdapter.notifyDataSetChanged();
					}
				} else {
					if (passResponse != null) {
						BLCommonUtils.toastShow(S1SetAtHomeWarningActivity.this,
								BLNetworkErrorMsgUtils.codeMessage(S1SetAtHomeWarningActivity.this, passResponse.getStatus()));
					} else {
						BLCommonUtils.toastShow(S1SetAtHomeWarningActivity.this, R.string.err_network);
					}
				}
				mBLProgressDialog.dismiss();
			}
		}.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * Reads the device config without a dialog. On a successful reply with a parsable result, the
	 * array is replaced and initView repaints the delay row. A failed reply is ignored, which
	 * leaves the zeroed defaults.
	 */
	private void queryCautionConfigTask() {
		new AsyncTask<Void, Void, BLPassthroughResult>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected BLPassthroughResult doInBackground(Void... arg0) {
				return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1GetSystemConfig());
			}

			@Override
			protected
			void onPostExecute(BLPassthroughResult passResponse) {
				super.onPostExecute(passResponse);

				if ((passResponse != null) && passResponse.succeed()) {
					byte[] configBase64Data = passResponse.getData();
					int[] intArray = mBlNetworkDataParse.s1parseSystemConfig(configBase64Data);
					if (intArray != null) {
						mS1ConfigArray = intArray;
					}
					initView();
				}
			}
		}.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * Reads the alarm notice setting. Only a parsed, non-null record replaces the field and
	 * triggers a repaint, so a failure leaves the alarm controls unchanged and the alarm button
	 * inert.
	 */
	private void queryAlarmNoticeTask() {

		new AsyncTask<Void, Void, BLPassthroughResult>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected BLPassthroughResult doInBackground(Void... arg0) {
				return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1GetAlarmNoticeTime());
			}

			@Override
			protected
			void onPostExecute(BLPassthroughResult passResponse) {
				super.onPostExecute(passResponse);

				if ((passResponse != null) && passResponse.succeed()) {
					byte[] configBase64Data = passResponse.getData();
					S1AlarmNoticeTime s1AlarmNoticeTime = mBlNetworkDataParse.s1ParseGetAlarmNoticeTime(configBase64Data);
					if (s1AlarmNoticeTime != null) {
						mS1AlarmNoticeTime = s1AlarmNoticeTime;
						initAlarmView();
					}
				}
			}
		}.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * The delay counts as off only when both minutes and seconds are zero, so 0 minutes 30 seconds
	 * still counts as on. This method also keeps isSetDelay in step with the array.
	 */
	private void initView() {
		if (mS1ConfigArray != null) {
			if (mS1ConfigArray[4] == 0 && mS1ConfigArray[5] == 0) {
				isSetDelay = false;
				mSetDelayTimeLayout.setVisibility(View.GONE);
				mBtnSetDelayTime.setBackgroundResource(R.drawable.switch_off);
				mDelayTimeView.setText("");
			} else {
				isSetDelay = true;
				mSetDelayTimeLayout.setVisibility(View.VISIBLE);
				mBtnSetDelayTime.setBackgroundResource(R.drawable.switch_on);
				mDelayTimeView.setText(BLDateUtils.toTime(mS1ConfigArray[4], mS1ConfigArray[5]));
			}
		}
	}

	/**
	 * When enabled (disable 0), the duration row is shown with forever for period 0 or the minute
	 * count otherwise. Any other disable value hides the row and clears its text.
	 */
	private void initAlarmView() {
		if (mS1AlarmNoticeTime != null) {
			if (mS1AlarmNoticeTime.getDisable() == 0) {
				mBtnSetAlarmTime.setBackgroundResource(R.drawable.switch_on);
				mSetAlarmTimeLayout.setVisibility(View.VISIBLE);
				if (mS1AlarmNoticeTime.getPeriod() == 0) {
					mAlarmTimeView.setText(getResources().getString(R.string.str_s1_alarm_duration_forever));
				} else {
					mAlarmTimeView.setText(getString(R.string.format_minute, mS1AlarmNoticeTime.getPeriod()));
				}
			} else {
				mBtnSetAlarmTime.setBackgroundResource(R.drawable.switch_off);
				mSetAlarmTimeLayout.setVisibility(View.GONE);
				mAlarmTimeView.setText("");
			}
		}
	}

	/**
	 * Lists every kept sensor with a switch for the out-home protect setting. It shares the sensor
	 * and protect lists with the at-home adapter.
	 */
	private class OutHomeSensorListAdapter extends BaseAdapter {

		class ViewHolder {
			TextView textView;
			ImageButton btnSwitch;
		}

		@Override
		public int getCount() {
			return mS1SensorInfoList.size();
		}

		@Override
		public S1SensorInfo getItem(int position) {
			return mS1SensorInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Reuses recycled rows through the ViewHolder stored as the view tag, so each row is
			// inflated only once.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.select_switch_on_off_item_layout, null);
				mHolder.textView = (TextView) convertView.findViewById(R.id.item_name);
				mHolder.btnSwitch = (ImageButton) convertView.findViewById(R.id.btn_switch);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.btnSwitch.setVisibility(View.VISIBLE);

			final S1SensorInfo mS1SensorInfo = getItem(position);
			try {
				// Sensor names arrive as bytes and are decoded as UTF-8. Every Java platform
				// supports that charset, so the catch only satisfies the checked exception.
				mHolder.textView.setText(new String(mS1SensorInfo.getName(), "utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			int protectState = mS1SensorProtectList.get(position).getAttr();
			// The switch shows as on when the protect entry's attr is 2 or the sensor's own
			// protect value is 3.
			if (protectState == 2 || mS1SensorInfo.getProtect() == 3) {
				mHolder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
			} else {
				mHolder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
			}
			final ViewHolder holder = mHolder;
			// Each tap rewrites both the protect entry at this position and the sensor's protect
			// value, so the saved map and the rendering stay in step. For example, protect 1
			// becomes 3 and the switch turns on. The at-home list is then refreshed because it
			// reads the same values.
			mHolder.btnSwitch.setOnClickListener(new OnSingleClickListener() {

				@Override
				public void doOnClick(View v) {
					if (mS1SensorInfo.getProtect() == 3) {
						holder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
						mS1SensorProtectList.get(position).setAttr(0);
						mS1SensorInfo.setProtect(0);
					} else {
						if (mS1SensorInfo.getProtect() == 2) {
							holder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
							mS1SensorProtectList.get(position).setAttr(0);
							mS1SensorInfo.setProtect(0);
						} else if (mS1SensorInfo.getProtect() == 1) {
							holder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
							mS1SensorProtectList.get(position).setAttr(3);
							mS1SensorInfo.setProtect(3);
						} else {
							holder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
							mS1SensorProtectList.get(position).setAttr(2);
							mS1SensorInfo.setProtect(2);
						}
					}
					mAtHomeSensorListAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}

	}

	/**
	 * Shows the same rows as the out-home list, but its switch shows as on when attr is 1 or
	 * protect is 3.
	 */
	private class AtHomeSensorListAdapter extends BaseAdapter {

		class ViewHolder {
			TextView textView;
			ImageButton btnSwitch;
		}

		@Override
		public int getCount() {
			return mS1SensorInfoList.size();
		}

		@Override
		public S1SensorInfo getItem(int position) {
			return mS1SensorInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.select_switch_on_off_item_layout, null);
				mHolder.textView = (TextView) convertView.findViewById(R.id.item_name);
				mHolder.btnSwitch = (ImageButton) convertView.findViewById(R.id.btn_switch);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.btnSwitch.setVisibility(View.VISIBLE);
			final S1SensorInfo mS1SensorInfo = getItem(position);
			try {
				mHolder.textView.setText(new String(getItem(position).getName(), "utf-8"));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();

			}

			int protectState = mS1SensorProtectList.get(position).getAttr();
			if (protectState == 1 || mS1SensorInfo.getProtect() == 3) {
				mHolder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
			} else {
				mHolder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
			}

			final ViewHolder holder = mHolder;
			// Taps here change the same two values as in the out-home list. For example, protect 2
			// becomes 3 and protect 3 becomes 2. The out-home list is then refreshed so its
			// switches follow.
			mHolder.btnSwitch.setOnClickListener(new OnSingleClickListener() {

				@Override
				public void doOnClick(View v) {

					if (mS1SensorInfo.getProtect() == 3) {
						holder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
						mS1SensorProtectList.get(position).setAttr(2);
						mS1SensorInfo.setProtect(2);
					} else {
						if (mS1SensorInfo.getProtect() == 1) {
							holder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
							mS1SensorProtectList.get(position).setAttr(0);
							mS1SensorInfo.setProtect(0);
						} else if (mS1SensorInfo.getProtect() == 2) {
							holder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
							mS1SensorProtectList.get(position).setAttr(3);
							mS1SensorInfo.setProtect(3);
						} else {
							holder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
							mS1SensorProtectList.get(position).setAttr(3);
							mS1SensorInfo.setProtect(3);
						}
					}
					mOutHomeSensorListAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	/**
	 * Writes the edited settings in two passthrough calls, in a fixed order.
	 */
	private class SaveDataTask extends AsyncTask<Void, Void, BLPassthroughResult> {

		BLProgressDialog myProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = BLProgressDialog.createDialog(S1SetAtHomeWarningActivity.this, R.string.str_main_settings);
			myProgressDialog.show();
		}

		@Override
		protected BLPassthroughResult doInBackground(Void... params) {
			// Packs the delay from slots 4 and 5 and the whole protect list into one map request.
			S1SensorProtectMap s1SensorProtectMap = new S1SensorProtectMap();
			s1SensorProtectMap.setDelayMin(mS1ConfigArray[4]);
			s1SensorProtectMap.setDelaySec(mS1ConfigArray[5]);
			s1SensorProtectMap.setMap(mS1SensorProtectList);
			// 布防模式类型沿用设备当前配置中的值
			s1SensorProtectMap.setType(mS1ConfigArray[0]);

			BLPassthroughResult passResponse = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null,
					mBlNetworkDataParse.s1SetQuerySensorPritectMap(s1SensorProtectMap));

			// The alarm notice is sent only after the map call succeeds, and only if it was
			// loaded. The last reply is returned, so success means every request that was sent
			// succeeded.
			if (passResponse != null && passResponse.succeed() && mS1AlarmNoticeTime != null) {
				passResponse = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1SetAlarmNoticeTime(
						mS1AlarmNoticeTime.getDisable(), mS1AlarmNoticeTime.getPeriod()));
			}

			return passResponse;
		}

		@Override
		protected void onPostExecute(BLPassthroughResult resultData) {
			super.onPostExecute(resultData);
			// The dialog is dismissed before branching, so it never outlives the task result.
			myProgressDialog.dismiss();

			if (resultData != null && resultData.succeed()) {
				finish();
			} else {
				if (resultData != null) {
					BLCommonUtils.toastShow(S1SetAtHomeWarningActivity.this,
							BLNetworkErrorMsgUtils.codeMessage(S1SetAtHomeWarningActivity.this, resultData.getStatus()));
				} else {
					BLCommonUtils.toastShow(S1SetAtHomeWarningActivity.this, R.string.err_network);
				}
			}
		}
	}
}
