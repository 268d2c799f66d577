/*
 * Shows the signed-in user's avatar and nickname, the current family's name, and a set of rows
 * that each open another screen or page. On creation it copies the current family from
 * HomePageActivity's static field, binds the views, fills them, wires the click handlers and
 * starts a background user-info request. When that request succeeds, its icon and nickname are
 * written into the shared AppContents user info and only the user part of the screen is repainted.
 * initView's Boolean argument picks what to repaint: family name, user part, or both.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.account.BLGetUserInfoResult;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.HomePageActivity;
import cn.com.fennetec.smartplus.activity.MyFamilyListActivity;
import cn.com.fennetec.smartplus.activity.WebActivity;
import cn.com.fennetec.smartplus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.fennetec.smartplus.activity.set.AboutUsActivity;
import cn.com.fennetec.smartplus.activity.set.AccountAndSecurityActivity;
import cn.com.fennetec.smartplus.activity.set.SystemSetActivity;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.common.app.BLAppStatsticUtils;
import cn.com.fennetec.smartplus.db.data.BLFamilyInfo;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class MeHomeFragment extends BaseFragment {
    /**
     * Family whose name is shown. It starts as HomePageActivity's static value and is replaced
     * whenever switchFamily is called.
     */
    private BLFamilyInfo blFamilyInfo;
    private HomePageActivity mHomePageActivity;
    private BLImageLoaderUtils mBlImageLoaderUtils;

    private RelativeLayout mUserLayout;
    // 用户头像信息
    private ImageView mUserIconView;
    private TextView mNickNameView;
    // 家庭
    private RelativeLayout mFamilyButton;

    private Button mImageButton;
    // 设置
    private Button mSettingButton;
    // 意见反馈
    private Button mFeedbackButton;
    private TextView mFamilyName;
    private Button mHelpButton;
    // 关于
    private Button mAboutButton;
    private View mHelpButtonLine;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: preData sets blFamilyInfo and the image loader that initView reads,
        // and findView binds the views that initView and setListener dereference. sufData comes
        // last, so the async result always finds the views bound.
        View view = inflater.inflate(R.layout.me_home_fragment, container, false);
        preData();
        findView(view);
        initView(false);
        setListener();
        sufData();
        return view;
    }

    private void preData() {
        blFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mHomePageActivity = ((HomePageActivity) getActivity());
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());
    }

    private void findView(View view) {
        mUserLayout = (RelativeLayout) view.findViewById(R.id.top_layout);
        mUserIconView = (ImageView) view.findViewById(R.id.user_icon);
        mNickNameView = (TextView) view.findViewById(R.id.nickname_view);
        mFamilyButton = (RelativeLayout) view.findViewById(R.id.btn_my_place);
        mImageButton = (Button) view.findViewById(R.id.btn_my_image);
        mSettingButton = (Button) view.findViewById(R.id.btn_setting);
        mFeedbackButton = (Button) view.findViewById(R.id.btn_feedback);
        mHelpButton = (Button) view.findViewById(R.id.btn_help);
        mAboutButton = (Button) view.findViewById(R.id.btn_about);
        mFamilyName = (TextView) view.findViewById(R.id.btn_my_place_str);
        mHelpButtonLine = view.findViewById(R.id.btn_help_line);
    }

    /**
     * The argument works in three ways: false repaints only the family name (creation,
     * switchFamily), true repaints only avatar and nickname (after a user-info fetch), and null
     * repaints both (onResume).
     */
    private void initView(Boolean isGetUser) {
        if(isGetUser==null || !isGetUser) {
            // blFamilyInfo is dereferenced unchecked, so it must be non-null before any call with
            // false or null.
            mFamilyName.setText(blFamilyInfo.getName());
        }

        if(isGetUser==null ||  isGetUser) {
            String iconPath = AppContents.getUserInfo().getUserIconPath();
            // With a null or empty icon path the image view keeps whatever it already shows, but
            // the nickname below is still set.
            if (!TextUtils.isEmpty(iconPath)) {
                mBlImageLoaderUtils.displayImage(iconPath, mUserIconView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                        ((ImageView) arg1).setImageBitmap(BLBitmapUtils.toImageCircle(arg2));
                    }
                });
            }
            mNickNameView.setText(AppContents.getUserInfo().getUserNickName());
        }
    }

    private void setListener() {
        // Each handler goes through OnSingleClickListener. Most record a statistics event name
        // before navigating, but the feedback and about rows record none.
        mUserLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_avator");
                toActivity(AccountAndSecurityActivity.class);
            }
        });

        mFamilyButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("family");
                toActivity(MyFamilyListActivity.class);
            }
        });

        mImageButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("image");
                toActivity(ImageLibMainActivity.class);
            }
        });

        mSettingButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_setting");
                toActivity(SystemSetActivity.class);
            }
        });

        mFeedbackButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Feedback only shows a short toast and opens nothing.
                Toast.makeText(getContext(), R.string.str_common_developing, Toast.LENGTH_SHORT).show();
            }
        });

        mHelpButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("l_help");

                Intent intent = new Intent();
                // WebActivity gets its title and URL through the INTENT_TITLE and INTENT_URL
                // extras, so the keys must match what it reads.
                intent.putExtra("INTENT_TITLE", getString(R.string.str_main_help));
                intent.putExtra("INTENT_URL", BLApiUrls.Family.APP_HELP_URL());
                intent.setClass(getActivity(),WebActivity.class);
                startActivity(intent);
            }
        });

        mAboutButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(AboutUsActivity.class);
            }
        });
    }

    /**
     * Starts the given activity by an explicit class intent with no extras, launched from this
     * fragment.
     */
    private <T> void toActivity(Class<T> clazz) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), clazz);
        startActivity(intent);
    }

    private void sufData() {
        new GetUserInfoTask().execute();
    }

    /**
     * Called by the host when the family changes. It stores the new family and repaints only the
     * family name, leaving the user part untouched.
     */
    public void switchFamily(BLFamilyInfo blFamilyInfo) {
        this.blFamilyInfo = blFamilyInfo;
        initView(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        //当返回此界面时， 可能昵称被修改，可能家庭被修改
        initView(null);
    }

    /**
     * Fetches the current user's profile off the main thread by sending a one-element list holding
     * only the stored user id.
     */
    private class GetUserInfoTask extends AsyncTask<Void, Void, BLGetUserInfoResult> {
        @Override
        protected BLGetUserInfoResult doInBackground(Void... params) {
            ArrayList<String> userList = new ArrayList<>();
            userList.add(AppContents.getUserInfo().getUserId());
            return BLLet.Account.getUserInfo(userList);
        }

        @Override
        protected void onPostExecute(BLGetUserInfoResult result) {
            super.onPostExecute(result);

            // The fragment may have been detached by the time the result arrives. Returning early
            // keeps the code from touching views or the activity that no longer exist.
            if (getActivity() == null) {
                return;
            }

            if (result != null) {
                // Only a successful result with exactly one entry is accepted, matching the single
                // id sent. Any other outcome leaves the cached icon and nickname as they were.
                if (result.succeed() && result.getInfo() != null && result.getInfo().size() == 1) {
                    BLGetUserInfoResult.UserInfo userInfo = result.getInfo().get(0);

                    AppContents.getUserInfo().setUserIconPath(userInfo.getIcon());
                    AppContents.getUserInfo().setUserNickName(userInfo.getNickname());
                    // Passing true repaints only avatar and nickname from the values just stored.
                    initView(true);
                }
            }
        }
    }
}
