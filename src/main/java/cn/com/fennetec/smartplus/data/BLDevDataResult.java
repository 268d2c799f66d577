/*
 * Models a device reply whose payload arrives as Base64 text in ctrldata and turns it back into
 * raw bytes on request.
 */
package cn.com.fennetec.smartplus.data;

import android.util.Base64;

import cn.com.broadlink.base.BLBaseResult;

/**
 * 设备回复
 */

public class BLDevDataResult extends BLBaseResult {
    private DataResult data;

    /**
     * Returns null when data or its ctrldata is null; otherwise it decodes with Android's Base64,
     * which throws IllegalArgumentException on malformed text.
     */
    public byte[] getDataBytes(){
        byte[] bytes = null;

        if(data!=null && data.getCtrldata()!=null){
            bytes = Base64.decode(data.getCtrldata(), Base64.NO_WRAP);
        }

        return bytes;

    }

    public DataResult getData() {
        return data;
    }

    public void setData(DataResult data) {
        this.data = data;
    }

    public class DataResult{
        private String ctrldata;

        public String getCtrldata() {
            return ctrldata;
        }

        public void setCtrldata(String ctrldata) {
            this.ctrldata = ctrldata;
        }
    }
}
