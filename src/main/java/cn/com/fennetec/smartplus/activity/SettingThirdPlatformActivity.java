/*
 * Shows a third-party platform settings screen with a content block, a button and a confirmation
 * panel (mPlug) offering quit and cancel. The content block is visible only when mHaikangFlag is
 * true. The button shows the panel and cancel hides it. Quit, when the flag is true, hides both,
 * shows a toast and finishes the activity.
 */
package cn.com.fennetec.smartplus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fennetec.smartplus.R;

/**
 * 说明:设置－第三方平台
 */
public class SettingThirdPlatformActivity extends TitleActivity {
	// UI控件
	private LinearLayout mHaikangContent;
	/**
	 * Controls both the content block's visibility and whether quit does anything; it is false
	 * unless assigned.
	 */
	private boolean mHaikangFlag;
	private Button mHaikangBtn;
	private LinearLayout mPlug;
	private TextView mQuit;
	private TextView mCancle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks up its views.
		super.setContentView(R.layout.third_platform_activity);
		prepareData();
		initViews();
		setListener();
	}

	private void prepareData() {
	}

	private void initViews() {
		setTitle(R.string.str_settings_third_platform);
		setBackWhitVisible(R.string.str_main_settings);
		mHaikangContent = (LinearLayout) findViewById(R.id.third_platform_haikang_content);
		mHaikangBtn = (Button) findViewById(R.id.third_platform_haikang_btn);
		mPlug = (LinearLayout) findViewById(R.id.third_platform_plug);
		mQuit = (TextView) findViewById(R.id.third_platform_plug_quit);
		mCancle = (TextView) findViewById(R.id.third_platform_plug_cancle);
		// The flag is read once here; changing it later would not update the visibility.
		if (mHaikangFlag)
			mHaikangContent.setVisibility(View.VISIBLE);
		else
			mHaikangContent.setVisibility(View.GONE);
		// The confirmation panel stays hidden until the button is pressed.
		mPlug.setVisibility(View.GONE);
	}

	private void setListener() {
		mHaikangBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPlug.setVisibility(View.VISIBLE);
			}
		});
		mQuit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//退出第三方账号登录
				if (mHaikangFlag){
					mHaikangContent.setVisibility(View.GONE);
					mPlug.setVisibility(View.GONE);
					Toast.makeText(SettingThirdPlatformActivity.this, "已经退出第三方帐号的登录", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		mCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only hides the panel and changes no state.
				mPlug.setVisibility(View.GONE);
			}
		});
	}
}
