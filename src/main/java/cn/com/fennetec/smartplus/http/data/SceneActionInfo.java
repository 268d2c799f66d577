/*
 * Serializable action with a name, an icon string and a list of SceneActionItfInfo entries, each
 * naming a blif and its default status.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SceneActionInfo implements Serializable {

	private static final long serialVersionUID = 1808927131529394738L;

	private String actionname;

	private String actionicon;

	/**
	 * Starts empty and is returned as the live list, so entries added through the getter become
	 * part of this action.
	 */
	private List<SceneActionItfInfo> blifrelated = new ArrayList<SceneActionItfInfo>();

	public String getActionname() {
		return actionname;
	}

	public void setActionname(String actionname) {
		this.actionname = actionname;
	}

	public String getActionicon() {
		return actionicon;
	}

	public void setActionicon(String actionicon) {
		this.actionicon = actionicon;
	}

	public List<SceneActionItfInfo> getBlifrelated() {
		return blifrelated;
	}

	public void setBlifrelated(List<SceneActionItfInfo> blifrelated) {
		this.blifrelated = blifrelated;
	}

}
