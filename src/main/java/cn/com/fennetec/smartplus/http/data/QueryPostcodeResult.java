/*
 * BLBaseResult subclass adding a list of PostCodeLocateInfo locations; the list begins empty, so
 * reading it before it is set yields no entries.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

public class QueryPostcodeResult extends BLBaseResult {
	
	private List<PostCodeLocateInfo> locatelist = new ArrayList<PostCodeLocateInfo>();

	public List<PostCodeLocateInfo> getLocatelist() {
		return locatelist;
	}

	public void setLocatelist(List<PostCodeLocateInfo> locatelist) {
		this.locatelist = locatelist;
	}
	
}
