/*
 * Extends BaseResult with one AreaInfo body holding a long locateid and a name. respbody stays
 * null when the reply has no body, so it must be checked before its fields are read.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * An area looked up by its id.
 */
public class QueryRmAreaInfoResult extends BaseResult {
    private AreaInfo respbody;

    public AreaInfo getRespbody() {
        return respbody;
    }

    public void setRespbody(AreaInfo respbody) {
        this.respbody = respbody;
    }

    /**
     * An area (province or city) of the IR code cloud.
     */
    public static class AreaInfo {
        /**
         * Held as a long here, while ProvinceInfo keeps its locateid as an int.
         */
        private long locateid;
        private String name;

        public long getLocateid() {
            return locateid;
        }

        public void setLocateid(long locateid) {
            this.locateid = locateid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
