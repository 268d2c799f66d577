/*
 * Draws a circular progress ring and lets the user drag its end around the ring to change the
 * value. init reads the sizes and builds three paints. onMeasure makes the view square and sets
 * the ring rectangles and the offset that moves the origin to the view centre. onDraw paints a
 * dark disc, a background ring, and a gradient arc that starts at the top and sweeps mLastAngle
 * degrees. onTouchEvent turns touch points into mLastAngle through computeMigrationAngle and
 * reports percent progress to OnTouchCicleListener, while setProgress sets the angle from code.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.fennetec.smartplus.R;

public class CircleProgressView extends View {

    public interface OnColorChangedListener {
        public void onColorChanged(int color);
    }

    public interface OutCircleListener {
        public void down();
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Each size comes from the view's attributes and falls back to a dimension resource when
        // the attribute is absent.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.CircleProgressView, defStyle, 0);

        Resources res = getContext().getResources();
        mColorWheelThickness = a.getDimensionPixelSize(R.styleable.CircleProgressView_svbar_wheelThickness,
                res.getDimensionPixelSize(R.dimen.color_wheel_thickness));
        mColorWheelRadius = a.getDimensionPixelSize(R.styleable.CircleProgressView_svbar_wheelRadius,
                res.getDimensionPixelSize(R.dimen.color_wheel_radius));
        // onMeasure overwrites mColorWheelRadius, so the attribute value is kept here to feed the
        // intrinsic size.
        mPreferredColorWheelRadius = mColorWheelRadius;
        mColorPointerHaloRadius = a.getDimensionPixelSize(R.styleable.CircleProgressView_svbar_pointerHaloRadius,
                res.getDimensionPixelSize(R.dimen.color_pointer_halo_radius));

        // The TypedArray must not be read after recycle, so every attribute is fetched before this
        // call.
        a.recycle();
        //最外面颜色的颜色
        Shader s = new SweepGradient(0, 0, COLORS, null);

        Matrix sm = new Matrix();
        // A SweepGradient begins at 3 o'clock; rotating by -93 puts its seam 3 degrees before the
        // arc's start at -90, so the drawn arc runs from the first colour toward the second.
        sm.setRotate(-93);
        s.setLocalMatrix(sm);

        mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorWheelPaint.setShader(s);
        mColorWheelPaint.setStyle(Paint.Style.STROKE);
        mColorWheelPaint.setStrokeWidth(mColorWheelThickness);
        mColorWheelPaint.setStrokeCap(Paint.Cap.ROUND);

        mCenterHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //中间颜色的颜色
        mCenterHaloPaint.setColor(Color.BLACK);
        // 0xBF is 191 of 255, about 75% opacity over whatever lies behind the view.
        mCenterHaloPaint.setAlpha(0xBF);

        mWeelBgPoint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWeelBgPoint.setStyle(Paint.Style.STROKE);
        //进度条背景颜色
        mWeelBgPoint.setColor(0xff142201);
        // Same stroke width as the progress arc, so the arc lies exactly over this background
        // ring.
        mWeelBgPoint.setStrokeWidth(mColorWheelThickness);
    }

    private static final int[] COLORS = new int[]{
            0xffb4ee27, 0xff255a08
    };

    /**
     * View-pixel centre, refreshed in every onDraw; outOfCirle and computeMigrationAngle compare
     * raw touch coordinates against it, so it is 0 until the first draw.
     */
    private int mPointX = 0;
    private int mPointY = 0;

    private Paint mWeelBgPoint;

    private Paint mColorWheelPaint;

    private Paint mCenterHaloPaint;

    private int mColorWheelThickness;
    private int mColorWheelRadius;
    private int mPreferredColorWheelRadius;
    private int mColorPointerHaloRadius;

    private RectF mColorWheelRectangle = new RectF();
    private RectF mColorInLineRectangle = new RectF();

    /**
     * Half the measured width; in onDraw and onTouchEvent it shifts the origin to the centre of
     * the square view.
     */
    private float mTranslationOffset;

    /**
     * The pointer's position expressed as angle (in degrees).
     */
    private float mLastAngle;

    private boolean mUserIsMovingPointer = false;

    /**
     * In Android's clockwise-degree arcs, -90 is 12 o'clock.
     */
    private final int START_ANGLE = -90;

    /**
     * Largest sweep onDraw draws; touch progress is angle divided by this value.
     */
    private int mMaxAngle = 306;

    private int mLineWidth;

    private OutCircleListener mOutCircleListener;

    // pass null to remove listener
    public void setOutCircleListener(OutCircleListener mOutCircleListener) {
        this.mOutCircleListener = mOutCircleListener;
    }

    private OnTouchCicleListener mOnTouchCicleListener;

    // pass null to remove listener
    public void setOnTouchCicleListener(OnTouchCicleListener mOnTouchCicleListener) {
        this.mOnTouchCicleListener = mOnTouchCicleListener;
    }

    public interface OnTouchCicleListener {
        public void onTouchDown();

        public void onTouchMove(int progress);

        public void onTouchUp(int progress);
    }

    public CircleProgressView(Context context) {
        super(context);
        init(null, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Stored so touch handling can use view-pixel coordinates without applying the
        // translation.
        mPointX = getWidth() / 2;
        mPointY = getHeight() / 2;

        // After this, both rectangles built in onMeasure are centred on the origin.
        canvas.translate(mTranslationOffset, mTranslationOffset);

        canvas.drawArc(mColorInLineRectangle, 0, 360, false, mCenterHaloPaint);

        canvas.drawArc(mColorWheelRectangle, 0, 360, false, mWeelBgPoint);

        // Angles up to 2 become 1 so a short arc is always drawn; e.g. 0 or 2 gives 1, while 2.5
        // is kept. The clamped value is written back into mLastAngle.
        mLastAngle = mLastAngle <= 2 ? 1 : mLastAngle;

        mLastAngle = mLastAngle >= mMaxAngle ? mMaxAngle : mLastAngle;

        canvas.drawArc(mColorWheelRectangle, START_ANGLE, mLastAngle, false, mColorWheelPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ring diameter plus the halo on both sides.
        int intrinsicSize = 2 * (mPreferredColorWheelRadius + mColorPointerHaloRadius);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthWithoutPadding;
        int heightWithoutPadding;

        if (widthMode == MeasureSpec.EXACTLY) {
            widthWithoutPadding = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            widthWithoutPadding = Math.min(intrinsicSize, widthSize);
        } else {
            widthWithoutPadding = intrinsicSize;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            heightWithoutPadding = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightWithoutPadding = Math.min(intrinsicSize, heightSize);
        } else {
            heightWithoutPadding = intrinsicSize;
        }

        int desiredWidth = widthWithoutPadding;
        int desiredHeight = heightWithoutPadding;

        // Both sides take the smaller dimension, keeping the ring round.
        int chosenWidth = Math.min(desiredWidth, desiredHeight);
        int chosenHeight = Math.min(desiredWidth, desiredHeight);

        setMeasuredDimension(chosenWidth, chosenHeight);

        mTranslationOffset = chosenWidth * 0.5f;
        // E.g. a 400-pixel view with thickness 20 and halo 10 gives 200 - 20 - 10 = 170.
        mColorWheelRadius = chosenHeight / 2 - mColorWheelThickness - mColorPointerHaloRadius;
        // The disc stops at the ring's inner edge: with radius 170 and thickness 20 it gets 170 -
        // 10 - mLineWidth.
        int indexColorRadius = mColorWheelRadius - mColorWheelThickness / 2 - mLineWidth;
        mColorInLineRectangle.set(-indexColorRadius, -indexColorRadius,
                indexColorRadius, indexColorRadius);
        mColorWheelRectangle.set(-mColorWheelRadius, -mColorWheelRadius,
                mColorWheelRadius, mColorWheelRadius);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Keeps the parent from stealing the gesture; paths that do not start a drag release this
        // again.
        getParent().requestDisallowInterceptTouchEvent(true);

        // Convert coordinates to our internal coordinate system
        float x = event.getX() - mTranslationOffset;
        float y = event.getY() - mTranslationOffset;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Check whether the user pressed on (or near) the pointer
                float angle = (float) Math.atan2(y, x);
                float[] pointerColor = calculatePointerPosition(angle);

                if (x >= (pointerColor[0] - mColorPointerHaloRadius)
                        && x <= (pointerColor[0] + mColorPointerHaloRadius)
                        && y >= (pointerColor[1] - mColorPointerHaloRadius)
                        && y <= (pointerColor[1] + mColorPointerHaloRadius)) {

                    // A hit jumps the arc straight to the touch position and starts a drag.
                    mLastAngle = computeMigrationAngle(event.getX(), event.getY());

                    mUserIsMovingPointer = true;

                    invalidate();
                } else {
                    boolean out = outOfCirle(event.getX(), event.getY());
                    if (out && mOutCircleListener != null) {
                        mOutCircleListener.down();
                        // Returning false on ACTION_DOWN means the view receives no later events
                        // of this gesture.
                        return false;
                    }
                    if (!out && mOnTouchCicleListener != null) {
                        mOnTouchCicleListener.onTouchDown();
                        return false;
                    }
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingPointer) {
                    mLastAngle = computeMigrationAngle(event.getX(), event.getY());
                    if (mOnTouchCicleListener != null) {
                        // E.g. 153 degrees gives 153 / 306 * 100 = 50; angles past 306 can reach
                        // about 117 before the 102 cap.
                        int progress = (int) (mLastAngle / mMaxAngle * 100);
                        progress = progress >= 102 ? 102 : progress;
                        mOnTouchCicleListener.onTouchMove(progress);
                    }

                    invalidate();
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Reported only when a drag was in progress; the value is capped at 100.
                if (mOnTouchCicleListener != null && mUserIsMovingPointer) {
                    int progress = (int) (mLastAngle / mMaxAngle * 100);
                    progress = progress >= 100 ? 100 : progress;
                    mOnTouchCicleListener.onTouchUp(progress);
                }
                mUserIsMovingPointer = false;
                invalidate();
                break;
        }
        return true;
    }

    public void setProgress(int progress) {
        // E.g. 50 gives 150 degrees and 100 gives 300, which a drag reads back as 300 / 306 * 100
        // = 98.
        mLastAngle = progress / 100f * 360 / 1.2f;
        invalidate();
    }

    /**
     * Calculate the pointer's coordinates on the color wheel using the supplied
     * angle.
     *
     * @param angle The position angle.
     * @return The coordinates of the pointer's center in our internal
     * coordinate system.
     */
    private float[] calculatePointerPosition(float angle) {
        // Internal coordinates with y pointing down, matching the atan2 angle from onTouchEvent.
        float x = (float) (mColorWheelRadius * Math.cos(angle));
        float y = (float) (mColorWheelRadius * Math.sin(angle));

        return new float[]{x, y};
    }

    private boolean outOfCirle(float x, float y) {
        float distance = (float) Math.sqrt(((x - mPointX) * (x - mPointX))
                + ((y - mPointY) * (y - mPointY)));
        // The radius is the ring's centre line, so a touch on the outer half of the stroke counts
        // as outside.
        if (distance > mColorWheelRadius) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns degrees clockwise from 12 o'clock in [0, 360). acos gives 0 to 180 from 3 o'clock,
     * the sign flips above centre, and 360 is added for negatives. The +90 then moves zero to the
     * top. E.g. a point right of centre gives 0 + 90 = 90, and a point straight above gives -90 +
     * 360 + 90 = 360, wrapped to 0.
     */
    private float computeMigrationAngle(float x, float y) {
        float distance = (float) Math.sqrt(((x - mPointX) * (x - mPointX))
                + ((y - mPointY) * (y - mPointY)));
        float cosA = (x - mPointX) / distance;

        float rad = (float) ((Math.acos(cosA) * 180) / Math.PI);
        if (y < mPointY)
            rad = -rad;
        if (rad < 0)
            rad = rad + 360;

        rad += 90;
        rad = rad >= 360 ? rad - 360 : rad;
        return rad;
    }
}
