/*
 * Integer and string codes for S1 sensors, grouped into nested classes by what they describe:
 * sensor types, protection modes, alarm and buzzer states, door and presence readings, trigger
 * conditions and task download states.
 */
package cn.com.fennetec.smartplus.http.data.s1;

public class S1Constant {

    public static final int CONFIG_LENGHT = 32;

    public static final String TYPE_CONT = "cont";
    public static final int SENSOR_SUB_NUM = 4;

    /**
     * The top-level flag pair uses 1 for on and 0 for off.
     */
    public static final int ENABLE = 1;
    public static final int UNENABLE = 0;

    public static class S1SensorType{
        public static final int IR = 33;
        public static final int IR2 = 36;
        public static final int IR_CEILING = 35;
        public static final int DOOR = 49;
        public static final int SMOKE = 81;

        //物理遥控器
        public static final int REMOTE_CONTROL= 145;
    }

    /**
     * IN_DOOR_PROTECT and OUT_DOOR_PROTECT are distinct bits, 1 and 2. ALL_PROTECT is 3, their
     * bitwise OR, so it covers both.
     */
    public static class S1SensorProtectEnable{
        public static final int UN_PROTECT = 0;
        public static final int IN_DOOR_PROTECT = 1;
        public static final int OUT_DOOR_PROTECT = 2;
        public static final int ALL_PROTECT = 3;
    }

    public static class ALARM_STATUS{
        public static final int NOMAL = 0;
        public static final int ALARM = 1;
    }

    /**
     * Uses the same values as ALARM_STATUS but is a separate set. Compare each field only against
     * the set that belongs to it.
     */
    public static class ALARM{
        public static final int NOMAL = 0;
        public static final int MUST_ALARM = 1;
    }

    /**
     * Reversed polarity: ENABLE is 0 and DISABLE is 1, the opposite of the top-level ENABLE and
     * UNENABLE. Mixing the two sets flips the meaning of a flag.
     */
    public static class ALARM_NOTICE{
        public static final int ENABLE = 0;
        public static final int DISABLE = 1;
    }

    public static class BUZZING{
        public static final int CHANGED = 0;
        public static final int RECIVED = 1;
        public static final int FORBIDDEN = 2;
    }

    public static class DOOR_VALUE{
        public static final int CLOSE = 0;
        public static final int OPEN = 1;
    }

    public static class IR_VALUE{
        public static final int NOBODY = 0;
        public static final int SOMEONE = 1;
    }

    //warnning sensor types value: IR/DOOR/SMOCKE
    public static final int WARNING_SENSRO = 0x40;

    /**
     * The condition codes are 0, 1 and 3; no code 2 is defined here.
     */
    public static class Trigger{
        public static final int CONDITION_UP = 0;
        public static final int CONDITION_DOWN = 1;
        public static final int CONDITION_ABS_EQUAL = 3;
    }

    public static class AddIftttState{
        public static final int IFTTT_DOWNLOAD_SUCCESS = 0;
        public static final int IFTTT_DOWNLOAD_RUN = 1;
        public static final int IFTTT_DOWNLOAD_FAIL = 2;
    }
}
