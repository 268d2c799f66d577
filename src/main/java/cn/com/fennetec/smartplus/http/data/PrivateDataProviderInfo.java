/*
 * Serializable holder for a province and a city, each as text with a numeric id, plus a list of
 * RmStbProviderInfo entries.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrivateDataProviderInfo implements Serializable{
	private String provinceInfo;
	private String cityInfo;
	private long provinceInfoId;
	private long cityInfoId;
	/**
	 * Starts as an empty list, so getProviderList returns null only after setProviderList is given
	 * null; the getter returns the live list, so callers that add to it change this object.
	 */
	private List<RmStbProviderInfo> providerList = new ArrayList<RmStbProviderInfo>();
	public String getProvinceInfo() {
		return provinceInfo;
	}
	public void setProvinceInfo(String provinceInfo) {
		this.provinceInfo = provinceInfo;
	}
	public String getCityInfo() {
		return cityInfo;
	}
	public void setCityInfo(String cityInfo) {
		this.cityInfo = cityInfo;
	}
	public long getProvinceInfoId() {
		return provinceInfoId;
	}
	public void setProvinceInfoId(long provinceInfoId) {
		this.provinceInfoId = provinceInfoId;
	}
	public long getCityInfoId() {
		return cityInfoId;
	}
	public void setCityInfoId(long cityInfoId) {
		this.cityInfoId = cityInfoId;
	}
	public List<RmStbProviderInfo> getProviderList() {
		return providerList;
	}
	public void setProviderList(List<RmStbProviderInfo> providerList) {
		this.providerList = providerList;
	}
}
