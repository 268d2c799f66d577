/*
 * Shows power statistics for one module and the modules linked to it. A list at the top shows each
 * module's live power and whether it is selected, and below it a ViewPager holds one tab per
 * period. queryModuleDeviceList fills mModuleList with the passed-in module first, then its linked
 * modules. Selection clicks and tab switches are delayed through mTimeHandler before the current
 * page's fragment gets the selection and period. While the activity is resumed, a Timer polls each
 * module's current power every 5 seconds and posts rounded values into mPwrMap on the UI thread,
 * and the list adapter reads that map.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.module.AddModuleStatisticsActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLDateUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.dao.BLModuleDevTableDao;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleDevInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.fragment.StatisticsModuleItemFragment;
import cn.com.fennetec.smartplus.mvp.model.BLEnergyConsumptionModel;
import cn.com.fennetec.smartplus.mvp.presenter.BLEnergyConsumptionPresenter;
import cn.com.fennetec.smartplus.view.BLListAlert;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.PagerSlidingTabStrip;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 数据统计
 * 
 */
public class StatisticsActivity extends TitleActivity {
    /** 天 */
    public static final int PWR_DAY = 1;

    /** 周 */
    public static final int PWR_WEEK = 2;

    /** 月 */
    public static final int PWR_MONTH = 3;

    /** 年 */
    public static final int PWR_YEAR = 4;

    /**
     * Opens the alert for choosing the period and the chart kind.
     */
    private Button mBtnModify;

    /**
     * Its top margin is set once in init so the list sits below the title bar.
     */
    private LinearLayout mTopLayout;

    private ListView mModuleListView;

    private ModuleAdapter mModuleAdapter;

    private ViewPager mContentViewPager;

    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    /**
     * Replaced by a new instance on every initView call, so fragments cached by an earlier adapter
     * are no longer reachable through getFragment.
     */
    private StatisticsFragmentAdapter mStatisticsAdapter;

    /**
     * The module passed in by the intent (or returned by AddModuleStatisticsActivity). It is
     * always row 0 of mModuleList, and its presence in mSelectModuleList marks every row as
     * chosen.
     */
    private BLModuleInfo mModuleInfo;

    private BLRoomInfo mRoomInfo;

    /**
     * Row 0 is mModuleInfo and the other rows are linked modules. The list is also the lock held
     * by queryDeviceCurPwr while it iterates on the timer thread.
     */
    private ArrayList<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();

    /**
     * Modules chosen in the list. It is passed to the current fragment together with mPwr.
     */
    private ArrayList<BLModuleInfo> mSelectModuleList = new ArrayList<BLModuleInfo>();

    /**
     * One value per pager tab: the single value 24 for a day, week numbers 1..current, month
     * numbers 1..current, or the previous and current year.
     */
    private List<Integer> mItemList = new ArrayList<Integer>();

    /**
     * One of PWR_DAY, PWR_WEEK, PWR_MONTH or PWR_YEAR. Tab titles and mItemList are built from it.
     */
    private int mPwr = PWR_DAY;

    /**
     * Flipped by the fifth alert entry, whose label names the chart kind not currently shown.
     */
    public boolean mGraphIsBar = true;

    /**
     * Module id to current power in watts, rounded to two decimals. Entries are written only from
     * the runOnUiThread block, and the map is cleared when the module changes.
     */
    private Map<String, Float> mPwrMap = new HashMap<String, Float>();

    /**
     * Non-null only while polling runs between onResume and onPause.
     */
    private Timer mCurPwrTimer;

    private BLEnergyConsumptionModel mEnergyConsumptionModel;

    /**
     * Created during activity construction, so posted tasks run on the main thread.
     */
    Handler mTimeHandler = new Handler();

    /**
     * Delayed refresh: hands the selection and period to the fragment on the current page. If that
     * page's fragment is not cached, nothing is sent.
     */
    Runnable mTimeRunnerTask = new Runnable() {

        @Override
        public void run() {
            StatisticsModuleItemFragment mCurFragment = mStatisticsAdapter.getFragment(mContentViewPager
                    .getCurrentItem());
            if (mCurFragment != null) {
                mCurFragment.onSelectedListener(mSelectModuleList, mPwr);
            }
        }
    };

