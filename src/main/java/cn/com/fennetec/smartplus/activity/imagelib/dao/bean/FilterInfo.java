package cn.com.fennetec.smartplus.activity.imagelib.dao.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions of an image library query.
 */
public class FilterInfo {
    private List<FiltersBean> filters = new ArrayList<FiltersBean>();

    public List<FiltersBean> getFilters() {
        return filters;
    }

    public void setFilters(List<FiltersBean> filters) {
        this.filters = filters;
    }

    /**
     * One condition: key k compared (filtertype, e.g. "=") with the values v.
     */
    public static class FiltersBean {
        private String k;
        private String filtertype;
        private List<String> v;

        public String getK() {
            return k;
        }

        public void setK(String k) {
            this.k = k;
        }

        public String getFiltertype() {
            return filtertype;
        }

        public void setFiltertype(String filtertype) {
            this.filtertype = filtertype;
        }

        public List<String> getV() {
            return v;
        }

        public void setV(List<String> v) {
            this.v = v;
        }
    }
}
