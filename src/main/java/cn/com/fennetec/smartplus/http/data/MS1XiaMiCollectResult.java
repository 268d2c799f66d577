/*
 * Models a reply listing featured collections: user_get_response wraps an inner
 * XiaMiCollectResponse whose data is an MS1XiaoMiCollectListInfo.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 获取虾米精选集合
 * 
 *
 */
public class MS1XiaMiCollectResult {
	private XiaMiCollectResponse user_get_response;

	public XiaMiCollectResponse getUser_get_response() {
		return user_get_response;
	}

	public void setUser_get_response(XiaMiCollectResponse user_get_response) {
		this.user_get_response = user_get_response;
	}
	public class XiaMiCollectResponse{

		/**
		 * Has no default, so callers must check it for null before reading its collects.
		 */
		private MS1XiaoMiCollectListInfo data;

		public MS1XiaoMiCollectListInfo getData() {
			return data;
		}

		public void setData(MS1XiaoMiCollectListInfo data) {
			this.data = data;
		}

	}
}
