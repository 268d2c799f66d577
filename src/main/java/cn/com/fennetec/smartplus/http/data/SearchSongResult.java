/*
 * Response shape for a song search: the outer object holds one response object, whose data field
 * carries the song list.
 */
package cn.com.fennetec.smartplus.http.data;

public class SearchSongResult {
    private XiaMiCollectResponse user_get_response;

    public XiaMiCollectResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(XiaMiCollectResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /**
     * A non-static inner class, so creating one directly needs an enclosing SearchSongResult
     * instance.
     */
    public class XiaMiCollectResponse {
        private XiamiSongList data;

        public XiamiSongList getData() {
            return data;
        }

        public void setData(XiamiSongList data) {
            this.data = data;
        }
    }
}
