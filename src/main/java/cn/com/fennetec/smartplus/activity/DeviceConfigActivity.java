package cn.com.fennetec.smartplus.activity;

import cn.com.fennetec.smartplus.activity.product.ConfigStepActivity;

/**
 * Wi-Fi configuration of the product "INTENT_OBJECT" for the room "INTENT_ROOM", opened from the
 * product page (directly or after its web page): the same steps as ConfigStepActivity.
 */
public class DeviceConfigActivity extends ConfigStepActivity {
}
