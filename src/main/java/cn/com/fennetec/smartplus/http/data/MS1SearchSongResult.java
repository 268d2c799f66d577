/*
 * Models a song search reply: user_get_response wraps an inner XiaMiCollectResponse whose data
 * holds an MS1XiamiSongList.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * 搜索歌曲信息结果
 */
public class MS1SearchSongResult {

	private XiaMiCollectResponse user_get_response;

	public XiaMiCollectResponse getUser_get_response() {
		return user_get_response;
	}

	public void setUser_get_response(XiaMiCollectResponse user_get_response) {
		this.user_get_response = user_get_response;
	}


	/**
	 * Shares its simple name with inner types of other result classes but is its own type,
	 * MS1SearchSongResult.XiaMiCollectResponse.
	 */
	public class XiaMiCollectResponse{
		private MS1XiamiSongList data;

		public MS1XiamiSongList getData() {
			return data;
		}

		public void setData(MS1XiamiSongList data) {
			this.data = data;
		}

	}
}
