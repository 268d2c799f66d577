/*
 * Carries the catalogue reply with its own status and msg fields instead of extending BaseResult
 * or HttpBaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.List;

/**
 * Product categories of the DNAKit catalogue (status 0 = success).
 */
public class GetDNAKitDirResult {
    private int status;
    private String msg;
    /**
     * categorylist is not initialised, so it is null until set; check status and null before
     * iterating.
     */
    private List<DNAKitDirInfo> categorylist;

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

    public List<DNAKitDirInfo> getCategorylist() {
        return categorylist;
    }

    public void setCategorylist(List<DNAKitDirInfo> categorylist) {
        this.categorylist = categorylist;
    }
}
