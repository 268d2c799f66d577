/*
 * Mutable holder of one chart point; its fields start at 0, 0 and null, and LineGraph draws no
 * label for a null name.
 */
package cn.com.fennetec.smartplus.view;

/**
 * One point of a Line: its x slot, its value and the label shown under it.
 */
public class LinePoint {
    private float mX;
    private float mY;
    private String mName;

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
