/*
 * Static helpers that turn files into bitmaps and bitmaps into scaled, round or grey copies. Every
 * method returns null for a missing file or a null bitmap, so calls can be chained without checks
 * in between. The reading methods decode through BitmapFactory. The round and grey forms draw into
 * a new ARGB_8888 bitmap through a Canvas.
 */
package cn.com.fennetec.smartplus.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.File;

/**
 * Bitmap helpers: reading files, scaling and the round and grey forms of pictures.
 */
public class BLBitmapUtils {

    public static Bitmap getBitmapFromFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        // Also returns null when the file cannot be decoded as a picture.
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Reads the picture sampled down (by powers of two) so that it is no larger than about
     * width x height.
     */
    public static Bitmap getBitmapFromFile(File file, int width, int height) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read into outWidth and outHeight; no
        // pixels are loaded.
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        if (width > 0 && height > 0) {
            // Doubles the sample while either side would still reach the target after another
            // halving; e.g. 4000x3000 with 1000x1000 stops at 4, giving 1000x750. A zero or
            // negative target keeps full size.
            while (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public static Bitmap changBitmapSize(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Stretches to exactly width x height; proportions are not kept.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The picture scaled down, keeping its proportions, so that its longer side is at most maxSize.
     */
    public static Bitmap getBitmapThumbnail(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            // When the picture is already small enough, the same bitmap is returned, not a copy.
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        // e.g. 800x600 with maxSize 200: a scale of 0.25 gives 200x150; each side is kept at least
        // 1 px.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The middle square of the picture cut to a circle.
     */
    public static Bitmap toImageCircle(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // e.g. 300x200 gives a 200 px square cut from x 50 to 250.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle is drawn first; SRC_IN then keeps the picture's pixels only where the circle
        // is, leaving the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap bitmap2Gray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(gray);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every colour to its grey value.
        matrix.setSaturation(0);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }
}
