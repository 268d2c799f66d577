/*
 * Holds the one category id whose products are requested, as a plain string.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Product list of one DNAKit category.
 */
public class GetDNAKitProductListParam {
    private String categoryid;

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }
}
