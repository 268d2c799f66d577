/*
 * Tracks a vertical pull offset for a touch gesture and hands it to a listener instead of moving
 * views. onInterceptTouchEvent watches each gesture's first moves and claims the gesture once it
 * passes the touch slop in a direction the current offset allows. onTouchEvent then turns finger
 * travel into an offset clamped to [-mMaxScrollY, 0] through setCurrentY, and on release settle
 * animates the offset to one end. Both methods share mDownY and mDownScrollY, which are reset when
 * the drag starts, so the offset continues smoothly from where it was.
 */
package cn.com.fennetec.smartplus.view.scrollview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout that can be pulled down by up to the maximum scroll distance. The pull offset runs from
 * 0 (at rest) to -maxScrollY (fully pulled) and is reported to the PullScrollListener, which moves
 * the views; the layout itself does not move its children.
 * <p>
 * A downward drag pulls once the content cannot scroll further up (as told by the
 * CanScrollVerticallyDelegate); an upward drag pushes back while pulled; a drag that starts on the
 * draggable view always pulls or pushes. On release the offset settles at whichever end is nearer.
 */
public class ScrollableLayout extends FrameLayout {

    public interface PullScrollListener {
        void onScroll(int currentY);
    }

    private int mMaxScrollY;
    private int mCurrentY;
    private View mDraggableView;
    private CanScrollVerticallyDelegate mCanScrollVerticallyDelegate;
    private PullScrollListener mPullScrollListener;

    private final int mTouchSlop;
    private float mDownY;
    private int mDownScrollY;
    private boolean mDownOnDraggable;
    private boolean mDragging;
    private ValueAnimator mSettleAnimator;
    /**
     * Reused buffer for the draggable view's screen position.
     */
    private final int[] mLocation = new int[2];

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMaxScrollY(int maxScrollY) {
        mMaxScrollY = maxScrollY;
        // Lowering the maximum pulls an offset that is now out of range back to the new limit and
        // reports it.
        setCurrentY(Math.max(-maxScrollY, mCurrentY));
    }

    public void setDraggableView(View view) {
        mDraggableView = view;
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        mCanScrollVerticallyDelegate = delegate;
    }

    public void setOnPullScrollListener(PullScrollListener listener) {
        mPullScrollListener = listener;
    }

    private void setCurrentY(int y) {
        // Listeners hear only real changes, so repeated clamped values at an end are not reported.
        if (y != mCurrentY) {
            mCurrentY = y;
            if (mPullScrollListener != null) {
                mPullScrollListener.onScroll(y);
            }
        }
    }

    private boolean contentCanScrollUp() {
        // Without a delegate the content counts as unable to scroll up, so downward drags always
        // pull.
        return mCanScrollVerticallyDelegate != null && mCanScrollVerticallyDelegate.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new press stops a running settle, so the finger takes over from wherever the
                // offset stopped.
                if (mSettleAnimator != null) {
                    mSettleAnimator.cancel();
                }
                mDownY = ev.getY();
                mDownScrollY = mCurrentY;
                mDragging = false;
                mDownOnDraggable = false;
                if (mDraggableView != null && mDraggableView.getVisibility() == View.VISIBLE) {
                    mDraggableView.getLocationOnScreen(mLocation);
                    // Raw screen coordinates are compared with the draggable view's screen bounds,
                    // so the test works wherever that view sits in the hierarchy.
                    mDownOnDraggable = ev.getRawX() >= mLocation[0] && ev.getRawX() < mLocation[0] + mDraggableView.getWidth()
                            && ev.getRawY() >= mLocation[1] && ev.getRawY() < mLocation[1] + mDraggableView.getHeight();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // Nothing is claimed while mMaxScrollY is 0 or while the finger has not moved past
                // the slop.
                if (mMaxScrollY > 0 && Math.abs(dy) > mTouchSlop) {
                    boolean pull = dy > 0 && mCurrentY > -mMaxScrollY && (mDownOnDraggable || !contentCanScrollUp());
                    boolean push = dy < 0 && mCurrentY < 0;
                    if (pull || push) {
                        mDragging = true;
                        // Restarting from this point drops the slop distance, so the offset starts
                        // at zero travel instead of jumping.
                        mDownY = ev.getY();
                        mDownScrollY = mCurrentY;
                    }
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down keeps later moves coming here when no child took the gesture;
                // those moves then run the same start test.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    onInterceptTouchEvent(ev);
                }
                if (mDragging) {
                    // Finger travel downward lowers the offset: from rest, 50 px down gives -50,
                    // which is then clamped to the range.
                    int y = (int) (mDownScrollY - (ev.getY() - mDownY));
                    setCurrentY(Math.max(-mMaxScrollY, Math.min(0, y)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    settle();
                }
                return true;
            default:
                return true;
        }
    }

    /** Animates the offset to 0 or -maxScrollY, whichever is nearer. */
    private void settle() {
        // Integer halving truncates toward zero. With mMaxScrollY 301, the midpoint is -150, and
        // -160 < -150, so the offset settles at -301.
        int target = mCurrentY < -mMaxScrollY / 2 ? -mMaxScrollY : 0;
        if (target == mCurrentY) {
            return;
        }
        mSettleAnimator = ValueAnimator.ofInt(mCurrentY, target);
        mSettleAnimator.setDuration(200);
        mSettleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setCurrentY((Integer) animation.getAnimatedValue());
            }
        });
        mSettleAnimator.start();
    }
}
