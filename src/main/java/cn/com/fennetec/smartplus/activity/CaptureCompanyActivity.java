/*
 * Takes the text handed back by the scan base class through OnDealQR. When the text is not blank,
 * it is stored in the shared settings and the account screen takes over. onCreate only sets the
 * title and hint on the base screen.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.account.AccountMainActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.app.AppContents;
import cn.com.fennetec.smartplus.scans.activity.CaptureBaseAcytivity;

/**
 * First start: the company code is scanned or typed and kept in the settings (the company name
 * is read by other screens, and the flag makes LoadingActivity skip this page from now on), then
 * the account page opens. An empty code is refused and the screen stays.
 */
public class CaptureCompanyActivity extends CaptureBaseAcytivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_company_title);
        setHintText(getString(R.string.str_company_hint));
    }

    @Override
    public void OnDealQR(String result) {
        // Both checks are needed: the first refuses null or "", and the second refuses a code made
        // only of spaces, such as "  ". Each of these shows a toast and leaves the screen open.
        if (TextUtils.isEmpty(result) || TextUtils.isEmpty(result.trim())) {
            BLCommonUtils.toastShow(this, R.string.str_company_code_empty);
            return;
        }
        // The trimmed value is what gets stored, so " AB1 " is saved as "AB1".
        AppContents.getSettingInfo().setShowCompany(result.trim());
        AppContents.getSettingInfo().setShowCompanyPage(true);

        Intent intent = new Intent();
        intent.setClass(this, AccountMainActivity.class);
        startActivity(intent);
        finish();
    }
}
