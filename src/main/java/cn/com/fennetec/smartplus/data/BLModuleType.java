/*
 * Integer module type codes for scenes, statistics, control centre, RM remote kinds and sensors,
 * plus bit flags and helpers that classify a code. isRmModule and isRmTCModule test membership in
 * fixed sets of RM codes. getS1ModuleType maps a numeric product id to one of the sensor codes.
 */
package cn.com.fennetec.smartplus.data;

/**
 * 设备模块类型
 */
public class BLModuleType {
    public static final int SCENE = 0;
    public static final int SP = 1;
    public static final int STATISTICS = 2;
    public static final int COMMON = 3;
    public static final int CONTROL_CENTRE = 4;
    public static final int CUSTOM_SCENE = 5;
    public static final int HOME_KIT = 6;

    /**
     * Sensor codes start at 100, apart from the 0 to 6 module codes and the 10 to 24 RM range, so
     * the three groups never overlap.
     */
    public static final int SENSOR_GAS = 100;
    public static final int SENSOR_SMOKE_DETECTOR = 101;
    public static final int SENSOR_SECURITY = 102;
    public static final int SENSOR_IR = 103;
    public static final int SENSOR_DOOR = 104;


    //RM
    public static final int RM_AC = 10;
    public static final int RM_TV = 11;
    public static final int RM_TOPBOX = 12;
    public static final int RM_TOPBOX_CHANNEL = 14;
    public static final int RM_TC_1 = 15;
    public static final int RM_TC_2 = 16;
    public static final int RM_TC_3 = 17;
    public static final int RM_CURTAIN = 18;
    public static final int RM_LAMP = 19;
    public static final int RM_COMMON = 20;
    public static final int RM_LAMP_RADIO = 21;
    public static final int RM_CURTAIN_RADIO = 22;
    public static final int RM_CUSTOM_AC = 23;
    public static final int FENNETEC_GATEWAY = 24;


    //属性
    //采用按位与的方式设置判断
    public static final int ATTR_FLOW_DEV=1;
    /**
     * Flags are single bits and combine with |. For example, 1 | 2 = 3, and 3 & FLAG_HOME_HINT =
     * 2, which is non-zero, so the hint is set. FLAG_NORMAL, at 0, means no bit is set.
     */
    public static final int FLAG_HOME_HINT=2;
    public static final int FLAG_NORMAL=0;

    /**
     * True for every RM_ constant except FENNETEC_GATEWAY; a new RM type must be added here to be
     * recognised.
     */
    public static final boolean isRmModule(int dev_type){

        // Codes 0 to 6 and sensor codes 100 to 104 all fall through to false.
        if(dev_type == RM_AC

                ||dev_type == RM_TC_1
                ||dev_type == RM_TC_2
                ||dev_type == RM_TC_3
                ||dev_type == RM_TV
                ||dev_type == RM_TOPBOX
                ||dev_type ==RM_TOPBOX_CHANNEL
                ||dev_type == RM_CURTAIN
                ||dev_type == RM_LAMP
                ||dev_type == RM_CURTAIN_RADIO
                ||dev_type == RM_LAMP_RADIO
                ||dev_type == RM_COMMON
                ||dev_type == RM_CUSTOM_AC){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Accepts 15, 16 and 17 only; each is also accepted by isRmModule, so this is a subset test.
     */
    public static final boolean isRmTCModule(int dev_type){
        if(dev_type == RM_TC_1
                ||dev_type == RM_TC_2
                ||dev_type == RM_TC_3
        ){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Any pid not listed falls through to SENSOR_SECURITY, so no input is rejected. For example,
     * 0x31 gives SENSOR_DOOR (104), while 0x22 gives SENSOR_SECURITY (102).
     */
    public static int getS1ModuleType(long pidVar) {
        if (pidVar == 0x21L || pidVar == 0x24L || pidVar == 0x23L) {
            return SENSOR_IR;
        } else if (pidVar == 0x31L) {
            return SENSOR_DOOR;
        } else if (pidVar == 0x51L) {
            return SENSOR_SMOKE_DETECTOR;
        } else {
            return SENSOR_SECURITY;
        }
    }

}
