/*
 * Turns vertical touches into a value from 0 to 100 and draws a track with a thumb at that value.
 * onTouchEvent maps each touch's y to a progress, stores it in mProgress, redraws and tells the
 * listener. onDraw reads mProgress back to place the thumb, so both methods use one mapping
 * between the inset track ends. Release or cancel resets mProgress to REST, so the thumb is drawn
 * back at the middle once the gesture ends.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical slider from 0 (bottom) to 100 (top) that rests at the middle, 50. While dragged it
 * reports onProgressChange; on release it reports onStopChange with the final value and springs
 * back to 50.
 */
public class VerticalSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onProgressChange(int progress);

        void onStopChange(int progress);
    }

    private static final int MAX = 100;
    private static final int REST = 50;

    private int mProgress = REST;
    private OnSeekBarChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb radius in pixels (12 dp). It also insets both track ends so the circle fits inside the
     * view, and it sets the track's stroke width.
     */
    private final float mThumbRadius;

    public VerticalSeekBar(Context context) {
        this(context, null);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mThumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public void setSeekBarChangeListnener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    private float trackTop() {
        return getPaddingTop() + mThumbRadius;
    }

    private float trackBottom() {
        return getHeight() - getPaddingBottom() - mThumbRadius;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Track length is kept at least 1, so the division never divides by zero when the view is
        // shorter than two thumb radii. Example: height 224 px, no padding and radius 12 give top
        // 12, bottom 212 and length 200; a touch at y 62 yields (212 - 62) * 100 / 200 = 75.
        float length = Math.max(1, trackBottom() - trackTop());
        int progress = Math.round((trackBottom() - event.getY()) * MAX / length);
        // Touches above or below the track clamp to 100 or 0.
        progress = Math.max(0, Math.min(MAX, progress));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps scrolling parents from taking over the drag once it has started.
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the press itself moves the thumb
            case MotionEvent.ACTION_MOVE:
                // Only a real change redraws and calls onProgressChange, so moves within one step
                // stay silent.
                if (progress != mProgress) {
                    mProgress = progress;
                    invalidate();
                    if (mListener != null) {
                        mListener.onProgressChange(progress);
                    }
                }
                return true;
            // The listener gets the value under the release point, which may differ from the last
            // reported one; cancel resets without calling onStopChange.
            case MotionEvent.ACTION_UP:
                mProgress = REST;
                invalidate();
                if (mListener != null) {
                    mListener.onStopChange(progress);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mProgress = REST;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2f;
        mPaint.setColor(0x66FFFFFF);
        mPaint.setStrokeWidth(mThumbRadius / 3);
        canvas.drawLine(x, trackTop(), x, trackBottom(), mPaint);
        float y = trackBottom() - (trackBottom() - trackTop()) * mProgress / MAX;
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, mThumbRadius, mPaint);
    }
}
