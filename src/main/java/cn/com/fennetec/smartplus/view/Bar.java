/*
 * A plain mutable holder of one bar's value and label. BarGraph reads both each time it draws.
 */
package cn.com.fennetec.smartplus.view;

/**
 * One bar of a BarGraph: its value and the label shown under it.
 */
public class Bar {
    private float mValue;
    private String mName;

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
