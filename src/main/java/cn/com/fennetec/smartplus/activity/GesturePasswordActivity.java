/*
 * Settings screen that switches the gesture-password lock on and off. initView runs on every
 * onResume and reads the stored gesture password: when it is empty, the switch shows off and the
 * modify row is hidden. Tapping the switch opens GesturePasswordSetActivity. If a password is
 * stored, it is opened in verify mode with request code 5, and a RESULT_OK reply clears the
 * password, which turns the lock off. The modify row opens the same activity in change mode.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class GesturePasswordActivity extends TitleActivity {

	private ImageView mGestureEableBox;

	private LinearLayout mModifyGestureLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_password_layout);
		setTitle(R.string.str_main_settings);
		setBackWhiteVisible();
		findView();
		setListener();
	}

	private void setListener() {
		mGestureEableBox.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(GesturePasswordActivity.this, GesturePasswordSetActivity.class);
				// With no stored password no extras are sent, so the set activity falls back to
				// its new-password default.
				if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
					intent.putExtra("INTENT_CODE", true);
					intent.putExtra("INTENT_TYPE", false);
				}

				startActivityForResult(intent, 5);
			}
		});

		mModifyGestureLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_TYPE", false);
				intent.setClass(GesturePasswordActivity.this, GesturePasswordSetActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The set activity only returns RESULT_OK after the current pattern matched in verify
		// mode, so this is the one place the lock is disabled.
		if (requestCode == 5 && resultCode == RESULT_OK) {

			AppContents.getSettingInfo().setGesturePassword(null);
			initView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here makes the switch reflect a password that was just set or changed in the
		// set activity.
		initView();
	}

	private void findView() {
		mGestureEableBox = (ImageView) findViewById(R.id.gesture_enable_box);
		mModifyGestureLayout = (LinearLayout) findViewById(R.id.modify_gesture_password);
	}

	private void initView() {
		if (TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
			mGestureEableBox.setBackgroundResource(R.drawable.switch_off);
			mModifyGestureLayout.setVisibility(View.GONE);
		} else {
			mGestureEableBox.setBackgroundResource(R.drawable.switch_on);
			mModifyGestureLayout.setVisibility(View.VISIBLE);
		}
	}

}
