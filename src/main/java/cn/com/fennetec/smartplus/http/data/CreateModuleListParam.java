/*
 * Request bean for a batch add: a family version plus CreateModuleInfo entries, with no user or
 * family id fields of its own.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds several modules to a family at once.
 */
public class CreateModuleListParam {

    private String version;

    /**
     * Empty on a new instance, so entries can be added straight through getModulelist.
     */
    private List<CreateModuleInfo> modulelist = new ArrayList<CreateModuleInfo>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<CreateModuleInfo> getModulelist() {
        return modulelist;
    }

    public void setModulelist(List<CreateModuleInfo> modulelist) {
        this.modulelist = modulelist;
    }
}
