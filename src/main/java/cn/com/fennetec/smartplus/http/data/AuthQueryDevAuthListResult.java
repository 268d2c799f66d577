/*
 * Reply whose result lists AuthorityInfo entries. It starts empty, so an object that was never
 * filled in still returns an empty list.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.broadlink.base.BLBaseResult;
import java.util.ArrayList;
import java.util.List;

/**
 * Authorities granted on one device.
 */
public class AuthQueryDevAuthListResult extends BLBaseResult {

    private List<AuthorityInfo> result = new ArrayList<AuthorityInfo>();

    public List<AuthorityInfo> getResult() {
        return result;
    }

    public void setResult(List<AuthorityInfo> result) {
        this.result = result;
    }
}
