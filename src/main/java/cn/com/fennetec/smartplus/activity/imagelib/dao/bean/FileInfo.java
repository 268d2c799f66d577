package cn.com.fennetec.smartplus.activity.imagelib.dao.bean;

/**
 * Where an uploaded image is filed in the image library: type, sub type and owner.
 */
public class FileInfo {
    private String type;
    private String subtype;
    private String userid;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
