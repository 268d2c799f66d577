/*
 * Models a ranking list reply: user_get_response wraps an inner XiaMiRankResponse that holds a
 * list of MS1XiaMiRankTypeInfo entries.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取虾米排行榜
 * 
 *
 */
public class MS1XiaMiRankResult {
	private XiaMiRankResponse user_get_response;


	public XiaMiRankResponse getUser_get_response() {
		return user_get_response;
	}

	public void setUser_get_response(XiaMiRankResponse user_get_response) {
		this.user_get_response = user_get_response;
	}

	public class XiaMiRankResponse{
		/**
		 * Starts empty, but user_get_response starts null, so callers must check the outer field
		 * before reaching this list.
		 */
		private List<MS1XiaMiRankTypeInfo> data= new ArrayList<MS1XiaMiRankTypeInfo>();

		public List<MS1XiaMiRankTypeInfo> getData() {
			return data;
		}

		public void setData(List<MS1XiaMiRankTypeInfo> data) {
			this.data = data;
		}
	}
}
