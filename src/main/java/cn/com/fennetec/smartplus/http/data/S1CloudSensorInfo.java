/*
 * Serializable description of a device with its vendor and product ids and names, password and aes
 * strings, photo, protect and res text, and a list of S1CloudSubSensorInfo sub-sensors. All ids
 * are kept as strings here, unlike the longs in S1IftttSensorInfo.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class S1CloudSensorInfo implements Serializable{
	
	private static final long serialVersionUID = 334437909012595157L;
	
	/**
	 * Starts at -1 rather than the int default 0, so a freshly built instance can be told apart
	 * from one whose state was set to 0.
	 */
	private int addState = -1;
	
	private String device_id;
	
	private String protect;
	
	private String photo;
	
	private String res;
	
	private String vendor_id;
	
	private String vendor_name;
	
	private String product_id;
	
	private String product_name;
	
	/**
	 * s1_pwd and aes are held as plain strings and are serialized along with the rest of the
	 * object.
	 */
	private String s1_pwd;
	
	private String aes;
	
	/**
	 * Begins empty and is returned live, so sub-sensors can be appended through getSensor without
	 * calling setSensor.
	 */
	private List<S1CloudSubSensorInfo> sensor = new ArrayList<S1CloudSubSensorInfo>();

	public String getVendor_id() {
		return vendor_id;
	}

	public void setVendor_id(String vendor_id) {
		this.vendor_id = vendor_id;
	}

	public String getVendor_name() {
		return vendor_name;
	}

	public void setVendor_name(String vendor_name) {
		this.vendor_name = vendor_name;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getS1_pwd() {
		return s1_pwd;
	}

	public void setS1_pwd(String s1_pwd) {
		this.s1_pwd = s1_pwd;
	}

	public String getAes() {
		return aes;
	}

	public void setAes(String aes) {
		this.aes = aes;
	}

	public List<S1CloudSubSensorInfo> getSensor() {
		return sensor;
	}

	public void setSensor(List<S1CloudSubSensorInfo> sensor) {
		this.sensor = sensor;
	}

	public int getAddState() {
		return addState;
	}

	public void setAddState(int addState) {
		this.addState = addState;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getProtect() {
		return protect;
	}

	public void setProtect(String protect) {
		this.protect = protect;
	}

	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}
	
}
