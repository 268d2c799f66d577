/*
 * Wraps a XiaMiRankResponse whose data list holds BLXiaMiRankTypeInfo entries; the outer
 * user_get_response field is null until set.
 */
package cn.com.fennetec.smartplus.data;

import java.util.ArrayList;
import java.util.List;

public class BLXiaMiRankResult {
    private XiaMiRankResponse user_get_response;

    public XiaMiRankResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(XiaMiRankResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /**
     * A non-static inner class, so each XiaMiRankResponse needs an enclosing BLXiaMiRankResult
     * instance; data starts as an empty list rather than null, though setData may replace it with
     * null.
     */
    public class XiaMiRankResponse {
        //排行榜列表
        private List<BLXiaMiRankTypeInfo> data = new ArrayList<>();

        public List<BLXiaMiRankTypeInfo> getData() {
            return data;
        }

        public void setData(List<BLXiaMiRankTypeInfo> data) {
            this.data = data;
        }
    }
}
