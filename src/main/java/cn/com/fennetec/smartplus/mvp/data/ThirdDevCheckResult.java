/*
 * Result wrapper that extends BaseResult with the list of mapping entries from the check. Each
 * entry pairs a device type and product serial id with a MAC and a check status, and the list
 * starts empty.
 */
package cn.com.fennetec.smartplus.mvp.data;

import cn.com.fennetec.smartplus.http.data.BaseResult;

import java.util.ArrayList;
import java.util.List;

public class ThirdDevCheckResult extends BaseResult {

    private List<ThirdDevMapInfo> productlist = new ArrayList<>();

    public List<ThirdDevMapInfo> getProductlist() {
        return productlist;
    }

    public void setProductlist(List<ThirdDevMapInfo> productlist) {
        this.productlist = productlist;
    }
}
