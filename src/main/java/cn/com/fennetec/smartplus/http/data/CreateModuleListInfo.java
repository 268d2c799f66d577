/*
 * Element of CreateModuleListResultInfo.modulelist, pairing a module id string with a name; both
 * are null until set.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Id given to one module of a module list.
 */
public class CreateModuleListInfo {

    private String moduleid;

    private String name;

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
