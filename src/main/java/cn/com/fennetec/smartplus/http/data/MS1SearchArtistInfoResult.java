/*
 * Models an artist search reply with two levels of nesting: user_get_response holds an
 * XiaMiCollectResponse whose data is an MS1ArtistInfoList.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 根据歌手名称搜索歌手结果
 * 
 *
 */
public class MS1SearchArtistInfoResult {
	private XiaMiCollectResponse user_get_response;

	public XiaMiCollectResponse getUser_get_response() {
		return user_get_response;
	}

	public void setUser_get_response(XiaMiCollectResponse user_get_response) {
		this.user_get_response = user_get_response;
	}
	/**
	 * A non-static inner class, so each instance needs an outer instance. Both levels stay null
	 * until set.
	 */
	public class XiaMiCollectResponse{

		private MS1ArtistInfoList data;

		public MS1ArtistInfoList  getData() {
			return data;
		}

		public void setData(MS1ArtistInfoList  data) {
			this.data = data;
		}


	}
	
}
