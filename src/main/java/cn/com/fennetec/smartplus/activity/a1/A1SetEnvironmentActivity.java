/*
 * Shows the environment condition currently set on an A1IFTTT object and lets the user pick a
 * sensor for a new one. The object comes from the launching intent and supplies the current sensor
 * type, trigger direction and value. initAir lists every other sensor type, and initView renders
 * the current condition as sensor name, direction word and value. Tapping a listed sensor or the
 * current condition opens the value picker for that type, passing the same object. A new intent to
 * a running instance replaces the type, direction and value from its extras and redraws both
 * parts.
 */
package cn.com.fennetec.smartplus.activity.a1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.data.BLEairConstant;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class A1SetEnvironmentActivity extends TitleActivity {

    private A1IFTTT               mIfttt;
    private int                   mTriggerValue;
    private int                   mSensorTrigger; // 触发类型:0--值比目标大时触发；1--值比目标小时触发
    /**
     * Indexes mAirArray and the value label arrays; -1 means no condition is set, which hides the
     * current-condition row.
     */
    private int                   mAirSensorType;
    private String[]              mAirArray;
    private LinearLayout          mCurrentEnLayout;
    private TextView              mCurrentEn,mCurrentEnAll;
    private ListView              mEnvironMentList;
    private EnvironmentAdapter    mEnvironmentAdapter;

    /**
     * Sensor types shown in the list, in BLEairConstant.EAIRS order; list row n is the type at
     * index n.
     */
    private List<Integer>         mAirSensorArray = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_set_environment_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_environment_parameter);

        mIfttt = (A1IFTTT) getIntent().getSerializableExtra("INTENT_OBJECT");
        mAirArray = getResources().getStringArray(R.array.eair_sensor_array);
        // These three fields start from the object; onNewIntent can later overwrite them without
        // changing mIfttt.
        mAirSensorType = mIfttt.eairSensorType;
        mSensorTrigger = mIfttt.eairTrigger;
        mTriggerValue  = mIfttt.eairSensorValueInteger;
        // initAir fills the list before the adapter is created, so the adapter has the rows from
        // its first layout.
        initAir();
        findView();
        setListener();
        mEnvironmentAdapter = new EnvironmentAdapter();
        mEnvironMentList.setAdapter(mEnvironmentAdapter);
        initView();
    }

    /**
     * 一次只添加一个触发条件,所以添加过的条件不再显示在环境参数列表中
     */
    private void initAir() {
        // Cleared first because onNewIntent calls this again with a possibly different type.
        mAirSensorArray.clear();
        for (int item : BLEairConstant.EAIRS) {
            // Only the entry equal to the current type is left out; with type -1, every entry
            // other than -1 is kept.
            if(item != mAirSensorType){
                mAirSensorArray.add(item);
            }
        }
    }

    private void findView() {
        mCurrentEnLayout = (LinearLayout) findViewById(R.id.current_envrionment_layout);
        mEnvironMentList = (ListView) findViewById(R.id.environment_lsit);
        mCurrentEn  = (TextView) findViewById(R.id.select_environment);
        mCurrentEnAll = (TextView) findViewById(R.id.select_environment_value);

    }

    private void setListener() {
        mEnvironMentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is turned back into a sensor type through mAirSensorArray,
                // since the adapter's getItem returns only the position.
                setLister(mAirSensorArray.get(position));

            }
        });
        mCurrentEnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Opens the picker again for the type already chosen, so its value can be changed.
                setLister(mAirSensorType);

            }
        });
    }

    private void  setLister(int sensorType) {
        Intent intent = new Intent();
        intent.setClass(this, A1SelectEnvirValueActivity.class);
        intent.putExtra("INTENT_SENSOR_TYPE", sensorType);
        intent.putExtra("INTENT_OBJECT", mIfttt);
        startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Missing extras fall back to 0, which would show a temperature condition with trigger 0
        // and value 0.
        mAirSensorType = intent.getIntExtra("INTENT_SENSOR_TYPE", 0);
        mSensorTrigger = intent.getIntExtra("INTENT_SENSOR_TRIGGER", 0);
        mTriggerValue = intent.getIntExtra("INTENT_TRIGGER_VALUE", 0);
        initAir();
        initView();
        // initAir rebuilt the list in place, so the adapter must be notified to redraw it.
        mEnvironmentAdapter.notifyDataSetChanged();
    }

    private void initView(){
        if(mAirSensorType != -1){
            mCurrentEnLayout.setVisibility(View.VISIBLE);
            mCurrentEn.setText(mAirArray[mAirSensorType]);
            StringBuffer triggerValue = new StringBuffer();
            triggerValue.append(mAirArray[mAirSensorType]);
            // Air, type 3, swaps the direction words to match the swapped trigger codes the value
            // picker stores: trigger 1 reads as up for air and as down for the other sensors.
            switch (mSensorTrigger) {
                case 0:
                    if (mAirSensorType == 3) {
                        triggerValue.append(getString(R.string.str_main_down));
                    } else {
                        triggerValue.append(getString(R.string.str_main_up));
                    }
                    break;
                case 1:
                    if (mAirSensorType == 3) {
                        triggerValue.append(getString(R.string.str_main_up));
                    } else {
                        triggerValue.append(getString(R.string.str_main_down));
                    }
                    break;
                default:
                    break;
            }
            // Temperature and humidity print the number with a unit, while light, air and sound
            // use the value as an index into their label arrays, so it must lie within that array.
            // For example, type 1 with trigger 1 and value 40 yields the humidity name, the down
            // word and 40%.
            switch (mAirSensorType) {
                case 0:
                    triggerValue.append(mTriggerValue + getString(R.string.str_devices_celsius));
                    break;
                case 1:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.water, 0, 0, 0);
                    triggerValue.append(mTriggerValue + "%");
                    break;
                case 2:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun, 0, 0, 0);
                    String[] ligts = getResources().getStringArray(R.array.light_array);
                    triggerValue.append(ligts[mTriggerValue]);
                    break;
                case 3:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.air, 0, 0, 0);
                    String[] airs = getResources().getStringArray(R.array.air_array);
                    triggerValue.append(airs[mTriggerValue]);
                    break;
                case 4:
                    mCurrentEn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound, 0, 0, 0);
                    String[] voices = getResources().getStringArray(R.array.voice_array);
                    triggerValue.append(voices[mTriggerValue]);
                    break;
                default:

                    break;
            }

            mCurrentEnAll.setText(triggerValue);
        }else{
            // With no condition set, the current row is removed from the layout entirely.
            mCurrentEnLayout.setVisibility(View.GONE);
        }
    }



    /**
     * Renders mAirSensorArray as rows of sensor name and icon; the row count follows that list, so
     * the adapter must be notified after initAir changes it.
     */
    class EnvironmentAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mAirSensorArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the sensor type; callers look the type up in
            // mAirSensorArray themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.a1_set_environment_item_layout, null);
                viewHolder.environmentText = (TextView) convertView.findViewById(R.id.environment);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The sensor type stored at this row picks both the name from mAirArray and the icon
            // below.
            viewHolder.environmentText.setText(mAirArray[mAirSensorArray.get(position)]);
            switch (mAirSensorArray.get(position)) {
                case 0:
                    viewHolder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.temperature, 0, 0, 0);
                    break;
                case 1:
                    viewHolder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.water, 0, 0, 0);
                    break;
                case 2:
                    viewHolder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun, 0, 0, 0);
                    break;
                case 3:
                    viewHolder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.air, 0, 0, 0);
                    break;
                case 4:
                    viewHolder.environmentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound, 0, 0, 0);
                    break;

                default:
                    break;
            }
            return convertView;
        }

        class ViewHolder {
            TextView environmentText;
        }

    }
}
