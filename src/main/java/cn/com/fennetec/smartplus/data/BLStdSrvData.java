/*
 * Extends BLStdData with did, prop and srv strings; prop starts as "stdctrl", while did and srv
 * stay null until set.
 */
package cn.com.fennetec.smartplus.data;

import cn.com.broadlink.sdk.data.controller.BLStdData;

public class BLStdSrvData extends BLStdData {

    private      String did;
    /**
     * This default applies to every new instance, and setProp can replace it.
     */
    private      String prop = "stdctrl";
    private      String srv;


    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public String getSrv() {
        return srv;
    }

    public void setSrv(String srv) {
        this.srv = srv;
    }
}
