/*
 * Shows one tab per week of the current year, up to the current week, and each page is an
 * SpEnergyWeekItemFragment built on demand by a FragmentStatePagerAdapter. The adapter keeps its
 * live pages in a map keyed by position. setContentView builds the week list, connects the adapter
 * to the ViewPager and the tab strip, and opens on the latest week. When a tab is selected, a task
 * delayed by 700 ms asks the page then showing to load or redraw its data, so only the page the
 * user settles on queries usage.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SpEnergyWeekFragment extends BaseFragment {

    private ViewPager mContentViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    private RoomFragmentAdapter mRoomFragmentAdapter;
    /**
     * Week numbers shown as pages, from 1 up to the current week; index i holds week i + 1, which
     * getPageTitle relies on.
     */
    private List<Integer> mWeekList = new ArrayList<>();

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_energy_weeks_layout, container,
                false);

        findView(view);
        setListener();

        int curWeek = BLDateUtils.getWeek(new Date());
        // The field outlives the view, so clearing keeps the list from growing when the view is
        // created again for the same fragment instance.
        mWeekList.clear();
        // Example: if getWeek returns 5, the loop fills 1..5, giving five pages, and index 4 is
        // selected below.
        for (int i = 1; i <= curWeek; i++) {
            mWeekList.add(i);
        }
        mRoomFragmentAdapter = new RoomFragmentAdapter(getChildFragmentManager(), getActivity());
        mContentViewPager.setAdapter(mRoomFragmentAdapter);
        mPagerSlidingTabStrip.setViewPager(mContentViewPager);
        // Indices start at zero, so the current week is at curWeek - 1, the last page.
        mContentViewPager.setCurrentItem(curWeek - 1);
        mPagerSlidingTabStrip.setCurrentItem(curWeek - 1);

        return view;
    }

    private void findView(View view) {
        mContentViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view
                .findViewById(R.id.tabs);
    }

    private class RoomFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages this adapter has created and not yet destroyed, keyed by position; the delayed
         * selection task finds the visible page here.
         */
        private HashMap<Integer, SpEnergyWeekItemFragment> mFragmentList = new HashMap<>();
        /**
         * Count of getItemPosition calls still to answer with POSITION_NONE; it starts at 0, so
         * until notifyDataSetChanged runs, the default answer is used.
         */
        private int mChildCount;

        public RoomFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Arms the countdown with the page count, so the pages asked about afterwards are
            // reported as POSITION_NONE until it runs out.
            mChildCount = getCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // refresh all fragments when data set changed
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping the entry makes getItem build a new fragment with fresh arguments the next
            // time this position is needed, and makes getFragment return null for it meanwhile.
            mFragmentList.remove(position);
        }

        @Override
        public Fragment getItem(int location) {
            SpEnergyWeekItemFragment baseFragment;
            // Reuses a cached fragment when the pager asks again for a position the map still
            // holds.
            if (mFragmentList.get(location) != null) {
                baseFragment = mFragmentList.get(location);
            } else {
                baseFragment = new SpEnergyWeekItemFragment();
                Bundle bundle = new Bundle();
                // The item reads this key back with getInt in onCreate, and it receives the boxed
                // Integer from mWeekList.
                bundle.putSerializable("INTENT_ACTION",
                        mWeekList.get(location));
                baseFragment.setArguments(bundle);
                mFragmentList.put(location, baseFragment);
            }
            return baseFragment;
        }

        public SpEnergyWeekItemFragment getFragment(int location) {
            SpEnergyWeekItemFragment baseFragment = mFragmentList.get(location);
            return baseFragment;
        }

        @Override
        public int getCount() {
            return mWeekList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position + 1 equals mWeekList.get(position), so the title shows the week number; for
            // example, position 0 shows week 1.
            return getString(R.string.str_common_week, position + 1);
        }

    }

    /**
     * Bound to the looper of the thread that constructs this fragment, so the runnable runs there.
     */
    Handler mTimeHandler = new Handler();
    Runnable mTimeRunnerTask = new Runnable() {

        @Override
        public void run() {
            // Looks up the page showing when the delay ends, not the one from the selection event;
            // a position missing from the map yields null, and nothing happens.
            SpEnergyWeekItemFragment currentFragment = mRoomFragmentAdapter
                    .getFragment(mContentViewPager.getCurrentItem());
            if (currentFragment != null) {
                currentFragment.onSelectedListener();
            }
        }
    };

    private void setListener() {
        mPagerSlidingTabStrip
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        // Removing the pending run first debounces fast swipes, so only the last
                        // selection within 700 ms triggers a load.
                        mTimeHandler.removeCallbacks(mTimeRunnerTask);
                        mTimeHandler.postDelayed(mTimeRunnerTask, 700);
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
    }
}
