/*
 * Loads an image from a file path or a content Uri passed in the intent and shows it in a
 * CropImageView locked to the aspect ratio given in the intent. The image is scaled down to about
 * two-thirds of the screen size. Three buttons drive the flow: cancel finishes with no result,
 * rotate turns the image by ninety degrees, and save writes the cropped bitmap to a file before
 * finishing.
 */
package cn.com.fennetec.smartplus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import cn.com.fennetec.smartplus.R;
import cn.com.fennetec.smartplus.common.BLBitmapUtils;
import cn.com.fennetec.smartplus.common.BLCommonUtils;
import cn.com.fennetec.smartplus.common.BLFileUtils;
import cn.com.fennetec.smartplus.common.app.BLSettings;
import cn.com.fennetec.smartplus.common.app.BLStorageUtils;
import cn.com.fennetec.smartplus.view.OnSingleClickListener;
import cn.com.fennetec.smartplus.view.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Activity for cropping an image with a fixed aspect ratio.
 *
 * The cropped image is saved as a PNG in the cache directory and its path
 * is returned in the "data" extra of the result intent.
 */
public class CropActivity extends BaseActivity {
    private CropImageView mCropImageView;
    private Uri mImageUri;
    private String mImagePath;
    private ImageButton mCancelButton;
    private ImageButton mRotateButton;
    private ImageButton mConfimButton;
    private int mAspectRatioX;
    private int mAspectRatioY;

    private static final int ROTATE_NINETY_DEGREES = 90;     // Rotation constants

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.crop_layout);
        mImageUri = getIntent().getParcelableExtra("INTENT_IMAGE_URI");
        mImagePath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        // Both ratio extras default to 0 when the caller omits them.
        mAspectRatioX = getIntent().getIntExtra("INTENT_CROP_X", 0);
        mAspectRatioY = getIntent().getIntExtra("INTENT_CROP_Y", 0);
        mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);
        // A file path takes precedence over the Uri; if neither gives a readable path, no bitmap
        // is set.
        if(mImagePath != null){
            // The decode bounds are two-thirds of the screen size, so a 1080-pixel width gives a
            // 720-pixel limit.
            mCropImageView.setImageBitmap(BLBitmapUtils.getBitmapFromFile(new File(mImagePath), BLSettings.P_WIDTH * 2 / 3, BLSettings.P_HEIGHT * 2 / 3));
        }else if(mImageUri != null){
            String path = BLCommonUtils.getPhotoPath(this, mImageUri);
            if(!TextUtils.isEmpty(path)){
                mCropImageView.setImageBitmap(BLBitmapUtils.getBitmapFromFile(new File(BLCommonUtils.getPhotoPath(this, mImageUri)), BLSettings.P_WIDTH * 2 / 3, BLSettings.P_HEIGHT * 2 / 3));
            }
        }
        // findView must run before setListener, because the listeners are attached to the buttons
        // that findView assigns.
        findView();
        setListener();
    }

    private void findView(){
        mCancelButton = (ImageButton)findViewById(R.id.btn_cancel);
        mRotateButton = (ImageButton)findViewById(R.id.btn_rotate);
        mConfimButton = (ImageButton)findViewById(R.id.btn_save);
    }

    private void setListener(){
        mCancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                finish();
            }
        });
        mRotateButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mCropImageView.rotateImage(ROTATE_NINETY_DEGREES);
            }
        });
        mConfimButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                try {
                    // The current time in milliseconds makes the file name unique for each save.
                    String pngFile = BLStorageUtils.CACHE_PATH + File.separator + System.currentTimeMillis() + ".png";
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality argument of 0 for this
                    // format.
                    mCropImageView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                    File pngFile2 = new File(pngFile);
                    byte a[] = byteArrayOutputStream.toByteArray();
                    BLFileUtils.saveBytesToFile(a, pngFile2);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("data", pngFile);
                    setResult(RESULT_OK,returnIntent);
                }catch (Exception e){
                }
                // The activity finishes even when saving throws; in that case no result was set,
                // and the caller receives RESULT_CANCELED.
                finish();
            }
        });
    }
}
