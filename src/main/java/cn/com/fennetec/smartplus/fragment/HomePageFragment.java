/*
 * Drives the home screen: a ViewPager of the current family's rooms under a tab strip, a
 * collapsible top area whose child HomeWindowFragment follows the selected room, and two popup
 * lists, one for switching family and one for adding a device or scene. Pager page 0 holds no
 * room, so page i+1 shows mRoomList.get(i) throughout. setContentView must run findView (which
 * also builds the popup adapters) before setListener, initView and init, because initView already
 * refreshes the family popup adapter. mBlFamilyInfo is pushed in from outside through switchFamily
 * or refreshFamilyView, and each view refresh reads it. When the family has no modules, a welcome
 * layout replaces the room views.
 */
package cn.com.fennetec.smartplus.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.MyFamilyListActivity;
import cn.com.fennetec.smartplus.activity.WebActivity;
import cn.com.fennetec.smartplus.activity.product.CaptureDeviceActivity;
import cn.com.fennetec.smartplus.activity.scene.SceneEditActivity;
import cn.com.fennetec.smartplus.adapter.RoomFragmentAdapter;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.dao.BLModuleInfoDao;
import cn.com.fennetec.smartplus.db.dao.FamilyRoomRelationDao;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.M1PalyInfoResult;
import cn.com.fennetec.smartplus.http.data.M1QueryDeviceInfoResult;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.PagerSlidingTabStrip;
import cn.com.fennetec.smartplus.view.scrollview.CanScrollVerticallyDelegate;
import cn.com.fennetec.smartplus.view.scrollview.ScrollableLayout;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class HomePageFragment extends BaseFragment {

    /**
     * Borrowed from the hosting HomePageActivity in setContentView rather than created here, so
     * the user icon is loaded through the activity's loader.
     */
    public BLImageLoaderUtils mBlImageLoaderUtils;

    private HomePageActivity mActivity;
    private BLFamilyInfo mBlFamilyInfo;
    private BLRoomInfo mCurrentRoomInfo;

    private ScrollableLayout mScrollableLayout;
    private FrameLayout mTopLayout;

    private LinearLayout mDrawerLayout;
    private TextView mFamilyNameView;
    private ImageView mUserIconView;

    private View mShadow;

    private TextView mRoomNameView;
    private ImageView mEditModuleButton;
    private ImageButton mMicrophonerButton;
    private ImageView mAddTypeButton;
    private TextView mWelcomeBtn;
    private RelativeLayout mWelcomeLayout;

    private FrameLayout mWindowLayout;
    private LinearLayout mBtnAllLayout;

    private PopupWindow popupWindowFamily;
    private PopupWindow popupWindowAddType;

    private PagerSlidingTabStrip mRoomTableView;

    private ViewPager mRoomViewPager;

    /**
     * The same list instance is handed to RoomFragmentAdapter in init, so it must be cleared and
     * refilled in place, never reassigned; page p of the pager shows element p-1.
     */
    private List<BLRoomInfo> mRoomList = new ArrayList<>();
    /**
     * Backs the family popup adapter by reference, which is why updateFamilyListData clears and
     * refills it instead of replacing it.
     */
    private List<BLFamilyInfo> familyList;
    private RoomFragmentAdapter mRoomFragmentAdapter;

    private View mPopFamily;
    private ListView mPopFamilyList;
    private PopAdapter<BLFamilyInfo> mPopFamilyListAdapter;
    private TextView mAddHomeView;

    private View mPopAddType;
    private ListView mPopAddTypeList;
    private PopAdapter<String> mPopAddTypeListAdapter;

    /**
     * Height in pixels that the top area can collapse by, set in init; the pull listener divides
     * by it to get a fraction of the full travel.
     */
    private int mMaxScrollY;

    /**
     * Looked up only once from the child fragment manager, so a restored child fragment is reused
     * instead of being searched for again.
     */
    private HomeWindowFragment mHomeWindowFragment;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order below matters: findView creates the popup adapters that initView reaches through
        // updateFamilyListData, and init creates the room adapter that listeners and
        // notifyRoomDataSetChanged rely on later.
        View view = inflater.inflate(R.layout.home_page_fragment_layout, container, false);

        familyList = new ArrayList<BLFamilyInfo>();
        mActivity = (HomePageActivity) getActivity();
        mBlImageLoaderUtils = mActivity.mBlImageLoaderUtils;
        findView(view);
        setListener();
        initView();
        init();
        return view;
    }

    private void findView(View view) {
        mScrollableLayout = (ScrollableLayout) view.findViewById(R.id.scrollable_layout);
        mDrawerLayout = (LinearLayout) view.findViewById(R.id.drawer_layout);
        mTopLayout = (FrameLayout) view.findViewById(R.id.top_layout);
        mWindowLayout = (FrameLayout) view.findViewById(R.id.windown_Layout);
        mRoomViewPager = (ViewPager) view.findViewById(R.id.room_viewpager);
        mFamilyNameView = (TextView) view.findViewById(R.id.family_name_view);
        mRoomNameView = (TextView) view.findViewById(R.id.room_name_view);
        mMicrophonerButton = (ImageButton) view.findViewById(R.id.btn_microphoner);
        mAddTypeButton = (ImageView) view.findViewById(R.id.btn_add_type);
        mEditModuleButton = (ImageView) view.findViewById(R.id.btn_edit_module);
        mUserIconView = (ImageView) view.findViewById(R.id.user_icon);
        mShadow = view.findViewById(R.id.home_shadow);
        mRoomTableView = (PagerSlidingTabStrip) view.findViewById(R.id.room_tabs);

        mBtnAllLayout = (LinearLayout) view.findViewById(R.id.btn_layout);

        mWelcomeLayout = (RelativeLayout) view.findViewById(R.id.btn_add_type_dict);
        mWelcomeBtn = (TextView) view.findViewById(R.id.btn_add_type_dict_btn);

        // Only the child fragment manager can see the window fragment declared in this fragment's
        // layout.
        if (mHomeWindowFragment == null) {
            mHomeWindowFragment = (HomeWindowFragment) getChildFragmentManager().findFragmentById(R.id.home_window_fragment);
        }
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both popups inflate the same list layout separately, so each has its own ListView and
        // footer view.
        mPopFamily = layoutInflater.inflate(R.layout.pop_list_layout, null);
        mPopFamilyList = (ListView) mPopFamily.findViewById(R.id.pop_list);
        mAddHomeView = (TextView) mPopFamily.findViewById(R.id.pop_bottom_view);

        mPopAddType = layoutInflater.inflate(R.layout.pop_list_layout, null);
        mPopAddTypeList = (ListView) mPopAddType.findViewById(R.id.pop_list);
        initPopList();
    }

    private void initPopList() {
        mPopFamilyListAdapter = new PopAdapter<>(getActivity(), familyList);
        mPopFamilyList.setAdapter(mPopFamilyListAdapter);

        // The add-type menu has exactly two rows, which the item click listener maps by position:
        // 0 for capturing a device, 1 for editing a scene.
        List<String> addTypeList = new ArrayList<>();
        addTypeList.add(getString(R.string.str_devices_add));
        addTypeList.add(getString(R.string.str_scene_add));

        mPopAddTypeListAdapter = new PopAdapter<>(getActivity(), addTypeList);
        mPopAddTypeList.setAdapter(mPopAddTypeListAdapter);
    }

    /**
     * Copies the manager's families into the shared familyList, marks the current family's id so
     * its row shows the check image, then resizes and redraws the list; a null list from the
     * manager leaves familyList empty and the adapter unnotified.
     */
    public void updateFamilyListData() {
        List<BLFamilyInfo> familyListTmp = mApplication.mBLFamilyManager.getFamilyList();
        familyList.clear();
        if (familyListTmp != null) {
            familyList.addAll(familyListTmp);

            if (mBlFamilyInfo != null) {
                mPopFamilyListAdapter.setTarget(mBlFamilyInfo.getFamilyId());
            }

            setListViewHeight();
            mPopFamilyListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Caps the family popup at four visible rows. Above four families it measures the first four
     * row views unconstrained (a measure spec of 0 means UNSPECIFIED) and adds divider space; with
     * 6 families, 4 row heights plus 5 divider heights are used, since the divider term takes the
     * full count minus one. At four or fewer the list simply wraps its content.
     */
    private void setListViewHeight() {
        if (mPopFamilyListAdapter.getCount() > 4) {
            int totalHeight = 0;
            for (int i = 0; i < 4; i++) {
                View listItem = mPopFamilyListAdapter.getView(i, null, mPopFamilyList);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = mPopFamilyList.getLayoutParams();
            params.height = totalHeight + mPopFamilyList.getDividerHeight() * (mPopFamilyList.getCount() - 1);
            mPopFamilyList.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = mPopFamilyList.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mPopFamilyList.setLayoutParams(params);
        }
        // Looks up the current family by id rather than by reference, because familyList holds
        // fresh objects from the manager; the last match wins and the list scrolls to it.
        if (mBlFamilyInfo != null) {
            BLFamilyInfo blFamilyInfo = null;
            for (BLFamilyInfo familyInfo : familyList) {
                if (familyInfo.getFamilyId().equals(mBlFamilyInfo.getFamilyId())) {
                    blFamilyInfo = familyInfo;
                }
            }
            int seletIndex = familyList.indexOf(blFamilyInfo);
            mPopFamilyList.smoothScrollToPosition(seletIndex);
            mPopFamilyList.invalidateViews();
        }
    }

    private void setListener() {
        mPopFamilyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Dismisses first so the popup's dismiss listener clears the shadow before the
                // activity swaps families.
                if (popupWindowFamily != null && popupWindowFamily.isShowing()) {
                    popupWindowFamily.dismiss();
                }
                mActivity.switchFamily(familyList.get(i));
                // Only a family creator may rearrange modules, so the edit button follows the
                // activity's isCreater flag after the switch.
                if (mActivity.isCreater) {
                    mEditModuleButton.setVisibility(View.VISIBLE);
                } else {
                    mEditModuleButton.setVisibility(View.GONE);
                }
            }
        });

        mPopAddTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (popupWindowAddType != null && popupWindowAddType.isShowing()) {
                    popupWindowAddType.dismiss();
                }
                switch (i) {
                    case 0:
                        Intent intent = new Intent();
                        // On page 0 getShowRoomInfo returns null, so the capture screen then gets
                        // no room extra value.
                        intent.putExtra("INTENT_ROOM", getShowRoomInfo());
                        intent.setClass(getActivity(), CaptureDeviceActivity.class);
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent();
                        intent.putExtra("INTENT_ACTION", true);
                        intent.setClass(getActivity(), SceneEditActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent();
                        intent.putExtra("INTENT_TITLE", getString(R.string.str_alexa_page_title));
                        intent.putExtra("INTENT_URL", BLApiUrls.ALEXA_HELP_URL);
                        intent.setClass(getActivity(), WebActivity.class);
                        startActivity(intent);
                        break;
                }
            }
        });

        mWelcomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", getShowRoomInfo());
                intent.setClass(getActivity(), CaptureDeviceActivity.class);
                startActivity(intent);
            }
        });
        // Refreshes the family list and hides the add-family footer before showing, so the popup
        // always opens with current data; tapping again while it is open dismisses it through
        // showPopup's toggle.
        mDrawerLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                updateFamilyListData();
                mAddHomeView.setVisibility(View.GONE);
                setListViewHeight();
                popupWindowFamily = showPopup(popupWindowFamily, mPopFamily, mUserIconView, false);
            }
        });
        // Opens the activity's side drawer from the left; the drawer is looked up on every click
        // rather than cached.
        mUserIconView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                ((DrawerLayout) mActivity.findViewById(R.id.id_drawerLayout)).openDrawer(Gravity.LEFT);
            }
        });
        mAddTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddHomeView.setVisibility(View.GONE);
                popupWindowAddType = showPopup(popupWindowAddType, mPopAddType, mAddTypeButton, true);
            }
        });
        mEditModuleButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The edit button toggles drag mode of the ModuleFragment on the current page and
                // swaps the icon to match. A room with no modules cannot enter drag mode and shows
                // a toast instead, but if it is already dragging the tap still exits drag.
                BaseFragment baseFragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
                if (baseFragment instanceof ModuleFragment) {
                    if (((ModuleFragment) baseFragment).getModuleSize() > 0) {
                        if (((ModuleFragment) baseFragment).isDrag()) {
                            ((ModuleFragment) baseFragment).onBackPressed();
                            mEditModuleButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit));
                        } else {
                            ((ModuleFragment) baseFragment).intoDrag();
                            mEditModuleButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit_selected));
                        }
                    } else {
                        if (!((ModuleFragment) baseFragment).isDrag())
                            Toast.makeText(getActivity(), R.string.cannot_edit_the_room_because_it_no_contains_modules, Toast.LENGTH_SHORT).show();
                        else {
                            ((ModuleFragment) baseFragment).onBackPressed();
                            mEditModuleButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit));
                        }
                    }
                }
            }
        });
        mMicrophonerButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

            }
        });

        // Lets the scrollable layout ask the current room page whether it can still scroll in a
        // direction; while the pager is hidden by the welcome layout it answers false.
        mScrollableLayout.setCanScrollVerticallyDelegate(new CanScrollVerticallyDelegate() {
            @Override
            public boolean canScrollVertically(int direction) {
                return mRoomViewPager.getVisibility() == View.VISIBLE ? mRoomFragmentAdapter.canScrollVertically(mRoomViewPager.getCurrentItem(), direction) : false;
            }
        });
        mRoomTableView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 carries no room, so the room name is hidden and the top window fragment
                // is told about a null room; other pages map to mRoomList at position-1.
                if (position > 0) {
                    initCurrentRoom(mRoomList.get(position - 1));
                } else {
                    mRoomNameView.setVisibility(View.GONE);
                    switichTopFragment(null);
                }
                onSelected(false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mScrollableLayout.setOnPullScrollListener(new ScrollableLayout.PullScrollListener() {
            @Override
            public void onScroll(int currentY) {
                // Only pulls (currentY at or below 0) are handled. With mMaxScrollY 400 and
                // currentY -100 the fraction is -0.25: the tab strip gets a bottom margin of -0.25
                // of its height and alpha 0.75, while the window layout moves down by 0.125 of its
                // height with alpha 1 - 0.375 = 0.625. The window alpha is clamped at 0 once the
                // fraction reaches -2/3.
                if (currentY <= 0) {
                    float maginPercent = (float) currentY / mMaxScrollY;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRoomTableView.getLayoutParams();
                    params.setMargins(0, 0, 0, (int) (mRoomTableView.getHeight() * maginPercent));
                    mRoomTableView.setLayoutParams(params);
                    ViewHelper.setAlpha(mRoomTableView, 1 + maginPercent);

                    // mWindowLayout and mTopLayout were given the same LayoutParams object in
                    // init, so margins set here apply to both views.
                    params = (FrameLayout.LayoutParams) mWindowLayout.getLayoutParams();
                    params.setMargins(0, -(int) (mWindowLayout.getHeight() * maginPercent / 2), 0, 0);
                    mWindowLayout.setLayoutParams(params);
                    float W = (1 + 1.5f * maginPercent);
                    ViewHelper.setAlpha(mWindowLayout, W <= 0 ? 0 : W);
                }
            }
        });
        mAddHomeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (popupWindowFamily != null && popupWindowFamily.isShowing()) {
                    popupWindowFamily.dismiss();
                }
                Intent intent = new Intent(getActivity(), MyFamilyListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Creates the popup lazily on the first call and toggles it afterwards: a showing popup is
     * dismissed, a hidden one is shown with the screen shadow. Callers must store the returned
     * window, since a null argument always yields a new instance. The dismiss listener is the one
     * place the shadow is cleared, whichever way the popup closes.
     */
    private PopupWindow showPopup(PopupWindow popupWindow, View subView, View parView, boolean isAddType) {
        if (popupWindow == null) {
            // Width is fixed at 175dp so the add-type placement below can rely on getWidth.
            popupWindow = new PopupWindow(subView, BLCommonUtils.dip2px(getActivity(), 175), ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // Setting a background together with outside-touchable lets a tap outside the popup
            // dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mActivity.setMenuShadow(false);
                    mShadow.setVisibility(View.GONE);
                }
            });
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            mShadow.setVisibility(View.VISIBLE);
            mActivity.setMenuShadow(true);

            // The family popup drops 15dp below its anchor. The add-type popup is placed by screen
            // position so its right edge sits 45dp to the right of the anchor's left edge: at
            // density 3 the width is 525px and x = anchor x - 525 + 135, with y 40dp below the
            // anchor's top.
            if (!isAddType)
                popupWindow.showAsDropDown(parView, 0, BLCommonUtils.dip2px(getActivity(), 15));
            else {
                int[] location = new int[2];
                parView.getLocationOnScreen(location);
                int x = location[0];
                int y = location[1];
                popupWindow.showAtLocation(parView, Gravity.NO_GRAVITY, x - popupWindow.getWidth() + BLCommonUtils.dip2px(getActivity(), 45), y + BLCommonUtils.dip2px(getActivity(), 40));
            }
        }
        return popupWindow;
    }

    private void init() {
        mRoomTableView.setTextSelectColor(Color.WHITE);
        mRoomTableView.setTextColor(Color.argb(125, 255, 255, 255));
        mRoomTableView.setTextSize(15);
        // The room adapter is created with the child fragment manager and shares mRoomList,
        // so later edits to that list reach it through notifyDataSetChanged.
        mRoomFragmentAdapter = new RoomFragmentAdapter(getChildFragmentManager(), mActivity, mRoomList);
        mRoomViewPager.setAdapter(mRoomFragmentAdapter);
        mRoomTableView.setViewPager(mRoomViewPager);

        // The top area takes what remains of the screen height after two module rows, the tab
        // strip and 14dp of margin on each side. For example, with P_HEIGHT 1920, module size 300,
        // tab height 120 and density 3: 1920 - 600 - 120 - 84 = 1116, and mMaxScrollY becomes 1116
        // - 120 = 996.
        int tablSize = (int) getResources().getDimension(R.dimen.home_tabl_height);
        int size = (int) getResources().getDimension(R.dimen.home_module_height_size);
        int magain = BLCommonUtils.dip2px(mActivity, 14) * 2;
        int topHeight = (int) (BLSettings.P_HEIGHT - size * 2.0f) - tablSize - magain;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mTopLayout.getLayoutParams();
        layoutParams.height = topHeight;
        mTopLayout.setLayoutParams(layoutParams);
        // The window layout is handed the very same params object as the top layout, so both share
        // height and margins from here on.
        mWindowLayout.setLayoutParams(layoutParams);

        mMaxScrollY = topHeight - tablSize;

        mScrollableLayout.setMaxScrollY(mMaxScrollY);
        // The tab strip is the handle that drags the scrollable layout.
        mScrollableLayout.setDraggableView(mRoomTableView);
    }

    /**
     * Lets a room page show the edit icon as active when it enters drag mode on its own.
     */
    public void setEditButtonIntoDrag() {
        mEditModuleButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit_selected));
    }

    public void notifyRoomDataSetChanged() {

        // Does nothing until both a family and the room adapter exist. The room list is reloaded
        // from the database into the shared list, the adapter rebuilds its pages for the family,
        // and the tab strip is redrawn and re-selected at the pager's current index. Any exception
        // is swallowed, which can leave the list cleared.
        if (mBlFamilyInfo != null && mRoomFragmentAdapter != null)
            try {
                FamilyRoomRelationDao dao = new FamilyRoomRelationDao(getHelper());
                mRoomList.clear();
                List<BLRoomInfo> tmpRoomList = dao.queryShowRoomList(mBlFamilyInfo.getFamilyId());
                mRoomList.addAll(tmpRoomList);

                mRoomFragmentAdapter.notifyDataSetChanged(mBlFamilyInfo);
                mRoomTableView.notifyDataSetChanged();
                mRoomTableView.setCurrentItem(mRoomViewPager.getCurrentItem());
            } catch (Exception e) {
            }
    }

    public void onDevSwitch(String did) {
    }

    public void onRefreshMusicState(M1PalyInfoResult m1PalyInfoResult, M1QueryDeviceInfoResult m1QueryDeviceInfoResult) {
    }

    public int onSelectCDPostion() {
        return 0;
    }

    public void onSelected(boolean isSelect) {
    }

    /**
     * A null room leaves the selection unchanged.
     */
    public void switchRoom(BLRoomInfo blRoomInfo) {
        if (blRoomInfo != null) {
            switchRoom(blRoomInfo.getRoomId());
        }
    }

    public void switchRoom(String roomId) {
        // A missing activity or empty id falls back to page 0. Otherwise rooms are matched by id,
        // and initCurrentRoom runs before the page change so it still sees the old page's fragment
        // and can leave its drag mode without saving. An id that matches no room changes nothing.
        if (mActivity == null || TextUtils.isEmpty(roomId)) {
            mRoomViewPager.setCurrentItem(0);
            mRoomTableView.setCurrentItem(0);
        } else {
            for (int i = 0; i < mRoomList.size(); i++) {
                if (mRoomList.get(i).getRoomId().equals(roomId)) {
                    initCurrentRoom(mRoomList.get(i));
                    mRoomViewPager.setCurrentItem(i + 1);
                    mRoomTableView.setCurrentItem(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Returns null on page 0, which has no room.
     */
    public BLRoomInfo getShowRoomInfo() {
        if (mRoomViewPager.getCurrentItem() > 0)
            return mRoomList.get(mRoomViewPager.getCurrentItem() - 1);

        return null;
    }

    /**
     * Unlike refreshFamilyView, this also reloads the room list for the new family before the
     * views are refreshed.
     */
    public void switchFamily(BLFamilyInfo blFamilyInfo) {
        this.mBlFamilyInfo = blFamilyInfo;
        notifyRoomDataSetChanged();
        initView();
    }

    public void refreshFamilyView(BLFamilyInfo blFamilyInfo) {
        this.mBlFamilyInfo = blFamilyInfo;
        initView();
    }

    /**
     * Leaving a room cancels any drag in progress on the current page without saving, then shows
     * the room's name; the top window is switched even when the room is null.
     */
    private void initCurrentRoom(BLRoomInfo blRoomInfo) {
        if (blRoomInfo != null) {
            BaseFragment baseFragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
            if (baseFragment != null && baseFragment instanceof ModuleFragment) {
                if (((ModuleFragment) baseFragment).isDrag())
                    ((ModuleFragment) baseFragment).existDragWithOutSave();
            }

            mRoomNameView.setText(blRoomInfo.getName());
            mRoomNameView.setVisibility(View.VISIBLE);
        }
        switichTopFragment(blRoomInfo);
    }

    private void switichTopFragment(BLRoomInfo blRoomInfo) {
        // Each room change resets the edit icon to its idle state. Visibility is only adjusted for
        // creators: hidden on the room-less page and shown on real rooms.
        mEditModuleButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit));
        if (mActivity.isCreater) {
            if (blRoomInfo == null) {
                mEditModuleButton.setVisibility(View.GONE);
            } else {
                mEditModuleButton.setVisibility(View.VISIBLE);
            }
        }

        // Reference comparison avoids notifying the window fragment again when the same room
        // object is selected twice, as when switchRoom and onPageSelected both run for one change.
        if (mCurrentRoomInfo != blRoomInfo && mHomeWindowFragment != null) {
            mHomeWindowFragment.switchRoom(blRoomInfo == null ? null : blRoomInfo.getRoomId());
        }
        mCurrentRoomInfo = blRoomInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (mHomeWindowFragment != null)
            mHomeWindowFragment.onHiddenChanged(hidden);
    }

    private void initView() {
        //family name
        if (mBlFamilyInfo != null && mFamilyNameView != null) {
            // The tab strip is redrawn only when the family name actually changed, so repeated
            // refreshes from onResume stay cheap.
            if (mBlFamilyInfo.getName() != null && !mFamilyNameView.getText().toString().equals(mBlFamilyInfo.getName())) {
                mFamilyNameView.setText(mBlFamilyInfo.getName());
                mRoomTableView.notifyDataSetChanged();
                mRoomTableView.setCurrentItem(mRoomViewPager.getCurrentItem());
            }

            // Keeps the room name and top window in step with the pager's current page after a
            // resume or family change.
            if (mRoomViewPager.getCurrentItem() > 0) {
                initCurrentRoom(mRoomList.get(mRoomViewPager.getCurrentItem() - 1));
            } else {
                mRoomNameView.setVisibility(View.GONE);
            }
        }
        //user icon
        if (!TextUtils.isEmpty(AppContents.getUserInfo().getUserIconPath())) {
            // The user icon is loaded from the stored path and replaced by a circular crop once
            // the bitmap arrives; an empty path leaves the current image untouched.
            mBlImageLoaderUtils.displayImage(AppContents.getUserInfo().getUserIconPath(), mUserIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage != null)
                        ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                }
            });
        }
        isHasAnyDevice();
        updateFamilyListData();
    }

    /**
     * Shows the welcome layout and hides the room views only when the family's module query
     * returns null or an empty list. If the query throws, for example with no family set yet,
     * hasDevice keeps its true default and the room views stay visible.
     */
    private void isHasAnyDevice() {
        boolean hasDevice = true;
        try {
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
            List<BLModuleInfo> moduleList = moduleInfoDao.queryFamilyAllModuleList(mBlFamilyInfo.getFamilyId());
            if (moduleList == null || moduleList.size() == 0) hasDevice = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (hasDevice) {
            mWelcomeLayout.setVisibility(View.GONE);
            mScrollableLayout.setVisibility(View.VISIBLE);
            mBtnAllLayout.setVisibility(View.VISIBLE);
        } else {
            mBtnAllLayout.setVisibility(View.GONE);
            mScrollableLayout.setVisibility(View.GONE);
            mWelcomeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean backPressed = false;

        BaseFragment baseFragment = mRoomFragmentAdapter.getFragment(mRoomViewPager.getCurrentItem());
        if (baseFragment instanceof ModuleFragment) {
            mEditModuleButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_edit));
            backPressed = ((ModuleFragment) baseFragment).onBackPressed();
        }
        return backPressed;
    }

    /**
     * Shared by both popups and holding a live reference to the caller's list. Rows show a
     * family's name or a string as it is; any other type gets empty text. target holds a family
     * id, and only the family row whose id matches shows the check image.
     */
    public class PopAdapter<T> extends BaseAdapter {
        private Context context;
        private List<T> list;
        private String target = null;

        public PopAdapter(Context context, List<T> list) {
            this.context = context;
            this.list = list;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across list changes.
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            boolean showImg = false;
            String objectStr = "";
            T object = list.get(i);
            if (object instanceof BLFamilyInfo) {
                objectStr = ((BLFamilyInfo) object).getName();
                if (target != null && ((BLFamilyInfo) object).getFamilyId().equals(target)) {
                    showImg = true;
                }
            } else if (object instanceof String) {
                objectStr = (String) object;
            }
            ViewHolder holder;
            // Recycled rows keep their ViewHolder as the view tag, so findViewById runs once per
            // inflated row; the image visibility is set on every bind so a reused row never keeps
            // a stale check mark.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.pop_list_item_layout, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(objectStr);
            if (showImg)
                holder.img.setVisibility(View.VISIBLE);
            else
                holder.img.setVisibility(View.GONE);

            return convertView;
        }

        private class ViewHolder {
            TextView text;
            ImageView img;
        }
    }
}
