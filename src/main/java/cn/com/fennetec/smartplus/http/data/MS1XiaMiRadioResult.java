/*
 * Models a radio listing reply: user_get_response wraps an inner RadioResponse that holds a list
 * of MS1XiaMiRadioTypeInfo entries.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取虾米电台
 */
public class MS1XiaMiRadioResult {
	private RadioResponse user_get_response;


	public RadioResponse getUser_get_response() {
		return user_get_response;
	}

	public void setUser_get_response(RadioResponse user_get_response) {
		this.user_get_response = user_get_response;
	}

	public class RadioResponse{
		/**
		 * Starts empty, but user_get_response starts null, so callers must check the outer field
		 * before reaching this list.
		 */
		private List<MS1XiaMiRadioTypeInfo> data= new ArrayList<MS1XiaMiRadioTypeInfo>();

		public List<MS1XiaMiRadioTypeInfo> getData() {
			return data;
		}

		public void setData(List<MS1XiaMiRadioTypeInfo> data) {
			this.data = data;
		}
	}
}
