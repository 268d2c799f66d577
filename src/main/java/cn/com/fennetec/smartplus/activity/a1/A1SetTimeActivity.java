/*
 * Lets the user edit the on/off time window and repeat days of an A1IFTTT rule, then returns the
 * edited object as the activity result under INTENT_OBJECT. The device and the rule arrive as
 * serializable extras. Hours and minutes are stored in device time and shown in phone time:
 * mDeviceInfo.getTimeDiff() is added on the way in and subtracted on the way out. Two pickers
 * started for result (request 1 for hours, 2 for weeks) update the labels and mIfttt as soon as
 * they return, and the save button re-reads the labels before returning. mWeeks holds the
 * phone-side day flags used by the label and the week picker.
 */
package cn.com.fennetec.smartplus.activity.a1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.SelectHourActivity;
import cn.com.fennetec.smartplus.activity.SelectWeeksActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;

public class A1SetTimeActivity extends TitleActivity {
    
    private TextView mWeekTime;
    private TextView mStartTime;
    private TextView mEndTime;
    /**
     * Phone-side repeat flags, one per day, where 1 means set. Index 0 pairs with list value 7 in
     * the week picker and with mWeeksDay[0] in the label.
     */
    private int[] mWeeks = new int[7];
    private LinearLayout mTimeLayout;
    private LinearLayout mSetWeekLayout;
    private CheckBox mTimeEnableBox;
    private A1IFTTT mIfttt;
    private BLDeviceInfo mDeviceInfo;
    private long mEnd;
    /**
     * Device-side millis of the last converted start time. Besides giving the hour and minute, it
     * supplies the day offset used when weeks are converted for the device.
     */
    private long mStart;
    private String[] mWeeksDay;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_set_time_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_setting_time);
        
        // Both extras are cast without checks and dereferenced right away, so the caller must
        // supply them.
        mDeviceInfo = (BLDeviceInfo)getIntent().getSerializableExtra("INTENT_DEVICE");
        mIfttt = (A1IFTTT)getIntent().getSerializableExtra("INTENT_OBJECT");
        
        mWeeksDay = getResources().getStringArray(R.array.week_array);
        
        // Seeds mWeeks from the rule's start weeks; initView later replaces it with the phone-side
        // conversion.
        System.arraycopy(mIfttt.mStartEairTimeInfo.weeks, 0, mWeeks, 0, 7);
        
        findView();
        
        // Listeners are attached before initView, so the setChecked call there also runs the
        // checkbox listener, which sets the same visibility.
        setListener();
        
        initView();
    }

    private void findView() {
        mSetWeekLayout = (LinearLayout)findViewById(R.id.set_weeks_layout);
        mTimeLayout = (LinearLayout)findViewById(R.id.time_layout);
        mStartTime = (TextView)findViewById(R.id.start_time);
        mEndTime = (TextView)findViewById(R.id.end_time);
        mWeekTime = (TextView)findViewById(R.id.weeks);
        mTimeEnableBox = (CheckBox)findViewById(R.id.btn_time_enable);
    }

    private void setListener() {
        
        mTimeEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    mTimeLayout.setVisibility(View.GONE);
                }
            }
        });
        
        mTimeLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(A1SetTimeActivity.this, SelectHourActivity.class);
                intent.putExtra("INTENT_ACTION", true);
                // The picker receives the labels exactly as shown, in phone time, and hands back
                // new labels in the same form in onActivityResult.
                intent.putExtra("INTENT_START_TIME", mStartTime.getText().toString());
                intent.putExtra("INTENT_END_TIME", mEndTime.getText().toString());
                startActivityForResult(intent, 1);
            }
        });

        mSetWeekLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Week editing is ignored while the timer box is unchecked.
                if (mTimeEnableBox.isChecked()) {
                    Intent intent = new Intent();
                    // Flags are sent as a list of day values; for example {1,0,1,0,0,0,1} becomes
                    // [7, 2, 6].
                    intent.putExtra("INTENT_ARRAY", weeksArrayToList(mWeeks));
                    intent.setClass(A1SetTimeActivity.this, SelectWeeksActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });
        
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // If a label cannot be split and parsed, the catch leaves the stored hours and
                // minutes as they were, and saving still goes ahead.
                if (mTimeEnableBox.isChecked()) {
                    mIfttt.timeEnable = 1;
                } else {
                    mIfttt.timeEnable = 0;
                }
                
                try {
                    String[] onTime = mStartTime.getText().toString().split(":");
                    // A label "08:30" becomes millis at 08:30 plus the device time difference, and
                    // entries 3 and 4 of the date array are taken as the device hour and minute.
                    // With a one-hour difference, the device gets 09:30.
                    mStart = BLDateUtils.dateToMillis(Integer.parseInt(onTime[0]), Integer.parseInt(onTime[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] startArray = BLDateUtils.millsToDateArray(mStart);
                    mIfttt.mStartEairTimeInfo.hour = startArray[3];
                    mIfttt.mStartEairTimeInfo.minute = startArray[4];
                    
                    String[] closeTime = mEndTime.getText().toString().split(":");
                    mEnd = BLDateUtils.dateToMillis(Integer.parseInt(closeTime[0]), Integer.parseInt(closeTime[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] endArray = BLDateUtils.millsToDateArray(mEnd);
                    mIfttt.mEndEairTimeInfo.hour = endArray[3];
                    mIfttt.mEndEairTimeInfo.minute = endArray[4];
                } catch (Exception e) {
                }
                
                // Only mIfttt is returned, carrying timeEnable, the times and the weeks as edited
                // here.
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", mIfttt);
                setResult(RESULT_OK, intent);
                back();
            }
        });
    }
    
    /**
     * Converts picker values back to flags: 7 sets index 0, and any other value sets the index
     * equal to it. For example, [7, 2, 6] gives {1,0,1,0,0,0,1}, and an empty list gives all
     * zeros.
     */
    private int[] weeksListToArray(ArrayList<Integer> weeklist) {
        int[] weeks = new int[7];
        for (int i = 0; i < weeklist.size(); i++) {
            if (weeklist.get(i) == 7) {
                weeks[0] = 1;
            } else {
                weeks[weeklist.get(i)] = 1;
            }
        }
        
        return weeks;
    }
    
    /**
     * Inverse of weeksListToArray. Only flags equal to 1 are listed, in index order, with index 0
     * reported as 7.
     */
    private ArrayList<Integer> weeksArrayToList(int[] weeks) {
        
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < 7; i++) {
            if (weeks[i] == 1) {
                if (i == 0) {
                    list.add(7);
                } else {
                    list.add(i);
                }
            }
        }
        
        return list;
    }
    
    /**
     * Converts the stored device times to phone time for the labels by subtracting the time
     * difference. It then derives phone-side week flags from the day difference between the device
     * start and the phone start.
     */
    private void initView() {
        
        if (mIfttt.timeEnable == 1) {
            mTimeLayout.setVisibility(View.VISIBLE);
            mTimeEnableBox.setChecked(true);
        } else {
            mTimeLayout.setVisibility(View.GONE);
            mTimeEnableBox.setChecked(false);
        }
        
        mStart = BLDateUtils.dateToMillis(mIfttt.mStartEairTimeInfo.hour, mIfttt.mStartEairTimeInfo.minute, 0) - mDeviceInfo.getTimeDiff();
        int[] startArray = BLDateUtils.millsToDateArray(mStart);
        mStartTime.setText(BLDateUtils.toTime(startArray[3], startArray[4]));

        mEnd = (BLDateUtils.dateToMillis(mIfttt.mEndEairTimeInfo.hour, mIfttt.mEndEairTimeInfo.minute, 0)) - mDeviceInfo.getTimeDiff();
        int[] endArray = BLDateUtils.millsToDateArray(mEnd);
        mEndTime.setText(BLDateUtils.toTime(endArray[3], endArray[4]));
        
        // The day difference between the device-side start and the phone-side start is passed to
        // getNewWeeksFromDeviceToPhone to produce the flags shown to the user.
        mWeeks = BLDateUtils.getNewWeeksFromDeviceToPhone(mIfttt.mStartEairTimeInfo.weeks, 
                BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(mIfttt.mStartEairTimeInfo.hour, mIfttt.mStartEairTimeInfo.minute, 0), 
                        mStart));
        // Keep mStart on the device side, as the pickers expect when converting weeks back.
        mStart = BLDateUtils.dateToMillis(startArray[3], startArray[4], 0) + mDeviceInfo.getTimeDiff();
        
        mWeekTime.setText(getweeks(mWeeks));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the labels and mIfttt unchanged.
        if (resultCode== RESULT_OK) {
            // Request 1 is the hour picker. It returns both labels in phone time, which are
            // converted to device time the same way the save button does it.
            if (requestCode == 1){
                String startTime = data.getStringExtra("INTENT_START_TIME");
                String endTime = data.getStringExtra("INTENT_END_TIME");
                mStartTime.setText(startTime);
                mEndTime.setText(endTime);
                
                try {
                    String[] onTime = startTime.split(":");
                    mStart = BLDateUtils.dateToMillis(Integer.parseInt(onTime[0]), Integer.parseInt(onTime[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] startArray = BLDateUtils.millsToDateArray(mStart);
                    mIfttt.mStartEairTimeInfo.hour = startArray[3];
                    mIfttt.mStartEairTimeInfo.minute = startArray[4];

                    String[] closeTime = endTime.split(":");
                    mEnd = BLDateUtils.dateToMillis(Integer.parseInt(closeTime[0]), Integer.parseInt(closeTime[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] endArray = BLDateUtils.millsToDateArray(mEnd);
                    mIfttt.mEndEairTimeInfo.hour = endArray[3];
                    mIfttt.mEndEairTimeInfo.minute = endArray[4];
                } catch (Exception e) {
                }
                
                // After every time change, weeks are re-derived for the device using the day
                // offset between the new device-side start and now. The same array is then shared
                // by the start and end info.
                int[] weeks = BLDateUtils.getNewWeeksFromPhoneToDevice(mWeeks, 
                        BLDateUtils.getDiffDay(mStart, System.currentTimeMillis()));
                mIfttt.mStartEairTimeInfo.weeks = weeks;
                mIfttt.mEndEairTimeInfo.weeks = weeks;
            } else if (requestCode == 2) {
                ArrayList<Integer> list = data.getIntegerArrayListExtra("INTENT_ARRAY");
                mWeeks = weeksListToArray(list);
                mWeekTime.setText(getweeks(mWeeks));
                
                int[] weeks = BLDateUtils.getNewWeeksFromPhoneToDevice(mWeeks, 
                        BLDateUtils.getDiffDay(mStart, System.currentTimeMillis()));
                mIfttt.mStartEairTimeInfo.weeks = weeks;
                mIfttt.mEndEairTimeInfo.weeks = weeks;
            }
        }
    }
    
    /**
     * Builds the repeat label by joining the names of set days from mWeeksDay with commas, then
     * cutting the trailing comma. No day set gives the run-once text and all seven set gives the
     * every-day text; for example, flags at 1 and 3 give mWeeksDay[1] + "," + mWeeksDay[3].
     */
    private String getweeks(int[] weeks) {
        StringBuffer weekDay = new StringBuffer();
        boolean all = true;
        for (int i = 0; i < weeks.length; i++) {
            if (weeks[i] == 1) {
                weekDay.append(mWeeksDay[i]).append(",");
            } else {
                all = false;
            }
        }
                
        // Emptiness is tested first, so an array with no flags set reads as run-once even though
        // that test comes before the all-days check.
        return TextUtils.isEmpty(weekDay) ? getString(R.string.str_common_execute_only_once) : all ? getString(R.string.str_statistics_everyday) : 
            weekDay.toString().substring(0, weekDay.toString().lastIndexOf(","));
    }
}
