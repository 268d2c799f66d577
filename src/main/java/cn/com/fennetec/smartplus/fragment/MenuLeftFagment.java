/*
 * Drives a left-side menu: user avatar and nickname, the current family's name, a collapsible list
 * of all families, and entries to other screens. Tapping the current-family row slides the list
 * open or closed and rotates its arrow. Picking a family collapses the list and hands that family
 * to HomePageActivity. The host keeps the menu in step through switchFamily, refreshFamilyView and
 * setFamilyListViewGone. User info is refreshed once by a background request at creation, and
 * onResume redraws the list, the current family name and the user part.
 */
package cn.com.fennetec.smartplus.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.MyFamilyListActivity;
import cn.com.fennetec.smartplus.activity.WebActivity;
import cn.com.fennetec.smartplus.activity.WelcomeHomePageActivity;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.activity.set.AccountAndSecurityActivity;
import cn.com.fennetec.smartplus.activity.set.SystemSetActivity;
import cn.com.fennetec.smartplus.adapter.MenuFamilyAdapter;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.OnSingleItemClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MenuLeftFagment extends BaseFragment {

    public static final int EITE_HOME_REQUEST_CODE = 4;
    /**
     * Used with startActivityForResult on the host activity rather than the fragment, so the
     * add-family result is delivered to the activity's onActivityResult.
     */
    public static final int ADD_HOME_REQUEST_CODE = 5;
    // 家庭列表
    private LinearLayout mFamilyListLayout;

    // 家庭帮助
    private LinearLayout mHelpLayout;
    // 列表
    private ListView mFamilyListView;
    /**
     * Built once with the list the family manager returns at creation. onResume only notifies it,
     * so later redraws read from that same list object.
     */
    private MenuFamilyAdapter mFamilyAdapter;
    // 添加家庭
    private Button mAddFamilyButton;
    private ImageView mPullFamilyIconView;

    // 切换家庭
    private LinearLayout mCurrentFamilyButton;

    // 头像
    private ImageView mUserIconView;
    // 我的图片库
    private Button mMyImageLib;
    private Button mMyFamilyBtn;
    // 用户昵称
    private TextView mNickNameView;
    // 设置
    private Button mSettingButton;
    // 家庭 帮助
    private Button mHelpButton;

    // 当前家庭名称
    private TextView mCurrentFamilyNameView;

    // 动画
    private Animation mOutAnimation;
    /**
     * mInAnimation/mOutAnimation slide the family list in and out, while
     * mUpAnimation/mDownAnimation rotate the pull arrow to match.
     */
    private Animation mInAnimation;
    private Animation mDownAnimation;
    private Animation mUpAnimation;
    private HomePageActivity mHomePageActivity;
    private BLImageLoaderUtils mBlImageLoaderUtils;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_menu_left_layout, container, false);
        // The cast assumes the host is always HomePageActivity. Family picks are forwarded to it.
        mHomePageActivity = (HomePageActivity) getActivity();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());

        // Animations are loaded and views bound before listeners and the adapter, because the
        // click handlers and setAdapter use them.
        initAnimation();
        findView(view);
        setListener();

        mFamilyAdapter = new MenuFamilyAdapter(getActivity(), mApplication.mBLFamilyManager.getFamilyList());
        mFamilyListView.setAdapter(mFamilyAdapter);

        new GetUserInfoTask().execute();
        // 帮助是否显示
        mHelpLayout.setVisibility(BLCommonUtils.getLanguage().startsWith("zh") ? View.VISIBLE : View.GONE);
        return view;
    }

    private void findView(View view) {
        mFamilyListLayout = (LinearLayout) view.findViewById(R.id.family_list_layout);
        mHelpLayout = (LinearLayout) view.findViewById(R.id.help_layout);
        mFamilyListView = (ListView) view.findViewById(R.id.fiamily_listview);
        mCurrentFamilyButton = (LinearLayout) view.findViewById(R.id.pull_family_view);
        mAddFamilyButton = (Button) view.findViewById(R.id.btn_dd_family);
        mHelpButton = (Button) view.findViewById(R.id.btn_help);
        mSettingButton = (Button) view.findViewById(R.id.btn_setting);
        mMyFamilyBtn = (Button) view.findViewById(R.id.btn_my_place);
        mMyImageLib = (Button) view.findViewById(R.id.btn_my_image);
        mUserIconView = (ImageView) view.findViewById(R.id.user_icon);
        mPullFamilyIconView = (ImageView) view.findViewById(R.id.pull_family_arrow_view);
        mNickNameView = (TextView) view.findViewById(R.id.nickname_view);
        mCurrentFamilyNameView = (TextView) view.findViewById(R.id.current_family_view);
    }

    private void setListener() {
        mUserIconView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_avator");
                toActivity(AccountAndSecurityActivity.class);

            }
        });

        mSettingButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_setting");
                toActivity(SystemSetActivity.class);
            }
        });

        mMyFamilyBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("family");
                toActivity(MyFamilyListActivity.class);
            }
        });

        mCurrentFamilyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Passes true when the list is hidden, asking to open it, and false when it is
                // shown, asking to close it.
                drawFamilyListView(mFamilyListLayout.getVisibility() == View.GONE);
            }
        });

        mMyImageLib.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("image");
                toActivity(ImageLibMainActivity.class);
            }
        });

        mFamilyListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                BLAppStatsticUtils.setEventOnClick("l_place");
                // The list is collapsed before the switch is handed to the activity. The clicked
                // position is read through the adapter and cast to BLFamilyInfo.
                drawFamilyListView(false);
                mHomePageActivity.switchFamily((BLFamilyInfo) mFamilyAdapter.getItem(position));
            }
        });

        mAddFamilyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_add_family");

                // 添加家庭
                Intent intent = new Intent();
                // The INTENT_ACTION flag set to true is the only extra WelcomeHomePageActivity
                // receives from here.
                intent.putExtra("INTENT_ACTION", true);
                intent.setClass(getActivity(), WelcomeHomePageActivity.class);
                getActivity().startActivityForResult(intent, MenuLeftFagment.ADD_HOME_REQUEST_CODE);
            }
        });

        mHelpButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_help");

                Intent intent = new Intent();
                intent.putExtra("INTENT_TITLE", getString(R.string.str_main_help));
                intent.putExtra("INTENT_URL", BLApiUrls.Family.APP_HELP_URL());
                intent.setClass(getActivity(),WebActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initAnimation() {
        mOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_out);
        mOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The layout stays VISIBLE for the whole slide-out and becomes GONE only when the
                // animation ends. A tap during the slide therefore still sees VISIBLE and starts
                // the out animation again.
                mFamilyListLayout.setVisibility(View.GONE);
            }
        });
        mInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_down_in);

        mDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_down);

        mUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_up);
    }

    /**
     * Opens only when asked to and the list is GONE. Any other call closes the list if it is
     * VISIBLE, even with isShow true. With isShow false and the list already GONE, nothing
     * happens.
     */
    private void drawFamilyListView(boolean isShow) {
        if (isShow && mFamilyListLayout.getVisibility() == View.GONE) {
            mFamilyListLayout.setVisibility(View.VISIBLE);
            mFamilyListLayout.startAnimation(mInAnimation);
            mPullFamilyIconView.startAnimation(mUpAnimation);
        } else if (mFamilyListLayout.getVisibility() == View.VISIBLE) {
            mFamilyListLayout.startAnimation(mOutAnimation);
            mPullFamilyIconView.startAnimation(mDownAnimation);
        }
    }

    /**
     * Hides the list at once without the slide-out but still rotates the arrow back. It does
     * nothing when the list is already hidden.
     */
    public void setFamilyListViewGone() {
        if (mFamilyListLayout.getVisibility() == View.VISIBLE) {
            mFamilyListLayout.setVisibility(View.GONE);
            mPullFamilyIconView.startAnimation(mDownAnimation);
        }
    }

    private <T> void toActivity(Class<T> clazz) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), clazz);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the adapter, then takes the current family from HomePageActivity's static field,
        // then repaints user info, since any of these may have changed on another screen.
        refreshFamilyData();
        initFamilyView(HomePageActivity.mBlFamilyInfo);
        initView();
    }

    private void refreshFamilyData() {
        mFamilyAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the nickname unconditionally. It loads the avatar only for a non-empty path and shows
     * it as a circular crop.
     */
    private void initView() {
        mNickNameView.setText(AppContents.getUserInfo().getUserNickName());
        String iconPath = AppContents.getUserInfo().getUserIconPath();
        if (!TextUtils.isEmpty(iconPath)) {
            mBlImageLoaderUtils.displayImage(iconPath, mUserIconView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    ((ImageView) arg1).setImageBitmap(BLBitmapUtils.toImageCircle(arg2));
                }
            });
        }
    }

    /**
     * Does nothing until setContentView has created the adapter. Otherwise it marks the family as
     * selected in the list, shows its name and closes the list.
     */
    public void switchFamily(final BLFamilyInfo blFamilyInfo) {
        if (mFamilyAdapter != null) {
            mFamilyAdapter.setSelection(blFamilyInfo);
            initFamilyView(blFamilyInfo);
            drawFamilyListView(false);
        }
    }

    /**
     * Updates only the displayed name; the list selection and the list's open state are left as
     * they are.
     */
    public void refreshFamilyView(BLFamilyInfo blFamilyInfo) {
        initFamilyView(blFamilyInfo);
    }

    private void initFamilyView(BLFamilyInfo blFamilyInfo) {
        // A null family leaves the previously shown name in place.
        if (blFamilyInfo != null) {
            mCurrentFamilyNameView.setText(blFamilyInfo.getName());
        }
    }

    /**
     * Same background user-info fetch as MeHomeFragment: one request carrying only the stored user
     * id.
     */
    private class GetUserInfoTask extends AsyncTask<Void, Void, BLGetUserInfoResult> {
        @Override
        protected BLGetUserInfoResult doInBackground(Void... params) {
            ArrayList<String> userList = new ArrayList<String>();
            userList.add(AppContents.getUserInfo().getUserId());
            return BLLet.Account.getUserInfo(userList);
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);

            // Skips all work if the fragment was detached while the request ran.
            if (getActivity() == null) {
                return;
            }

            if (result != null) {
                // Only a successful result with exactly one entry updates the shared user info.
                // Otherwise the cached values stay.
                if (result.succeed() && result.getInfo() != null && result.getInfo().size() == 1) {
                    BLGetUserInfoResult.UserInfo userInfo = result.getInfo().get(0);

                    AppContents.getUserInfo().setUserIconPath(userInfo.getIcon());
                    AppContents.getUserInfo().setUserNickName(userInfo.getNickname());
                    // Repaints nickname and avatar from the values just stored.
                    initView();
                }
            }
        }
    }

}
