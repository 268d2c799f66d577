// Stand-in for the device SDK's icon upload result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.result.account;

import cn.com.broadlink.base.BLBaseResult;

/** Where the uploaded user icon is now kept. */
public class BLModifyUserIconResult extends BLBaseResult {

    private String icon;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
