/*
 * Location record of a state and a city, each with a name and a numeric id, that Android can pass
 * between components as a Parcel. writeToParcel and the Parcel constructor must handle the same
 * four values in the same order (string, long, string, long), because a parcel carries no field
 * names.
 */
package cn.com.fennetec.smartplus.http.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PostCodeLocateInfo implements Parcelable{
	
	private String statename;
	
	private long stateid;
	
	private String cityname;
	
	private long cityid;
	
	public PostCodeLocateInfo() {}

	/**
	 * Called by CREATOR; reading in any order other than writeToParcel's would mix up names and
	 * ids.
	 */
	public PostCodeLocateInfo(Parcel in) {
		this.statename = in.readString();
		this.stateid = in.readLong();
		this.cityname = in.readString();
		this.cityid = in.readLong();
	}

	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(statename);
        dest.writeLong(stateid);
        dest.writeString(cityname);
        dest.writeLong(cityid);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public static final Creator<PostCodeLocateInfo> CREATOR = new Creator<PostCodeLocateInfo>() {

        @Override
        public PostCodeLocateInfo createFromParcel(Parcel in) {
            return new PostCodeLocateInfo(in);
        }

        @Override
        public PostCodeLocateInfo[] newArray(int size) {
            return new PostCodeLocateInfo[size];
        }
    };

	public String getStatename() {
		return statename;
	}

	public void setStatename(String statename) {
		this.statename = statename;
	}

	public long getStateid() {
		return stateid;
	}

	public void setStateid(long stateid) {
		this.stateid = stateid;
	}

	public String getCityname() {
		return cityname;
	}

	public void setCityname(String cityname) {
		this.cityname = cityname;
	}

	public long getCityid() {
		return cityid;
	}

	public void setCityid(long cityid) {
		this.cityid = cityid;
	}
	
}
