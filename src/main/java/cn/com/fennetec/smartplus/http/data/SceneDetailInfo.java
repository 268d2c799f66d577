/*
 * Serializable holder for one scene's details: its name, default icon, a delay flag, a type, a
 * list of strings and the actions it runs. Both lists start empty rather than null, but the
 * setters store whatever is passed, null included.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SceneDetailInfo implements Serializable{

	/**
	 * A fixed serial version keeps earlier serialized instances readable, so change it only when
	 * the field layout stops being compatible.
	 */
	private static final long serialVersionUID = 4985967224632396697L;
	
	private String name;

	private String defaulticon;

	private boolean candelay;

	private List<String> bliflist = new ArrayList<>();

	private List<SceneActionInfo> sceneactions = new ArrayList<>();
	
	private String scenetype;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDefaulticon() {
		return defaulticon;
	}

	public void setDefaulticon(String defaulticon) {
		this.defaulticon = defaulticon;
	}

	public boolean isCandelay() {
		return candelay;
	}

	public void setCandelay(boolean candelay) {
		this.candelay = candelay;
	}

	public List<String> getBliflist() {
		return bliflist;
	}

	public void setBliflist(List<String> bliflist) {
		this.bliflist = bliflist;
	}

	/**
	 * Returns the live list, so callers that add or remove actions change this object directly.
	 */
	public List<SceneActionInfo> getSceneactions() {
		return sceneactions;
	}

	public void setSceneactions(List<SceneActionInfo> sceneactions) {
		this.sceneactions = sceneactions;
	}

	public String getScenetype() {
		return scenetype;
	}

	public void setScenetype(String scenetype) {
		this.scenetype = scenetype;
	}
	
}
