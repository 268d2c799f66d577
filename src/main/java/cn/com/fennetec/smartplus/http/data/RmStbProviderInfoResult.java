/*
 * Extends BaseResult with a provider list that defaults to an empty ArrayList, so a reply without
 * providers iterates zero times.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Providers of one area.
 */
public class RmStbProviderInfoResult extends BaseResult {
    private List<RmStbProviderInfo> providerinfo = new ArrayList<RmStbProviderInfo>();

    public List<RmStbProviderInfo> getProviderinfo() {
        return providerinfo;
    }

    public void setProviderinfo(List<RmStbProviderInfo> providerinfo) {
        this.providerinfo = providerinfo;
    }
}
