/*
 * Lays out item views as absolutely placed tiles in rows, wrapping to a new row when the next tile
 * would pass VIEW_WIDTH, and lets a long press drag a tile to reorder them. addItemView places
 * each child with FrameLayout margins and records its rectangle in mViewList, which
 * pointToPosition uses for hit tests. On ACTION_DOWN, onTouchEvent snapshots the pressed tile and
 * posts mLongClickRunnable, which shows a translucent copy in a WindowManager overlay. Later moves
 * drag the copy, schedule a debounced reorder through mRefreshRunnable, and drive mScrollRunnable
 * to scroll the parent ScrollView. A reorder clears the layout and re-adds every view, so all
 * positions are recomputed from list order.
 */
package cn.com.fennetec.smartplus.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import cn.com.fennetec.smartplus.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MetroLayout extends FrameLayout {

    /**
     * Cell types for addItemView: Horizontal takes ITEM_H_WIDTH by ITEM_H_HEIGHT, Normal a square
     * of ITEM_NORMAL_SIZE, and any other value gives a zero-sized cell.
     */
    public static final int Horizontal = 1;
    public static final int Normal = 2;

    /**
     * Tile sizes are static, so every MetroLayout shares them; -1 marks them as not yet loaded
     * from resources.
     */
    private static int ITEM_H_WIDTH = -1;
    private static int ITEM_H_HEIGHT = -1;
    private static int ITEM_NORMAL_SIZE = -1;
    private static int PADDING;
    /**
     * Row width used for wrapping; it stays 768 unless setMetroItemSize changes it.
     */
    private static int VIEW_WIDTH = 768;

    private Context mContext;

    private Vibrator mVibrator;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowLayoutParams;
    private Bitmap mDragBitmap;
    /**
     * Touch coordinates relative to this layout, taken at ACTION_DOWN and at the latest
     * ACTION_MOVE.
     */
    private int mDownY, mDownX, moveX, moveY;
    /**
     * Indexes in mViewList of the dragged tile and of the tile under the finger; -1 means none.
     * refreshView updates mDragPosition so it keeps pointing at the tile being moved.
     */
    private int mDragPosition, mNewPosition;
    /**
     * The point-to-item offsets keep the overlay at the same spot under the finger. The 2Top and
     * 2Left offsets are raw minus local coordinates, which turn layout positions into screen
     * positions.
     */
    private int mPoint2ItemTop;
    private int mPoint2ItemLeft;
    private int mOffset2Top;
    private int mOffset2Left;
    private int mStatusHeight;
    /**
     * Raw screen Y of the last move; mScrollRunnable compares it against fractions of the
     * ScrollView height.
     */
    private int rawY;

    /**
     * Placement cursor: [0] is the x where the next tile starts and [1] is the top of the current
     * row.
     */
    private int[] rowOffset = new int[2];

    private ImageView mDragImageView;
    private View mStartDragItemView;

    private List<ViewRange> mViewList = new ArrayList<ViewRange>();

    /**
     * Drag setup in ACTION_DOWN runs only while this is true.
     */
    private boolean mCanLongTouchDrag = false;

    public MetroLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MetroLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {

        mStatusHeight = getStatusHeight(mContext);

        // Resources are read only while ITEM_H_WIDTH is still -1. Later instances reuse the static
        // values, including any set by setMetroItemSize.
        if (ITEM_H_WIDTH == -1) {
            ITEM_H_WIDTH = getResources().getDimensionPixelSize(R.dimen.metro_item_h_width);
            ITEM_H_HEIGHT = getResources().getDimensionPixelSize(R.dimen.metro_item_h_height);
            ITEM_NORMAL_SIZE = getResources().getDimensionPixelSize(R.dimen.metro_item_normal_size);
            PADDING = getResources().getDimensionPixelSize(R.dimen.metro_item_padding);
        }

        setClipChildren(false);
        setClipToPadding(false);

        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Overwrites the static sizes for all instances. Only tiles added afterwards use the new
     * sizes; margins already set are not recomputed.
     */
    public void setMetroItemSize(int viewWidth, int metroItemHWidth, int metroItemHHeight, int metroItemSize, int metroPadding) {
        VIEW_WIDTH = viewWidth;
        ITEM_H_WIDTH = metroItemHWidth;
        ITEM_H_HEIGHT = metroItemHHeight;
        ITEM_NORMAL_SIZE = metroItemSize;
        PADDING = metroPadding;
    }

    /**
     * Needs an Activity context because of the cast. It takes the top of the visible display
     * frame. When that is 0, it reads the platform's internal status_bar_height dimension by
     * reflection, and it returns 0 if that lookup fails.
     */
    private static int getStatusHeight(Context context) {

        int statusHeight = 0;
        Rect localRect = new Rect();
        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        statusHeight = localRect.top;
        if (0 == statusHeight) {
            Class<?> localClass;
            try {
                localClass = Class.forName("com.android.internal.R$dimen");
                Object localObject = localClass.newInstance();
                int statusBarHeightId = Integer.parseInt(localClass.getField("status_bar_height")
                        .get(localObject).toString());
                statusHeight = context.getResources().getDimensionPixelSize(statusBarHeightId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return statusHeight;
    }

    /**
     * A position at or past the end gives null; a negative position makes the list throw.
     */
    public ViewRange getItemView(int position) {
        return position >= mViewList.size() ? null : mViewList.get(position);
    }

    public View addItemView(View v, int celltype) {
        return addItemView(v, celltype, PADDING);
    }

    /**
     * Also resets the placement cursor, so the next addItemView starts at the top-left.
     */
    public void clearItems() {
        removeAllViews();
        rowOffset[0] = rowOffset[1] = 0;
        mViewList.clear();
    }

    /**
     * The row step on a wrap is the incoming tile's own height. Example with VIEW_WIDTH 768,
     * Normal size 200 and padding 10: the first three tiles start at x 0, 210 and 420. The fourth
     * gets 630+200+10=840 > 768, so it moves to x 0, y 210. The recorded x leaves out the padding
     * that the left margin adds.
     */
    public View addItemView(View v, final int celltype, int padding) {

        v.setFocusable(true);

        final View result = v;

        int viewWidth = 0;
        int viewHeight = 0;

        switch (celltype) {
            case Horizontal:
                viewWidth = ITEM_H_WIDTH;
                viewHeight = ITEM_H_HEIGHT;
                break;

            case Normal:
                viewWidth = ITEM_NORMAL_SIZE;
                viewHeight = ITEM_NORMAL_SIZE;
                break;

            default:
                break;
        }

        int x = rowOffset[0];
        int y = rowOffset[1];

        if ((x + viewWidth + padding) > (VIEW_WIDTH)) {
            x = 0;
            y += viewHeight + padding;
        }

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        flp.leftMargin = x + padding;
        flp.topMargin = y;
        flp.rightMargin = getPaddingRight();

        v.setFocusable(true);

        addView(v, flp);

        // Moves the cursor past this tile and its gap for the next call.
        rowOffset[0] = (x + viewWidth + padding);
        rowOffset[1] = y;

        // Records the cell for hit testing, and so refreshView can re-add the view with its cell
        // type.
        ViewRange viewRange = new ViewRange();
        viewRange.view = v;
        viewRange.x = x;
        viewRange.y = y;
        viewRange.width = viewWidth;
        viewRange.height = viewHeight;
        viewRange.celltype = celltype;
        mViewList.add(viewRange);

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mDownX = (int) ev.getX();
                mDownY = (int) ev.getY();
                mNewPosition = -1;
                mDragPosition = pointToPosition(mDownX, mDownY);
                // Snapshots the tile from its drawing cache now. The overlay shows this bitmap if
                // the press lasts 1000 ms without leaving the tile.
                if (mDragPosition >= 0 && mCanLongTouchDrag) {
                    mStartDragItemView = mViewList.get(mDragPosition).view;
                    mPoint2ItemTop = mDownY - mStartDragItemView.getTop();
                    mPoint2ItemLeft = mDownX - mStartDragItemView.getLeft();
                    mOffset2Top = (int) (ev.getRawY() - mDownY);
                    mOffset2Left = (int) (ev.getRawX() - mDownX);
                    mStartDragItemView.setDrawingCacheEnabled(true);
                    mDragBitmap = Bitmap.createBitmap(mStartDragItemView
                            .getDrawingCache());
                    mStartDragItemView.setDrawingCacheEnabled(false);
                    mStartDragItemView.destroyDrawingCache();
                    mHandler.postDelayed(mLongClickRunnable, 1000);
                } else {
                    return super.onTouchEvent(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release before the delay cancels the long press; a drag in progress ends by
                // restoring the tile.
                mHandler.removeCallbacks(mLongClickRunnable);
                if (mDragImageView != null)
                    existDrag();
                break;

            case MotionEvent.ACTION_MOVE:
                moveX = (int) ev.getX();
                moveY = (int) ev.getY();
                rawY = (int) ev.getRawY();
                // Raw minus local gives this layout's screen offset, which changes whenever the
                // parent scrolls, so it is refreshed on every move.
                mOffset2Top = (int) (ev.getRawY() - moveY);
                mOffset2Left = (int) (ev.getRawX() - moveX);
                if (mDragImageView != null) {
                    // Stops the parent ScrollView from taking over the gesture while a tile is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    onDragItem(moveX, moveY);
                }
                // Moving off the pressed tile before the delay cancels the long press.
                if (!isTouchInItem(mStartDragItemView, moveX, moveY)) {
                    mHandler.removeCallbacks(mLongClickRunnable);
                }
                break;

            default:
                break;
        }
        return true;
    }

    private void existDrag() {
        // refreshView has kept mDragPosition on the dragged tile, so this restores the right view
        // after any reordering.
        View rawView = mViewList.get(mDragPosition).view;
        if (rawView != null) {
            rawView.setVisibility(View.VISIBLE);
        }
        removeDragImage();
        mHandler.removeCallbacks(mScrollRunnable);
    }

    private void removeDragImage() {
        if (mDragImageView != null) {
            mWindowManager.removeView(mDragImageView);
            mDragImageView = null;
        }
    }

    /**
     * Places the overlay so the tile's top-left stays under the same spot of the finger. The local
     * touch point minus the in-item offset gives the tile's corner; adding the layout's screen
     * offset and subtracting the status bar height gives the window position.
     */
    private void createDragImage(Bitmap bitmap, int downX, int downY) {
        mWindowLayoutParams = new WindowManager.LayoutParams();
        mWindowLayoutParams.format = PixelFormat.TRANSLUCENT;
        mWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowLayoutParams.x = downX - mPoint2ItemLeft + mOffset2Left;

        mWindowLayoutParams.y = downY - mPoint2ItemTop + mOffset2Top - mStatusHeight;

        mWindowLayoutParams.alpha = 0.55f;
        mWindowLayoutParams.width = LayoutParams.WRAP_CONTENT;
        mWindowLayoutParams.height = LayoutParams.WRAP_CONTENT;
        // The overlay is not touchable, so moves keep reaching this layout rather than the
        // overlay.
        mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        mDragImageView = new ImageView(getContext());
        mDragImageView.setImageBitmap(bitmap);
        mWindowManager.addView(mDragImageView, mWindowLayoutParams);
    }

    private void onDragItem(int moveX, int moveY) {
        mWindowLayoutParams.x = moveX - mPoint2ItemLeft + mOffset2Left;

        mWindowLayoutParams.y = moveY - mPoint2ItemTop + mOffset2Top - mStatusHeight;

        mWindowManager.updateViewLayout(mDragImageView, mWindowLayoutParams);
        // Every move reschedules both the reorder and the auto-scroll check.
        onSwapItem(moveX, moveY);
        mHandler.post(mScrollRunnable);
    }

    /**
     * Tests the point against the view's current bounds, edges included. A null view gives false,
     * as when no tile was pressed.
     */
    private boolean isTouchInItem(View dragView, int x, int y) {
        if (dragView == null) {
            return false;
        }
        int leftOffset = dragView.getLeft();
        int topOffset = dragView.getTop();
        if (x < leftOffset || x > leftOffset + dragView.getWidth()) {
            return false;
        }

        if (y < topOffset || y > topOffset + dragView.getHeight()) {
            return false;
        }

        return true;
    }

    /**
     * Debounce: each move cancels the pending reorder, so the reorder runs only after the finger
     * stays still for 50 ms.
     */
    private void onSwapItem(int moveX, int moveY) {
        mNewPosition = pointToPosition(moveX, moveY);

        mHandler.removeCallbacks(mRefreshRunnable);
        mHandler.postDelayed(mRefreshRunnable, 50);
    }

    /**
     * Rebuilds the layout with the dragged tile at mNewPosition and the tiles in between shifted
     * by one. Example: in [A,B,C,D], dragging 1 to 3 swaps (1,2) and then (2,3), giving [A,C,D,B].
     * Every view is re-added through addItemView with the shared PADDING.
     */
    private void refreshView() {
        if (mDragPosition == -1 || mNewPosition == -1)
            return;

        if (mDragPosition == mNewPosition)
            return;

        // Copies the list first, because clearItems empties mViewList.
        List<ViewRange> viewlist = new ArrayList<ViewRange>();
        viewlist.addAll(mViewList);

        clearItems();

        if (mDragPosition != -1 && mNewPosition != -1) {

            ViewRange temp = viewlist.get(mDragPosition);

            if (mDragPosition < mNewPosition) {
                for (int i = mDragPosition; i < mNewPosition; i++) {
                    Collections.swap(viewlist, i, i + 1);
                }
            } else if (mDragPosition > mNewPosition) {
                for (int i = mDragPosition; i > mNewPosition; i--) {
                    Collections.swap(viewlist, i, i - 1);
                }
            }

            viewlist.set(mNewPosition, temp);
        }

        for (int i = 0; i < viewlist.size(); i++) {
            addItemView(viewlist.get(i).view, viewlist.get(i).celltype);
        }

        // Follows the dragged tile, so the next reorder and existDrag use its new index.
        mDragPosition = mNewPosition;
    }


    /**
     * Returns the first tile whose recorded rectangle strictly contains the point, or -1. Points
     * on an edge match nothing.
     */
    private int pointToPosition(int x, int y) {
        for (int i = 0; i < mViewList.size(); i++) {
            ViewRange viewRange = mViewList.get(i);
            if (x > viewRange.x && x < (viewRange.x + viewRange.width) && y > viewRange.y && y < (viewRange.y + viewRange.height)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Created on the constructing thread, so all three runnables run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Runs after the 1000 ms hold: it vibrates for 50 ms, hides the real tile and shows the
     * snapshot overlay at the down point.
     */
    private Runnable mLongClickRunnable = new Runnable() {
        @Override
        public void run() {
            getParent().requestDisallowInterceptTouchEvent(true);
            mVibrator.vibrate(50);
            mStartDragItemView.setVisibility(INVISIBLE);
            createDragImage(mDragBitmap, mDownX, mDownY);
        }
    };

    /**
     * Needs the parent to be a ScrollView. While the raw touch Y is in the bottom or top fifth of
     * the ScrollView height, it scrolls 5 px every 200 ms. It stops posting itself once the finger
     * is in the middle band.
     */
    private Runnable mScrollRunnable = new Runnable() {
        int mDownScrollBorder;
        int mUpScrollBorder;
        int scrollY;
        boolean upperBound;

        @Override
        public void run() {
            ScrollView scrollView = (ScrollView) getParent();
            mDownScrollBorder = scrollView.getHeight() / 5;
            mUpScrollBorder = scrollView.getHeight() * 4 / 5;
            scrollY = 0;
            if (upperBound && scrollView.getScrollY() <= 0 || !upperBound
                    && scrollView.getScrollY() >= getHeight()) {
                mHandler.removeCallbacks(mScrollRunnable);
            }
            // scrollY is subtracted in scrollTo, so -5 scrolls the content down and 5 scrolls it
            // up.
            if (rawY > mUpScrollBorder) {
                scrollY = 0 - 5;
                mHandler.postDelayed(mScrollRunnable, 200);
            } else if (rawY < mDownScrollBorder) {
                scrollY = 5;
                mHandler.postDelayed(mScrollRunnable, 200);
            } else {
                scrollY = 0;
                mHandler.removeCallbacks(mScrollRunnable);
            }
            scrollView.scrollTo(0, scrollView.getScrollY() - scrollY);
        }
    };

    private Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshView();
        }
    };

    public class Item {
        public int mType;
        public int mRow;

        public Item(int type, int row) {
            mType = type;
            mRow = row;
        }
    }

    /**
     * Layout-space cell of one tile: x excludes the left padding margin, and y is the row top.
     */
    class ViewRange {
        public int x;
        public int y;
        public int width;
        public int height;
        public View view;
        public int celltype;
    }
}
