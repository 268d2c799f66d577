// Stand-in for the device SDK's standard control data, written from the app's callers (not the vendor's code).
package cn.com.broadlink.sdk.data.controller;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Standard control data: params.get(i) names an interface and vals.get(i) holds its values.
 * act is "get" or "set" when the data is sent as a request.
 */
public class BLStdData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String act;
    private ArrayList<String> params = new ArrayList<String>();
    private ArrayList<ArrayList<Value>> vals = new ArrayList<ArrayList<Value>>();

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public ArrayList<String> getParams() {
        return params;
    }

    public void setParams(ArrayList<String> params) {
        this.params = params;
    }

    public ArrayList<ArrayList<Value>> getVals() {
        return vals;
    }

    public void setVals(ArrayList<ArrayList<Value>> vals) {
        this.vals = vals;
    }

    /** One value of an interface; idx numbers the values of a list from 1. */
    public static class Value<T> implements Serializable {

        private static final long serialVersionUID = 1L;

        private int idx;
        private T val;

        public Value() {
        }

        public Value(int idx, T val) {
            this.idx = idx;
            this.val = val;
        }

        public int getIdx() {
            return idx;
        }

        public void setIdx(int idx) {
            this.idx = idx;
        }

        public T getVal() {
            return val;
        }

        public void setVal(T val) {
            this.val = val;
        }
    }
}
