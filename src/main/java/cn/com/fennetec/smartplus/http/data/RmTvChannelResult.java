/*
 * Extends BaseResult with a version string and a BLRmBrandInfo list in a flat layout, without the
 * respbody nesting of RmTvChannelResponse. The list has no default, so it may be null.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import java.util.List;

/**
 * TV channels of a provider.
 */
public class RmTvChannelResult extends BaseResult {
    private String verision;
    private List<BLRmBrandInfo> data;

    public String getVerision() {
        return verision;
    }

    public void setVerision(String verision) {
        this.verision = verision;
    }

    public List<BLRmBrandInfo> getData() {
        return data;
    }

    public void setData(List<BLRmBrandInfo> data) {
        this.data = data;
    }
}
