/*
 * Serializable pair of command lists, device commands as S1CommandDevicelInfo and scene commands
 * as S1CommandSceneInfo, both created empty so callers can add to them without null checks.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class S1CommandInfo implements Serializable{

	private static final long serialVersionUID = 3677882346259285367L;
	
	private List<S1CommandDevicelInfo> deviceCommandList = new ArrayList<S1CommandDevicelInfo>();
	
	private List<S1CommandSceneInfo> sceneCommandList = new ArrayList<S1CommandSceneInfo>();

	public List<S1CommandDevicelInfo> getDeviceCommandList() {
		return deviceCommandList;
	}

	/**
	 * Replaces the whole list; passing null makes getDeviceCommandList return null afterwards.
	 */
	public void setDeviceCommandList(
			List<S1CommandDevicelInfo> deviceCommandList) {
		this.deviceCommandList = deviceCommandList;
	}

	public List<S1CommandSceneInfo> getSceneCommandList() {
		return sceneCommandList;
	}

	public void setSceneCommandList(List<S1CommandSceneInfo> sceneCommandList) {
		this.sceneCommandList = sceneCommandList;
	}
	
}
