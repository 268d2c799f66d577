/*
 * Serializable bean for one city, a name with a long id and an int id, so instances can go through
 * Java serialization.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;

/**
 * A city of the set-top-box area list.
 */
public class CityInfo implements Serializable {

    private String city;

    /**
     * Both numeric ids read 0 when unset, and cityid is a long while locateid is an int, so they
     * don't mix without a cast.
     */
    private long cityid;

    private int locateid;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public long getCityid() {
        return cityid;
    }

    public void setCityid(long cityid) {
        this.cityid = cityid;
    }

    public int getLocateid() {
        return locateid;
    }

    public void setLocateid(int locateid) {
        this.locateid = locateid;
    }
}
