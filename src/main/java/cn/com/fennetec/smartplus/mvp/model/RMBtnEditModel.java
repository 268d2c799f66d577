/*
 * Declares edits to infrared remote module buttons, one at a time or as a list.
 */
package cn.com.fennetec.smartplus.mvp.model;

import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;

import java.util.List;

public interface RMBtnEditModel {

    void editRMModuleBtn(BLRmButtonInfo btnInfo);

    void editRMModuleBtnList(List<BLRmButtonInfo> btnList);

}
