// Stand-in for the device SDK's AC code description, written from the app's callers (not the vendor's code).
package cn.com.broadlink.blirdaconlib;

/** What an AC code file supports: counts first, then the values (arrays may be longer than the count). */
public class BLIrdaConProduct {
    public int status_count;
    public int mode_count;
    public int[] mode = new int[0];
    public int windspeed_count;
    public int[] windspeed = new int[0];
    public int windirect_count;
    public int[] windirect = new int[0];
    public int min_temperature;
    public int max_temperature;
}
