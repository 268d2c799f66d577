/*
 * Holds one idx/val pair of a control request; both are int and read 0 when never set.
 */
package cn.com.fennetec.smartplus.data;

/**
 * One value of a device control: value index and value.
 */
public class BLDevControlValueInfo {
    private int idx;
    private int val;

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }
}
