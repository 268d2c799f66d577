// Stand-in for the device SDK's AP list result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.data.controller;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.base.BLBaseResult;

/** The networks seen by a device in AP mode. */
public class BLGetAPListResult extends BLBaseResult {

    private List<BLAPInfo> list = new ArrayList<BLAPInfo>();

    public List<BLAPInfo> getList() {
        return list;
    }

    public void setList(List<BLAPInfo> list) {
        this.list = list;
    }
}
