/*
 * Navigation callbacks for adding a product; each opens one configuration flow: Wi-Fi, toConfigTc,
 * virtual devices, a given sub-device list, or a list of local virtual devices.
 */
package cn.com.fennetec.smartplus.mvp.view;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public interface ProductAddListener {
    /**
     * 进入Wi-Fi配置界面
     */
    void toConfigWiFiDev();

    void toConfigTc();
    /**
     *跳转到虚拟设备配置界面
     */
    void toConfigVirtualDev();
    /**
     *要配置的子设备列表。
     */
    void toConfigSubDev(List<BLDeviceInfo> devs);

    void toConfigLocalVirtualDev(ArrayList<BLDNADevice> devs);
}
