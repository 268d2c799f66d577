/*
 * Shows one page per month, from month 1 up to the month number given by
 * BLDateUtils.getMonthByDate, in a ViewPager with a tab strip; each page is a
 * SpEnergyMonthItemFragment given its month number. The pager opens on the current month. When a
 * page is selected, a 700 ms delayed task tells that page's fragment it is selected. Any earlier
 * pending task is cancelled first, so fast swiping notifies only the page that was settled on.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 月用电统计
 */
public class SpEnergyMonthFragment extends BaseFragment {

    private ViewPager mContentViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    private RoomFragmentAdapter mRoomFragmentAdapter;

    /**
     * Month numbers from 1 to the current month; position p holds p + 1, which getPageTitle
     * matches by formatting position + 1.
     */
    private List<Integer> mMonthList = new ArrayList<Integer>();


    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_energy_weeks_layout, container, false);
        findView(view);
        setListener();
        int curMonth = BLDateUtils.getMonthByDate();
        mMonthList.clear();
        // For example a current month of 4 gives [1, 2, 3, 4] and the pager starts at index 3.
        for (int i = 1; i <= curMonth; i++) {
            mMonthList.add(i);
        }
        mRoomFragmentAdapter = new RoomFragmentAdapter(getChildFragmentManager(), getActivity());
        mContentViewPager.setAdapter(mRoomFragmentAdapter);
        mPagerSlidingTabStrip.setViewPager(mContentViewPager);
        mContentViewPager.setCurrentItem(curMonth - 1);
        mPagerSlidingTabStrip.setCurrentItem(curMonth - 1);
        return view;
    }

    private void findView(View view) {
        mContentViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
    }

    private void setListener() {
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int position) {
                // Cancelling the pending run before posting a new one means only the last page
                // selected within 700 ms is notified.
                mTimeHandler.removeCallbacks(mTimeRunnerTask);
                mTimeHandler.postDelayed(mTimeRunnerTask, 700);
            }
        });
    }

    Handler mTimeHandler = new Handler();
    Runnable mTimeRunnerTask = new Runnable() {
        @Override
        public void run() {
            // The current item is read when the task runs, not when it was posted; a page whose
            // fragment is not cached yields null and is skipped.
            SpEnergyMonthItemFragment fragment = mRoomFragmentAdapter.getFragment(mContentViewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onSelectedListener();
            }
        }
    };

    private class RoomFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * Fragments cached by position so getFragment can reach live pages; entries are dropped in
         * destroyItem.
         */
        private HashMap<Integer, SpEnergyMonthItemFragment> mFragmentList = new HashMap<Integer, SpEnergyMonthItemFragment>();
        private int mChildCount = 0;

        public RoomFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mChildCount = getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // After notifyDataSetChanged stores the page count, that many calls report
            // POSITION_NONE so the pager treats those pages as changed; later calls fall back to
            // the default.
            if (mChildCount > 0) {
                mChildCount--;
                return PagerAdapter.POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mFragmentList.remove(position);
        }

        @Override
        public Fragment getItem(int position) {
            SpEnergyMonthItemFragment baseFragment;
            // Returns the cached fragment for position when present, otherwise builds one with the
            // month number under INTENT_ACTION and caches it.
            if (mFragmentList.get(position) != null) {
                baseFragment = mFragmentList.get(position);
            } else {
                baseFragment = new SpEnergyMonthItemFragment();
                Bundle args = new Bundle();
                args.putSerializable("INTENT_ACTION", mMonthList.get(position));
                baseFragment.setArguments(args);
                mFragmentList.put(position, baseFragment);
            }
            return baseFragment;
        }

        public SpEnergyMonthItemFragment getFragment(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mMonthList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(R.string.str_common_month, (position + 1));
        }
    }
}
