/*
 * Tabbed pager for the current family: page 0 is a family-wide page and each later page shows one
 * room loaded from the database for that family. The family is taken from the static
 * HomePageActivity.mBlFamilyInfo when the view is created, and the room list shared with the
 * adapter is filled before the adapter is attached. The adapter caches room fragments by position
 * and, after notifyDataSetChanged, reports every page as changed once so that stale pages are
 * rebuilt.
 */
package cn.com.fennetec.smartplus.activity.landscape;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.PagerSlidingTabStrip;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CtrlHomeFragment extends BaseFragment {
    
    private ViewPager          mContentViewPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    
    /**
     * Shared with the adapter: getCount is size + 1, and pager position p shows room p − 1.
     */
    private List<BLRoomInfo>   mRoomList         = new ArrayList<BLRoomInfo>();
    
    private RoomFragmentAdapter mRoomFragmentAdapter;
    
    private BLFamilyInfo       mBlFamilyInfo;
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.ctrl_home_layout, container, false);
        
        findView(view);
        // Must be set before init, which queries by this family's id; a null static family would
        // throw there.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        init();
        return view;
    }
    
    private void findView(View view) {
        mContentViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);
    }
    
    private void init() {
        try {
            // Cleared first so that running init again does not duplicate rooms.
            mRoomList.clear();
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            mRoomList.addAll(familyRoomRelationDao.queryShowRoomList(mBlFamilyInfo.getFamilyId()));
        } catch (SQLException e) {
            // If the query fails the list stays empty, and the pager shows only the family page.
            e.printStackTrace();
        }
        mPagerSlidingTabStrip.setTextSelectColor(getResources().getColor(R.color.bl_black_color));
    	mPagerSlidingTabStrip.setTextColor(Color.GRAY);
        // Uses the child fragment manager, so the room pages follow this fragment's view.
        mRoomFragmentAdapter = new RoomFragmentAdapter(getChildFragmentManager(), getActivity());
        mContentViewPager.setAdapter(mRoomFragmentAdapter);
        mPagerSlidingTabStrip.setViewPager(mContentViewPager);
        // Starts on the family page.
        mPagerSlidingTabStrip.setCurrentItem(0);
    }
    
    public void switchHome() {
    	
		// Page 0 is always the family-wide page.
		mContentViewPager.setCurrentItem(0);
	}
    
    private class RoomFragmentAdapter extends FragmentStatePagerAdapter {
        
        /**
         * Countdown of how many getItemPosition calls still answer POSITION_NONE.
         */
        private int                           mChildCount;
        private HashMap<Integer, CtrlRoomItemFragment> mFragmentList = new HashMap<Integer, CtrlRoomItemFragment>();
        
        public RoomFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
        }
        
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Example: with 3 rooms the count is 4, so the next 4 getItemPosition calls return
            // POSITION_NONE and each page is recreated rather than kept stale.
            mChildCount = getCount();
        }
        
        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            // Once the countdown reaches zero, the default PagerAdapter answer applies.
            return super.getItemPosition(object);
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Drops the cached fragment so the next getItem for this position builds a new one.
            mFragmentList.remove(position);
        }
        
        @Override
        public Fragment getItem(int position) {
            CtrlRoomItemFragment baseFragment;
            // Reuses the fragment already created for this position.
            if (mFragmentList.get(position) != null) {
                baseFragment = mFragmentList.get(position);
            } else {
                baseFragment = new CtrlRoomItemFragment();
                // Position 0 gets no arguments, which marks it as the family page. Position 2, for
                // example, gets mRoomList.get(1).
                if (position > 0) {
                    Bundle args = new Bundle();
                    args.putSerializable("INTENT_ROOM", mRoomList.get(position - 1));
                    baseFragment.setArguments(args);
                }
                mFragmentList.put(position, baseFragment);
            }
            return baseFragment;
        }
        
        /**
         * Returns null for a position whose fragment has not been created yet or has been
         * destroyed.
         */
        public CtrlRoomItemFragment getFragment(int position) {
            return mFragmentList.get(position);
        }
        
        @Override
        public int getCount() {
            return mRoomList.size() + 1;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            // The family name titles tab 0; the room names title the rest.
            return position == 0 ? mBlFamilyInfo.getName() : mRoomList.get(position - 1).getName();
        }
    }

}
