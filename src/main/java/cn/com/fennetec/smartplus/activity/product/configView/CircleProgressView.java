/*
 * A custom View that draws a progress ring. setProgress clamps the value and calls invalidate, and
 * onDraw then repaints from mProgress alone. Each draw fits a square into the view, paints a full
 * background ring, paints the progress arc over it and writes the number in the middle. The
 * paints, the oval and the sizes are made once in the constructor and reused on every draw, so
 * onDraw creates no paint or rectangle objects.
 */
package cn.com.fennetec.smartplus.activity.product.configView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.fennetec.smartplus.R;

/**
 * Progress of the device configuration: a ring filled clockwise from the top with the percentage
 * (0-100) written in the middle.
 */
public class CircleProgressView extends View {

    private int mProgress;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mStrokeWidth;
    private final int mProgressColor;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Stroke width and text size are given in dp and turned into pixels with the screen
        // density, e.g. 6 dp at density 3 is 18 px.
        mStrokeWidth = 6 * density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(28 * density);
        mTextPaint.setColor(getResources().getColor(R.color.title_838987_color));
        mProgressColor = getResources().getColor(R.color.green);
    }

    /** Sets the progress in percent, kept within 0..100. */
    public void setProgress(int progress) {
        // Out-of-range values are pinned, e.g. 150 is stored as 100 and -5 as 0, so the sweep
        // never passes a full turn.
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The oval is inset by half the stroke so the stroke stays inside the square; a 300x200
        // view gives a 200 px square starting at x = 50.
        float half = mStrokeWidth / 2;
        mOval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        mRingPaint.setColor(0xFFE5E5E5);
        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        mRingPaint.setColor(mProgressColor);
        // Starts at -90 degrees (twelve o'clock) and sweeps 3.6 degrees per percent: 25 gives 90
        // degrees, ending at three o'clock.
        canvas.drawArc(mOval, -90, 3.6f * mProgress, false, mRingPaint);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the middle of the text sits on the centre of the view.
        canvas.drawText(mProgress + "%", getWidth() / 2f,
                getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
