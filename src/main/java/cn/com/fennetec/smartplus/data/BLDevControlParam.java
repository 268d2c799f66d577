/*
 * Holds one device control request as plain data for JSON. act and params say what to do, and vals
 * runs alongside params, with vals.get(i) holding the values for params.get(i). Both lists start
 * empty, so a new request can be filled with add calls without using the setters.
 */
package cn.com.fennetec.smartplus.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Standard device control: action ("get"/"set"), interface names and, per interface, its values; did addresses a sub-device.
 */
public class BLDevControlParam {
    private String did;
    private String act;
    private List<String> params = new ArrayList<String>();
    private List<List<BLDevControlValueInfo>> vals = new ArrayList<List<BLDevControlValueInfo>>();

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public List<List<BLDevControlValueInfo>> getVals() {
        return vals;
    }

    public void setVals(List<List<BLDevControlValueInfo>> vals) {
        this.vals = vals;
    }
}
