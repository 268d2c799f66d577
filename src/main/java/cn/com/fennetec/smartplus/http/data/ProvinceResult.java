/*
 * Extends BaseResult with a province list that starts as an empty ArrayList, so getProvinceinfo is
 * non-null unless setProvinceinfo is given null.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Province list of the set-top-box areas.
 */
public class ProvinceResult extends BaseResult {
    private List<ProvinceInfo> provinceinfo = new ArrayList<ProvinceInfo>();

    public List<ProvinceInfo> getProvinceinfo() {
        return provinceinfo;
    }

    public void setProvinceinfo(List<ProvinceInfo> provinceinfo) {
        this.provinceinfo = provinceinfo;
    }
}
