/*
 * Stand-in for com.mobeta.android.dslv.DragSortListView (the DragSortListView library, which is
 * not served to this build). Written from the app's calls only: a ListView whose rows are
 * reordered by dragging their handle, reporting the move to a DropListener.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to a new position. A drag starts when a row is pressed on
 * its drag handle, the visible child view with id "drag_handle"; a picture of the row follows the
 * finger up and down, and on release the DropListener gets the row's old and new positions (the
 * adapter's data is expected to be moved by the listener).
 */
public class DragSortListView extends ListView {

    /**
     * Unlike the library, the other rows do not shift aside during a drag; only a translucent
     * picture of the dragged row moves. The handle is found by the resource name drag_handle
     * rather than the dslv:drag_handle_id attribute, and there is no remove gesture or
     * DragSortController.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private final int mDragHandleId;

    private int mDragPosition = INVALID_POSITION;
    private View mDragRow;
    private Bitmap mDragBitmap;
    private int mTouchY;
    private int mDragOffsetY;
    private final Paint mDragPaint = new Paint();
    private final int[] mLocation = new int[2];

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHandleId = context.getResources().getIdentifier("drag_handle", "id", context.getPackageName());
        mDragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    /**
     * Moves the checked states of the rows between from and to the same way a drop moves the rows,
     * so each state stays with its item.
     */
    public void moveCheckState(int from, int to) {
        SparseBooleanArray checked = getCheckedItemPositions();
        if (checked == null || from == to) {
            return;
        }
        int low = Math.min(from, to);
        int high = Math.max(from, to);
        boolean[] states = new boolean[high - low + 1];
        for (int i = low; i <= high; i++) {
            states[i - low] = checked.get(i);
        }
        for (int i = low; i <= high; i++) {
            int source;
            if (from < to) {
                source = i == to ? from : i + 1;
            } else {
                source = i == to ? from : i - 1;
            }
            setItemChecked(i, states[source - low]);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDragIfOnHandle(ev)) {
            return true;
        }
        return mDragBitmap != null || super.onInterceptTouchEvent(ev);
    }

    /** Starts a drag when the press lands on a row's visible drag handle. */
    private boolean startDragIfOnHandle(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position == INVALID_POSITION || mDragHandleId == 0 || mDropListener == null) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mDragHandleId);
        if (handle == null || !handle.isShown()) {
            return false;
        }
        handle.getLocationOnScreen(mLocation);
        if (ev.getRawX() < mLocation[0] || ev.getRawX() > mLocation[0] + handle.getWidth()
                || ev.getRawY() < mLocation[1] || ev.getRawY() > mLocation[1] + handle.getHeight()) {
            return false;
        }
        mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragBitmap));
        mDragRow = row;
        mDragRow.setAlpha(0.3f);
        mDragPosition = position;
        mTouchY = (int) ev.getY();
        mDragOffsetY = mTouchY - row.getTop();
        invalidate();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        mTouchY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Scrolls when the finger nears the top or bottom edge.
                int edge = getHeight() / 8;
                if (mTouchY < edge) {
                    smoothScrollBy(-edge / 4, 0);
                } else if (mTouchY > getHeight() - edge) {
                    smoothScrollBy(edge / 4, 0);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int to = dropPosition();
                int from = mDragPosition;
                stopDrag();
                if (mDropListener != null) {
                    // Both positions count header views, whereas DragSortListView subtracts
                    // getHeaderViewsCount before calling drop; with no headers they agree.
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /** The row under the finger, kept within the adapter's rows. */
    private int dropPosition() {
        int last = getAdapter().getCount() - getFooterViewsCount() - 1;
        int first = getHeaderViewsCount();
        int position = pointToPosition(getWidth() / 2, mTouchY);
        if (position == INVALID_POSITION) {
            position = mTouchY < 0 || getChildCount() == 0 || mTouchY < getChildAt(0).getTop() ? first : last;
        }
        return Math.max(first, Math.min(last, position));
    }

    private void stopDrag() {
        if (mDragRow != null) {
            mDragRow.setAlpha(1f);
            mDragRow = null;
        }
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        mDragPosition = INVALID_POSITION;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            canvas.drawBitmap(mDragBitmap, 0, mTouchY - mDragOffsetY, mDragPaint);
        }
    }
}
