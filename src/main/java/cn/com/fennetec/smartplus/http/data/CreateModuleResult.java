/*
 * Reply bean adding a module id and a family version string to BaseResult.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Reply to adding or changing one module.
 */
public class CreateModuleResult extends BaseResult {

    /**
     * Both fields are null on a fresh instance, so check isSuccess before using them.
     */
    private String moduleid;

    private String version;

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
