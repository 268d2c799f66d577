/*
 * Holds two request strings: i_am keeps a fixed default, and uni is always overwritten by the
 * constructor argument, even when that argument is null.
 */
package cn.com.fennetec.smartplus.http.data;

public class MS1XimaBaseParam {
	private String i_am = "broadlink";
	private String uni = "BroadLink";
	
	public MS1XimaBaseParam(String uni) {
		super();
		this.setUni(uni);
	}

	public String getI_am() {
		return i_am;
	}

	public void setI_am(String i_am) {
		this.i_am = i_am;
	}

	public String getUni() {
		return uni;
	}

	public void setUni(String uni) {
		this.uni = uni;
	}
}
