/*
 * Declares helpers for linking devices to modules. A caller can open the parameter selection
 * screen for a module, or find the room of a module's device id. It can also load a family's
 * linkable devices, using the given database helper, and deliver them to a listener.
 */
package cn.com.fennetec.smartplus.mvp.model;

import android.content.Context;

import cn.com.fennetec.smartplus.db.DatabaseHelper;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.mvp.view.DevLinkQueryListener;

public interface DevLinkModel {

    /***
     * @description:跳转到参数选择界面
    */
    void toLinkDevParamSelectActivity(Context context, BLModuleInfo module,String requestParam);

    void toLinkDevParamSelectActivity(Context context, BLModuleInfo module,String requestParam,int cancelCode);

    BLRoomInfo queryDevRoom(String module_did);
    
	void queryFamilyLinkDevList(DevLinkQueryListener listener,DatabaseHelper databaseHelper,String familyId);
}
