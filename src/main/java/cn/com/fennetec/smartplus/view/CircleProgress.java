/*
 * Draws a faint full ring and a white arc over it whose sweep is progress / max of 360 degrees,
 * inside the largest centred square. Max is read once in the constructor. setMainProgress clamps
 * against that max and requests a redraw.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top in proportion to progress / max. The maximum comes from
 * android:max in the layout (default 100).
 */
public class CircleProgress extends View {

    private int mMax = 100;
    private int mMainProgress;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mStrokeWidth;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max});
            // At least 1, so the sweep never divides by zero, even for android:max of 0.
            mMax = Math.max(1, a.getInt(0, 100));
            a.recycle();
        }
        mStrokeWidth = 4 * getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Sets the progress, kept within 0..max. */
    public void setMainProgress(int progress) {
        // Example with max 100: 150 is stored as 100 and -5 as 0.
        mMainProgress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float half = mStrokeWidth / 2;
        // Inset by half the stroke width so the 4 dp stroke is not clipped at the view's edges.
        mOval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        mPaint.setColor(0x33FFFFFF);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.WHITE);
        // A start angle of -90 is the top. Progress 25 of 100 sweeps 90 degrees clockwise, to the
        // right side.
        canvas.drawArc(mOval, -90, 360f * mMainProgress / mMax, false, mPaint);
    }
}
