/*
 * Hosts the power statistics screen of SpMainActivity, where five tab buttons (on/off status, day,
 * week, month, year) each swap a child fragment into statistics_body_layout. setContentView looks
 * up the views and attaches click listeners. initView then decides which tabs and layouts are
 * visible from the host activity's service ids and guid list. switchFragment is the single path
 * for changing tabs: it replaces the child fragment, records it in mFragmentMap, restyles the
 * buttons and stores the new index, which onResume uses to forward the resume to the shown child.
 */
package cn.com.fennetec.smartplus.activity.sp;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.data.BLDevInterfacer;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.HashMap;

/**
 * 用电统计Fragment
 */
public class SpEnergyFragment extends BaseFragment {

    private Button mOnOffButton;
    private Button mDayButton;
    private Button mWeekButton;
    private Button mMonthButton;
    private Button mYearButton;
    private LinearLayout mEnergyLayout;
    private FrameLayout mOnOffLayout;
    private FrameLayout mMonLayout;
    private FrameLayout mWeekLyaout;
    private FrameLayout mYearLayout;
    private FrameLayout mDayLayout;

    // Fragment相关
    private SpMainActivity mActivity; // activity
    /**
     * Child fragment per tab index; onResume reads the entry for mCurrentIndex.
     */
    private HashMap<Integer, BaseFragment> mFragmentMap = new HashMap<Integer, BaseFragment>();
    /**
     * Tab indexes run 1 to 5; mCurrentIndex starts at 0, which matches no tab, so the first
     * switchFragment call always commits.
     */
    private final int INDEX_ONOFF = 1;
    private final int INDEX_DAY = 2;
    private final int INDEX_WEEK = 3;
    private final int INDEX_MONTH = 4;
    private final int INDEX_YEAR = 5;
    private int mCurrentIndex;

