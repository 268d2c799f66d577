/*
 * Declares module creation, deletion and list syncing for a family. Creation and deletion report
 * back through callback interfaces rather than return values, while the list update returns a
 * family edit result. Callers supply the device and room a new module is built from through the
 * creation callback.
 */
package cn.com.fennetec.smartplus.mvp.model;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLModuleInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;
import cn.com.fennetec.smartplus.http.data.CreateModuleInfo;
import cn.com.fennetec.smartplus.http.data.FamilyEditResult;
import cn.com.fennetec.smartplus.http.data.ModuleInfo;

import java.util.List;

public interface BLModuleModel {

	/***
	 * @description:添加模块
	 */
    void createModule(String familyId, String user, int categoryId , int moduleSn, String roomId, CreateModuleInterfacer cimer);

	/***
	 * @description:删除模块
	 */
	void deleteModule(Object module,DeleteInterfacer dcor);

    /**
     * @description:更新模块列表到服务器
     */
    FamilyEditResult updateModuleList(List<BLModuleInfo> moduleList);

    /**
     * Told about the removed module together with its source device, and separately when family
     * data changes.
     */
    interface DeleteInterfacer{
    	void onDeleteSuccess(BLModuleInfo delmodule,BLDeviceInfo srcdev);
        void onFamilyDataUpdate();
	}

    /**
     * Supplies the device and selected room for a single new module, then receives the created
     * module, its content list and a request to refresh family info.
     */
    interface CreateModuleInterfacer {
        BLDNADevice deviceInfo();
        BLRoomInfo selectRoom();
        void updateFamilyInfo();
        void createSuccess(BLModuleInfo newmodule);
        void moduleContet(List<ModuleInfo.ModuleContent> modulec);
    }

    /**
     * Batch counterpart that supplies a device list and the list of modules to create instead of
     * one device and room.
     */
    interface CreateModuleListInterfacer {
        List<BLDNADevice> deviceList();
        List<CreateModuleInfo> getCreateModuleList();
        void updateFamilyInfo();
        void createSuccess(BLModuleInfo newmodule);
    }
}
