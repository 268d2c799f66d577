/*
 * Holds a bizcode string and a didlist of strings; the list starts empty, and getDidlist hands out
 * that same list while setDidlist replaces it.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

public class AuthUpdateAuthDevListParam {
	
	private String bizcode;
	
	private List<String> didlist = new ArrayList<String>();

	public String getBizcode() {
		return bizcode;
	}

	public void setBizcode(String bizcode) {
		this.bizcode = bizcode;
	}

	public List<String> getDidlist() {
		return didlist;
	}

	public void setDidlist(List<String> didlist) {
		this.didlist = didlist;
	}

}
