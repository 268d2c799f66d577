package cn.com.fennetec.smartplus.data;

/**
 * <h1>摄像头动作类型</h1>
 * <p>
 * <b>Description: 摄像头动作类型</b>
 * <p>
 *
 */
public class CameraTriggerType {
    //摇晃
    public static final int MOVE = 10002;
    //摇晃状态
    //无动作
    public static final int MOVE_NOBODY = 0;
    //有动作
    public static final int MOVE_MOVING = 1;

    //人体
    public static final int PIR = 10003;
    //人体状态
    //无人体
    public static final int PIR_NOBODY = 0;
    //有人体
    public static final int PIR_MOVING = 1;

    //光感
    public static final int LIGHT = 10004;
    //光感状态
    //光亮
    public static final int LIGHT_BRIGHT = 0;
    //昏暗
    public static final int LIGHT_DARK = 1;

}
