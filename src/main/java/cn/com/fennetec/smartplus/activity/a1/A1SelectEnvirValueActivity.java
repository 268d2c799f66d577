/*
 * Lists the possible target values for one air sensor and turns the user's pick into a trigger
 * condition on an A1IFTTT object. The sensor type and that object come from the launching intent,
 * and initView fills the value list from a numeric range or a resource array, depending on the
 * type. A tapped row is mapped back to a value and a direction, either at once for the first and
 * last rows or through a two-choice dialog. toActivity then writes both into the object, opens the
 * IFTTT add screen and calls back().
 */
package cn.com.fennetec.smartplus.activity.a1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.view.BLListAlert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class A1SelectEnvirValueActivity extends TitleActivity{

    /**
     * Temperature rows run from MIN_TEM to MAX_TEM inclusive, so with these values there are 61
     * rows and row n stands for n - 10 degrees; humidity rows run from 0 to 100, giving 101 rows.
     */
    public static int MIN_TEM         = -10;
    public static int MAX_TEM         = 50;

    public static final int MIN_HUM    = 0;
    public static final int MAX_HUM    = 100;
    public int mSensorType;

    private A1IFTTT mIfttt;
    private List<String> mSensorValueList = new ArrayList<String>();

    private TextView mSelectHintText;
    private ListView mValueListView;
    private SensorValueAdapter mSensorValueAdapter;
    /**
     * Holds the two dialog labels, rebuilt for each middle-row tap.
     */
    public String[] mDialogMsg = new String[2];
    /**
     * Kept in a field because the dialog callback reads it after the tap handler has returned.
     */
    public int mTriggerValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_select_envir_value_layout);

        setBackWhiteVisible();

        // Types 0 to 4 choose the value list in initView; the type also indexes the sensor name
        // array, so it must lie within that array.
        mSensorType = getIntent().getIntExtra("INTENT_SENSOR_TYPE", 0);
        mIfttt = (A1IFTTT) getIntent().getSerializableExtra("INTENT_OBJECT");

        findView();
        setListener();

        mSensorValueAdapter = new SensorValueAdapter(this, 0, mSensorValueList);
        mValueListView.setAdapter(mSensorValueAdapter);
        initView();
    }

    private  void  findView() {
        mSelectHintText = (TextView) findViewById(R.id.select_hint);
        mValueListView  = (ListView) findViewById(R.id.environment_lsit);

    }

    private void  setListener(){

        mValueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSensorType == 0) {
                    // For example, row 28 gives -10 + 28 = 18 degrees.
                    mTriggerValue = A1SelectEnvirValueActivity.MIN_TEM + position;
                } else if( mSensorType == 1) {
                    mTriggerValue = A1SelectEnvirValueActivity.MIN_HUM + position;
                } else {
                    // Light, air and sound rows come from resource arrays, so the row index itself
                    // is stored as the value.
                    mTriggerValue = position;
                }

                // At the first row only "above" makes sense and at the last row only "below", so
                // no direction dialog is shown. These rows use the same trigger as the dialog's
                // "up" and "down" choices.
                if (position == 0) {
                    // For air, type 3, the two trigger codes are swapped relative to the other
                    // sensors, here and in the dialog below, so its first row stores 1.
                    toActivity(mTriggerValue, mSensorType == 3 ? 1 : 0);
                } else  if (position == mSensorValueList.size() -1 ){
                    toActivity(mTriggerValue, mSensorType == 3 ? 0 : 1);
                } else {
                    mDialogMsg[0] = getString(R.string.str_main_up_to, mSensorValueList.get(position));
                    mDialogMsg[1] = getString(R.string.str_main_down_to, mSensorValueList.get(position));
                    BLListAlert.showAlert(A1SelectEnvirValueActivity.this, "", mDialogMsg,
                            new BLListAlert.OnItemClickLister() {

                                @Override
                                public void onClick(int whichButton) {
                                    // Choice 0 is the up-to label and choice 1 the down-to label,
                                    // and air stores the opposite code for each; a humidity pick
                                    // of 45% followed by down-to stores value 45 with trigger 1.
                                    switch (whichButton) {
                                        case 0:
                                            if (mSensorType == 3) {
                                                toActivity(mTriggerValue, 1);
                                            } else {
                                                toActivity(mTriggerValue, 0);
                                            }
                                            break;
                                        case 1:
                                            if (mSensorType == 3) {
                                                toActivity(mTriggerValue, 0);
                                            } else {
                                                toActivity(mTriggerValue, 1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                }
                            });
                }

            }
        });
    }

    private void  toActivity(int triggerValue,int sensorTrigger) {
        // Writes into the A1IFTTT received from the intent, so the add screen receives the type,
        // direction and value chosen here.
        mIfttt.eairSensorType = mSensorType;
        mIfttt.eairTrigger = sensorTrigger;
        mIfttt.eairSensorValueInteger = triggerValue;
        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", mIfttt);
        intent.setClass(A1SelectEnvirValueActivity.this, A1AddIFTTTActivity.class);
        startActivity(intent);
        back();
    }

    private void initView() {
        String[] airArray =  getResources().getStringArray(R.array.eair_sensor_array);
        mSelectHintText.setText(getString(R.string.str_main_choose_some_parameters,airArray[mSensorType]));
        setTitle(getString(R.string.str_main_choose_some_parameter,airArray[mSensorType]));
        switch (mSensorType) {
            case 0:
                for (int i = MIN_TEM; i <= MAX_TEM; i++) {
                    mSensorValueList.add(i + getString(R.string.str_devices_celsius));
                }
                // Scrolls to row 28, which is 18 degrees in the -10 to 50 range.
                mValueListView.setSelection(28);
                break;
            case 1:
                for (int i = 0; i <= MAX_HUM; i++) {
                    mSensorValueList.add(i + "%");
                }
                // Row 30 is 30%, since humidity rows start at 0.
                mValueListView.setSelection(30);
                break;
            case 2:
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(R.array.light_array)));
                break;
            case 3:
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(R.array.air_array)));
                break;
            case 4:
                mSensorValueList.addAll(Arrays.asList(getResources().getStringArray(R.array.voice_array)));
                break;
            // An unknown type leaves the list empty, so there is no row to tap.
            default:
                break;

        }
        // The adapter was built on this same list before it was filled, so it must be told that
        // the rows changed.
        mSensorValueAdapter.notifyDataSetChanged();
    }

    /**
     * Draws each value string in its own item layout; the resource id passed to the superclass is
     * 0 and goes unused, since getView inflates the row itself.
     */
    private class SensorValueAdapter extends ArrayAdapter<String> {
        private LayoutInflater mInflater;

        public SensorValueAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder ;
            // Reuses a recycled row and its cached TextView instead of inflating and searching
            // again.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.sensor_value_item_layout, null);
                viewHolder.sensorValue = (TextView) convertView.findViewById(R.id.sensor_value);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.sensorValue.setText(getItem(position));
            return convertView;
        }

        class ViewHolder {
            TextView sensorValue;
        }
    }
}
