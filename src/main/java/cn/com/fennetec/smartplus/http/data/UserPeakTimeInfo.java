/*
 * Per-user pricing record holding a time span as text, a peak price, a valley price, a user id and
 * a billing address.
 */
package cn.com.fennetec.smartplus.http.data;

public class UserPeakTimeInfo {

	/**
	 * Defaults to the span 22:00-08:00. Its end comes before its start, so the span crosses
	 * midnight, and any code that parses it must wrap past 24:00.
	 */
	private String pvetime = "22:00-08:00";

	/**
	 * Both prices are floats and stay 0 until set, so an unset price cannot be told apart from a
	 * zero price.
	 */
	private float peakprice;

	private float valleyprice;

	private String userid;

	private String billingaddr;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getBillingaddr() {
		return billingaddr;
	}

	public void setBillingaddr(String billingaddr) {
		this.billingaddr = billingaddr;
	}

	public String getPvetime() {
		return pvetime;
	}

	public void setPvetime(String pvetime) {
		this.pvetime = pvetime;
	}

	public float getPeakprice() {
		return peakprice;
	}

	public void setPeakprice(float peakprice) {
		this.peakprice = peakprice;
	}

	public float getValleyprice() {
		return valleyprice;
	}

	public void setValleyprice(float valleyprice) {
		this.valleyprice = valleyprice;
	}
}
