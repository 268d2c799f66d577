/*
 * Shades everything except a rectangle given in screen coordinates and points at it with a line
 * and a hint text. setFloatLocation stores the rectangle and text. onDraw and onTouchEvent both
 * convert the rectangle into view coordinates when they run, so the guide stays aligned wherever
 * it sits on screen. An ACTION_UP inside the window, or on the shade when that is allowed, hides
 * the view and then calls the click listener.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A first-use guide laid over the screen: a dark shade with a clear window around a target view,
 * and a hint text with a pointer line below (or above) the window. Tapping the window calls
 * onClick, tapping the shade calls onFloatShadowClick; either tap then hides the guide, except
 * that shade taps are ignored when setShadowTouched(false).
 */
public class FloatGuideView extends View {

    public interface OnFloatViewClickListener {
        void onClick();

        void onFloatShadowClick();
    }

    public interface OnFloatViewGoneListener {
        void onViewGone();
    }

    private OnFloatViewClickListener mOnFloatViewClickListener;
    private OnFloatViewGoneListener mOnFloatViewGoneListener;
    private boolean mShadowTouched = true;

    /** Target window in screen coordinates. */
    private final RectF mTarget = new RectF();
    /**
     * Chooses the x of the pointer line; any value other than 1 or 2 uses the window's centre.
     */
    private int mHander;
    private String mHintStr;
    private int mPosition;

    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int[] mLocation = new int[2];
    private final float mDensity;

    public FloatGuideView(Context context) {
        this(context, null);
    }

    public FloatGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mShadowPaint.setColor(0xB3000000);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * mDensity);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(16 * mDensity);
        setClickable(true);
    }

    public void setOnFloatViewClickListener(OnFloatViewClickListener listener) {
        mOnFloatViewClickListener = listener;
    }

    public void setOnFloatViewGoneListener(OnFloatViewGoneListener listener) {
        mOnFloatViewGoneListener = listener;
    }

    /** Whether a tap on the shade (outside the window) closes the guide. */
    public void setShadowTouched(boolean shadowTouched) {
        mShadowTouched = shadowTouched;
    }

    /**
     * @param x        left of the target on screen
     * @param y        top of the target on screen
     * @param width    target width
     * @param height   target height
     * @param hander   where the pointer leaves the window: 0 centre, 1 left quarter, 2 right quarter
     * @param hintStr  hint text
     * @param position 0 puts the hint below the window, 1 above it
     */
    public void setFloatLocation(int x, int y, int width, int height, int hander, String hintStr, int position) {
        mTarget.set(x, y, x + width, y + height);
        mHander = hander;
        mHintStr = hintStr;
        mPosition = position;
        invalidate();
    }

    /** The target window in this view's coordinates. */
    private RectF targetInView() {
        // Subtracting this view's own screen position turns the screen-based target into local
        // coordinates; a target at screen y 300 in a view whose top is at 75 lands at 225.
        getLocationOnScreen(mLocation);
        RectF rect = new RectF(mTarget);
        rect.offset(-mLocation[0], -mLocation[1]);
        return rect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF target = targetInView();
        mPath.reset();
        // EVEN_ODD leaves the area covered by both rectangles unfilled, which cuts the clear
        // window out of the full-view shade.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addRect(target, Path.Direction.CW);
        canvas.drawPath(mPath, mShadowPaint);
        canvas.drawRect(target, mLinePaint);

        if (mHintStr == null) {
            return;
        }
        // Example: a window from x 100 to 300 gives 150 for hander 1, 250 for 2 and 200 otherwise.
        float pointerX = mHander == 1 ? target.left + target.width() / 4
                : mHander == 2 ? target.right - target.width() / 4 : target.centerX();
        float gap = 40 * mDensity;
        // The text is 32 dp narrower on each side, matching the 32 dp translation below; Math.max
        // keeps the StaticLayout width positive on a view narrower than 64 dp.
        int textWidth = (int) (getWidth() - 64 * mDensity);
        StaticLayout layout = new StaticLayout(mHintStr, mTextPaint, Math.max(1, textWidth),
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        float lineStart = mPosition == 1 ? target.top : target.bottom;
        // The pointer runs 40 dp away from the window's top edge for position 1 and from its
        // bottom edge otherwise.
        float lineEnd = mPosition == 1 ? lineStart - gap : lineStart + gap;
        canvas.drawLine(pointerX, lineStart, pointerX, lineEnd, mLinePaint);
        // Above the window, the text's bottom sits 8 dp beyond the line's end; below it, the
        // text's top sits 8 dp beyond it.
        float textTop = mPosition == 1 ? lineEnd - 8 * mDensity - layout.getHeight() : lineEnd + 8 * mDensity;
        canvas.save();
        canvas.translate(32 * mDensity, textTop);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release decides; down and move events are consumed with no effect.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (targetInView().contains(event.getX(), event.getY())) {
                // hide runs first, so the gone listener is called before onClick or
                // onFloatShadowClick.
                hide();
                if (mOnFloatViewClickListener != null) {
                    mOnFloatViewClickListener.onClick();
                }
            } else if (mShadowTouched) {
                hide();
                if (mOnFloatViewClickListener != null) {
                    mOnFloatViewClickListener.onFloatShadowClick();
                }
            }
        }
        // Touches never reach the views under the guide.
        return true;
    }

    private void hide() {
        setVisibility(View.GONE);
        if (mOnFloatViewGoneListener != null) {
            mOnFloatViewGoneListener.onViewGone();
        }
    }
}
