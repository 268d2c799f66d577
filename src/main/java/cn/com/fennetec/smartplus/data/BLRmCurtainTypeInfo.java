/*
 * Holds one curtain model entry, whose versionid and version go back in BLRmCurtainUrlParam. It is
 * Serializable so an instance can be passed on as serialized data, with serialVersionUID fixed at
 * 1.
 */
package cn.com.fennetec.smartplus.data;

import java.io.Serializable;

/**
 * A model (version) of a curtain motor brand; pid names its control script.
 */
public class BLRmCurtainTypeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int versionid;
    private String version;
    private String pid;

    public int getVersionid() {
        return versionid;
    }

    public void setVersionid(int versionid) {
        this.versionid = versionid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
