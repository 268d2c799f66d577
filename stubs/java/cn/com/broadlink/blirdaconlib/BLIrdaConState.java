// Stand-in for the device SDK's AC state, written from the app's callers (not the vendor's code).
package cn.com.broadlink.blirdaconlib;

/** The air conditioner state an IR frame should carry. */
public class BLIrdaConState {
    /** 1 on, 0 off. */
    public int status;
    /** 0 auto, 1 cool, 2 dry, 3 fan, 4 heat. */
    public int mode;
    public int temperature;
    public int wind_speed;
    public int wind_direct;
    public int hour;
    public int minute;
}
