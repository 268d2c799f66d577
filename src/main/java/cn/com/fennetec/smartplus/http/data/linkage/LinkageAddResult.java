/*
 * Adds the id of the added or changed linkage rule to the fields of BaseResult.
 */
package cn.com.fennetec.smartplus.http.data.linkage;

import cn.com.fennetec.smartplus.http.data.BaseResult;

/**
 * Reply to adding or changing a linkage rule: the rule's id.
 */
public class LinkageAddResult extends BaseResult {

    /**
     * Null until the reply sets it.
     */
    private String ruleid;

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }
}
