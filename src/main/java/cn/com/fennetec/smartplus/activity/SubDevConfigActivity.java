/*
 * Pairs a new sub-device with an existing gateway device. The button starts a dot animation on a
 * Timer and an AddSubDevTask. The task puts the gateway into add mode for the product's pid, polls
 * for newly seen sub-devices for up to a minute, and adds the device directly when exactly one
 * matches. onPostExecute then stops the animation and does one of three things: reports an error,
 * opens SubDevConfigListActivity so the user can pick among several devices, or opens
 * AddModuleCommActivity for the single added device. The gateway (INTENT_DEVICE) and the product
 * (INTENT_OBJECT) are read from the intent in onCreate and used throughout.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.fennetec.smartplus.EControlApplication;
import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.activity.product.AddModuleCommActivity;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLImageLoaderUtils;
import cn.com.fennetec.smartplus.common.app.BLNetworkErrorMsgUtils;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.ProductInfoResult;
import cn.com.fennetec.smartplus.mvp.model.BLGetwayAddSubDevModule;
import cn.com.fennetec.smartplus.mvp.presenter.BLGetwayAddSubDevPresenter;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SubDevConfigActivity extends TitleActivity {
    private Button mConfigBtn;
    private ImageView mDevIconView;
    /**
     * Declared as the module type but built as BLGetwayAddSubDevPresenter. Here only
     * intoAddSubDev, queryNewSubDevList and addSubDevToGetway are called on it.
     */
    private BLGetwayAddSubDevModule mBLGetwayAddSubDevPresenter;
    private BLDeviceInfo mDeviceInfo;
    /**
     * Non-null only while the dot animation runs. The start and cancel methods check it for null,
     * so two timers are never started and a timer is never cancelled twice.
     */
    private Timer mRefrehConfigTextTimer;
    /**
     * Dot phase 0–2 for the button label, advanced every 500 ms.
     */
    private int mCount;
    /**
     * Set in onPreExecute and cleared in onPostExecute, so a second tap during pairing starts no
     * second task.
     */
    private boolean mInAddDev = false;
    private ProductInfoResult.ProductDninfo mProductinfo;

    /**
     * Polling budget in milliseconds. With a 2000 ms sleep before each query, this allows about 30
     * queries.
     */
    private final int QUERY_TIME = 60000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_dev_config_layout);

        setBackWhiteVisible();

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mProductinfo = (ProductInfoResult.ProductDninfo)getIntent().getSerializableExtra("INTENT_OBJECT");

        mBLGetwayAddSubDevPresenter = new BLGetwayAddSubDevPresenter(this);

        // The product extra must be present, since its name is read here without a null check.
        setTitle(mProductinfo.getName());

        findView();
        setListener();
        initView();
    }

    private void findView() {
        mDevIconView = (ImageView) findViewById(R.id.dev_icon_view);
        mConfigBtn = (Button) findViewById(R.id.btn_submit);

    }

    private void setListener() {

        mConfigBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // The timer and the task start together. The timer is stopped from onPostExecute
                // or onDestroy.
                if (!mInAddDev) {
                    startScanNewDeviceTimer();
                    new AddSubDevTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });

    }

    private void initView() {
        // The picture loads only when the product supplies a config picture; otherwise the
        // layout's own image stays.
        if (mProductinfo.getConfigpic() != null) {
            BLImageLoaderUtils.getInstence(this).displayImage(
                    BLCommonUtils.dnaKitIconUrl(mProductinfo.getConfigpic()), mDevIconView, null);
        }
    }

    private void refreshConfigBtnView() {
        // Resets the label and then appends a padded suffix. The padding keeps the label the same
        // length in every phase; for example, mCount 1 gives two dots plus a space.
        mConfigBtn.setText(R.string.str_devices_configuring);

        switch (mCount) {
        case 0:
            mConfigBtn.append(".  ");
            break;
        case 1:
            mConfigBtn.append(".. ");
            break;
        case 2:
            mConfigBtn.append("...");
            break;
        default:
            break;
        }
    }

    private void startScanNewDeviceTimer() {
        if (mRefrehConfigTextTimer == null) {
            mRefrehConfigTextTimer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Runs on the UI thread because it touches the button. The first tick
                            // moves 0 to 1, so the cycle shown is two dots, three dots, then one
                            // dot.
                            mCount++;
                            mCount = mCount % 3;

                            refreshConfigBtnView();
                        }
                    });
                }
            };
            // The first tick runs at once, then every 500 ms.
            mRefrehConfigTextTimer.schedule(task, 0, 500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the timer so it no longer posts label updates after the activity is destroyed.
        cancelScanNewDeviceTimer();
    }

    private void cancelScanNewDeviceTimer() {
        if (mRefrehConfigTextTimer != null) {
            // A cancelled Timer can't be rescheduled, so the field is cleared and a later start
            // builds a new one.
            mRefrehConfigTextTimer.cancel();
            mRefrehConfigTextTimer = null;
        }
    }

    @Override
    protected void back() {
        // Asks the gateway to stop scanning for sub-devices on a separate thread, keeping the SDK
        // call off the UI thread. Leaving the screen does not wait for that call.
        if (mDeviceInfo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BLLet.Controller.subDevScanStop(mDeviceInfo.getDid());
                }
            }).start();
        }
        super.back();
    }


    private class AddSubDevTask extends AsyncTask<Void, Void, BLBaseResult> {
        /**
         * Collects matching sub-devices from the polls. onPostExecute reads it again to choose the
         * next screen.
         */
        private ArrayList<BLDNADevice> subDevList = new ArrayList<BLDNADevice>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mConfigBtn.setText(R.string.str_devices_configuring);
            mInAddDev = true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            // Puts the gateway into add mode, passing the product's pid, or null when no product
            // was given. If this fails, its result is returned unchanged and the polling is
            // skipped.
            BLBaseResult response = mBLGetwayAddSubDevPresenter.intoAddSubDev(mDeviceInfo.getDid(), mProductinfo!=null?mProductinfo.getPid():null);

            if (response.succeed()) {

                subDevList.clear();

                long startQueryTime = System.currentTimeMillis();
                BLSubDevListResult devListResult = null;

                // Polls until the activity finishes, at least one matching device is found, or
                // QUERY_TIME has passed. The sleep comes first, so the gateway gets time before
                // the first query.
                while (!isFinishing() && subDevList.isEmpty() && (System.currentTimeMillis() - startQueryTime < QUERY_TIME)) {
                    SystemClock.sleep(2000);
                    if(mDeviceInfo != null){
                        devListResult = mBLGetwayAddSubDevPresenter.queryNewSubDevList(mDeviceInfo.getDid());

                        if (devListResult != null && devListResult.succeed() && devListResult.getData() != null && devListResult.getData().getList() != null) {
                            //当前添加的子设备pid没有匹配中，则暂时不加到subDevList中
                            if(mProductinfo != null){
                                for(BLDNADevice subDev:devListResult.getData().getList()){
                                    // Only devices whose pid equals the product's are kept.
                                    // Without a product, every reported device is accepted.
                                    if(subDev.getPid().equals(mProductinfo.getPid())){
                                        subDevList.add(subDev);
                                    }
                                }
                            } else {
                                subDevList.addAll(devListResult.getData().getList());
                            }
                        }
                    }
                }

                // Nothing matched, so scanning is stopped here. When devices were found, the scan
                // is left running for the add step or the next screen.
                if (subDevList.isEmpty()) {
                    BLLet.Controller.subDevScanStop(mDeviceInfo.getDid());
                }

                // With exactly one device, it is added straight away and the add result drives
                // onPostExecute. With zero or several, the last poll result is returned, and
                // onPostExecute tells the two cases apart by the size of subDevList.
                if (!subDevList.isEmpty() && subDevList.size() == 1) {
                    response = mBLGetwayAddSubDevPresenter.addSubDevToGetway(mDeviceInfo.getDid(),
                            subDevList.get(0));
                } else {
                    // devListResult is null if no poll ran or the last poll returned null.
                    // onPostExecute reports that as a network error.
                    response = devListResult;
                }

            }
            return response;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // Cleared before the finishing check, so the flag is reset even when no UI is updated.
            mInAddDev = false;

            cancelScanNewDeviceTimer();

            // A finishing activity gets no label reset, toast or new screen.
            if (!isFinishing()) {

                mConfigBtn.setText(R.string.str_start_devices_pairing);

                if (result == null) {

                    BLCommonUtils.toastShow(SubDevConfigActivity.this, R.string.str_err_network);
                } else if (!result.succeed()) {
                    // 总控超出16个子设备情形的异常处理
                    if (result.getStatus() == -90001) {
                        BLCommonUtils.toastShow(SubDevConfigActivity.this, R.string.str_add_16_sub_dev_hint);
                    } else {
                        BLCommonUtils.toastShow(SubDevConfigActivity.this,
                                BLNetworkErrorMsgUtils.codeMessage(SubDevConfigActivity.this, result.getStatus()));
                    }
                } else if (!subDevList.isEmpty()) {
                    // Several matches: the whole list goes to SubDevConfigListActivity, which adds
                    // the one the user picks. The gateway and product are passed under the same
                    // keys this activity reads.
                    if (subDevList.size() > 1) {
                        Intent intent = new Intent();
                        intent.setClass(SubDevConfigActivity.this, SubDevConfigListActivity.class);
                        intent.putExtra("INTENT_OBJECT", mProductinfo);
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_ARRAY", subDevList);
                        startActivity(intent);
                    } else {
                        // One match, which has already been added to the gateway.
                        // AddModuleCommActivity receives that sub-device and this class's name.
                        Intent intent = new Intent();
                        intent.setClass(SubDevConfigActivity.this, AddModuleCommActivity.class);
                        intent.putExtra("INTENT_MODEL", mProductinfo);
                        intent.putExtra("INTENT_DEVICE", subDevList.get(0));
                        intent.putExtra("INTENT_NAME", SubDevConfigActivity.class.getName());
                        startActivity(intent);
                    }
                } else {
                    // The add mode and polls succeeded, but nothing matched within QUERY_TIME.
                    BLCommonUtils.toastShow(SubDevConfigActivity.this, R.string.str_devices_no_device);
                }
            }
        }
    }
}
