/*
 * Wraps a RadioResponse whose data list holds BLXiaMiRadioTypeInfo entries; the outer
 * user_get_response field is null until set.
 */
package cn.com.fennetec.smartplus.data;

import java.util.ArrayList;
import java.util.List;

public class BLXiaMiRadioResult {
    private RadioResponse user_get_response;

    public RadioResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(RadioResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /**
     * A non-static inner class, so each RadioResponse needs an enclosing BLXiaMiRadioResult
     * instance; data starts as an empty list rather than null, though setData may replace it with
     * null.
     */
    public class RadioResponse {
        //电台列表
        private List<BLXiaMiRadioTypeInfo> data = new ArrayList<>();

        public List<BLXiaMiRadioTypeInfo> getData() {
            return data;
        }

        public void setData(List<BLXiaMiRadioTypeInfo> data) {
            this.data = data;
        }
    }
}
