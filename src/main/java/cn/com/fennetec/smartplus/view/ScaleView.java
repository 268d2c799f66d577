/*
 * Draws right-aligned labels 4 dp from its right edge: the unit above the top line, then the value
 * i * mTop / DIVISIONS at each division line from bottom to top. mTop comes from the static
 * scaleTop, which LineGraph also calls alongside the shared margin constants.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The value axis shown beside a scrolling LineGraph or BarGraph: the unit on top and the values of
 * the graph's horizontal division lines. The graphs use the same top value (scaleTop) and the
 * same margins, so labels and lines line up when the views are equally tall.
 */
public class ScaleView extends View {

    /** Number of spaces between division lines. */
    static final int DIVISIONS = 4;
    /** Space kept above the top line and below the bottom line (for the x labels), in dp. */
    static final int TOP_DP = 20;
    static final int BOTTOM_DP = 24;

    private String mUnit = "";
    /**
     * Starts at 1, the top used when there is no data.
     */
    private float mTop = scaleTop(0);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public ScaleView(Context context) {
        this(context, null);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(11 * mDensity);
        mPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * The top of the value axis for values up to max: max rounded up to 1, 2 or 5 times a power
     * of ten, but at least 1. 0.37 gives 1, 37 gives 50, 120 gives 200.
     */
    static float scaleTop(float max) {
        if (max <= 1) {
            return 1;
        }
        // power is the largest power of ten not above max. For 7, power is 1 and steps 1, 2 and 5
        // fall short, so the top is 10; for 1000, power is 1000 and step 1 already fits.
        double power = Math.pow(10, Math.floor(Math.log10(max)));
        double[] steps = {1, 2, 5, 10};
        for (double step : steps) {
            if (step * power >= max) {
                return (float) (step * power);
            }
        }
        return (float) (10 * power);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setUnit(String unit) {
        mUnit = unit;
        invalidate();
    }

    /** Scales the axis to the line's largest value; each call replaces the previous line. */
    public void addLine(Line line) {
        // Only the largest value matters here; the points themselves are not kept.
        mTop = scaleTop(line.getMaxY());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() - 4 * mDensity;
        float top = TOP_DP * mDensity;
        float bottom = getHeight() - BOTTOM_DP * mDensity;
        // Placing the text a third of its size below each line roughly centres the digits on that
        // line.
        float textOffset = mPaint.getTextSize() / 3;
        canvas.drawText(mUnit, x, top - mPaint.getTextSize(), mPaint);
        for (int i = 0; i <= DIVISIONS; i++) {
            float value = mTop * i / DIVISIONS;
            float y = bottom - (bottom - top) * i / DIVISIONS;
            // Whole values print without a decimal part: a top of 50 gives 0, 12.5, 25, 37.5 and
            // 50.
            String text = value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
            canvas.drawText(text, x, y + textOffset, mPaint);
        }
    }
}
