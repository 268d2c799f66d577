/*
 * URL templates for the S1 task-list, sensor-data and push endpoints, grouped by the host each one
 * targets.
 */
package cn.com.fennetec.smartplus.http.data.s1;

/**
 * Each template has a single %1$s placeholder inside the host name, so it must pass through
 * String.format with the host prefix as the first argument. Used raw, the host name still contains
 * the placeholder text.
 */
public class S1ApiUrls {
    // s1获取ifttt信息接口
    public static final String S1_GET_IFTTT_INFO = "http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/downapp";

    // s1修改ifttt
    public static final String S1_EDIT_IFTTT = "http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/modify";

    /**
     * Same host and path as S1_GET_IFTTT_INFO except for the last path segment.
     */
    public static final String S1_FIR_GET_IFTTT_INFO = "http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/download";

    // s1增加一个ifttt
    public static final String S1_ADD_IFTTT = "http://%1$s-ifttt.ibroadlink.com/sensor/tasklist/upload";

    /**
     * Sensor info is served by the clouddb host, the same host as the history queries below, not
     * by the task-list host.
     */
    public static final String S1_GET_SENSOR_INFO = "http://%1$s-clouddb.ibroadlink.com/sensor/getinfo";

    // 获取S1某一类传感器指定时间内的所有历史日志
    public static final String S1_GET_HISTORY_INFO = "http://%1$s-clouddb.ibroadlink.com/sensor/history/status";

    // 获取S1的某一个传感器状态日志
    public static final String S1_GET_HISTORY_INFO2 = "http://%1$s-clouddb.ibroadlink.com/sensor/history/query";

    /**
     * Push registration and its query both use the push host and differ only in the final path
     * segment.
     */
    public static final String S1_PUSH_REGISTER = "http://%1$s-push.ibroadlink.com/push/register";

    public static final String S1_PUSH_REGISTER_QUERY = "http://%1$s-push.ibroadlink.com/push/query";

    // S1获取各个传感器最近的一次历史记录
    public static final String S1_GET_ALL_SENSOR_HISTORY_INFO = "http://%1$s-clouddb.ibroadlink.com/sensor/history/allstatus";

}
