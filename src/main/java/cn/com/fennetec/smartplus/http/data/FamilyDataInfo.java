/*
 * Gathers one family's data in a single object: its FamilyInfo, the user who created it, and lists
 * of rooms, devices, sub-devices and modules. Devices and sub-devices share the DeviceInfoParam
 * type and differ only by which list holds them.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取家庭信息
 *
 */
public class FamilyDataInfo{

	/**
	 * Has no default, so it is null until set.
	 */
	private FamilyInfo familyinfo;
	/**
	 * Each list starts empty rather than null, so callers can iterate it at once. Setters replace
	 * the list object itself, so passing null brings null back.
	 */
	private List<RoomInfo> roominfo = new ArrayList<RoomInfo>();
	private String createuser;
	private List<DeviceInfoParam> devinfo = new ArrayList<DeviceInfoParam>();
	private List<DeviceInfoParam> subdevinfo = new ArrayList<DeviceInfoParam>();
	private List<ModuleInfo> moduleinfo = new ArrayList<ModuleInfo>();
	
	public FamilyInfo getFamilyinfo() {
		return familyinfo;
	}
	public void setFamilyinfo(FamilyInfo familyinfo) {
		this.familyinfo = familyinfo;
	}
	public List<RoomInfo> getRoominfo() {
		return roominfo;
	}
	public void setRoominfo(List<RoomInfo> roominfo) {
		this.roominfo = roominfo;
	}
	public String getCreateuser() {
		return createuser;
	}
	public void setCreateuser(String createuser) {
		this.createuser = createuser;
	}
	public List<DeviceInfoParam> getDevinfo() {
		return devinfo;
	}
	public void setDevinfo(List<DeviceInfoParam> devinfo) {
		this.devinfo = devinfo;
	}
	public List<ModuleInfo> getModuleinfo() {
		return moduleinfo;
	}
	public void setModuleinfo(List<ModuleInfo> moduleinfo) {
		this.moduleinfo = moduleinfo;
	}
	public List<DeviceInfoParam> getSubdevinfo() {
		return subdevinfo;
	}
	public void setSubdevinfo(List<DeviceInfoParam> subdevinfo) {
		this.subdevinfo = subdevinfo;
	}
}
