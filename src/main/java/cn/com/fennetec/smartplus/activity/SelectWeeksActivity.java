/*
 * Lets the user choose days of the week, held as numbers 1–7 in mWeeks, where 1 is the first name
 * in mWeeksName and 7 the last. The starting list comes from the INTENT_ARRAY extra. Tapping a
 * list row toggles one day, and the "every day" row selects all seven or clears them all.
 * WeekAdapter reads mWeeks to show the check marks, so each change calls notifyDataSetChanged. On
 * back the list is sorted and returned under the same key with RESULT_OK.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;

public class SelectWeeksActivity extends TitleActivity {

	private RelativeLayout mEveryDayLayout;
	private ImageView mEveryDaySelect;
	private ListView mWeekListView;

	/**
	 * Selected day numbers 1–7; the click handlers never add a value twice, which the size check
	 * in initView relies on.
	 */
	private ArrayList<Integer> mWeeks = new ArrayList<Integer>();
	/**
	 * Mirrors whether all seven days are selected; initView recomputes it from the list size.
	 */
	private boolean isEveryDay = false;

	private WeekAdapter mWeekAdapter;

	private String[] mWeeksName;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_weeks_layout);
		setBackWhiteVisible();

		// This order fixes the mapping: list position 0 is Monday and is stored as 1, and position
		// 6 is Sunday, stored as 7.
		mWeeksName = new String[]{getString(R.string.str_common_monday), getString(R.string.str_common_tuesday), getString(R.string.str_common_wednesday)
                , getString(R.string.str_common_thursday), getString(R.string.str_common_friday)
                , getString(R.string.str_common_saturday), getString(R.string.str_common_sunday)};

		// Without the extra, the empty default stays and no day starts selected.
		ArrayList<Integer> weeks = (ArrayList<Integer>) getIntent().getIntegerArrayListExtra("INTENT_ARRAY");
		if (weeks != null) {
			mWeeks = weeks;
		}
		findView();
		setListener();
		mWeekAdapter = new WeekAdapter();
		mWeekListView.setAdapter(mWeekAdapter);

		initView();

	}

	private void findView() {
		mEveryDayLayout = (RelativeLayout) findViewById(R.id.every_day_layout);
		mEveryDaySelect = (ImageView) findViewById(R.id.every_day_select);
		mWeekListView = (ListView) findViewById(R.id.week_lsit);
	}

	private void initView() {

		// A size of seven counts as every day, because the entries are distinct values from 1 to
		// 7.
		if (mWeeks.size() == 7) {
			isEveryDay = true;
			mEveryDaySelect.setVisibility(View.VISIBLE);
		} else {
			isEveryDay = false;
			mEveryDaySelect.setVisibility(View.GONE);
		}

	}

	@Override
	public void back() {

		// Sorting returns the days in ascending order whatever order they were tapped in; tapping
		// Friday then Monday returns [1, 5].
		Collections.sort(mWeeks);
		Intent intent = new Intent();
		intent.putExtra("INTENT_ARRAY", mWeeks);
		setResult(RESULT_OK, intent);
		super.back();
	}

	private void setListener() {
		mEveryDayLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Turning "every day" off clears every day; it does not restore an earlier partial
				// choice.
				if (isEveryDay) {
					isEveryDay = false;
					mWeeks.clear();
					mWeekAdapter.notifyDataSetChanged();
					mEveryDaySelect.setVisibility(View.GONE);
				} else {
					// Clearing before adding keeps the list free of duplicates, so its size stays
					// exactly seven.
					mWeeks.clear();
					mWeeks.add(1);
					mWeeks.add(2);
					mWeeks.add(3);
					mWeeks.add(4);
					mWeeks.add(5);
					mWeeks.add(6);
					mWeeks.add(7);
					isEveryDay = true;
					mWeekAdapter.notifyDataSetChanged();
					mEveryDaySelect.setVisibility(View.VISIBLE);
				}

			}
		});

		mWeekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Boxed so that remove() drops the value, not the element at that index
				Integer week = position + 1;
				// Position 2 (Wednesday) toggles the value 3.
				if (mWeeks.contains(week)) {
					mWeeks.remove(week);
				} else {
					mWeeks.add(week);
				}

				mWeekAdapter.notifyDataSetChanged();
				// Refreshes the "every day" mark when a seventh day is added or one of seven is
				// removed.
				initView();
			}
		});
	}


	/**
	 * Supplies one row per name in mWeeksName; getItem and getItemId both return the position.
	 */
	private class WeekAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mWeeksName.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// Row views are recycled through the ViewHolder tag, so both the text and the mark
			// visibility are set on every call, overwriting the previous row's state.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.weeks_item_layout, null);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.week);
				viewHolder.selected = (ImageView) convertView.findViewById(R.id.select);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.textView.setText(mWeeksName[position]);

			// position + 1 is boxed to an Integer, so it matches the stored day values.
			if (mWeeks.contains(position + 1)) {
				viewHolder.selected.setVisibility(View.VISIBLE);
			} else {
				viewHolder.selected.setVisibility(View.GONE);
			}

			return convertView;
		}


		class ViewHolder {
			TextView textView;
			ImageView selected;
		}
	};
}
