/*
 * Identifies one changed set-top-box channel by province, city and provider ids plus the channel
 * id. It carries the new serial number, and StbChannelModifyParam collects many of these into one
 * upload.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * One set-top-box channel number the user changed, sent back to the cloud.
 */
public class StbChannelModifyInfo {
    private long cityid;
    private long providerid;
    private long provinceid;
    private long channelid;
    /**
     * serialnum is an int while the four ids are longs; unset fields stay 0.
     */
    private int serialnum;

    public long getCityid() {
        return cityid;
    }

    public void setCityid(long cityid) {
        this.cityid = cityid;
    }

    public long getProviderid() {
        return providerid;
    }

    public void setProviderid(long providerid) {
        this.providerid = providerid;
    }

    public long getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(long provinceid) {
        this.provinceid = provinceid;
    }

    public long getChannelid() {
        return channelid;
    }

    public void setChannelid(long channelid) {
        this.channelid = channelid;
    }

    public int getSerialnum() {
        return serialnum;
    }

    public void setSerialnum(int serialnum) {
        this.serialnum = serialnum;
    }
}
