/*
 * Declares a validity check for a third-party device, identified by vendor, product and device
 * ids, that reports through a listener. It also declares a lookup of a mapping entry by serial id
 * within a given list.
 */
package cn.com.fennetec.smartplus.mvp.model;

import cn.com.fennetec.smartplus.mvp.data.ThirdDevMapInfo;
import cn.com.fennetec.smartplus.mvp.view.ThirdDevValidityCheckListener;

import java.util.List;

public interface ThirdDevValidityCheckModel {

	/***
     * @description:检测设备合法性
     * @param:vendorId 厂商ID
     */
	void checkDev(String vendorId, String pid, String did,
                         ThirdDevValidityCheckListener listener);

    ThirdDevMapInfo getSerialidMapInfo(String serialId,List<ThirdDevMapInfo> infolist);
}
