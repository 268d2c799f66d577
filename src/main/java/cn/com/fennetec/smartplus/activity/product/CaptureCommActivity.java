/*
 * Scans a QR code and returns the decoded text to the caller with RESULT_OK, under both the
 * "INTENT_CODE" and "INTENT_URL" extras, then closes. The caller can set the title and hint
 * through the "INTENT_NAME" and "INTENT_HINT" extras, and defaults are used when they are absent.
 */
package cn.com.fennetec.smartplus.activity.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.scans.activity.CaptureBaseAcytivity;

/**
 * 扫描二维码界面
 */
public final class CaptureCommActivity extends CaptureBaseAcytivity {

    private int titleStrID;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_capture_common);
        setBackWhiteVisible();
        initData();
        initView();
    }

    private void initData() {
        titleStrID = getIntent().getIntExtra("INTENT_NAME", 0);
        // 0 is the getIntExtra default, so a missing extra falls back to the standard title.
        if (titleStrID == 0) {
            titleStrID = R.string.str_place_add;
        }
    }

    private void initView() {
        setTitle(titleStrID);
        String hintStr = getIntent().getStringExtra("INTENT_HINT");
        if (hintStr == null) {
            hintStr = this.getString(R.string.str_devices_add_scan_barcode);
        }
        setHintText(hintStr);
    }

    /**
     * 处理扫描结果
     */
    @Override
    public void OnDealQR(String result) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CODE", result);
        intent.putExtra("INTENT_URL", result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
