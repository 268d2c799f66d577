/*
 * Hosts a two-tab page that swaps a child fragment for user images or user icons. onCreateView
 * reads both tab titles from resources, adds the tabs, listens for selection and then shows the
 * page given by getDefaultPage. switchView replaces the child in imagelib_user_content through the
 * child fragment manager and keeps it in mCurrentFragment, which the tab listener and the first
 * call share.
 */
package cn.com.fennetec.smartplus.activity.imagelib.view.fragment.user;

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

/**
 * 用户图片， 用户图标
 */

public class UserBaseFragment extends BaseFragment {
    private List<String> tabNameList; // 标签列表
    private TabLayout mTabLayout;

    private View mContentView;/* 当前View*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.imagelib_content_user, container, false);
        prepareData();
        attachView();
        setListener();
        switchView(getDefaultPage());
        return mContentView;
    }

    private void prepareData() {
        tabNameList = new ArrayList<String>();
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_user_image));
        tabNameList.add(getActivity().getResources().getString(R.string.iamgeLib_user_icon));
    }

    private void attachView() {
        mTabLayout = (TabLayout) mContentView.findViewById(R.id.imagelib_user_tabs);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);/*设置Tab模式*/

        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(0)));/*加载数据*/
        mTabLayout.addTab(mTabLayout.newTab().setText(tabNameList.get(1)));
        // -1 means no fixed page: the tabs stay visible and switchView falls to its default case,
        // which shows the image page.
        if (getDefaultPage() != -1)
            mTabLayout.setVisibility(View.GONE);/* 若设置了显示页面， 则隐藏标签栏*/
        // Cleared so that the first switchView always commits a new child, even if a child was
        // recorded before the view was rebuilt.
        mCurrentFragment = null;/*重置当前Fragment*/
    }

    private void setListener() {
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switchView(tab.getPosition());/*切换Fragment*/
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /*
    * 页面切换
    * */
    private void switchView(int position) {
        // While the activity's isDoTaskNow is set, any switch request is ignored and the current
        // child stays.
        if (((ImageLibMainActivity) getActivity()).isDoTaskNow)
            return;
        switch (position) {
            case 0:
                // Skips the replace when the requested page is already showing; for example,
                // selecting tab 1 while a UserIconFragment is current returns at once.
                if (mCurrentFragment != null && mCurrentFragment instanceof UserImageFragment) {
                    return;
                }
                mCurrentFragment = new UserImageFragment();
                break;
            case 1:
                if (mCurrentFragment != null && mCurrentFragment instanceof UserIconFragment) {
                    return;
                }
                mCurrentFragment = new UserIconFragment();
                break;
            // Any position other than 0 or 1, including -1 from getDefaultPage, shows the image
            // page.
            default:
                if (mCurrentFragment != null && mCurrentFragment instanceof UserImageFragment) {
                    return;
                }
                mCurrentFragment = new UserImageFragment();
                break;
        }
        if (mCurrentFragment != null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.imagelib_user_content, mCurrentFragment);
            fragmentTransaction.commit();
        }
    }
}
