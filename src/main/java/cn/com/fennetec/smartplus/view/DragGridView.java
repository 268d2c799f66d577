/*
 * A drag-and-drop GridView driven by touch overrides. dispatchTouchEvent records the latest finger
 * position, and at ACTION_DOWN the cell under it, before normal handling. onTouchEvent turns a
 * move past the touch slop in drag mode into a pickup, and a long press can also pick a cell up.
 * While a cell is held, mDragBitmap is non-null: interception keeps events here, onDragMove asks
 * the adapter to reorder and auto-scrolls, dispatchDraw paints the picture at the finger, and
 * release or cancel drops it.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose cells can be dragged to a new place. The adapter must implement
 * DragGridViewBaseAdapter: while a cell is dragged it is hidden (setHideItem) and a picture of it
 * follows the finger; each time the finger passes over another cell, the adapter moves the
 * dragged item there (reorderItems).
 * <p>
 * In drag mode (inToDrag, or a long press when setLongDragEnable(true)) pressing a cell and moving
 * starts a drag, while a tap is still an item click. Outside drag mode the grid behaves as a
 * normal GridView.
 */
public class DragGridView extends GridView {

    public interface OnDragListener {
        void onDrage(boolean drage);
    }

    /**
     * Drag mode changes only through setDragMode, so the drag listener hears each change once.
     */
    private boolean mIsDrag;
    private boolean mLongDragEnable = true;
    private boolean mLastBtDragEnable = true;
    private boolean mAutoExitDrag;
    private OnDragListener mOnDragListener;
    private OnSingleItemClickListener mOnSingleItemClickListener;

