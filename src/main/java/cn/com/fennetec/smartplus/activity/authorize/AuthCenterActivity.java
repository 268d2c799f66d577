/*
 * Shows two tab buttons that swap between an authority list and an authorized device list in one
 * container, keeping one fragment per tab. onCreate reads the family id from the launching intent,
 * wires the buttons, then shows the authority list tab. Each click goes through switchFragment,
 * which hides the old fragment, creates or reuses the new one from mFragmentMap, commits, and
 * recolors the buttons. The family id is a public field that the tab fragments read from their
 * host activity.
 */
package cn.com.fennetec.smartplus.activity.authorize;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.fragment.BaseFragment;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.HashMap;

public class AuthCenterActivity extends TitleActivity {

    private Button mAuthorityListLayout;
    private Button mAuthorizedDevListLayout;

    /**
     * Tab indexes are also the map keys and the fragment tags.
     */
    private final int INDEX_AUTHORITIES_LIST = 1;
    private final int INDEX_AUTHORIZED_DEV_LIST = 2;
    /**
     * One fragment per tab index, created on first use and then reused, so a tab keeps its state
     * across switches.
     */
    private HashMap<Integer, BaseFragment> mFragmentMap = new HashMap<>();
    /**
     * Starts at 0, which matches no tab, so the first switchFragment call always runs and finds no
     * fragment to hide.
     */
    private int mCurrentIndex;

    /**
     * Public so AuthorityListFragment can read it through getActivity(); it is null if the intent
     * lacks the extra.
     */
    public String familyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorization_center_layout);

        setBackWhiteVisible();
        setTitle(R.string.str_authorize_centre);

        familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        findViews();
        setListener();
        if (savedInstanceState != null) {
            // Fragments restored by the fragment manager are dropped; switchFragment creates new ones.
            removeRestoredFragments(INDEX_AUTHORITIES_LIST, INDEX_AUTHORIZED_DEV_LIST);
        }
        switchFragment(INDEX_AUTHORITIES_LIST);
    }

    private void findViews() {
        mAuthorityListLayout = (Button) findViewById(R.id.layout_authority_list);
        mAuthorizedDevListLayout = (Button) findViewById(R.id.tv_authorized_dev_list);
    }

    private void setListener() {
        mAuthorityListLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_AUTHORITIES_LIST);
            }
        });
        mAuthorizedDevListLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_AUTHORIZED_DEV_LIST);
            }
        });

    }

    /**
     * Does nothing when the index is already shown, so clicking the active tab again costs no
     * transaction. Example: going from tab 1 to tab 2 pauses and hides fragment 1, creates and
     * stores fragment 2, adds it with tag "2", shows and commits it, recolors the buttons and sets
     * mCurrentIndex to 2.
     */
    private void switchFragment(int index) {
        if (mCurrentIndex != index) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            BaseFragment lastFragment = mFragmentMap.get(mCurrentIndex);
            if (lastFragment != null) {
                // onPause is called by hand because hide() alone does not drive the fragment's
                // lifecycle callbacks.
                lastFragment.onPause();
                transaction.hide(lastFragment);
            }
            BaseFragment currentFragment = mFragmentMap.get(index);
            if (currentFragment == null) {
                if (index == INDEX_AUTHORITIES_LIST) {
                    currentFragment = new AuthorityListFragment();
                } else if (index == INDEX_AUTHORIZED_DEV_LIST) {
                    currentFragment = new AuthorizedDeviceListFragment();
                } else {
                    // Any other index returns before commit, so the screen does not change and
                    // mCurrentIndex keeps its value.
                    return;
                }
                mFragmentMap.put(index, currentFragment);
            }

            // A reused fragment is already in the container and only needs its resume callback; a
            // new one is added with its index as the tag.
            if (currentFragment.isAdded()) {
                currentFragment.onResume();
            } else {
                transaction.add(R.id.authorize_content_layout, currentFragment, String.valueOf(index));
            }
            transaction.show(currentFragment);
            transaction.commit();
            switchBroadGroud(index);
            mCurrentIndex = index;
        }
    }

    /**
     * Each button is set on every call: the selected tab gets the pressed drawable and main
     * background text color, and the other gets the normal drawable and orange text, so only one
     * looks active.
     */
    private void switchBroadGroud(int index) {
        if (index == INDEX_AUTHORITIES_LIST) {
            mAuthorityListLayout.setBackgroundResource(R.drawable.mbox_contrlo_press);
            mAuthorityListLayout
                    .setTextColor(getResources().getColor(R.color.mbox_main_bg));
        } else {
            mAuthorityListLayout.setBackgroundResource(R.drawable.mbox_contrlo_normal);
            mAuthorityListLayout.setTextColor(getResources().getColor(R.color.mbox_orange));
        }

        if (index == INDEX_AUTHORIZED_DEV_LIST) {
            mAuthorizedDevListLayout.setBackgroundResource(R.drawable.mbox_history_press);
            mAuthorizedDevListLayout.setTextColor(getResources().getColor(
                    R.color.mbox_main_bg));
        } else {
            mAuthorizedDevListLayout.setBackgroundResource(R.drawable.mbox_history_normal);
            mAuthorizedDevListLayout.setTextColor(getResources()
                    .getColor(R.color.mbox_orange));
        }

    }
}
