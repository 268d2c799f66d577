/*
 * Shows two tabs, the previous year and the current year, and each page is an
 * SpEnergyYearItemFragment created by a FragmentStatePagerAdapter that caches live pages by
 * position. The list of years drives the page count, the titles and the argument passed to each
 * page. Selecting a tab schedules a task delayed by 700 ms that tells the page then in view to
 * load or redraw its monthly data.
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
import java.util.HashMap;
import java.util.List;

public class SpEnergyYearFragment extends BaseFragment {

    private ViewPager mContentViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    private RoomFragmentAdapter mRoomFragmentAdapter;
    /**
     * Years in ascending order: index 0 is the previous year and index 1 the current year.
     */
    private List<Integer> mYearList = new ArrayList<>();

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_energy_weeks_layout, container,
                false);

        findView(view);
        setListener();

        int curYear = BLDateUtils.getCurrrentYear();
        // The field outlives the view, so clearing stops a rebuilt view from adding the two years
        // again.
        mYearList.clear();
        // i runs 1 then 0, adding curYear - 1 and then curYear; with curYear Y the list is [Y - 1,
        // Y].
        for (int i = 1; i >= 0; i--) {
            mYearList.add(curYear - i);
        }
        mRoomFragmentAdapter = new RoomFragmentAdapter(getChildFragmentManager(), getActivity());
        mContentViewPager.setAdapter(mRoomFragmentAdapter);
        mPagerSlidingTabStrip.setViewPager(mContentViewPager);
        // Index 1 is the current year, the last of the two pages.
        mContentViewPager.setCurrentItem(1);

        return view;
    }

    private void findView(View view) {
        mContentViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view
                .findViewById(R.id.tabs);
    }

    private class RoomFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages created and not yet destroyed, keyed by position; the delayed selection task looks
         * up the visible page here.
         */
        private HashMap<Integer, SpEnergyYearItemFragment> mFragmentList = new HashMap<>();
        /**
         * Count of getItemPosition calls still to answer with POSITION_NONE; it is 0 until
         * notifyDataSetChanged sets it.
         */
        private int mChildCount;

        public RoomFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Arms the countdown with the page count, so the following position queries report
            // each page as gone and make the pager recreate it.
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
        public void destroyItem(View container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removing the cached page forces getItem to build a new one for this position, and
            // getFragment returns null until then.
            mFragmentList.remove(position);
        }

        @Override
        public Fragment getItem(int location) {
            SpEnergyYearItemFragment baseFragment;
            // Returns the cached page when the pager asks again for a position still in the map.
            if (mFragmentList.get(location) != null) {
                baseFragment = mFragmentList.get(location);
            } else {
                baseFragment = new SpEnergyYearItemFragment();
                Bundle bundle = new Bundle();
                // The page reads the year back with getInt in onCreate.
                bundle.putSerializable("INTENT_ACTION",
                        mYearList.get(location));
                baseFragment.setArguments(bundle);
                mFragmentList.put(location, baseFragment);
            }
            return baseFragment;
        }

        public SpEnergyYearItemFragment getFragment(int location) {
            SpEnergyYearItemFragment baseFragment = mFragmentList.get(location);
            return baseFragment;
        }

        @Override
        public int getCount() {
            return mYearList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Unlike the weekly titles, the stored year value itself fills the string, so the
            // titles follow the contents of mYearList.
            return getString(R.string.str_common_year, mYearList.get(position));
        }

    }

    /**
     * Bound to the looper of the thread that constructs this fragment; the runnable below runs on
     * it.
     */
    Handler mTimeHandler = new Handler();
    Runnable mTimeRunnerTask = new Runnable() {

        @Override
        public void run() {
            // Uses the page current when the delay ends; if that position has no cached page,
            // nothing is loaded.
            SpEnergyYearItemFragment currentFragment = mRoomFragmentAdapter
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
                        // Cancelling the pending run first means rapid tab changes within 700 ms
                        // trigger only one load, for the last page selected.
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
