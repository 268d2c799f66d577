/*
 * Carries a net radio listing on top of HttpBaseResult, with channel entries as MS1NetRadioInfo
 * and area entries as MS1ChannelAreaInfo. Both types come from the db.data package.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.fennetec.smartplus.db.data.MS1ChannelAreaInfo;
import cn.com.fennetec.smartplus.db.data.MS1NetRadioInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @类名 : MS1NetRadioInfoResult
 * @功能描述 : 获取网络电台分类排序结果
 *
 *
 */
public class MS1NetRadioInfoResult extends HttpBaseResult {
	/**
	 * Both lists start empty, so a reply that leaves one out still gives an empty list. Setters
	 * put in the caller's list itself.
	 */
	private List<MS1NetRadioInfo> channelinfo = new ArrayList<MS1NetRadioInfo>();
	private List<MS1ChannelAreaInfo> areainfo = new ArrayList<MS1ChannelAreaInfo>();
	
	public List<MS1NetRadioInfo> getChannelinfo() {
		return channelinfo;
	}
	public void setChannelinfo(List<MS1NetRadioInfo> channelinfo) {
		this.channelinfo = channelinfo;
	}
	public List<MS1ChannelAreaInfo> getAreainfo() {
		return areainfo;
	}
	public void setAreainfo(List<MS1ChannelAreaInfo> areainfo) {
		this.areainfo = areainfo;
	}
}
