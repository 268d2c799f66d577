/*
 * Draws one data series as a polyline over a fixed grid. onDraw finds the largest value and the x
 * range of the points, then rounds the value up with ScaleView.scaleTop. It also uses ScaleView's
 * margins and DIVISIONS, so the grid lines match a ScaleView of the same height. Setters store a
 * colour or flag and invalidate, and addLine replaces the series. All drawing happens in onDraw
 * with one shared Paint, whose style, colour and width are reset before each kind of shape.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A line chart: each point gets an equal slot across the width (ordered by its x), with its label
 * under the chart; horizontal division lines mark the ScaleView values. The line chosen with
 * setLineToFill has the area under it shaded.
 */
public class LineGraph extends View {

    private final ArrayList<Line> mLines = new ArrayList<Line>();
    /**
     * Compared with the index in mLines; since addLine keeps a single line, only 0 shades
     * anything.
     */
    private int mLineToFill = -1;
    private boolean mDrawXDiv = true;

    private int mLineColor = Color.WHITE;
    private int mPointColor = Color.WHITE;
    private int mTextColor = Color.WHITE;
    private int mDivColor = 0x32FFFFFF;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float mDensity;

    public LineGraph(Context context) {
        this(context, null);
    }

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setLineColor(int color) {
        mLineColor = color;
        invalidate();
    }

    public void setPointColor(int color) {
        mPointColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setDivColor(int color) {
        mDivColor = color;
        invalidate();
    }

    /** Whether a vertical division line is drawn through every point. */
    public void setDawXDiv(boolean drawXDiv) {
        mDrawXDiv = drawXDiv;
        invalidate();
    }

    /** Index of the line whose area is shaded, -1 for none. */
    public void setLineToFill(int index) {
        mLineToFill = index;
        invalidate();
    }

    /** Shows line; a graph shows one data set, so this replaces the line shown before. */
    public void addLine(Line line) {
        mLines.clear();
        mLines.add(line);
        invalidate();
    }

    /** Takes the width its layout gives it (the energy pages size it by its points) also in a horizontal scroll view. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed pixel width is taken from
        // the layout params; otherwise the measure spec decides, and under an unspecified spec
        // that is the suggested minimum width.
        int width = getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width
                : getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses the same margins as ScaleView, so value 0 sits on the bottom line and scaleTop sits
        // on the top line.
        float top = ScaleView.TOP_DP * mDensity;
        float bottom = getHeight() - ScaleView.BOTTOM_DP * mDensity;
        float maxY = 0;
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (Line line : mLines) {
            maxY = Math.max(maxY, line.getMaxY());
            for (LinePoint point : line.getPoints()) {
                minX = Math.min(minX, point.getX());
                maxX = Math.max(maxX, point.getX());
            }
        }
        float scaleTop = ScaleView.scaleTop(maxY);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);
        mPaint.setColor(mDivColor);
        // The grid is drawn before the empty check, so a graph without points still shows its
        // division lines.
        for (int i = 0; i <= ScaleView.DIVISIONS; i++) {
            float y = bottom - (bottom - top) * i / ScaleView.DIVISIONS;
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }
        if (minX > maxX) {
            return;
        }
        // Each whole x step gets one slot: x values 1 to 7 on a 700 px view give slot 100, so
        // point 1 is centred at (1 - 1 + 0.5) * 100 = 50 and point 7 at 650.
        float slot = getWidth() / (maxX - minX + 1);

        mPaint.setTextSize(11 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int l = 0; l < mLines.size(); l++) {
            ArrayList<LinePoint> points = mLines.get(l).getPoints();
            mPath.reset();
            for (int i = 0; i < points.size(); i++) {
                LinePoint point = points.get(i);
                float x = (point.getX() - minX + 0.5f) * slot;
                // scaleTop is at least 1, so the division is always defined; a value of half
                // scaleTop lands midway between the top and bottom lines.
                float y = bottom - (bottom - top) * point.getY() / scaleTop;
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
                if (mDrawXDiv) {
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setColor(mDivColor);
                    canvas.drawLine(x, top, x, bottom, mPaint);
                }
                if (point.getName() != null) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(mTextColor);
                    canvas.drawText(point.getName(), x, getHeight() - 8 * mDensity, mPaint);
                }
            }
            // The fill copies the path and closes it along the bottom line, from the last point
            // back to the first; it is drawn before the stroke so the line stays on top.
            if (l == mLineToFill && points.size() > 0) {
                Path fill = new Path(mPath);
                fill.lineTo((points.get(points.size() - 1).getX() - minX + 0.5f) * slot, bottom);
                fill.lineTo((points.get(0).getX() - minX + 0.5f) * slot, bottom);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                // Keeps the line's RGB and replaces its alpha with 0x33, giving a translucent
                // shade of the line colour.
                mPaint.setColor((mLineColor & 0x00FFFFFF) | 0x33000000);
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * mDensity);
            mPaint.setColor(mLineColor);
            canvas.drawPath(mPath, mPaint);
            // Restores the hairline width that the division lines of the next series expect.
            mPaint.setStrokeWidth(1);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mPointColor);
            for (LinePoint point : points) {
                canvas.drawCircle((point.getX() - minX + 0.5f) * slot,
                        bottom - (bottom - top) * point.getY() / scaleTop, 3 * mDensity, mPaint);
            }
        }
    }
}
