/*
 * Lets the user pick a rectangle of a bitmap by moving and resizing a frame drawn over it.
 * resetFrame computes two view-space rectangles: mImageRect, where the scaled bitmap sits, and
 * mCropRect inside it. Touch handling changes only mCropRect and keeps it inside mImageRect,
 * onDraw dims everything outside it, and getCroppedImage maps it back to bitmap pixels. Every
 * setter, every rotation and every size change calls resetFrame, so a frame the user made is
 * replaced by a fresh centred one.
 */
package cn.com.fennetec.smartplus.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted into the view with a crop frame over it. Dragging inside the frame moves
 * it; dragging near a corner resizes it (keeping the aspect ratio when fixed). The frame always
 * stays on the image. getCroppedImage returns the framed part at the bitmap's own resolution.
 */
public class CropImageView extends View {

    private Bitmap mBitmap;
    /** Where the bitmap is drawn, in view coordinates. */
    private final RectF mImageRect = new RectF();
    /** The crop frame, in view coordinates. */
    private final RectF mCropRect = new RectF();
    private boolean mFixedAspectRatio;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;

    /** -1 none, 0 move, 1-4 corners: top-left, top-right, bottom-right, bottom-left. */
    private int mTouchTarget = -1;
    private float mLastX, mLastY;

    /**
     * Bitmap filtering smooths the bitmap when it is scaled into mImageRect.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float mDensity;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        resetFrame();
    }

    public void setFixedAspectRatio(boolean fixed) {
        mFixedAspectRatio = fixed;
        resetFrame();
    }

    /** Sets the frame's width:height ratio; values of 0 or less leave the ratio unchanged. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            mAspectRatioX = aspectRatioX;
            mAspectRatioY = aspectRatioY;
            resetFrame();
        }
    }

    /** Turns the image clockwise by degrees and starts a new frame. */
    public void rotateImage(int degrees) {
        if (mBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
            resetFrame();
        }
    }

    /** The framed part of the image, or null when there is no image. */
    public Bitmap getCroppedImage() {
        if (mBitmap == null || mImageRect.width() <= 0) {
            return null;
        }
        // Bitmap pixels per view pixel. One factor serves both axes because resetFrame scales the
        // bitmap uniformly. Example: a 320 px wide bitmap shown 1000 px wide gives 0.32, so a
        // frame edge 162.5 px from the image's left maps to column 52.
        float scale = mBitmap.getWidth() / mImageRect.width();
        // Clamping keeps the origin inside the bitmap and keeps the size between 1 and the room
        // left, so truncation at the edges never asks createBitmap for pixels outside the bitmap.
        int x = clamp((int) ((mCropRect.left - mImageRect.left) * scale), 0, mBitmap.getWidth() - 1);
        int y = clamp((int) ((mCropRect.top - mImageRect.top) * scale), 0, mBitmap.getHeight() - 1);
        int width = clamp((int) (mCropRect.width() * scale), 1, mBitmap.getWidth() - x);
        int height = clamp((int) (mCropRect.height() * scale), 1, mBitmap.getHeight() - y);
        return Bitmap.createBitmap(mBitmap, x, y, width, height);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetFrame();
    }

