/*
 * Describes one device property used as a linkage trigger or condition. It is Parcelable through
 * the same fastjson round trip as the other linkage types: writeToParcel emits the bean as a JSON
 * string and CREATOR parses it back through the no-argument constructor and setters. getString
 * builds the text the UI shows from dev_name and ref_value_name.
 */
package cn.com.fennetec.smartplus.http.data.linkage;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

/**
 * A device property in a linkage trigger or condition: device, property key, reference value,
 * how the value must move (trend_type) and how long it must hold (keeptime, ms).
 */
public class LinkageDevPropertyInfo implements Parcelable {

    private int type;

    private String idev_did;

    private String dev_name;

    private String ikey;

    /**
     * ref_value is the int compared against, and ref_value_name is its display text; the two are
     * set separately and never checked against each other.
     */
    private int ref_value;

    private String ref_value_name;

    private int trend_type;

    /**
     * As an int count of milliseconds, keeptime can reach at most 2147483647 ms, about 24.8 days.
     */
    private int keeptime;

    public LinkageDevPropertyInfo() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIdev_did() {
        return idev_did;
    }

    public void setIdev_did(String idev_did) {
        this.idev_did = idev_did;
    }

    public String getDev_name() {
        return dev_name;
    }

    public void setDev_name(String dev_name) {
        this.dev_name = dev_name;
    }

    public String getIkey() {
        return ikey;
    }

    public void setIkey(String ikey) {
        this.ikey = ikey;
    }

    public int getRef_value() {
        return ref_value;
    }

    public void setRef_value(int ref_value) {
        this.ref_value = ref_value;
    }

    public String getRef_value_name() {
        return ref_value_name;
    }

    public void setRef_value_name(String ref_value_name) {
        this.ref_value_name = ref_value_name;
    }

    public int getTrend_type() {
        return trend_type;
    }

    public void setTrend_type(int trend_type) {
        this.trend_type = trend_type;
    }

    public int getKeeptime() {
        return keeptime;
    }

    public void setKeeptime(int keeptime) {
        this.keeptime = keeptime;
    }

    /** Text shown for this property: device name and the chosen value's name. */
    public String getString(Context context) {
        // The result is built only from dev_name and ref_value_name. A single space is added only
        // when both are present: "Lamp" and "On" give "Lamp On", only "On" gives "On", and both
        // null give an empty string.
        StringBuilder sb = new StringBuilder();
        if (dev_name != null) {
            sb.append(dev_name);
        }
        if (ref_value_name != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(ref_value_name);
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every bean property, including the display fields, goes into the parcel as one JSON
        // string.
        dest.writeString(JSON.toJSONString(this));
    }

    public static final Creator<LinkageDevPropertyInfo> CREATOR = new Creator<LinkageDevPropertyInfo>() {
        @Override
        public LinkageDevPropertyInfo createFromParcel(Parcel source) {
            // Parses the string written by writeToParcel back into a new instance.
            return JSON.parseObject(source.readString(), LinkageDevPropertyInfo.class);
        }

        @Override
        public LinkageDevPropertyInfo[] newArray(int size) {
            return new LinkageDevPropertyInfo[size];
        }
    };
}
