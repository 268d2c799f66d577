/*
 * Lets the user pick one of several sub-devices found by SubDevConfigActivity and add it to the
 * gateway. The list arrives in INTENT_ARRAY, together with the gateway (INTENT_DEVICE) and the
 * product (INTENT_OBJECT). Each row's add button runs an AddSubDevTask for its device. The task
 * shows a progress dialog and calls addSubDevToGetway in the background. On success it opens
 * AddModuleCommActivity; on most failures it opens the product's failure page in WebActivity.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.product.AddModuleCommActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.presenter.BLGetwayAddSubDevPresenter;
import cn.com.fennetec.smartplus.view.BLProgressDialog;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class SubDevConfigListActivity extends TitleActivity {
    private ListView mSubDevListView;
    private BLGetwayAddSubDevPresenter mBLGetwayAddSubDevPresenter;
    private BLDeviceInfo mDeviceInfo;
    /**
     * Replaced in onCreate by the array from the intent. The adapter and the row clicks both read
     * this same list.
     */
    private ArrayList<BLDNADevice> mSubdevice = new ArrayList<BLDNADevice>();
    private ProductInfoResult.ProductDninfo mProductinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_dev_config_list_layout);

        setBackWhiteVisible();

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mProductinfo = (ProductInfoResult.ProductDninfo)getIntent().getSerializableExtra("INTENT_OBJECT");
        mSubdevice =(ArrayList<BLDNADevice> )getIntent().getSerializableExtra("INTENT_ARRAY");

        mBLGetwayAddSubDevPresenter = new BLGetwayAddSubDevPresenter(this);

        // The product extra must be present, since its name is used here without a null check.
        setTitle(mProductinfo.getName());

        findView();

        mSubDevListView.setAdapter(new SubDevAdapter(SubDevConfigListActivity.this,
                mSubdevice));

    }

    private void findView() {
        mSubDevListView = (ListView) findViewById(R.id.sub_dev_listview);
    }


    /**
     * Passes resource id 0 because getView always inflates its own row layout rather than using
     * ArrayAdapter's default.
     */
    private class SubDevAdapter extends ArrayAdapter<BLDNADevice> {

        public SubDevAdapter(Context context, List<BLDNADevice> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;

            // Rows are recycled. A view is inflated and its children cached in a ViewHolder only
            // the first time; later calls reuse the tag.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.sub_dev_scan_list_item_layout, null);

                viewHolder.devNameView = (TextView) convertView.findViewById(R.id.dev_name_view);

                viewHolder.addBtn = (TextView) convertView.findViewById(R.id.btn_add);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.devNameView.setText(mSubdevice.get(position).getName());

            // The listener is set on every call because a recycled row may have shown a different
            // position before.
            viewHolder.addBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    // Taps on different rows can start several tasks at once, each with its own
                    // dialog.
                    new AddSubDevTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mSubdevice.get(position));
                }
            });

            return convertView;
        }


        private class ViewHolder {
            TextView devNameView;
            TextView addBtn;
        }
    }


    private class AddSubDevTask extends AsyncTask<BLDNADevice, Void, BLBaseResult> {
        private BLProgressDialog progressDialog;
        /**
         * Kept from doInBackground so onPostExecute can pass the same device on.
         */
        private BLDNADevice mSubDevInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = BLProgressDialog.createDialog(SubDevConfigListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(BLDNADevice... params) {

            mSubDevInfo = params[0];

            BLBaseResult response = mBLGetwayAddSubDevPresenter.addSubDevToGetway(mDeviceInfo.getDid(), mSubDevInfo);

            return response;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);

            // Once the activity is finishing, nothing happens here, not even dismissing the
            // dialog.
            if (!isFinishing()) {

                progressDialog.dismiss();

                if (result == null) {
                    BLCommonUtils.toastShow(SubDevConfigListActivity.this, R.string.str_err_network);
                } else if (!result.succeed()) {
                    // 总控超出16个子设备情形的异常处理
                    if (result.getStatus() == -90001) {
                        BLCommonUtils.toastShow(SubDevConfigListActivity.this, R.string.str_add_16_sub_dev_hint);
                    } else {
                        // Any other failure opens the product's configuration-failed page,
                        // converted to a web view URL and titled with the product name.
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_TITLE", mProductinfo.getName());
                        intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(mProductinfo.getCfgfailedurl()));
                        intent.setClass(SubDevConfigListActivity.this, WebActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // On success, the added sub-device and this class's name go to
                    // AddModuleCommActivity, matching the single-device path in
                    // SubDevConfigActivity.
                    Intent intent = new Intent();
                    intent.setClass(SubDevConfigListActivity.this, AddModuleCommActivity.class);
                    intent.putExtra("INTENT_MODEL", mProductinfo);
                    intent.putExtra("INTENT_DEVICE", mSubDevInfo);
                    intent.putExtra("INTENT_NAME", SubDevConfigListActivity.class.getName());
                    startActivity(intent);
                }
            }
        }
    }
}
