/*
 * Callbacks around a remote-control button edit; end receives the button list and the family edit
 * result.
 */
package cn.com.fennetec.smartplus.mvp.view;

import cn.com.fennetec.smartplus.db.data.BLRmButtonInfo;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;

import java.util.List;

/**添加遥控器按钮修改界面的监听
 *
 */
public interface RMBtnEditListener {
     void start();
     void end(List<BLRmButtonInfo> blRmButtonInfo, FamilyEditResult result);

}
