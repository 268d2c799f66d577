/*
 * Hosts three tab pages, recommend, scene list and linkage, as child fragments. Each child is
 * created once and kept, and switching tabs hides the old one and shows the new one. The scene tab
 * opens first. On creation and whenever this fragment is shown again, a background thread fetches
 * the IFTTT device list; if it is empty, the tab bar is hidden and the scene tab is forced. The
 * edit button toggles the scene list's edit status and is shown only when the scene list reports
 * more than one item.
 */
package cn.com.fennetec.smartplus.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.List;

public class SceneHomeFragment extends BaseFragment implements SceneListFragment.OnModuleDataListener {
	
	private Button mRecommend;
	private Button mSceneBtn;
	private Button mLinkBtn;
	private TextView mEditView;
	/**
	 * -1 means no tab is selected yet, so the first switchTable call is not skipped.
	 */
	private int mPage = -1;
	private BaseFragment mCurFragment;
	public static final int PAGE_RECOMMEND = 1;
	public static final int PAGE_SCENE = 2;
	public static final int PAGE_LINK = 3;
	private SceneListFragment mSceneListFragment;
	private LinkageFragment mLinkFragment;
	private RecommendFragment mRecommendFragment;
	private LinearLayout mSceneTableLayout;

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.scene_home_layout, container, false);
		findView(view);
		setListener();
		switchTable(PAGE_SCENE);
		initData();
		return view;
	}
	
	public int getSelectTable() {
		return mPage;
	}
	
	private void findView(View view) {
		mRecommend = (Button) view.findViewById(R.id.btn_recommend);
		mSceneBtn = (Button) view.findViewById(R.id.btn_scene);
		mLinkBtn = (Button) view.findViewById(R.id.btn_link);
		mEditView = (TextView) view.findViewById(R.id.edit_view);
		mSceneTableLayout = (LinearLayout) view.findViewById(R.id.scene_table_layout);
	}
	
	private void setListener() {
		mRecommend.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				switchTable(PAGE_RECOMMEND);
			}
		});
		
		mSceneBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				switchTable(PAGE_SCENE);
			}
		});
		
		mLinkBtn.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				switchTable(PAGE_LINK);
			}
		});
		
		mEditView.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mCurFragment instanceof SceneListFragment) {
					SceneListFragment sceneListFragment = (SceneListFragment) mCurFragment;
					if (!sceneListFragment.getEditStatus()) {
						sceneListFragment.setEditStatus(true);
						mEditView.setText(getString(R.string.str_done));
					} else {
						sceneListFragment.setEditStatus(false);
						mEditView.setText(getString(R.string.str_common_edit));
					}
				}
			}
		});
	}
	
	/**
	 * Does nothing if the page is already selected. The edit button is hidden for the recommend
	 * and link tabs but is not shown here for the scene tab; getModuleListSize decides that. Any
	 * page other than recommend or scene falls through to the link tab.
	 */
	private void switchTable(int page) {
		if (page == mPage) {
			return;
		}
		FragmentManager fragmentManager = getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		BaseFragment fragment;
		if (page == PAGE_RECOMMEND) {
			if (mRecommendFragment == null) {
				mRecommendFragment = new RecommendFragment();	
			}
			fragment = mRecommendFragment;
			mEditView.setVisibility(View.GONE);
		} else if (page == PAGE_SCENE) {
			if (mSceneListFragment == null) {
				mSceneListFragment = new SceneListFragment();	
			}
			fragment = mSceneListFragment;
		} else {
			if (mLinkFragment == null) {
				mLinkFragment = new LinkageFragment();	
			}
			fragment = mLinkFragment;
			mEditView.setVisibility(View.GONE);
		}
		// The child manager's fragment list can be null before any fragment is added, so null also
		// means add.
		if (fragmentManager.getFragments() == null || 
				!fragmentManager.getFragments().contains(fragment)) {
			fragmentTransaction.add(R.id.scene_content_layout, fragment);
		}
		if (mCurFragment != null) {
			fragmentTransaction.hide(mCurFragment);
		}
		fragmentTransaction.show(fragment);
		fragmentTransaction.commit();
		// mCurFragment and mPage are updated only after the commit, so the early return above
		// compares against the tab actually shown.
		mCurFragment = fragment;
		switchTableView(page);
		mPage = page;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Re-checks the device list each time the fragment becomes visible, then passes the hidden
		// change to the current child so it can react too.
		if (!hidden) {
			initData();
		}
		if (mCurFragment != null) {
			mCurFragment.onHiddenChanged(hidden);
		}
	}
	
	private void switchTableView(int page) {
		// Each of the three buttons gets white text and a highlight when its tab is selected, and
		// the tab color with no background otherwise.
		if (page == PAGE_RECOMMEND) {
			mRecommend.setTextColor(Color.WHITE);
			mRecommend.setBackgroundResource(R.drawable.btn_scene_tab_left_bg);
		} else {
			mRecommend.setTextColor(getResources().getColor(R.color.bl_home_scene_tab_color));
			mRecommend.setBackgroundResource(0);
		}
		
		if (page == PAGE_SCENE) {
			mSceneBtn.setTextColor(Color.WHITE);
			mSceneBtn.setBackgroundColor(getResources().getColor(R.color.bl_home_scene_tab_color));
		} else {
			mSceneBtn.setTextColor(getResources().getColor(R.color.bl_home_scene_tab_color));
			mSceneBtn.setBackgroundResource(0);
		}
		
		if (page == PAGE_LINK) {
			mLinkBtn.setTextColor(Color.WHITE);
			mLinkBtn.setBackgroundResource(R.drawable.btn_scene_tab_right_bg);
		} else {
			mLinkBtn.setTextColor(getResources().getColor(R.color.bl_home_scene_tab_color));
			mLinkBtn.setBackgroundResource(0);
		}
	}
	
	private void initData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final List<BLDeviceInfo> iftttDevList = mApplication.mBLDeviceManager.iftttDevList();
				Activity activity = getActivity();
				// UI work is posted only while still attached. On an empty list,
				// switchTable(PAGE_SCENE) does nothing if the scene tab is already shown.
				if (activity != null) activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (iftttDevList.isEmpty()) {
							mSceneTableLayout.setVisibility(View.GONE);
							switchTable(PAGE_SCENE);
						} else {
							mSceneTableLayout.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}).start();
		// Runs on the calling thread right away, before the device query finishes, so the scene
		// list reports its size to this fragment.
		if (mCurFragment instanceof SceneListFragment) {
			SceneListFragment sceneListFragment = (SceneListFragment) mCurFragment;
			sceneListFragment.setModuleListDataListener(this);
		}
	}
	
	@Override
	public void getModuleListSize(int size) {
		// Shows edit only for the scene tab with more than one item; for example a size of 1 hides
		// it.
		if (mCurFragment instanceof SceneListFragment) {
			if (size > 1) {
				mEditView.setVisibility(View.VISIBLE);
			} else {
				mEditView.setVisibility(View.GONE);
			}
		} else {
			mEditView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the scene list when it is the current tab.
		if (mCurFragment instanceof SceneListFragment) {
			SceneListFragment sceneListFragment = (SceneListFragment) mCurFragment;
			sceneListFragment.removeModuleListDataListener();
		}
	}
}
