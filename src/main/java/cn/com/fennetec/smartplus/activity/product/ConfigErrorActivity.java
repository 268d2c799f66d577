package cn.com.fennetec.smartplus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.TitleActivity;
import cn.com.fennetec.smartplus.activity.WebActivity;
import cn.com.fennetec.smartplus.activity.product.configView.CardViewPageConfig;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * Tells that no device was configured. Returns RESULT_OK with "INTENT_CONFIG_TYPE", the mode to
 * try again with (the same one, or AP mode after a common-mode failure); leaving returns
 * RESULT_CANCELED. The product's help page for failures opens when it has one.
 */
public class ConfigErrorActivity extends TitleActivity {

    private ProductInfoResult.ProductDninfo mProductinfo;
    private int mConfigType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mConfigType = getIntent().getIntExtra("INTENT_CONFIG_TYPE", CardViewPageConfig.CONFIG_CO);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = BLCommonUtils.dip2px(this, 16);
        layout.setPadding(padding, padding, padding, padding);

        TextView hintView = new TextView(this);
        hintView.setText(R.string.str_home_configuration_failed);
        layout.addView(hintView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button retryButton = new Button(this);
        retryButton.setText(R.string.str_config_retry);
        retryButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                retry(mConfigType);
            }
        });
        layout.addView(retryButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (mConfigType != CardViewPageConfig.CONFIG_AP) {
            Button apButton = new Button(this);
            apButton.setText(R.string.str_devices_config_mode_ap);
            apButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    retry(CardViewPageConfig.CONFIG_AP);
                }
            });
            layout.addView(apButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        if (mProductinfo != null && !TextUtils.isEmpty(mProductinfo.getCfgfailedurl())) {
            Button helpButton = new Button(this);
            helpButton.setText(R.string.str_config_help);
            helpButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_TITLE", mProductinfo.getName());
                    intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(mProductinfo.getCfgfailedurl()));
                    intent.setClass(ConfigErrorActivity.this, WebActivity.class);
                    startActivity(intent);
                }
            });
            layout.addView(helpButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        setContentView(layout);
        setTitle(R.string.str_home_configuration_failed);
        setBackWhiteVisible();
    }

    private void retry(int configType) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CONFIG_TYPE", configType);
        setResult(RESULT_OK, intent);
        finish();
    }
}
