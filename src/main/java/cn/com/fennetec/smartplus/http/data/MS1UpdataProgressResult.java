/*
 * Holds three int readings from a device upgrade: upgrade status, upgrade progress and download
 * progress. Each reading is 0 until set.
 */
package cn.com.fennetec.smartplus.http.data;

public class MS1UpdataProgressResult {
	
	/**
	 * No range is checked, so the setters store any int, including negatives.
	 */
	private int upgrade_status; 			// 升级状态
	private int upgrade_rate ;    			// 升级进度
	private int download_done; 				// 下载进度
	
	public int getUpgrade_status() {
		return upgrade_status;
	}
	public void setUpgrade_status(int upgrade_status) {
		this.upgrade_status = upgrade_status;
	}
	public int getUpgrade_rate() {
		return upgrade_rate;
	}
	public void setUpgrade_rate(int upgrade_rate) {
		this.upgrade_rate = upgrade_rate;
	}
	public int getDownload_done() {
		return download_done;
	}
	public void setDownload_done(int download_done) {
		this.download_done = download_done;
	}
	
	

	
}
