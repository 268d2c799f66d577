/*
 * Declares the energy-consumption queries for devices. A caller can read current power for one
 * device or a batch, get today's usage by period, or get totals per day of a week, for a month, or
 * per month of a year. The later queries take the device list to aggregate over.
 */
package cn.com.fennetec.smartplus.mvp.model;

import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.http.data.DevElecInfo;
import cn.com.fennetec.smartplus.http.data.DevRealTimePowerInfo;

import java.util.HashMap;
import java.util.List;

public interface BLEnergyConsumptionModel {

	/**
	 * Takes the low-rate period as two strings.
	 */
	void setLowTime(String elecRatesLowMin, String elecRatesLowSecond);

    /***
     * @description:获取当前功率
     */
	Float queryCurPwr(BLDeviceInfo devinfo);

	/**
	 * Batch form of the single-device power query, returning one Float per entry in a map keyed by
	 * String.
	 */
	HashMap<String,Float> queryCurPwr(List<BLDeviceInfo> devlist);
	/***
	 * @description:获取今日时段用电
	 */
	List<DevRealTimePowerInfo> queryToday(List<BLDeviceInfo> devlist);

	/***
	 * @description:获取某周各天用电
	 */
	List<DevElecInfo> queryWeek(List<BLDeviceInfo> devlist, int weekOfYear);

	/***
	 * @description:获取某月用电
	 */
	List<DevElecInfo> queryMonth(List<BLDeviceInfo> devlist, int year, int monthOfYear);

	/***
	 * @description:获取某年各月用电
	 */
	List<DevElecInfo> queryYear(List<BLDeviceInfo> devlist, int year);
}
