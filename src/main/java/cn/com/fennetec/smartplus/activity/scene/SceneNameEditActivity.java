/*
 * Edits a scene name. The field starts with the INTENT_NAME extra. Save returns the
 * trimmed-by-view text as INTENT_NAME with RESULT_OK and goes back. Empty text shows a toast and
 * keeps the screen open, so the caller never receives an empty name.
 */
package cn.com.fennetec.smartplus.activity.scene;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.view.InputTextView;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * 场景名字编辑
 */

public class SceneNameEditActivity extends TitleActivity {

    private InputTextView mNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the nickname-edit layout; only its nick_name_text field is used here.
        setContentView(R.layout.account_userinfo_edit_nick_layout);
        setTitle(R.string.str_home_scene_name);
        setBackWhiteVisible();
        findView();
        setListener();

        mNameView.setText(getIntent().getStringExtra("INTENT_NAME"));
    }

    private void findView() {
        mNameView = (InputTextView) findViewById(R.id.nick_name_text);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The result is set before back(), so the caller gets it when this screen closes.
                String nameStr = mNameView.getTextString();
                if (TextUtils.isEmpty(nameStr)) {
                    BLCommonUtils.toastShow(SceneNameEditActivity.this, R.string.str_settings_enter_place_name);
                } else {

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_NAME",nameStr);
                    setResult(RESULT_OK,intent);

                    back();
                }
            }
        });
    }
}
