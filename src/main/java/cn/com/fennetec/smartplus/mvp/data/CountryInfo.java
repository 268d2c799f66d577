/*
 * Parcelable value that holds a country's display name and code so it can travel in Intents and
 * Bundles. The Parcel constructor and writeToParcel must keep the same field order.
 */
package cn.com.fennetec.smartplus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country of the location list: its display name (in the app language) and its code.
 */
public class CountryInfo implements Parcelable {

    private String country;
    private String code;

    public CountryInfo() {
    }

    /**
     * Reads in the order writeToParcel wrote, name first and then code; swapping either side swaps
     * the two values.
     */
    protected CountryInfo(Parcel in) {
        country = in.readString();
        code = in.readString();
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(country);
        dest.writeString(code);
    }

    /**
     * Parcelable needs this to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<CountryInfo> CREATOR = new Creator<CountryInfo>() {
        @Override
        public CountryInfo createFromParcel(Parcel in) {
            return new CountryInfo(in);
        }

        @Override
        public CountryInfo[] newArray(int size) {
            return new CountryInfo[size];
        }
    };
}
