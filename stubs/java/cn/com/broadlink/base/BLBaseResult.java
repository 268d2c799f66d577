// Stand-in for the device SDK's base result, written from the app's callers (not the vendor's code).
package cn.com.broadlink.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Status code plus message. Device answers carry the code as "status", cloud answers as "error";
 * both names fill the same field (gson through the alternate name, fastjson through setError).
 * 0 means success.
 */
public class BLBaseResult implements Parcelable {

    @SerializedName(value = "status", alternate = {"error"})
    private int status;
    private String msg;

    public BLBaseResult() {
    }

    protected BLBaseResult(Parcel in) {
        this.status = in.readInt();
        this.msg = in.readString();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getError() {
        return status;
    }

    public void setError(int error) {
        this.status = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean succeed() {
        return status == 0;
    }

    /** Sets status and message together; used by the stand-in to fill its answers. */
    public void fill(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.status);
        dest.writeString(this.msg);
    }

    public static final Creator<BLBaseResult> CREATOR = new Creator<BLBaseResult>() {
        @Override
        public BLBaseResult createFromParcel(Parcel source) {
            return new BLBaseResult(source);
        }

        @Override
        public BLBaseResult[] newArray(int size) {
            return new BLBaseResult[size];
        }
    };
}
