/*
 * Request parameter carrying a single long irid, which reads 0 until set.
 */
package cn.com.fennetec.smartplus.http.data;

public class RMIrDateDownLoadParam {
	
	private long irid;
	
	public long getIrid() {
		return irid;
	}

	public void setIrid(long irid) {
		this.irid = irid;
	}
	
}
