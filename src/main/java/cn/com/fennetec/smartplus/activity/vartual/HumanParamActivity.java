/*
 * Lists the reading names from R.array.human_param_array. A tap starts HumanValueActivity with the
 * same device and the tapped row's position. The position is passed as the reading index, so the
 * string array must stay in the index order HumanValueActivity expects.
 */
package cn.com.fennetec.smartplus.activity.vartual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;

/**
 * Settings of the virtual human device: lists its readings in the index order of
 * HumanValueActivity (0 emotion, 1 light, 2 temp, 3 fatigue, 4 hungry, 5 air, 6 noise, 7 sleep)
 * and opens the states of the tapped one.
 */
public class HumanParamActivity extends TitleActivity {

    /**
     * The device from the intent, kept so each tap can forward it; it may be null.
     */
    private BLDeviceInfo mDevInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setBackWhiteVisible();

        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        if (mDevInfo != null) {
            // Without a device the title is left unset, but taps still open the next screen with a
            // null device.
            setTitle(mDevInfo.getName());
        }

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.human_param_array)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                // Row position maps straight to the reading index, e.g. the third row gives 2.
                intent.putExtra("INTENT_INDEX", position);
                intent.setClass(HumanParamActivity.this, HumanValueActivity.class);
                startActivity(intent);
            }
        });
    }
}
