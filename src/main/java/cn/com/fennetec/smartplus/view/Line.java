/*
 * An ordered, growable list of LinePoints; getPoints hands out the live list itself, so changes
 * made through it show up in later draws.
 */
package cn.com.fennetec.smartplus.view;

import java.util.ArrayList;

/**
 * A data series for LineGraph and ScaleView.
 */
public class Line {
    private final ArrayList<LinePoint> mPoints = new ArrayList<LinePoint>();

    public void addPoint(LinePoint point) {
        mPoints.add(point);
    }

    public ArrayList<LinePoint> getPoints() {
        return mPoints;
    }

    public float getMaxY() {
        // Starts at 0, so an empty line or one with only negative values gives 0.
        float max = 0;
        for (LinePoint point : mPoints) {
            max = Math.max(max, point.getY());
        }
        return max;
    }
}
