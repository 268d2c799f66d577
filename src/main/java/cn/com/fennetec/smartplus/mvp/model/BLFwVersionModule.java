/*
 * Declares firmware-version checks. It can read the version a device reports by its id, or list
 * cloud firmware versions for a product id relative to a current version. It can also decide, from
 * a device record, whether a newer cloud firmware applies.
 */
package cn.com.fennetec.smartplus.mvp.model;

import android.content.Context;

import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.FwVersionInfo;

import java.util.ArrayList;

public interface BLFwVersionModule {

    /***
     * @description:查询设备固件版本
     */
    BLFirmwareVersionResult queryFwVersion(String devid);

    /***
     * @description:查询云端固件版本信息列表
     */
    ArrayList<FwVersionInfo> queryCloudFwVersion(Context context,String pid,int curVer);

    /***
     * @description:检查设备固件版本是否要升级
     */
    FwVersionInfo queryCloudNewFwVersion(Context context,BLDeviceInfo device);
}