    /**
     * The INTENT_MODEL extra must be present, because init reads mModuleInfo.getName(). init has
     * to run before initView so the module list and tab strip are in place when the pager is
     * rebuilt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_layout);
        setBackVisible(R.string.str_common_cancel);
        setTitleBackgroundColor(Color.TRANSPARENT);
        setBodyNoPadding();
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mEnergyConsumptionModel = new BLEnergyConsumptionPresenter(this);
        findView();
        setListener();
        init();
        initView();
    }

    private void findView() {
        mBtnModify = (Button) findViewById(R.id.btn_modify);
        mTopLayout = (LinearLayout) findViewById(R.id.top_layout);
        mContentViewPager = (ViewPager) findViewById(R.id.viewpager);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mModuleListView = (ListView) findViewById(R.id.module_listview);
    }

    private void setListener() {
        // Row 0 toggles between everything and nothing. Another row toggles itself; deselecting it
        // also drops mModuleInfo so the all-mark clears. Example with one main and two linked
        // modules, none selected: clicking row 1 gives size 1, then clicking row 2 gives size 2,
        // which equals 3-1, so mModuleInfo is added and all three show chosen.
        mModuleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
                if (position == 0) {
                    if (!mSelectModuleList.contains(mModuleInfo)) {
                        mSelectModuleList.clear();
                        mSelectModuleList.addAll(mModuleList);
                    } else {
                        mSelectModuleList.clear();
                    }
                } else {
                    if (mSelectModuleList.contains(mModuleList.get(position))) {
                        mSelectModuleList.remove(mModuleInfo);
                        mSelectModuleList.remove(mModuleList.get(position));
                    } else {
                        mSelectModuleList.add(mModuleList.get(position));
                        if (mSelectModuleList.size() == (mModuleList.size() - 1)) {
                            mSelectModuleList.add(mModuleInfo);
                        }
                    }
                }
                // Removing the pending task first means a burst of clicks refreshes the fragment
                // only once, 700 ms after the last click.
                mTimeHandler.removeCallbacks(mTimeRunnerTask);
                mTimeHandler.postDelayed(mTimeRunnerTask, 700L);
                mModuleAdapter.notifyDataSetChanged();
            }
        });

        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // A tab switch refreshes the newly shown fragment after one second, cancelling any
                // refresh still pending.
                mTimeHandler.removeCallbacks(mTimeRunnerTask);
                mTimeHandler.postDelayed(mTimeRunnerTask, 1000);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        mBtnModify.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showSelectAlert();
            }
        });

        // Request code 5 is the one onActivityResult checks for.
        setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent mIntent = new Intent();
                mIntent.putExtra("INTENT_MODULE", mModuleInfo);
                mIntent.putExtra("INTENT_ROOM", mRoomInfo);
                mIntent.setClass(StatisticsActivity.this, AddModuleStatisticsActivity.class);
                startActivityForResult(mIntent, 5);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A module changed on the other screen replaces mModuleInfo. Old readings are dropped, the
        // module list and selection are rebuilt, and the pager is recreated for the current
        // period.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            mPwrMap.clear();
            queryModuleDeviceList();
            mModuleAdapter.notifyDataSetChanged();
            initView();
            setTitle(mModuleInfo.getName());
        }
    }

    /**
     * The first four entries choose a period and rebuild the pager only if the period actually
     * changes. The fifth flips the chart kind and redraws only the current fragment.
     */
    private void showSelectAlert() {
        BLListAlert.showAlert(StatisticsActivity.this, null, new String[] {
                getString(R.string.str_statistics_everyday), getString(R.string.str_statistics_every_week),
                getString(R.string.str_statistics_every_month), getString(R.string.str_statistics_every_year),
                mGraphIsBar ? getString(R.string.str_statistics_line_chart) : getString(R.string.str_statistics_histogram) }, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int whichButton) {
                switch (whichButton) {
                    case 0:
                        if (mPwr != PWR_DAY) {
                            mPwr = PWR_DAY;
                            initView();
                        }
                        break;

                    case 1:
                        if (mPwr != PWR_WEEK) {
                            mPwr = PWR_WEEK;
                            initView();
                        }
                        break;

                    case 2:
                        if (mPwr != PWR_MONTH) {
                            mPwr = PWR_MONTH;
                            initView();
                        }
                        break;

                    case 3:
                        if (mPwr != PWR_YEAR) {
                            mPwr = PWR_YEAR;
                            initView();
                        }
                        break;

                    case 4:
                        mGraphIsBar = !mGraphIsBar;
                        // Only the fragment on screen is redrawn here.
                        StatisticsModuleItemFragment mCurFragment = mStatisticsAdapter.getFragment(mContentViewPager
                                .getCurrentItem());
                        if (mCurFragment != null) {
                            mCurFragment.viewShow(mPwr);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds mModuleList in place, so the adapter created over that same list only needs
     * notifyDataSetChanged. Linked rows whose module cannot be resolved are left out. A
     * SQLException is only printed.
     */
    private void queryModuleDeviceList() {
        try {
            mModuleList.clear();
            mModuleList.add(mModuleInfo);
            BLModuleDevTableDao mStatisticsDevTableDao = new BLModuleDevTableDao(getHelper());
            BLModuleInfoDao mModuleInfoDao = new BLModuleInfoDao(getHelper());
            List<BLModuleDevInfo> mList = mStatisticsDevTableDao.queryModuleDevList(mModuleInfo.getModuleId());
            BLModuleInfo mTempModuleInfo;
            for (BLModuleDevInfo item : mList) {
                if (TextUtils.isEmpty(item.getDevModuleId())) {
                    // A device without a module id is looked up by its device id and the first
                    // match is taken; an empty result is skipped.
                    List<BLModuleInfo> mFoundList = mModuleInfoDao.queryModuleInfoByDeviceId(item.getDid());
                    mTempModuleInfo = mFoundList.isEmpty() ? null : mFoundList.get(0);
                } else {
                    // A device with a module id is resolved directly by that id; a null result is
                    // skipped below.
                    mTempModuleInfo = mModuleInfoDao.queryForId(item.getDevModuleId());
                }
                if (mTempModuleInfo != null) {
                    mModuleList.add(mTempModuleInfo);
                }
            }
            // Selection is reset to every module including mModuleInfo, so every row shows as
            // chosen.
            mSelectModuleList.clear();
            mSelectModuleList.addAll(mModuleList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides building the list, this places the top layout 45 dp down, plus
     * BLSettings.STATUS_HEIGHT on KitKat and later, and binds the tab strip to the pager.
     */
    private void init() {
        queryModuleDeviceList();
        LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) mTopLayout.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mLayoutParams.topMargin = BLCommonUtils.dip2px(this, 45) + BLSettings.STATUS_HEIGHT;
        } else {
            mLayoutParams.topMargin = BLCommonUtils.dip2px(this, 45);
        }
        mTopLayout.setLayoutParams(mLayoutParams);
        setTitle(mModuleInfo.getName());
        mModuleAdapter = new ModuleAdapter(this, mModuleList);
        mModuleListView.setAdapter(mModuleAdapter);
        mStatisticsAdapter = new StatisticsFragmentAdapter(getSupportFragmentManager(), this);
        mContentViewPager.setAdapter(mStatisticsAdapter);
        mPagerSlidingTabStrip.setViewPager(mContentViewPager);
    }

    /**
     * Builds the tab values for mPwr and the index to open. Example: if BLDateUtils.getWeek
     * returns 3, the tabs are 1, 2 and 3 and index 2 is opened. A year Y gives Y-1 and Y with
     * index 1. The day period gives one tab holding 24.
     */
    private void initView() {
        mItemList.clear();
        int mSelectItem = 0;
        if (mPwr == PWR_WEEK) {
            int mCurWeek = BLDateUtils.getWeek(new Date());
            for (int i = 1; i <= mCurWeek; i++) {
                mItemList.add(i);
            }
            mSelectItem = mCurWeek - 1;
        } else if (mPwr == PWR_MONTH) {
            int mCurMonth = BLDateUtils.getMonthByDate();
            for (int i = 1; i <= mCurMonth; i++) {
                mItemList.add(i);
            }
            mSelectItem = mCurMonth - 1;
        } else if (mPwr == PWR_YEAR) {
            int mCurYear = BLDateUtils.getCurrrentYear();
            for (int i = 1; i >= 0; i--) {
                mItemList.add(mCurYear - i);
            }
            mSelectItem = 1;
        } else {
            mItemList.add(24);
        }

        // A fresh adapter starts with an empty fragment cache, so the fragments are built again
        // with the new mItemList values.
        mStatisticsAdapter = new StatisticsFragmentAdapter(getSupportFragmentManager(), this);
        mContentViewPager.setAdapter(mStatisticsAdapter);
        mPagerSlidingTabStrip.notifyDataSetChanged();
        // With a single tab the pager is not moved here, so the refresh is posted directly. With
        // several tabs the colours are swapped and the newest period is opened with
        // setCurrentItem.
        if (mItemList.size() == 1) {
            mPagerSlidingTabStrip.setTextColor(Color.WHITE);
            mPagerSlidingTabStrip.setTextSelectColor(getResources().getColor(R.color.green));
            mTimeHandler.removeCallbacks(mTimeRunnerTask);
            mTimeHandler.postDelayed(mTimeRunnerTask, 700L);
        } else {
            mPagerSlidingTabStrip.setTextColor(getResources().getColor(R.color.green));
            mPagerSlidingTabStrip.setTextSelectColor(Color.WHITE);
            mContentViewPager.setCurrentItem(mSelectItem);
        }
    }

    /**
     * Polling stops while the activity is not in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopQueryPwrStatusTimer();
    }

    /**
     * Restarts polling; startQueryPwrStateTimer ignores the call if a timer already exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        startQueryPwrStateTimer();
    }

    /**
     * Runs queryDeviceCurPwr at once and then every 5000 ms on the Timer's own thread. Catching
     * every exception keeps one failed query from ending the Timer thread and with it all later
     * polls.
     */
    private void startQueryPwrStateTimer() {
        if (null == mCurPwrTimer) {
            mCurPwrTimer = new Timer();
            mCurPwrTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        queryDeviceCurPwr();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 5000);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared to let the next start
     * create a new one.
     */
    private void stopQueryPwrStatusTimer() {
        if (null != mCurPwrTimer) {
            mCurPwrTimer.cancel();
            mCurPwrTimer = null;
        }
    }

    /**
     * Runs on the timer thread. For each module, mModuleInfo included, it looks up the cached
     * device and skips modules with none. A null reading ends the loop, so later modules keep
     * their previous values for this round. Map and list updates are posted to the UI thread.
     */
    private void queryDeviceCurPwr() throws Exception {
        synchronized (mModuleList) {
            BLDeviceInfo mDeviceInfo;
            for (final BLModuleInfo moduleInfo : mModuleList) {
                mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(moduleInfo.getDid());
                if (mDeviceInfo == null) {
                    continue;
                }
                final Float curPwr = mEnergyConsumptionModel.queryCurPwr(mDeviceInfo);
                if (null == curPwr) {
                    break;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // round to two decimal places
                        float power = (float) (Math.round(curPwr * 100) / 100.0);
                        // Example: a reading of 12.3456 becomes 1234.56, rounds to 1235, and is
                        // stored as 12.35 under the module's id.
                        mPwrMap.put(moduleInfo.getModuleId(), power);
                        mModuleAdapter.notifyDataSetChanged();
                    }
                });

            }
        }
    }

    /**
     * Pages come from mItemList, and each created fragment is kept by position so getFragment can
     * reach the one currently shown.
     */
    private class StatisticsFragmentAdapter extends FragmentStatePagerAdapter {
        /**
         * How many upcoming getItemPosition calls still answer POSITION_NONE.
         */
        private int mChildCount;

        private HashMap<Integer, StatisticsModuleItemFragment> mFragmentList = new HashMap<Integer, StatisticsModuleItemFragment>();

        public StatisticsFragmentAdapter(FragmentManager fm, Context context) {
            super(fm);
        }

        /**
         * mChildCount is set to the page count only after the super call, so that many following
         * getItemPosition calls report every page as changed and the pager rebuilds them.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mChildCount = getCount();
        }

        /**
         * While mChildCount is positive, each call uses up one and forces the page to be
         * recreated; after that the default answer is used.
         */
        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

        /**
         * Dropping the cache entry makes getFragment return null for pages the pager has
         * destroyed.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mFragmentList.remove(position);
        }

        /**
         * Reuses a cached fragment for the position or creates one whose INTENT_ACTION argument is
         * that tab's mItemList value: 24, a week or month number, or a year.
         */
        @Override
        public Fragment getItem(int position) {
            StatisticsModuleItemFragment mBaseFragment;
            if (mFragmentList.get(position) != null) {
                mBaseFragment = mFragmentList.get(position);
            } else {
                mBaseFragment = new StatisticsModuleItemFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("INTENT_ACTION", mItemList.get(position));
                mBaseFragment.setArguments(bundle);
                mFragmentList.put(position, mBaseFragment);
            }
            return mBaseFragment;
        }

        /**
         * Returns null for positions never created or already destroyed, which callers check for.
         */
        public StatisticsModuleItemFragment getFragment(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        /**
         * Week and month titles use position+1, which matches their 1..n values. Year titles use
         * the stored year, and the day tab uses a fixed string.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mPwr == PWR_WEEK ? getString(R.string.str_common_week, position + 1) : mPwr == PWR_MONTH ? getString(
                    R.string.str_common_month, position + 1) : mPwr == PWR_YEAR ? getString(R.string.str_common_year,
                            mItemList.get(position)) : getString(R.string.str_appliances_more_one_day);
        }
    }

    private class ModuleAdapter extends ArrayAdapter<BLModuleInfo> {
        private BLImageLoaderUtils blImageLoaderUtils;

        public ModuleAdapter(Context context, List<BLModuleInfo> objects) {
            // No layout resource is passed because getView inflates statistics_module_item_layout
            // itself.
            super(context, 0, 0, objects);
            blImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        /**
         * Reuses row views through ViewHolder tags. Every call resets the name, icon, selection
         * mark and power text, so a recycled row shows nothing from its earlier item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.statistics_module_item_layout, null);
                viewHolder.moduleIconView = (ImageView) convertView.findViewById(R.id.module_icon_view);
                viewHolder.mSelectView = (ImageView) convertView.findViewById(R.id.module_select_view);
                viewHolder.mPwrView = (TextView) convertView.findViewById(R.id.cur_pwr_view);
                viewHolder.mMoudleNameView = (TextView) convertView.findViewById(R.id.module_name_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mMoudleNameView.setText(getItem(position).getName());

            blImageLoaderUtils.displayImage(getItem(position).getIconPath(),
                    viewHolder.moduleIconView, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // A load that completes without a bitmap falls back to the default
                            // module icon.
                            if (loadedImage == null) {
                                ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                            }
                        }
                    });

            // When mModuleInfo is selected, every row shows chosen regardless of its own entry.
            if (mSelectModuleList.contains(mModuleInfo) || mSelectModuleList.contains(getItem(position))) {
                viewHolder.mSelectView.setImageResource(R.drawable.icon_chosen);
            } else {
                viewHolder.mSelectView.setImageResource(R.drawable.icon_unchose);
            }
            // Row 0 shows the sum of all readings; other rows show their own reading, or 0 if none
            // has arrived.
            if (position == 0) {
                viewHolder.mPwrView.setText(getTotal() + "W");
            } else {
                Float curPwr = mPwrMap.get(getItem(position).getModuleId());
                viewHolder.mPwrView.setText((curPwr == null ? 0 : curPwr) + "W");
            }
            return convertView;
        }

        /**
         * Adds every value in mPwrMap, including the reading of mModuleInfo itself when its device
         * was found, and treats a null value as 0. Example: readings of 10.5 and 3.25 give 13.75,
         * shown as 13.75W.
         */
        private float getTotal() {
            float mTotal = 0;
            Iterator<Map.Entry<String, Float>> iterator = mPwrMap.entrySet().iterator();
            Map.Entry<String, Float> entry;
            while (iterator.hasNext()) {
                entry = iterator.next();
                Float value = entry.getValue();
                mTotal += value == null ? 0 : value;
            }
            return mTotal;
        }

        private class ViewHolder {
            ImageView moduleIconView;
            ImageView mSelectView;
            TextView mPwrView;
            TextView mMoudleNameView;
        }
    }

}
