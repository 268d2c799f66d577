/*
 * Holds fixed 32-character lowercase hex product-id strings for device models, plus three
 * predicates that test a pid against small groups of them. Each check uses String.equals, so
 * matching is exact and case-sensitive: an uppercase form of a listed pid gives false, and a null
 * pid throws NullPointerException.
 */
package cn.com.fennetec.smartplus.data;

public class BLPidConstants {
    public static final String MS1 = "0000000000000000000000001f270000";
    public static final String RMAC = "0000000000000000000000008c270000";
    public static final String RM2 = "00000000000000000000000012270000";
    public static final String RM_PRO_PLUS= "0000000000000000000000002a270000";
    public static final String RM_PRO_PLUS_NO_ENVTEMP= "0000000000000000000000009d270000";
    public static final String RM_PRO_433_PLUS = "00000000000000000000000087270000";
    public static final String RM_HOME_PLUS = "00000000000000000000000083270000";
    public static final String PID_TC1 = "0000000000000000000000005fea0000";
    public static final String PID_TC2 = "00000000000000000000000060ea0000";

    public static final String SP_MINI_V1 = "00000000000000000000000020270000";
    public static final String SP_MINI_V2 = "00000000000000000000000028270000";

    public static final String CAMERA = "00000000000000000000000021270000";//摄像头

    public static final String CAMERA_YS = "0000000000000000000000008d270000";

    public static final String KNX_CURTAIL = "0000000000000000000000005b9c0000";

    public static final String KNX_LAMP_2 = "000000000000000000000000659c0000";

    public static final String SR1="000000000000000000000000a3270000";

    public static final String A1 = "00000000000000000000000014270000";

    public static final String S1 = "00000000000000000000000022270000";//红外探测

    public static final String RILI_AC="0000000000000000000000005d9c0000";

    public static final String TTS = "000000000000000000000000489c0000";

    public static final String HUMAN = "000000000000000000000000479c0000";

    public static final String WEATHER = "000000000000000000000000469c0000";//天气

    /**
     * True only for A1, SR1 and S1; any other pid, including CAMERA, gives false.
     */
    public static boolean isSensorDev(String pid) {
        if (pid.equals(A1)||pid.equals(SR1)||pid.equals(S1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only for CAMERA and CAMERA_YS.
     */
    public static boolean isCamera(String pid) {
        if (pid.equals(CAMERA) || pid.equals(CAMERA_YS)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Five RM pids count here; RMAC, PID_TC1 and PID_TC2 are not among them, so isRM(RMAC) returns
     * false.
     */
    public static boolean isRM(String pid) {
        if (pid.equals(RM_HOME_PLUS) || pid.equals(RM_PRO_PLUS_NO_ENVTEMP) || pid.equals(RM_PRO_433_PLUS)||pid.equals(RM2)||pid.equals(RM_PRO_PLUS)) {
            return true;
        } else {
            return false;
        }

    }
}
