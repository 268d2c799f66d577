/*
 * Payload of CreateModuleListResult: a version string and one CreateModuleListInfo per added
 * module.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Ids of the added modules and the family's new version.
 */
public class CreateModuleListResultInfo {

    private String version;

    /**
     * Empty rather than null on a new instance; the setter keeps the given list by reference.
     */
    private List<CreateModuleListInfo> modulelist = new ArrayList<CreateModuleListInfo>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<CreateModuleListInfo> getModulelist() {
        return modulelist;
    }

    public void setModulelist(List<CreateModuleListInfo> modulelist) {
        this.modulelist = modulelist;
    }
}
