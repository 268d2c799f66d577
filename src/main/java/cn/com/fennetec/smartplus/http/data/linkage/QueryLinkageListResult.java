/*
 * Response that carries the linkage list on top of the BaseResult fields. The list starts empty,
 * so it is never null unless a caller sets null.
 */
package cn.com.fennetec.smartplus.http.data.linkage;

import cn.com.fennetec.smartplus.http.data.BaseResult;
import java.util.ArrayList;
import java.util.List;

/**
 * Linkage rules of a family.
 */
public class QueryLinkageListResult extends BaseResult {

    private List<LinkageInfo> linkages = new ArrayList<LinkageInfo>();

    public List<LinkageInfo> getLinkages() {
        return linkages;
    }

    public void setLinkages(List<LinkageInfo> linkages) {
        this.linkages = linkages;
    }
}
