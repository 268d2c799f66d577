/*
 * Both paging values are ints that default to 0; with index 0 and step 20 the request covers the
 * first twenty icons.
 */
package cn.com.fennetec.smartplus.http.data;

/**
 * One page of the family icon list: start index and page size.
 */
public class GetFamilyIconListParam {
    private int index;
    private int step;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
