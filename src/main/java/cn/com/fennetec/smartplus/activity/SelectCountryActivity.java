/*
 * Flattens the grouped country map in one pass into two parallel lists: mCountryList keeps the
 * entries and rows keeps the displayed text. A tapped position therefore indexes both. Nothing is
 * listed when the helper returns null.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.view.CountryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Lists the countries with their calling codes, grouped by initial. The chosen one is returned as
 * "INTENT_NAME" (name) and "INTENT_ID" (code, without "+").
 */
public class SelectCountryActivity extends TitleActivity {

    /**
     * Filled in display order, so a row's position is its index here.
     */
    private final List<String[]> mCountryList = new ArrayList<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_common_select_from_list);
        setBackWhiteVisible();

        HashMap<Character, ArrayList<String[]>> grouped = CountryUtils.getGroupedCountryList(this);
        List<String> rows = new ArrayList<String>();
        if (grouped != null) {
            // Entries are [name, code]; the groups are shown in letter order.
            for (ArrayList<String[]> group : new TreeMap<Character, ArrayList<String[]>>(grouped).values()) {
                for (String[] country : group) {
                    mCountryList.add(country);
                    // A row reads "China  +86" for the entry ["China", "86"]; the code handed back
                    // carries no plus sign.
                    rows.add(country[0] + "  +" + country[1]);
                }
            }
        }

        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] country = mCountryList.get(position);
                Intent intent = new Intent();
                intent.putExtra("INTENT_NAME", country[0]);
                intent.putExtra("INTENT_ID", country[1]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
