/*
 * Carries the reply to a room edit, adding a list of EditRoomInfo entries and a version string to
 * BaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加房间返回结果
 * 
 *
 */
public class EditRoomResult extends BaseResult {

	/**
	 * Starts empty rather than null, but setAddroom stores the given list itself, null included.
	 */
	private List<EditRoomInfo> addroom = new ArrayList<EditRoomInfo>();
	private String version;
	
	public List<EditRoomInfo> getAddroom() {
		return addroom;
	}
	public void setAddroom(List<EditRoomInfo> addroom) {
		this.addroom = addroom;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
}
