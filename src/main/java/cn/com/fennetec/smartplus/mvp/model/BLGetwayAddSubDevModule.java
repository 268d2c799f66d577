/*
 * Declares the gateway sub-device pairing steps. A caller can enter and exit add mode on a gateway
 * id, list existing and newly found sub-devices, and add one found device to the gateway.
 */
package cn.com.fennetec.smartplus.mvp.model;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

public interface BLGetwayAddSubDevModule {

    /**
     * Status placed on a returned result when the gateway already holds its maximum number of
     * sub-devices; the presenter below sets it when the list total reaches 16.
     */
    public static final int GETWAY_SUBDEV_OVERFLOW = -90001;

    /***
     * @description:进入添加子设备
     */
    BLBaseResult intoAddSubDev(String gwdid,String pid);

    /***
     * @description:退出添加子设备
     */
    BLBaseResult exitAddSubDev(String gwdid);

    /***
     * @description:查询已添加的子设备
     */
    BLSubDevListResult querySubDevList(String gwdid);

    /***
     * @description:查询新添加的子设备
     */
    BLSubDevListResult queryNewSubDevList(String gwdid);

    /***
     * @description:给网关添加子设备
     */
    BLBaseResult addSubDevToGetway(String gwDid, BLDNADevice device);
}
