package cn.com.fennetec.smartplus.activity.imagelib.dao.bean;

/**
 * Body of a module edit: family version and the module.
 */
public class ModuleBean {
    private String version;
    private ModuleInfo moduleinfo;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public ModuleInfo getModuleinfo() {
        return moduleinfo;
    }

    public void setModuleinfo(ModuleInfo moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    /**
     * The module fields sent by the edit.
     */
    public static class ModuleInfo {
        private String moduleid;
        private String name;
        private String icon;
        private int flag;
        private int order;
        private int moduletype;
        private String scenetype;
        private int followdev;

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

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public int getModuletype() {
            return moduletype;
        }

        public void setModuletype(int moduletype) {
            this.moduletype = moduletype;
        }

        public String getScenetype() {
            return scenetype;
        }

        public void setScenetype(String scenetype) {
            this.scenetype = scenetype;
        }

        public int getFollowdev() {
            return followdev;
        }

        public void setFollowdev(int followdev) {
            this.followdev = followdev;
        }
    }
}
