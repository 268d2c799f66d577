/*
 * Holds the number of nodes in a sleep curve.
 */
package cn.com.fennetec.smartplus.common.rm;

public class RMSleepCurveConstants {
    public static final int SLEEP_NODE_NUM = 5;
}
