/*
 * Plain holder for four integer power values of a device: peak, lowest and standby power, plus on
 * time. No units or range checks are applied, and every value is zero until set.
 */
package cn.com.fennetec.smartplus.dev.data;

public class BLSPPwrInfo {
	private int peakPwr;// 峰值功率
	private int lowPwr;// 最低功率
	private int standbyPwr;// 待机功率
	private int onTime;// 开机时间

	public int getPeakPwr() {
		return peakPwr;
	}

	public void setPeakPwr(int peakPwr) {
		this.peakPwr = peakPwr;
	}

	public int getLowPwr() {
		return lowPwr;
	}

	public void setLowPwr(int lowPwr) {
		this.lowPwr = lowPwr;
	}

	public int getStandbyPwr() {
		return standbyPwr;
	}

	public void setStandbyPwr(int standbyPwr) {
		this.standbyPwr = standbyPwr;
	}

	public int getOnTime() {
		return onTime;
	}

	public void setOnTime(int onTime) {
		this.onTime = onTime;
	}
}
