/*
 * Runs a multiple-choice list of week-day names. onCreate ticks the rows from the incoming flags,
 * and back() reads the ticked rows into a new flag array and hands it back as the result before
 * leaving. Row i and flag i refer to the same day, so the flag order follows the string array.
 */
package cn.com.fennetec.smartplus.activity.s1;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;

/**
 * Picks the week days of an S1 rule. "INTENT_ADD_TIMER" carries seven flags (1 = on) in the order
 * of R.array.week_array; leaving returns the edited flags under the same key.
 */
public class S1SelectWeeksActivity extends TitleActivity {

    private ListView mWeekListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setTitle(R.string.str_s1_select_weeks);
        setBackWhiteVisible();

        String[] weekNames = getResources().getStringArray(R.array.week_array);
        mWeekListView = (ListView) findViewById(R.id.listview);
        mWeekListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mWeekListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, weekNames));

        int[] weeks = getIntent().getIntArrayExtra("INTENT_ADD_TIMER");
        if (weeks != null) {
            // Stops at the shorter of the two arrays: extra flags are ignored and missing ones
            // leave their days unticked; any value other than 1 counts as off.
            for (int i = 0; i < weeks.length && i < weekNames.length; i++) {
                mWeekListView.setItemChecked(i, weeks[i] == 1);
            }
        }
    }

    @Override
    protected void back() {
        int count = mWeekListView.getAdapter().getCount();
        // The result always has one entry per list row, whatever length came in.
        int[] weeks = new int[count];
        SparseBooleanArray checked = mWeekListView.getCheckedItemPositions();
        for (int i = 0; i < count; i++) {
            weeks[i] = checked != null && checked.get(i) ? 1 : 0;
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_ADD_TIMER", weeks);
        // RESULT_OK is set on every back press, so the caller receives the flags even when nothing
        // was changed.
        setResult(RESULT_OK, intent);
        super.back();
    }
}
