/*
 * Names one curtain model for the script request: devtypeid, brandid from BLRmCurtainBrandInfo,
 * and versionid and version from BLRmCurtainTypeInfo. Int fields left unset are sent as 0, and
 * version as null.
 */
package cn.com.fennetec.smartplus.data;

/**
 * Asks for the script download of one curtain model.
 */
public class BLRmCurtainUrlParam {
    private int devtypeid;
    private int brandid;
    private int versionid;
    private String version;

    public int getDevtypeid() {
        return devtypeid;
    }

    public void setDevtypeid(int devtypeid) {
        this.devtypeid = devtypeid;
    }

    public int getBrandid() {
        return brandid;
    }

    public void setBrandid(int brandid) {
        this.brandid = brandid;
    }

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
}
