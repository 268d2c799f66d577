/*
 * Parcelable result holding a list of third-party account bindings, each a BindInfo with type, id
 * and nickname. The outer result writes its list with writeTypedList and reads it back through
 * BindInfo.CREATOR, so BindInfo's field order fixes the parcel layout on both sides.
 */
package cn.com.broadlink.sdk.result.account;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.base.BLBaseResult;

import java.util.List;

public class BLBindInfoResult extends BLBaseResult implements Parcelable{

    private List<BindInfo> bindInfos;

    public List<BindInfo> getBindInfos() {
        return bindInfos;
    }

    public void setBindInfos(List<BindInfo> bindInfos) {
        this.bindInfos = bindInfos;
    }

    public static class BindInfo implements Parcelable {
        /**
         * 第三方类型
         */
        private String thirdtype;
        /**
         * 第三方id
         */
        private String thirdid;
        /** 昵称 */
        private String nickname;

        public String getThirdtype() {
            return thirdtype;
        }

        public void setThirdtype(String thirdtype) {
            this.thirdtype = thirdtype;
        }

        public String getThirdid() {
            return thirdid;
        }

        public void setThirdid(String thirdid) {
            this.thirdid = thirdid;
        }

        @Override
        public int describeContents() {
            // Zero because only strings are written, with no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written in this order and read back in the same order by the Parcel constructor, so
            // reordering either side shifts every value.
            dest.writeString(this.thirdtype);
            dest.writeString(this.thirdid);
            dest.writeString(this.nickname);
        }

        public BindInfo() {
        }

        protected BindInfo(Parcel in) {
            this.thirdtype = in.readString();
            this.thirdid = in.readString();
            this.nickname = in.readString();
        }

        public static final Creator<BindInfo> CREATOR = new Creator<BindInfo>() {
            @Override
            public BindInfo createFromParcel(Parcel source) {
                return new BindInfo(source);
            }

            @Override
            public BindInfo[] newArray(int size) {
                // Parcel uses this to allocate typed arrays, and every slot starts null.
                return new BindInfo[size];
            }
        };

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a marker and reads back as null; otherwise each element goes
        // through BindInfo.writeToParcel.
        dest.writeTypedList(this.bindInfos);
    }

    public BLBindInfoResult() {
    }

    protected BLBindInfoResult(Parcel in) {
        // Rebuilds the list element by element with BindInfo.CREATOR, matching the writeTypedList
        // call above.
        this.bindInfos = in.createTypedArrayList(BindInfo.CREATOR);
    }

    public static final Creator<BLBindInfoResult> CREATOR = new Creator<BLBindInfoResult>() {
        @Override
        public BLBindInfoResult createFromParcel(Parcel source) {
            return new BLBindInfoResult(source);
        }

        @Override
        public BLBindInfoResult[] newArray(int size) {
            return new BLBindInfoResult[size];
        }
    };
}
