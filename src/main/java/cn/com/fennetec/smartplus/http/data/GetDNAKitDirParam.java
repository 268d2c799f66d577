/*
 * Request parameter holding the category id used to ask for a parent directory; it is null until
 * set.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 获取父目录
 *
 */
public class GetDNAKitDirParam {

	private String pricategoryid;

	public String getPricategoryid() {
		return pricategoryid;
	}
	public void setPricategoryid(String pricategoryid) {
		this.pricategoryid = pricategoryid;
	}
}
