/*
 * Plain bean carrying one module id string; nothing checks that the id is non-null or exists.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Content of a scene entry that points at another module.
 */
public class BLModuleSceneContent {

    private String moduleId;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }
}
