package cn.com.fennetec.smartplus.data;

import cn.com.fennetec.smartplus.http.data.MS1XiaMiRadioTypeInfo;

/**
 * A Xiami radio: the same data as MS1XiaMiRadioTypeInfo.
 */
public class BLXiaMiRadioTypeInfo extends MS1XiaMiRadioTypeInfo {
}
