/*
 * Bean for one remote-control action, holding a name, an int type, a function string, two
 * alternative icon sources and an optional BLRmButtonInfo; no code here ties these fields
 * together.
 */
package cn.com.fennetec.smartplus.http.data;

import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;

/**
 * A quick action shown on the remote control screen: a fixed function or a learnt button.
 */
public class BLRMActionsInfo {

    private String name;

    private int type;

    private String funcation;

    /**
     * An int resource id and a path string are both kept; the bean never chooses between them, and
     * they read 0 and null when unset.
     */
    private int iconResId;

    private String iconPath;

    /**
     * Null until set; the setter stores the given object by reference.
     */
    private BLRmButtonInfo rmBtnInfo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFuncation() {
        return funcation;
    }

    public void setFuncation(String funcation) {
        this.funcation = funcation;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public BLRmButtonInfo getRmBtnInfo() {
        return rmBtnInfo;
    }

    public void setRmBtnInfo(BLRmButtonInfo rmBtnInfo) {
        this.rmBtnInfo = rmBtnInfo;
    }
}
