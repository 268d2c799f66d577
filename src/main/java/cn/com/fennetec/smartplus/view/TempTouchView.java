/*
 * Draws a ring of 60 tick marks and lets the user drag around it to set an angle. Ticks from the
 * top, going clockwise up to the current angle, are drawn opaque white and the rest translucent. A
 * drag is captured only when it starts near the ring. Each touch point is then turned into an
 * angle of 0 to 359 measured clockwise from the top, stored, redrawn and reported through
 * OnTouchCicleListener. OnTouchCicleDirectionListener gets down and up events plus a direction
 * signal each time the accumulated rotation passes 45 degrees. The ring geometry is computed in
 * onDraw, so touch handling relies on an earlier draw.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.fennetec.smartplus.R;

public class TempTouchView extends View {
    private OnTouchCicleDirectionListener mOnTouchCicleDirectionListener;

    /**
     * 上一次记录的角度，用于判断旋转方向
     */
    public int mLastAngle;

    /**
     * 累计的旋转角度差
     */
    private int mAngleDiff;

    public interface OnTouchCicleDirectionListener {
        void onTouch(boolean isAdd);
        void onTouchDown();
        void onTouchUp();
    }

    public interface OutCircleListener {
        void down();
    }

    public interface OnTouchCicleListener {
        void onTouchMove(int angle);

        void onTouchUp(int angle);
    }

    private int mPointX = 0;
    private int mPointY = 0;
    private OnTouchCicleListener mOnTouchCicleListener;
    private boolean mUserIsMovingPointer = false;
    private OutCircleListener mOutCircleListener;
    /**
     * With 60 ticks each tick covers 6 degrees.
     */
    private final int mProgressCount = 60;
    /**
     * Replaced in init by a dimension resource; it is both the drawn tick length and the hit
     * tolerance around the ring on ACTION_DOWN.
     */
    private int mProgressLength = 28;
    private final int mStartAngle = -90;
    /**
     * Kept in drawing coordinates, where -90 is the top of the ring, so it equals the
     * clockwise-from-top angle minus 90.
     */
    private int mCurrentAngle = -90;

    private Paint mWeelBarPoint;

    /**
     * Half the view width, set in onDraw; it stays 0 until the first draw, which makes every touch
     * fall outside the ring.
     */
    private int endRadius;
    private int startRadius;

    private boolean mCanTouch = true;

    public TempTouchView(Context context) {
        super(context);
        init(null, 0);
    }

    public TempTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TempTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs,int defStyle) {
        mProgressLength = getResources().getDimensionPixelSize(R.dimen.ac_temp_touc_length);

        mWeelBarPoint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWeelBarPoint.setColor(Color.WHITE);
        mWeelBarPoint.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ticks are centered at (endRadius, endRadius), so the drawing assumes a center at
        // half the width on both axes, while mPointY uses half the height.
        endRadius = getWidth() / 2;
        startRadius = endRadius - mProgressLength;
        mPointX = getWidth() / 2;
        mPointY = getHeight() / 2;

        int drawAngle = -90;
        float mProgressLengthAngle = 360 / mProgressCount;

        for (int i = 0; i < mProgressCount; i ++) {
            drawAngle = drawAngle % 360;

            int endPointX = (int) endRadius + (int) Math.round(endRadius * Math.cos(Math.toRadians(drawAngle)));
            int endPointY = (int) endRadius + (int) Math.round(endRadius * Math.sin(Math.toRadians(drawAngle)));

            int startPointX = (int) endRadius + (int) Math.round(startRadius * Math.cos(Math.toRadians(drawAngle)));
            int startPointY = (int) endRadius + (int) Math.round(startRadius * Math.sin(Math.toRadians(drawAngle)));

            // The tick is lit when the angle after this step is not past mCurrentAngle. For
            // example, setAngle(30) gives -60, so ticks 0 to 4 (ending at -84 to -60) are lit and
            // tick 5 (-54) is dim.
            drawAngle += mProgressLengthAngle;

            if (drawAngle > mCurrentAngle) {
                mWeelBarPoint.setColor(0x51ffffff);
            } else {
                mWeelBarPoint.setColor(0xffffffff);
            }


            canvas.drawLine(startPointX, startPointY, endPointX, endPointY, mWeelBarPoint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims the gesture so a scrolling parent does not take it; each branch that does not use
        // the touch releases it again.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (!mCanTouch) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }else {
            boolean handled = false;
            float xc = endRadius;
            float yc = endRadius;

            float xPosition = event.getX()-xc;
            float yPosition = event.getY()-yc;

            switch (event.getAction()) {
                /**
                 * 手指按下
                 */
                case MotionEvent.ACTION_DOWN:
                    mAngleDiff = 0;
                    // The angle is measured from (endRadius, endRadius), and the hit test checks a
                    // square of side 2 * mProgressLength around the ring point in that direction.
                    float angle = (float) Math.atan2(yPosition, xPosition);

                    float[] pointerPosition = calculatePointerPosition(angle);
                    if (xPosition >= (pointerPosition[0] - mProgressLength)
                            && xPosition <= (pointerPosition[0] + mProgressLength)
                            && yPosition >= (pointerPosition[1] - mProgressLength)
                            && yPosition <= (pointerPosition[1] + mProgressLength)) {

                        float lastAngle = computeMigrationAngle(event.getX(), event.getY());
                        // Converts the clockwise-from-top angle into the drawing coordinates used
                        // by onDraw.
                        mCurrentAngle = (int) lastAngle - 90;
                        mUserIsMovingPointer = true;
                        invalidate();

                        handled = true;
                        // Sets the baseline for angleDifference, so direction is measured from
                        // where the drag began.
                        mLastAngle = mCurrentAngle;
                        if (mOnTouchCicleDirectionListener != null) {
                            mOnTouchCicleDirectionListener.onTouchDown();
                        }
                    } else {
                        if (!outOfCirle(event.getX(), event.getY()) || mOutCircleListener == null) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                            handled = false;
                        } else {
                            // Returning false on a down event means this view gets no further
                            // events from that gesture.
                            mOutCircleListener.down();
                            handled = false;
                            return handled;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mUserIsMovingPointer) {
                        float lastAngle = computeMigrationAngle(event.getX(), event.getY());
                        mCurrentAngle = (int) lastAngle - 90;
                        if (mOnTouchCicleListener != null) {
                            mOnTouchCicleListener.onTouchMove((int) lastAngle);
                        }
                        // A null result means the accumulated rotation has not yet passed 45
                        // degrees in either direction.
                        Boolean isAdd = angleDifference(mCurrentAngle);
                        if (mOnTouchCicleDirectionListener != null && isAdd != null) {
                            mOnTouchCicleDirectionListener.onTouch(isAdd);
                        }
                        invalidate();
                        handled = true;
                    }else{
                        getParent().requestDisallowInterceptTouchEvent(false);
                        handled = false;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mOnTouchCicleListener != null && mUserIsMovingPointer) {
                        // Adding 90 back reports the same clockwise-from-top angle that
                        // onTouchMove received.
                        mOnTouchCicleListener.onTouchUp(mCurrentAngle + 90);
                    }
                    if (mOnTouchCicleDirectionListener != null && mUserIsMovingPointer) {
                        mOnTouchCicleDirectionListener.onTouchUp();
                    }
                    mUserIsMovingPointer = false;
                    invalidate();
                    handled = true;
                    break;
                default:
                    handled = true;
                    break;
            }
            return handled;
        }
        return false;
    }

    public void setAngle(int angle) {
        // Takes a clockwise-from-top angle; for example, 180 becomes 90 and lights the ticks from
        // the top round to the bottom.
        mCurrentAngle = angle - 90;
        invalidate();
    }

    /**
     * 累计旋转角度，超过45度时返回旋转方向
     *
     * @param rotation 当前角度
     * @return true表示增加，false表示减少，未超过45度时返回null
     */
    public Boolean angleDifference(int rotation) {
        int diff = rotation - mLastAngle;
        // A jump of more than 180 degrees, as when a drag crosses the top, counts as a single
        // degree, e.g. 268 to -89 gives -357 and adds -1.
        if (diff < -180) {
            diff = -1;
        } else if (diff > 180) {
            diff = 1;
        }
        mLastAngle = rotation;
        // Steps add up until the total passes 45 in either direction; the total then resets, so
        // one long drag gives one signal per 45-odd degrees.
        mAngleDiff += diff;

        Boolean result = null;
        if (mAngleDiff > 45) {
            mAngleDiff = 0;
            result = true;
        } else if (mAngleDiff < -45) {
            mAngleDiff = 0;
            result = false;
        }

        return result;
    }

    /**
     * 计算指定弧度方向上外圆的点坐标（相对圆心）
     *
     * @param angle 弧度
     * @return 点的坐标 {x, y}
     */
    private float[] calculatePointerPosition(float angle) {
        float x = (float) (endRadius * Math.cos(angle));
        float y = (float) (endRadius * Math.sin(angle));
        return new float[] {x, y};
    }

    /**
     * 是否超出按钮圆的范围
     */
    private boolean outOfCirle(float x, float y) {
        float distance = (float) Math.sqrt((x - mPointX) * (x - mPointX) + (y - mPointY) * (y - mPointY));
        // Uses the center from onDraw, so it is measured against half the width and half the
        // height.
        return distance > endRadius;
    }

    public void setCanTouch(boolean canTouch) {
        mCanTouch = canTouch;
    }

    public void setOutCircleListener(OutCircleListener outCircleListener) {
        mOutCircleListener = outCircleListener;
    }

    private float computeMigrationAngle(float x, float y) {
        float len = (float) Math.sqrt((x - mPointX) * (x - mPointX) + (y - mPointY) * (y - mPointY));

        // This local shadows the field of the same name, so computing an angle never changes the
        // direction baseline. acos gives 0 to 180 degrees from the right-hand axis, and a touch
        // exactly at the center gives len 0 and a NaN angle.
        float mLastAngle = (float) (Math.acos((x - mPointX) / len) * 180 / Math.PI);//弧度到角度的换算

        // Screen y grows downward, so points above the center take the negative angle, and the
        // wrap below then yields 0 to 360 clockwise from the right.
        if (y < mPointY) {
            mLastAngle = -mLastAngle;
        }
        if (mLastAngle < 0) {
            mLastAngle += 360;
        }
        /**
         * 将它调整，让正上方是0°，顺时针增加
         */
        mLastAngle += 90;
        if(mLastAngle >= 360){
            mLastAngle -= 360;
        }
        return mLastAngle;
    }

    public void setOnTouchCicleListener(OnTouchCicleListener onTouchCicleListener) {
        this.mOnTouchCicleListener = onTouchCicleListener;
    }

    public void setOnTouchCicleDirectionListener(OnTouchCicleDirectionListener onTouchCicleListener) {
        mOnTouchCicleDirectionListener = onTouchCicleListener;
    }
}
