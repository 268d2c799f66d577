/*
 * Draws bars from its own list, which setBaseBars refills and removeAllBar clears, each followed
 * by a redraw request. The vertical scale comes from ScaleView: its margins in dp, its number of
 * divisions, and the scaleTop it gives for the largest bar value. Grid lines come first, then each
 * bar and its label.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar chart: each bar gets an equal slot across the width with its label under the chart, on
 * the same value scale and margins as ScaleView and LineGraph.
 */
public class BarGraph extends View {

    private final ArrayList<Bar> mBars = new ArrayList<Bar>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public BarGraph(Context context) {
        this(context, null);
    }

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void removeAllBar() {
        mBars.clear();
        invalidate();
    }

    public void setBaseBars(List<Bar> bars) {
        mBars.clear();
        // Copies the caller's Bar references, so later changes to the caller's list do not affect
        // the chart. Changed values inside those Bar objects still show on the next redraw.
        mBars.addAll(bars);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float top = ScaleView.TOP_DP * mDensity;
        float bottom = getHeight() - ScaleView.BOTTOM_DP * mDensity;
        float max = 0;
        for (Bar bar : mBars) {
            max = Math.max(max, bar.getValue());
        }
        float scaleTop = ScaleView.scaleTop(max);

        mPaint.setColor(0x32FFFFFF);
        // The grid is drawn even with no bars: DIVISIONS + 1 evenly spaced lines from bottom to
        // top.
        for (int i = 0; i <= ScaleView.DIVISIONS; i++) {
            float y = bottom - (bottom - top) * i / ScaleView.DIVISIONS;
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }
        if (mBars.isEmpty()) {
            return;
        }
        // Example: width 400 with 4 bars gives slots of 100. Bar 1 is centred at 150 and spans
        // 125..175, half its slot.
        float slot = (float) getWidth() / mBars.size();
        mPaint.setTextSize(11 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < mBars.size(); i++) {
            Bar bar = mBars.get(i);
            float center = (i + 0.5f) * slot;
            // Values map linearly from bottom to top. With top 20, bottom 300 and scaleTop 100, a
            // value of 50 draws its top at 160.
            float y = bottom - (bottom - top) * bar.getValue() / scaleTop;
            mPaint.setColor(0xB3FFFFFF);
            canvas.drawRect(center - slot / 4, y, center + slot / 4, bottom, mPaint);
            if (bar.getName() != null) {
                mPaint.setColor(Color.WHITE);
                // Labels sit on a baseline 8 dp above the view's bottom edge, centred under their
                // bars.
                canvas.drawText(bar.getName(), center, getHeight() - 8 * mDensity, mPaint);
            }
        }
    }
}
