/*
 * Request parameters for a history-status query over a start and end time for one MAC, signed with
 * a token derived from the timestamp.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.fennetec.smartplus.common.BLEncryptUtils;

public class SpMiniHistoryStatusParam {
	
	private String timestamp;

	private String token;

	private String timestart;

	private String timeend;

	private String mac;

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
		// The token has no setter and is only set here. It stays null until setTimestamp is
		// called, and each call recomputes it as the SHA-1 of a fixed prefix, the timestamp and a
		// fixed suffix.
		token = BLEncryptUtils.SHA1("dna.broadlink.com.cn" + timestamp + "YOUR_TOKEN_SALT");
	}

	public String getToken() {
		return token;
	}
	
	public String getTimestart() {
		return timestart;
	}

	public void setTimestart(String timestart) {
		this.timestart = timestart;
	}

	public String getTimeend() {
		return timeend;
	}

	public void setTimeend(String timeend) {
		this.timeend = timeend;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
	
}