    @Override
    public View setContentView(LayoutInflater inflater,
                               ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_energy_layout,
                container, false);
        // The host must be SpMainActivity, since initView reads its service ids and guid list
        // through this cast.
        mActivity = (SpMainActivity) getActivity();
        findView(view);
        setListener();
        initView();
        return view;
    }

    private void findView(View view) {
        mOnOffButton = (Button) view.findViewById(R.id.btn_on_off);
        mDayButton = (Button) view.findViewById(R.id.btn_day);
        mWeekButton = (Button) view.findViewById(R.id.btn_week);
        mMonthButton = (Button) view.findViewById(R.id.btn_month);
        mYearButton = (Button) view.findViewById(R.id.btn_year);
        mEnergyLayout = (LinearLayout) view.findViewById(R.id.enery_layout);
        mOnOffLayout = (FrameLayout) view.findViewById(R.id.on_off_layout);
        mWeekLyaout = (FrameLayout) view.findViewById(R.id.week_layout);
        mMonLayout = (FrameLayout) view.findViewById(R.id.month_layout);
        mYearLayout = (FrameLayout) view.findViewById(R.id.year_layout);
        mDayLayout = (FrameLayout) view.findViewById(R.id.day_layout);
    }

    private void setListener() {
        mOnOffButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_ONOFF);
            }
        });
        mDayButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_DAY);
            }
        });
        mWeekButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_WEEK);
            }
        });
        mMonthButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_MONTH);
            }
        });
        mYearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_YEAR);
            }
        });
    }

    private void initView() {
        // 判断环境数据
        if (mActivity.hasSeviceId("pwrhistory")
                && !BLDevInterfacer.supportStatistics(mActivity.mGuidList)) {
            mEnergyLayout.setVisibility(View.GONE);
        } else {
            mEnergyLayout.setVisibility(View.VISIBLE);
        }

        // The on/off tab needs pwrhistory and a Chinese locale, and is selected first when shown.
        if (mActivity.hasSeviceId("pwrhistory") && BLCommonUtils.isZh(getActivity())) {
            mOnOffLayout.setVisibility(View.VISIBLE);
            switchFragment(1);
        } else {
            mOnOffLayout.setVisibility(View.GONE);
        }

        // When statistics are supported the day tab is selected here, after the on/off tab, so day
        // ends up as the initial tab whenever both apply.
        if (BLDevInterfacer.supportStatistics(mActivity.mGuidList)) {
            // 支持对应的接口
            switchFragment(2);
            mWeekLyaout.setVisibility(View.VISIBLE);
            mMonLayout.setVisibility(View.VISIBLE);
            mYearLayout.setVisibility(View.VISIBLE);
            mDayLayout.setVisibility(View.VISIBLE);
        } else {
            mWeekLyaout.setVisibility(View.GONE);
            mMonLayout.setVisibility(View.GONE);
            mYearLayout.setVisibility(View.GONE);
            mDayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the child shown for the current tab, if any; before any tab is
        // chosen the lookup for index 0 returns null.
        BaseFragment lastFragment = mFragmentMap.get(mCurrentIndex);
        if (null != lastFragment) {
            lastFragment.onResume();
        }
    }

    /**
     * 显示下面的子界面
     *
     * @param index
     */
    private void switchFragment(int index) {
        // Selecting the tab already shown does nothing, so repeated clicks do not rebuild the
        // fragment.
        if (mCurrentIndex != index) {
            FragmentManager fm = getChildFragmentManager();
            // 开启Fragment事务
            FragmentTransaction transaction = fm.beginTransaction();
            BaseFragment currentFragment = null;
            // 实例化对应的fragment
            if (null == currentFragment) {
                if (index == INDEX_ONOFF) {
                    currentFragment = new SpEnergySwitchStatusFragment();
                } else if (index == INDEX_DAY) {
                    currentFragment = new SpEnergyTodayFragment();
                } else if (index == INDEX_WEEK) {
                    currentFragment = new SpEnergyWeekFragment();
                } else if (index == INDEX_MONTH) {
                    currentFragment = new SpEnergyMonthFragment();
                } else if (index == INDEX_YEAR) {
                    currentFragment = new SpEnergyYearFragment();
                } else {
                    // An index outside 1 to 5 returns before the transaction is committed, leaving
                    // the tab and buttons unchanged.
                    return;
                }
                // Each switch creates a new instance, so the map holds the most recently created
                // fragment for that index.
                mFragmentMap.put(index, currentFragment);
            }
            // replace removes whatever child is in the body container before adding the new one.
            transaction.replace(R.id.statistics_body_layout, currentFragment);
            transaction.show(currentFragment);
            transaction.commit();
            switchDateBg(index);
            mCurrentIndex = index;
        }
    }

    /**
     * 切换按钮背景
     *
     * @param index
     */
    private void switchDateBg(int index) {
        // Highlights only the button for index with the selected drawable and white text and
        // resets the other four to the unselected drawable and green text; an index matching no
        // tab leaves all five unselected.
        if (index == INDEX_ONOFF) {
            mOnOffButton.setBackgroundResource(R.drawable.icon_date_select);
            mOnOffButton.setTextColor(Color.WHITE);
        } else {
            mOnOffButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mOnOffButton.setTextColor(getResources().getColor(R.color.green));
        }
        if (index == INDEX_DAY) {
            mDayButton.setBackgroundResource(R.drawable.icon_date_select);
            mDayButton.setTextColor(Color.WHITE);
        } else {
            mDayButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mDayButton.setTextColor(getResources().getColor(R.color.green));
        }
        if (index == INDEX_WEEK) {
            mWeekButton.setBackgroundResource(R.drawable.icon_date_select);
            mWeekButton.setTextColor(Color.WHITE);
        } else {
            mWeekButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mWeekButton.setTextColor(getResources().getColor(R.color.green));
        }
        if (index == INDEX_MONTH) {
            mMonthButton.setBackgroundResource(R.drawable.icon_date_select);
            mMonthButton.setTextColor(Color.WHITE);
        } else {
            mMonthButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mMonthButton.setTextColor(getResources().getColor(R.color.green));
        }
        if (index == INDEX_YEAR) {
            mYearButton.setBackgroundResource(R.drawable.icon_date_select);
            mYearButton.setTextColor(Color.WHITE);
        } else {
            mYearButton.setBackgroundResource(R.drawable.icon_date_unselect);
            mYearButton.setTextColor(getResources().getColor(R.color.green));
        }
    }

}
