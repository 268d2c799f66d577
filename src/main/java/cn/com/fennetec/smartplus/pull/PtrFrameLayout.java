/*
 * Places a header just above a content child and shifts both down by the pull distance kept in
 * PtrIndicator. On each move, dispatchTouchEvent decides whether the gesture belongs to the
 * content or to the pull. Pull moves go through setPos, which advances the status and notifies
 * every PtrUIHandler. PtrHandler is asked whether a pull may start and is told when loading
 * begins, and refreshComplete ends the refresh.
 */
package cn.com.fennetec.smartplus.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉刷新布局：包含一个头部和一个内容View（布局中的子View）。
 * 内容在顶部时向下拖动，头部随之露出；拖过头部高度的1.2倍后松手开始刷新（PtrHandler.onRefreshBegin），
 * 刷新期间头部保持显示，refreshComplete()后收回并复位。
 */
public class PtrFrameLayout extends ViewGroup {

    /**
     * The status cycles through INIT at rest, PREPARE once the pull leaves 0, LOADING after a
     * refresh starts, and COMPLETE briefly inside refreshComplete before it returns to INIT.
     */
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /** 拖动阻力：手指移动距离与下拉距离之比 */
    private static final float RESISTANCE = 1.7f;

    private View mHeaderView;
    private View mContent;
    private PtrHandler mPtrHandler;
    private List<PtrUIHandler> mPtrUIHandlers = new ArrayList<PtrUIHandler>();
    private PtrIndicator mPtrIndicator = new PtrIndicator();
    private byte mStatus = PTR_STATUS_INIT;
    /**
     * Records whether the content has already been sent ACTION_CANCEL in the current gesture; each
     * ACTION_DOWN resets it.
     */
    private boolean mHasSendCancelEvent = false;

    public PtrFrameLayout(Context context) {
        super(context);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // setHeaderView assigns mHeaderView before addView, so the header is skipped here. Every
        // other added child becomes the content, and the last one added wins.
        if (child != mHeaderView) {
            mContent = child;
        }
    }

