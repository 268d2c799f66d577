/*
 * Models an album search reply: user_get_response wraps an inner XiaMiCollectResponse whose data
 * is an MS1XiamiAlbumListInfo.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 根据专辑名称找到专辑结果
 * 
 *
 */
public class MS1XiamiAlbumsResult {
	private XiaMiCollectResponse user_get_response;

	public XiaMiCollectResponse getUser_get_response() {
		return user_get_response;
	}

	public void setUser_get_response(XiaMiCollectResponse user_get_response) {
		this.user_get_response = user_get_response;
	}
	public class XiaMiCollectResponse{
		/**
		 * Both data and user_get_response are null until set, so both levels need a null check
		 * before the albums list is read.
		 */
		private MS1XiamiAlbumListInfo data;

		public MS1XiamiAlbumListInfo getData() {
			return data;
		}

		public void setData(MS1XiamiAlbumListInfo data) {
			this.data = data;
		}

	}
}
