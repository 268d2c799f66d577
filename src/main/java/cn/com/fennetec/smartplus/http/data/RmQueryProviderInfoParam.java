/*
 * Request parameter with one long providerid, which stays 0 until setProviderid is called.
 */
package cn.com.fennetec.smartplus.http.data;

public class RmQueryProviderInfoParam {
	
	private long providerid;
	
	public long getProviderid() {
		return providerid;
	}

	public void setProviderid(long providerid) {
		this.providerid = providerid;
	}
	
}
