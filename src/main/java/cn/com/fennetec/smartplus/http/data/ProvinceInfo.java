/*
 * Serializable province entry holding a name, a long provinceid and an int locateid. The two ids
 * differ in width, so copying locateid into a long field such as AreaInfo.locateid widens without
 * loss, while the reverse would truncate.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * A province of the set-top-box area list.
 */
public class ProvinceInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String province;
    private long provinceid;
    private int locateid;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public long getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(long provinceid) {
        this.provinceid = provinceid;
    }

    public int getLocateid() {
        return locateid;
    }

    public void setLocateid(int locateid) {
        this.locateid = locateid;
    }
}
