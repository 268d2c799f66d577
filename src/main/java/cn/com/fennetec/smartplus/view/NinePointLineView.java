/*
 * Tracks one gesture at a time. onTouchEvent records the finger position and adds each newly
 * touched point to mPassword and mSelected. onDraw then paints the segments, the rubber band to
 * the finger and the circles from that state. All geometry is derived on every call from the view
 * size, so the pad adapts to resizing without stored coordinates.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/**
 * Gesture password pad: 3x3 points, numbered 0-8 row by row from the top left. Dragging a finger
 * over the points connects them; a point is used at most once. When the finger lifts, the
 * connected points are reported to the OnEndDrawListener as digits in order (for example "0148"),
 * and the pad clears. Nothing is reported if no point was touched.
 */
public class NinePointLineView extends View {

    public interface OnEndDrawListener {
        void drawEnd(String passWord);
    }

    private OnEndDrawListener mOnEndDrawListener;
    /**
     * Holds one digit per chosen point, in order; mSelected marks the same points, and the two are
     * always cleared together.
     */
    private final StringBuilder mPassword = new StringBuilder();
    private final boolean[] mSelected = new boolean[9];
    private float mTouchX, mTouchY;
    private boolean mDrawing;

    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NinePointLineView(Context context) {
        this(context, null);
    }

    public NinePointLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnEndDrawListener(OnEndDrawListener listener) {
        mOnEndDrawListener = listener;
    }

    /**
     * Side of one grid cell; the pad is a square of three cells centred in the view. A 300 x 400
     * view gives cell 100 and offsets of 0 across and 50 down, so point 4 sits at (150, 200).
     */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float pointX(int index) {
        return (getWidth() - 3 * cell()) / 2 + cell() * (index % 3 + 0.5f);
    }

    private float pointY(int index) {
        return (getHeight() - 3 * cell()) / 2 + cell() * (index / 3 + 0.5f);
    }

    private float radius() {
        return cell() / 6;
    }

    /** The point within touch range of (x, y), or -1. */
    private int pointAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - pointX(i);
            float dy = y - pointY(i);
            // The touch range is twice the drawn radius, a third of a cell; centres are a full
            // cell apart, so ranges never overlap and at most one point matches.
            if (dx * dx + dy * dy <= 4 * radius() * radius()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press discards whatever an earlier gesture left.
                mPassword.setLength(0);
                Arrays.fill(mSelected, false);
                mDrawing = true;
                // falls through: the press may already be on a point
            case MotionEvent.ACTION_MOVE:
                int point = pointAt(mTouchX, mTouchY);
                // Only positions sampled by DOWN and MOVE events select points; a point the finger
                // passes over between two samples is not added.
                if (point >= 0 && !mSelected[point]) {
                    mSelected[point] = true;
                    mPassword.append(point);
                }
                break;
            case MotionEvent.ACTION_UP:
                mDrawing = false;
                String password = mPassword.toString();
                // The pad is cleared before the listener runs, and the final invalidate redraws it
                // empty.
                mPassword.setLength(0);
                Arrays.fill(mSelected, false);
                if (password.length() > 0 && mOnEndDrawListener != null) {
                    mOnEndDrawListener.drawEnd(password);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDrawing = false;
                mPassword.setLength(0);
                Arrays.fill(mSelected, false);
                break;
            default:
                break;
        }
        invalidate();
        // Returning true keeps this view receiving the rest of the gesture after ACTION_DOWN.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 1; i < mPassword.length(); i++) {
            // Points 0-8 were appended as single digits, so subtracting '0' gives the index back.
            int from = mPassword.charAt(i - 1) - '0';
            int to = mPassword.charAt(i) - '0';
            canvas.drawLine(pointX(from), pointY(from), pointX(to), pointY(to), mLinePaint);
        }
        if (mDrawing && mPassword.length() > 0) {
            int last = mPassword.charAt(mPassword.length() - 1) - '0';
            canvas.drawLine(pointX(last), pointY(last), mTouchX, mTouchY, mLinePaint);
        }
        for (int i = 0; i < 9; i++) {
            mPointPaint.setStyle(Paint.Style.STROKE);
            mPointPaint.setStrokeWidth(2);
            mPointPaint.setColor(mSelected[i] ? Color.WHITE : 0x99FFFFFF);
            canvas.drawCircle(pointX(i), pointY(i), radius(), mPointPaint);
            if (mSelected[i]) {
                mPointPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(pointX(i), pointY(i), radius() / 3, mPointPaint);
            }
        }
    }
}
