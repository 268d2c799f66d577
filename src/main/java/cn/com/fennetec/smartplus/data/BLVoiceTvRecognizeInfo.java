/*
 * Pairs a BLRmButtonInfo with a BLModuleInfo in one object; both references are null until set and
 * are stored as passed, without copying.
 */
package cn.com.fennetec.smartplus.data;

import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;

public class BLVoiceTvRecognizeInfo{
    private BLRmButtonInfo btnInfo;
    private BLModuleInfo moduleInfo;

    public BLRmButtonInfo getBtnInfo() {
        return btnInfo;
    }
    public void setBtnInfo(BLRmButtonInfo btnInfo) {
        this.btnInfo = btnInfo;
    }
    public BLModuleInfo getModuleInfo() {
        return moduleInfo;
    }
    public void setModuleInfo(BLModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }
}
