/*
 * Shows a row of four tabs for one room and hosts the selected tab's content as a child fragment.
 * switchRoom records the room and, after a debounce, reset tears down the shown child and initView
 * queries device and module records to decide which tabs are visible and which one opens first.
 * switchTable swaps child fragments, reusing one cached instance per room, dims the other tabs
 * through switchTableView, and tells the host activity whether the music tab is active. mCurPage
 * and mCurFragment carry the open tab and its fragment between these calls.
 */
package cn.com.fennetec.smartplus.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.common.app.BLProfileTools;
import cn.com.fennetec.smartplus.data.BLDevProfileInfo;
import cn.com.fennetec.smartplus.data.BLDevSrvConstans;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyDeviceRelationDao;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.http.data.M1PalyInfoResult;
import cn.com.fennetec.smartplus.http.data.M1QueryDeviceInfoResult;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.nineoldandroids.view.ViewHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HomeWindowFragment extends BaseFragment {

    /**
     * Tab indexes compared against mCurPage; -1 is used throughout to mean no tab is selected.
     */
    private static final int TABLE_ENVIR = 1;
    private static final int TABLE_MUSIC = 2;
    private static final int TABLE_CAMERA = 3;
    private static final int TABLE_SECURITY = 4;

    /**
     * Child fragment currently shown in top_content_layout; it is hidden, not removed, when
     * another tab opens, and only reset removes it.
     */
    private BaseFragment mCurFragment;

    /**
     * Index of the open tab, or -1 when none; switchTable compares the requested index against it
     * to detect a second tap on the same tab.
     */
    private int mCurPage = -1;
    private LinearLayout mEnvirLayout;
    private LinearLayout mMusicLayout;
    private LinearLayout mCameraLayout;
    private LinearLayout mSecurityLayout;
    private OnHomeMusicSelectListener mOnHomeMusicSelectListener;
    private EnvironmentHomeShowFragment mA1HomeShowFragment;
    /**
     * Per-room caches keyed by mRoomId, so returning to a room reuses its fragment instance and
     * its arguments instead of creating a new one; entries are never removed here.
     */
    private HashMap<String, EnvironmentHomeShowFragment> mA1FagmentMap = new HashMap<>();
    private HashMap<String, SecurityFragment> mSecurityFagmentMap = new HashMap<>();
    private SecurityFragment mSecurityFragment;
    private String mRoomId;

    Handler mHander = new Handler();
    /**
     * Rebuilds the tabs for the latest room; switchRoom posts it with a delay and onDestroy
     * cancels it.
     */
    Runnable mRunable = new Runnable() {
        @Override
        public void run() {
            reset();
            initView();

        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mOnHomeMusicSelectListener = (OnHomeMusicSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implements interface OnHomeMusicSelectListener");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_window_layout, container, false);

        findView(view);
        setListener();
        // No tab is open yet, so every tab starts dimmed to half alpha.
        switchTableView(-1);
        return view;
    }

    private void findView(View view) {
        mEnvirLayout = (LinearLayout) view.findViewById(R.id.environment_layout);
        mMusicLayout = (LinearLayout) view.findViewById(R.id.music_layout);
        mCameraLayout = (LinearLayout) view.findViewById(R.id.camera_layout);
        mSecurityLayout = (LinearLayout) view.findViewById(R.id.security_layout);
    }

    private void setListener() {

        mEnvirLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchTable(TABLE_ENVIR);

            }
        });

        mMusicLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchTable(TABLE_MUSIC);
            }
        });

        mCameraLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchTable(TABLE_CAMERA);

            }
        });

        mSecurityLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switchTable(TABLE_SECURITY);
            }
        });
    }

    /**
     * Debounces room changes: each call cancels any pending rebuild and schedules a new one 500 ms
     * later, so quick switches from room A to B to C rebuild only once, for C.
     */
    public void switchRoom(String roomId) {
        mRoomId = roomId;
        mHander.removeCallbacks(mRunable);
        mHander.postDelayed(mRunable, 500);
    }

    /**
     * Chooses the first tab to open: environment if either of its two device pids is in the room,
     * otherwise security if any security module exists, otherwise none. Camera and music only
     * toggle their visibility and are never selected here.
     */
    private void initView() {
        int index = -1;

        if (existDev(mRoomId, "00000000000000000000000014270000") || existDev(mRoomId, "000000000000000000000000a3270000")) {
            mEnvirLayout.setVisibility(View.VISIBLE);
            index = TABLE_ENVIR;
        } else {
            mEnvirLayout.setVisibility(View.GONE);
        }

        if (existDev(mRoomId, "00000000000000000000000021270000") || existDev(mRoomId, "0000000000000000000000008d270000")) {
            mCameraLayout.setVisibility(View.VISIBLE);
        } else {
            mCameraLayout.setVisibility(View.GONE);
        }

        if (existMs1Dev(mRoomId)) {
            mMusicLayout.setVisibility(View.VISIBLE);
        } else {
            mMusicLayout.setVisibility(View.GONE);
        }
        if (existSecurityDev(mRoomId)) {
            if (index == -1)
                index = TABLE_SECURITY;
            mSecurityLayout.setVisibility(View.VISIBLE);
        } else {
            mSecurityLayout.setVisibility(View.GONE);
        }
        // reset left mCurPage at -1, so this call takes the normal show path rather than the
        // same-tab toggle; the guard skips it when no tab qualifies.
        if (index != -1)
            switchTable(index);
        // Reapplies the highlight for index, which dims every tab when index is -1.
        switchTableView(index);
    }

    /**
     * Must complete before initView adds a new child, so executePendingTransactions runs the
     * removal at once; commitAllowingStateLoss lets it run from the delayed runnable even after
     * state was saved.
     */
    private void reset() {
        mCurPage = -1;
        if (mCurFragment != null) {
            FragmentManager fgManager = getChildFragmentManager();
            FragmentTransaction transaction = fgManager.beginTransaction();
            transaction.remove(mCurFragment);
            transaction.commitAllowingStateLoss();
            fgManager.executePendingTransactions();
        }
        mA1HomeShowFragment = null;
    }

    /**
     * Returns true when any device linked to the room has exactly the given pid. A null room id or
     * a SQLException leaves the list empty, which gives false.
     */
    private boolean existDev(String roomId, String pid) {
        List<BLDeviceInfo> deviceList = new ArrayList<BLDeviceInfo>();
        try {
            FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(getHelper());
            if (roomId != null)
                deviceList.addAll(dao.queryDeviceListByRoomId(roomId));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getPid().equals(pid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same room lookup as existDev, but matches by profile: a device counts when its pid resolves
     * to a profile whose service list passes isMS1Category. Devices with no profile are skipped.
     */
    private boolean existMs1Dev(String roomId) {
        List<BLDeviceInfo> deviceList = new ArrayList<BLDeviceInfo>();
        try {
            FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(getHelper());
            if (roomId != null)
                deviceList.addAll(dao.queryDeviceListByRoomId(roomId));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < deviceList.size(); i++) {
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceList.get(i).getPid());
            if (profileInfo != null && BLDevSrvConstans.isMS1Category(profileInfo.getSrvs())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Queries module types 100 to 104 for the current family and room in that order and stops at
     * the first non-empty result. Returns false when no family is loaded or a query throws.
     */
    private boolean existSecurityDev(String roomId) {
        boolean exit = false;
        if (HomePageActivity.mBlFamilyInfo != null) {
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                List<BLModuleInfo> gasList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId, 100);
                if (!gasList.isEmpty()) {
                    exit = true;
                } else {
                    List<BLModuleInfo> smokeDetectorList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId, 101);
                    if (!smokeDetectorList.isEmpty()) {
                        exit = true;
                    } else {
                        List<BLModuleInfo> securityList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId, 102);
                        if (!securityList.isEmpty()) {
                            exit = true;
                        } else {
                            List<BLModuleInfo> irListList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId, 103);
                            if (!irListList.isEmpty()) {
                                exit = true;
                            } else {
                                List<BLModuleInfo> doorListList = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), roomId, 104);
                                if (!doorListList.isEmpty()) {
                                    exit = true;
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return exit;
    }

    /**
     * Opens the tab at index, or closes it on a repeated tap. With environment visible, tapping
     * the open security tab hides it and falls back to environment; with environment gone, index
     * becomes -1 and no tab stays open. Tapping the open environment tab hides it and then shows
     * it again.
     */
    private void switchTable(int index) {
        if (index == mCurPage) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (mCurFragment != null) {
                transaction.hide(mCurFragment);
            }
            transaction.commitAllowingStateLoss();
            if (index != TABLE_ENVIR && mEnvirLayout.getVisibility() == View.VISIBLE) {
                index = TABLE_ENVIR;
            } else if (index != TABLE_ENVIR) {
                index = -1;
            }

        }
        if (index != -1) {
            BaseFragment newFragment;
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (index == TABLE_ENVIR) {
                if (mA1FagmentMap.get(mRoomId) != null) {
                    mA1HomeShowFragment = mA1FagmentMap.get(mRoomId);
                } else {
                    mA1HomeShowFragment = new EnvironmentHomeShowFragment();
                    mA1FagmentMap.put(mRoomId, mA1HomeShowFragment);
                    Bundle bundle = new Bundle();
                    bundle.putString("INTENT_ID", mRoomId);
                    mA1HomeShowFragment.setArguments(bundle);
                }
                newFragment = mA1HomeShowFragment;
            } else {
                if (mSecurityFagmentMap.get(mRoomId) != null) {
                    mSecurityFragment = mSecurityFagmentMap.get(mRoomId);
                } else {
                    mSecurityFragment = new SecurityFragment();
                    mSecurityFagmentMap.put(mRoomId, mSecurityFragment);
                    Bundle bundle = new Bundle();
                    bundle.putString("INTENT_ID", mRoomId);
                    mSecurityFragment.setArguments(bundle);
                }
                newFragment = mSecurityFragment;
            }

            // getFragments can be null before any child was added; a cached fragment is added only
            // when it is not already attached, otherwise it is simply shown again.
            if (getChildFragmentManager().getFragments() == null || !(getChildFragmentManager().getFragments().contains(newFragment))) {

                transaction.add(R.id.top_content_layout, newFragment);
            }
            if (mCurFragment != null) {

                transaction.hide(mCurFragment);
            }
            transaction.show(newFragment);
            transaction.commitAllowingStateLoss();
            mCurFragment = newFragment;
        }
        switchTableView(index);
        // Passes true only when index equals TABLE_MUSIC, whose value is 2.
        if (mOnHomeMusicSelectListener != null)
            mOnHomeMusicSelectListener.onSelected(index == 2);
        // Recorded last so the next call can spot a repeat tap; -1 after a toggle-off means the
        // next tap opens the tab fresh.
        mCurPage = index;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending room rebuild so it cannot touch views after the fragment is destroyed.
        mHander.removeCallbacks(mRunable);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards the parent's hidden state to the child fragment currently shown.
        if (mCurFragment != null)
            mCurFragment.onHiddenChanged(hidden);
    }

    /**
     * Shows the tab matching index at full alpha and dims the others to 0.5; any value outside 1
     * to 4, such as -1, dims all four.
     */
    private void switchTableView(int index) {
        if (index == TABLE_ENVIR) {
            ViewHelper.setAlpha(mEnvirLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mEnvirLayout, 0.5f);
        }
        if (index == TABLE_MUSIC) {
            ViewHelper.setAlpha(mMusicLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mMusicLayout, 0.5f);
        }

        if (index == TABLE_CAMERA) {
            ViewHelper.setAlpha(mCameraLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mCameraLayout, 0.5f);
        }
        if (index == TABLE_SECURITY) {
            ViewHelper.setAlpha(mSecurityLayout, 1.0f);
        } else {
            ViewHelper.setAlpha(mSecurityLayout, 0.5f);
        }
    }

    /**
     * Contract the host activity must implement, checked in onAttach; in this class only
     * onSelected is called, from switchTable.
     */
    public interface OnHomeMusicSelectListener {
        void onSelected(boolean select);

        void onDevSwitch(String mCurDeviceId);

        void onRefreshMusicState(M1PalyInfoResult contentURL, M1QueryDeviceInfoResult queryDeviceInfo);

        int onSelectCDPostion();
    }

}
