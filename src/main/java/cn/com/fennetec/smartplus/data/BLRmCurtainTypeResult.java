/*
 * Wraps a list of BLRmCurtainTypeInfo entries under the field version; it stays null until
 * setVersion stores the caller's list reference.
 */
package cn.com.fennetec.smartplus.data;

import java.util.ArrayList;

/**
 *
 *<h1>子模块类型结果</h1>
 * <p>
 * <b>Description:子模块类型result</b>
 * <P>
 *
 */
public class BLRmCurtainTypeResult {
    //版本列表
    private ArrayList<BLRmCurtainTypeInfo> version;

    public ArrayList<BLRmCurtainTypeInfo> getVersion() {
        return version;
    }

    public void setVersion(ArrayList<BLRmCurtainTypeInfo> version) {
        this.version = version;
    }
}
