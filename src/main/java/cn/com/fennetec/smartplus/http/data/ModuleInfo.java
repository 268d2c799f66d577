/*
 * Holds one module: its family, id and room, its display data, several int codes, and a list of
 * ModuleContent entries, one per device of the module. The outer fields describe the module itself
 * and the nested entries describe its devices; each level keeps its own order value.
 */
package cn.com.fennetec.smartplus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A module (device panel, remote, scene ...) as the cloud stores it.
 */
public class ModuleInfo {
    private String familyid;
    private String moduleid;
    private String roomid;
    private String name;
    private String icon;
    /**
     * This order ranks the module itself; ModuleContent.order is a separate rank for its devices,
     * and nothing in this class sorts by either.
     */
    private int order;
    /**
     * flag, moduletype and followdev are int codes that default to 0; this class does not define
     * their values.
     */
    private int flag;
    private int moduletype;
    private int followdev;
    private String scenetype;
    /**
     * extend is free text stored as given; nothing here parses it.
     */
    private String extend;
    /**
     * Starts empty and is returned live, so devices can be added through getModuledev();
     * setModuledev replaces the list, null included.
     */
    private List<ModuleContent> moduledev = new ArrayList<ModuleContent>();

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getModuletype() {
        return moduletype;
    }

    public void setModuletype(int moduletype) {
        this.moduletype = moduletype;
    }

    public int getFollowdev() {
        return followdev;
    }

    public void setFollowdev(int followdev) {
        this.followdev = followdev;
    }

    public String getScenetype() {
        return scenetype;
    }

    public void setScenetype(String scenetype) {
        this.scenetype = scenetype;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public List<ModuleContent> getModuledev() {
        return moduledev;
    }

    public void setModuledev(List<ModuleContent> moduledev) {
        this.moduledev = moduledev;
    }

    /**
     * A device of the module; content is the module-type specific JSON (buttons, scene content ...).
     */
    public static class ModuleContent {
        private String did;
        /**
         * The device is named by the did and sdid strings; nothing here checks that either is set.
         */
        private String sdid;
        private int order;
        /**
         * content is stored and returned as raw text; no parsing happens in this class.
         */
        private String content;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public String getSdid() {
            return sdid;
        }

        public void setSdid(String sdid) {
            this.sdid = sdid;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
