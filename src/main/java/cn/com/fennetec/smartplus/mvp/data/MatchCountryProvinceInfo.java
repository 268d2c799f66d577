/*
 * Pairs a CountryInfo with an optional ProvincesInfo as one Parcelable selection. Both are nested
 * through writeParcelable, so either may be null. copy() gives callers a selection they can edit
 * on its own.
 */
package cn.com.fennetec.smartplus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chosen location: a country and, when the country has provinces and one was chosen, a province.
 */
public class MatchCountryProvinceInfo implements Parcelable {

    private CountryInfo countryInfo;
    private ProvincesInfo provincesInfo;

    public MatchCountryProvinceInfo() {
    }

    protected MatchCountryProvinceInfo(Parcel in) {
        // Each nested value is read with its own class loader, in the same country-then-province
        // order that writeToParcel uses; a null written by writeParcelable comes back as null.
        countryInfo = in.readParcelable(CountryInfo.class.getClassLoader());
        provincesInfo = in.readParcelable(ProvincesInfo.class.getClassLoader());
    }

    public CountryInfo getCountryInfo() {
        return countryInfo;
    }

    public void setCountryInfo(CountryInfo countryInfo) {
        this.countryInfo = countryInfo;
    }

    public ProvincesInfo getProvincesInfo() {
        return provincesInfo;
    }

    public void setProvincesInfo(ProvincesInfo provincesInfo) {
        this.provincesInfo = provincesInfo;
    }

    /**
     * A copy holding copies of the country and province, so changing it leaves this one as it is.
     */
    public MatchCountryProvinceInfo copy() {
        MatchCountryProvinceInfo info = new MatchCountryProvinceInfo();
        // A missing country or province stays null in the copy rather than becoming an empty
        // object, so callers can still test for its absence.
        if (countryInfo != null) {
            CountryInfo country = new CountryInfo();
            country.setCountry(countryInfo.getCountry());
            country.setCode(countryInfo.getCode());
            info.setCountryInfo(country);
        }
        if (provincesInfo != null) {
            ProvincesInfo province = new ProvincesInfo();
            // Only the name and the code are copied, and these are the only fields ProvincesInfo
            // holds.
            province.setProvince(provincesInfo.getProvince());
            province.setCode(provincesInfo.getCode());
            info.setProvincesInfo(province);
        }
        return info;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags are passed through, so the nested values get the same write flags as this
        // object.
        dest.writeParcelable(countryInfo, flags);
        dest.writeParcelable(provincesInfo, flags);
    }

    public static final Creator<MatchCountryProvinceInfo> CREATOR = new Creator<MatchCountryProvinceInfo>() {
        @Override
        public MatchCountryProvinceInfo createFromParcel(Parcel in) {
            return new MatchCountryProvinceInfo(in);
        }

        @Override
        public MatchCountryProvinceInfo[] newArray(int size) {
            return new MatchCountryProvinceInfo[size];
        }
    };
}
