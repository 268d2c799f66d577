package cn.com.fennetec.smartplus.activity.alert;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.BaseActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.app.BLDevCtrDataUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.data.BLSmartPlugUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.dev.data.BLSPRandTaskInfo;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 *
 * 智能插排----设置随机
 */
public class AlertShortcutSetRandActivity extends BaseActivity implements View.OnClickListener
{
	
	/**
	 * The dialog body; a touch outside it closes the activity (see onTouchEvent).
	 */
	private LinearLayout mAlertBodyLayout;
	private LinearLayout mStartTimeLayout;
	private LinearLayout mEndTimeLayout;
	private LinearLayout mSecEnableLayout;
	
	private Button mEnableButton;
	private Button mSubmitButton;
	private TextView mTimerValueText;
	private TextView mStartTimeView;
	private TextView mEndTimerView;
	private TextView mWeek1View;
	private TextView mWeek2View;
	private TextView mWeek3View;
	private TextView mWeek4View;
	private TextView mWeek5View;
	private TextView mWeek6View;
	private TextView mWeek7View;
	
	private TimePicker mTimerPicker;
	private NumberPicker mSecondPicker;
	
	private BLDeviceInfo mDeviceInfo;
	private BLModuleInfo mBlModuleInfo;
	
	/**
	 * End and start of the window in phone-local time. Hour and minute come from mTimerPicker and
	 * seconds from mSecondPicker, for whichever end mChoseType selects.
	 */
	private int mEndHour;
	private int mEndMin;
	private int mEndSec;
	
	private int mStartHour;
	private int mStartMin;
	private int mStartSec;
	
	/**
	 * Whether the random task is switched on; toggled by mEnableButton and overwritten by the
	 * device's value after a successful query.
	 */
	private boolean mIsEnable = true;
	/**
	 * Selected repeat days as numbers read from each weekday view's tag; refreshDateView maps 1 to
	 * Monday through 7 to Sunday and keeps the list sorted.
	 */
	private ArrayList<Integer> mWeekList = new ArrayList<Integer>();
	private final int START_TIME = 1;
	private final int END_TIME = 2;
	
