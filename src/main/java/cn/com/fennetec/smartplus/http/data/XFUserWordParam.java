/*
 * Request body that wraps a list of user word entries. The list starts empty and the getter
 * returns the live list.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

public class XFUserWordParam {

	private List<XFUserWordInfo> userword = new ArrayList<>();

	public List<XFUserWordInfo> getUserword() {
		return userword;
	}

	public void setUserword(List<XFUserWordInfo> userword) {
		this.userword = userword;
	}

}
