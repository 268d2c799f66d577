/*
 * Holds a result that adds one data id string to the base result fields, and carries it across
 * Android parcels. writeToParcel writes the base fields first and then the id, and the Parcel
 * constructor reads them back in that same order, so the two must change together.
 */
package cn.com.broadlink.sdk.result.family;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.base.BLBaseResult;

public class BLPrivateDataIdResult extends BLBaseResult {

	private String dataId;
	
	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Must stay after the super call, because the Parcel constructor reads the id only after
		// super(in) has consumed the base fields.
		dest.writeString(this.dataId);
	}

	public BLPrivateDataIdResult() {
	}

	protected BLPrivateDataIdResult(Parcel in) {
		super(in);
		this.dataId = in.readString();
	}

	public static final Parcelable.Creator<BLPrivateDataIdResult> CREATOR = new Parcelable.Creator<BLPrivateDataIdResult>() {
		@Override
		public BLPrivateDataIdResult createFromParcel(Parcel source) {
			return new BLPrivateDataIdResult(source);
		}

		@Override
		public BLPrivateDataIdResult[] newArray(int size) {
			return new BLPrivateDataIdResult[size];
		}
	};
}
