/*
 * Offers three panel templates, each opening RMRoomChooseActivity with its own type number, a
 * localized display name and the room extra passed on from the intent that started this screen.
 */
package cn.com.fennetec.smartplus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

public class RmCustomTemplateListActivity extends TitleActivity {

    private Button mLightBtn;
    private Button mCurtainBtn;
    private Button mCommonBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_custom_temp_list_layout);
        setTitle(R.string.str_devices_self_defined_panel);
        setBackWhiteVisible();
        findView();
        setListener();
    }

    private void findView() {
        mLightBtn = (Button) findViewById(R.id.btn_light);
        mCurtainBtn = (Button) findViewById(R.id.btn_curtain);
        mCommonBtn = (Button) findViewById(R.id.btn_common);
    }

    private void setListener() {
        mLightBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The three buttons differ only in the type number and name they pass to
                // toActivity.
                toActivity(19, getString(R.string.str_devices_lamp));
            }
        });

        mCurtainBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(18, getString(R.string.str_devices_curtain));
            }
        });

        mCommonBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(20, getString(R.string.str_devices_universal_panel));
            }
        });
    }

    /**
     * Builds an explicit intent; the room extra is copied unchanged from this activity's own
     * intent, and nothing is returned here because startActivity is used.
     */
    private void toActivity(int type, String name) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_TYPE", type);
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
        intent.setClass(this, RMRoomChooseActivity.class);
        startActivity(intent);
    }
}
