/*
 * Pages a ViewPager through ModuleFragment pages: one at position 0 for the whole family, titled
 * with the family's name, then one per room. mFragmentList holds the fragment at each position
 * from getItem until destroyItem. getFragment and canScrollVertically therefore work only for
 * pages that currently exist.
 */
package cn.com.fennetec.smartplus.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.fragment.ModuleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomFragmentAdapter extends FragmentStatePagerAdapter {

    private BLFamilyInfo                     familyInfo;
    private List<BLRoomInfo>                 roomlist         = new ArrayList<BLRoomInfo>();
    private HashMap<Integer, BaseFragment>   mFragmentList    = new HashMap<Integer, BaseFragment>();
    private int                              mChildCount;

    public RoomFragmentAdapter(FragmentManager fm, Context context, List<BLRoomInfo> modulelist) {
        super(fm);
        // Keeps the caller's list, so getCount follows its size.
        this.roomlist = modulelist;
    }

    /**
     * Sets mChildCount to the page count, so that many following getItemPosition calls return
     * POSITION_NONE and the pager destroys and rebuilds every existing page. With 2 rooms, 3 calls
     * get POSITION_NONE and later calls fall back to the default.
     */
    public void notifyDataSetChanged(BLFamilyInfo familyInfo) {
        this.familyInfo = familyInfo;
        mChildCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        if (mChildCount > 0) {
            mChildCount--;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mFragmentList.remove(position);
    }

    @Override
    public BaseFragment getItem(int index) {
        BaseFragment moduleFragment = new ModuleFragment();
        // Page 0 gets no room argument; page n carries room n - 1 under INTENT_ROOM.
        if (index != 0) {
            Bundle data = new Bundle();
            data.putSerializable("INTENT_ROOM", roomlist.get(index - 1));
            moduleFragment.setArguments(data);
        }

        mFragmentList.put(index, moduleFragment);
        return moduleFragment;
    }

    public BaseFragment getFragment(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return roomlist.size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An unset family gives an empty first title; page n shows the name of room n - 1.
        return position == 0?(familyInfo != null?familyInfo.getName():""):roomlist.get(position-1).getName();
    }

    public boolean canScrollVertically(int position, int direction) {
        return getFragment(position).canScrollVertically(direction);
    }

}
