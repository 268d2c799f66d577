/*
 * Reply bean adding a BLRmBrandInfo list to the common error and message fields.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.fennetec.smartplus.db.data.BLRmBrandInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * Air conditioner brands of the cloud code library.
 */
public class CloudAcBrandResponse extends BaseResult {

    /**
     * Empty on a new instance, so check isSuccess rather than emptiness to tell a failure.
     */
    private List<BLRmBrandInfo> brand = new ArrayList<BLRmBrandInfo>();

    public List<BLRmBrandInfo> getBrand() {
        return brand;
    }

    public void setBrand(List<BLRmBrandInfo> brand) {
        this.brand = brand;
    }
}
