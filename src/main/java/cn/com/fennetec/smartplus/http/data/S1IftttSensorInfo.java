/*
 * Serializable single condition of a rule: it names a sensor and its device by vendor, product and
 * device ids held as longs, and adds an integer part, a decimal part, and valid and trigger codes.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

public class S1IftttSensorInfo implements Serializable {

	private static final long serialVersionUID = -4342065401598547293L;
	
	private int valid;
	
	private int sensor;
	
	/**
	 * These ids are longs, while S1CloudSensorInfo keeps vendor_id, product_id and device_id as
	 * strings, so copying between the two needs a conversion.
	 */
	private long vendor_id;
	
	private long product_id;
	
	private long device_id;
	
	/**
	 * integer and decimal are stored as two independent ints; this class never joins them into one
	 * number.
	 */
	private int integer;
	
	private int decimal;
	
	private int trigger;

	public int getValid() {
		return valid;
	}

	public void setValid(int valid) {
		this.valid = valid;
	}

	public int getSensor() {
		return sensor;
	}

	public void setSensor(int sensor) {
		this.sensor = sensor;
	}

	public int getInteger() {
		return integer;
	}

	public void setInteger(int integer) {
		this.integer = integer;
	}

	public long getVendor_id() {
		return vendor_id;
	}

	public void setVendor_id(long vendor_id) {
		this.vendor_id = vendor_id;
	}

	public long getProduct_id() {
		return product_id;
	}

	public void setProduct_id(long product_id) {
		this.product_id = product_id;
	}

	public long getDevice_id() {
		return device_id;
	}

	public void setDevice_id(long device_id) {
		this.device_id = device_id;
	}

	public int getDecimal() {
		return decimal;
	}

	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	public int getTrigger() {
		return trigger;
	}

	public void setTrigger(int trigger) {
		this.trigger = trigger;
	}
}
