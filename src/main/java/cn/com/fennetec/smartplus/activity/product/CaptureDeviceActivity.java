/*
 * Lets the user add a product by scanning its QR code or by typing the code into a dialog, and
 * both routes end in OnDealQR. A non-empty code is looked up on a background executor while a
 * progress dialog shows. On success, ConfigHelper receives the product info, the room held by the
 * base class and the still-open dialog, and continues configuration from there. A separate button
 * skips scanning and opens the product category list instead.
 */
package cn.com.fennetec.smartplus.activity.product;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.product.service.ConfigHelper;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.presenter.ProductAddPresenter;
import cn.com.fennetec.smartplus.scans.activity.CaptureBaseAcytivity;
import cn.com.fennetec.smartplus.view.BLAlert;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

/**
 * 扫描添加产品二维码以及手动输入界面
 */
public final class CaptureDeviceActivity extends CaptureBaseAcytivity {

    private RelativeLayout mAddDeviceBtn;
    /**
     * Created on the first manual-input tap and reused; later taps only show it again.
     */
    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_capture_device);
        setBackWhiteVisible();
        initView();
        initListener();
    }

    private void initView() {
        setTitle(R.string.str_devices_add);
        mAddDeviceBtn = (RelativeLayout) findViewById(R.id.add_device);
        setHintText(this.getString(R.string.str_devices_add_scan_barcode));
    }

    private void initListener() {

        setRightButtonOnClickListener(R.string.manual_input_txt, this.getResources().getColor(R.color.bl_white), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mAlertDialog == null) {
                    mAlertDialog = BLAlert.showEditDilog(CaptureDeviceActivity.this, getString(R.string.str_devices_add_scan_result_warn), null, null, getString(R.string.str_devices_add_scan_result_warn_str), getString(R.string.str_common_ok), getString(R.string.str_cancel), new BLAlert.BLEditDialogOnClickListener() {
                        @Override
                        public void onClink(String value) {
                            // Typed codes follow the same lookup path as scanned ones.
                            OnDealQR(value);
                        }

                        @Override
                        public void onClinkCacel(String value) {
                        }
                    });

                    // -1 and -2 are the positive and negative button ids of an AlertDialog; their
                    // colours are set once, when the dialog is created.
                    mAlertDialog.getButton(-1).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
                    mAlertDialog.getButton(-2).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));

                } else {
                    mAlertDialog.show();
                }
            }
        });

        // 添加其它类设备
        mAddDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Passes a category id and the current room to the category list; finish removes
                // the scanner from the back stack.
                intent.putExtra("INTENT_ID", "00000001");
                intent.setClass(CaptureDeviceActivity.this, ProductCategoryListActivity.class);
                intent.putExtra("INTENT_ROOM", mBlRoomInfo);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 处理扫描结果
     */
    @Override
    public void OnDealQR(String result) {
        // Null or empty results are ignored and no lookup starts.
        if (!TextUtils.isEmpty(result)) {
            // Runs on the application's shared executor rather than on AsyncTask's default one.
            new QueryQrInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, result);
        }
    }

    class QueryQrInfoTask extends AsyncTask<String, Void, ProductInfoResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(CaptureDeviceActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected ProductInfoResult doInBackground(String... params) {
            return ProductAddPresenter.getInstance(mApplication).queryQrProducInfo(params[0]);
        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            super.onPostExecute(result);
            // A null result or a non-zero status is reported as a network failure; each failure
            // branch dismisses the progress dialog itself.
            if (result == null || result.getStatus() != 0) {
                blProgressDialog.dismiss();
                Toast.makeText(CaptureDeviceActivity.this, getResources().getString(R.string.str_common_net_disconnect), Toast.LENGTH_SHORT).show();
            } else {
                if (result.getProductinfo() == null) {
                    blProgressDialog.dismiss();
                    Toast.makeText(CaptureDeviceActivity.this, getResources().getString(R.string.str_common_info_disconnect), Toast.LENGTH_SHORT).show();
                } else {
                    // On success the progress dialog is not dismissed here but handed to
                    // ConfigHelper together with the product and room.
                    ConfigHelper.getInstance(CaptureDeviceActivity.this).toConfigActivity(result.getProductinfo(), mBlRoomInfo, blProgressDialog);
                }
            }
        }
    }

}
