/*
 * BaseResult that adds a list of CloudRoomInfo rooms, which is empty rather than null until
 * setDefineroom replaces it.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.fennetec.smartplus.db.data.CloudRoomInfo;

import java.util.ArrayList;
import java.util.List;

public class QueryCloudRoomResult extends BaseResult {
	private List<CloudRoomInfo> defineroom = new ArrayList<CloudRoomInfo>();

	public List<CloudRoomInfo> getDefineroom() {
		return defineroom;
	}

	public void setDefineroom(List<CloudRoomInfo> defineroom) {
		this.defineroom = defineroom;
	}
}
