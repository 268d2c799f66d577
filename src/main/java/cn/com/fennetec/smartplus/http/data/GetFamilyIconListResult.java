/*
 * Carries a family icon list reply, adding a total picture count and a list of picture strings to
 * BaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取家的图标列表
 * 
 *
 */
public class GetFamilyIconListResult extends BaseResult {

	/**
	 * Stored apart from picarray, so nothing here keeps it equal to the list size.
	 */
	private int allpicnum;
	private List<String> picarray = new ArrayList<String>();
	
	public int getAllpicnum() {
		return allpicnum;
	}
	public void setAllpicnum(int allpicnum) {
		this.allpicnum = allpicnum;
	}
	public List<String> getPicarray() {
		return picarray;
	}
	public void setPicarray(List<String> picarray) {
		this.picarray = picarray;
	}
	
}
