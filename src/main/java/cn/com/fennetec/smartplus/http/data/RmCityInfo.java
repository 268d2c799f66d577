/*
 * Serializable pair of province and city names with a fixed serialVersionUID. It keeps names only
 * and no ids.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * Province and city names of a set-top-box area.
 */
public class RmCityInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String province;
    private String city;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
