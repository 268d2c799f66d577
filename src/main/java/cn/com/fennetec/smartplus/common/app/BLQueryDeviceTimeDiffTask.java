/*
 * Background task that asks BLDevServerTimerPresenter for one device's time difference by its did
 * and stores the value on the passed device object; the caller must read it back from that object.
 */
package cn.com.fennetec.smartplus.common.app;

import android.os.AsyncTask;

import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.mvp.presenter.BLDevServerTimerPresenter;

public class BLQueryDeviceTimeDiffTask extends AsyncTask<BLDeviceInfo, Void, Void> {

    @Override
    protected Void doInBackground(BLDeviceInfo... params) {
        // Null, empty or null-first input does nothing; only the first device is handled.
        if (params != null && params.length > 0 && params[0] != null) {
            // 查询设备时差
            BLDeviceInfo deviceInfo = params[0];
            long timeDiff = BLDevServerTimerPresenter.getDevTimeDiff(deviceInfo.getDid());
            deviceInfo.setTimeDiff(timeDiff);
        }
        return null;
    }
}
