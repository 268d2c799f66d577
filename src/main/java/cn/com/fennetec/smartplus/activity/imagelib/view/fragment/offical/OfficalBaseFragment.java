/*
 * Hosts the official image pages under a two-tab bar and swaps a child fragment into
 * imagelib_offical_content: index 0 shows OfficalHomeFragment, 1 shows OfficalDeviceFragment and 2
 * shows OfficalButtonFragment. onCreateView builds the tab names, adds the tabs, attaches the
 * selection listener and then loads the page given by getDefaultPage(). When a default page is
 * set, the tab bar is hidden, so that page stays fixed. The host activity must be
 * ImageLibMainActivity, because switchView casts to it.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment.offical;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.activity.imagelib.view.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class OfficalBaseFragment extends BaseFragment {
    private View mContentView;
    private TabLayout mTabLayout;
    private List<String> tabNameList;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.imagelib_content_offical, container, false);
        // Order matters here. attachView reads the names built by prepareData. The tabs are added
        // before the listener exists, so adding them triggers no switch, and the explicit
        // switchView call loads the first page.
        prepareData();
        attachView();
        setListener();
        switchView(getDefaultPage());
        return mContentView;
    }
    private void prepareData() {
        tabNameList = new ArrayList<>();
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_offical_home));
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_offical_device));
    }

    private void attachView() {
        mTabLayout = (TabLayout) mContentView.findViewById(R.id.imagelib_offical_tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(1)));
        if (getDefaultPage() != -1) {
            mTabLayout.setVisibility(View.GONE);
        }
        // Cleared on each view creation so that switchView commits a fresh child fragment instead
        // of returning early for a page whose fragment still exists.
        mCurrentFragment = null;
    }
    private void setListener() {
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchView(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
    private void switchView(int position) {
        // While the activity reports a task in progress, no page change happens, even though the
        // tab bar's selection still moves.
        if (((ImageLibMainActivity) getActivity()).isDoTaskNow) {
            return;
        }
        // A default page of -1 falls to the default case and shows the home page; case 2 is
        // reachable only through a default page, because the bar has two tabs.
        switch (position) {
            case 0:
                // Selecting the page already shown does nothing, which avoids replacing an
                // identical fragment.
                if (null != mCurrentFragment && mCurrentFragment instanceof OfficalHomeFragment) {
                    return;
                }
                mCurrentFragment = new OfficalHomeFragment();
                break;
            case 1:
                if (null != mCurrentFragment && mCurrentFragment instanceof OfficalDeviceFragment) {
                    return;
                }
                mCurrentFragment = new OfficalDeviceFragment();
                break;
            case 2:
                if (null != mCurrentFragment && mCurrentFragment instanceof OfficalButtonFragment) {
                    return;
                }
                mCurrentFragment = new OfficalButtonFragment();
                break;
            default:
                if (null != mCurrentFragment && mCurrentFragment instanceof OfficalHomeFragment) {
                    return;
                }
                mCurrentFragment = new OfficalHomeFragment();
                break;
        }
        if (mCurrentFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.imagelib_offical_content, mCurrentFragment);
            transaction.commit();
        }
    }
}
