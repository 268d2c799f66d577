package cn.com.fennetec.smartplus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.product.configView.CardViewLayout;
import cn.com.fennetec.smartplus.activity.product.configView.CardViewPageConfig;
import cn.com.fennetec.smartplus.activity.product.configView.CardViewPageTips;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;

/**
 * Configures a Wi-Fi product ("INTENT_OBJECT") for a room ("INTENT_ROOM") in three cards: the
 * product's tips, the Wi-Fi name and password, then the configuration itself. "INTENT_ACTION" 1
 * configures through the device's own hot spot (AP mode), anything else in common mode. A failed
 * configuration comes back from ConfigErrorActivity with the mode to try again.
 */
public class ConfigStepActivity extends TitleActivity {

    private static final int STEP_TIPS = 0;
    private static final int STEP_WIFI = 1;
    private static final int STEP_CONFIG = 2;

    public CardViewLayout mCardLayout;

    private CardViewPageTips mTipsPage;
    private CardViewPageConfig mConfigPage;
    private EditText mSsidView;
    private EditText mPasswordView;
    private Button mNextButton;

    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLRoomInfo mRoomInfo;
    private int mConfigType;
    private int mStep = STEP_TIPS;

    private final View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nextStep();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mConfigType = getIntent().getIntExtra("INTENT_ACTION", 0) == 1 ? CardViewPageConfig.CONFIG_AP : CardViewPageConfig.CONFIG_CO;

        setContentView(createContentView());
        setBackWhiteVisible();
        if (mProductinfo != null) {
            setTitle(getString(R.string.str_devices_configure_device, mProductinfo.getName()));
        }
        mTipsPage.onIn(this, mProductinfo);
    }

    private View createContentView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mCardLayout = new CardViewLayout(this);
        mCardLayout.setHorizontalScrollBarEnabled(false);
        mCardLayout.fixAutoScolllEditTextPosition();
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);

        mTipsPage = new CardViewPageTips(this);
        wrapper.addView(mTipsPage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout wifiPage = new LinearLayout(this);
        wifiPage.setOrientation(LinearLayout.VERTICAL);
        int padding = BLCommonUtils.dip2px(this, 16);
        wifiPage.setPadding(padding, padding, padding, padding);
        wifiPage.setBackgroundColor(getResources().getColor(R.color.white));
        mSsidView = new EditText(this);
        mSsidView.setSingleLine(true);
        mSsidView.setHint(R.string.str_config_wifi_ssid);
        mSsidView.setText(currentSsid());
        wifiPage.addView(mSsidView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mPasswordView = new EditText(this);
        mPasswordView.setSingleLine(true);
        mPasswordView.setHint(R.string.str_config_wifi_password);
        mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        wifiPage.addView(mPasswordView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrapper.addView(wifiPage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mConfigPage = new CardViewPageConfig(this);
        wrapper.addView(mConfigPage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mCardLayout.addView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(mCardLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mNextButton = new Button(this);
        mNextButton.setOnClickListener(mNextListener);
        layout.addView(mNextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /**
     * The name of the Wi-Fi the phone is on, without the quotes Android puts around it.
     */
    private String currentSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        if (wifiInfo == null || wifiInfo.getSSID() == null || wifiInfo.getSSID().contains("unknown ssid")) {
            return "";
        }
        String ssid = wifiInfo.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Sets the bottom button: its text (-1 hides it), its background colour resource and its click
     * action (null: go to the next card).
     */
    public void setNextContent(int strId, int colorId, View.OnClickListener listener) {
        if (strId == -1) {
            mNextButton.setVisibility(View.GONE);
        } else {
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setText(strId);
        }
        mNextButton.setBackgroundColor(getResources().getColor(colorId));
        mNextButton.setOnClickListener(listener != null ? listener : mNextListener);
    }

    private void toStep(int step) {
        mStep = step;
        mCardLayout.scrollView(step, false);
    }

    private void nextStep() {
        if (mStep == STEP_TIPS) {
            toStep(STEP_WIFI);
            setNextContent(R.string.str_common_next, R.color.bl_yellow_color, null);
        } else if (mStep == STEP_WIFI) {
            if (TextUtils.isEmpty(mSsidView.getText().toString().trim())) {
                BLCommonUtils.toastShow(this, R.string.str_config_wifi_ssid);
                return;
            }
            startConfig();
        }
    }

    private void startConfig() {
        toStep(STEP_CONFIG);
        mConfigPage.onIn(this, mProductinfo, mRoomInfo, mSsidView.getText().toString().trim(),
                mPasswordView.getText().toString(), mConfigType);
    }

    @Override
    protected void back() {
        if (mStep == STEP_CONFIG) {
            mConfigPage.onOut();
            toStep(STEP_WIFI);
            setNextContent(R.string.str_common_next, R.color.bl_yellow_color, null);
        } else if (mStep == STEP_WIFI) {
            toStep(STEP_TIPS);
            mTipsPage.onIn(this, mProductinfo);
        } else {
            super.back();
        }
    }

    /**
     * ConfigErrorActivity (request 1) returns the mode to try again with; without it the Wi-Fi card
     * is shown again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            mConfigPage.onOut();
            if (resultCode == RESULT_OK && data != null) {
                mConfigType = data.getIntExtra("INTENT_CONFIG_TYPE", mConfigType);
                startConfig();
            } else {
                toStep(STEP_WIFI);
                setNextContent(R.string.str_common_next, R.color.bl_yellow_color, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        mConfigPage.onOut();
        super.onDestroy();
    }
}
