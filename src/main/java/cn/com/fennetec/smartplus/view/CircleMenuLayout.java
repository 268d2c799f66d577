/*
 * A ViewGroup that measures itself from its specs and caps each child at a third of its smaller
 * side. In layout it places the child centres on one circle at equal angles, starting at the top
 * and going clockwise.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out evenly on a circle, the first one at the top, going clockwise; the centre
 * is left free (for the module icon shown over it).
 */
public class CircleMenuLayout extends ViewGroup {

    public CircleMenuLayout(Context context) {
        super(context);
    }

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // AT_MOST lets children be smaller than the cap. For example, 300 x 450 caps children at
        // 100 px.
        int childSpec = MeasureSpec.makeMeasureSpec(Math.min(width, height) / 3, MeasureSpec.AT_MOST);
        measureChildren(childSpec, childSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        float centerX = (r - l) / 2f;
        float centerY = (b - t) / 2f;
        int childMax = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            childMax = Math.max(childMax, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        // The radius leaves room for the largest child so none crosses the edge. A side of 300
        // with 80 px children gives radius 110.
        float radius = (Math.min(r - l, b - t) - childMax) / 2f;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // An angle of -90 degrees is the top, and because y grows downward, rising angles go
            // clockwise. In a 300 px square with radius 110 and an 80 px child, child 0 centres at
            // (150, 40) and is laid out from (110, 0).
            double angle = Math.toRadians(-90 + 360.0 * i / count);
            int x = (int) (centerX + radius * Math.cos(angle) - child.getMeasuredWidth() / 2f);
            int y = (int) (centerY + radius * Math.sin(angle) - child.getMeasuredHeight() / 2f);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
