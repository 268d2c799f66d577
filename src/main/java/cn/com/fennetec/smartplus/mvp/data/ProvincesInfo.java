/*
 * Parcelable value that holds a province's display name and code; MatchCountryProvinceInfo nests
 * it as the optional second half of a location.
 */
package cn.com.fennetec.smartplus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A province (state) of a country of the location list: its display name and its code.
 */
public class ProvincesInfo implements Parcelable {

    private String province;
    private String code;

    public ProvincesInfo() {
    }

    /**
     * The field order must match writeToParcel: name, then code.
     */
    protected ProvincesInfo(Parcel in) {
        province = in.readString();
        code = in.readString();
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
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
        // The strings may be null, because Parcel.writeString records null and readString returns
        // it, so an unset code survives the round trip.
        dest.writeString(province);
        dest.writeString(code);
    }

    /**
     * Parcel.readParcelable in MatchCountryProvinceInfo uses this Creator to rebuild the nested
     * province.
     */
    public static final Creator<ProvincesInfo> CREATOR = new Creator<ProvincesInfo>() {
        @Override
        public ProvincesInfo createFromParcel(Parcel in) {
            return new ProvincesInfo(in);
        }

        @Override
        public ProvincesInfo[] newArray(int size) {
            return new ProvincesInfo[size];
        }
    };
}
