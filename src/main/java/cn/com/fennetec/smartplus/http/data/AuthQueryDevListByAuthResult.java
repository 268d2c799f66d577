/*
 * Reply whose result is a list of did strings. It starts empty, so getResult is null only after
 * setResult(null).
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.broadlink.base.BLBaseResult;
import java.util.ArrayList;
import java.util.List;

/**
 * Devices (dids) that have one authority.
 */
public class AuthQueryDevListByAuthResult extends BLBaseResult {

    private List<String> result = new ArrayList<String>();

    public List<String> getResult() {
        return result;
    }

    public void setResult(List<String> result) {
        this.result = result;
    }
}
