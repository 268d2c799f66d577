/*
 * Holds camera-flow state in public static fields shared across the process: chosen device, chosen
 * room, a config flag and a destination type, each starting null or false.
 */
package cn.com.fennetec.smartplus.data;

import cn.com.fennetec.smartplus.db.data.BLDeviceInfo;
import cn.com.fennetec.smartplus.db.data.BLRoomInfo;

public class BLCameraInfo {

    public static BLDeviceInfo deviceInfo = null;
    public static boolean isFromConfig = false;
    public static BLRoomInfo mChooseRoom = null;
    /**
     * Computed in int arithmetic before widening to long; the product is 604800000, which is below
     * the int maximum, so it does not overflow.
     */
    public static long expire = 7*24*60*60*1000;
    public static Type toType;

    public enum Type{
        TO_CAMERA_DETAIL,
        TO_ADD_PRODUCT
    }


    public static void login(){

    }



}
