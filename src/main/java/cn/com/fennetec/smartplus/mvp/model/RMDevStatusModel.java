/*
 * Declares a query for an appliance's network status by device id.
 */
package cn.com.fennetec.smartplus.mvp.model;

public interface RMDevStatusModel {

	/***
	 * @description:查询电器联网状态
	 */
	void queryDevStatus(String did);
}
