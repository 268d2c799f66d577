/*
 * Builds the scrolling policy text and the agree and decline buttons in code. Agreeing stores the
 * consent with the current version code, then picks the next screen from the saved state in a
 * fixed order. First comes the company page if it is not done yet, then the account page when no
 * user is signed in, and otherwise LoadingActivity. Declining calls back().
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * Shows the privacy policy on first start and after an update. Consent is recorded with the
 * installed version code, so LoadingActivity skips this screen until the next version; then the
 * screen that LoadingActivity would open comes next. Declining closes the app.
 */
public class PrivacyActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(createContentView());
        setTitle(R.string.str_privacy_title);
    }

    private View createContentView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; on a screen with density 3 that is 48 px.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        ScrollView scrollView = new ScrollView(this);
        TextView contentView = new TextView(this);
        contentView.setText(R.string.str_privacy_content);
        scrollView.addView(contentView);
        // Height 0 with weight 1 gives the text all the space left after both buttons, so the
        // buttons stay visible however long the policy is.
        layout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Button agreeButton = new Button(this);
        agreeButton.setText(R.string.str_privacy_agree);
        agreeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                agree();
            }
        });
        layout.addView(agreeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button disagreeButton = new Button(this);
        disagreeButton.setText(R.string.str_privacy_disagree);
        disagreeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                back();
            }
        });
        layout.addView(disagreeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * If the package lookup fails, 0 is recorded as the version.
     */
    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void agree() {
        // Saved before the next screen starts, because LoadingActivity, reached on the last
        // branch, reads it.
        AppContents.getSettingInfo().setPrivacyenable(false, getVersionCode());

        Intent intent = new Intent();
        // The company step is checked before sign-in, so a fresh install goes to the company page,
        // then to the account page.
        if (!AppContents.getSettingInfo().isShowCompanyPage()) {
            intent.setClass(this, CaptureCompanyActivity.class);
        } else if (TextUtils.isEmpty(AppContents.getUserInfo().getUserId())) {
            intent.setClass(this, AccountMainActivity.class);
        } else {
            // A signed-in user goes through the start screen again, which opens the gesture
            // lock or the home page.
            intent.setClass(this, LoadingActivity.class);
        }
        startActivity(intent);
        // Finishing keeps the policy screen out of the back stack.
        finish();
    }
}
