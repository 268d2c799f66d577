/*
 * Holds the detailed status of an M1 device. Status, Wi-Fi and name are strings, and adapter,
 * battery, mute, volume, SD, TF sharing, sleep mode, voice reminder and connection play are int
 * readings. It implements Serializable, so an instance can be written and read whole through Java
 * serialization.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * M1 查询设备详细信息
 * 
 *
 */
public class M1QueryDeviceInfoResult implements Serializable{

	/**
	 * Fixes the version id that serialized data must carry to be read back into this class;
	 * changing it makes streams written earlier unreadable.
	 */
	private static final long serialVersionUID = 406246451985539383L;
	private String status;
	private int adapter;
	private int battery;
	private String aux;
	private int mute;
	private int vol;
	private String wifi;
	private String devname;
	private int sd;
	/**
	 * TFShare and ConnectionPlay begin with a capital letter, unlike the other fields, so their
	 * accessors are getTFShare and getConnectionPlay.
	 */
	private int TFShare;
	/**
	 * Set to 0 explicitly, the same value an int field gets by default.
	 */
	private int list_change = 0;
	private int sleepMode;	//休眠模式
	private int voiceRemaind;   //语音提醒
	private int ConnectionPlay;
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public int getAdapter() {
		return adapter;
	}
	public void setAdapter(int adapter) {
		this.adapter = adapter;
	}
	public int getBattery() {
		return battery;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}
	public String getAux() {
		return aux;
	}
	public void setAux(String aux) {
		this.aux = aux;
	}
	public int getMute() {
		return mute;
	}
	public void setMute(int mute) {
		this.mute = mute;
	}
	public int getVol() {
		return vol;
	}
	public void setVol(int vol) {
		this.vol = vol;
	}
	public String getWifi() {
		return wifi;
	}
	public void setWifi(String wifi) {
		this.wifi = wifi;
	}
	public String getDevname() {
		return devname;
	}
	public void setDevname(String devname) {
		this.devname = devname;
	}
	public int getSd() {
		return sd;
	}
	public void setSd(int sd) {
		this.sd = sd;
	}
	public int getList_change() {
		return list_change;
	}
	public void setList_change(int list_change) {
		this.list_change = list_change;
	}
	public int getSleepMode() {
		return sleepMode;
	}
	public void setSleepMode(int sleepMode) {
		this.sleepMode = sleepMode;
	}
	public int getVoiceRemaind() {
		return voiceRemaind;
	}
	public void setVoiceRemaind(int voiceRemaind) {
		this.voiceRemaind = voiceRemaind;
	}
	public int getTFShare() {
		return TFShare;
	}
	/**
	 * The parameter is spelled tFShare, differing in case from the field, so the plain assignment
	 * reaches the field without this.
	 */
	public void setTFShare(int tFShare) {
		TFShare = tFShare;
	}
	public int getConnectionPlay() {
		return ConnectionPlay;
	}
	public void setConnectionPlay(int connectionPlay) {
		ConnectionPlay = connectionPlay;
	}
	
}
