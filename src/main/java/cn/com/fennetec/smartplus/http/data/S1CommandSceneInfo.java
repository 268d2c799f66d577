/*
 * Groups the device commands of one S1 scene under the scene's name, module id and order. Its
 * content list holds S1CommandDevicelInfo entries, and the whole object is Serializable like its
 * entries.
 */
package cn.com.fennetec.smartplus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene an S1 linkage runs: the scene module and the device commands it is made of.
 */
public class S1CommandSceneInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String moduleId;
    private int order;
    /**
     * The list starts empty rather than null, so getContent can be iterated at once. That holds
     * unless setContent replaces the list with null.
     */
    private List<S1CommandDevicelInfo> content = new ArrayList<S1CommandDevicelInfo>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<S1CommandDevicelInfo> getContent() {
        return content;
    }

    public void setContent(List<S1CommandDevicelInfo> content) {
        this.content = content;
    }
}