    public void setHeaderView(View header) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mHeaderView = header;
        addView(header);
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        mPtrHandler = ptrHandler;
    }

    public void addPtrUIHandler(PtrUIHandler ptrUIHandler) {
        mPtrUIHandlers.add(ptrUIHandler);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mPtrIndicator.setHeaderHeight(mHeaderView.getMeasuredHeight());
        }
        if (mContent != null) {
            measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
            width = mContent.getMeasuredWidth();
            height = mContent.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = mPtrIndicator.getCurrentPosY();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (mHeaderView != null) {
            // The header sits just above the top edge and slides into view with the offset. With a
            // 100px header and an offset of 60, the header spans -40 to 60 and the content starts
            // at 60.
            int headerTop = top + offset - mHeaderView.getMeasuredHeight();
            mHeaderView.layout(left, headerTop, left + mHeaderView.getMeasuredWidth(),
                    headerTop + mHeaderView.getMeasuredHeight());
        }
        if (mContent != null) {
            mContent.layout(left, top + offset, left + mContent.getMeasuredWidth(),
                    top + offset + mContent.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled() || mContent == null || mHeaderView == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHasSendCancelEvent = false;
                mPtrIndicator.onPressDown(e.getY());
                // Children still receive the down event, but returning true keeps the rest of the
                // gesture coming here even if no child takes it.
                super.dispatchTouchEvent(e);
                return true;

            case MotionEvent.ACTION_MOVE:
                float offsetY = mPtrIndicator.onMove(e.getY());
                boolean moveDown = offsetY > 0;
                boolean canMoveUp = mPtrIndicator.hasLeftStartPosition();
                // A downward pull from rest goes to the content when the PtrHandler says it cannot
                // refresh, for example when the list can still scroll up. With no PtrHandler the
                // pull is always allowed.
                if (moveDown && !canMoveUp && mPtrHandler != null
                        && !mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView)) {
                    return super.dispatchTouchEvent(e);
                }
                // Once the header is pulled, moves in either direction adjust the pull, so
                // dragging back up shrinks the header until it reaches 0.
                if (moveDown || canMoveUp) {
                    sendCancelEvent(e);
                    // The resistance divides the finger travel, so a 34px drag moves the pull by
                    // 20px.
                    movePos(offsetY / RESISTANCE);
                    return true;
                }
                return super.dispatchTouchEvent(e);

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPtrIndicator.onRelease();
                // While the header is closed, up events go straight to the children. Otherwise the
                // release is settled first, and the event is consumed only if the content was
                // cancelled during this gesture.
                if (mPtrIndicator.hasLeftStartPosition()) {
                    onRelease();
                    if (mHasSendCancelEvent) {
                        return true;
                    }
                }
                return super.dispatchTouchEvent(e);

            default:
                return super.dispatchTouchEvent(e);
        }
    }

    /**
     * 开始拖动后让内容取消已收到的按下事件（避免触发点击）
     */
    private void sendCancelEvent(MotionEvent e) {
        if (!mHasSendCancelEvent) {
            mHasSendCancelEvent = true;
            MotionEvent cancel = MotionEvent.obtain(e);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
    }

    private void movePos(float deltaY) {
        // The clamp keeps the pull from going above 0, and the sum is truncated to whole pixels.
        setPos((int) Math.max(0, mPtrIndicator.getCurrentPosY() + deltaY));
    }

    private void setPos(int pos) {
        if (pos == mPtrIndicator.getCurrentPosY()) {
            return;
        }
        if (mStatus == PTR_STATUS_INIT && pos > 0) {
            mStatus = PTR_STATUS_PREPARE;
            for (PtrUIHandler handler : mPtrUIHandlers) {
                handler.onUIRefreshPrepare(this);
            }
        }
        mPtrIndicator.setCurrentPos(pos);
        requestLayout();
        for (PtrUIHandler handler : mPtrUIHandlers) {
            handler.onUIPositionChange(this, mPtrIndicator.isUnderTouch(), mStatus, mPtrIndicator);
        }
        // Returning to 0 ends a pull that never refreshed. During LOADING the status is kept even
        // at 0, so refreshComplete can still finish it.
        if (pos == 0 && mStatus != PTR_STATUS_LOADING) {
            reset();
        }
    }

    private void onRelease() {
        // Example with a 100px header: the threshold is 120px, so releasing at 130 starts a
        // refresh and releasing at 110 snaps back to 0.
        if (mStatus == PTR_STATUS_PREPARE && mPtrIndicator.isOverOffsetToRefresh()) {
            performRefresh();
        } else if (mStatus == PTR_STATUS_LOADING) {
            // 刷新中松手：头部停在完全显示的位置
            setPos(Math.min(mPtrIndicator.getCurrentPosY(), mPtrIndicator.getHeaderHeight()));
        } else {
            setPos(0);
        }
    }

    private void performRefresh() {
        // The status becomes LOADING before the move, so setPos neither resets it nor reports a
        // PREPARE status to the UI handlers.
        mStatus = PTR_STATUS_LOADING;
        setPos(mPtrIndicator.getHeaderHeight());
        for (PtrUIHandler handler : mPtrUIHandlers) {
            handler.onUIRefreshBegin(this);
        }
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    private void reset() {
        if (mStatus != PTR_STATUS_INIT) {
            mStatus = PTR_STATUS_INIT;
            for (PtrUIHandler handler : mPtrUIHandlers) {
                handler.onUIReset(this);
            }
        }
    }

    /**
     * 刷新完成：收回头部并复位
     */
    public void refreshComplete() {
        if (mStatus == PTR_STATUS_LOADING) {
            mStatus = PTR_STATUS_COMPLETE;
            for (PtrUIHandler handler : mPtrUIHandlers) {
                handler.onUIRefreshComplete(this);
            }
        }
        if (mStatus != PTR_STATUS_INIT) {
            // The position is set directly rather than through setPos, so no position-change
            // callbacks fire. reset then returns to INIT and tells the handlers to reset. Calling
            // this in the middle of a pull also snaps the header away.
            mPtrIndicator.setCurrentPos(0);
            requestLayout();
            reset();
        }
    }

    /**
     * 不经拖动直接开始刷新（在下一次消息循环中执行，此时PtrHandler已设置）
     */
    public void autoRefresh() {
        post(new Runnable() {
            @Override
            public void run() {
                if (mStatus != PTR_STATUS_INIT) {
                    return;
                }
                // setPos would normally move INIT to PREPARE and send onUIRefreshPrepare, but this
                // path has no drag, so it does both itself.
                mStatus = PTR_STATUS_PREPARE;
                for (PtrUIHandler handler : mPtrUIHandlers) {
                    handler.onUIRefreshPrepare(PtrFrameLayout.this);
                }
                performRefresh();
            }
        });
    }

    public void setRefreshing() {
        autoRefresh();
    }
}
