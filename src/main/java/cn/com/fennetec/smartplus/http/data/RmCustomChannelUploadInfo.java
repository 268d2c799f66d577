/*
 * Carrier of six strings: the reporting user, the province, city and provider the channel belongs
 * to, the channel name and its serial number. Nothing is validated or defaulted, so every field is
 * null until set. The fields use camelCase, unlike the lowercase names of the neighbouring request
 * classes, which matters if the payload is mapped to JSON keys by field name.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * A channel the user added by hand, reported to the cloud.
 */
public class RmCustomChannelUploadInfo {
    private String userId;
    private String province;
    private String city;
    private String provider;
    private String channelName;
    private String channelSerialnum;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelSerialnum() {
        return channelSerialnum;
    }

    public void setChannelSerialnum(String channelSerialnum) {
        this.channelSerialnum = channelSerialnum;
    }
}
