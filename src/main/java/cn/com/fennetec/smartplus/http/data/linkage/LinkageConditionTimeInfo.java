/*
 * A time condition of a linkage: week days, periods and a timezone. It is Parcelable so it can
 * travel between Android components. Parceling writes the whole object as one fastjson string, and
 * CREATOR parses that string back. Only properties with bean getters and setters survive the round
 * trip.
 */
package cn.com.fennetec.smartplus.http.data.linkage;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

/**
 * A time condition of a linkage: week days ("1234567" style) and periods ("HH:mm-HH:mm").
 */
public class LinkageConditionTimeInfo implements Parcelable {

    private String weekdays;

    private ArrayList<String> validperiod = new ArrayList<String>();

    /**
     * An int that defaults to 0 when never set.
     */
    private int timezone;

    /**
     * The public no-argument constructor gives JSON.parseObject in CREATOR an empty instance to
     * fill through the setters.
     */
    public LinkageConditionTimeInfo() {
    }

    public String getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public ArrayList<String> getValidperiod() {
        return validperiod;
    }

    public void setValidperiod(ArrayList<String> validperiod) {
        this.validperiod = validperiod;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is the right content mask.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are ignored. A single string is written, so createFromParcel must read exactly
        // one string back.
        dest.writeString(JSON.toJSONString(this));
    }

    public static final Creator<LinkageConditionTimeInfo> CREATOR = new Creator<LinkageConditionTimeInfo>() {
        @Override
        public LinkageConditionTimeInfo createFromParcel(Parcel source) {
            return JSON.parseObject(source.readString(), LinkageConditionTimeInfo.class);
        }

        @Override
        public LinkageConditionTimeInfo[] newArray(int size) {
            // Only allocates an empty array, as Parcelable requires for typed array reads.
            return new LinkageConditionTimeInfo[size];
        }
    };
}