    /** Fits the image into the view and puts the largest frame (90% of it) in the middle. */
    private void resetFrame() {
        // Both rectangles are emptied first. Before layout (size 0) or without a bitmap, nothing
        // is drawn and touches are refused until onSizeChanged or setImageBitmap supplies both.
        mImageRect.setEmpty();
        mCropRect.setEmpty();
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            // Fit-inside scale: the smaller ratio keeps the whole bitmap visible, centred with
            // bars on one axis. Example: a 1000x800 view and a 320x240 bitmap give min(3.125,
            // 3.33) = 3.125, so the image is 1000x750 with its top at 25.
            float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            float w = mBitmap.getWidth() * scale;
            float h = mBitmap.getHeight() * scale;
            mImageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            float cw = w * 0.9f;
            float ch = h * 0.9f;
            // With a fixed ratio the longer side is shortened to match. With 1:1 on a 900x675
            // frame, 900/675 is above 1, so the width becomes 675.
            if (mFixedAspectRatio) {
                float ratio = (float) mAspectRatioX / mAspectRatioY;
                if (cw / ch > ratio) {
                    cw = ch * ratio;
                } else {
                    ch = cw / ratio;
                }
            }
            mCropRect.set(mImageRect.centerX() - cw / 2, mImageRect.centerY() - ch / 2,
                    mImageRect.centerX() + cw / 2, mImageRect.centerY() + ch / 2);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCropRect.isEmpty()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchTarget = touchTarget(x, y);
                mLastX = x;
                mLastY = y;
                // A press outside the frame returns false, so the rest of that gesture is not
                // delivered here.
                return mTouchTarget >= 0;
            case MotionEvent.ACTION_MOVE:
                if (mTouchTarget == 0) {
                    // The delta is clamped between the gaps to the image edges, so moving never
                    // pushes the frame off the image. With the frame 10 px from the left edge, a
                    // drag of -30 moves it only 10.
                    float dx = Math.max(mImageRect.left - mCropRect.left, Math.min(mImageRect.right - mCropRect.right, x - mLastX));
                    float dy = Math.max(mImageRect.top - mCropRect.top, Math.min(mImageRect.bottom - mCropRect.bottom, y - mLastY));
                    mCropRect.offset(dx, dy);
                } else if (mTouchTarget > 0) {
                    resizeTo(x, y);
                }
                mLastX = x;
                mLastY = y;
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the current drag.
                mTouchTarget = -1;
                return true;
        }
    }

    private int touchTarget(float x, float y) {
        // Corners are tested before the interior, so a press within the 24 dp square around a
        // corner resizes even inside the frame. When the squares overlap on a small frame, the
        // first corner in order wins.
        float range = 24 * mDensity;
        float[][] corners = {{mCropRect.left, mCropRect.top}, {mCropRect.right, mCropRect.top},
                {mCropRect.right, mCropRect.bottom}, {mCropRect.left, mCropRect.bottom}};
        for (int i = 0; i < corners.length; i++) {
            if (Math.abs(x - corners[i][0]) < range && Math.abs(y - corners[i][1]) < range) {
                return i + 1;
            }
        }
        return mCropRect.contains(x, y) ? 0 : -1;
    }

    /** Moves the dragged corner to (x, y), keeping the opposite corner in place. */
    private void resizeTo(float x, float y) {
        // left and top tell which sides the dragged corner owns; the opposite corner becomes the
        // anchor that stays fixed.
        boolean left = mTouchTarget == 1 || mTouchTarget == 4;
        boolean top = mTouchTarget == 1 || mTouchTarget == 2;
        float anchorX = left ? mCropRect.right : mCropRect.left;
        float anchorY = top ? mCropRect.bottom : mCropRect.top;
        float min = 40 * mDensity;
        // The room from the anchor to the image edge on the dragged side caps the size.
        float maxW = left ? anchorX - mImageRect.left : mImageRect.right - anchorX;
        float maxH = top ? anchorY - mImageRect.top : mImageRect.bottom - anchorY;
        // abs lets the finger cross the anchor without flipping the frame. The 40 dp minimum is
        // applied after the cap, so the minimum wins when less room is left.
        float w = Math.max(min, Math.min(maxW, Math.abs(x - anchorX)));
        float h = Math.max(min, Math.min(maxH, Math.abs(y - anchorY)));
        if (mFixedAspectRatio) {
            float ratio = (float) mAspectRatioX / mAspectRatioY;
            // Shrinks whichever side is too long for the ratio. With 4:3 and a 300x300 drag, 1 is
            // not above 1.33, so the height becomes 225.
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        // Capping again keeps the frame on the image when the minimum size was larger than the
        // room left.
        w = Math.min(w, maxW);
        h = Math.min(h, maxH);
        mCropRect.set(left ? anchorX - w : anchorX, top ? anchorY - h : anchorY,
                left ? anchorX : anchorX + w, top ? anchorY : anchorY + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null || mImageRect.isEmpty()) {
            return;
        }
        canvas.drawBitmap(mBitmap, null, mImageRect, mPaint);
        // Style and colour are set on each pass because the paint is shared, and the outline's
        // stroke settings stay on it from the previous draw.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x99000000);
        // Four dimming bands: the top and bottom bands span the image width, while the left and
        // right bands fill only between the frame's top and bottom, so the bands do not overlap.
        canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, mPaint);
        canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, mPaint);
        canvas.drawRect(mImageRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mPaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, mImageRect.right, mCropRect.bottom, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(mCropRect, mPaint);
    }
}