	/**
	 * Which end of the window the shared pickers currently edit. Picker callbacks read it at the
	 * moment they fire, so switching it redirects later edits to the other end's fields.
	 */
	private int mChoseType = START_TIME;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_guid_set_rand_layout);
		
		// A missing device extra leaves mDeviceInfo null, which skips the query below and blocks
		// saving in the submit handler.
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		
		// Views must be found before listeners and defaults are applied; refreshDateView then
		// draws the summary from the default times before any device data arrives.
		findView();
		setListener();
		init();
		refreshDateView();
		
		// Picker values and listeners are bound only in QueryDeviceRandTask.onPostExecute, which
		// runs only when this task is started.
		if (mDeviceInfo != null)
		{
			/*启动异步线程获取当前设备中保存的定时器设置*/
			new QueryDeviceRandTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
		}
	}
	
	private void findView()
	{
		mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
		mStartTimeLayout = (LinearLayout) findViewById(R.id.chose_start_time_layout);
		mEndTimeLayout = (LinearLayout) findViewById(R.id.chose_end_time_layout);
		mSecEnableLayout = (LinearLayout) findViewById(R.id.second_picker_layout);
		
		mEnableButton = (Button) findViewById(R.id.btn_timer_state);
		mSubmitButton = (Button) findViewById(R.id.btn_finish);
		
		mTimerValueText = (TextView) findViewById(R.id.date_textview);
		mStartTimeView = (TextView) findViewById(R.id.start_timer_view);
		mEndTimerView = (TextView) findViewById(R.id.end_timer_view);
		
		mWeek1View = (TextView) findViewById(R.id.week_monday_view);
		mWeek2View = (TextView) findViewById(R.id.week_tuesday_view);
		mWeek3View = (TextView) findViewById(R.id.week_wednesday_view);
		mWeek4View = (TextView) findViewById(R.id.week_thursday_view);
		mWeek5View = (TextView) findViewById(R.id.week_friday_view);
		mWeek6View = (TextView) findViewById(R.id.week_saturday_view);
		mWeek7View = (TextView) findViewById(R.id.week_sunday_view);
		
		mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
		mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
	}
	
	private void setListener()
	{
		mStartTimeLayout.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void doOnClick(View v)
			{
				// Re-selecting the active end does nothing; otherwise the mode must change before
				// initPicker so the pickers load the newly chosen end's fields.
				if (mChoseType != START_TIME)
				{
					mChoseType = START_TIME;
					initPicker();
					mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
					mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
				}
			}
		});
		
		mEndTimeLayout.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void doOnClick(View v)
			{
				if (mChoseType != END_TIME)
				{
					mChoseType = END_TIME;
					initPicker();
					mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
					mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
				}
			}
		});
		
		mEnableButton.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void doOnClick(View v)
			{
				// Only the displayed state changes here; the flag reaches the device when the form
				// is submitted.
				mIsEnable = !mIsEnable;
				initView();
			}
		});
		
		mWeek1View.setOnClickListener(this);
		mWeek2View.setOnClickListener(this);
		mWeek3View.setOnClickListener(this);
		mWeek4View.setOnClickListener(this);
		mWeek5View.setOnClickListener(this);
		mWeek6View.setOnClickListener(this);
		mWeek7View.setOnClickListener(this);
		
		mSubmitButton.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void doOnClick(View v)
			{
				// Saving needs a device and a valid window; when the check fails it has already
				// shown a toast.
				if ((mDeviceInfo != null) && checkInputTimeEnable())
				{
					/*启动异步线程保存设置*/
					new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				}
			}
		});
	}
	
	/**
	 * Converts both times to seconds of the day and rejects a window shorter than 20 minutes.
	 * Example: start 08:00:00 = 28800, end 08:15:00 = 29700, difference 900 < 1200, so a toast is
	 * shown and false is returned. When start is later than end the check is skipped and true is
	 * returned. Equal times give a difference of 0 and are rejected, which includes the untouched
	 * defaults from init.
	 */
	private boolean checkInputTimeEnable()
	{
		boolean isEnable = true;
		int irrigationTime = mStartHour * 3600 + mStartMin * 60 + mStartSec;
		int endTime = mEndHour * 3600 + mEndMin * 60 + mEndSec;
		if (irrigationTime <= endTime)
		{
			int result = endTime - irrigationTime;
			if (result < 20 * 60)
			{
				BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this,
						R.string.str_appliances_security_interval_more_than_twenty_minutes);
				isEnable = false;
			}
		}
		return isEnable;
	}
	
	@Override
	public void onClick(View view)
	{
		// The tag is parsed as a day number. Because it is an Integer, remove() removes by value
		// rather than by index, so tapping day 1 removes the element 1, not the element at
		// position 1.
		Integer checkedDay = Integer.parseInt(String.valueOf(view.getTag()));
		if (mWeekList.contains(checkedDay))
		{
			mWeekList.remove(checkedDay);
		}
		else
		{
			mWeekList.add(checkedDay);
		}
		refreshDateView();
	}
	
	/**
	 * Loads the chosen end's stored time into the shared pickers, then attaches listeners that
	 * write each later edit back to whichever end mChoseType names when it fires; called on a mode
	 * switch and after the device query.
	 */
	private void initPicker()
	{
		/*刷新控件的值*/
		int hour = 0, min = 0, sec = 0;
		if (mChoseType == START_TIME)
		{
			hour = mStartHour;
			min = mStartMin;
			sec = mStartSec;
		}
		else if (mChoseType == END_TIME)
		{
			hour = mEndHour;
			min = mEndMin;
			sec = mEndSec;
		}
		
		mTimerPicker.setCurrentHour(hour);
		mTimerPicker.setCurrentMinute(min);
		mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker timePicker, int hour, int minute)
			{
				if (mChoseType == START_TIME)
				{
					mStartHour = hour;
					mStartMin = minute;
				}
				else
				{
					mEndHour = hour;
					mEndMin = minute;
				}
				refreshDateView();
			}
		});
		
		mSecondPicker.setValue(sec);
		mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
				if (mChoseType == START_TIME)
				{
					mStartSec = newVal;
				}
				else
				{
					mEndSec = newVal;
				}
				
				refreshDateView();
			}
		});
		
	}
	
	private void init()
	{
		/*初始化各个控件*/
		mSecondPicker.setMinValue(0);
		mSecondPicker.setMaxValue(59);
		mSecondPicker.setOnLongPressUpdateInterval(100);
		mSecondPicker.setFormatter(new NumberPicker.Formatter()
		{
			@Override
			public String format(int value)
			{
				return String.format("%02d", value);
			}
		});
		
		/*设置默认的时间*/
		mStartHour = BLDateUtils.getCurrrentHour();
		mStartMin = BLDateUtils.getCurrrentMin();
		mEndHour = BLDateUtils.getCurrrentHour();
		mEndMin = BLDateUtils.getCurrrentMin();
		
		/*使得numberpicker无焦点*/
		mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}
	
	/**
	 * Applies mIsEnable to every input: disabled controls ignore touches, and both pickers are
	 * drawn at half opacity.
	 */
	private void initView()
	{
		/*初始化各个控件的显示状况*/
		mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
		mStartTimeLayout.setEnabled(mIsEnable);
		mEndTimeLayout.setEnabled(mIsEnable);
		mTimerPicker.setEnabled(mIsEnable);
		mSecondPicker.setEnabled(mIsEnable);
		mWeek1View.setEnabled(mIsEnable);
		mWeek2View.setEnabled(mIsEnable);
		mWeek3View.setEnabled(mIsEnable);
		mWeek4View.setEnabled(mIsEnable);
		mWeek5View.setEnabled(mIsEnable);
		mWeek6View.setEnabled(mIsEnable);
		mWeek7View.setEnabled(mIsEnable);
		
		mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
		mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
	}
	
	/**
	 * Redraws the weekday colours (black when selected, gray otherwise), the start and end labels
	 * as HH:mm:ss, and the summary line.
	 */
	private void refreshDateView()
	{
		/*星期数据处理*/
		mWeek1View.setTextColor(
				getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
		mWeek2View.setTextColor(
				getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
		mWeek3View.setTextColor(
				getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
		mWeek4View.setTextColor(
				getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
		mWeek5View.setTextColor(
				getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
		mWeek6View.setTextColor(
				getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
		mWeek7View.setTextColor(
				getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));
		
		/*时间数据处理*/
		Collections.sort(mWeekList);
		String startTime = String.format("%02d:%02d:%02d",
				mStartHour,
				mStartMin,
				mStartSec);
		String endTime = String.format("%02d:%02d:%02d",
				mEndHour,
				mEndMin,
				mEndSec);
		
		mStartTimeView.setText(startTime);
		mEndTimerView.setText(endTime);
		
		// No days uses the one-off template, all seven the daily template, exactly days 1 to 5 a
		// Monday-to-Friday range; any other set lists the names.
		if (mWeekList.isEmpty())
		{
			mTimerValueText.setText(getString(R.string.str_appliances_security_plug_on_and_off_from_to,
					startTime, endTime));
		}
		else
		{
			StringBuffer weekButBuffer = new StringBuffer();
			if (mWeekList.size() == 7)
			{
				mTimerValueText.setText(getString(R.string.str_appliances_security_day_on_and_off_from_to,
						startTime, endTime));
			}
			else if (mWeekList.size() == 5
					&& mWeekList.contains(1)
					&& mWeekList.contains(2)
					&& mWeekList.contains(3)
					&& mWeekList.contains(4)
					&& mWeekList.contains(5))
			{
				weekButBuffer.append(getString(R.string.str_common_monday));
				weekButBuffer.append(getString(R.string.str_appliances_security_to));
				weekButBuffer.append(getString(R.string.str_common_friday));
				
				String week = weekButBuffer.toString();
				mTimerValueText.setText(getString(R.string.str_appliances_security_time, week, startTime, endTime));
			}
			else
			{
				// Appends each name followed by "、", then drops the final character, which is the
				// trailing separator. E.g. taps on 6 then 1 give the sorted list [1, 6] and the
				// Monday and Saturday names joined by one separator. The list is non-empty here,
				// so the substring end is never negative.
				for (int i = 0; i < mWeekList.size(); i++)
				{
					int day = mWeekList.get(i);
					switch (day)
					{
						case 1:
							weekButBuffer.append(getString(R.string.str_common_monday));
							break;
						case 2:
							weekButBuffer.append(getString(R.string.str_common_tuesday));
							break;
						case 3:
							weekButBuffer.append(getString(R.string.str_common_wednesday));
							break;
						case 4:
							weekButBuffer.append(getString(R.string.str_common_thursday));
							break;
						case 5:
							weekButBuffer.append(getString(R.string.str_common_friday));
							break;
						case 6:
							weekButBuffer.append(getString(R.string.str_common_saturday));
							break;
						case 7:
							weekButBuffer.append(getString(R.string.str_common_sunday));
							break;
					}
					weekButBuffer.append("、");
				}
				String week = weekButBuffer.substring(0, weekButBuffer.length() - 1);
				mTimerValueText.setText(getString(R.string.str_appliances_security_time, week, startTime, endTime));
			}
		}
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		final Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Sizes the window from BLSettings on every resume so the activity shows at a fixed dialog
		// size.
		lp.height = BLSettings.P_HEIGHT;
		lp.width = BLSettings.P_WIDTH;
		dialogWindow.setAttributes(lp);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		/*当触摸的方位不再alert当中的时候，退出Activity*/
		if (!inRangeOfView(mAlertBodyLayout, event))
		{
			back();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Shows a progress dialog, sends the window in device time on a background thread, and reports
	 * the outcome on the UI thread.
	 */
	private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult>
	{
		BLProgressDialog blProgressDialog;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetRandActivity.this, null);
			blProgressDialog.show();
		}
		
		@Override
		protected BLBaseResult doInBackground(Void... arg0)
		{
			BLSPRandTaskInfo randTaskInfo = new BLSPRandTaskInfo();
			
			// Phone-local times become device-local by adding the device's time offset, and only
			// the shifted hour, minute and second are sent. E.g. with an offset of 3,600,000 ms,
			// 23:30:00 is sent as 00:30:00.
			long startMills = BLDateUtils.dateToMillis(mStartHour, mStartMin, mStartSec);
			startMills += mDeviceInfo.getTimeDiff();
			
			long endMills = BLDateUtils.dateToMillis(mEndHour, mEndMin, mEndSec);
			endMills += mDeviceInfo.getTimeDiff();
			
			Date startDate = new Date(startMills);
			Date endDate = new Date(endMills);
			
			String startTime = BLDateUtils.formatDate(startDate.getHours(),
					startDate.getMinutes(),
					startDate.getSeconds());
			
			String endTime = BLDateUtils.formatDate(endDate.getHours(),
					endDate.getMinutes(),
					endDate.getSeconds());
			
			/*组织活动*/
			randTaskInfo.setEnable(mIsEnable);
			randTaskInfo.setEndtime(endTime);
			randTaskInfo.setStarttime(startTime);
			
			// The day difference between the shifted and unshifted start, as computed by
			// getDiffDay, shifts the repeat days via weeksDiffDaySwitch; only the start time feeds
			// it, not the end.
			int diffDay = BLDateUtils.getDiffDay(startMills, startMills - mDeviceInfo.getTimeDiff());
			
			randTaskInfo.setRepeat(
					BLDateUtils.weeksDiffDaySwitch(mWeekList, diffDay));
			
			return BLSmartPlugUtils.setRandTask(mDeviceInfo, randTaskInfo);
		}
		
		@Override
		protected void onPostExecute(BLBaseResult result)
		{
			super.onPostExecute(result);
			blProgressDialog.dismiss();
			// A null result gives the generic network error and a failed status gives that
			// status's message. Only success closes the activity, so the user can retry after an
			// error.
			if (result == null)
			{
				BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this, R.string.str_err_network);
			}
			else if (!result.succeed())
			{
				BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this,
						BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetRandActivity.this, result.getStatus()));
			}
			else
			{
				finish();
			}
		}
	}
	
	/**
	 * Reads the device's stored random task and converts it from device time to phone time; its
	 * onPostExecute finishes setup by calling initPicker.
	 */
	class QueryDeviceRandTask extends AsyncTask<Void, Void, BLStdControlResult>
	{
		BLProgressDialog blProgressDialog;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetRandActivity.this, null);
			blProgressDialog.show();
		}
		
		@Override
		protected BLStdControlResult doInBackground(Void... arg0)
		{
			return BLSmartPlugUtils.getRandTask(mDeviceInfo);
		}
		
		@Override
		protected void onPostExecute(BLStdControlResult result)
		{
			super.onPostExecute(result);
			blProgressDialog.dismiss();
			if (result == null)
			{
				BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this, R.string.str_err_network);
			}
			else if (!result.succeed())
			{
				BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this,
						BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetRandActivity.this, result.getStatus()));
			}
			else
			{
				/*解析控制结果数据*/
				BLSPRandTaskInfo randTaskInfo = BLDevCtrDataUtils.randTaskParse(result.getData());
				if (randTaskInfo != null)
				{
					mIsEnable = randTaskInfo.isEnable();
					int deviceDayDiff = 0;
					// The start time may be absent or the literal string "null"; then the default
					// start stays and deviceDayDiff stays 0. Otherwise it is parsed as HHmmss, and
					// subtracting the offset reverses the conversion done in SaveTimerTask.
					if (randTaskInfo.getStarttime() != null && !randTaskInfo.getStarttime().equals("null"))
					{
						Date date = BLDateUtils.strToDate(randTaskInfo.getStarttime(), "HHmmss");
						long mills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds());
						mills = mills - mDeviceInfo.getTimeDiff();
						Date phoneDate = new Date(mills);
						mStartHour = phoneDate.getHours();
						mStartMin = phoneDate.getMinutes();
						mStartSec = phoneDate.getSeconds();
						
						// Same day difference as in the save path, taken between the device and
						// phone values; it is negated below to shift the repeat days back the
						// other way.
						deviceDayDiff = BLDateUtils.getDiffDay(mills + mDeviceInfo.getTimeDiff(), mills);
					}
					
					// As with the start time, an absent or "null" end leaves the current end
					// unchanged.
					if (randTaskInfo.getEndtime() != null && !randTaskInfo.getEndtime().equals("null"))
					{
						Date date = BLDateUtils.strToDate(randTaskInfo.getEndtime(), "HHmmss");
						long mills = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds());
						mills = mills - mDeviceInfo.getTimeDiff();
						Date phoneDate = new Date(mills);
						mEndHour = phoneDate.getHours();
						mEndMin = phoneDate.getMinutes();
						mEndSec = phoneDate.getSeconds();
					}
					
					// Replaces any locally chosen days rather than merging with them.
					mWeekList.clear();
					mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(randTaskInfo.getRepeat(), -deviceDayDiff));
				}
				
				// Runs only after a successful query, so the controls reflect the loaded enable
				// flag.
				initView();
				refreshDateView();
			}
			// Runs on every outcome, errors included, so the pickers are bound to the current
			// (possibly default) values and their listeners are installed.
			initPicker();
		}
	}
	
}
