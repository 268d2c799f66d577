/*
 * Draws a Gallery's children as a cover flow whose effects grow with each child's distance from
 * the view's centre. effectsAmount turns that distance into a value from -1 to 1.
 * getChildStaticTransformation uses that value for alpha, rotation and scale, and drawChild uses
 * it again to desaturate the child through an offscreen layer. The Camera, Paint and ColorMatrix
 * are shared by all children and are overwritten for each one.
 */
package cn.com.fennetec.smartplus.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A horizontal cover flow built on Gallery. The further an item's centre is from the middle (up
 * to the action distance), the more it is faded towards the unselected alpha, scaled towards the
 * unselected scale, desaturated towards the unselected saturation and turned by up to the maximum
 * rotation.
 */
@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

    private float mUnselectedAlpha = 0.3f;
    private float mUnselectedSaturation = 0f;
    private float mUnselectedScale = 0.75f;
    private int mMaxRotation = 75;
    /**
     * Multiplied by the child's height in getChildStaticTransformation to place the vertical pivot
     * of the scale.
     */
    private float mScaleDownGravity = 1.0f;
    /** 0 means the edge of the view. */
    private int mActionDistance;

    private final Camera mCamera = new Camera();
    private final Paint mSaturationPaint = new Paint();
    private final ColorMatrix mColorMatrix = new ColorMatrix();

    public FancyCoverFlow(Context context) {
        this(context, null);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the Gallery never calls getChildStaticTransformation, so alpha, rotation
        // and scale would not be applied.
        setStaticTransformationsEnabled(true);
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        mUnselectedAlpha = unselectedAlpha;
        invalidate();
    }

    public void setUnselectedSaturation(float unselectedSaturation) {
        mUnselectedSaturation = unselectedSaturation;
        invalidate();
    }

    public void setUnselectedScale(float unselectedScale) {
        mUnselectedScale = unselectedScale;
        invalidate();
    }

    public void setMaxRotation(int maxRotation) {
        mMaxRotation = maxRotation;
        invalidate();
    }

    /** Where items shrink towards: 0 top, 0.5 centre, 1 bottom. */
    public void setScaleDownGravity(float scaleDownGravity) {
        mScaleDownGravity = scaleDownGravity;
        invalidate();
    }

    /** Distance in pixels from the centre at which the effects reach full strength. */
    public void setActionDistance(int actionDistance) {
        mActionDistance = actionDistance;
        invalidate();
    }

    /** 0 for an item centred in the view, up to 1 at the action distance, negative on the left. */
    private float effectsAmount(View child) {
        // Example: a 1000 px wide view with action distance 0 uses 500; a 200 px child at left 700
        // has its centre at 800, offset 300, so the result is 0.6.
        int distance = mActionDistance > 0 ? mActionDistance : getWidth() / 2;
        float offset = child.getLeft() + child.getWidth() / 2f - getWidth() / 2f;
        // The divisor is kept at least 1 so a zero width before layout cannot divide by zero, and
        // the clamp holds children beyond the distance at full strength.
        return Math.max(-1f, Math.min(1f, offset / Math.max(1, distance)));
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        float amount = effectsAmount(child);
        float strength = Math.abs(amount);
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f - (1f - mUnselectedAlpha) * strength);

        Matrix matrix = t.getMatrix();
        float halfWidth = child.getWidth() / 2f;
        float halfHeight = child.getHeight() / 2f;
        if (mMaxRotation != 0) {
            // save and restore keep rotations from piling up on the Camera, which every child
            // shares.
            mCamera.save();
            // The sign follows amount, so children on either side turn opposite ways; at amount
            // 0.6 and the default 75 this is -45 degrees.
            mCamera.rotateY(-mMaxRotation * amount);
            mCamera.getMatrix(matrix);
            mCamera.restore();
            // The camera rotates about the matrix origin, so moving the child's centre there first
            // and back afterwards turns it about its own centre.
            matrix.preTranslate(-halfWidth, -halfHeight);
            matrix.postTranslate(halfWidth, halfHeight);
        }
        // Example: the default scale 0.75 at strength 0.6 gives 1 - 0.25 * 0.6 = 0.85.
        float scale = 1f - (1f - mUnselectedScale) * strength;
        matrix.postScale(scale, scale, halfWidth, child.getHeight() * mScaleDownGravity);
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        float saturation = 1f - (1f - mUnselectedSaturation) * Math.abs(effectsAmount(child));
        // At full saturation no layer is needed, so the child draws directly.
        if (saturation >= 1f) {
            return super.drawChild(canvas, child, drawingTime);
        }
        mColorMatrix.setSaturation(saturation);
        mSaturationPaint.setColorFilter(new ColorMatrixColorFilter(mColorMatrix));
        // The paint's colour filter is applied when the layer is composited back at
        // restoreToCount, which desaturates only the child's bounds.
        int count = canvas.saveLayer(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(),
                mSaturationPaint);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(count);
        return result;
    }

    public static class LayoutParams extends Gallery.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
