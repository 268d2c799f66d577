/*
 * Describes one indexed value of a profile interface, where the first element of in picks the
 * input format. For example, in = [1, 0, 1] is an enumeration allowing 0 and 1, as for "pwr" in
 * the profile example.
 */
package cn.com.fennetec.smartplus.data;

import java.util.List;

/**
 * Description of one interface value in a device profile: act (old format: bit 0 = condition, bit 1 = action),
 * ifttt (new format, same bits, -1 when absent) and in, the allowed input (1 = enumeration followed by the values,
 * 2 = range [2, min, max, step, multiple]).
 */
public class BLDevProfileInftsValueInfo {
    private int idx;
    private int act;
    private int ifttt = -1;
    private List<Integer> in;

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getAct() {
        return act;
    }

    public void setAct(int act) {
        this.act = act;
    }

    public int getIfttt() {
        return ifttt;
    }

    public void setIfttt(int ifttt) {
        this.ifttt = ifttt;
    }

    public List<Integer> getIn() {
        return in;
    }

    public void setIn(List<Integer> in) {
        this.in = in;
    }
}
