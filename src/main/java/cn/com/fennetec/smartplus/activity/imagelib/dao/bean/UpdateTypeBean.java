package cn.com.fennetec.smartplus.activity.imagelib.dao.bean;

import java.io.Serializable;

/**
 * What the image library is opened for (see ImageLibCmd) and for which item (id, idType); orther carries extra flags.
 */
public class UpdateTypeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private int updateCmd;
    private String idType;
    private String id;
    private String orther = "";

    public int getUpdateCmd() {
        return updateCmd;
    }

    public void setUpdateCmd(int updateCmd) {
        this.updateCmd = updateCmd;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOrther() {
        return orther;
    }

    public void setOrther(String orther) {
        this.orther = orther;
    }
}
