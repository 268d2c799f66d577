/*
 * Request parameter naming a user, family and module, with a version string and the new did, sdid
 * and room values to apply; all seven fields are plain strings that start null and are only copied
 * in and out.
 */
package cn.com.fennetec.smartplus.http.data;

public class ModuleRelationEditParam {
	
	private String userid;
	
	private String familyid;
	
	/**
	 * version is kept as text and is never parsed or compared here.
	 */
	private String version;
	
	private String moduleid;
	
	private String newdid;
	
	private String newsdid;
	
	private String newroom;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getFamilyid() {
		return familyid;
	}

	public void setFamilyid(String familyid) {
		this.familyid = familyid;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getModuleid() {
		return moduleid;
	}

	public void setModuleid(String moduleid) {
		this.moduleid = moduleid;
	}

	public String getNewdid() {
		return newdid;
	}

	public void setNewdid(String newdid) {
		this.newdid = newdid;
	}

	public String getNewsdid() {
		return newsdid;
	}

	public void setNewsdid(String newsdid) {
		this.newsdid = newsdid;
	}

	public String getNewroom() {
		return newroom;
	}

	public void setNewroom(String newroom) {
		this.newroom = newroom;
	}
	
}
