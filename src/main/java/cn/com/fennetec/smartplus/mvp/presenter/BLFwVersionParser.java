/*
 * Compares a device's firmware with the cloud releases. queryFwVersion asks the BroadLink SDK for
 * the installed version, and queryCloudFwVersion fetches the release list and parses it with
 * fastjson. queryCloudNewFwVersion joins the two by turning both sides into integers and keeping
 * the highest release above the installed one.
 */
package cn.com.fennetec.smartplus.mvp.presenter;

import android.content.Context;

import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.BLHttpGetAccessor;
import cn.com.fennetec.smartplus.http.data.BLApiUrls;
import cn.com.fennetec.smartplus.http.data.FwVersionInfo;
import cn.com.fennetec.smartplus.mvp.model.BLFwVersionModule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Firmware versions: the device's own from the SDK, the released ones from the cloud. The cloud
 * lists the releases of a device type at FW_VERSION_PATH + "?devtype=" + type as
 * {"versions": [{"version", "date", "url", "changelog": {"cn", "en"}}, ...]}.
 */
public class BLFwVersionParser implements BLFwVersionModule {

    private static final String FW_VERSION_PATH = "/appfront/v1/firmware/versionlist";

    @Override
    public BLFirmwareVersionResult queryFwVersion(String devid) {
        return BLLet.Controller.queryFirmwareVersion(devid);
    }

    /**
     * The releases of the device type (the device's current version is passed as pid); empty when
     * they cannot be had.
     */
    @Override
    public ArrayList<FwVersionInfo> queryCloudFwVersion(Context context, String pid, int curVer) {
        ArrayList<FwVersionInfo> versionList = new ArrayList<>();
        BLHttpGetAccessor accessor = new BLHttpGetAccessor(context);
        // The devtype query value is curVer, and queryCloudNewFwVersion supplies the device type
        // in that position.
        String result = accessor.execute(BLApiUrls.CLOUD_NEW_BASE + FW_VERSION_PATH + "?devtype=" + curVer,
                null, null, String.class);
        if (result != null) {
            try {
                JSONObject object = JSON.parseObject(result);
                // A missing or unparsable body leaves the list empty; any fastjson exception is
                // printed and swallowed, so callers never see a parse failure.
                List<FwVersionInfo> list = object == null ? null
                        : JSON.parseArray(object.getString("versions"), FwVersionInfo.class);
                if (list != null) {
                    versionList.addAll(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionList;
    }

    /**
     * The newest release that is newer than the device's firmware, or null when there is none (or
     * the versions cannot be had).
     */
    @Override
    public FwVersionInfo queryCloudNewFwVersion(Context context, BLDeviceInfo device) {
        BLFirmwareVersionResult result = queryFwVersion(device.getDid());
        // Without the installed version there is nothing to compare against, so no release is
        // offered.
        if (result == null || !result.succeed()) {
            return null;
        }
        FwVersionInfo newest = null;
        // Starting from the installed version means a release must be strictly newer to win, and a
        // tie keeps the earlier entry. An installed version that is not numeric counts as -1, so
        // any numeric release beats it.
        int newestVersion = versionNumber(result.getVersion());
        // Example: installed 38 and releases 37, 40, 39 give 40.
        for (FwVersionInfo info : queryCloudFwVersion(context, result.getVersion(), device.getDeviceType())) {
            int version = versionNumber(info.getVersion());
            if (version > newestVersion) {
                newest = info;
                newestVersion = version;
            }
        }
        return newest;
    }

    /**
     * Firmware versions are numbers; anything else counts as -1.
     */
    private static int versionNumber(String version) {
        try {
            // Surrounding spaces are trimmed, so " 38 " gives 38; "v1.2" or null falls into the
            // catch.
            return Integer.parseInt(version.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
