/*
 * Extends BaseResult with a body whose tvchannel list holds BLRmBrandInfo entries from the db data
 * package. Neither respbody nor tvchannel has a default, so both may be null and need checks
 * before use.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import java.util.List;

/**
 * TV channels of a provider as the IR code cloud sends them.
 */
public class RmTvChannelResponse extends BaseResult {
    private Respbody respbody;

    public Respbody getRespbody() {
        return respbody;
    }

    public void setRespbody(Respbody respbody) {
        this.respbody = respbody;
    }

    public static class Respbody {
        private List<BLRmBrandInfo> tvchannel;

        public List<BLRmBrandInfo> getTvchannel() {
            return tvchannel;
        }

        public void setTvchannel(List<BLRmBrandInfo> tvchannel) {
            this.tvchannel = tvchannel;
        }
    }
}
