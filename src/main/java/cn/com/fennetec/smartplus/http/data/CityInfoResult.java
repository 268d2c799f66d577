/*
 * Reply bean adding a CityInfo list to the fields of BaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Cities of one province.
 */
public class CityInfoResult extends BaseResult {

    /**
     * Empty, not null, on a new instance; setCityinfo replaces it by reference.
     */
    private List<CityInfo> cityinfo = new ArrayList<CityInfo>();

    public List<CityInfo> getCityinfo() {
        return cityinfo;
    }

    public void setCityinfo(List<CityInfo> cityinfo) {
        this.cityinfo = cityinfo;
    }
}
