/*
 * Integer codes 0 to 6 for kinds of action such as switch, timer, delay, repeat, cycle and common
 * task; each value is distinct.
 */
package cn.com.fennetec.smartplus.data;

public class BLActionType {
    public static final int ACTION_SWITCH = 0;
    public static final int ACTION_RAND = 1;
    public static final int ACTION_TIMER = 2;
    public static final int ACTION_DELEAY = 3;
    public static final int ACTION_REPEAT = 4;
    public static final int ACTION_CYCLE = 5;
    public static final int ACTION_COMMON_TASK = 6;
}
