/*
 * Groups a ModuleInfo with two DeviceInfoParam beans; CreateModuleListParam holds a list of these.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A module to add, with the device and sub-device it belongs to.
 */
public class CreateModuleInfo {

    private ModuleInfo moduleinfo;

    private DeviceInfoParam devinfo;

    /**
     * Same type as devinfo, so one bean shape describes both; it stays null unless set.
     */
    private DeviceInfoParam subdevinfo;

    public ModuleInfo getModuleinfo() {
        return moduleinfo;
    }

    public void setModuleinfo(ModuleInfo moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    public DeviceInfoParam getDevinfo() {
        return devinfo;
    }

    public void setDevinfo(DeviceInfoParam devinfo) {
        this.devinfo = devinfo;
    }

    public DeviceInfoParam getSubdevinfo() {
        return subdevinfo;
    }

    public void setSubdevinfo(DeviceInfoParam subdevinfo) {
        this.subdevinfo = subdevinfo;
    }
}
