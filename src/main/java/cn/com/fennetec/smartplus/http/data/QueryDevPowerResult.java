/*
 * History query reply: status and msg give the outcome, and table holds one DevPowrInfo per device
 * id. Each device's records are kept as fastjson JSONObjects, so record fields are read by key
 * instead of through typed getters. succeed returns true only for status 0.
 */
package cn.com.fennetec.smartplus.http.data;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * Device data history from the data service (status 0 = success).
 */
public class QueryDevPowerResult {
    private int status;
    private String msg;
    /**
     * No empty default, so this is null when the reply has no table; check it before iterating.
     */
    private List<DevPowrInfo> table;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<DevPowrInfo> getTable() {
        return table;
    }

    public void setTable(List<DevPowrInfo> table) {
        this.table = table;
    }

    public boolean succeed() {
        return status == 0;
    }

    /**
     * Recorded values of one device, one JSON object per record.
     */
    public static class DevPowrInfo {
        private String did;
        /**
         * Each object is one record; this class fixes none of its keys.
         */
        private List<JSONObject> values;

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }

        public List<JSONObject> getValues() {
            return values;
        }

        public void setValues(List<JSONObject> values) {
            this.values = values;
        }
    }
}
