/*
 * Serves as the home screen for one A1 device. A right-hand drawer holds the linkage-rule list
 * fragment, and the rule list arrives through INTENT_ARRAY on create and on every new intent. The
 * title's right button switches with the drawer: a settings button while closed, an add-rule
 * button while open. Adding a rule is refused once eight rules exist. The settings menu can open
 * the drawer or a device settings screen whose result updates the device and title. On create, it
 * also starts a query of the device's time difference.
 */
package cn.com.fennetec.smartplus.activity.a1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.adapter.TitleMoreAdapter;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class A1HomeActivity extends TitleActivity {


    private DrawerLayout mDrawerLayout;

    /**
     * Public fields, so code outside this class can read the current device, A1 data and rule
     * list.
     */
    public A1Info mA1Info;
    public BLDeviceInfo mDeviecInfo;
    public List<A1IFTTT> mIftttList = new ArrayList<A1IFTTT>();

    /**
     * Holds INTENT_ACTION. Null means this screen was not opened with one, and back() then goes to
     * HomePageActivity.
     */
    private String mComponentName = null;

    private static final String TAG_MENU_RIGHT = "RIGHT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a1_layout);
        setBackWhiteVisible();
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mDeviecInfo = (BLDeviceInfo) getIntent()
                .getSerializableExtra("INTENT_DEVICE");
        mA1Info = (A1Info) getIntent().getSerializableExtra("INTENT_OBJECT");

        findView();

        setListener();

        initView();
        // Starts with the settings button, since the drawer is closed at creation.
        drawerClosed();

        initData(getIntent());
        // Queries the time difference that the add-rule screen uses to convert times between phone
        // and device.
        new BLQueryDeviceTimeDiffTask().execute(mDeviecInfo);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData(intent);
        // A new intent re-binds the right button to match the drawer's current state.
        if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerOpened();
        } else {
            drawerClosed();
        }
    }

    /**
     * A missing list leaves the current rules untouched. A present list clears and refills the
     * same list object instead of replacing the field.
     */
    private void initData(Intent intent) {
        @SuppressWarnings("unchecked")
        List<A1IFTTT> ftttList = (List<A1IFTTT>) intent.getSerializableExtra("INTENT_ARRAY");
        if (ftttList != null) {
            mIftttList.clear();
            mIftttList.addAll(ftttList);
        }
    }


    private void findView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
    }

    private void initView() {

        A1IFTTTListFragment a1IFTTTListFragment = (A1IFTTTListFragment) getSupportFragmentManager().findFragmentById(R.id.a1_ifttt_fragment);

        // The drawer width is the screen width minus a fixed offset. For example, 1080 minus 120
        // gives a 960-pixel drawer.
        int offsetSize = (int) getResources().getDimension(R.dimen.slidingmenu_offset);


        // The cast requires the fragment's view to be a direct child of the DrawerLayout.
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) a1IFTTTListFragment.getView().getLayoutParams();

        lp.width = BLSettings.P_WIDTH - offsetSize;
        a1IFTTTListFragment.getView().setLayoutParams(lp);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        setMoreAdapter(new MoreAdapter(this));
    }

    private void setListener() {

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Only the drawer tagged RIGHT moves the content. The shift equals slideOffset
                // times the menu width, so a 960-pixel menu half open pushes the content 480
                // pixels left.
                if (drawerView.getTag().equals(TAG_MENU_RIGHT)) {
                    final View content = mDrawerLayout.getChildAt(0);
                    final View menu = drawerView;
                    final float scale = 1 - slideOffset;
                    ViewHelper.setTranslationX(content, -menu.getMeasuredWidth() * (1 - scale));
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpened();
                // Swipe-back is turned off while the drawer is open and turned on again when it
                // closes, so the two gestures never both act.
                A1HomeActivity.this.setSwipeBackEnable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerClosed();
                A1HomeActivity.this.setSwipeBackEnable(true);
            }
        });


    }


    /**
     * Position 0 matches MoreAdapter's add-rule item and opens the drawer. Any other position
     * opens device settings with request code 5.
     */
    @Override
    public void onMoreItemClick(int position, Object data) {
        super.onMoreItemClick(position, data);
        if (position == 0) {
            mDrawerLayout.openDrawer(Gravity.RIGHT);
        } else {
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviecInfo);
            intent.setClass(A1HomeActivity.this, A1MoreActivity.class);
            startActivityForResult(intent, 5);
        }
    }

    private void drawerOpened() {
        setRightButtonOnClickListener(R.drawable.btn_add_white, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // New rules are allowed only while fewer than eight exist; with eight, a toast is
                // shown instead.
                if (mIftttList.size() < 8) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviecInfo);
                    intent.setClass(A1HomeActivity.this, A1AddIFTTTActivity.class);
                    startActivity(intent);
                } else {
                    BLCommonUtils.toastShow(A1HomeActivity.this, R.string.str_main_eight_linkage_tasks);
                }
            }
        });
    }

    private void drawerClosed() {
        setRightButtonOnClickListener(R.drawable.icon_setting, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                showMoreSelectWindow();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 5 is handled. The device is replaced only if one came back, but the title
        // is refreshed either way.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            BLDeviceInfo deviceInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
            if (deviceInfo != null) {
                mDeviecInfo = deviceInfo;
            }
            setTitle(mDeviecInfo.getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is reset from the device name each time the screen returns to the front.
        setTitle(mDeviecInfo.getName());
    }


    private class MoreAdapter extends TitleMoreAdapter {

        public MoreAdapter(Context context) {
            super(context);
        }

        @Override
        public int getItemCount() {
            return 2;
        }

        @Override
        public void getView(int position, TitleViewHolder holder) {
            if (position == 0) {
                holder.moreTextView.setText(R.string.str_add_ifttt);
            } else if (position == 1) {
                holder.moreTextView.setText(R.string.str_main_settings);
            }
        }
    }

    @Override
    protected void back() {

        // Without INTENT_ACTION, back() first starts HomePageActivity and then closes this screen.
        if (mComponentName == null) {
            Intent intent = new Intent();
            intent.setClass(this, HomePageActivity.class);
            startActivity(intent);
            super.back();
        } else {
            super.back();
        }
    }

}
