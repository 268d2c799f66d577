package cn.com.fennetec.smartplus.data;

import cn.com.fennetec.smartplus.http.data.MS1XiaMiRankTypeInfo;

/**
 * A Xiami chart: the same data as MS1XiaMiRankTypeInfo.
 */
public class BLXiaMiRankTypeInfo extends MS1XiaMiRankTypeInfo {
}
