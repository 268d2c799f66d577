/*
 * Implements gateway sub-device pairing by calling the BLLet controller directly, and every call
 * blocks the caller. queryNewSubDevList pages through newly found devices five at a time and
 * merges the pages into the first result. addSubDevToGetway first checks the gateway's current
 * sub-device count against a limit of 16. It then issues the add and polls for the outcome for up
 * to about 32 seconds.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;
import android.os.SystemClock;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevAddResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;
import cn.com.fennetec.smartplus.mvp.model.BLGetwayAddSubDevModule;

public class BLGetwayAddSubDevPresenter implements BLGetwayAddSubDevModule {

    private Context mContext;

    public BLGetwayAddSubDevPresenter(Context context) {
        this.mContext = context;
    }

    @Override
    public BLBaseResult intoAddSubDev(String gwdid,String pid) {
        return BLLet.Controller.subDevScanStart(gwdid, pid);
    }

    @Override
    public BLBaseResult exitAddSubDev(String gwdid) {
        return BLLet.Controller.subDevScanStop(gwdid);
    }

    @Override
    public BLSubDevListResult querySubDevList(String gwdid) {
        // Reads at most 16 entries starting at index 0.
        return BLLet.Controller.devSubDevListQuery(gwdid, 0, 16);
    }

    @Override
    public BLSubDevListResult queryNewSubDevList(String gwdid) {
        int querysize = 5;
        int startIndex = 0;
        BLSubDevListResult deviceListResult = BLLet.Controller.devSubDevNewListQuery(gwdid, null, startIndex, querysize);
        if (deviceListResult != null && deviceListResult.succeed() && deviceListResult.getData() != null && deviceListResult.getData().getList() != null) {
            int total = deviceListResult.getData().getTotal();
            if (total > querysize) {
                //单页查询不够全部查询
                int loopquery = total % querysize == 0 ? total / querysize - 1 : total / querysize;
                for (int j = 0; j < loopquery; j++) {
                    // Page j starts at 5 + 5j; failed pages are skipped without notice, so the
                    // merged list can be shorter than the total.
                    BLSubDevListResult pageResult = BLLet.Controller.devSubDevNewListQuery(gwdid, null, querysize + j * querysize, querysize);
                    if (pageResult != null && pageResult.succeed() && pageResult.getData() != null && pageResult.getData().getList() != null) {
                        deviceListResult.getData().getList().addAll(pageResult.getData().getList());
                    }
                }
            }
        }
        return deviceListResult;
    }

    @Override
    public BLBaseResult addSubDevToGetway(String gwDid, BLDNADevice device) {
        int maxSubDevNumber = 16;
        BLSubDevListResult subDevListResult = null;
        // Up to five attempts; a failed result is cleared so the check below sees null.
        for (int i = 0; i < 5; i++) {
            subDevListResult = BLLet.Controller.devSubDevListQuery(gwDid, 0, maxSubDevNumber);
            if (subDevListResult != null && subDevListResult.succeed() && subDevListResult.getData() != null)
                break;
            subDevListResult = null;
        }
        if (subDevListResult != null && subDevListResult.succeed() && subDevListResult.getData()  != null) {
            // At or above the limit, the list result itself is returned with its status set to
            // GETWAY_SUBDEV_OVERFLOW, and no add is sent.
            if (subDevListResult.getData().getTotal() >= maxSubDevNumber) {
                BLBaseResult blBaseResult = subDevListResult;
                blBaseResult.setStatus(GETWAY_SUBDEV_OVERFLOW);
                return blBaseResult;
            }
        }else{
            // Null when the list could not be read in five tries.
            return null;
        }
        BLBaseResult exeResult = BLLet.Controller.subDevAdd(gwDid,device);
        if (exeResult != null && exeResult.succeed()) {
            // Polls every 800 ms up to 40 times and returns the first successful result whose
            // download status is 0.
            for (int i = 0; i < 40; i++) {
                SystemClock.sleep(800);
                BLSubDevAddResult addResult = BLLet.Controller.devSubDevAddResultQuery(gwDid, device.getDid());
                if (addResult != null && addResult.succeed() && addResult.getDownload_status() == 0) {
                    return addResult;
                }
            }
            // Null when the add was accepted but never confirmed within the polling window.
            return null;
        }
        // The add's own result when it failed or was null.
        return exeResult;
    }
}
