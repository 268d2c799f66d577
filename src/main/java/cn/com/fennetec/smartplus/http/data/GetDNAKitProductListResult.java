/*
 * Same shape as GetDNAKitDirResult: its own status and msg, plus the product list of the requested
 * category.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.List;

/**
 * Products of one DNAKit category (status 0 = success).
 */
public class GetDNAKitProductListResult {
    private int status;
    private String msg;
    /**
     * productlist has no initial value, so it reads null until set, whatever status says.
     */
    private List<DNAKitProductInfo> productlist;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<DNAKitProductInfo> getProductlist() {
        return productlist;
    }

    public void setProductlist(List<DNAKitProductInfo> productlist) {
        this.productlist = productlist;
    }
}
