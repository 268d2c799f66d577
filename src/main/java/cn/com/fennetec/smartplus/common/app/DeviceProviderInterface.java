/*
 * Lets an adapter get, from each item, its device record and a map of named data values.
 */
package cn.com.fennetec.smartplus.common.app;

import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;

import java.util.Map;

/**
 * 适配器 获取 device data 信息接口
 */
public interface DeviceProviderInterface {

	public BLDeviceInfo getDeviceInfo();

	public Map<String, Object> getData();
}
