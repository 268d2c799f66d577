/*
 * Adds a list of AuthorityInfo entries to the BLBaseResult fields; the list starts empty rather
 * than null.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

public class AuthQueryAuthorityListResult extends BLBaseResult {
	
	private List<AuthorityInfo> result = new ArrayList<AuthorityInfo>();

	public List<AuthorityInfo> getResult() {
		return result;
	}

	public void setResult(List<AuthorityInfo> result) {
		this.result = result;
	}

}
