/*
 * Drawing screen used to set, change or verify a gesture pattern. An INTENT_TYPE of false selects
 * change mode; it defaults to true, which sets a new pattern. INTENT_CODE true, together with
 * change mode, means only verify the current pattern and return RESULT_OK. Each completed drawing
 * is hashed with SHA1 and routed to changePassword or setNewPassword. Change mode first compares
 * the drawing with the stored hash. A new pattern must then be drawn twice, identically, before it
 * is saved to the settings.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLEncryptUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLDialogOnClickListener;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.NinePointLineView;
import cn.com.fennetec.smartplus.view.NinePointView;

public class GesturePasswordSetActivity extends TitleActivity {

	/**
	 * true sets a fresh pattern; false first requires the current pattern to be drawn.
	 */
	private boolean mSetNewPassword = true;

	private NinePointView mShowNineView;

	private NinePointLineView mGerstureView;

	private TextView mDrawHintView;

	/**
	 * When true (with mSetNewPassword false), a correct current pattern ends the screen with
	 * RESULT_OK instead of moving on to a new pattern.
	 */
	private boolean mVersifyGesturePassword = false;

	/**
	 * mFirstPassword holds the hash of the first of two new drawings. mOldPassword becomes
	 * non-null once the current pattern has been confirmed in change mode.
	 */
	private String mFirstPassword;
	private String mOldPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesture_password_set_layout);
		setTitleBackgroundColor(Color.TRANSPARENT);
		mSetNewPassword = getIntent().getBooleanExtra("INTENT_TYPE", true);
		mVersifyGesturePassword = getIntent().getBooleanExtra("INTENT_CODE", false);
		findView();
		setListener();
		initView();
		setSwipeBackEnable(false);
	}

	private void findView() {
		mDrawHintView = (TextView) findViewById(R.id.draw_password_hint);
		mShowNineView = (NinePointView) findViewById(R.id.small_nine_view);
		mGerstureView = (NinePointLineView) findViewById(R.id.password_lock);
	}

	private void setListener() {
		mGerstureView.setOnEndDrawListener(new NinePointLineView.OnEndDrawListener() {

			@Override
			public void drawEnd(String passWord) {
				// Null or empty drawings are ignored entirely.
				if (passWord != null && !passWord.equals("")) {
					mShowNineView.setNineValue(passWord);
					// Only the SHA1 hash is compared or stored, never the raw pattern string.
					String sha1Password = BLEncryptUtils.SHA1(passWord);
					if (mSetNewPassword)
						setNewPassword(sha1Password);
					else
						changePassword(sha1Password);
				}
			}
		});
	}

	private void changePassword(String passWord) {
		// Until the current pattern matches, every drawing is compared against the stored hash.
		// After that, drawings go through setNewPassword.
		if (mOldPassword == null) {
			if (passWord.equals(AppContents.getSettingInfo().getGesturePassword())) {
				if (mVersifyGesturePassword) {
					// Verify-only mode ends here without touching the stored password; the calling
					// screen decides what to do with the result.
					setResult(RESULT_OK, null);
					back();
				} else {
					mOldPassword = passWord;
					mDrawHintView.setText(R.string.str_settings_enter_new_gesture_password);
				}
			} else {
				// A wrong pattern only shows an alert and leaves the state unchanged, so the user
				// simply draws again.
				BLAlert.showDilog(this, null, getString(R.string.str_settings_enter_err_original_gesture_password),
						getString(R.string.str_common_sure), null, null);
			}
		} else {
			setNewPassword(passWord);
		}
	}

	private void setNewPassword(String passWord) {
		// The first drawing is remembered and the second must equal it. For example, drawing A
		// then A saves A; drawing A then B shows an error and resets to the first step.
		if (mFirstPassword == null) {
			mFirstPassword = passWord;
			mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern_again);
		} else {
			if (mFirstPassword.equals(passWord)) {
				// The hash is saved before the toast appears, and back() runs only after the toast
				// dialog is dismissed.
				AppContents.getSettingInfo().setGesturePassword(passWord);
				BLProgressDialog blProgressDialog = BLProgressDialog.createDialog(this, null);
				if (mSetNewPassword)
					blProgressDialog.toastShow(getString(R.string.str_settings_set_gesture_successfully), R.drawable.icon_ok);
				else
					blProgressDialog.toastShow(getString(R.string.str_settings_modify_gesture_password_successfully),
							R.drawable.icon_ok);
				blProgressDialog.show();

				blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						back();
					}
				});

			} else {
				BLAlert.showDilog(this, null, getString(R.string.str_settings_err_password_verify),
						getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

							@Override
							public void onPositiveClick() {
								super.onPositiveClick();
								// Clearing the first drawing makes the next drawing start the
								// two-step entry over.
								mFirstPassword = null;
								mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern);
								mShowNineView.clearView();
							}
						});
			}
		}

	}

	private void initView() {
		setBackVisible(0, 0, R.drawable.btn_back_black);
		if (mSetNewPassword) {
			setTitle(R.string.str_settings_set_gesture, getResources().getColor(R.color.bl_black_color));
			mDrawHintView.setText(R.string.str_settings_set_unlocking_pattern);
		} else {
			if (mVersifyGesturePassword)
				setTitle(R.string.str_settings_gesture_cancel, getResources().getColor(R.color.bl_black_color));
			else
				setTitle(R.string.str_settings_modify_gesture_password, getResources().getColor(R.color.bl_black_color));
			mDrawHintView.setText(R.string.str_settings_enter_original_gesture_password);
		}
	}

}
