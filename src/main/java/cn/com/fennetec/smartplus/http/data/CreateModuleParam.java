/*
 * Request bean for a single module change, combining the caller's user id, the family version, the
 * module with its device and sub-device beans, and room-move fields. The same module and device
 * trio appears in CreateModuleInfo, which lacks the user, version and move fields.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * Adds or changes one module (with its device and sub-device); movetype 1 moves it to newroomid.
 */
public class CreateModuleParam {

    private String userid;

    private String version;

    private ModuleInfo moduleinfo;

    private DeviceInfoParam devinfo;

    /**
     * Same type as devinfo; stays null unless set.
     */
    private DeviceInfoParam subdevinfo;

    /**
     * Plain int, 0 when unset; this class never reads it or newroomid, so how they pair is left to
     * the sender.
     */
    private int movetype;

    private String newroomid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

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

    public int getMovetype() {
        return movetype;
    }

    public void setMovetype(int movetype) {
        this.movetype = movetype;
    }

    public String getNewroomid() {
        return newroomid;
    }

    public void setNewroomid(String newroomid) {
        this.newroomid = newroomid;
    }
}
