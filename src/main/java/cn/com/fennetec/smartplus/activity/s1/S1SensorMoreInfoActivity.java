/*
 * Builds a read-only list of text rows from the sensor object passed in the intent and shows it
 * with a plain list adapter. The name arrives as bytes and is decoded before display; the other
 * values are written as they come. Without a sensor the list is empty.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Details of one S1 sensor ("INTENT_ACTION"): its name and the ids it reports.
 */
public class S1SensorMoreInfoActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_s1_sensor_more_info);
        setBackWhiteVisible();

        S1SensorInfo sensorInfo = (S1SensorInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        List<String> rows = new ArrayList<String>();
        if (sensorInfo != null) {
            String name = "";
            if (sensorInfo.getName() != null) {
                try {
                    // trim() also drops characters up to U+0020, NUL included, so zero padding at
                    // the end of the name bytes is removed.
                    name = new String(sensorInfo.getName(), "utf-8").trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Each row is the label text, a colon and the value, in the fixed order name, index,
            // device id, vendor id, product id.
            rows.add(getString(R.string.str_s1_sensor_name) + ": " + name);
            rows.add(getString(R.string.str_s1_sensor_index) + ": " + sensorInfo.getIndex());
            rows.add(getString(R.string.str_s1_sensor_device_id) + ": " + sensorInfo.getDevice_id());
            rows.add(getString(R.string.str_s1_sensor_vendor_id) + ": " + sensorInfo.getVendor_id());
            rows.add(getString(R.string.str_s1_sensor_product_id) + ": " + sensorInfo.getProduct_id());
        }
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
