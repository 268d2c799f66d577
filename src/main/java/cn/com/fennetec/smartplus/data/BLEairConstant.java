/*
 * Integer codes for five environment sensor kinds and two trigger directions. EAIRS lists the same
 * codes 0 to 4, but it is a public non-final array, so any write to it changes what every reader
 * sees.
 */
package cn.com.fennetec.smartplus.data;

public class BLEairConstant {

    public static int EAIRS[] = {0,1,2,3,4};

    public static class SensorType{
        public static final int EAIR_TEMP = 0;
        public static final int EAIR_HUMIDITY = 1;
        public static final int EAIR_LIGHT = 2;
        public static final int EAIR_AIR = 3;
        public static final int EAIR_VOICE = 4;
    }

    public static class Trigger {
        public static final int CONDITION_UP = 0;
        public static final int CONDITION_DOWN = 1;
    }
}
