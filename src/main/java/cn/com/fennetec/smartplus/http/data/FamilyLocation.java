/*
 * Small Serializable bean that FamilyInfo nests as its location, holding country and province
 * strings that are set and read only through the accessors below.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * Country and province codes of a family's location.
 */
public class FamilyLocation implements Serializable {

    private String country;

    private String province;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
