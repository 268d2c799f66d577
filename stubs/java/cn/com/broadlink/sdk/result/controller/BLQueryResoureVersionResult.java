// Stand-in for the device SDK's resource version query result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.controller;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.base.BLBaseResult;

/** Latest script or UI versions, one entry per product id asked for and known. */
public class BLQueryResoureVersionResult extends BLBaseResult {

    private List<BLResourceVersion> versions = new ArrayList<BLResourceVersion>();

    public List<BLResourceVersion> getVersions() {
        return versions;
    }
}
