/*
 * Serializable pairing of a blif string with an int defaultstatus, which reads 0 until set.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

public class SceneActionItfInfo implements Serializable {

	private static final long serialVersionUID = 99680121497798231L;

	private String blif;

	private int defaultstatus;

	public String getBlif() {
		return blif;
	}

	public void setBlif(String blif) {
		this.blif = blif;
	}

	public int getDefaultstatus() {
		return defaultstatus;
	}

	public void setDefaultstatus(int defaultstatus) {
		this.defaultstatus = defaultstatus;
	}

	/**
	 * Declaring this explicitly keeps a no-argument constructor available, so an empty instance
	 * can be built and then filled through the setters.
	 */
	public SceneActionItfInfo() {
		super();
	}

}