    private final int mTouchSlop;
    /**
     * Positions in this view's coordinates. mLastX and mLastY are refreshed on every event before
     * any other handler reads them.
     */
    private int mDownX, mDownY, mLastX, mLastY;
    /**
     * The cell under the finger when it went down, which a later move may pick up.
     */
    private int mDownPosition = INVALID_POSITION;
    private int mDragPosition = INVALID_POSITION;
    /**
     * Non-null exactly while a cell is held. It holds the image of that cell, drawn under the
     * finger.
     */
    private Bitmap mDragBitmap;
    /**
     * The finger's position inside the grabbed cell, so the picture keeps the grab point under the
     * finger.
     */
    private int mDragOffsetX, mDragOffsetY;
    private final Paint mDragPaint = new Paint();

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Alpha 200 of 255 draws the picture slightly see-through.
        mDragPaint.setAlpha(200);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed when long-drag is off or the
                // cell cannot move, for example the last cell with setLastBtDragEnable(false).
                if (!mLongDragEnable || !canDrag(position)) {
                    return false;
                }
                if (!mIsDrag) {
                    // A long press both enters drag mode and picks the cell up, with no further
                    // move needed.
                    setDragMode(true);
                }
                startDrag(position);
                return true;
            }
        });
    }

    /** Whether a long press on a cell enters drag mode and picks the cell up. */
    public void setLongDragEnable(boolean enable) {
        mLongDragEnable = enable;
    }

    /** Whether the last cell (such as an "add" cell) may be dragged or dropped onto. */
    public void setLastBtDragEnable(boolean enable) {
        mLastBtDragEnable = enable;
    }

    /** Whether drag mode ends by itself once a dragged cell is dropped. */
    public void setAutoExitDrag(boolean autoExit) {
        mAutoExitDrag = autoExit;
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    /** A second click listener, called after the one set with setOnItemClickListener. */
    public void setOnSingleItemClickListener(OnSingleItemClickListener listener) {
        mOnSingleItemClickListener = listener;
    }

    /**
     * Enters drag mode.
     *
     * @param scrollBarVisibility visibility of the scroll bar while in drag mode
     */
    public void inToDrag(int scrollBarVisibility) {
        setVerticalScrollBarEnabled(scrollBarVisibility == View.VISIBLE);
        setDragMode(true);
    }

    /**
     * Leaves drag mode, dropping any cell still held.
     *
     * @param scrollBarVisibility visibility of the scroll bar after drag mode
     */
    public void existDrag(int scrollBarVisibility) {
        // Drops a held cell first, so its adapter item is shown again before the mode ends.
        stopDrag();
        setVerticalScrollBarEnabled(scrollBarVisibility == View.VISIBLE);
        setDragMode(false);
    }

    public boolean isDrag() {
        return mIsDrag;
    }

    public void notifyDataSetChanged() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private void setDragMode(boolean drag) {
        // Repeated calls with the same value do nothing and notify no one.
        if (mIsDrag != drag) {
            mIsDrag = drag;
            if (mOnDragListener != null) {
                mOnDragListener.onDrage(drag);
            }
        }
    }

    private boolean canDrag(int position) {
        ListAdapter adapter = getAdapter();
        // Example with 5 cells and last-cell dragging off: positions 0..3 pass and 4 fails. An
        // adapter that does not implement DragGridViewBaseAdapter makes every cell fail.
        return adapter instanceof DragGridViewBaseAdapter && position != INVALID_POSITION
                && (mLastBtDragEnable || position < adapter.getCount() - 1);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // The regular item click listener runs first. The second listener marks the click handled
        // even when no regular listener is set.
        boolean handled = super.performItemClick(view, position, id);
        if (mOnSingleItemClickListener != null) {
            mOnSingleItemClickListener.onItemClick(this, view, position, id);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mLastX = (int) ev.getX();
        mLastY = (int) ev.getY();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX;
            mDownY = mLastY;
            // INVALID_POSITION when the press lands between cells, which canDrag rejects.
            mDownPosition = pointToPosition(mLastX, mLastY);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a cell is held the grid takes every event, so children never see the rest of the
        // gesture.
        return mDragBitmap != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Outside drag mode, or below the slop, the gesture stays a normal tap or scroll.
                // With a slop of 16 px, a 10 px move can still end as a click.
                if (mDragBitmap == null && mIsDrag && canDrag(mDownPosition)
                        && (Math.abs(mLastX - mDownX) > mTouchSlop || Math.abs(mLastY - mDownY) > mTouchSlop)) {
                    // Cancels first, so the grid drops its pending click, long press or scroll
                    // before the pickup.
                    cancelSuperTouch(ev);
                    startDrag(mDownPosition);
                }
                if (mDragBitmap != null) {
                    onDragMove();
                    // Consumed so the grid does not also scroll with the finger.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragBitmap != null) {
                    // Cancels instead of passing the release on, so the drop is not also taken as
                    // an item click.
                    cancelSuperTouch(ev);
                    stopDrag();
                    if (mAutoExitDrag) {
                        setDragMode(false);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Ends the GridView's own handling of this gesture (pending click, long press or scroll). */
    private void cancelSuperTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void startDrag(int position) {
        // Children are indexed from the first visible cell. A cell scrolled out of view has no
        // child and is not picked up.
        View child = getChildAt(position - getFirstVisiblePosition());
        // Zero-sized cells are skipped because a bitmap cannot have a zero side.
        if (child == null || child.getWidth() == 0 || child.getHeight() == 0) {
            return;
        }
        mDragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(mDragBitmap));
        mDragOffsetX = mLastX - child.getLeft();
        mDragOffsetY = mLastY - child.getTop();
        mDragPosition = position;
        ((DragGridViewBaseAdapter) getAdapter()).setHideItem(position);
        invalidate();
    }

    private void onDragMove() {
        int position = pointToPosition(mLastX, mLastY);
        if (position != INVALID_POSITION && position != mDragPosition && canDrag(position)) {
            DragGridViewBaseAdapter adapter = (DragGridViewBaseAdapter) getAdapter();
            // The adapter moves the held item to the cell under the finger, and that cell is then
            // hidden because the item now lives there. mDragPosition follows, so the next move
            // starts from the new cell.
            adapter.reorderItems(mDragPosition, position);
            adapter.setHideItem(position);
            mDragPosition = position;
        }
        // Scrolls when the finger nears the top or bottom edge.
        int edge = getHeight() / 8;
        // Example with height 800: edge is 100, so a finger above y 100 scrolls up 25 px per move
        // event and one below y 700 scrolls down 25 px.
        if (mLastY < edge) {
            smoothScrollBy(-edge / 4, 0);
        } else if (mLastY > getHeight() - edge) {
            smoothScrollBy(edge / 4, 0);
        }
        invalidate();
    }

    private void stopDrag() {
        if (mDragBitmap != null) {
            // Does nothing when no cell is held, so both existDrag and the release handling can
            // call it.
            mDragBitmap.recycle();
            mDragBitmap = null;
            mDragPosition = INVALID_POSITION;
            ((DragGridViewBaseAdapter) getAdapter()).setHideItem(-1);
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the picture sits above every cell.
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, mLastX - mDragOffsetX, mLastY - mDragOffsetY, mDragPaint);
        }
    }
}
